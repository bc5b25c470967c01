/*
 * Stores alpha apart from the span's colour and applies it at draw time, so one span can be faded
 * by changing a float.
 */
package com.sina.sinareader.common.viewsupport;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Foreground colour span whose alpha can be changed afterwards, to fade text in and out.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {
    private float alpha;

    public AlphaForegroundColorSpan(int color) {
        super(color);
        alpha = Color.alpha(color) / 255f;
    }

    /** 0 (transparent) to 1 (opaque). */
    public void setAlpha(float alpha) {
        // Only stores the value; the text shows it on its next draw, and nothing here clamps it to
        // 0..1.
        this.alpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int color = getForegroundColor();
        // Alpha 0.5 gives (int) 127.5 = 127; the colour's RGB is kept and its alpha replaced.
        ds.setColor(Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color)));
    }
}
