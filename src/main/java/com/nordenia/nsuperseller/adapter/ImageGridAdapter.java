/*
 * Drives the picture grid for picking images: cell 0 is a camera button and every other cell loads
 * a local file thumbnail. Items come only from setData, which also resets the selection. selected
 * and clearSelected update the chioced map keyed by position, the item's isSeleted flag and
 * selectedCount together, and flip the check mark on the view passed in. getView later redraws the
 * mark from isSeleted.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 图片选取GridView的Adapter
 * 
 */
public class ImageGridAdapter extends BaseAdapter {

	private Context ctx;
	private ImageLoader imageLoader;
	private int itemLayoutId;
	private ArrayList<ImageMediaTO> data;

	/**
	 * Selected items keyed by grid position; isChoiced and getSelected read it.
	 */
	private HashMap<Integer, ImageMediaTO> chioced;
	/**
	 * Kept by hand in selected and clearSelected rather than taken from chioced's size.
	 */
	private int selectedCount;

	public ImageGridAdapter(Context context, int resource,
			ImageLoader imageLoader, List<ImageMediaTO> objects) {
		super();
		itemLayoutId = resource;
		this.ctx = context;
		// Starts empty; rows appear once setData is called.
		this.data = new ArrayList<ImageMediaTO>();
		this.imageLoader = imageLoader;
		chioced = new HashMap<Integer, ImageMediaTO>();
		selectedCount = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(itemLayoutId, null);
			holder.imgIV = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.selectedIV = (ImageView) convertView
					.findViewById(R.id.iv_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 标记出这个imgIV在GridView里的位置
		holder.imgIV.setTag(position);
		// Cell 0 always shows the camera image whatever data holds at index 0, and getCount still
		// counts that entry.
		if (position == 0) {
			// 显示默认的照相机镜头按钮
			holder.imgIV.setScaleType(ScaleType.CENTER);
			holder.imgIV.setImageResource(R.drawable.camera_photo);
			holder.imgIV.setBackgroundColor(Color.parseColor("#353535"));
		} else {
			// A recycled camera cell keeps CENTER scaling, so photo cells switch back to
			// CENTER_CROP.
			if (holder.imgIV.getScaleType() == ScaleType.CENTER) {
				holder.imgIV.setScaleType(ScaleType.CENTER_CROP);
			}
			try {
				ImageMediaTO to = data.get(position);
				final ViewHolder listenerHolder = holder;
				// The path becomes a file URI, and the item's ori value is passed along. The
				// listener puts the loading picture in place as each load starts, so a recycled
				// cell does not briefly show its old image.
				imageLoader.displayImage("file://" + to.path, to.ori,
						holder.imgIV, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								listenerHolder.imgIV
										.setImageResource(R.drawable.pic_loading);
								super.onLoadingStarted(imageUri, view);
							}
						});
				// isSeleted drives the mark, so a recycled cell shows this item's state and not
				// the previous one's.
				if (data.get(position).isSeleted) {
					if (holder.selectedIV.getVisibility() == View.INVISIBLE) {
						holder.selectedIV.setVisibility(View.VISIBLE);
					}
				} else {
					if (holder.selectedIV.getVisibility() == View.VISIBLE) {
						holder.selectedIV.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				// Any failure while reading the item or starting the load is reported, and the
				// cell is returned as it stands.
				ExceptionUtils.reportError(ctx, e);
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ImageMediaTO getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Collects chioced's values in HashMap order, which need not follow grid position.
	 */
	public ArrayList<ImageMediaTO> getSelected() {
		ArrayList<ImageMediaTO> selectedList = new ArrayList<ImageMediaTO>();
		Set<Integer> keySet = chioced.keySet();
		Iterator<Integer> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			ImageMediaTO to = chioced.get(iterator.next());
			selectedList.add(to);
		}
		return selectedList;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	public void setData(ArrayList<ImageMediaTO> data) {
		this.data.clear();
		this.data.addAll(data);
		chioced.clear();
		selectedCount = 0;

		notifyDataSetChanged();
	}

	/**
	 * v must be a cell view made by getView, because its tag is cast to ViewHolder; the mark shows
	 * at once without a full redraw.
	 */
	public void selected(View v, int position) {
		chioced.put(position, data.get(position));
		((ViewHolder) v.getTag()).selectedIV.setVisibility(View.VISIBLE);
		data.get(position).isSeleted = true;
		selectedCount++;
	}

	/**
	 * Reverses selected for the same position; position is boxed to an Integer key for the map
	 * removal.
	 */
	public void clearSelected(View v, int position) {
		chioced.remove(position);
		((ViewHolder) v.getTag()).selectedIV.setVisibility(View.INVISIBLE);
		data.get(position).isSeleted = false;
		selectedCount--;
	}

	public boolean isChoiced(int position) {
		return chioced.containsKey(position);
	}

	public class ViewHolder {
		ImageView imgIV;
		ImageView selectedIV;
	}

}
