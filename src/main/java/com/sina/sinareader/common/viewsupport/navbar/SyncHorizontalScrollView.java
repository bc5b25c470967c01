/*
 * Shows or hides left and right arrow images from the scroll position. There are no arrows when
 * the content fits the screen width, only the right one at the left end, only the left one at the
 * right end, and both in between. Until setupViews is called, onScrollChanged skips the arrow
 * update because its fields are null. arrowsEnabled is false and never reassigned here, so
 * setArrowVisibility always hides both arrows.
 */
package com.sina.sinareader.common.viewsupport.navbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.sina.sinareader.common.util.ScreenUtils;

public class SyncHorizontalScrollView extends HorizontalScrollView {
    private ViewGroup content;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private Context context;
    private int screenWidth = 0;
    private boolean arrowsEnabled = false;
    
    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SyncHorizontalScrollView(Context context) {
        super(context);
    }
    public final void setupViews(ViewGroup content, ImageView leftArrow,
            ImageView rightArrow, Context context) {
        this.context = context;
        this.content = content;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        
        if(!arrowsEnabled){
            this.leftArrow.setVisibility(View.GONE);
            this.rightArrow.setVisibility(View.GONE);
        }
        // Every arrow check below compares the content width with this screen width as the visible
        // width.
        screenWidth = ScreenUtils.getInstance(this.context).getScreenWidth();
        
        // hide the arrows when the tabs fit on the screen
        post(new Runnable() {
            @Override
            public void run() {
                // Runs after the pending layout so the content width is measured; a strip no wider
                // than the screen hides both arrows.
                if (SyncHorizontalScrollView.this.content.getWidth() <= screenWidth) {
                    SyncHorizontalScrollView.this.leftArrow.setVisibility(GONE);
                    SyncHorizontalScrollView.this.rightArrow.setVisibility(GONE);
                }
            }
        });
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        
        // Skips arrow updates once the hosting activity is finishing.
        if (this.context instanceof Activity) {
            if (((Activity) this.context).isFinishing()) {
                return;
            }
        }
        
        if (content != null && rightArrow != null && leftArrow != null) {
            if (content.getWidth() <= screenWidth) { // no need arrows
                setArrowVisibility(GONE, GONE);
            } else {
                if (l == 0) {
                    setArrowVisibility(GONE, VISIBLE);
                } else if (content.getWidth() - l == screenWidth) {
                    setArrowVisibility(VISIBLE, GONE);
                } else {
                    setArrowVisibility(VISIBLE, VISIBLE);
                }
            }
        }
    }
    private void setArrowVisibility(int leftArrowVisibility,
            int rightArrowVisibility) {
        if(!arrowsEnabled){
            leftArrow.setVisibility(GONE);
            rightArrow.setVisibility(GONE);
        }else{
            leftArrow.setVisibility(leftArrowVisibility);
            rightArrow.setVisibility(rightArrowVisibility);
        }
    }
}
