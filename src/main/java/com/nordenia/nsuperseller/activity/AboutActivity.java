/*
 * Shows an about screen: one text view with the installed version name and a fixed site line,
 * under a title bar fragment.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;

public final class AboutActivity extends BaseContentActivity {
	
	private FragmentManager fragmentManager;
	private NoneBtnNavFragment navFragment;
	
	private TextView contentTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// This text is the fallback. If the package lookup throws, the empty catch keeps this
		// site-only line and the screen still opens.
		String content = "官　网： www.vendor-site.example";
		
		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String version = "版本号： " + packInfo.versionName;
			content = version + "\n" + "官　网： www.vendor-site.example";
		}
		catch (Exception e) {}
		
		// contentTV is assigned only in findAndInitViews, so that method must have run before this
		// point.
		contentTV.setText(content);
		
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.about);
		// The title fragment replaces the one a recreated activity restores, which has lost its
		// title.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}
	
	/**
	 * Looks the view up in the activity layout, so setContentView must already have been called.
	 */
	@Override
	protected void findAndInitViews() 
	{
		contentTV = (TextView) findViewById(R.id.tv_content);
	}
}
