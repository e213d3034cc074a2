/*
 * Shows up to nine image URLs in a fixed grid of square slots and lets the user open a tapped
 * photo in another activity or remove photos from the list. The host supplies the list with
 * setImages and chooses whether the remove buttons show with setRemoveable. onCreate sizes the
 * squares from the screen width, and onCreateView wires all nine slots before drawing the current
 * list. refreshView turns the list size into the visible slots and binds each slot to the URL at
 * the same index. The remove buttons, setImages and accepted activity results all change the
 * shared images list and then call refreshView again.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters may be called before or after the view exists, because each view-touching setter first
 * checks rootRelative. The optional "extra_action" argument makes the photos tappable.
 */
public final class NineImageFragment extends Fragment {

    /**
     * Used by every slot's setImageUrl call, so it must exist before refreshView runs. onCreate
     * runs before onCreateView, so this holds.
     */
    private ImageLoader imageLoader;
    private List<Bitmap> bitmapImages;
    private RelativeLayout rootRelative;
    private FrameLayout oneItemFrame;
    private NetworkImageView oneNIV;
    private ImageButton oneIBtn;
    private FrameLayout twoItemFrame;
    private NetworkImageView twoNIV;
    private ImageButton twoIBtn;
    private FrameLayout threeItemFrame;
    private NetworkImageView threeNIV;
    private ImageButton threeIBtn;
    private FrameLayout fourItemFrame;
    private NetworkImageView fourNIV;
    private ImageButton fourIBtn;
    private FrameLayout fiveItemFrame;
    private NetworkImageView fiveNIV;
    private ImageButton fiveIBtn;
    private FrameLayout sixItemFrame;
    private NetworkImageView sixNIV;
    private ImageButton sixIBtn;
    private FrameLayout sevenItemFrame;
    private NetworkImageView sevenNIV;
    private ImageButton sevenIBtn;
    private FrameLayout eightItemFrame;
    private NetworkImageView eightNIV;
    private ImageButton eightIBtn;
    private FrameLayout nineItemFrame;
    private NetworkImageView nineNIV;
    private ImageButton nineIBtn;
    /**
     * Holds the URLs shown in slot order: index 0 fills slot one and index 8 fills slot nine.
     * setImages stores the caller's reference, so removals made here also change the caller's list
     * object. Until a list is set this is null, and onCreateView then leaves the frames as the
     * layout defines them.
     */
    private ArrayList<String> images;
    /**
     * Side length in pixels of each square photo, worked out once in onCreate and applied in
     * onCreateView.
     */
    private int size;
    /**
     * Decides only whether the nine remove buttons are shown. It does not affect what the launched
     * activity may do.
     */
    private boolean removeable;
    /**
     * Optional callback, told the slot index after that entry has already been removed from
     * images.
     */
    private OnDelListener onDelListener;
    /**
     * Passed to the launched activity as "extra_delable". It also decides whether a returned list
     * replaces images in onActivityResult.
     */
    private boolean delable;
    /**
     * Intent action for the activity opened when a photo is tapped. While it is null, tapping a
     * photo does nothing.
     */
    private String clickAction;


