/*
 * Keeps the signed-in user's subscribed bloggers, each with up to three of their articles, both in
 * the in-memory articles list and in the my_suscribe_width_article table, with one row per
 * blogger. requestSubscribeArticles starts a network fetch, and SubscribeDataCallback passes an
 * accepted result to saveArticles. saveArticles rewrites the whole table inside a transaction,
 * rebuilds the guest subscribe manager's subscribed list, and broadcasts result code 1 or 2.
 * Pinning uses order codes from subscribeRefresher. loadArticles places bloggers with a positive
 * order code first, and pinArticle and unpinArticle move one item within the memory list and then
 * broadcast an order change.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.StringCleaner;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.MySubscribeOrderModel;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.json.DataMySubscribe;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.pinyin.PinYinUtils;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 〈我的订阅〉
 */
public class MySubscribeArticleStore extends DatabaseProvider {
    public static final String TAG = MySubscribeArticleStore.class.getSimpleName();

    public boolean isDirty = false;
    /** 是否正在刷新 */
    private boolean isRequesting;
    /**
     * -1 means no request is outstanding; both callback paths reset it to -1. Each new request
     * replaces it, so a response from an older request no longer matches.
     */
    private int requestId = -1;

    /** 文章数据 */
    public List<MySubscribeWidthArticleModel> articles = new ArrayList<MySubscribeWidthArticleModel>();

    /**
     * Holds the account uid that was current when the request was made. A response that arrives
     * after the account has changed is then ignored, even if its request id still matches.
     */
    public final class SubscribeDataCallback implements RequestCallback {
        private String requestUid;

        public SubscribeDataCallback(String requestUid) {
            this.requestUid = requestUid;
        }

        @Override
        public final void onComplete(int id, Object object) {
            IBaseModel listModel = (IBaseModel) object;
            // Results are dropped when a newer request has replaced this one or a different
            // account is now signed in. In that case the cache and the stored times are left
            // untouched.
            if (requestId != id || !SinaReaderApp.getInstance().account.uid.equals(requestUid)) {
                return;
            }

            List<MySubscribeWidthArticleModel> list = null;
            // A result of any other type saves nothing and leaves list null. The last-time value
            // is then not updated, but the refresh timestamp below is still written.
            if (listModel instanceof DataMySubscribe) {
                list = ((DataMySubscribe) listModel).getData();
                saveArticles(list);
            }

            isRequesting = false;
            requestId = -1;
            if (list != null && list.size() > 0) {
                MySubscribeWidthArticleModel item = list.get(0);
                // The next request's lasttime comes from the first blogger's first article. For
                // example, a pubdate of "1400000000" is stored as it is, while a missing article
                // or an empty pubdate stores "0". saveArticles has already written the same value.
                String pubDate = "0";
                if (item.info != null && item.info.size() > 0) {
                    pubDate = item.info.get(0).article_pubdate;
                    if (TextUtils.isEmpty(pubDate)) {
                        pubDate = "0";
                    }
                }
                SinaReaderApp.getInstance().settings.setMySubscribeLastTime(pubDate);
            }
            // Records when the last accepted response arrived, whether or not it held any
            // articles.
            SinaReaderApp.getInstance().settings.setMySubscribeTimestamp(System.currentTimeMillis());
        }

        @Override
        public final void onFailure(int id, RequestError error) {
            if (requestId != id || !SinaReaderApp.getInstance().account.uid.equals(requestUid)) {
                return;
            }

            isRequesting = false;
            requestId = -1;
            // Code 2 is the same failure code that saveArticles sends when it throws. Listeners
            // therefore cannot tell a network failure from a save failure.
            broadcastDataUpdate(2);
        }
    }

    /**
     * An empty memory list falls back to reading the table, which also refills articles. Otherwise
     * callers get a copy, so changes they make to it do not reach the cached list.
     */
    public final List<MySubscribeWidthArticleModel> getArticles() {
        if (articles == null || articles.size() == 0) {
            return loadArticles();
        }
        return new ArrayList<MySubscribeWidthArticleModel>(articles);
    }

    /**
     * The old list object is cleared before it is replaced. The caller's list is then held
     * directly rather than copied, and null becomes a new empty list.
     */
    public final void setArticles(List<MySubscribeWidthArticleModel> articles) {
        if (this.articles != null) {
            this.articles.clear();
        }
        if (articles != null) {
            this.articles = articles;
        } else {
            this.articles = new ArrayList<MySubscribeWidthArticleModel>();
        }
    }

