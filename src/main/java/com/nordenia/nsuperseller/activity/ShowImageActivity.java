/*
 * Displays one picture at a time from the list of URLs or paths passed in the intent, starting at
 * the given index, and moves through the list on horizontal flings. When the intent allows
 * deletion, del removes the current picture. del, back and onBackPressed each return the current
 * list under extra_image_list with result code 1001, so the caller sees any removals.
 */
package com.nordenia.nsuperseller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;

import java.io.File;
import java.util.ArrayList;

public class ShowImageActivity extends BaseContentActivity {

	private ArrayList<String> urls;
	private int index;
	private NetworkImageView photoNIV;
	private ImageLoader imageLoader;
	private FrameLayout framePhoto;
	private boolean delable;
	private ImageButton delIBtn;
	private boolean needRefresh;
	private TextView titleTV;
	private GestureDetector detector;
	private float downX;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		detector = new GestureDetector(ctx,new Gesture());
		photoNIV = (NetworkImageView) findViewById(R.id.niv_photo);
		photoNIV.setDefaultImageResId(R.drawable.pic_loading);
		photoNIV.setErrorImageResId(R.drawable.pic_loading);
		framePhoto = (FrameLayout) findViewById(R.id.frame_photo);
		framePhoto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Returning true claims the whole touch sequence, so the detector also gets the
				// move and up events it needs to recognize a fling.
				return true;
			}
		});
		titleTV = (TextView) findViewById(R.id.tv_title);
		delIBtn = (ImageButton) findViewById(R.id.ibtn_del);
		
		Intent intent = getIntent();
		urls = (ArrayList<String>) intent.getSerializableExtra("extra_photos_url");
		index = intent.getIntExtra("extra_index", 0);
		delable = intent.getBooleanExtra("extra_delable", false);
		if(delable)
			delIBtn.setVisibility(View.VISIBLE);
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
		show();
	}


	private void show(){
		String urlPath = urls.get(index);
		// Strips a trailing !80 or !h160 marker from the name before it is loaded.
		if(urlPath.endsWith("!80")){
			urlPath = urlPath.replace("!80", "");
		}
		if(urlPath.endsWith("!h160")){
			urlPath = urlPath.replace("!h160", "");
		}
		// NineImageFragment hands on the stored pictures' whole URLs and the picked pictures' file
		// paths: only the stored pictures' names get the folder.
		photoNIV.setImageUrl(urlPath.startsWith("http") || new File(urlPath).exists() ? urlPath : Global.getYunPicFolderUrl()+urlPath, imageLoader);
		// The title counts from 1; index 2 of 5 pictures shows (3/5).
		titleTV.setText("("+(index+1)+"/"+urls.size()+")");
	}
	
	public void del(View v){
		// After removal, the index points at the picture that followed the removed one, if there
		// is one. For example, deleting index 2 of 3 leaves 2 pictures, so the index drops to 1 to
		// show the new last picture. The result is set right away, and an emptied list closes the
		// screen.
		urls.remove(index);
		Intent intent = new Intent();
		intent.putExtra("extra_image_list", urls);
		setResult(1001, intent);
		if(urls.size()>0){
			if(index<urls.size()){
				show();
			}else if(index!=0){
				index--;
				show();
			}else{
				show();
			}
		}else{
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("extra_image_list", urls);
		setResult(1001, intent);
		finish();
	}
	
	public void back(View v){
		Intent intent = new Intent();
		intent.putExtra("extra_image_list", urls);
		setResult(1001, intent);
		finish();
	}
	
	final class Gesture extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(velocityX<0){//向左滑动
				// Moves stop at both ends of the list, and show runs again even when the index did
				// not change.
				if(index+1<urls.size()){
					index++;
				}
			}else{//向右滑动
				if(index-1>=0){
					index--;
				}
			}
			show();
			return true;
		}
	}
	
}
