/*
 * Header row for RListView. Its visible height is the height of an inner container that starts at
 * 0 and is set directly during pulls and spring-back animations. Bottom gravity keeps the content
 * on the lower edge as the container grows. setState updates the hint text and progress bar only
 * when the state actually changes.
 */
package com.sina.sinareader.common.viewsupport.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.sinareader.R;

public class RListViewHeader extends LinearLayout {
    /**
     * States set by RListView: NORMAL while pulled short, READY past the threshold, REFRESHING
     * while busy.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    private LinearLayout container;

    private ProgressBar progressBar;
    private TextView hintView;

    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;

    private final int rotationAngle = 180; // 箭头旋转角度
    /**
     * Starts at NORMAL, so a first setState(NORMAL) changes nothing and leaves the hint text set
     * in the layout.
     */
    private int state = STATE_NORMAL;
    
    public RListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RListViewHeader(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LinearLayout.LayoutParams lp = 
                                    new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, 0);
        
        container = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.view_rlistview_header, null);
        // Zero initial height keeps the header hidden until it is pulled or a refresh starts.
        addView(container, lp);
        setGravity(Gravity.BOTTOM);

        hintView = (TextView) findViewById(R.id.rlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.rlistview_header_progressbar);
        
        // rotate animation init
        rotateUpAnimation = new RotateAnimation(0.0f, -rotationAngle, 
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,0.5f);
        // Each animation rotates by rotationAngle around its center over 180 ms and keeps its end
        // pose.
        rotateUpAnimation.setDuration(180);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-rotationAngle, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,0.5f);
        rotateDownAnimation.setDuration(180);
        rotateDownAnimation.setFillAfter(true);
    }
    public final void setState(int state) {
        // RListView calls this on every move step, so returning early means the text changes only
        // on transitions.
        if (state == this.state) {
            return;
        }
        
        if (state == STATE_REFRESHING) { // display progress bar
            progressBar.setVisibility(View.VISIBLE);
        } else { // hide progress bar
            progressBar.setVisibility(View.INVISIBLE);
        }
        
        switch (state) {
            case STATE_NORMAL:
                hintView.setText(R.string.rlistview_header_hint_normal);
                break;
            case STATE_READY: // show "Release to refresh"
                if (this.state != STATE_READY) {
                    // means not from "Release to refresh" to "Release to refresh"
                    hintView.setText(R.string.rlistview_header_hint_ready);
                }
                break;
            case STATE_REFRESHING: // show "Refreshing"
                hintView.setText(R.string.rlistview_header_hint_loading);
                break;
            default:
        }
        
        this.state = state;
    }
    /**
     * set header layout height
     */
    public final void setVisibleHeight(int height) {
        // Upward drags can produce negative heights; they clamp to 0.
        if (height < 0) {
            height = 0;
        }
        
        LinearLayout.LayoutParams lp = 
                (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }
    /**
     * get header layout height
     */
    public final int getVisibleHeight() {
        // Returns the laid-out height, so it lags setVisibleHeight until the next layout pass;
        // RListView posts its spring-back so it reads the updated value.
        return container.getHeight();
    }
}
