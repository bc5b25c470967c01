/*
 * Footer row for RListView: an inflated layout whose content view switches between zero height and
 * wrap-content to hide or show it. Its bottom margin grows as the user pulls up. setState switches
 * between a hint text and a progress bar for the three states RListView drives. RListView's touch
 * handling and Scroller read and write the margin through getBottomMargin and setBottomMargin.
 */
package com.sina.sinareader.common.viewsupport.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;

public class RListViewFooter extends LinearLayout {
    /**
     * Values for setState; any value other than READY or LOADING shows the normal hint.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private Context context;
    private View contentView;
    private View progressBar;
    private TextView hintView;

    public RListViewFooter(Context context) {
        super(context);
        init(context);
    }

    public RListViewFooter(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * set hint text, ready for rollup or loading.
     * 
     * @param state used {@link RListViewFooter#STATE_READY} or
     *            {@link RListViewFooter#STATE_LOADING}
     */
    public final void setState(int state) {
        // Both indicators are hidden first, so only the one chosen below ends up visible.
        hintView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
        if (state == RListViewFooter.STATE_READY) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.rlistview_footer_hint_ready);
        } else if (state == RListViewFooter.STATE_LOADING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.rlistview_footer_hint_normal);
        }
    }
    /**
     * set content view's distance to bottom view.
     */
    public final void setBottomMargin(int height) {
        // Negative heights are ignored rather than clamped, so the previous margin stays in place.
        if (height < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }
    /**
     * get content view's distance to bottom view.
     */
    public final int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    public final void hideContent() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        // Zero height collapses the content while the footer row itself stays in the list.
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public final void showContent() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }

    private void init(Context context) {
        this.context = context;

        // Inflated without a parent, so layout params are set after adding. The content view's
        // params are cast to LinearLayout.LayoutParams, which needs a LinearLayout parent in that
        // layout.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(this.context).inflate(
                R.layout.view_rlistview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }
    /**
     * set footer's hint text
     */
    public final void setHintText(int resId) {
        hintView.setText(resId);
    }
}
