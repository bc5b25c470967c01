/*
 * Wraps both touch entry points of ViewPager in the same catch and leaves paging itself unchanged.
 */
package com.sina.sinareader.common.viewsupport;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages that zoom with two fingers: a pinch can leave the pager with a pointer
 * index it no longer knows, which ViewPager reports by throwing; such an event is not intercepted
 * and goes on to the page.
 */
public class ZoomViewPager extends ViewPager {

    public ZoomViewPager(Context context) {
        super(context);
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // false lets the event pass on to the child page instead of being taken by the pager.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // false reports the event as not handled by the pager.
            return false;
        }
    }
}
