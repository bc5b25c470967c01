/*
 * Fits the image view's drawable into the view and lets touch gestures zoom, pan and tap it. Three
 * matrices work together: baseMatrix fits the picture into the view; suppMatrix holds the user's
 * zoom and pan; drawMatrix is base followed by supp and is what the view draws with. Each gesture
 * changes suppMatrix and then calls applyMatrix, which rebuilds drawMatrix and keeps the picture
 * on screen. getDisplayRect maps the picture's bounds through drawMatrix, so it only gives the
 * right answer after applyMatrix has run. update() must run whenever the drawable or the view's
 * size changes.
 */
package com.sina.sinareader.common.viewsupport.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and tap handling of an ImageView: the picture is fitted to the view, a pinch zooms it
 * between 1x and 3x, a double tap toggles 1x and 2x at the tapped point, a drag moves a zoomed
 * picture, and a single tap on the picture is reported with its position relative to the picture.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnPhotoTapListener {
        /**
         * @param x the tapped point from the picture's left edge, 0 to 1
         * @param y the tapped point from the picture's top edge, 0 to 1
         */
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * The zoom limits apply to suppMatrix only, so 1x means the fitted size and not the bitmap's
     * pixel size.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    /**
     * Fit-to-view transform. update() sets it, and gestures never change it.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of the fitted picture. It also keeps every recentring
     * correction that applyMatrix posts.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Set to base then supp on each change and given to the view. getDisplayRect reads it.
     */
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        // This replaces any touch listener already on the view. The layout listener refits the
        // picture when the view's bounds change.
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        // setImageMatrix only takes effect when the scale type is MATRIX.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector calls this only after the double-tap timeout has passed, so the
                // second tap of a double tap never reports a single tap.
                RectF rect = getDisplayRect();
                // Taps on the empty bands around a fitted picture fall outside rect. They are not
                // reported, and false is returned.
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    // The tap's position is relative to the displayed picture. With rect.left 0
                    // and width 400, a tap at x 100 gives 0.25, at any zoom.
                    photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom. At 1x or 1.5x the target is 2x; at 2x or 3x it is 1x. The
                // factor is relative, so at 1.5x it is 2 / 1.5 ≈ 1.33, and at 3x it is 1 / 3.
                float target = getScale() < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : 1f;
                scaleBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // GestureDetector gives the distance as previous position minus current, so the
                // sign is flipped to make the picture follow the finger. applyMatrix then pulls
                // the picture back wherever the move would uncover the view.
                suppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the current zoom, so it is clamped to land exactly on
                // the limit. At 2.8x with a factor of 1.2 the result would be 3.36, so the factor
                // becomes 3 / 2.8 ≈ 1.07 and the zoom ends at 3x.
                float factor = detector.getScaleFactor();
                float scale = getScale() * factor;
                if (scale > MAX_SCALE) {
                    factor = MAX_SCALE / getScale();
                } else if (scale < 1f) {
                    factor = 1f / getScale();
                }
                scaleBy(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Fits the current drawable into the view and drops any zoom.
     */
    public void update() {
        // Both matrices are reset before the check. With no drawable, a view not yet laid out
        // (size 0), or a drawable without an intrinsic size, baseMatrix stays identity.
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales uniformly so the whole picture fits. A 1000×500 bitmap in a 400×400
            // view is scaled by 0.4 to 400×200, at top 100.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Without this call, drawMatrix would keep the old zoom and the view would not see the
        // reset.
        applyMatrix();
    }

    private float getScale() {
        // Reads the horizontal scale only. Every scale posted here is uniform, so it equals the
        // vertical scale.
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Keeps the picture on screen: centred while smaller than the view, edges at the view's
     * edges when larger.
     */
    private void applyMatrix() {
        // drawMatrix must be current before getDisplayRect, which maps through it.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = 0;
            float dy = 0;
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();
            // Each axis is handled on its own. A picture no wider than the view is centred: in a
            // 400-wide view, width 300 at left 20 gives dx = 50 − 20 = 30. A wider picture is
            // moved only when an edge has come inside the view, so no gap opens at its sides.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            // The correction goes into suppMatrix so that later gestures start from the corrected
            // position. drawMatrix is then rebuilt to include it.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        // The matrix is applied even when there is no drawable, so the view never keeps a stale
        // transform.
        imageView.setImageMatrix(drawMatrix);
    }

    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        // The drawable's intrinsic bounds mapped into view coordinates, i.e. where the picture is
        // drawn right now.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag or tap in the same stream are all
        // recognised.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A zoomed picture keeps the gesture; at 1x the parent pager may take a horizontal drag.
        v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        // Always consumes the event, so the view keeps the whole gesture from the first down
        // event.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        // Only a real change of bounds refits the picture. Layout passes that keep the same bounds
        // do not throw away the user's zoom.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            update();
        }
    }
}
