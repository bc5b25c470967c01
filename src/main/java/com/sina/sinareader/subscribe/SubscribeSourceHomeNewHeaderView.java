/*
 * Header view for a subscription source's home page. It inflates its layout into itself and shows
 * the blog's round avatar, nickname and subscriber count. Both constructors look up the child
 * views and apply day or night colours. Only the model constructor binds data at once; otherwise
 * bind must be called later. bind loads the avatar through the shared ImageLoader and passes the
 * decoded bitmap to an optional BitmapReadyListener.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.viewsupport.RoundImageView;
import com.sina.sinavideo.core.cache.ImageLoader;

public class SubscribeSourceHomeNewHeaderView extends LinearLayout {
    private Context context;
    private View headerView;

    private RoundImageView avatarView;
    private TextView nameView;
    private TextView subscribeCountView;
    private SubscribeManagementModel model;
    private BitmapReadyListener bitmapListener;

    /**
     * Receives the avatar bitmap as the image loader delivers it, from inside the loader's
     * transform step.
     */
    public interface BitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    public SubscribeSourceHomeNewHeaderView(Context context, SubscribeManagementModel model) {
        super(context);
        this.context = context;
        headerView = LayoutInflater.from(this.context).inflate(R.layout.view_subscribe_source_home_info_header_new, null);
        this.model = model;
        // The inflated layout fills the width, wraps its height and is centred horizontally.
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(headerView, llp);
        initViews();
    }

    public SubscribeSourceHomeNewHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        headerView = LayoutInflater.from(this.context).inflate(R.layout.view_subscribe_source_home_info_header_new, null);
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(headerView, llp);
        initViews();
    }

    private void initViews() {
        avatarView = (RoundImageView) headerView.findViewById(R.id.iv_user_portrait);
        nameView = (TextView) headerView.findViewById(R.id.text_view_subscribe_source_home_name);
        subscribeCountView = (TextView) headerView.findViewById(R.id.text_view_subscribe_source_home_subscribe_count);
        applyNightMode();
        // The attrs constructor leaves model null, so on that path nothing is bound here.
        if (model != null) {
            bind(model);
        }
    }

    public final void bind(SubscribeManagementModel model) {
        // A null model is ignored and keeps whatever was bound before.
        if (model != null) {
            this.model = model;
            String userPortrait = this.model.user_pic;
            // An empty picture URL, or one containing the portrait prefix checked here, is
            // replaced by the portrait URL built from the blog uid.
            if (TextUtils.isEmpty(this.model.user_pic) || this.model.user_pic.contains("http://portrait")) {
                userPortrait = PictureUrls.getPortraitUrl(this.model.blog_uid);
            }
            if (!TextUtils.isEmpty(userPortrait)) {
                ImageLoader.getInstance().display(avatarView, userPortrait, R.drawable.icon_portrait_default, new ImageLoader.BitmapProcessor() {
                    @Override
                    public boolean isNoTransition() {
                        // isNoTransition returns true here, unlike in the subscription grid cells.
                        return true;
                    }

                    @Override
                    public Bitmap transform(Bitmap bitmap) {
                        // The listener is read when the bitmap arrives, so it must be set before
                        // the load completes to receive the bitmap. The bitmap itself is returned
                        // unchanged.
                        if (bitmapListener != null) {
                            bitmapListener.onBitmapReady(bitmap);
                        }
                        return bitmap;
                    }
                });
            }
            nameView.setText(this.model.user_nick);
            // The subscribed_count string resource serves as the format pattern for the count.
            subscribeCountView.setText(String.format(context.getString(R.string.subscribed_count), this.model.subscribe_count));
        }
    }

    /**
     * Updates only the count text, without rebinding the avatar or the name.
     */
    public final void setSubscribeCount(long count) {
        subscribeCountView.setText(String.format(context.getString(R.string.subscribed_count), count));
    }

    public final RoundImageView getAvatarView() {
        return avatarView;
    }

    public final TextView getNameView() {
        return nameView;
    }

    /**
     * Hides or shows the name and the count together; the avatar is not affected.
     */
    public final void setContentVisibility(int visibility) {
        nameView.setVisibility(visibility);
        subscribeCountView.setVisibility(visibility);
    }

    public final void setBitmapListener(BitmapReadyListener bitmapListener) {
        this.bitmapListener = bitmapListener;
    }

    public final void applyNightMode() {
        // Reads the global night-mode flag at call time. Nothing here listens for mode changes, so
        // call it again after the mode changes.
        if (SinaReaderApp.getInstance().nightMode) {
            nameView.setTextColor(context.getResources().getColor(R.color.night_subscribe_source_home_name_text_color));
            subscribeCountView.setTextColor(context.getResources().getColor(R.color.night_subscribe_source_home_suscribe_count_text_color));
            subscribeCountView.setBackgroundResource(R.drawable.night_bg_subscribe_count);
        } else {
            nameView.setTextColor(context.getResources().getColor(R.color.subscribe_source_home_name_text_color));
            subscribeCountView.setTextColor(context.getResources().getColor(R.color.subscribe_source_home_suscribe_count_text_color));
            subscribeCountView.setBackgroundResource(R.drawable.bg_subscribe_count);
        }
    }
}