    /**
     * 插入订阅文章记录。
     */
    public final void insertArticle(MySubscribeWidthArticleModel item) {
        // Flattens the blogger into one row: entries 0 to 2 of info go into the columns ending in
        // 1, 2 and 3, and any further entries are dropped. Each stored article has its title and
        // description converted from HTML to plain text with line breaks stripped, and the cleaned
        // text is also written back into the model. An entry with an empty article_id leaves its
        // column set unset.
        ContentValues values = new ContentValues();
        values.put("uid", item.blog_uid);
        values.put("user_nick", item.user_nick);
        values.put("user_pic", item.user_pic);
        values.put("be_subscribed_num", Long.valueOf(item.be_subscribed_num));
        values.put("is_modify", Integer.valueOf(item.is_modify));
        // The template style is stored in the column spelled template_stytle, and
        // readArticleFromCursor reads it back from the same column name.
        values.put("template_stytle", Integer.valueOf(item.template_style));

        List<com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel> articleItems = item
                .getInfo();
        if (articleItems != null && articleItems.size() > 0) {
            final int size = articleItems.size();
            com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel articleModel1 = articleItems
                    .get(0);
            if (!TextUtils.isEmpty(articleModel1.article_id)) {
                articleModel1.article_desc = StringCleaner.stripLineBreaks(Html
                        .fromHtml(articleModel1.article_desc == null ? "" : articleModel1.article_desc)
                        .toString());
                articleModel1.article_title = StringCleaner.stripLineBreaks(Html
                        .fromHtml(articleModel1.article_title == null ? "" : articleModel1.article_title)
                        .toString());
                values.put("article_id1", articleModel1.article_id);
                values.put("article_title1", articleModel1.article_title);
                values.put("article_desc1", articleModel1.article_desc);
                values.put("article_pic1", articleModel1.article_pic);
                values.put("article_pubdate1", articleModel1.article_pubdate);
                values.put("article_template_style1",
                        Integer.valueOf(articleModel1.image_show_type));
            }
            if (1 < size) {
                com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel articleModel2 = articleItems
                        .get(1);
                if (!TextUtils.isEmpty(articleModel2.article_id)) {
                    articleModel2.article_desc = StringCleaner.stripLineBreaks(Html
                            .fromHtml(articleModel2.article_desc == null ? "" : articleModel2.article_desc)
                            .toString());
                    articleModel2.article_title = StringCleaner.stripLineBreaks(Html
                            .fromHtml(articleModel2.article_title == null ? "" : articleModel2.article_title)
                            .toString());
                    values.put("article_id2", articleModel2.article_id);
                    values.put("article_title2", articleModel2.article_title);
                    values.put("article_desc2", articleModel2.article_desc);
                    values.put("article_pic2", articleModel2.article_pic);
                    values.put("article_pubdate2", articleModel2.article_pubdate);
                    values.put("article_template_style2",
                            Integer.valueOf(articleModel2.image_show_type));
                }
            }
            if (2 < size) {
                com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel articleModel3 = articleItems
                        .get(2);
                if (!TextUtils.isEmpty(articleModel3.article_id)) {
                    articleModel3.article_desc = StringCleaner.stripLineBreaks(Html
                            .fromHtml(articleModel3.article_desc == null ? "" : articleModel3.article_desc)
                            .toString());
                    articleModel3.article_title = StringCleaner.stripLineBreaks(Html
                            .fromHtml(articleModel3.article_title == null ? "" : articleModel3.article_title)
                            .toString());
                    values.put("article_id3", articleModel3.article_id);
                    values.put("article_title3", articleModel3.article_title);
                    values.put("article_desc3", articleModel3.article_desc);
                    values.put("article_pic3", articleModel3.article_pic);
                    values.put("article_pubdate3", articleModel3.article_pubdate);
                    values.put("article_template_style3",
                            Integer.valueOf(articleModel3.image_show_type));
                }
            }
        }

        getUserDatabase().insert("my_suscribe_width_article", null, values);

        // Adds the item at the front of the list. saveArticles walks its input from the end, so
        // this puts the memory list in the server's order: for [A, B, C], the inserts run C, B, A,
        // and the list ends as [A, B, C].
        articles.add(0, item);
    }

    public final void deleteArticle(String blogUid) {
        // Removes the row and then only the first memory entry whose blog_uid matches.
        getUserDatabase().execSQL("delete from my_suscribe_width_article WHERE uid=?", new Object[] { blogUid });
        if (articles != null) {
            MySubscribeWidthArticleModel needDelete = null;
            for (MySubscribeWidthArticleModel item : articles) {
                if (item.blog_uid.equals(blogUid)) {
                    needDelete = item;
                    break;
                }
            }
            if (needDelete != null) {
                articles.remove(needDelete);
            }
        }
    }

