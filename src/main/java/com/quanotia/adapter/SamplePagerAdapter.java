/*
 * Creates a new full-size ImageView for each page and loads the URL at that position through
 * ImageLoader. Pages that move out of range are removed from the container.
 */
package com.quanotia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quanotia.application.ApplicationContext;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** 查看大图：每页用ImageLoader显示一张图片 */
public class SamplePagerAdapter extends PagerAdapter {
	private List<String> urls;

	public SamplePagerAdapter(List<String> urls) {
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new view is made each time, so no view is shared between pages.
		ImageView imageView = new ImageView(container.getContext());
		ImageLoader.getInstance().displayImage(urls.get(position), imageView, ApplicationContext.options);
		// MATCH_PARENT in both directions makes each image fill the pager page.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
