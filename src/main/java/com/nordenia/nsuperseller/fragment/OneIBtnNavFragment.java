/*
 * A navigation bar with a back button, a title and one image button for an action. Setters keep
 * their values in fields that onCreateView applies, and the image, title and title clickability
 * setters also update the live views once they exist. The root layout is kept in a field and
 * exposed by getRootRelative. Both the action button and a clickable title report clicks with that
 * root and the clicked view. The back button always finishes the host activity.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

public final class OneIBtnNavFragment extends Fragment {
	private int backgroundResId;
	
	/**
	 * Null until onCreateView runs, which is also what getRootRelative returns before then.
	 */
	private RelativeLayout rootRelative;
	
	private int titleResId;
	
	private String title;
	
	private TextView titleTV;

	private ImageButton opIBtn;
	
	/**
	 * Applied at creation even when it is 0, unlike the other resource ids here, which are skipped
	 * at 0.
	 */
	private int opIBtnResId;
	
	private OnOpClickListener onOpClickListener;
	
	private OnTitleClickListener onTitleClickListener;
	
	private boolean titleClickable;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nav_two_ibtn,
				container, false);
		rootRelative = (RelativeLayout) v.findViewById(R.id.relative_root);
		if (backgroundResId != 0) {
			rootRelative.setBackgroundResource(backgroundResId);
		}
		
		opIBtn = (ImageButton) rootRelative.findViewById(R.id.ibtn_op_one);
		opIBtn.setImageResource(opIBtnResId);
		opIBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onOpClickListener != null) {
					// Passes the stored root and button fields rather than the click's view
					// argument; here both refer to the same button.
					onOpClickListener.onClick(rootRelative, opIBtn);
				}
			}
		});
		
		titleTV = (TextView) rootRelative.findViewById(R.id.tv_title);
		// A title resource wins over a string title at creation, even if setTitle(String) was
		// called later.
		if (titleResId != 0) {
			titleTV.setText(titleResId);
		} else if (title != null) {
			titleTV.setText(title);
		}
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
				// The flag is checked again at click time, so setTitleClickable(false) silences
				// the callback even though the listener stays attached.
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
	 * Description:设操按按钮的图像
	 * </p>
	 *
	 * @param opIBtnResId
	 */
	public void setOpIBtnImage(int opIBtnResId) {
		this.opIBtnResId = opIBtnResId;
		// Stored for a view created later, and applied at once if the button exists.
		if (opIBtn != null) {
			opIBtn.setImageResource(opIBtnResId);
		}
	}
	
	
	/**
	 * 
	 * <p>
	 * Description:设置按钮是否可见
	 * </p>
	 *
	 * @param visibility
	 */
	public void setOpIBtnVisibility(boolean visibility) {
		// Visibility is not stored: before onCreateView the call does nothing, and a view created
		// again shows the button as the layout defines it.
		if (opIBtn != null) {
			if (visibility) {
				opIBtn.setVisibility(View.VISIBLE);
			} else {
				opIBtn.setVisibility(View.GONE);
			}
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
		// Keeps clickability and the arrow in step on a live title; the field alone decides
		// whether clicks reach the listener.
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
	 * Description:获取导航控件的根布局
	 * </p>
	 *
	 * @return
	 */
	public RelativeLayout getRootRelative() {
		return rootRelative;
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
	 * Description:设置标题按钮的点击事件监听器
	 * </p>
	 *
	 * @param onTitleClickListener
	 */
	public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
		this.onTitleClickListener = onTitleClickListener;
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
		 * @param root 根布局
		 * @param opButton 操作按钮
		 */
		void onClick(View root, View opButton);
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
