/*
 * Shows one approval request. It reads the request's remote id from the launching intent, then
 * loads the request and its results through ApproveBiz. It builds a list whose header shows the
 * applicant's avatar, name, title, text and up to nine photo thumbnails, with the result rows
 * below. findAndInitViews must run before the body of onCreate, because it inflates the header and
 * finds the list that onCreate then fills. Images load through a Volley ImageLoader on the shared
 * request queue, and each URL is the company picture folder URL from Global with a name appended.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ApproveResultAdapter;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.ApproveResultTO;
import com.nordenia.nsuperseller.vo.ApproveVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.ArrayList;

public final class ApplyDetailActivity extends BaseContentActivity {
	private FragmentManager fragmentManager;
	private NoneBtnNavFragment navFragment;
	
	private ApproveBiz approveBiz;
	private ApproveVO approve;
	private ImageLoader imageLoader;

	private View header;
	private NetworkImageView headNIV;
	private TextView nameTV;
	private TextView titleTV;
	private TextView contentTV;
	private NetworkImageView oneNIV;
	private NetworkImageView twoNIV;
	private NetworkImageView threeNIV;
	private NetworkImageView fourNIV;
	private NetworkImageView fiveNIV;
	private NetworkImageView sixNIV;
	private NetworkImageView sevenNIV;
	private NetworkImageView eightNIV;
	private NetworkImageView nineNIV;
	
	private ListView approveResultList;
	private ApproveResultAdapter adapter;
	
	private int headWidth;
	private int headHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_detail);
		
		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
		Intent intent = getIntent();
		// A missing extra yields 0L. The id must match a stored approval, because approve is used
		// below without a null check.
		long approveRemoteId = intent.getLongExtra("extra_approve_remote_id", 0L);
		approve = approveBiz.getApproveByRemoteId(approveRemoteId);
		
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
		
		String yunPicFolderUrl = Global.getYunPicFolderUrl();
		
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		
		// The avatar size is in pixels. It is 48 by 48, or 76 by 76 when the display is wider than
		// 480; a 720-wide screen gets 76, and exactly 480 keeps 48.
		int headWidth = 48;
		int headHeight = 48;
		
		if (displayPoint.x > 480)
		{
			headWidth = 76;
			headHeight = 76;
		}
		
		headNIV = (NetworkImageView) header.findViewById(R.id.niv_head);
		ViewGroup.LayoutParams params = headNIV.getLayoutParams();
		params.width = headWidth;
		params.height = headHeight;
		headNIV.setStyle(1);
		headNIV.setSideColor(Color.WHITE);
		headNIV.setSideWidth(4);
		headNIV.setDefaultImageResId(R.drawable.pic_loading);
		headNIV.setErrorImageResId(R.drawable.pic_loading);
		
		nameTV = (TextView) header.findViewById(R.id.tv_name);
		titleTV = (TextView) header.findViewById(R.id.tv_title);
		contentTV = (TextView) header.findViewById(R.id.tv_content);
		// All nine photo slots show the loading picture both while loading and on error.
		oneNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_one);
		oneNIV.setDefaultImageResId(R.drawable.pic_loading);
		oneNIV.setErrorImageResId(R.drawable.pic_loading);
		twoNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_two);
		twoNIV.setDefaultImageResId(R.drawable.pic_loading);
		twoNIV.setErrorImageResId(R.drawable.pic_loading);
		threeNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_three);
		threeNIV.setDefaultImageResId(R.drawable.pic_loading);
		threeNIV.setErrorImageResId(R.drawable.pic_loading);
		fourNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_four);
		fourNIV.setDefaultImageResId(R.drawable.pic_loading);
		fourNIV.setErrorImageResId(R.drawable.pic_loading);
		fiveNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_five);
		fiveNIV.setDefaultImageResId(R.drawable.pic_loading);
		fiveNIV.setErrorImageResId(R.drawable.pic_loading);
		sixNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_six);
		sixNIV.setDefaultImageResId(R.drawable.pic_loading);
		sixNIV.setErrorImageResId(R.drawable.pic_loading);
		sevenNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_seven);
		sevenNIV.setDefaultImageResId(R.drawable.pic_loading);
		sevenNIV.setErrorImageResId(R.drawable.pic_loading);
		eightNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_eight);
		eightNIV.setDefaultImageResId(R.drawable.pic_loading);
		eightNIV.setErrorImageResId(R.drawable.pic_loading);
		nineNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_nine);
		nineNIV.setDefaultImageResId(R.drawable.pic_loading);
		nineNIV.setErrorImageResId(R.drawable.pic_loading);
		
		// The adapter also receives the display width in pixels.
		ArrayList<ApproveResultTO> results = approveBiz.getAllResultByApproveRemoteId(approveRemoteId);
		adapter = new ApproveResultAdapter(ctx, R.layout.list_item_of_approve_result, results, displayPoint.x);
		
		// Global's user map must already be set and must hold the applicant, because the lookup
		// result is used without checks.
		UserVO user = Global.getUsers().get(approve.userRemoteId);

		// The folder URL and head name are joined directly with no separator added: folder F and
		// name a.jpg give F immediately followed by a.jpg.
		headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
		nameTV.setText(user.getName());
		titleTV.setText(approve.title);
		contentTV.setText(approve.content);
		
		// photos is a comma-separated list of names, and each name gets "!h160" appended for its
		// thumbnail. For example, "p1.jpg,p2.jpg" fills the first two slots with p1.jpg!h160 and
		// p2.jpg!h160. Entries past the ninth are not shown.
		if (approve.photos != null && approve.photos.length() > 0)
		{
			ArrayList<String> photosUrl = new ArrayList<String>();
			ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
			String[] photoUrlArr = approve.photos.split(",");
			
			for (String photoUrl : photoUrlArr)
			{
				photosUrl.add(photoUrl);
				thumbPhotosUrl.add(photoUrl + "!h160");
			}
			
			// The size can be 0 even though photos is non-empty, because split drops trailing
			// empty strings: "," yields no entries at all, and "a.jpg," yields one.
			int size = thumbPhotosUrl.size();
			
			// Slot n is filled and made visible only when at least n thumbnails exist. Slots
			// without a photo keep the visibility the layout gives them.
			if (size > 0)
			{
				oneNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(0), imageLoader);
				oneNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 1)
			{
				twoNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(1), imageLoader);
				twoNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 2)
			{
				threeNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(2), imageLoader);
				threeNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 3)
			{
				fourNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(3), imageLoader);
				fourNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 4)
			{
				fiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(4), imageLoader);
				fiveNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 5)
			{
				sixNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(5), imageLoader);
				sixNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 6)
			{
				sevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(6), imageLoader);
				sevenNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 7)
			{
				eightNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(7), imageLoader);
				eightNIV.setVisibility(View.VISIBLE);
			}
			
			if (size > 8)
			{
				nineNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(8), imageLoader);
				nineNIV.setVisibility(View.VISIBLE);
			}
		}
		
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.my_apply);
		// The title fragment is added only on first creation. On recreation the fragment manager
		// restores the earlier fragment, this new navFragment is never attached, and
		// fragmentManager stays null.
		if (savedInstanceState == null)
		{
			fragmentManager = getFragmentManager();
			FragmentTransaction transcation = fragmentManager.beginTransaction();
			transcation.add(R.id.frame_title_container, navFragment);
			transcation.commit();
		}
		
		// The header goes in before setAdapter; on older Android releases, ListView rejects a
		// header added after its adapter is set.
		approveResultList.addHeaderView(header);
		approveResultList.setAdapter(adapter);
	}
	
	/**
	 * The header belongs to no parent view yet; onCreate attaches it to the list with
	 * addHeaderView after filling its child views.
	 */
	@Override
	protected void findAndInitViews() 
	{
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// Inflating with a null root means the root layout's own layout parameters are not
		// applied. The cast requires that root to be a LinearLayout.
		header = (LinearLayout) inflater.inflate(R.layout.header_of_approve_detail, null);
		approveResultList = (ListView) findViewById(R.id.list_approve_result);
	}
	
}
