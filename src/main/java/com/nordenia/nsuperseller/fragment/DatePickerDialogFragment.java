/*
 * Date picker dialog built from three wheel views for year, month and day. onCreate takes the
 * start date from an optional "extra_birthday" argument (year, 1-based month and day as strings)
 * or from the current date. It stores that date with a 0-based month. onCreateDialog fills the
 * year wheel with 80 years around that year and moves each wheel to the start value by searching
 * its string list. Confirm parses the selected strings and passes year, 0-based month and day to
 * the listener.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ArrayWheelAdapter;
import com.nordenia.nsuperseller.view.WheelView;

import java.util.GregorianCalendar;

/**
 * 日期选择
 * @className：DatePickerDialogFragment
 */
public final class DatePickerDialogFragment extends DialogFragment {

	/**
	 * Start date set in onCreate; currentMonth is 0-based like Calendar.MONTH.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	
	/**
	 * Month and day labels from string-array resources; each entry is parsed as an integer, so all
	 * must be numeric.
	 */
	private String[] monthes;
	private String[] days;
	
	private OnDialogBtnListener onDialogBtnListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		Resources res = getResources();
		monthes = res.getStringArray(R.array.month);
		days = res.getStringArray(R.array.day);
		/*
		 * 获取初始化时间
		 */
		GregorianCalendar calendar = new GregorianCalendar();
		Bundle args = getArguments();
		if (args != null) {
			String[] birthdayStringArray = args.getStringArray("extra_birthday");
			if (birthdayStringArray != null && birthdayStringArray.length > 0) {
				// The month string is reduced by 1 for Calendar, so {"1990","5","20"} becomes 20
				// May 1990 with MONTH 4. Any non-empty array must have at least three numeric
				// entries, or parsing or indexing throws.
				calendar.set(Integer.parseInt(birthdayStringArray[0]), Integer.parseInt(birthdayStringArray[1]) - 1, Integer.parseInt(birthdayStringArray[2]));
			}
		}
		currentYear = calendar.get(GregorianCalendar.YEAR);
		currentMonth = calendar.get(GregorianCalendar.MONTH);
		currentDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/*
		 * 初始化 "年"数据源 begin
		 */
		String[] years = new String[80];
		int index = 0;
		for (int i = 0, int_year = (currentYear - 40); i < years.length; i++, int_year++) {
			years[i] = String.valueOf(int_year);
			if (currentYear == int_year) {
				index = i;
			}
		}
		/*
		 * 初始化 "年"数据源 end
		 */
		Context ctx = getActivity();
		View wheelViewRoot = LayoutInflater.from(ctx).inflate(R.layout.yyyymmdd_wheelview, null);
		
		/*
		 * "年"WheelView配置 begin
		 */
		final WheelView yearView = (WheelView) wheelViewRoot.findViewById(R.id.year);
		ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<>(years);
		yearView.setVisibleItems(5);
		yearView.setAdapter(yearAdapter);
		yearView.setCurrentItem(index);
		/*
		 * "年"WheelView配置 end
		 */
		
		index = 0;
		// Finds the position of the entry equal to currentMonth + 1; if no entry matches, index
		// ends equal to the array length.
		for (String str : monthes) {
			int int_month = Integer.parseInt(str);
			if (int_month == currentMonth + 1) {
				break;
			}
			index++;
		}
		ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<>(monthes);
		final WheelView monthView = (WheelView) wheelViewRoot.findViewById(R.id.month);
		monthView.setVisibleItems(5);
		// Cyclic wheels wrap from the last entry back to the first.
		monthView.setCyclic(true);
		monthView.setAdapter(monthAdapter);
		monthView.setCurrentItem(index);
		
		index = 0;
		// Same search for the day wheel, comparing each entry with currentDay.
		for (String str : days) {
			int int_day = Integer.parseInt(str);
			if (int_day == currentDay) {
				break;
			}
			index++;
		}
		ArrayWheelAdapter<String> dayAdapter = new ArrayWheelAdapter<>(days);
		final WheelView dayView = (WheelView) wheelViewRoot.findViewById(R.id.day);
		dayView.setVisibleItems(5);
		dayView.setCyclic(true);
		dayView.setAdapter(dayAdapter);
		dayView.setCurrentItem(index);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setView(wheelViewRoot);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Reverses the set-up: the selected month string minus 1 gives the 0-based month,
				// matching what onCreate stored.
				int year = Integer.parseInt(years[yearView.getCurrentItem()]);
				int month = Integer.parseInt(monthes[monthView.getCurrentItem()]) - 1;
				int day = Integer.parseInt(days[dayView.getCurrentItem()]);
				if (onDialogBtnListener != null) {
					onDialogBtnListener.doPositiveClick(year, month, day);
				}
			}
		});
		return builder.create();
	}
	
	public void setOnDialogBtnListener(OnDialogBtnListener onDialogBtnListener) {
		this.onDialogBtnListener = onDialogBtnListener;
	}

	public static interface OnDialogBtnListener {
		public void doPositiveClick(int year, int month, int day);
		public void doNegativeClick();
	}
}
