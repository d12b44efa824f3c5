/*
 * Adds nothing to ViewPager: both constructors pass straight through, and the AttributeSet one is
 * the one layout inflation calls.
 */
package com.quanotia.photo.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** 查看大图用的ViewPager */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
