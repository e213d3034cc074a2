/*
 * Wraps a ListView with a pull-down header that asks a listener to refresh, plus a button that
 * jumps back to the top after the user has scrolled far. Background, back-top image, divider
 * height, adapter and the refresh listener take effect only if set before onCreateView runs. The
 * click, long-click and scroll listeners are read when each event arrives. The touch handler moves
 * a header that negative top padding keeps out of sight. After onRefresh the caller uses
 * reInitHeader to hide it again.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

/**
 * 有下拉刷新功能的ListFragment
 */
public final class SwipeRefreshListFragment extends Fragment {

	private OnSwipeRefreshListener onSwipeRefreshListener;
	private OnListItemClickListener onListItemClickListener;
    private OnListItemLongClickListener onListItemLongClickListener;
    private OnListScrollListener onListScrollListener;

	private int backgroundResId;
    private int backTopImageResId;
	private ListAdapter adapter;
	/**
	 * -1 means keep the divider height from the layout; any other value, zero included, replaces
	 * it.
	 */
	private int dividerHeight = -1;

	/**
	 * Header row at the top of the list: its top padding is -120 when hidden, grows while the user
	 * pulls, and is 0 while a refresh runs.
	 */
	private LinearLayout header;
	private ProgressBar refreshProgress;
	private TextView refreshText;

	private ListView contentList;

	/**
	 * Touch state shared across the DOWN, MOVE and UP events of one gesture: where the finger went
	 * down, the header padding last computed, and whether releasing now should refresh.
	 */
	private float downY;
	private int paddingTop;
	private boolean needRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context ctx = getActivity();

