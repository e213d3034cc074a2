/*
 * Binds a list of UserTO contacts to rows that show a network-loaded avatar, a name, a phone
 * number, a dial button and a letter header. The caller's list is the adapter's backing list, and
 * setData refills it in place. getView compares each row's first character with the row before it
 * to decide whether to show the header, so the list needs to arrive sorted by first character.
 * Avatar URLs are a shared picture-folder prefix plus each user's head name, loaded through one
 * Volley ImageLoader built in the constructor.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.to.Userable;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class MemberListAdapter extends ArrayAdapter<UserTO>
{
	private Context ctx;
	/**
	 * Same list object handed to the ArrayAdapter superclass, so refilling it here also changes
	 * what the inherited getCount reports.
	 */
	private ArrayList<UserTO> result;
	private int viewResourceId;
	private String yunPicFolderUrl;
	/**
	 * Avatar width and height in pixels, fixed at construction from the display width and applied
	 * to every inflated row.
	 */
	private int headWidht;
	private int headHeight;
	private ImageLoader imageLoader;

	public MemberListAdapter(Context ctx, int viewResourceId,
			ArrayList<UserTO> records, int displayWidth)
	{
		super(ctx, viewResourceId, records);

		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;

		yunPicFolderUrl = Global.getYunPicFolderUrl();
		// Displays wider than 480 get a 76x76 avatar; 480 or narrower get 48x48.
		if (displayWidth > 480)
		{
			headWidht = 76;
			headHeight = 76;
		} else
		{
			headWidht = 48;
			headHeight = 48;
		}
		// All adapter instances share one request queue for avatar loads.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}

	/**
	 * Refills the shared list in place instead of replacing it, so the superclass keeps seeing the
	 * same rows, then triggers a redraw.
	 */
	public void setData(List<UserTO> records)
	{
		result.clear();
		result.addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final UserTO to = result.get(position);
		
		ViewHolder holder;
		// Only a new row inflates and looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_head);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_round);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_round);
			// The size is written straight into the avatar's layout params, so each newly inflated
			// row gets the size chosen in the constructor.
			ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headWidht;
			param.height = headHeight;

			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(-1);
			holder.headNIV.setSideWidth(4);

			holder.firstCharTV = (TextView) convertView
					.findViewById(R.id.tv_first_letter);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.numTV = (TextView) convertView.findViewById(R.id.tv_num);
			holder.callIBtn = (ImageButton) convertView
					.findViewById(R.id.ibtn_call);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// show the letter header only on the first entry of each letter group
		if (this.getCount() > 1)
		{
			// A recycled row may still carry the previous row's header visibility, so each branch
			// sets it again. With first characters A, A, B, position 0 shows "A", position 1
			// matches its predecessor and hides the header, and position 2 differs and shows "B".
			if (position > 0)
			{
				Userable prevTO = result.get(position - 1);
				if (to.getFirstChar().equals(prevTO.getFirstChar()))
				{
					if (holder.firstCharTV.getVisibility() == View.VISIBLE)
					{
						holder.firstCharTV.setVisibility(View.GONE);
					}
				} else
				{
					if (holder.firstCharTV.getVisibility() == View.GONE)
					{
						holder.firstCharTV.setVisibility(View.VISIBLE);
					}
					holder.firstCharTV.setText(to.getFirstChar());
				}
			} else
			{
				if (holder.firstCharTV.getVisibility() == View.GONE)
				{
					holder.firstCharTV.setVisibility(View.VISIBLE);
				}
				holder.firstCharTV.setText(to.getFirstChar());
			}
		} else
		{
			// A list with one row always shows the header.
			if (holder.firstCharTV.getVisibility() == View.GONE)
			{
				holder.firstCharTV.setVisibility(View.VISIBLE);
			}
			holder.firstCharTV.setText(to.getFirstChar());
		}

		// While the image loads, or if loading fails, the round default head drawable is shown.
		holder.headNIV.setImageUrl(yunPicFolderUrl + to.getHeadName(),
				imageLoader);
		holder.nameTV.setText(to.getName());
		holder.numTV.setText(to.getPhoneNum());
		// INVISIBLE rather than GONE keeps the button's space, so rows without a number stay
		// aligned with the others.
		if (StringUtils.isEmpty(to.getPhoneNum()))
		{
			if (holder.callIBtn.getVisibility() == View.VISIBLE)
			{
				holder.callIBtn.setVisibility(View.INVISIBLE);
			}
		} else
		{
			if (holder.callIBtn.getVisibility() == View.INVISIBLE)
			{
				holder.callIBtn.setVisibility(View.VISIBLE);
			}
		}
		// The listener is replaced on every bind, so a recycled row dials the number of the user
		// it now shows, which is captured through the final to.
		holder.callIBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + to.getPhoneNum());
				intent.setData(data);
				ctx.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById lookups.
	 */
	private static final class ViewHolder
	{
		public TextView firstCharTV;
		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView numTV;
		public ImageButton callIBtn;
	}

}
