/*
 * The header view is measured and laid out by this list but never added as a child; dispatchDraw
 * paints it after the rows so it sits on top. configureHeaderView asks the adapter for the state
 * of a position, has it fill the header and shifts the header; onLayout runs it for the first
 * visible position after each layout.
 */
package com.sina.sinareader.common.viewsupport.phlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the current section pinned at its top. The adapter tells per
 * position whether the header is hidden (0), shown (1) or pushed up by the next section (2), and
 * writes the section title into it.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /** 0: no header, 1: header at the top, 2: last row of a section, the header is pushed up. */
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position);
    }

    private View pinnedHeader;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeader(View view) {
        pinnedHeader = view;
        // The header is drawn by this list, not laid out as a child, so it needs no padding of
        // its own.
        setFadingEdgeLength(0);
        requestLayout();
    }

    public View getPinnedHeader() {
        return pinnedHeader;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The rows are measured first; the header then gets the list's own measure specs so it can
        // span the list's width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeader != null) {
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeader.getMeasuredWidth();
            headerHeight = pinnedHeader.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pinnedHeader != null) {
            // The header starts at the top-left; configureHeaderView may then shift it up.
            pinnedHeader.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Places the pinned header for the given first visible position.
     */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (pinnedHeader == null || !(adapter instanceof PinnedHeaderAdapter)) {
            // Without a header or a PinnedHeaderAdapter nothing changes, headerVisible included.
            return;
        }
        PinnedHeaderAdapter headerAdapter = (PinnedHeaderAdapter) adapter;
        switch (headerAdapter.getPinnedHeaderState(position)) {
            case 0:
                // A hidden header is simply not drawn; its layout is left as it was.
                headerVisible = false;
                break;
            case 1:
                headerAdapter.configurePinnedHeader(pinnedHeader, position);
                // It is laid out again only when it has moved, so most scroll frames skip the
                // layout call.
                if (pinnedHeader.getTop() != 0) {
                    pinnedHeader.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case 2:
                // The first row's bottom pushes the header up as the next section comes in.
                View firstView = getChildAt(0);
                int bottom = firstView == null ? headerHeight : firstView.getBottom();
                // For example, headerHeight 40 and a first-row bottom of 25 give y = -15, so the
                // header spans -15..25 and its bottom follows the row. A bottom of 40 or more
                // gives y = 0; with no child, bottom is taken as headerHeight, so y is also 0.
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                headerAdapter.configurePinnedHeader(pinnedHeader, position);
                if (pinnedHeader.getTop() != y) {
                    pinnedHeader.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
        // States other than 0, 1 and 2 leave headerVisible as it was.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so it covers them; getDrawingTime keeps any animation on the
            // header in step with the list.
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }
}
