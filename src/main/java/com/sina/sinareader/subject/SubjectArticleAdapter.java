/*
 * Fills a list view with the articles of one subject, one row per model, showing either a
 * thumbnail or a text description, with colors chosen by night mode and by each article's read
 * flag. getView stores each row's model and position as view tags and attaches one shared click
 * listener. The listener reads those tags back, marks the article read in memory, writes that
 * change to the subject cache on a single background thread, opens the detail screen and redraws
 * the rows. The executor created in the constructor runs until shutdownExecutor is called.
 */
package com.sina.sinareader.subject;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import com.sina.sinareader.common.model.ArticleListOfSubjectItemModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubjectArticleAdapter extends BaseAdapter {

    private Context context;

    /**
     * Starts as an empty list so getCount returns 0 before setArticles; setArticles stores the
     * caller's list reference rather than a copy.
     */
    private List<ArticleListOfSubjectItemModel> articles;

    private ImageLoader imageLoader;
    /**
     * A single-thread executor runs the cache writes one at a time, in click order, off the thread
     * that handles clicks.
     */
    private ExecutorService executor;
    
    /**
     * Sent with every detail intent; the cache write uses the article's own subject_id instead.
     */
    private String subjectId;

    public SubjectArticleAdapter(Context context, String subjectId) {
        this.context = context;
        this.articles = new ArrayList<ArticleListOfSubjectItemModel>();
        this.imageLoader = ImageLoader.getInstance();
        this.executor = Executors.newSingleThreadExecutor();
        this.subjectId = subjectId;
    }

    /**
     * A null argument is ignored and the current list and rows stay as they are.
     */
    public void setArticles(List<ArticleListOfSubjectItemModel> articles) {
        if (articles != null) {
            this.articles = articles;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int index) {
        return articles.get(index);
    }

    /**
     * Every row reports id 0, so row ids cannot tell items apart.
     */
    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every branch below must set each visibility and
        // color explicitly or the previous row's state would show through.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_list_article_of_subject, null);
        }

        ImageView itemImage = (ImageView) convertView
                .findViewById(R.id.image_view_article_list_of_subject_image);
        ImageView itemCover = (ImageView) convertView
                .findViewById(R.id.image_view_article_list_of_subject_image_cover);
        TextView itemTitle = (TextView) convertView
                .findViewById(R.id.text_view_article_list_of_subject_item_title);
        TextView itemDesc = (TextView) convertView
                .findViewById(R.id.text_view_article_list_of_subject_item_desc);
        ImageView userFlag = (ImageView) convertView
                .findViewById(R.id.image_view_article_list_of_subject_user_flag);
        TextView userName = (TextView) convertView
                .findViewById(R.id.text_view_article_list_of_subject_user_name);
        TextView lineBottom = (TextView) convertView
                .findViewById(R.id.text_view_article_list_of_subject_bottom_line);

        // With 5 articles, only position 4 hides its separator and positions 0 to 3 show it; both
        // branches are needed because a recycled last row may become a middle one.
        if (position == articles.size() - 1) {
            lineBottom.setVisibility(View.GONE);
        } else {
            lineBottom.setVisibility(View.VISIBLE);
        }

        ArticleListOfSubjectItemModel model = articles.get(position);
        // An empty thumbnail URL switches the row to the text layout, with the description shown
        // and the image and its cover hidden.
        String picUrl = PictureUrls.getThumbnailUrl(model.article_pic);
        if (TextUtils.isEmpty(picUrl)) {
            itemImage.setVisibility(View.GONE);
            itemDesc.setVisibility(View.VISIBLE);
            itemCover.setVisibility(View.GONE);
        } else {
            itemImage.setVisibility(View.VISIBLE);
            itemDesc.setVisibility(View.GONE);
            
            // In night mode a cover view is shown over the image, and each mode uses its own
            // placeholder drawable while the image loads.
            if (SinaReaderApp.getInstance().nightMode) {
                imageLoader.display(itemImage, picUrl, R.drawable.night_image_default_feed_small, null);
                itemCover.setVisibility(View.VISIBLE);
            } else {
                imageLoader.display(itemImage, picUrl, R.drawable.image_default_feed_small, null);
                itemCover.setVisibility(View.GONE);
            }
        }

        itemTitle.setText(model.article_title);
        itemDesc.setText(model.article_desc);
        userName.setText(model.user_nick);
        
        // In night mode read and unread rows get the same flag icon and differ only in text
        // colors; in day mode the icon also differs.
        if (SinaReaderApp.getInstance().nightMode) {
            lineBottom.setBackgroundDrawable(new ColorDrawable(context
                    .getResources()
                    .getColor(R.color.night_guess_love_item_seprate_line_color)));
            if (model.is_read == 1) {
                userFlag.setImageResource(R.drawable.night_icon_readed_portrait);
                itemTitle.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
                itemDesc.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
                userName.setTextColor(context.getResources().getColor(
                        R.color.night_common_readed_color));
            } else {
                userFlag.setImageResource(R.drawable.night_icon_readed_portrait);
                itemTitle.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_item_title_text_color));
                itemDesc.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_item_desc_text_color));
                userName.setTextColor(context.getResources().getColor(
                        R.color.night_guess_love_user_name_text_color));
            }
        } else {
            lineBottom.setBackgroundDrawable(new ColorDrawable(context
                    .getResources()
                    .getColor(R.color.guess_love_item_seprate_line_color)));
            if (model.is_read == 1) {
                userFlag.setImageResource(R.drawable.icon_readed_portrait);
                itemTitle.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
                itemDesc.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
                userName.setTextColor(context.getResources().getColor(
                        R.color.common_readed_color));
            } else {
                userFlag.setImageResource(R.drawable.icon_default_portrait);
                itemTitle.setTextColor(context.getResources().getColor(
                        R.color.guess_love_item_title_text_color));
                itemDesc.setTextColor(context.getResources().getColor(
                        R.color.guess_love_item_desc_text_color));
                userName.setTextColor(context.getResources().getColor(
                        R.color.guess_love_user_name_text_color));
            }
        }
        
        // The model goes in the plain tag and the position under a key, so the second call does
        // not overwrite the first; the click listener reads both back.
        convertView.setTag(model);
        convertView.setTag(R.id.list_position_key, position);
        convertView.setOnClickListener(itemClickListener);

        return convertView;
    }
    
    /**
     * One listener instance serves every row and tells rows apart only by the tags set in getView.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final ArticleListOfSubjectItemModel article = (ArticleListOfSubjectItemModel) view.getTag();
            final int position = (Integer) view.getTag(R.id.list_position_key);
            
            // The click is refused only when there is no network and the article is not cached, so
            // cached articles still open offline.
            if (!NetworkUtils.isNetworkAvailable(context) && 
                    !CommonUtils.isFileCached(article.article_id)) {
                ToastUtil.showShort(context, R.string.network_unavailable);
            } else {
                // Setting is_read on the in-memory model first lets the redraw at the end show
                // read colors at once, while the slower cache write runs on the executor;
                // already-read articles skip the write.
                if (article.is_read != 1) {
                    article.is_read = 1;
                    
                    executor.execute(new Runnable() {
                        
                        @Override
                        public void run() {
                            SinaReaderApp.getInstance().subjectCache.updateArticle(
                                    article, 
                                    article.subject_id,
                                    article.article_id);
                        }
                    });
                    
                }
                
                // The "Special_Article_List" label is the same one SubscribeListOfSubjectActivity
                // builds its broadcast action from, and the row position is passed along with it.
                Intent intent = IntentFactory.articleDetailListIntent(context,
                        article.blog_uid,
                        article.article_id,
                        article.article_title,
                        article.article_desc,
                        article.article_pic,
                        article.user_nick,
                        null,
                        "Special_Article_List",
                        subjectId,
                        position);
                context.startActivity(intent);
                
                notifyDataSetChanged();
            }
        }
    };
    
    /**
     * shutdownNow discards queued cache writes that have not started and interrupts one that is
     * running.
     */
    public void shutdownExecutor() {
        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

}
