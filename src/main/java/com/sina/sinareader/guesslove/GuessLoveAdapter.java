/*
 * Binds guess-you-like articles to list rows and opens an article when a row is tapped. The
 * fragment passes a list in through setData. getView fills each recycled row from the item at its
 * position and stores that item and the position as view tags. The shared click listener reads the
 * tags back, marks the item read, saves that on one background thread and starts the detail
 * screen. Row colours and images follow the app-wide night-mode flag at bind time, so
 * notifyDataSetChanged re-themes the visible rows. Call release when the adapter is no longer
 * used, because it stops the background thread.
 */
package com.sina.sinareader.guesslove;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GuessLoveAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the rows. It is replaced on each setData and is never null, so
     * getCount returns 0 before any data arrives.
     */
    private List<GuessLoveModel> data;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * A single worker thread, so read-flag writes to the cache run off the UI thread one after
     * another, in click order.
     */
    private ExecutorService executor;

    public GuessLoveAdapter(Context context) {
        this.context = context;
        data = new ArrayList<GuessLoveModel>();
        imageLoader = ImageLoader.getInstance();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Copies the given list, so later adds or clears on the caller's list do not show until
     * setData is called again. The copy is shallow: the items are shared, so an is_read change on
     * one is seen by both lists. A null argument is ignored and the current rows stay.
     */
    public void setData(List<GuessLoveModel> newData) {
        if (newData != null) {
            data = new ArrayList<GuessLoveModel>(newData);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift whenever rows are inserted at the top.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is offered. Because of that, every view below has its
        // visibility, text and colour set on each call; otherwise a row would keep the look of the
        // item it showed before.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_list_guess_love, null);
        }
        ImageView iconIv = (ImageView) view.findViewById(R.id.image_view_guess_love_image);
        ImageView iconCoverIv = (ImageView) view
                .findViewById(R.id.image_view_guess_love_image_cover);
        TextView titleTv = (TextView) view.findViewById(R.id.text_view_guess_love_item_title);
        TextView descTv = (TextView) view.findViewById(R.id.text_view_guess_love_item_desc);
        ImageView hotFlagIv = (ImageView) view.findViewById(R.id.image_view_guess_love_hot_flag);
        TextView hotFlagTv = (TextView) view.findViewById(R.id.text_view_guess_love_hot_flag);
        ImageView userFlagIv = (ImageView) view.findViewById(R.id.image_view_guess_love_user_flag);
        TextView nameTv = (TextView) view.findViewById(R.id.text_view_guess_love_user_name);
        TextView timeTv = (TextView) view.findViewById(R.id.text_view_guess_love_time);
        TextView bottomLine = ((TextView) view
                .findViewById(R.id.text_view_guess_love_bottom_line));
        // Hides the separator under the last row only. For 5 items, position 4 hides it and
        // positions 0 to 3 show it.
        if (position == data.size() - 1) {
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        GuessLoveModel item = data.get(position);
        String picUrl = PictureUrls.getThumbnailUrl(item.article_pic);
        // The thumbnail shows only when a thumbnail URL exists and image_show_type is non-zero;
        // otherwise the description text takes the image's place. The placeholder drawable follows
        // night mode.
        if (!TextUtils.isEmpty(picUrl) && item.image_show_type != 0) {
            // 显示图片
            if (SinaReaderApp.getInstance().nightMode) {
                imageLoader.display(iconIv, picUrl,
                        R.drawable.night_image_default_feed_small, null);
            } else {
                imageLoader.display(iconIv, picUrl,
                        R.drawable.image_default_feed_small, null);
            }
            iconIv.setVisibility(View.VISIBLE);
            descTv.setVisibility(View.GONE);
            // In night mode a cover view lies over the image. It is hidden in day mode and
            // whenever no image is shown.
            if (SinaReaderApp.getInstance().nightMode) {
                iconCoverIv.setVisibility(View.VISIBLE);
            } else {
                iconCoverIv.setVisibility(View.GONE);
            }
        } else {
            iconIv.setVisibility(View.GONE);
            descTv.setVisibility(View.VISIBLE);
            iconCoverIv.setVisibility(View.GONE);
        }
        titleTv.setText(item.article_title);
        descTv.setText(item.article_desc);
        nameTv.setText(item.user_nick);
        // A NumberFormatException from date formatting is only printed, so a bad publish date does
        // not stop the row from being bound.
        try {
            timeTv.setText(CommonUtils.formatRelativeDate(item.article_pubdate, context));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (SinaReaderApp.getInstance().nightMode) {
            view.setBackgroundDrawable(new ColorDrawable(context
                    .getResources().getColor(R.color.night_common_bg_color)));
            bottomLine
                    .setBackgroundDrawable(new ColorDrawable(
                            context.getResources()
                                    .getColor(
                                            R.color.night_guess_love_item_seprate_line_color)));
            // Read items (is_read == 1) use the one shared read colour for title, description,
            // name and time. Unread items use a separate colour for each field.
            if (item.is_read == 1) {
                userFlagIv.setImageResource(R.drawable.night_icon_readed_portrait);
                titleTv.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
                descTv.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
                nameTv.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
                timeTv.setTextColor(context.getResources()
                        .getColor(R.color.night_common_readed_color));
            } else {
                userFlagIv.setImageResource(R.drawable.night_icon_readed_portrait);
                titleTv.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_item_title_text_color));
                descTv.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_item_desc_text_color));
                nameTv.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_user_name_text_color));
                timeTv.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_time_text_color));
            }
            // The hot flag shows only when bit 0 of sid is clear and bit 1 is set. sid 2 (binary
            // 10) or 6 (110) shows it; sid 3 (11) or 1 (01) hides it. The day branch below repeats
            // the same test.
            if ((item.getSid() & 1L) == 0 && (item.getSid() >> 1 & 1L) == 1L) {
                hotFlagIv.setVisibility(View.VISIBLE);
                hotFlagTv.setVisibility(View.VISIBLE);
                hotFlagIv.setImageResource(R.drawable.night_icon_hot_flag);
                hotFlagTv.setText(R.string.item_hot_flag);
                hotFlagTv.setTextColor(Color.parseColor("#822000"));
            } else {
                hotFlagIv.setVisibility(View.GONE);
                hotFlagTv.setVisibility(View.GONE);
            }
        } else {
            view.setBackgroundDrawable(new ColorDrawable(context
                    .getResources().getColor(R.color.common_bg_color)));
            bottomLine.setBackgroundDrawable(new ColorDrawable(context
                    .getResources()
                    .getColor(R.color.guess_love_item_seprate_line_color)));
            if (item.is_read == 1) {
                userFlagIv.setImageResource(R.drawable.icon_readed_portrait);
                titleTv.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
                descTv.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
                nameTv.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
                timeTv.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
            } else {
                userFlagIv.setImageResource(R.drawable.icon_default_portrait);
                titleTv.setTextColor(context.getResources().getColor(
                        R.color.guess_love_item_title_text_color));
                descTv.setTextColor(context.getResources().getColor(
                        R.color.guess_love_item_desc_text_color));
                nameTv.setTextColor(context.getResources().getColor(
                        R.color.guess_love_user_name_text_color));
                timeTv.setTextColor(context.getResources().getColor(
                        R.color.guess_love_time_text_color));
            }
            if ((item.getSid() & 1L) == 0 && (item.getSid() >> 1 & 1L) == 1L) {
                hotFlagIv.setVisibility(View.VISIBLE);
                hotFlagTv.setVisibility(View.VISIBLE);
                // In day mode the hot flag has a read variant of its icon and text colour. The
                // night branch uses one style for both.
                if (item.is_read == 1) {
                    hotFlagIv.setImageResource(R.drawable.icon_hot_flag_readed);
                    hotFlagTv.setTextColor(Color.parseColor("#f3a4a4"));
                } else {
                    hotFlagIv.setImageResource(R.drawable.icon_hot_flag);
                    hotFlagTv.setTextColor(Color.parseColor("#e95858"));
                }
                hotFlagTv.setText(R.string.item_hot_flag);
            } else {
                hotFlagIv.setVisibility(View.GONE);
                hotFlagTv.setVisibility(View.GONE);
            }
        }

        // The item goes in the default tag and the position under list_position_key. clickListener
        // reads both, so both must be set here.
        view.setTag(item);
        view.setTag(R.id.list_position_key, position);
        view.setOnClickListener(clickListener);
        return view;
    }

    /**
     * One listener serves all rows; it gets a row's data only from the tags set in getView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final GuessLoveModel item = (GuessLoveModel) v.getTag();
            final int pos = (Integer) v.getTag(R.id.list_position_key);
            // The article is refused only when there is no network and it is not cached locally.
            // In that case a toast is shown and nothing else changes.
            if (!NetworkUtils.isNetworkAvailable(context) && !CommonUtils
                    .isFileCached(item.article_id)) {
                ToastUtil.showShort(context,
                        R.string.network_unavailable);
            } else {
                // 设置已读标志
                if (item.is_read != 1) {
                    // The in-memory flag is set at once so the next bind shows the row as read.
                    // The cache write runs later on executor, and is skipped when the item was
                    // already read.
                    item.is_read = 1;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            GuessLoveCache guessLoveCache = SinaReaderApp.getInstance().guessLoveCache;
                            guessLoveCache.updateArticle(item, item.article_id);
                        }
                    });
                }

                Intent intent = IntentFactory.articleDetailIntent(
                        context, item.blog_uid, item.article_id,
                        item.article_title, item.article_desc,
                        item.article_pic, item.user_nick,
                        "Guess_You_Like");

                // The extras read from the intent are written back with putExtras so the added
                // position and sid reach the detail activity. The fragment reads a position extra
                // under the same key to mark that row read.
                Bundle extras = intent.getExtras();
                extras.putInt("position",
                        pos);
                extras.putString("sid", String.valueOf(item.sid));
                intent.putExtras(extras);
                context.startActivity(intent);

                // Rebinds the rows so the tapped one switches to read colours right away.
                notifyDataSetChanged();

                MobclickAgent.onEvent(context, "GuessLoveFragment_Open");

                SinaReaderApp.getInstance().guessLoveCache.reportArticleRead(item.article_id);
            }
        }

    };

    // 释放资源
    public void release() {
        // shutdownNow drops queued read-flag writes and interrupts a running one. After it, a
        // click that queues a write is rejected by the executor, so call it only once the list is
        // going away, as the fragment does in onDestroy.
        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }

    }

}
