/*
 * Shows the photos whose URLs arrive in the urls extra as swipeable pages, optionally opening at a
 * chosen page.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.milelio.jsjp.R;
import com.quanotia.adapter.SamplePagerAdapter;
import com.quanotia.photo.photoview.HackyViewPager;

import java.util.List;

/**
 * 查看照片
 *
 */
public class PhotoActivity extends Activity {
	private HackyViewPager mViewPager;

	List<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		mViewPager = (HackyViewPager) findViewById(R.id.vphoto);

		// The caller's list goes straight to the adapter.
		urls = getIntent().getStringArrayListExtra("urls");

		SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(urls);
		mViewPager.setAdapter(pagerAdapter);

		// -1 marks an absent index, so the pager stays on the first page unless the caller chose
		// one.
		if (getIntent().getIntExtra("index", -1) != -1) {
			mViewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
		}
	}

	/**
	 * 关闭该页面
	 * 
	 * @param v
	 */
	public void do_back(View v) {
		finish();
	}
}
