/*
 * Lists image folders for the multi-picker, each with a name and a thumbnail loaded from local
 * storage. Each entry is one string holding a folder name and a picture path separated by a comma.
 * getView splits the string and hands the path to the image loader, and setData refills the same
 * list in place and redraws.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 图片多选中的文件夹ListView的Adapter
 * 
 */
public class ImageMultiPickerFolderAdapter<T> extends ArrayAdapter<String> {

	private Context ctx;
	private int itemResId;
	private ArrayList<String> data;
	private ImageLoader imageLoader;

	public ImageMultiPickerFolderAdapter(Context ctx, int itemResId,
			ImageLoader imageLoader, ArrayList<String> objects) {
		super(ctx, itemResId, objects);
		this.ctx = ctx;
		this.itemResId = itemResId;
		// The same list the ArrayAdapter superclass holds, so refilling it in setData also changes
		// what the superclass counts.
		this.data = objects;
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(itemResId, null);
			holder.thumbIV = (ImageView) convertView
					.findViewById(R.id.iv_thumb);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.thumbIV.setTag(position);
		// "Camera,/sdcard/DCIM/a.jpg" gives the name "Camera" and the path "/sdcard/DCIM/a.jpg".
		// With no comma, datas has one element, so datas[1] throws inside the try below and only
		// the name shows.
		String[] datas = data.get(position).split(",");
		holder.nameTV.setText(datas[0]);
		try {
			final ViewHolder listenerHolder = holder;
			imageLoader.displayImage("file://" + datas[1], 0, holder.thumbIV,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							listenerHolder.thumbIV
									.setImageResource(R.drawable.pic_loading);
							super.onLoadingStarted(imageUri, view);
						}
					});
		} catch (Exception e) {
			// Errors, including a missing path part, are reported, and the row keeps the name
			// already set.
			ExceptionUtils.reportError(ctx, e);
		}

		return convertView;
	}

	public void setData(ArrayList<String> folderList) {
		data.clear();
		data.addAll(folderList);
		notifyDataSetChanged();
	}

	private static final class ViewHolder {
		public ImageView thumbIV;
		public TextView nameTV;
	}
}
