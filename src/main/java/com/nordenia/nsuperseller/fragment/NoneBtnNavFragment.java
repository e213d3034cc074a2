/*
 * A navigation bar with a back button and a title and no other action. Setters keep their values
 * in fields that onCreateView applies; the title setters and setTitleClickable also update the
 * live TextView once it exists, while the background is applied only at creation. A clickable
 * title shows a drop-down arrow and reports clicks with the root layout and the title view, and
 * the back button always finishes the host activity.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

public final class NoneBtnNavFragment extends Fragment {
	private int backgroundResId;
	
	private int titleResId;
	
	private String title;
	
	private boolean titleClickable;
	
	/**
	 * Kept so the title setters can update the text after the view exists; null before
	 * onCreateView.
	 */
	private TextView titleTV;
	
	private OnTitleClickListener onTitleClickListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nav_none_op,
				container, false);
		final RelativeLayout rootRelative = (RelativeLayout) v.findViewById(R.id.relative_root);
		if (backgroundResId != 0) {
			rootRelative.setBackgroundResource(backgroundResId);
		}
		
		titleTV = (TextView) rootRelative.findViewById(R.id.tv_title);
		// Both title fields keep their last value, so after setTitle(R.string.a) and then
		// setTitle("b") the live view shows b, but a view created again shows the resource text a.
		if (titleResId != 0) {
			titleTV.setText(titleResId);
		} else if (title != null) {
			titleTV.setText(title);
		}
		titleTV.setClickable(titleClickable);
		if (titleClickable) {
			// The arrow goes in the right-hand slot of the title's compound drawables.
			titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0
					, R.drawable.drop_down, 0);
			titleTV.setClickable(true);
		}
		// Attached whatever the flag, which is checked at click time, so a later
		// setTitleClickable turns the callback on or off.
		titleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleClickListener != null && titleClickable) {
					onTitleClickListener.onClick(rootRelative, v);
				}
			}
		});
		
		Button navBtn = (Button) rootRelative.findViewById(R.id.btn_back);
		navBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return v;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设背景
	 * </p>
	 *
	 * @param backgroundResId
	 */
	public void setBackground(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设标题
	 * </p>
	 *
	 * @param titleResId
	 */
	public void setTitle(int titleResId) {
		this.titleResId = titleResId;
		if (titleTV != null) {
			titleTV.setText(titleResId);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:设标题
	 * </p>
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
		if (titleTV != null) {
			titleTV.setText(title);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:标题是否可点击
	 * </p>
	 *
	 * @param titleClickable
	 */
	public void setTitleClickable(boolean titleClickable) {
		// On a live view this changes clickability and the arrow together; passing false clears
		// the arrow by setting 0 in every slot.
		this.titleClickable = titleClickable;
		if (titleTV != null) {
			titleTV.setClickable(titleClickable);
			if (titleClickable) {
				titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0
						, R.drawable.drop_down, 0);
			} else {
				titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0
						, 0, 0);
			}
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:设置标题的点击事件
	 * </p>
	 *
	 * @param onTitleClickListener
	 */
	public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
		this.onTitleClickListener = onTitleClickListener;
	}
	
	/**
	 * <p>
	 * Description:标题按钮的点击事件监听器
	 * </p>
	 *
	 */
	public interface OnTitleClickListener {

		/**
		 * 
		 * <p>
		 * Description:按钮的点击事件监听器
		 * </p>
		 *
		 * @param root 根布局
		 * @param title 标题按钮
		 */
		void onClick(View root, View title);
	}
}
