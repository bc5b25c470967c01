/*
 * A FrameLayout with two full-size ImageViews stacked: the picture below, filled by callers
 * through getImageView, and the cover above, set from a resource. Night mode tints only the
 * picture, so the cover keeps its colours.
 */
package com.sina.sinareader.common.viewsupport;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A blogger's portrait with a cover image drawn over it (the cover frames the picture, e.g. a
 * round mask in the day or night colour).
 */
public class PortraitView extends FrameLayout {
    private ImageView imageView;
    private ImageView coverView;

    public PortraitView(Context context) {
        this(context, null);
    }

    public PortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView = new ImageView(context);
        // The cover is stretched to the view's exact size so its frame lines up with the edges,
        // while the picture is cropped to fill.
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so it is drawn on top of the picture.
        addView(coverView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The view that shows the portrait picture. */
    public final ImageView getImageView() {
        return imageView;
    }

    public final void setCoverResource(int resId) {
        coverView.setImageResource(resId);
    }

    /** Night mode dims the portrait. */
    public final void setNightMode(boolean nightMode) {
        if (nightMode) {
            // Alpha 0x66 is 102/255, about 40% black laid over the picture.
            imageView.setColorFilter(Color.argb(0x66, 0, 0, 0));
        } else {
            imageView.clearColorFilter();
        }
    }
}
