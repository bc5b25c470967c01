/*
 * Splits its height into 27 equal rows, one per letter. onDraw centres each letter in its row and
 * colours the selected one; onTouchEvent turns the finger's y into a row index, keeps it in
 * selectedIndex for drawing and tells the listener on each change.
 */
package com.sina.sinareader.common.viewsupport.phlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar of the letters "#", A to Z. Touching or sliding over it reports the letter
 * under the finger, which is drawn in the selected colour while pressed.
 */
public class BladeView extends View {

    public interface OnLetterSelectedListener {
        void onLetterSelected(String letter);
    }

    private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private OnLetterSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int letterColor = Color.GRAY;
    private int selectedColor = Color.BLACK;
    private int selectedIndex = -1;

    public BladeView(Context context) {
        super(context);
    }

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BladeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
        this.listener = listener;
    }

    public void setLetterColor(int color) {
        letterColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getHeight() / (float) LETTERS.length;
        // Text size is 80% of the row height or of the view width, whichever is smaller, so the
        // letters fit a narrow bar.
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selectedIndex ? selectedColor : letterColor);
            // The baseline sits 20% of a row above the row's bottom; with 20px rows, "#" is drawn
            // at y = 16.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, height 540 and y = 100 give 100/540*27 = 5, so "E". A y just above the top
        // truncates toward zero and still gives 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Rows outside 0..26 are ignored, and the listener hears a letter only when it
                // changes, so sliding within one row reports it once.
                if (index >= 0 && index < LETTERS.length && index != selectedIndex) {
                    selectedIndex = index;
                    if (listener != null) {
                        listener.onLetterSelected(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            default:
                // Any other action, such as up or cancel, clears the highlight.
                selectedIndex = -1;
                invalidate();
                return true;
        }
    }
}
