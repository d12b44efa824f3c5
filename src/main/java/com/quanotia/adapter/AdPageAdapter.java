/*
 * Serves a fixed list of ImageViews as the ad carousel pages. Each page object is the view itself.
 */
package com.quanotia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/** 广告轮播的图片 */
public class AdPageAdapter extends PagerAdapter {
	private List<ImageView> views;

	public AdPageAdapter(List<ImageView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by identity because instantiateItem returns the view it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same ImageView instances are reused. destroyItem must remove a view before it can be
		// added again, since a view can have only one parent.
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