    /**
     * 保存文章。
     *
     * @param list 从服务器上获取到的新文章数据。
     */
    public final void saveArticles(List<MySubscribeWidthArticleModel> list) {
        // Replaces the whole cache with the server list, so null or an empty list leaves an empty
        // table. The table delete and every insert share one transaction, so an exception rolls
        // back the database changes and sends code 2 instead of 1.
        if (list == null) {
            list = new ArrayList<MySubscribeWidthArticleModel>();
        }
        try {
            getUserDatabase().beginTransaction();

            getUserDatabase().execSQL("delete from my_suscribe_width_article");
            articles.clear();
            for (int i = list.size() - 1; i >= 0; i--) {
                final MySubscribeWidthArticleModel item = list.get(i);
                // Bloggers with at least one article get template_style 0, and bloggers with none
                // get 2. This value is stored in the row by insertArticle on the next line.
                if (item.getInfo() != null && item.getInfo().size() > 0) {
                    item.template_style = 0;
                } else {
                    item.template_style = 2;
                }
                insertArticle(item);
                // 如果已置顶，把订阅时间更新为置顶时间
                MySubscribeOrderModel order = SinaReaderApp.getInstance().subscribeRefresher
                        .getOrder(item.blog_uid);
                // The order code is set only on the memory item after its row is written, so pin
                // state lives in the order store rather than in this table. Unpinned bloggers get
                // 0.
                item.order_code = (order == null ? 0L : order.order_code);
            }

            // Runs inside the same try block, so an exception while rebuilding the subscribed list
            // also sends code 2 and rolls back the article table.
            syncSubscribeManagement(articles);

            getUserDatabase().setTransactionSuccessful();
            // The sort uses the model's own comparison, and it runs only after a successful save.
            Collections.sort(articles);
            broadcastDataUpdate(1);
        } catch (Exception e) {
            broadcastDataUpdate(2);
        } finally {
            getUserDatabase().endTransaction();
        }
        // The last-time value is written even when the save failed, and it comes from the first
        // element of the server list.
        if (list.size() > 0) {
            MySubscribeWidthArticleModel item = list.get(0);
            String pubDate = "0";
            if (item.info != null && item.info.size() > 0) {
                pubDate = item.info.get(0).article_pubdate;
                if (TextUtils.isEmpty(pubDate)) {
                    pubDate = "0";
                }
            }
            SinaReaderApp.getInstance().settings.setMySubscribeLastTime(pubDate);
        }
    }

    /**
     * 从数据库修改记录。
     */
    public final void updateArticle(String blogUid, ContentValues values) {
        // Writes the changed columns and then refreshes the cached copy from the table. The lookup
        // uses a probe that carries only blog_uid, so finding the item depends on the model's
        // equals. If the probe matches, the re-read item is put back at the same index with its
        // current order code.
        getUserDatabase().update("my_suscribe_width_article", values,
                "uid=?", new String[] { blogUid });
        MySubscribeWidthArticleModel temp = new MySubscribeWidthArticleModel();
        temp.blog_uid = blogUid;
        int index = articles.indexOf(temp);
        if (articles.remove(temp)) {
            MySubscribeWidthArticleModel newItem = queryArticle(blogUid);
            if (newItem != null) {
                newItem.order_code = SinaReaderApp.getInstance().subscribeRefresher
                        .getOrderCode(blogUid);
            }
            articles.add(index, newItem);
        }
    }

