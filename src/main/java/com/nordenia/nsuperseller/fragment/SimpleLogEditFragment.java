/*
 * A compose bar with tag, image and send buttons around a text field. The setters store optional
 * background resources, and onCreateView applies them when it builds the view. The send button
 * shows a send icon while the field has text and a keyboard icon when it is empty. Clicking send
 * with text reports WHICH_SEND to OnBtnClickListener, then clears the field and hides the soft
 * keyboard; with an empty field it focuses the field and toggles the keyboard instead. A listener
 * reads the text with getContent during its callback, before the field is cleared.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nordenia.nsuperseller.R;

public final class SimpleLogEditFragment extends Fragment {

    // set
    private int backgroundResId;
    private int tagIBtnResId;
    private int imgIBtnResId;
    private int sendIBtnResId;
    /**
     * Background for the content field. 0 keeps the layout default.
     */
    private int edtiBgResId;

    private OnBtnClickListener onBtnClickListener;
    private EditText contentEdit;
    private InputMethodManager imm;
    /**
     * Kept for hide and show. It is null until onCreateView runs, which is why they check it.
     */
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained in onCreate, so the fragment must be attached to an activity by then.
        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_log_edit, container, false);

        final LinearLayout rootLinear = (LinearLayout) root.findViewById(R.id.linear_root);
        // 0 means no custom background.
        if (0 != backgroundResId) {
            rootLinear.setBackgroundResource(backgroundResId);
        }

        final ImageButton tagIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_tag);
        if (0 != tagIBtnResId) {
            tagIBtn.setBackgroundResource(tagIBtnResId);
        }
        tagIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != onBtnClickListener) {
                    onBtnClickListener.onClick(rootLinear, OnBtnClickListener.WHICH_TAG);
                }
            }
        });

        ImageButton imgIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_img);
        if (0 != imgIBtnResId) {
            imgIBtn.setBackgroundResource(imgIBtnResId);
        }
        imgIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != onBtnClickListener) {
                    onBtnClickListener.onClick(rootLinear, OnBtnClickListener.WHICH_IMG);
                }
            }
        });

        // send ImageButton
        final ImageButton sendIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_send);

        // Assigned here so the send click handler and getContent can reach it later.
        contentEdit = (EditText) rootLinear.findViewById(R.id.edit_content);
        if (0 != edtiBgResId) {
            contentEdit.setBackgroundResource(edtiBgResId);
        }
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" switches the icon to send, and deleting it switches back to keyboard.
                // Until the first edit, the icon is whatever the layout sets.
                if (s.length() > 0) {
                    sendIBtn.setImageResource(R.drawable.send);
                } else {
                    sendIBtn.setImageResource(R.drawable.keyboard);
                }
            }
        });

        if (0 != sendIBtnResId) {
            sendIBtn.setBackgroundResource(sendIBtnResId);
        }
        sendIBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener is called before the field is cleared, so getContent inside onClick
                // still returns the typed text.
                if (contentEdit.length() > 0) {

                    if (null != onBtnClickListener) {
                        onBtnClickListener.onClick(rootLinear, OnBtnClickListener.WHICH_SEND);
                    }

                    contentEdit.setText("");

                    // hide input method
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), 0);

                } else {
                    contentEdit.requestFocus();
                    // With flags 0, this shows the keyboard if it is hidden and hides it if it is
                    // shown.
                    imm.toggleSoftInput(0, 0);
                }
            }
        });

        return root;
    }

    /**
     * Needs the view to have been created, because contentEdit is assigned in onCreateView.
     */
    public String getContent() {
        return contentEdit.getText().toString();
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    public void setTagIBtnResId(int tagIBtnResId) {
        this.tagIBtnResId = tagIBtnResId;
    }

    public void setImgIBtnResId(int imgIBtnResId) {
        this.imgIBtnResId = imgIBtnResId;
    }

    public void setSendIBtnResId(int sendIBtnResId) {
        this.sendIBtnResId = sendIBtnResId;
    }

    public void setEdtiBgResId(int edtiBgResId) {
        this.edtiBgResId = edtiBgResId;
    }

    /**
     * Does nothing before the view exists. The visibility change is not stored, so a recreated
     * view shows again.
     */
    public void hide() {
        if (null != root) {
            root.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (null != root) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }

    /**
     * which is one of the constants below and tells the listener which button was clicked.
     */
    public interface OnBtnClickListener {
        public static final int WHICH_TAG = 1;
        public static final int WHICH_IMG = 2;
        public static final int WHICH_SEND = 3;

        public void onClick(View root, int which);
    }
}
