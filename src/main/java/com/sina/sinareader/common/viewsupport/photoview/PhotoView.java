/*
 * Shows a picture the user can zoom, drag and tap. The constructor attaches a PhotoViewAttacher,
 * which takes over touch handling and the image matrix; the tap listener is handed straight to it.
 */
package com.sina.sinareader.common.viewsupport.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed and tapped, through a PhotoViewAttacher.
 */
public class PhotoView extends ImageView {
    private final PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Runs after the new drawable is set, so the attacher fits that bitmap to the view and
        // drops any zoom left from the previous picture.
        attacher.update();
    }
}
