package com.dorrorix.screeneditor.customView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The viewer's pager, as activity_image_slide names it. */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
