/*
 * Two-column grid adapter for the user's subscribed blogs, built on a list adapter whose rows each
 * hold two cells. setData copies the list and appends an empty model as a placeholder, so the last
 * cell becomes the add-subscription tile. getCount halves the size, rounding up, and getView maps
 * row p to items 2p and 2p+1. A real cell shows its blog's first article picture through the
 * shared ImageLoader, or a per-blog colour from a shuffled palette when there is no picture, plus
 * an update badge and, in download mode, a state icon from the base class. Clicks open the source
 * page and clear the update mark, long clicks go to the base listener, and the add tile opens the
 * subscription centre.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MySubscribeAdapter extends BaseSubscribeAdapter<MySubscribeWidthArticleModel> {
    private List<MySubscribeWidthArticleModel> items;
    /**
     * Palette for cells without a picture. It is copied into shuffledColors and shuffled once per
     * adapter, so the colour order differs between adapter instances.
     */
    private static final int RANDOM_COLORS[] = new int[]{
            R.color.my_subscribe_random_color0,
            R.color.my_subscribe_random_color1,
            R.color.my_subscribe_random_color2,
            R.color.my_subscribe_random_color3,
            R.color.my_subscribe_random_color4,
            R.color.my_subscribe_random_color5,
            R.color.my_subscribe_random_color6,
            R.color.my_subscribe_random_color7,
    };
    private List<Integer> shuffledColors = new ArrayList<Integer>();
    /**
     * Remembers the colour given to each blog uid, so a blog keeps the same colour when its cell
     * is recycled or rebound instead of drawing a new one each time.
     */
    private Map<String, Integer> colorByBlogUid = new HashMap<String, Integer>();
    /**
     * Next index into shuffledColors; nextColor wraps it back to 0.
     */
    private int colorIndex = 0;
    /**
     * Pixel width of one cell, computed once in the constructor and used to derive the cell
     * height.
     */
    private int itemWidth = 0;

    public MySubscribeAdapter(Context context) {
        super(context);
        showTopLine = true;
        items = new ArrayList<MySubscribeWidthArticleModel>();
        shuffleColors();
        // Half of the screen width after subtracting 16dp of total margin. For example, a
        // 1080px-wide screen at density 3 gives (1080 - 48) / 2 = 516px per cell.
        itemWidth = (ScreenUtils.getInstance(context).getScreenWidth() - ScreenUtils.dipToPx(context, 16.0F)) / 2;
    }

    @Override
    public final void setData(List<MySubscribeWidthArticleModel> data) {
        // A null list is ignored and leaves the current items and the view untouched.
        if (data != null) {
            // Copying keeps the placeholder out of the caller's list, and each setData call
            // replaces the whole content.
            items = new ArrayList<MySubscribeWidthArticleModel>(data);
            items.add(new MySubscribeWidthArticleModel());// 末尾添加一个占位项，用于显示添加订阅按钮
            notifyDataSetChanged();
        }
    }

    /**
     * The row count is ceil(items.size() / 2), and size already includes the placeholder. Three
     * subscriptions give 4 items and 2 rows. Four give 5 items and 3 rows, where the last row
     * holds only the add tile on the left and the right cell is hidden.
     */
    @Override
    public final int getCount() {
        // 每行显示两项
        return items.size() % 2 == 0 ? items.size() / 2 : items.size() / 2 + 1;
    }

    /**
     * Always null, and getItemId always returns 0; each cell carries its model as the view tag,
     * which the click listeners read instead.
     */
    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // isNew is true only for freshly inflated rows, so the cell height is set once and
        // recycled rows keep their existing layout params.
        boolean isNew = false;
        if (convertView == null) {
            isNew = true;
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscribe, null);
        }
        TextView my_subscribe_seprate_line_top = (TextView) convertView.findViewById(R.id.tv_my_subscribe_seprate_line_top);

        RelativeLayout layout_source1 = (RelativeLayout) convertView.findViewById(R.id.layout_source1);
        final FrameLayout layout_subscribe1 = (FrameLayout) convertView.findViewById(R.id.layout_subscribe1);
        FrameLayout layout_add_subscribe1 = (FrameLayout) convertView.findViewById(R.id.layout_add_subscribe1);
        ImageView image_view_source_image1 = (ImageView) convertView.findViewById(R.id.image_view_source_image1);
        ImageView image_view_source_night_cover1 = (ImageView) convertView.findViewById(R.id.image_view_source_night_cover1);
        TextView text_view_source_name1 = (TextView) convertView.findViewById(R.id.text_view_source_name1);
        TextView text_view_no_image_source_title1 = (TextView) convertView.findViewById(R.id.text_view_no_image_source_title1);
        TextView text_view_my_subscribe_add_subscribe1 = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_add_subscribe1);
        ImageView image_view_my_subscribe_add_subscribe1 = (ImageView) convertView.findViewById(R.id.image_view_my_subscribe_add_subscribe1);
        ImageView text_view_source_update1 = (ImageView) convertView.findViewById(R.id.text_view_source_update1);
        ImageView iv_source_download_state1 = (ImageView) convertView.findViewById(R.id.iv_source_download_state1);
        final ProgressBar progress_bar_image_loading1 = (ProgressBar) convertView.findViewById(R.id.progress_bar_image_loading1);

        RelativeLayout layout_source2 = (RelativeLayout) convertView.findViewById(R.id.layout_source2);
        final FrameLayout layout_subscribe2 = (FrameLayout) convertView.findViewById(R.id.layout_subscribe2);
        FrameLayout layout_add_subscribe2 = (FrameLayout) convertView.findViewById(R.id.layout_add_subscribe2);
        ImageView image_view_source_image2 = (ImageView) convertView.findViewById(R.id.image_view_source_image2);
        ImageView image_view_source_night_cover2 = (ImageView) convertView.findViewById(R.id.image_view_source_night_cover2);
        TextView text_view_source_name2 = (TextView) convertView.findViewById(R.id.text_view_source_name2);
        TextView text_view_no_image_source_title2 = (TextView) convertView.findViewById(R.id.text_view_no_image_source_title2);
        TextView text_view_my_subscribe_add_subscribe2 = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_add_subscribe2);
        ImageView image_view_my_subscribe_add_subscribe2 = (ImageView) convertView.findViewById(R.id.image_view_my_subscribe_add_subscribe2);
        ImageView text_view_source_update2 = (ImageView) convertView.findViewById(R.id.text_view_source_update2);
        ImageView iv_source_download_state2 = (ImageView) convertView.findViewById(R.id.iv_source_download_state2);
        final ProgressBar progress_bar_image_loading2 = (ProgressBar) convertView.findViewById(R.id.progress_bar_image_loading2);

        if (isNew) {
            // The cell height is 7/8 of the cell width; with itemWidth 516 that is (int) 451.5 =
            // 451px.
            layout_source1.getLayoutParams().height = (int) (itemWidth * 0.875);
            layout_source2.getLayoutParams().height = (int) (itemWidth * 0.875);
        }
        // Colours and backgrounds are reapplied on every bind, not only on inflation, so a
        // recycled row picks up a night-mode change made after it was created.
        if (SinaReaderApp.getInstance().nightMode) {
            convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_common_bg_color)));
            layout_subscribe1.setBackgroundResource(R.drawable.night_bg_my_subscribe_item);
            layout_add_subscribe1.setBackgroundResource(R.drawable.night_bg_my_subscribe_item);
            text_view_source_name1.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_name_text_color));
            text_view_source_name1.setShadowLayer(1, 1, 1, Color.parseColor("#ff000000"));
            text_view_no_image_source_title1.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_title_text_color));
            text_view_my_subscribe_add_subscribe1.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_add_subscribe_text_color));
            image_view_my_subscribe_add_subscribe1.setImageResource(R.drawable.night_image_add_subscribe);
            image_view_source_night_cover1.setVisibility(View.VISIBLE);

            layout_subscribe2.setBackgroundResource(R.drawable.night_bg_my_subscribe_item);
            layout_add_subscribe2.setBackgroundResource(R.drawable.night_bg_my_subscribe_item);
            text_view_source_name2.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_name_text_color));
            text_view_source_name2.setShadowLayer(1, 1, 1, Color.parseColor("#ff000000"));
            text_view_no_image_source_title2.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_title_text_color));
            text_view_my_subscribe_add_subscribe2.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_add_subscribe_text_color));
            image_view_my_subscribe_add_subscribe2.setImageResource(R.drawable.night_image_add_subscribe);
            image_view_source_night_cover2.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_bg_color)));
            layout_subscribe1.setBackgroundResource(R.drawable.bg_my_subscribe_item);
            layout_add_subscribe1.setBackgroundResource(R.drawable.bg_my_subscribe_item);
            text_view_source_name1.setTextColor(context.getResources().getColor(R.color.my_subscribe_name_text_color));
            // Day mode uses a 2px shadow offset, while night mode above uses 1px.
            text_view_source_name1.setShadowLayer(1, 2, 2, Color.parseColor("#ff000000"));
            text_view_no_image_source_title1.setTextColor(context.getResources().getColor(R.color.my_subscribe_title_text_color));
            text_view_my_subscribe_add_subscribe1.setTextColor(context.getResources().getColor(R.color.my_subscribe_add_subscribe_text_color));
            image_view_my_subscribe_add_subscribe1.setImageResource(R.drawable.image_add_subscribe);
            image_view_source_night_cover1.setVisibility(View.GONE);

            layout_subscribe2.setBackgroundResource(R.drawable.bg_my_subscribe_item);
            layout_add_subscribe2.setBackgroundResource(R.drawable.bg_my_subscribe_item);
            text_view_source_name2.setTextColor(context.getResources().getColor(R.color.my_subscribe_name_text_color));
            text_view_source_name2.setShadowLayer(1, 2, 2, Color.parseColor("#ff000000"));
            text_view_no_image_source_title2.setTextColor(context.getResources().getColor(R.color.my_subscribe_title_text_color));
            text_view_my_subscribe_add_subscribe2.setTextColor(context.getResources().getColor(R.color.my_subscribe_add_subscribe_text_color));
            image_view_my_subscribe_add_subscribe2.setImageResource(R.drawable.image_add_subscribe);
            image_view_source_night_cover2.setVisibility(View.GONE);
        }


        int count = items.size();
        // Row position p covers item indices 2p and 2p+1; for row 1 these are 2 and 3.
        final int position1 = position * 2;
        final int position2 = position1 + 1;

        // Only the first row shows the top separator line; every other row hides it.
        if (position1 == 0) {
            my_subscribe_seprate_line_top.setVisibility(View.VISIBLE);
        } else if (position1 == items.size() - 1 || position2 == items.size() - 1) {
            my_subscribe_seprate_line_top.setVisibility(View.GONE);
        } else {
            my_subscribe_seprate_line_top.setVisibility(View.GONE);
        }

        // The left cell is filled when index 2p exists. Otherwise it is made INVISIBLE, which
        // keeps its space in the row.
        if (position1 < count) {
            MySubscribeWidthArticleModel curItem = items.get(position1);
            MySubscribeWidthArticleModel.ArticleItemModel articleItemModel = null;
            if (curItem.info != null && curItem.info.size() > 0) {
                articleItemModel = curItem.info.get(0);
            } else {
                // A blog without articles gets an empty article model, so the title and picture
                // lookups below read its default fields instead of dereferencing null.
                articleItemModel = new MySubscribeWidthArticleModel.ArticleItemModel();
            }
            layout_source1.setVisibility(View.VISIBLE);
            layout_source1.setTag(curItem);
            // Falls back to the app name when the blog has no nickname.
            text_view_source_name1.setText(TextUtils.isEmpty(curItem.user_nick) ? context.getString(R.string.app_name) : curItem.user_nick);
            text_view_no_image_source_title1.setText(articleItemModel.article_title);
            image_view_source_image1.setTag(null);
            // position2 == count means position1 is the last index, which is the appended
            // placeholder. The left cell then becomes the add tile and skips the badge, the
            // download icon and image loading.
            if (position2 == count) {
                layout_add_subscribe1.setVisibility(View.VISIBLE);
                layout_add_subscribe1.setOnClickListener(moreClickListener);
                progress_bar_image_loading1.setVisibility(View.GONE);
            } else {
                // is_modify == 1 shows the update badge and stores false for this uid. The badge
                // then stays visible on later binds, even after is_modify is reset, until
                // itemClickListener stores true.
                if (curItem.is_modify == 1) {
                    text_view_source_update1.setVisibility(View.VISIBLE);
                    SinaReaderApp.getInstance().settings.setMySubscribeFlag(curItem.blog_uid, false);
                } else {
                    if (SinaReaderApp.getInstance().settings.isMySubscribe(curItem.blog_uid)) {
                        text_view_source_update1.setVisibility(View.GONE);
                    } else {
                        text_view_source_update1.setVisibility(View.VISIBLE);
                    }
                }
                // Icons appear only in download mode. getDownloadIconRes returns a negative value
                // for blogs without a known state, and that hides the icon.
                if (downloadMode) {
                    int iconRes = getDownloadIconRes(curItem.blog_uid);
                    if (iconRes >= 0) {
                        iv_source_download_state1.setImageResource(iconRes);
                        iv_source_download_state1.setVisibility(View.VISIBLE);
                    } else {
                        iv_source_download_state1.setVisibility(View.GONE);
                    }
                } else {
                    iv_source_download_state1.setVisibility(View.GONE);
                }
                String bmiddle = PictureUrls.getBmiddleUrl(articleItemModel.article_pic);
                // A picture is shown only when the article has a non-empty middle-size URL and
                // image_show_type is non-zero. Otherwise the cell falls back to a coloured
                // background with the article title as text.
                if (!TextUtils.isEmpty(bmiddle) && articleItemModel.image_show_type != 0) {
                    text_view_no_image_source_title1.setVisibility(View.GONE);
                    // The spinner is shown only when a network is available; offline the loader is
                    // still called, but no spinner appears.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        progress_bar_image_loading1.setVisibility(View.VISIBLE);
                    } else {
                        progress_bar_image_loading1.setVisibility(View.GONE);
                    }
                    imageLoader.display(image_view_source_image1, bmiddle, R.drawable.image_default_my_subscribe, new ImageLoader.BitmapProcessor() {
                        @Override
                        public boolean isNoTransition() {
                            return false;
                        }

                        @Override
                        public Bitmap transform(Bitmap bitmap) {
                            // Runs when the loader hands over the bitmap; it hides this cell's
                            // spinner and returns the bitmap unchanged.
                            progress_bar_image_loading1.setVisibility(View.GONE);
                            return bitmap;
                        }
                    });
                } else {
                    // A colour is assigned lazily on first need and cached per blog uid.
                    Integer colorRes = colorByBlogUid.get(curItem.blog_uid);
                    if (colorRes == null) {
                        colorRes = nextColor();
                        colorByBlogUid.put(curItem.blog_uid, colorRes);
                    }
                    // Clearing the drawable removes any picture left from an earlier binding of
                    // this recycled view, so the background colour shows through.
                    image_view_source_image1.setImageDrawable(null);
                    image_view_source_image1.setBackgroundColor(context.getResources().getColor(colorRes));
                    text_view_no_image_source_title1.setVisibility(View.VISIBLE);
                    progress_bar_image_loading1.setVisibility(View.GONE);
                }
                // A real cell hides the add tile that a recycled row may have shown. It then
                // attaches the open and long-press handlers, which read the model from the tag.
                layout_add_subscribe1.setVisibility(View.GONE);
                layout_source1.setOnClickListener(itemClickListener);
                layout_source1.setOnLongClickListener(itemLongClickListener);
                layout_source1.setTag(curItem);
            }
        } else {
            layout_source1.setVisibility(View.INVISIBLE);
        }

        // The right cell follows the same steps for index 2p+1. Its placeholder test is position2
        // + 1 == count, and a missing item leaves the cell invisible.
        if (position2 < count) {
            MySubscribeWidthArticleModel curItem = items.get(position2);
            MySubscribeWidthArticleModel.ArticleItemModel articleItemModel = null;
            if (curItem.info != null && curItem.info.size() > 0) {
                articleItemModel = curItem.info.get(0);
            } else {
                articleItemModel = new MySubscribeWidthArticleModel.ArticleItemModel();
            }
            layout_source2.setVisibility(View.VISIBLE);
            layout_source2.setTag(curItem);
            text_view_source_name2.setText(TextUtils.isEmpty(curItem.user_nick) ? context.getString(R.string.app_name) : curItem.user_nick);
            text_view_no_image_source_title2.setText(articleItemModel.article_title);
            image_view_source_image2.setTag(null);
            if (position2 + 1 == count) {
                layout_add_subscribe2.setVisibility(View.VISIBLE);
                layout_add_subscribe2.setOnClickListener(moreClickListener);
                progress_bar_image_loading2.setVisibility(View.GONE);
            } else {
                if (curItem.is_modify == 1) {
                    text_view_source_update2.setVisibility(View.VISIBLE);
                    SinaReaderApp.getInstance().settings.setMySubscribeFlag(curItem.blog_uid, false);
                } else {
                    if (SinaReaderApp.getInstance().settings.isMySubscribe(curItem.blog_uid)) {
                        text_view_source_update2.setVisibility(View.INVISIBLE);
                    } else {
                        text_view_source_update2.setVisibility(View.VISIBLE);
                    }
                }
                if (downloadMode) {
                    int iconRes = getDownloadIconRes(curItem.blog_uid);
                    if (iconRes >= 0) {
                        iv_source_download_state2.setImageResource(iconRes);
                        iv_source_download_state2.setVisibility(View.VISIBLE);
                    } else {
                        iv_source_download_state2.setVisibility(View.GONE);
                    }
                } else {
                    iv_source_download_state2.setVisibility(View.GONE);
                }
                String bmiddle = PictureUrls.getBmiddleUrl(articleItemModel.article_pic);
                if (!TextUtils.isEmpty(bmiddle) && articleItemModel.image_show_type != 0) {
                    text_view_no_image_source_title2.setVisibility(View.GONE);
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        progress_bar_image_loading2.setVisibility(View.VISIBLE);
                    } else {
                        progress_bar_image_loading2.setVisibility(View.GONE);
                    }
                    imageLoader.display(image_view_source_image2, bmiddle, R.drawable.image_default_my_subscribe, new ImageLoader.BitmapProcessor() {
                        @Override
                        public boolean isNoTransition() {
                            return false;
                        }

                        @Override
                        public Bitmap transform(Bitmap bitmap) {
                            progress_bar_image_loading2.setVisibility(View.GONE);
                            return bitmap;
                        }
                    });
                } else {
                    Integer colorRes = colorByBlogUid.get(curItem.blog_uid);
                    if (colorRes == null) {
                        colorRes = nextColor();
                        colorByBlogUid.put(curItem.blog_uid, colorRes);
                    }
                    image_view_source_image2.setImageDrawable(null);
                    image_view_source_image2.setBackgroundColor(context.getResources().getColor(colorRes));
                    text_view_no_image_source_title2.setVisibility(View.VISIBLE);
                    progress_bar_image_loading2.setVisibility(View.GONE);
                }
                layout_add_subscribe2.setVisibility(View.GONE);
                layout_source2.setOnClickListener(itemClickListener);
                layout_source2.setOnLongClickListener(itemLongClickListener);
                layout_source2.setTag(curItem);
            }
        } else {
            layout_source2.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The model comes from the view tag set in getView.
            MySubscribeWidthArticleModel curItem = ((MySubscribeWidthArticleModel) v.getTag());
            ContentValues values = new ContentValues();
            // Marks the article as read in storage and in the in-memory model, then stores true in
            // settings so getView hides this blog's update badge from now on.
            values.put("is_modify", 0);
            SinaReaderApp.getInstance().subscribeSyncManager.updateArticle(curItem.blog_uid, values);
            curItem.is_modify = 0;
            SinaReaderApp.getInstance().settings.setMySubscribeFlag(curItem.blog_uid, true);
            // Rebinds before launching, so the badge is already gone when the user comes back.
            notifyDataSetChanged();
            Intent intent = IntentFactory.subscribeSourceIntent(context, curItem.blog_uid, curItem.user_nick,
                    curItem.user_pic, curItem.be_subscribed_num);
            context.startActivity(intent);
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickCallback != null) {
                MySubscribeWidthArticleModel curItem = (MySubscribeWidthArticleModel) v.getTag();
                itemLongClickCallback.onItemLongClick(curItem);
            }
            // Returning true consumes the long press even when no callback is set, so the plain
            // click handler is not fired as well.
            return true;
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the subscription centre, passing null as the second argument to IntentFactory.
            Intent intent = IntentFactory.subscribeCenterIntent(context, null);
            context.startActivity(intent);
        }
    };

    /**
     * Cycles through the shuffled palette. With 8 colours, the ninth new blog wraps to
     * shuffledColors[0] and shares a colour with the first.
     */
    private int nextColor() {
        if (colorIndex >= RANDOM_COLORS.length) {
            colorIndex = 0;
        }
        int color = shuffledColors.get(colorIndex);
        colorIndex++;
        return color;
    }

    /**
     * Fills shuffledColors with every palette entry and shuffles it with Collections.shuffle's
     * default random source; the constructor calls it.
     */
    private void shuffleColors() {
        int n = RANDOM_COLORS.length;
        for (int i = 0; i < n; i++) {
            shuffledColors.add(RANDOM_COLORS[i]);
        }
        Collections.shuffle(shuffledColors);
    }

    @Override
    public final void clear() {
        // Drops all items, the per-blog colours and the shuffled palette. The view is not notified
        // here.
        items.clear();
        colorByBlogUid.clear();
        shuffledColors.clear();
    }
}
