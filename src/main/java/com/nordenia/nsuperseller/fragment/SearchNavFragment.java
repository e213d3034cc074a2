/*
 * A navigation bar with a back button, a title and a search bar that can be opened and closed. The
 * setters store background, title and clickability, and onCreateView applies them; the title
 * setters also update a view that already exists. The search button toggles the bar, clearing the
 * keyword on close, and each keyword change goes to OnKeyChangedListener. The back button calls
 * OnBackPressListener when one is set and otherwise finishes the activity, and onResume closes the
 * bar and clears the keyword.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

public final class SearchNavFragment extends Fragment {

    // set attributes
    private int backgroundResId;
    private EditText keyEdit;
    private FrameLayout searchBarFrame;
    private TextView titleTV;
    private String title;
    /**
     * When nonzero this wins over title in onCreateView.
     */
    private int titleResId;
    /**
     * Read only in onCreateView to add the drop-down icon. It does not decide whether the title
     * listener is called.
     */
    private boolean titleClickable;

    // listeners
    private OnTitleClickListener onTitleClickListener;
    private OnKeyChangedListener onKeyChangedListener;
    private OnBackPressListener onBackPressListener;

    // internal attributes
    private boolean searchBarToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_nav_of_search, container, false);

        final LinearLayout rootLinear = (LinearLayout) v.findViewById(R.id.linear_root);
        if (0 != backgroundResId) {
            rootLinear.setBackgroundResource(backgroundResId);
        }

        // search bar
        searchBarFrame = (FrameLayout) rootLinear.findViewById(R.id.frame_search_bar);
        keyEdit = (EditText) searchBarFrame.findViewById(R.id.edit_key);
        final ImageButton clearIBtn = (ImageButton) searchBarFrame.findViewById(R.id.ibtn_clear);
        clearIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fires the TextWatcher, so OnKeyChangedListener receives an empty keyword.
                keyEdit.setText("");
            }
        });

        // set key edit listener
        keyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != onKeyChangedListener) {
                    onKeyChangedListener.onChange(s);
                }
            }
        });

        // set search ImageButton
        final ImageButton searchIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_search);
        searchIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing clears the keyword before hiding, so the key listener is told the search
                // text is empty.
                if (!searchBarToggle) {
                    searchBarFrame.setVisibility(View.VISIBLE);
                } else {
                    keyEdit.setText("");
                    searchBarFrame.setVisibility(View.GONE);
                }

                // Flipped after the branch so the next click takes the other branch.
                searchBarToggle = !searchBarToggle;
            }
        });

        // title TextView
        titleTV = (TextView) rootLinear.findViewById(R.id.tv_title);
        // Resource id takes precedence over the string title when both were set before the view
        // was created.
        if (0 != titleResId) {
            titleTV.setText(titleResId);
        } else if (null != title) {
            titleTV.setText(title);
        }

        // Only adds the icon. The click handler below calls onTitleClickListener regardless of
        // this flag.
        if (titleClickable) {
            titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down, 0);
        }
        titleTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != onTitleClickListener) {
                    onTitleClickListener.onClick(rootLinear, v);
                }
            }
        });

        // nav back Button
        final Button navBtn = (Button) rootLinear.findViewById(R.id.btn_back);
        navBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener, the back button finishes the host activity. With one, the
                // listener decides and nothing is finished here.
                if (null == onBackPressListener) {
                    getActivity().finish();
                } else {
                    onBackPressListener.onBackPress();
                }
            }
        });

        return v;
    }

    /**
     * Each resume returns to the closed, empty search state. The null checks cover a resume before
     * the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != searchBarFrame) {
            searchBarFrame.setVisibility(View.GONE);
            searchBarToggle = false;
        }
        if (null != keyEdit) {
            keyEdit.setText("");
        }
    }

    public void setBackground(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    public void setTitle(int titleResId) {
        this.titleResId = titleResId;
        if (null != titleTV) {
            titleTV.setText(titleResId);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (null != titleTV) {
            titleTV.setText(title);
        }
    }

    /**
     * Only stored, so it has a visible effect only when called before onCreateView.
     */
    public void setTitleClickable(boolean titleClickable) {
        this.titleClickable = titleClickable;
    }

    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    public void setOnKeyChangedListener(OnKeyChangedListener onKeyChangedListener) {
        this.onKeyChangedListener = onKeyChangedListener;
    }

    public void setOnTitleListener(OnTitleClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }

    /**
     * search EditText key changed event
     */
    public interface OnKeyChangedListener {
        public void onChange(CharSequence keyword);
    }

    /**
     * title TextView click event
     */
    public interface OnTitleClickListener {
        public void onClick(View root, View titleTV);
    }

    /**
     * navigation Button click event
     */
    public interface OnBackPressListener {
        public void onBackPress();
    }
}
