/*
 * Builds the frame each screen subclass fills in. A Handler and the connectivity service exist
 * before any hook runs, a RelativeLayout holds the inflated content and the title bar, and a bus
 * receiver is tied to the activity's lifetime. Subclasses supply the layout and the hooks, while
 * the base owns the receiver and removes it. Every touch first passes through a fling detector
 * that finishes the screen on a right swipe from the left edge, and the event still reaches the
 * views.
 */
package com.sina.sinareader.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sina.sinareader.R;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.util.PrefsHelper;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

/**
 * Base of the app's screens. onCreate puts the layout of getLayoutId() under a TitleBarLayout
 * (or beneath it when setTitleBarOverlay() is true), then calls findViewById(), initDate(),
 * initTitle() and nightMode()/daytimeMode() in that order, and, when registerReceiver() is true,
 * listens (from before initDate) on the app's BroadcastHelper bus for the actions of
 * setBroadcaseFilter() until onDestroy. The night and day actions switch the screen's mode.
 */
public abstract class BaseActivity extends FragmentActivity implements BroadcastHelper.ActionReceiver {

    /**
     * Created in onCreate on the main thread, so posted work runs on the main looper; null before
     * onCreate.
     */
    protected Handler mHandler;
    /**
     * Stays null when getLayoutId returns 0, and initTitle then receives null.
     */
    protected TitleBarLayout mTitleBarLayout;
    /**
     * The view passed to setContentView; it stays null for a screen without a layout, and
     * nightMode and daytimeMode then do nothing.
     */
    protected RelativeLayout mMainLayout;
    protected ConnectivityManager mConnectivityManager;

    /**
     * Set only when registerReceiver() is true; onDestroy checks receiver to decide whether to
     * unregister.
     */
    private BroadcastHelper broadcastHelper;
    private BroadcastReceiver receiver;

    private boolean swipeBackEnable = true;
    private GestureDetector swipeBackDetector;

    /** The screen's layout; 0 for a screen without views. */
    protected abstract int getLayoutId();

    protected abstract void findViewById();

    protected abstract void initDate(Bundle savedInstanceState);

    protected abstract void initTitle(TitleBarLayout titleBarLayout);

    /** Whether the screen listens on the broadcast bus. */
    protected abstract boolean registerReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        int layoutId = getLayoutId();
        if (layoutId != 0) {
            mMainLayout = new RelativeLayout(this);
            // Inflated with mMainLayout as parent but not attached, so the root's layout
            // attributes are read as RelativeLayout params; contentParams then replace them.
            View content = getLayoutInflater().inflate(layoutId, mMainLayout, false);
            mTitleBarLayout = new TitleBarLayout(this);
            mTitleBarLayout.setId(View.generateViewId());
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (!setTitleBarOverlay()) {
                contentParams.addRule(RelativeLayout.BELOW, mTitleBarLayout.getId());
            }
            mMainLayout.addView(content, contentParams);
            // Added last, so an overlaid title bar is drawn above the content.
            mMainLayout.addView(mTitleBarLayout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_bar_height)));
            setContentView(mMainLayout);
        }

        findViewById();
        // Registered before initDate: what initDate starts may be answered on the bus at once
        // (the bus picks its receivers when it sends; delivery still waits for the main looper).
        if (registerReceiver()) {
            IntentFilter filter = new IntentFilter();
            setBroadcaseFilter(filter);
            broadcastHelper = new BroadcastHelper(this);
            receiver = broadcastHelper.createReceiver(this);
            broadcastHelper.register(receiver, filter);
        }
        // initTitle comes after initDate: the title bar's options menu reads the loaded data.
        initDate(savedInstanceState);
        initTitle(mTitleBarLayout);
        // View mode 2 of the "setting" store is night, as SinaReaderApp reads it at start.
        if (new PrefsHelper(this, "setting").getInt("view_mode_switch") == 2) {
            // The mode is read only here; later switches reach the screen only through the bus
            // actions, so only while registerReceiver() is true.
            nightMode();
        } else {
            daytimeMode();
        }
    }

    /**
     * Subclasses call super first, then add their own actions.
     */
    protected void setBroadcaseFilter(IntentFilter filter) {
        // These two actions are the ones onReceive maps to nightMode and daytimeMode.
        filter.addAction("night_mode_action");
        filter.addAction("daytime_mode_action");
    }

    @Override
    public void onReceive(String action, int type, Bundle extras) {
        // type and extras play no part for the mode actions; a subclass override that does not
        // call super loses mode switching.
        if ("night_mode_action".equals(action)) {
            nightMode();
        } else if ("daytime_mode_action".equals(action)) {
            daytimeMode();
        }
    }

    /**
     * Recolours only the root background; subclasses override it to restyle their own views, and
     * it runs at creation and on every night action.
     */
    public void nightMode() {
        if (mMainLayout != null) {
            mMainLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
        }
    }

    public void daytimeMode() {
        if (mMainLayout != null) {
            mMainLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
        }
    }

    /**
     * True lays the title bar over the top of the content instead of above it.
     */
    protected boolean setTitleBarOverlay() {
        // Read only once, in onCreate, so a later change in the value has no effect.
        return false;
    }

    /**
     * A quick swipe to the right from the left edge closes the screen while enabled (the default).
     */
    protected void setSwipeBackEnable(boolean enable) {
        // dispatchTouchEvent checks the flag on every event, so a change takes effect at the next
        // touch; when disabled, an existing detector stays but gets no more events.
        swipeBackEnable = enable;
    }

    protected void replaceFragment(int containerId, Fragment fragment) {
        // commit is asynchronous, so the fragment attaches later on the main looper; commit after
        // state has been saved throws IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            if (swipeBackDetector == null) {
                // Built on the first dispatched event, so a screen that disables swipe-back in
                // onCreate never creates it.
                swipeBackDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // Starts at the left edge (20 dp), mostly horizontal, to the right, and at
                        // least 100 dp long.
                        if (e1 == null || e1.getRawX() > ScreenUtils.dipToPx(BaseActivity.this, 20)) {
                            return false;
                        }
                        // If dipToPx maps 20 and 100 dp to 60 and 300 px, a fling from x 40 to 400
                        // with 100 px of vertical drift passes: 360 > 300 and 360 > 200.
                        float dx = e2.getRawX() - e1.getRawX();
                        float dy = e2.getRawY() - e1.getRawY();
                        if (dx > ScreenUtils.dipToPx(BaseActivity.this, 100) && dx > 2 * Math.abs(dy)) {
                            // The event still goes on to super.dispatchTouchEvent below; what the
                            // detector returns does not consume it.
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
            }
            swipeBackDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // receiver is cleared after unregistering, so a second call does nothing.
        super.onDestroy();
        if (receiver != null) {
            broadcastHelper.unregister(receiver);
            receiver = null;
        }
    }
}
