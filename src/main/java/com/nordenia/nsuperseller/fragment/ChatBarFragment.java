/*
 * Chat input bar made of an edit box, a send button that doubles as a keyboard toggle, and a grid
 * of face images that can be shown or hidden. A TextWatcher swaps the send button icon between
 * send and keyboard as the box fills or empties. Pressing the button with text passes the text to
 * the listener and clears the box; with an empty box it focuses the box and toggles the soft
 * keyboard. Tapping a face takes the code string at that grid position from the face_arr resource,
 * finds its [#eN#] markers and appends the code with an ImageSpan of the Nth face drawable, so the
 * box holds the code text while showing the picture.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordenia.nsuperseller.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天栏
 * @className：ChatBarFragment
 */
public final class ChatBarFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView, then used by the face button handler to show or hide the grid.
	 */
	private GridView faceGrid;
	private EditText contentEdit;
	/**
	 * Ninety drawables in display order; a marker number N selects entry N-1, so [#e1#] is
	 * face_one and [#e90#] is face_ninety.
	 */
	private int[] faceArr = {R.drawable.face_one, R.drawable.face_two, R.drawable.face_three, R.drawable.face_four, R.drawable.face_five, 
			R.drawable.face_six, R.drawable.face_seven, R.drawable.face_eight, R.drawable.face_nine, R.drawable.face_ten,
			R.drawable.face_eleven, R.drawable.face_twelve, R.drawable.face_thirteen, R.drawable.face_fourteen, R.drawable.face_fifteen, 
			R.drawable.face_sixteen, R.drawable.face_seventeen, R.drawable.face_eighteen, R.drawable.face_ninteen, R.drawable.face_twenty,
			R.drawable.face_twentyone, R.drawable.face_twentytwo, R.drawable.face_twentythree, R.drawable.face_twentyfour, R.drawable.face_twentyfive, 
			R.drawable.face_twentysix, R.drawable.face_twentyseven, R.drawable.face_twentyeight, R.drawable.face_twentynine, R.drawable.face_thirty,
			R.drawable.face_thirtyone, R.drawable.face_thirtytwo, R.drawable.face_thirtythree, R.drawable.face_thirtyfour, R.drawable.face_thirtyfive, 
			R.drawable.face_thirtysix, R.drawable.face_thirtyseven, R.drawable.face_thirtyeight, R.drawable.face_thirtynine, R.drawable.face_forty,
			R.drawable.face_fortyone, R.drawable.face_fortytwo, R.drawable.face_fortythree, R.drawable.face_fortyfour, R.drawable.face_fortyfive, 
			R.drawable.face_fortysix, R.drawable.face_fortyseven, R.drawable.face_fortyeight, R.drawable.face_fortynine, R.drawable.face_fifty, 
			R.drawable.face_fiftyone, R.drawable.face_fiftytwo, R.drawable.face_fiftythree, R.drawable.face_fiftyfour, R.drawable.face_fiftyfive, 
			R.drawable.face_fiftysix, R.drawable.face_fiftyseven, R.drawable.face_fiftyeight, R.drawable.face_fiftynine, R.drawable.face_sixty,
			R.drawable.face_sixtyone, R.drawable.face_sixtytwo, R.drawable.face_sixtythree, R.drawable.face_sixtyfour, R.drawable.face_sixtyfive, 
			R.drawable.face_sixtysix, R.drawable.face_sixtyseven, R.drawable.face_sixtyeight, R.drawable.face_sixtynine, R.drawable.face_seventy,
			R.drawable.face_seventyone, R.drawable.face_seventytwo, R.drawable.face_seventythree, R.drawable.face_seventyfour, R.drawable.face_seventyfive, 
			R.drawable.face_seventysix, R.drawable.face_seventyseven, R.drawable.face_seventyeight, R.drawable.face_seventynine, R.drawable.face_eighty,
			R.drawable.face_eightyone, R.drawable.face_eightytwo, R.drawable.face_eightythree, R.drawable.face_eightyfour, R.drawable.face_eightyfive, 
			R.drawable.face_eightysix, R.drawable.face_eightyseven, R.drawable.face_eightyeight, R.drawable.face_eightynine, R.drawable.face_ninety};
	/**
	 * Filled from face_arr in onCreateView and read by grid position, so it needs at least as many
	 * entries as the grid shows (faceArr.length).
	 */
	private String[] faceFlagArr;
	/**
	 * True while the grid is visible; it starts false, so the first tap on the face button makes
	 * the grid visible.
	 */
	private boolean faceToggle;
	
	private OnSendClickListener onSendClickListener;
	/**
	 * Fetched once in onCreate and used by the send button to toggle the soft keyboard when there
	 * is nothing to send.
	 */
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chat_bar, container, false);
		LinearLayout rootLinear = (LinearLayout) v.findViewById(R.id.linear_root);
		// 表情按钮，点击时切换表情Grid的显示与隐藏
		ImageButton faceIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_face);
		faceIBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (faceToggle) {
					faceGrid.setVisibility(View.GONE);
				} else {
					faceGrid.setVisibility(View.VISIBLE);
				}
				// Flips the flag so the next tap does the opposite.
				faceToggle = !faceToggle ? true : false;
			}
		});
		final ImageButton sendIBtn = (ImageButton) rootLinear.findViewById(R.id.ibtn_send);
		contentEdit = (EditText) rootLinear.findViewById(R.id.edit_chat_content);
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// This runs after every edit, including the setText("") done on send, so clearing the
			// box switches the icon back to keyboard.
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					sendIBtn.setImageResource(R.drawable.send);
				} else {
					sendIBtn.setImageResource(R.drawable.keyboard);
				}
			}
		});
		sendIBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (contentEdit.length() > 0) {
					if (onSendClickListener != null) {
						// toString drops the spans, so the listener receives the marker text, for
						// example "[#e5#]", not the images.
						onSendClickListener.onSend(contentEdit.getText().toString());
					}
					contentEdit.setText("");
				} else {
					contentEdit.requestFocus();
					// With zero flags this shows the keyboard if it is hidden and hides it if it
					// is shown.
					imm.toggleSoftInput(0, 0);
				}
			}
		});
		faceFlagArr = getResources().getStringArray(R.array.face_arr);
		faceGrid = (GridView) rootLinear.findViewById(R.id.grid_face);
		FaceGridAdapter gridAdapter = new FaceGridAdapter(getActivity(), R.layout.grid_item_of_chat_face, faceArr);
		faceGrid.setAdapter(gridAdapter);
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String content = faceFlagArr[position];
				// Matches a marker such as "[#e12#]": the literal "[#e", one or more digits, then
				// "#]".
				String regEx = "\\[#e\\d+#\\]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(content);
				while (m.find()) {
					String faceFlag = m.group(0);
					// Strips the brackets, so "[#e12#]" yields 12.
					int faceNum = Integer.parseInt(faceFlag.replaceAll("\\[#e", "").replaceAll("#\\]", ""));
					// Numbers 0 and above 90 would fall outside faceArr at faceNum - 1, so those
					// markers append nothing.
					if (faceNum <= faceArr.length && faceNum != 0) {
						ImageSpan imgSpan = new ImageSpan(getActivity(), faceArr[faceNum - 1]);
						SpannableStringBuilder builder = new SpannableStringBuilder(content);
						// The span runs from the first occurrence of the marker to the end of its
						// last occurrence. For content "[#e5#]" it covers 0 to 6 and shows
						// faceArr[4].
						builder.setSpan(imgSpan, content.indexOf(faceFlag), content.lastIndexOf(faceFlag) + faceFlag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// append keeps the ImageSpan, so the box shows the picture while its text
						// stays the marker.
						contentEdit.append(builder);
					}
				}
			}
		});
		return v;
	}
	
	public void setOnSendClickListener(OnSendClickListener onSendClickListener) {
		this.onSendClickListener = onSendClickListener;
	}

	public static interface OnSendClickListener {
		/**
		 * 点击发送按钮触发
		 * @param content 发送内容
		 */
		public void onSend(String content);
	}
	
	/**
	 * 表情GridView的适配器类
	 * @className：ChatBarFragment.FaceGridAdapter
	 */
	class FaceGridAdapter extends BaseAdapter {
		
		private Context ctx;
		private int[] faceArr;
		private int itemLayoutId;
		
		/**
		 * Receives the same drawable array the fragment uses to resolve markers, so grid position
		 * p shows faceArr[p].
		 */
		public FaceGridAdapter(Context ctx, int itemLayoutId, int[] faceArr) {
			this.ctx = ctx;
			this.itemLayoutId = itemLayoutId;
			this.faceArr = faceArr;
		}

		/**
		 * Uses the view-holder pattern: a new row is inflated only when no recycled view is given,
		 * and a recycled view's holder is read back from its tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				holder = new ContactViewHolder();
				convertView = inflater.inflate(itemLayoutId, null);
				holder.faceIV = (ImageView) convertView.findViewById(R.id.iv_face);
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}
			
			holder.faceIV.setImageResource(faceArr[position]);
			
			return convertView;
		}

		public int getCount() {
			return faceArr.length;
		}

		public Object getItem(int position) {
			return faceArr[position];
		}

		/**
		 * Every item reports id 0; the grid click handler works from position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Caches the ImageView lookup so recycled rows skip findViewById.
		 */
		private final class ContactViewHolder {
			public ImageView faceIV;
		}
	}
}