    /**
     * Prepares the image loader, the square size and the click action before any view is built.
     * onCreateView relies on all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance builds its own loader on the shared request queue. Every
        // NetworkImageView in this grid loads through this one loader.
        imageLoader = new ImageLoader(getActivity(), Global.getRequestQueue(getActivity()));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        // Three squares share the display width minus 160 pixels, using integer division. For
        // example, a 1080-pixel-wide display gives (1080 - 160) / 3 = 306 pixels per side.
        size = (displayPoint.x - 160) / 3;

        // Without arguments, clickAction stays null and the photos are not clickable.
        Bundle arguments = getArguments();
        if (arguments != null) {
            clickAction = arguments.getString("extra_action");
        }
    }


    /**
     * Handles the list returned by the photo activity that the slot click listeners start. The
     * requestCode is not checked; only the flag and the result code are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1001, the same number used as the request code, is accepted only while
        // delable is true. Any other combination goes to the default Fragment handling and images
        // is left unchanged.
        if (delable && resultCode == 1001) {
            // Replaces the reference rather than editing the old list, so a caller still holding
            // the previous list through getImages does not see this change.
            images = (ArrayList<String>) data.getSerializableExtra("extra_image_list");
            refreshView();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each of the nine slots follows the same pattern: find its frame, size the photo square, find
     * its remove button, set placeholder images and attach a click listener that carries the
     * slot's index. The remove buttons then get listeners, the remove-button visibility is
     * applied, and the grid is drawn if a list is already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nine_image, container, false);

        // All frame lookups go through this root, and its non-null value tells the setters that
        // views now exist.
        rootRelative = (RelativeLayout) view.findViewById(R.id.relative_root);

        oneItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_one);
        oneNIV = (NetworkImageView) oneItemFrame.findViewById(R.id.niv_photo_one);
        // The layout params object is edited in place, so width and height both become size and
        // the photo is square.
        ViewGroup.LayoutParams lp = oneNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        oneIBtn = (ImageButton) oneItemFrame.findViewById(R.id.ibtn_remove_one);
        // The same loading drawable is used while a URL loads and when it fails, so a failed load
        // looks like one still in progress.
        oneNIV.setDefaultImageResId(R.drawable.pic_loading);
        oneNIV.setErrorImageResId(R.drawable.pic_loading);
        // Every photo listener is the same except for the "extra_index" it sends, which is 0 here
        // and goes up to 8 for slot nine.
        oneNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    // Sends the whole current list plus the tapped index, so the receiving
                    // activity can page through all photos starting at the one tapped.
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 0);
                    // Request code 1001 pairs with the result-code check in onActivityResult,
                    // which reads any returned list from "extra_image_list".
                    startActivityForResult(intent, 1001);
                }
            }
        });

        // Slot two repeats slot one's setup with its own view ids and sends index 1.
        twoItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_two);
        twoNIV = (NetworkImageView) twoItemFrame.findViewById(R.id.niv_photo_two);
        lp = twoNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        twoIBtn = (ImageButton) twoItemFrame.findViewById(R.id.ibtn_remove_two);
        twoNIV.setDefaultImageResId(R.drawable.pic_loading);
        twoNIV.setErrorImageResId(R.drawable.pic_loading);
        twoNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 1);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        threeItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_three);
        threeNIV = (NetworkImageView) threeItemFrame.findViewById(R.id.niv_photo_three);
        lp = threeNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        threeIBtn = (ImageButton) threeItemFrame.findViewById(R.id.ibtn_remove_three);
        threeNIV.setDefaultImageResId(R.drawable.pic_loading);
        threeNIV.setErrorImageResId(R.drawable.pic_loading);
        threeNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 2);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        fourItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_four);
        fourNIV = (NetworkImageView) fourItemFrame.findViewById(R.id.niv_photo_four);
        lp = fourNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        fourIBtn = (ImageButton) fourItemFrame.findViewById(R.id.ibtn_remove_four);
        fourNIV.setDefaultImageResId(R.drawable.pic_loading);
        fourNIV.setErrorImageResId(R.drawable.pic_loading);
        fourNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 3);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        fiveItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_five);
        fiveNIV = (NetworkImageView) fiveItemFrame.findViewById(R.id.niv_photo_five);
        lp = fiveNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        fiveIBtn = (ImageButton) fiveItemFrame.findViewById(R.id.ibtn_remove_five);
        fiveNIV.setDefaultImageResId(R.drawable.pic_loading);
        fiveNIV.setErrorImageResId(R.drawable.pic_loading);
        fiveNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 4);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        sixItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_six);
        sixNIV = (NetworkImageView) sixItemFrame.findViewById(R.id.niv_photo_six);
        lp = sixNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        sixIBtn = (ImageButton) sixItemFrame.findViewById(R.id.ibtn_remove_six);
        sixNIV.setDefaultImageResId(R.drawable.pic_loading);
        sixNIV.setErrorImageResId(R.drawable.pic_loading);
        sixNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 5);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        sevenItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_seven);
        sevenNIV = (NetworkImageView) sevenItemFrame.findViewById(R.id.niv_photo_seven);
        lp = sevenNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        sevenIBtn = (ImageButton) sevenItemFrame.findViewById(R.id.ibtn_remove_seven);
        sevenNIV.setDefaultImageResId(R.drawable.pic_loading);
        sevenNIV.setErrorImageResId(R.drawable.pic_loading);
        sevenNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 6);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        eightItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_eight);
        eightNIV = (NetworkImageView) eightItemFrame.findViewById(R.id.niv_photo_eight);
        lp = eightNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        eightIBtn = (ImageButton) eightItemFrame.findViewById(R.id.ibtn_remove_eight);
        eightNIV.setDefaultImageResId(R.drawable.pic_loading);
        eightNIV.setErrorImageResId(R.drawable.pic_loading);
        eightNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 7);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        // Slot nine sends index 8, the last index refreshView can bind.
        nineItemFrame = (FrameLayout) rootRelative.findViewById(R.id.frame_nine);
        nineNIV = (NetworkImageView) nineItemFrame.findViewById(R.id.niv_photo_nine);
        lp = nineNIV.getLayoutParams();
        lp.width = size;
        lp.height = size;
        nineIBtn = (ImageButton) nineItemFrame.findViewById(R.id.ibtn_remove_nine);
        nineNIV.setDefaultImageResId(R.drawable.pic_loading);
        nineNIV.setErrorImageResId(R.drawable.pic_loading);
        nineNIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    Intent intent = new Intent(clickAction);
                    intent.putExtra("extra_delable", delable);
                    intent.putExtra("extra_photos_url", images);
                    intent.putExtra("extra_index", 8);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        // Each remove button deletes the entry at its own fixed slot index. It then notifies the
        // listener and redraws, so later entries shift forward one slot. For example, with four
        // URLs, removing slot two leaves three: slots one to three then show old entries 0, 2 and
        // 3, and slot four is hidden.
        oneIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens before the callback, so a listener that calls getImages already
                // sees the shorter list.
                images.remove(0);
                if (onDelListener != null) {
                    onDelListener.onDel(0);
                }
                // Rebinding every visible slot after the removal is what moves the later photos
                // back into order.
                refreshView();
            }
        });

        twoIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(1);
                if (onDelListener != null) {
                    onDelListener.onDel(1);
                }
                refreshView();
            }
        });

        threeIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(2);
                if (onDelListener != null) {
                    onDelListener.onDel(2);
                }
                refreshView();
            }
        });

        fourIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(3);
                if (onDelListener != null) {
                    onDelListener.onDel(3);
                }
                refreshView();
            }
        });

        fiveIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(4);
                if (onDelListener != null) {
                    onDelListener.onDel(4);
                }
                refreshView();
            }
        });

        sixIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(5);
                if (onDelListener != null) {
                    onDelListener.onDel(5);
                }
                refreshView();
            }
        });

        sevenIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(6);
                if (onDelListener != null) {
                    onDelListener.onDel(6);
                }
                refreshView();
            }
        });

        eightIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(7);
                if (onDelListener != null) {
                    onDelListener.onDel(7);
                }
                refreshView();
            }
        });

        nineIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                images.remove(8);
                if (onDelListener != null) {
                    onDelListener.onDel(8);
                }
                refreshView();
            }
        });

        // Applies the removeable flag that setRemoveable may have stored before the buttons
        // existed.
        refreshRemoveable();

        // On first creation with no list set, the frames keep their layout-defined visibility
        // until setImages is called.
        if (images != null) {
            refreshView();
        }

        return view;
    }

    /**
     * Requires images to be non-null and the slot views to exist. For a size from 1 to 9, slots 1
     * to n get images.get(0) to images.get(n-1) and become visible, and the remaining slots are
     * hidden. Each frame's visibility is changed only when it differs from the target.
     */
    private void refreshView() {
        // Any size outside 1 to 9, such as 0 or 10, falls to the default branch and hides all nine
        // frames.
        switch (images.size()) {
            // One image: only slot one is filled and shown. The eight frames after it are hidden
            // even if an earlier, longer list had shown them.
            case 1: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.VISIBLE) {
                    twoItemFrame.setVisibility(View.GONE);
                }
                if (threeItemFrame.getVisibility() == View.VISIBLE) {
                    threeItemFrame.setVisibility(View.GONE);
                }
                if (fourItemFrame.getVisibility() == View.VISIBLE) {
                    fourItemFrame.setVisibility(View.GONE);
                }
                if (fiveItemFrame.getVisibility() == View.VISIBLE) {
                    fiveItemFrame.setVisibility(View.GONE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            // Each later case fills and shows one more slot than the one before and hides the
            // rest. Case 2 binds indices 0 and 1.
            case 2: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.VISIBLE) {
                    threeItemFrame.setVisibility(View.GONE);
                }
                if (fourItemFrame.getVisibility() == View.VISIBLE) {
                    fourItemFrame.setVisibility(View.GONE);
                }
                if (fiveItemFrame.getVisibility() == View.VISIBLE) {
                    fiveItemFrame.setVisibility(View.GONE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 3: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.VISIBLE) {
                    fourItemFrame.setVisibility(View.GONE);
                }
                if (fiveItemFrame.getVisibility() == View.VISIBLE) {
                    fiveItemFrame.setVisibility(View.GONE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 4: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.VISIBLE) {
                    fiveItemFrame.setVisibility(View.GONE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 5: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                fiveNIV.setImageUrl(images.get(4), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.GONE) {
                    fiveItemFrame.setVisibility(View.VISIBLE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 6: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                fiveNIV.setImageUrl(images.get(4), imageLoader);
                sixNIV.setImageUrl(images.get(5), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.GONE) {
                    fiveItemFrame.setVisibility(View.VISIBLE);
                }
                if (sixItemFrame.getVisibility() == View.GONE) {
                    sixItemFrame.setVisibility(View.VISIBLE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 7: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                fiveNIV.setImageUrl(images.get(4), imageLoader);
                sixNIV.setImageUrl(images.get(5), imageLoader);
                sevenNIV.setImageUrl(images.get(6), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.GONE) {
                    fiveItemFrame.setVisibility(View.VISIBLE);
                }
                if (sixItemFrame.getVisibility() == View.GONE) {
                    sixItemFrame.setVisibility(View.VISIBLE);
                }
                if (sevenItemFrame.getVisibility() == View.GONE) {
                    sevenItemFrame.setVisibility(View.VISIBLE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            case 8: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                fiveNIV.setImageUrl(images.get(4), imageLoader);
                sixNIV.setImageUrl(images.get(5), imageLoader);
                sevenNIV.setImageUrl(images.get(6), imageLoader);
                eightNIV.setImageUrl(images.get(7), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.GONE) {
                    fiveItemFrame.setVisibility(View.VISIBLE);
                }
                if (sixItemFrame.getVisibility() == View.GONE) {
                    sixItemFrame.setVisibility(View.VISIBLE);
                }
                if (sevenItemFrame.getVisibility() == View.GONE) {
                    sevenItemFrame.setVisibility(View.VISIBLE);
                }
                if (eightItemFrame.getVisibility() == View.GONE) {
                    eightItemFrame.setVisibility(View.VISIBLE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
            // Nine images fill every slot, so no frame is hidden.
            case 9: {
                oneNIV.setImageUrl(images.get(0), imageLoader);
                twoNIV.setImageUrl(images.get(1), imageLoader);
                threeNIV.setImageUrl(images.get(2), imageLoader);
                fourNIV.setImageUrl(images.get(3), imageLoader);
                fiveNIV.setImageUrl(images.get(4), imageLoader);
                sixNIV.setImageUrl(images.get(5), imageLoader);
                sevenNIV.setImageUrl(images.get(6), imageLoader);
                eightNIV.setImageUrl(images.get(7), imageLoader);
                nineNIV.setImageUrl(images.get(8), imageLoader);
                if (oneItemFrame.getVisibility() == View.GONE) {
                    oneItemFrame.setVisibility(View.VISIBLE);
                }
                if (twoItemFrame.getVisibility() == View.GONE) {
                    twoItemFrame.setVisibility(View.VISIBLE);
                }
                if (threeItemFrame.getVisibility() == View.GONE) {
                    threeItemFrame.setVisibility(View.VISIBLE);
                }
                if (fourItemFrame.getVisibility() == View.GONE) {
                    fourItemFrame.setVisibility(View.VISIBLE);
                }
                if (fiveItemFrame.getVisibility() == View.GONE) {
                    fiveItemFrame.setVisibility(View.VISIBLE);
                }
                if (sixItemFrame.getVisibility() == View.GONE) {
                    sixItemFrame.setVisibility(View.VISIBLE);
                }
                if (sevenItemFrame.getVisibility() == View.GONE) {
                    sevenItemFrame.setVisibility(View.VISIBLE);
                }
                if (eightItemFrame.getVisibility() == View.GONE) {
                    eightItemFrame.setVisibility(View.VISIBLE);
                }
                if (nineItemFrame.getVisibility() == View.GONE) {
                    nineItemFrame.setVisibility(View.VISIBLE);
                }
            }
            break;
            // Hidden frames are not given new URLs, so a frame keeps whatever photo it last showed
            // until a later refresh binds it again.
            default: {
                if (oneItemFrame.getVisibility() == View.VISIBLE) {
                    oneItemFrame.setVisibility(View.GONE);
                }
                if (twoItemFrame.getVisibility() == View.VISIBLE) {
                    twoItemFrame.setVisibility(View.GONE);
                }
                if (threeItemFrame.getVisibility() == View.VISIBLE) {
                    threeItemFrame.setVisibility(View.GONE);
                }
                if (fourItemFrame.getVisibility() == View.VISIBLE) {
                    fourItemFrame.setVisibility(View.GONE);
                }
                if (fiveItemFrame.getVisibility() == View.VISIBLE) {
                    fiveItemFrame.setVisibility(View.GONE);
                }
                if (sixItemFrame.getVisibility() == View.VISIBLE) {
                    sixItemFrame.setVisibility(View.GONE);
                }
                if (sevenItemFrame.getVisibility() == View.VISIBLE) {
                    sevenItemFrame.setVisibility(View.GONE);
                }
                if (eightItemFrame.getVisibility() == View.VISIBLE) {
                    eightItemFrame.setVisibility(View.GONE);
                }
                if (nineItemFrame.getVisibility() == View.VISIBLE) {
                    nineItemFrame.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Shows or hides all nine remove buttons together based on removeable. It needs onCreateView
     * to have found the buttons, which setRemoveable checks through rootRelative.
     */
    private void refreshRemoveable() {
        if (removeable) {
            oneIBtn.setVisibility(View.VISIBLE);
            twoIBtn.setVisibility(View.VISIBLE);
            threeIBtn.setVisibility(View.VISIBLE);
            fourIBtn.setVisibility(View.VISIBLE);
            fiveIBtn.setVisibility(View.VISIBLE);
            sixIBtn.setVisibility(View.VISIBLE);
            sevenIBtn.setVisibility(View.VISIBLE);
            eightIBtn.setVisibility(View.VISIBLE);
            nineIBtn.setVisibility(View.VISIBLE);
        } else {
            oneIBtn.setVisibility(View.GONE);
            twoIBtn.setVisibility(View.GONE);
            threeIBtn.setVisibility(View.GONE);
            fourIBtn.setVisibility(View.GONE);
            fiveIBtn.setVisibility(View.GONE);
            sixIBtn.setVisibility(View.GONE);
            sevenIBtn.setVisibility(View.GONE);
            eightIBtn.setVisibility(View.GONE);
            nineIBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the same list object this fragment edits, so it reflects removals from the remove
     * buttons. After an accepted activity result, it returns the replacement list instead.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Stores the reference without copying it. Calls made before onCreateView only store the list,
     * and onCreateView draws it later.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
        // rootRelative is set only in onCreateView, so this check keeps refreshView from touching
        // slot views that do not exist yet.
        if (rootRelative != null) {
            refreshView();
        }
    }

    public boolean isRemoveable() {
        return removeable;
    }

    /**
     * Only stores the flag. It takes effect on the next photo tap and on the next activity result.
     */
    public void setDelable(boolean delable) {
        this.delable = delable;
    }

    /**
     * Calls made before the view exists are applied by the refreshRemoveable call in onCreateView.
     */
    public void setRemoveable(boolean removeable) {
        this.removeable = removeable;
        if (rootRelative != null) {
            refreshRemoveable();
        }
    }

    /**
     * May be set or replaced at any time, because the remove listeners read this field when a
     * button is clicked.
     */
    public void setOnDelListener(OnDelListener onDelListener) {
        this.onDelListener = onDelListener;
    }

    /**
     * Callback for removals made with the grid's remove buttons. Lists replaced through
     * onActivityResult do not trigger it.
     */
    public static interface OnDelListener {
        /**
         * The position is the removed slot's index, 0 to 8, which equals the removed entry's index
         * in the list before removal.
         */
        void onDel(int position);
    }

}
