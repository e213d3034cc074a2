/*
 * Builds a nine-cell grid of image-and-label buttons from a layout and reports taps by cell
 * number. The setters store a background, image ids, labels and a listener in fields, and
 * onCreateView reads them when it builds the view, so values stored later are not shown until the
 * view is created again. setLabelHasNew is the exception and works on the live label. Cell i (0-8)
 * takes itemImageResId[i] and itemText[i] and reports i + 1 to the listener.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

/**
 * 九宫格
 */
public final class SudokuFragment extends Fragment {

	/**
	 * Zero means no background is set and the layout's own background stays.
	 */
	private int backgroundResId;
	/**
	 * Its length decides how many cells are shown: cell i is visible only when the length is
	 * greater than i, so the default of nine zeros shows all nine cells.
	 */
	private int[] itemImageResId = new int[9];
	/**
	 * Labels by cell index; every visible cell reads the entry at its own index, so this must hold
	 * at least as many entries as itemImageResId.
	 */
	private String[] itemText = new String[]{"", "", "", "", "", "", "", "", ""};
	/**
	 * Read at click time rather than at inflation, so a listener set after the view exists still
	 * receives taps.
	 */
	private OnItemClickListener itemClickListener;
	private TextView sixBtnText;
	/**
	 * Kept after inflation so setLabelHasNew can change the seventh cell's label; null until
	 * onCreateView runs.
	 */
	private TextView sevenBtnText;
	/**
	 * Kept after inflation; null until onCreateView runs.
	 */
	private TextView oneBtnText;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.fragment_sudoku, container, false);

		// 设置根布局
		final LinearLayout rootLinear = (LinearLayout) v.findViewById(R.id.linear_root);
		if (backgroundResId != 0) {
			rootLinear.setBackgroundResource(backgroundResId);
		}

		// 设置按钮图形和点击事件
		LinearLayout oneBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_one);
		ImageView oneBtnSrc = (ImageView) oneBtn.findViewById(R.id.btn_one_img);
		this.oneBtnText = (TextView) oneBtn.findViewById(R.id.btn_one_text);
		// Each of the nine cells follows this pattern. When the image array is too short for the
		// cell's index, the cell becomes INVISIBLE and gets no click listener. INVISIBLE keeps its
		// slot in the grid so the other cells do not move. For example, an array of length 4 shows
		// cells 1-4 and leaves 5-9 blank.
		if (itemImageResId.length > 0) {
			oneBtnSrc.setImageResource(itemImageResId[0]);
			this.oneBtnText.setText(itemText[0]);
			oneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// Reports the 1-based cell number, so index 0 arrives as 1.
						itemClickListener.onClick(1);
					}
				}
			});
			oneBtn.setVisibility(View.VISIBLE);
		} else {
			oneBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout twoBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_two);
		ImageView twoBtnSrc = (ImageView) twoBtn.findViewById(R.id.btn_two_img);
		TextView twoBtnText = (TextView) twoBtn.findViewById(R.id.btn_two_text);
		if (itemImageResId.length > 1) {
			twoBtnSrc.setImageResource(itemImageResId[1]);
			twoBtnText.setText(itemText[1]);
			twoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(2);
					}
				}
			});
			twoBtn.setVisibility(View.VISIBLE);
		} else {
			twoBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout threeBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_three);
		ImageView threeBtnSrc = (ImageView) threeBtn.findViewById(R.id.btn_three_img);
		TextView threeBtnText = (TextView) threeBtn.findViewById(R.id.btn_three_text);
		if (itemImageResId.length > 2) {
			threeBtnSrc.setImageResource(itemImageResId[2]);
			threeBtnText.setText(itemText[2]);
			threeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(3);
					}
				}
			});
			threeBtn.setVisibility(View.VISIBLE);
		} else {
			threeBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout fourBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_four);
		ImageView fourBtnSrc = (ImageView) fourBtn.findViewById(R.id.btn_four_img);
		TextView fourBtnText = (TextView) fourBtn.findViewById(R.id.btn_four_text);
		if (itemImageResId.length > 3) {
			fourBtnSrc.setImageResource(itemImageResId[3]);
			fourBtnText.setText(itemText[3]);
			fourBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(4);
					}
				}
			});
			fourBtn.setVisibility(View.VISIBLE);
		} else {
			fourBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout fiveBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_five);
		ImageView fiveBtnSrc = (ImageView) fiveBtn.findViewById(R.id.btn_five_img);
		TextView fiveBtnText = (TextView) fiveBtn.findViewById(R.id.btn_five_text);
		if (itemImageResId.length > 4) {
			fiveBtnSrc.setImageResource(itemImageResId[4]);
			fiveBtnText.setText(itemText[4]);
			fiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(5);
					}
				}
			});
			fiveBtn.setVisibility(View.VISIBLE);
		} else {
			fiveBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout sixBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_six);
		ImageView sixBtnSrc = (ImageView) sixBtn.findViewById(R.id.btn_six_img);
		TextView sixBtnText = (TextView) sixBtn.findViewById(R.id.btn_six_text);
		if (itemImageResId.length > 5) {
			sixBtnSrc.setImageResource(itemImageResId[5]);
			sixBtnText.setText(itemText[5]);
			sixBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(6);
					}
				}
			});
			sixBtn.setVisibility(View.VISIBLE);
		} else {
			sixBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout sevenBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_seven);
		ImageView sevenBtnSrc = (ImageView) sevenBtn.findViewById(R.id.btn_seven_img);
		// Stored in the field instead of a local so setLabelHasNew can reach it later.
		this.sevenBtnText = (TextView) sevenBtn.findViewById(R.id.btn_seven_text);
		if (itemImageResId.length > 6) {
			sevenBtnSrc.setImageResource(itemImageResId[6]);
			this.sevenBtnText.setText(itemText[6]);
			sevenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(7);
					}
				}
			});
			sevenBtn.setVisibility(View.VISIBLE);
		} else {
			sevenBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout eightBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_eight);
		ImageView eightBtnSrc = (ImageView) eightBtn.findViewById(R.id.btn_eight_img);
		TextView eightBtnText = (TextView) eightBtn.findViewById(R.id.btn_eight_text);
		if (itemImageResId.length > 7) {
			eightBtnSrc.setImageResource(itemImageResId[7]);
			eightBtnText.setText(itemText[7]);
			eightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(8);
					}
				}
			});
			eightBtn.setVisibility(View.VISIBLE);
		} else {
			eightBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout nineBtn = (LinearLayout) rootLinear.findViewById(R.id.btn_nine);
		ImageView nineBtnSrc = (ImageView) nineBtn.findViewById(R.id.btn_nine_img);
		TextView nineBtnText = (TextView) nineBtn.findViewById(R.id.btn_nine_text);
		if (itemImageResId.length > 8) {
			nineBtnSrc.setImageResource(itemImageResId[8]);
			nineBtnText.setText(itemText[8]);
			nineBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(9);
					}
				}
			});
			nineBtn.setVisibility(View.VISIBLE);
		} else {
			nineBtn.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	/**
	 * 设置按钮图片
	 * @param itemImageResId 按钮图片的资源id数组
	 */
	public void setItemImageResId(int[] itemImageResId) {
		// Stores the array reference itself; its length fixes how many cells onCreateView shows,
		// and a change made after the view exists is not shown until the view is created again.
		this.itemImageResId = itemImageResId;
	}

	public void setItemText(String[] itemText) {
		// Read only in onCreateView; if this array is shorter than the image array, that method
		// throws ArrayIndexOutOfBoundsException at the first visible cell without a label.
		this.itemText = itemText;
	}

	/**
	 * 设置按钮点击事件
	 * @param itemClickListener 实现了OnItemClickListener接口的实例
	 */
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 设置背景图片
	 * @param backgroundResId 背景图片的资源id
	 */
	public void setBackground(int backgroundResId) {
		// Applied only when onCreateView runs; pass zero to keep the layout's background.
		this.backgroundResId = backgroundResId;
	}

    /**
     * 设置标签是否显示红点
     *
     * @param index    第几个标签
     * @param hasRed true：显示，false ： 不显示
     */
    public void setLabelHasNew(int index,boolean hasRed){
        // Only index 6, the seventh cell (reported as 7 by clicks), is handled and any other index
        // does nothing; the call is also ignored before the view exists because sevenBtnText is
        // still null.
        switch (index){
            case 6:
                if(sevenBtnText != null){
                    if(hasRed){
                        // Puts the red dot to the right of the label text at the drawable's own
                        // size; passing 0 for every side removes it.
                        sevenBtnText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.red_point,0);
                    }else{
                        sevenBtnText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                break;
        }
    }

	/**
	 * Button点击事件接口
	 */
	public interface OnItemClickListener {

		/**
		 * 响应点击事件
		 * @param id 被点击按钮的序号（1-9）
		 */
		void onClick(int id);
	}
}
