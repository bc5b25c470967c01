/*
 * Fetches recommended articles from the server and caches them in the guess_love table of the
 * user's database. refresh() cancels any pending request and asks for PAGE_SIZE items from the
 * stored cursid. On success it writes the items so that the newest rows have the largest _id. It
 * then announces the result on the app's event bus with flag 1 for new data or 2 for none or
 * failure. queryGuessLove and queryArticleSimpleList read the table back in newest-first order.
 * The per-article update methods change cached rows in place.
 */
package com.sina.sinareader.guesslove;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.model.json.DataGuessLove;
import com.sina.sinareader.common.util.CommonUtils;

import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.report.StatReporter;

/**
 * 猜你喜欢的数据请求和缓存（表 guess_love，在当前用户的数据库中）
 */
public class GuessLoveCache extends DatabaseProvider {

    /**
     * Number of items asked for in each refresh.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * True when the last refresh started the list over (the stored cursor was reset), so the
     * list shown must be replaced rather than prepended to. The fragment clears it.
     */
    public boolean usingFallback;

    /**
     * Id of the pending refresh, or -1 when none is pending. It is used both to cancel that
     * request and to drop callbacks from older ones.
     */
    private int requestId = -1;

    /**
     * 从缓存中读取一页数据，新的在前
     */
    public List<GuessLoveModel> queryGuessLove(int offset, int count) {
        List<GuessLoveModel> result = new ArrayList<GuessLoveModel>();
        // Newest first because of _id DESC. offset 10 with count 10 returns the 11th to 20th
        // newest rows. An empty table gives an empty list.
        Cursor cursor = getUserDatabase().rawQuery(
                "SELECT * FROM guess_love ORDER BY _id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(count), String.valueOf(offset) });
        while (cursor.moveToNext()) {
            GuessLoveModel model = new GuessLoveModel();
            model.blog_uid = cursor.getString(cursor.getColumnIndex("uid"));
            model.user_nick = cursor.getString(cursor.getColumnIndex("user_nick"));
            model.user_pic = cursor.getString(cursor.getColumnIndex("user_pic"));
            model.article_id = cursor.getString(cursor.getColumnIndex("article_id"));
            model.article_title = cursor.getString(cursor.getColumnIndex("article_title"));
            model.article_desc = cursor.getString(cursor.getColumnIndex("article_desc"));
            model.article_pic = cursor.getString(cursor.getColumnIndex("article_pic"));
            model.article_visit_num = cursor.getString(cursor.getColumnIndex("article_visit_num"));
            model.article_pubdate = cursor.getString(cursor.getColumnIndex("article_pubdate"));
            model.sid = cursor.getLong(cursor.getColumnIndex("sid"));
            // The template_stytle column is stored in image_show_type, matching toContentValues.
            model.image_show_type = cursor.getInt(cursor.getColumnIndex("template_stytle"));
            model.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            result.add(model);
        }
        cursor.close();
        return result;
    }

    /**
     * 文章详情页左右切换用的文章列表（与 queryGuessLove 同序）
     */
    public List<ArticleSimpleInfoModel> queryArticleSimpleList() {
        List<ArticleSimpleInfoModel> result = new ArrayList<ArticleSimpleInfoModel>();
        // Integer.MAX_VALUE as the limit reads every cached row, in the same order as the list
        // pages.
        for (GuessLoveModel model : queryGuessLove(0, Integer.MAX_VALUE)) {
            ArticleSimpleInfoModel info = new ArticleSimpleInfoModel();
            info.article_id = model.article_id;
            info.article_title = model.article_title;
            info.article_desc = model.article_desc;
            info.article_pic = model.article_pic;
            info.user_nick = model.user_nick;
            info.blog_uid = model.blog_uid;
            result.add(info);
        }
        return result;
    }

    /**
     * 请求新的一批推荐，从上次的 cursid 往后取；新条目写入缓存并以 guess_love_data_update_action 通知
     */
    public int refresh() {
        SinaReaderApp app = SinaReaderApp.getInstance();
        // Cancels the earlier request so at most one refresh is pending. Its callback is dropped
        // by the id check below even if it still arrives.
        app.getRequestManager().cancelRequest(requestId);
        final long cursId = app.settings.getCursId();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cursid", String.valueOf(cursId));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        requestId = app.getRequestManager().getGuessLove(params, new RequestCallback() {
            @Override
            public void onComplete(int id, Object data) {
                // Any result whose id is not the latest request's is ignored.
                if (id != requestId) {
                    return;
                }
                requestId = -1;
                List<GuessLoveModel> list = null;
                if (data instanceof DataGuessLove && ((DataGuessLove) data).data != null) {
                    list = ((DataGuessLove) data).data.list;
                }
                // The time is recorded even when the response brings nothing new.
                SinaReaderApp.getInstance().settings.setGuessLoveTimestamp(System.currentTimeMillis());
                if (list == null || list.isEmpty()) {
                    // An empty or unreadable response is reported like a failure, with flag 2 and
                    // an empty list, and the cache is left unchanged.
                    notifyDataUpdate("guess_love_data_update_action", 2, null);
                    return;
                }
                // A cursid of 0 while cached rows exist means the feed has started over. The old
                // rows are deleted so they don't mix with the new batch.
                boolean restarted = cursId == 0 && !queryGuessLove(0, 1).isEmpty();
                if (restarted) {
                    getUserDatabase().delete("guess_love", null, null);
                }
                // 列表中第一条最新，倒序插入使其 _id 最大
                for (int i = list.size() - 1; i >= 0; i--) {
                    getUserDatabase().insert("guess_love", null, toContentValues(list.get(i)));
                }
                // The shared article list under this key is cleared, so it is rebuilt from the new
                // cache contents.
                CommonUtils.clearArticleList("Guess_You_Like");
                usingFallback = restarted;
                // After a restart the "bak" action tells listeners to replace their list.
                // Otherwise new items are prepended. Both carry flag 1 and the new items.
                notifyDataUpdate(restarted ? "guess_love_data_update_bak_action"
                        : "guess_love_data_update_action", 1, list);
            }

            @Override
            public void onFailure(int id, RequestError error) {
                // Failures of older requests are dropped silently.
                if (id == requestId) {
                    requestId = -1;
                    notifyDataUpdate("guess_love_data_update_action", 2, null);
                }
            }
        });
        // Callers can match this id against later callbacks or cancel with it.
        return requestId;
    }

    public void updateArticle(GuessLoveModel model, String articleId) {
        // Writes every column of the model into the rows with this article id.
        updateArticleValues(toContentValues(model), articleId);
    }

    public void updateArticleValues(ContentValues values, String articleId) {
        // Updates all rows with this article_id. If none match, nothing changes.
        getUserDatabase().update("guess_love", values, "article_id=?", new String[] { articleId });
    }

    /**
     * 统计猜你喜欢文章的阅读
     */
    public void reportArticleRead(String articleId) {
        // Reports a read statistic with the article id and the logged-in account's uid.
        StatReporter.report("READ_ULikeArticle", "READ_ULikeArticle", "article_id", articleId,
                "loginuid", SinaReaderApp.getInstance().account.uid);
    }

    /**
     * Column names must match the ones queryGuessLove reads. The model's image_show_type goes into
     * template_stytle.
     */
    private static ContentValues toContentValues(GuessLoveModel model) {
        ContentValues values = new ContentValues();
        values.put("uid", model.blog_uid);
        values.put("user_nick", model.user_nick);
        values.put("user_pic", model.user_pic);
        values.put("article_id", model.article_id);
        values.put("article_title", model.article_title);
        values.put("article_desc", model.article_desc);
        values.put("article_pic", model.article_pic);
        values.put("article_visit_num", model.article_visit_num);
        values.put("article_pubdate", model.article_pubdate);
        values.put("sid", model.sid);
        values.put("template_stytle", model.image_show_type);
        values.put("is_read", model.is_read);
        return values;
    }

    private static void notifyDataUpdate(String action, int flag, List<GuessLoveModel> list) {
        Bundle bundle = new Bundle();
        // Receivers always get a list, empty when there is nothing. The items are copied into a
        // new ArrayList, because putParcelableArrayList requires one.
        bundle.putParcelableArrayList("data_list", list == null ? new ArrayList<GuessLoveModel>()
                : new ArrayList<GuessLoveModel>(list));
        SinaReaderApp.getInstance().getEventBus().sendWithBundle(action, flag, bundle);
    }
}