    /**
     * 从数据库查询出记录。
     *
     * @param cursor 数据库游标。
     */
    private static MySubscribeWidthArticleModel readArticleFromCursor(Cursor cursor) {
        // Rebuilds a model from the current cursor row. Each article slot whose id is empty is
        // skipped, so info holds 0 to 3 entries and the slot numbers close up: if slot 1 is empty
        // and slot 2 is filled, slot 2 becomes info[0]. The is_read columns are read here,
        // although insertArticle never writes them. order_code is not set here.
        MySubscribeWidthArticleModel item = new MySubscribeWidthArticleModel();
        item.info = new ArrayList<MySubscribeWidthArticleModel.ArticleItemModel>();

        item.blog_uid = cursor.getString(cursor.getColumnIndex("uid"));
        item.user_nick = cursor.getString(cursor.getColumnIndex("user_nick"));
        item.user_pic = cursor.getString(cursor.getColumnIndex("user_pic"));
        item.be_subscribed_num = cursor.getLong(cursor
                .getColumnIndex("be_subscribed_num"));
        item.template_style = cursor.getInt(cursor
                .getColumnIndex("template_stytle"));
        item.is_modify = cursor.getInt(cursor
                .getColumnIndex("is_modify"));

        com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel articleItem = null;

        final String articleId1 = cursor.getString(cursor
                .getColumnIndex("article_id1"));
        if (!TextUtils.isEmpty(articleId1)) {
            articleItem = new com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel();
            articleItem.article_id = articleId1;
            articleItem.article_title = cursor.getString(cursor
                    .getColumnIndex("article_title1"));
            articleItem.article_desc = cursor.getString(cursor
                    .getColumnIndex("article_desc1"));
            articleItem.article_pic = cursor.getString(cursor
                    .getColumnIndex("article_pic1"));
            articleItem.article_pubdate = cursor.getString(cursor
                    .getColumnIndex("article_pubdate1"));
            articleItem.image_show_type = cursor.getInt(cursor
                    .getColumnIndex("article_template_style1"));
            articleItem.is_read = cursor.getInt(cursor
                    .getColumnIndex("is_read1"));

            item.info.add(articleItem);
        }

        final String articleId2 = cursor.getString(cursor
                .getColumnIndex("article_id2"));
        if (!TextUtils.isEmpty(articleId2)) {
            articleItem = new com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel();
            articleItem.article_id = articleId2;
            articleItem.article_title = cursor.getString(cursor
                    .getColumnIndex("article_title2"));
            articleItem.article_desc = cursor.getString(cursor
                    .getColumnIndex("article_desc2"));
            articleItem.article_pic = cursor.getString(cursor
                    .getColumnIndex("article_pic2"));
            articleItem.article_pubdate = cursor.getString(cursor
                    .getColumnIndex("article_pubdate2"));
            articleItem.image_show_type = cursor.getInt(cursor
                    .getColumnIndex("article_template_style2"));
            articleItem.is_read = cursor.getInt(cursor
                    .getColumnIndex("is_read2"));

            item.info.add(articleItem);
        }

        final String articleId3 = cursor.getString(cursor
                .getColumnIndex("article_id3"));
        if (!TextUtils.isEmpty(articleId3)) {
            articleItem = new com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel();
            articleItem.article_id = articleId3;
            articleItem.article_title = cursor.getString(cursor
                    .getColumnIndex("article_title3"));
            articleItem.article_desc = cursor.getString(cursor
                    .getColumnIndex("article_desc3"));
            articleItem.article_pic = cursor.getString(cursor
                    .getColumnIndex("article_pic3"));
            articleItem.article_pubdate = cursor.getString(cursor
                    .getColumnIndex("article_pubdate3"));
            articleItem.image_show_type = cursor.getInt(cursor
                    .getColumnIndex("article_template_style3"));
            articleItem.is_read = cursor.getInt(cursor
                    .getColumnIndex("is_read3"));

            item.info.add(articleItem);
        }
        return item;
    }

    /**
     * 把文章的博主同步到订阅管理。
     */
    private static void syncSubscribeManagement(List<MySubscribeWidthArticleModel> list) {
        // Replaces the guest manager's subscribed set with one entry per blogger in the list, each
        // marked subscribe_state 1. When the nick is empty, the pinyin key is built from the app
        // name instead.
        SinaReaderApp.getInstance().guestSubscribeManager.clearSubscribed();
        Logger.debug(TAG, "同步订阅管理:" + list.size());

        for (MySubscribeWidthArticleModel item : list) {
            SubscribeManagementModel blogger = new SubscribeManagementModel();
            blogger.blog_uid = item.blog_uid;
            blogger.user_nick = item.user_nick;
            blogger.user_pic = item.user_pic;
            blogger.user_pinyin = PinYinUtils.getPinYin(TextUtils.isEmpty(item.user_nick) ? SinaReaderApp
                    .getInstance().getString(R.string.app_name) : item.user_nick);
            blogger.subscribe_count = item.be_subscribed_num;
            blogger.subscribe_state = 1;
            SinaReaderApp.getInstance().guestSubscribeManager.saveSubscribed(blogger);
        }
    }

