/*
 * Builds the tap-to-refresh footer shown under the guess-you-like list. The constructor inflates
 * the tip layout, keeps its line, text and icon views, and themes them from the current night-mode
 * flag. A click anywhere on the footer becomes an onFooterClick callback. setNightMode re-themes
 * the same views later when the mode changes.
 */
package com.sina.sinareader.guesslove;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;

public final class GuessLoveFooterView extends LinearLayout {

    private Context context;
    private OnFooterClickListener listener;
    private View contentView;
    private TextView lineView;
    private TextView tipTextView;
    private ImageView iconView;

    public GuessLoveFooterView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(
                R.layout.layout_guess_love_bottom_update_tips, null);
        lineView = (TextView) contentView
                .findViewById(R.id.tv_guess_love_bottom_update_tip_line);
        tipTextView = (TextView) contentView
                .findViewById(R.id.tv_guess_love_bottom_update_tip);
        iconView = (ImageView) contentView
                .findViewById(R.id.iv_guess_love_bottom_update_tip);
        // The inflated layout fills the footer's width and takes only the height it needs.
        addView(contentView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setNightMode(SinaReaderApp.getInstance().nightMode);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing before a listener is set, or after it is set to null.
                if (listener != null) {
                    listener.onFooterClick();
                }
            }
        });
    }

    /**
     * 设置夜间模式
     */
    @SuppressWarnings("deprecation")
    public void setNightMode(boolean night) {
        // Sets the background, separator colour, tip text colour and refresh icon together, so
        // each call leaves all four matching one mode.
        if (night) {
            contentView.setBackgroundDrawable(new ColorDrawable(context
                    .getResources().getColor(R.color.night_guess_love_bottom_update_bg_color)));
            lineView.setBackgroundDrawable(new ColorDrawable(context
                    .getResources()
                    .getColor(R.color.night_guess_love_bottom_update_seprate_line_color)));
            tipTextView.setTextColor(context.getResources().getColor(R.color.night_guess_love_bottom_update_tip_text_color));
            iconView.setImageResource(R.drawable.night_icon_guess_love_refresh);
        } else {
            contentView.setBackgroundDrawable(new ColorDrawable(context
                    .getResources().getColor(R.color.guess_love_bottom_update_bg_color)));
            lineView.setBackgroundDrawable(new ColorDrawable(context
                    .getResources()
                    .getColor(R.color.guess_love_bottom_update_seprate_line_color)));
            tipTextView.setTextColor(context.getResources().getColor(R.color.guess_love_bottom_update_tip_text_color));
            iconView.setImageResource(R.drawable.icon_guess_love_refresh);
        }
    }

    /**
     * Only one listener is kept; a new call replaces the earlier one.
     */
    public void setOnFooterClickListener(OnFooterClickListener listener) {
        this.listener = listener;
    }

    /**
     * 底部点击回调接口
     */
    public interface OnFooterClickListener {
        void onFooterClick();
    }

}