		// 设置布局
		View v = inflater.inflate(R.layout.fragment_list_with_swipe_refresh, container, false);
		FrameLayout rootFrame = (FrameLayout) v.findViewById(R.id.frame_root);
		if (backgroundResId != 0) {
			rootFrame.setBackgroundResource(backgroundResId);
		}
        ImageButton backTopIBtn = (ImageButton) rootFrame.findViewById(R.id.ibtn_back_top);
        if (backTopImageResId != 0) {
            backTopIBtn.setImageResource(backTopImageResId);
        }
        // Hides itself, jumps to the first row, then asks for a smooth scroll to that same spot.
        backTopIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                contentList.setSelection(0);
                contentList.smoothScrollToPosition(0);
            }
        });
        contentList = (ListView) rootFrame.findViewById(R.id.list_content);
		if (dividerHeight != -1) {
			contentList.setDividerHeight(dividerHeight);
		}

		// 初始化刷新控件
		header = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.header_of_refresh, null);
		refreshText = (TextView) header.findViewById(R.id.refresh_status);
		refreshProgress = (ProgressBar) header.findViewById(R.id.refresh_progress);
		// Negative top padding pulls the header up out of sight; -120 is the same rest value used
		// by a cancelled pull and by reInitHeader.
		header.setPadding(0, -120, 0, 0);
		// Added before setAdapter below, which older Android versions require for header views.
		contentList.addHeaderView(header);

		// 设置监听事件
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onListItemClickListener != null) {
                    // ListView positions count the header as position 0, so the first adapter item
                    // arrives as 1.
                    onListItemClickListener.onListItemClick(position);
                }
            }
        });

        contentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (onListItemLongClickListener != null) {
                    onListItemLongClickListener.onListItemClick(position);
                }
                // Returning true consumes the long press, so no normal click follows it, even when
                // no listener is set.
                return true;
            }
        });

		// The touch handler is attached only if a refresh listener is already set, so setting one
		// after the view exists enables no pull-to-refresh.
		if (onSwipeRefreshListener != null) {

			contentList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (onSwipeRefreshListener != null) {
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								downY = event.getY();
								break;
							case MotionEvent.ACTION_MOVE:
								// Distance moved up since touch-down; pulling down makes it
								// negative.
								float y0 = downY - event.getY();
								// Ignores pulls of 50 pixels or less and any pull made while the
								// list is not at its first row.
								if (y0 >= -50 || contentList.getFirstVisiblePosition() != 0) break;
								// Padding is -70 minus y0: a 150-pixel pull gives 80, a 200-pixel
								// pull gives 130.
								paddingTop = (int) (-120 - y0 + 50);
								// From about 270 pixels of pull the padding would reach 200, so
								// the header stops growing and keeps its last state.
								if (paddingTop >= 200) break;
								refreshText.setText(R.string.off_to_refresh);
								header.setPadding(0, paddingTop, 0, 0);
								// Above 100 the header keeps the release-to-refresh text; at 100
								// or less it shows the pull text and a release cancels, so the
								// 150-pixel pull cancels and the 200-pixel pull refreshes.
								if (paddingTop > 100) {
									needRefresh = true;
								} else {
									refreshText.setText(R.string.swipe_refresh);
									needRefresh = false;
								}
								break;
							case MotionEvent.ACTION_UP:
								if (needRefresh) {
									refreshProgress.setVisibility(View.VISIBLE);
									// The header is passed so the listener can change it; padding
									// 0 keeps it fully shown until reInitHeader is called.
									onSwipeRefreshListener.onRefresh(header);
									header.setPadding(0, 0, 0, 0);
									needRefresh = false;
								} else {
									header.setPadding(0, -120, 0, 0);
								}
								break;
							default:
								break;
						}

					}
					// Returning false lets the ListView still handle the touch for its own
					// scrolling and clicks.
					return false;
				}
			});

		}

        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onListScrollListener != null) {
                    onListScrollListener.onScrollStateChanged(view,scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The back-top button appears once the first visible position is above 30 and is
                // hidden again at 30 or less.
                if (firstVisibleItem>30){
                    if(backTopIBtn.getVisibility() == View.GONE) {
                        backTopIBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    backTopIBtn.setVisibility(View.GONE);
                }
                if (onListScrollListener != null) {
                    onListScrollListener.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
                }
            }
        });
		// Only an adapter stored before this point is attached to the list.
		if (adapter != null) {
			contentList.setAdapter(adapter);
		}

		return v;
	}

    public void setDividerHeight(int dividerHeight){ this.dividerHeight = dividerHeight; }

	/**
	 * Returns 0 before the view exists; otherwise the ListView position, where the header counts
	 * as 0.
	 */
	public int getFirstIndex(){
		int result = 0;
		if(contentList != null){
			result = contentList.getFirstVisiblePosition();
		}
		return result;
	}

	/**
	 * 设置背景图片
	 *
	 * @param backgroundResId 背景图片的资源id
	 */
	public void setBackground(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}

    /**
     * 设置回到首行图片
     *
     * @param backTopImageResId 回到首行按钮的图片资源id
     */
    public void setBackTopImage(int backTopImageResId) {
        this.backTopImageResId = backTopImageResId;
    }

	/**
	 * 设置列表Adapter
	 * @param adapter 列表Adapter
	 */
	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * 设置列表点击事件
	 * @param onListItemClickListener 列表点击事件
	 */
	public void setOnListItemClickListener(OnListItemClickListener onListItemClickListener) {
		this.onListItemClickListener = onListItemClickListener;
	}

	/**
	 * 设置刷新事件
	 * @param onSwipeRefreshListener 刷新事件
	 */
	public void setOnSwipeRefreshListener(OnSwipeRefreshListener onSwipeRefreshListener) {
		this.onSwipeRefreshListener = onSwipeRefreshListener;
	}

    public void setOnListScrollListener(OnListScrollListener onListScrollListener){
        this.onListScrollListener = onListScrollListener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener onItemLongClickListener){
        this.onListItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Called after a refresh finishes to hide the header, restore the pull text and hide the
     * spinner; does nothing before the view exists.
     */
    public void reInitHeader() {
        if(header != null){
            header.setPadding(0, -120, 0, 0);
            refreshText.setText(R.string.swipe_refresh);
            refreshProgress.setVisibility(View.GONE);
        }
    }

	/**
	 * Positions include the header, so adapter item i is list position i + 1; ignored before the
	 * view exists.
	 */
	public void setSelection(int position) {
		if(contentList != null){
			contentList.setSelection(position);
		}
	}

	/**
	 * 列表点击事件接口
	 */
	public interface OnListItemClickListener {

		/**
		 * 执行列表点击事件
		 *
		 * @param position 列表项位置
		 */
		void onListItemClick(int position);
	}

	/**
	 * 刷新事件接口
	 */
	public interface OnSwipeRefreshListener {

		/**
		 * 执行刷新事件
		 *
		 * @param header 头部控件
		 */
		void onRefresh(View header);
	}

    /**
     * Long-press counterpart of OnListItemClickListener, with the same header-inclusive positions.
     */
    public interface OnListItemLongClickListener {

        /**
         * 执行列表长点击事件
         *
         * @param position 列表项位置
         */
        void onListItemClick(int position);
    }

    /**
     * Receives every scroll callback after the fragment has updated the back-top button.
     */
    public interface OnListScrollListener {

        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount);
    }
}
