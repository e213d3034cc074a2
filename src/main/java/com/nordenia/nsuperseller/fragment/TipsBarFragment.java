/*
 * A loading bar that starts hidden and is toggled by show and hide, which record the state and
 * update the current view if there is one.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.nsuperseller.R;

/**
 * 提示条(tips bar)Fragment，加载数据时显示在内容之上<br>
 * 初始为隐藏，由show和hide切换
 * @className：TipsBarFragment
 */
public final class TipsBarFragment extends Fragment {

	/**
	 * Kept so that a show or hide called before the view exists is applied in onCreateView.
	 */
	private boolean showing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container.
		View v = inflater.inflate(R.layout.fragment_tips_bar, container, false);
		v.setVisibility(showing ? View.VISIBLE : View.GONE);
		return v;
	}

	/**
	 * 显示提示条
	 */
	public void show() {
		showing = true;
		// getView is null before onCreateView and after the view is destroyed; then only the flag
		// is updated.
		if (getView() != null) {
			getView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏提示条
	 */
	public void hide() {
		showing = false;
		if (getView() != null) {
			getView().setVisibility(View.GONE);
		}
	}
}
