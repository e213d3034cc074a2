/*
 * Builds a navigation bar with a title, two image buttons that report ONE or TWO to a listener,
 * and a back button that finishes the hosting activity. Values set before onCreateView are stored
 * and applied there. Once the views exist, the image, title, clickable and only-one setters also
 * update them directly, while setBackground takes effect only at creation. A clickable title shows
 * a drop-down arrow and hands the bar's root view and itself to the title listener.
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

/**
 * 有两个图片按钮（两个按钮分别为OnOpChooseListener.ONE, OnOpChooseListener.TWO）的导航的Fragment
 */
public final class TwoIBtnNavFragment extends Fragment {

    private int backgroundResId;
    private int oneIBtnBgResId;
    private int twoIBtnBgResId;
    /**
     * Controls both whether the title shows the drop-down arrow and whether taps reach
     * onTitleClickListener.
     */
    private boolean titleClickable;
    /**
     * A non-zero resource id wins over title when the view is created.
     */
    private int titleResId;
    private String title;
    private OnOpChooseListener onOpChooseListener;
    private OnTitleClickListener onTitleClickListener;
    private TextView titleTV;
    private ImageButton oneIBtn;
    private ImageButton twoIBtn;
    /**
     * When true the second image button is GONE, so it takes no space in the bar.
     */
    private boolean onlyOne;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_nav_two_ibtn, container, false);

        // 设置根布局
        final RelativeLayout rootRelative = (RelativeLayout) v.findViewById(R.id.relative_root);
        if (backgroundResId != 0) {
            rootRelative.setBackgroundResource(backgroundResId);
        }

        this.oneIBtn = (ImageButton) rootRelative.findViewById(R.id.ibtn_op_one);
        // Zero keeps the layout's background for the button.
        if (this.oneIBtnBgResId != 0) {
            this.oneIBtn.setBackgroundResource(this.oneIBtnBgResId);
        }
        this.oneIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOpChooseListener != null) {
                    onOpChooseListener.onChoose(OnOpChooseListener.ONE);
                }
            }
        });

        this.twoIBtn = (ImageButton) rootRelative.findViewById(R.id.ibtn_op_two);
        // When onlyOne is set at creation, the second button is hidden. It still gets its
        // background and click listener, for setOnlyOneIBtn(false) to show it later.
        if (this.onlyOne) {
            this.twoIBtn.setVisibility(View.GONE);
        }
        if (this.twoIBtnBgResId != 0) {
            this.twoIBtn.setBackgroundResource(this.twoIBtnBgResId);
        }
        this.twoIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOpChooseListener != null) {
                    onOpChooseListener.onChoose(OnOpChooseListener.TWO);
                }
            }
        });

        this.titleTV = (TextView) rootRelative.findViewById(R.id.tv_title);
        // The resource id takes precedence; the string is used only when the id is 0 and the
        // string is non-empty, otherwise the layout's text stays.
        if (this.titleResId != 0) {
            this.titleTV.setText(this.titleResId);
        } else if (this.title != null && this.title.length() > 0) {
            this.titleTV.setText(this.title);
        }
        this.titleTV.setClickable(this.titleClickable);
        if (this.titleClickable) {
            this.titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down, 0);
        } else {
            this.titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        this.titleTV.setClickable(this.titleClickable);
        this.titleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Checks titleClickable at click time, so the listener gets no taps while the
                // title is marked not clickable.
                if (onTitleClickListener != null && titleClickable) {
                    // Passes the bar's root layout along with the tapped title view.
                    onTitleClickListener.onClick(rootRelative, v);
                }
            }
        });

        Button navBtn = (Button) rootRelative.findViewById(R.id.btn_back);
        navBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the hosting activity instead of popping a fragment.
                TwoIBtnNavFragment.this.getActivity().finish();
            }
        });

        return v;
    }

    public void setBackground(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    /**
     * Stores the id for onCreateView and, once the view exists, applies it at once.
     */
    public void setOneIBtnImage(int oneIBtnBgResId) {
        this.oneIBtnBgResId = oneIBtnBgResId;
        if (this.oneIBtn != null) {
            this.oneIBtn.setBackgroundResource(oneIBtnBgResId);
        }
    }

    public void setTwoIBtnImage(int twoIBtnBgResId) {
        this.twoIBtnBgResId = twoIBtnBgResId;
        if (this.twoIBtn != null) {
            this.twoIBtn.setBackgroundResource(twoIBtnBgResId);
        }
    }

    /**
     * Updates the live title if the view exists; the stored id also overrides any string title on
     * the next onCreateView.
     */
    public void setTitle(int titleResId) {
        this.titleResId = titleResId;
        if (this.titleTV != null) {
            this.titleTV.setText(titleResId);
        }
    }

    /**
     * The stored string is used at creation only while titleResId is 0.
     */
    public void setTitle(String title) {
        this.title = title;
        if (this.titleTV != null) {
            this.titleTV.setText(title);
        }
    }

    public void setTitleClickable(boolean titleClickable) {
        this.titleClickable = titleClickable;
        if (this.titleTV != null) {
            this.titleTV.setClickable(titleClickable);
            if (titleClickable) {
                this.titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down, 0);
            } else {
                this.titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    public void setOnOpChooseListener(OnOpChooseListener onOpChooseListener) {
        this.onOpChooseListener = onOpChooseListener;
    }

    public void setOnTitleListener(OnTitleClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }

    /**
     * Switches only between VISIBLE and GONE, so an INVISIBLE button is left as it is; before the
     * view exists it only stores the flag for onCreateView.
     */
    public void setOnlyOneIBtn(boolean onlyOne) {
        this.onlyOne = onlyOne;
        if (this.onlyOne) {
            if (this.twoIBtn != null && this.twoIBtn.getVisibility() == View.VISIBLE) {
                twoIBtn.setVisibility(View.GONE);
            }
        } else {
            if (this.twoIBtn != null && this.twoIBtn.getVisibility() == View.GONE) {
                twoIBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 选择事件接口
     */
    public interface OnOpChooseListener {

        /**
         * Values passed to onChoose: ONE for the first image button, TWO for the second.
         */
        int ONE = 1;
        int TWO = 2;

        /**
         * 执行选择事件
         *
         * @param id 被点击的按钮（ONE或TWO）
         */
        void onChoose(int id);
    }

    public interface OnTitleClickListener {

        /**
         * 执行点击事件
         *
         * @param rootView root view
         * @param clickedView 被点击的view
         */
        void onClick(View rootView, View clickedView);
    }
}
