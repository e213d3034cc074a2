/*
 * A navigation bar with a back button, a title and one text button for an action. Values given to
 * setters are kept in fields and applied in onCreateView; the button text, title and title
 * clickability setters also update the live views once they exist, while the background is applied
 * only at creation. Each click handler reads its listener field at click time, so listeners may be
 * set before or after the view is created. The back button hands control to an OnBackClickListener
 * when one is set and otherwise finishes the host activity.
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

public final class OneBtnNavFragment extends Fragment {
	private int backgroundResId;
	
	private int titleResId;
	
	private String title;
	
	private TextView titleTV;
	
	/**
	 * String resource for the action button's text; 0 keeps the text from the layout.
	 */
	private int btnTextId;

	private Button btn;
	
	private OnOpClickListener onOpClickListener;
	
	/**
	 * When null, the back button finishes the host activity instead.
	 */
	private OnBackClickListener onBackClickListener;
	
	private OnTitleClickListener onTitleClickListener;
	
	/**
	 * Read both when the view is built and at each title click, so the callback fires only while
	 * the flag is true.
	 */
	private boolean titleClickable;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nav_one_btn,
				container, false);
		final RelativeLayout rootRelative = (RelativeLayout) v.findViewById(R.id.relative_root);
		if (backgroundResId != 0) {
			rootRelative.setBackgroundResource(backgroundResId);
		}
		
		btn = (Button) rootRelative.findViewById(R.id.btn_op);
		if (btnTextId != 0) {
			btn.setText(btnTextId);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onOpClickListener != null) {
					onOpClickListener.onClick();
				}
			}
		});
		
		titleTV = (TextView) rootRelative.findViewById(R.id.tv_title);
		// A title resource wins over a string title when the view is built, even if
		// setTitle(String) was called later.
		if (titleResId != 0) {
			titleTV.setText(titleResId);
		} else if (title != null) {
			titleTV.setText(title);
		}
		// Both branches set the drawables, so the arrow matches the flag exactly rather than
		// depending on the layout.
		if (titleClickable) {
			titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0
					, R.drawable.drop_down, 0);
		} else {
			titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0
					, 0, 0);
		}
		titleTV.setClickable(titleClickable);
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
				// With a listener set, the activity is not finished here; the listener decides
				// what back does.
				if (onBackClickListener != null) {
					onBackClickListener.onBackpress();
				} else {
					getActivity().finish();
				}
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
	 * Description:设按钮的文本
	 * </p>
	 *
	 * @param btnTextId
	 */
	public void setBtnTextId(int btnTextId) {
		// Stored for a view created later, and applied at once if the button already exists.
		this.btnTextId = btnTextId;
		if (btn != null) {
			btn.setText(btnTextId);
		}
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
		// Changes clickability and the arrow of a live title together; the click handler also
		// rechecks the flag, so the change takes effect at once.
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
	 * Description:设置操作按钮的点击事件监听器
	 * </p>
	 *
	 * @param onOpClickListener
	 */
	public void setOnOpClickListener(OnOpClickListener onOpClickListener) {
		this.onOpClickListener = onOpClickListener;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设置标题按钮的点击事件
	 * </p>
	 *
	 * @param onTitleClickListener
	 */
	public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
		this.onTitleClickListener = onTitleClickListener;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设置回退按钮的点击事件
	 * </p>
	 *
	 * @param onBackClickListener
	 */
	public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
	}
	
	/**
	 * <p>
	 * Description:操作按钮的点击事件监听器
	 * </p>
	 *
	 */
	public interface OnOpClickListener {
		/**
		 * 
		 * <p>
		 * Description:按钮的点击事件监听器
		 * </p>
		 *
		 */
		void onClick();
	}
	
	/**
	 * <p>
	 * Description:返回按钮的点击事件监听器
	 * </p>
	 *
	 */
	public interface OnBackClickListener {
		/**
		 * 
		 * <p>
		 * Description:按钮的 点击事件监听器
		 * </p>
		 *
		 */
		void onBackpress();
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
