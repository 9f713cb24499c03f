/*
 * A ViewPager whose touch paging stays off until setCanScroll(true) is called. While it is off,
 * the pager neither intercepts nor handles touches, so its children still receive them.
 */
package com.galravia.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SViewPager extends ViewPager {

    /**
     * False by default, so a freshly created pager ignores swipes.
     */
    public boolean canScroll = false;

    public SViewPager(Context context) {
        super(context);
    }

    public SViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (canScroll) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }

        } else
            return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (canScroll) {
            return super.onTouchEvent(event);
        } else
            return false;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }
}
