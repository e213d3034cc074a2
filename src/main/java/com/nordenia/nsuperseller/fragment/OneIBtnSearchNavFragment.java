/*
 * A navigation bar with a back button, an operation image button, a title and a search bar that
 * can be opened and closed. The setters store background, button image, title and title
 * clickability, and onCreateView applies them when it inflates the layout; the title setters and
 * setTitleClickable also update the view at once if it already exists. The search icon opens and
 * closes the search bar, clearing the keyword on close and reporting begin and end to
 * OnSearchListener, while every keyword edit goes to OnKeyChangedListener. Title clicks and
 * onResume also close the bar and clear the keyword, keeping searchBarToggle in step with the
 * bar's visibility.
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

public final class OneIBtnSearchNavFragment extends Fragment {

    // set attributes
    private int backgroundResId;
    /**
     * Assigned in onCreateView and null before it, so setOpIBtnVisibility called earlier has no
     * effect.
     */
    private ImageButton opIBtn;
    /**
     * 0 means keep the background the layout gives the button.
     */
    private int opIBtnBgResId;
    private EditText keyEdit;
    private FrameLayout searchBarFrame;
    private TextView titleTV;
    private String title;
    /**
     * When nonzero this wins over title in onCreateView.
     */
    private int titleResId;
    /**
     * Controls both the drop-down icon on the title and whether title clicks reach
     * onTitleClickListener.
     */
    private boolean titleClickable;

    // listeners
    private OnOpClickListener onOpClickListener;
    private OnTitleClickListener onTitleClickListener;
    private OnKeyChangedListener onKeyChangedListener;
    private OnSearchListener onSearchListener;

    // internal attributes
    private boolean searchBarToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_nav_one_ibtn_with_search, container, false);

        final LinearLayout rootLinear = (LinearLayout) v.findViewById(R.id.linear_root);
        // 0 means no custom background, so the layout's own background stays.
        if (0 != backgroundResId) {
            rootLinear.setBackgroundResource(backgroundResId);
        }

        // op ImageButton
        opIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_op);
        if (0 != opIBtnBgResId) {
            opIBtn.setBackgroundResource(opIBtnBgResId);
        }
        // The listener receives the root layout and the clicked button, so a caller can anchor a
        // popup to either.
        opIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != onOpClickListener) {
                    onOpClickListener.onClick(rootLinear, v);
                }
            }
        });

        // search bar
        searchBarFrame = (FrameLayout) rootLinear.findViewById(R.id.frame_search_bar);
        keyEdit = (EditText) searchBarFrame.findViewById(R.id.edit_key);
        final ImageButton clearIBtn = (ImageButton) searchBarFrame.findViewById(R.id.ibtn_clear);
        clearIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The TextWatcher below fires on this, so OnKeyChangedListener receives an empty
                // keyword.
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

                // Closed bar opens; open bar is cleared, hidden and reported as ended. The keyword
                // is cleared before onEnd, so the key listener sees the empty text first.
                if (!searchBarToggle) {
                    searchBarFrame.setVisibility(View.VISIBLE);
                    if (null != onSearchListener) {
                        onSearchListener.onBegin();
                    }
                } else {
                    keyEdit.setText("");
                    searchBarFrame.setVisibility(View.GONE);
                    if (null != onSearchListener) {
                        onSearchListener.onEnd();
                    }
                }

                // Flipped after the branch so the next click takes the other branch.
                searchBarToggle = !searchBarToggle;
            }
        });

        // title TextView
        titleTV = (TextView) rootLinear.findViewById(R.id.tv_title);
        // Resource id takes precedence: after setTitle(R.string.x) then setTitle("A") before the
        // view exists, the created view shows x, because titleResId is still nonzero.
        if (0 != titleResId) {
            titleTV.setText(titleResId);
        } else if (null != title) {
            titleTV.setText(title);
        }

        if (titleClickable) {
            titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down, 0);
        } else {
            titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The setOnClickListener call just below makes the view clickable again, so the
        // titleClickable check inside the handler is what decides whether the callback runs.
        titleTV.setClickable(titleClickable);
        titleTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every title click closes the search and clears the keyword, whether or not the
                // title is clickable, and onSearchListener.onEnd is not called on this path.
                keyEdit.setText("");
                searchBarFrame.setVisibility(View.GONE);
                searchBarToggle = false;
                if (null != onTitleClickListener) {
                    if (titleClickable) {
                        onTitleClickListener.onClick(rootLinear, v);
                    }
                }
            }
        });

        // nav back Button
        final Button navBtn = (Button) rootLinear.findViewById(R.id.btn_back);
        navBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // There is no back listener here, so the back button always finishes the host
                // activity.
                getActivity().finish();
            }
        });

        return v;
    }

    /**
     * Each resume returns to the closed, empty search state. The null checks cover a resume before
     * the view has been created.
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

    public void setOpIBtnImage(int opIBtnBgResId) {
        this.opIBtnBgResId = opIBtnBgResId;
    }

    /**
     * Not stored in a field, so a view created later shows the layout's default visibility again.
     */
    public void setOpIBtnVisibility(boolean visibility) {
        if (null != opIBtn) {
            if (visibility) {
                opIBtn.setVisibility(View.VISIBLE);
            } else {
                opIBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored for the next onCreateView and applied at once to a view that already exists.
     */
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
     * Mirrors the onCreateView logic, so changing it while the view exists updates both
     * clickability and the drop-down icon.
     */
    public void setTitleClickable(boolean titleClickable) {
        this.titleClickable = titleClickable;
        if (null != titleTV) {
            titleTV.setClickable(titleClickable);
            if (titleClickable) {
                titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down, 0);
            } else {
                titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    public void setOnOpClickListener(OnOpClickListener onOpClickListener) {
        this.onOpClickListener = onOpClickListener;
    }

    public void setOnKeyChangedListener(OnKeyChangedListener onKeyChangedListener) {
        this.onKeyChangedListener = onKeyChangedListener;
    }

    public void setOnTitleListener(OnTitleClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }

    public OnSearchListener getOnSearchListener() {
        return onSearchListener;
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    /**
     * operation ImageButton click event
     */
    public interface OnOpClickListener {
        /**
         * root is the fragment's root LinearLayout.
         */
        public void onClick(View root, View opIBtn);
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
     * search bar open/close event
     */
    public interface OnSearchListener {
        public void onBegin();

        public void onEnd();
    }
}
