/*
 * Feeds a wheel view from a fixed array, turning each element into its label with toString.
 */
package com.nordenia.nsuperseller.adapter;

import com.nordenia.nsuperseller.view.WheelAdapter;

/**
 * 数组数据源的WheelView适配器
 * @className：ArrayWheelAdapter
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	/**
	 * Returns null for an index outside the array.
	 */
	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	/**
	 * Scans every element for the longest label, e.g. {"A", "Bcd"} gives 3; an empty array gives
	 * 0.
	 */
	@Override
	public int getMaximumLength() {
		int max = 0;
		for (T item : items) {
			max = Math.max(max, item.toString().length());
		}
		return max;
	}
}