    /**
     * Reads every row, highest _id first, and splits them by order code. The pinned group is
     * sorted and placed ahead of the rest. For example, rows X(0), Y(t1), Z(0), W(t2) give [sorted
     * Y and W, X, Z]. The memory list becomes a copy of the result, and the result itself is
     * returned.
     */
    public final List<MySubscribeWidthArticleModel> loadArticles() {
        List<MySubscribeWidthArticleModel> disordered = new ArrayList<MySubscribeWidthArticleModel>();
        List<MySubscribeWidthArticleModel> ordered = new ArrayList<MySubscribeWidthArticleModel>();
        Cursor cursor = getUserDatabase().rawQuery(
                "SELECT * FROM my_suscribe_width_article ORDER BY _id DESC", null);
        if (cursor.moveToFirst()) {
            do {
                MySubscribeWidthArticleModel item = readArticleFromCursor(cursor);
                item.order_code = SinaReaderApp.getInstance().subscribeRefresher
                        .getOrderCode(item.blog_uid);
                if (item.order_code > 0) {
                    ordered.add(item);
                } else {
                    disordered.add(item);
                }
            } while (cursor.moveToNext());
        }
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        cursor.close();
        Collections.sort(ordered);
        disordered.addAll(0, ordered);
        articles.clear();
        articles = new ArrayList<MySubscribeWidthArticleModel>(disordered);
        return disordered;
    }

    /**
     * 从数据库中获取第一条记录。
     */
    public static MySubscribeWidthArticleModel loadLatestArticle() {
        // Returns the row with the highest _id, or null when the table is empty. Unlike
        // loadArticles, it does not fill in order_code.
        MySubscribeWidthArticleModel result = null;
        Cursor cursor = getUserDatabase().rawQuery(
                "SELECT * FROM my_suscribe_width_article ORDER BY _id DESC", null);
        if (cursor.moveToFirst()) {
            result = readArticleFromCursor(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * 查询缓存是否具备文章数据。
     *
     */
    public static boolean hasCachedArticles() {
        // True as soon as the table has at least one row. The count is read only for the debug
        // log.
        Cursor cursor = getUserDatabase().rawQuery(
                "SELECT * FROM my_suscribe_width_article", null);
        boolean exists = cursor.moveToFirst();
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        cursor.close();
        return exists;
    }

    /**
     * 从数据库查询指定uid的记录。
     *
     * @param uid 用户的userId。
     */
    public static MySubscribeWidthArticleModel queryArticle(String uid) {
        MySubscribeWidthArticleModel result = null;
        // a null uid matches no row
        if (uid == null) {
            return null;
        }
        String sql = "SELECT * FROM my_suscribe_width_article WHERE uid=?";
        // When several rows share a uid, only the first row the cursor returns is used.
        Cursor cursor = getUserDatabase().rawQuery(sql, new String[] { uid });
        if (cursor.moveToFirst()) {
            result = readArticleFromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Cancels the previous request before starting a new one. It sends the stored lasttime and
     * binds the callback to the current account uid. The returned id is the one the callbacks
     * compare against.
     */
    public final int requestSubscribeArticles() {
        SinaReaderApp.getInstance().getRequestManager().cancelRequest(requestId);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lasttime", SinaReaderApp.getInstance()
                .settings.getMySubscribeLastTime());
        requestId = SinaReaderApp.getInstance().getRequestManager()
                .getMySubscribe(params, new SubscribeDataCallback(SinaReaderApp.getInstance().account.uid));
        return requestId;
    }

    /**
     * Pins a blogger: addOrder stamps the current time as its order code, and the item moves to
     * the head of the memory list. If the uid is empty, addOrder stores nothing, so the code read
     * back is whatever the order store already holds, or 0.
     */
    public final void pinArticle(MySubscribeWidthArticleModel item) {
        SinaReaderApp.getInstance().subscribeRefresher
                .addOrder(item.blog_uid, item.user_nick, item.user_pic);
        articles.remove(item);

        item.order_code = SinaReaderApp.getInstance().subscribeRefresher.getOrderCode(item.blog_uid);
        articles.add(0, item);
        broadcastOrderChanged();
    }

    public final void unpinArticle(MySubscribeWidthArticleModel item) {
        SinaReaderApp.getInstance().subscribeRefresher.removeOrder(item.blog_uid);
        articles.remove(item);

        item.order_code = 0;
        // Finds the first unpinned position so the item goes back after all pinned items. For [P1,
        // P2, U1] the index is 2; if every item is pinned, or the list is empty, it is the list
        // size.
        int len = articles.size();
        int addIndex = 0;
        for (int i = 0; i < len; i++) {
            if (articles.get(i).order_code <= 0) {
                addIndex = i;
                break;
            }
            addIndex = i + 1;
        }
        articles.add(addIndex, item);
        broadcastOrderChanged();
    }

    /**
     * Listeners receive 1 after a successful save and 2 after a failed request or save.
     */
    private static void broadcastDataUpdate(int resultCode) {
        SinaReaderApp.getInstance().getEventBus()
                .send("my_subscribe_data_update_action", resultCode);
    }

    private static void broadcastOrderChanged() {
        SinaReaderApp.getInstance().getEventBus()
                .send("my_subscribe_order_changed_action", 0);
    }
}
