/*
 * A list screen with an overlay mask, a tips bar and a back-to-top button, built from values that
 * setters store in fields before the view exists. onCreateView inflates the layout and applies the
 * stored background, back-to-top image, mask background and adapter, skipping any left at 0 or
 * null, so those setters must be called before the view is created to have an effect. When the
 * first visible row index passes 30, the back-to-top button appears; clicking it hides the button
 * and returns the list to the first row. Row clicks reach the listener as a position, and the tips
 * bar and mask are toggled on the live views.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.nsuperseller.R;

/**
 * 
 * <p>
 * Description:带覆盖、提示、进度条的列表Fragment<br />
 * 在界面中显示tips bar和mask是有周期的，只能在某个阶段一直显示（至消失）<br />
 * </p>
 *
 */
public final class ListWithProgressAndCoverFragment extends Fragment {
	/**
	 * Background resource for the root frame; 0, the default, keeps the layout's own background.
	 */
	private int backgroundResId;

	private int backTopImageResId;

	private ListView contentList;
	
	private LinearLayout tipBarLinear;
	
	private ImageView maskIV;

	private int maskBackgroundId;
	
	/**
	 * The row click handler calls this directly, so it must be set before the user can click a
	 * row.
	 */
	private OnListItemClickListener onListItemClickListener;
	
	/**
	 * Held until onCreateView hands it to the list; a later setListAdapter does not reach a list
	 * that is already shown.
	 */
	private ListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_with_progress_and_cover,
				container, false);
		final FrameLayout rootFrame = (FrameLayout) v.findViewById(R.id.frame_root);
		if (backgroundResId != 0) {
			rootFrame.setBackgroundResource(backgroundResId);
		}
		
		final ImageButton backTopIBtn = (ImageButton) rootFrame.findViewById(R.id.ibtn_back_top);
		if (backTopImageResId != 0) {
			backTopIBtn.setImageResource(backTopImageResId);
		}
		// The handler reads contentList, which is assigned a few lines below; that works because
		// the handler runs only on a click, after onCreateView has returned.
		backTopIBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				contentList.setSelection(0);
				contentList.smoothScrollToPosition(0);
			}
		});
		
		contentList = (ListView)rootFrame.findViewById(R.id.list_content);
		if (adapter != null) {
			contentList.setAdapter(adapter);
		}
		
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClickListener.onListItemClick(position);
			}
		});
		contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, firstVisibleItem 31 shows the button and 30 hides it; the GONE
				// check avoids setting VISIBLE again on every scroll callback while the button is
				// already shown.
				if (firstVisibleItem > 30) {
					if (backTopIBtn.getVisibility() == View.GONE) {
						backTopIBtn.setVisibility(View.VISIBLE);
					}
				} else {
					backTopIBtn.setVisibility(View.GONE);
				}
			}
		});
		
		// tipBarLinear and maskIV stay null until here, which is why the show and hide methods
		// check for null.
		tipBarLinear = (LinearLayout) rootFrame.findViewById(R.id.linear_tips_bar);
		
		maskIV = (ImageView) rootFrame.findViewById(R.id.iv_mask);
		if (maskBackgroundId != 0) {
			maskIV.setBackgroundResource(maskBackgroundId);
		}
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
	 * Description:设返回顶部的按钮图片
	 * </p>
	 *
	 * @param backTopImageResId
	 */
	public void setBackTopImage(int backTopImageResId) {
		this.backTopImageResId = backTopImageResId;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设元遮罩层的景
	 * </p>
	 *
	 * @param maskBackgroundId
	 */
	public void setMaskBackground(int maskBackgroundId) {
		this.maskBackgroundId = maskBackgroundId;
	}
	
	/**
	 * 
	 * <p>
	 * Description:显示提示条(tips bar)
	 * </p>
	 *
	 */
	public void showTips() {
		// Before the view is created this does nothing and the request is not remembered, so the
		// bar appears only if this is called afterwards.
		if (tipBarLinear != null) {
			tipBarLinear.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:隐藏提示条(tips bar)
	 * </p>
	 *
	 */
	public void hideTips() {
		if (tipBarLinear != null) {
			tipBarLinear.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:显示(遮罩)
	 * </p>
	 *
	 */
	public void showMask() {
		if (maskIV != null) {
			maskIV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:隐藏(遮罩)
	 * </p>
	 *
	 */
	public void hideMask() {
		if (maskIV != null) {
			maskIV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:设置adapter
	 * </p>
	 *
	 * @param adapter
	 */
	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * 
	 * <p>
	 * Description:设置item的点击事件
	 * </p>
	 *
	 * @param onListItemClickListener
	 */
	public void setOnListItemClickListener(OnListItemClickListener onListItemClickListener) {
		this.onListItemClickListener = onListItemClickListener;
	}
	
	/**
	 * <p>
	 * Description:列表item的点击事件监听器
	 * </p>
	 *
	 */
	public interface OnListItemClickListener {
		/**
		 * 
		 * <p>
		 * Description:点击事件
		 * </p>
		 *
		 * @param whichItem
		 */
		void onListItemClick(int whichItem);
	}
}
