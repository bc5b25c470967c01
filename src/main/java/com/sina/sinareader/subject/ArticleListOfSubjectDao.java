/*
 * Fetches one page of a subject's article list from the server, caches it in a per-subject SQLite
 * table and broadcasts the result on the app event bus. loadArticleListPage cancels any pending
 * request and starts a new one. Its ArticleListCallback writes the reply inside a transaction.
 * Page 1 counts as a refresh and replaces the table only when its first article differs from the
 * first stored row. The static query and update methods read and change the same table, which
 * getTableName creates on first use, and requestId is shared with the callbacks so only the latest
 * reply is processed.
 */
package com.sina.sinareader.subject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.StringCleaner;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.db.ArticleListOfSubjectTable;
import com.sina.sinareader.common.model.ArticleListOfSubjectItemModel;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.common.model.json.DataArticleListOfSubject;
import com.sina.sinareader.common.model.json.ListArticleOfSubject;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 进入专题后专题内文章列表的数据请求和选用
 */
public class ArticleListOfSubjectDao extends DatabaseProvider {
    private static final String TAG = ArticleListOfSubjectDao.class
            .getSimpleName();

    // 单页文章条目数
    private static final int    PAGE_SIZE = 10;
    /**
     * Set true when page 1 is requested and cleared when the matching request completes or fails;
     * callbacks use their own copy captured at request time.
     */
    private boolean             refreshing;
    /**
     * Id of the request currently in flight, or -1 after its callback has run; callbacks compare
     * against it to drop stale replies.
     */
    private int                 requestId;

    /**
     * 加载文章列表的一页数据
     * 
     * @param page
     *            指定加载第page页
     * @return 返回发起的加载请求的id
     */
    public final int loadArticleListPage(String subject_id, int page) {

        // Cancels the previous request first, so a newer page load supersedes an older one; the
        // old callback would also be ignored since requestId is about to change.
        SinaReaderApp.getInstance().getRequestManager()
                .cancelRequest(requestId);

        // Page 1 means a refresh: the callback may wipe the cached table and records the refresh
        // time afterwards.
        if (page == 1) {
            refreshing = true;
        } else {
            refreshing = false;
        }
        // Request parameters, e.g. page 3 sends page_num=3 and page_size=10.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("subject_id", subject_id);
        params.put("page_num", String.valueOf(page));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        // The callback captures subject_id and the refresh flag as they are now, so later loads
        // can't change how this reply is handled.
        requestId = SinaReaderApp.getInstance().getRequestManager()
                .getSubjectArticles(params, new ArticleListCallback(subject_id, refreshing));

        return requestId;
    }

    /**
     * Handles the server reply for one page request; its fields shadow the outer ones, so
     * unqualified refreshing here means the value captured at request time.
     */
    public final class ArticleListCallback implements RequestCallback {

        private boolean refreshing;
        private String subjectId;

        public ArticleListCallback(String subjectId, boolean refreshing) {
            super();
            this.subjectId = subjectId;
            this.refreshing = refreshing;
        }

        @Override
        public final void onComplete(int id, Object data) {
            IBaseModel baseModel = (IBaseModel) data;

            // Replies for any request other than the latest are dropped without writing or
            // notifying.
            if (requestId == id) {
                List<ArticleListOfSubjectItemModel> list = null;
                // A reply of another model type gets no notification but still resets the request
                // state below.
                if (baseModel instanceof DataArticleListOfSubject) {
                    DataArticleListOfSubject dataArticleListOfSubject = (DataArticleListOfSubject) baseModel;
                    ListArticleOfSubject listArticleOfSubject = dataArticleListOfSubject
                            .getData();
                    if (listArticleOfSubject != null) {
                        list = listArticleOfSubject.getList();
                    }

                    boolean writeToDb = false;
                    // A missing or empty list skips the database and notifies with flag 1 and that
                    // list.
                    if (list != null && list.size() != 0) {
                        try {
                            // All deletes and inserts for this page run in one transaction; it is
                            // marked successful only after every row is inserted, so an exception
                            // rolls back the whole page.
                            getDefaultDatabase().beginTransaction();
    
                            // 删除数据库原有数据
                            if (refreshing) {
                                boolean needUpdate = false;
                                ArticleListOfSubjectItemModel firstArticleInList = list
                                                .get(0);
                                if (firstArticleInList == null) {
                                    needUpdate = false;
                                } else {
                                    // The fetched item gets the subject id before the comparison,
                                    // so it carries the same subject_id as the stored rows.
                                    firstArticleInList.subject_id = subjectId;
                                    // Reads only the first stored row (page 1, size 1, i.e. LIMIT
                                    // 1 OFFSET 0) to compare with the first fetched article.
                                    List<ArticleListOfSubjectItemModel> listArticleInDb = ArticleListOfSubjectDao
                                            .queryArticlePage(subjectId, 1, 1);
                                    // No cached rows means the table must be filled; equal first
                                    // items mean the cache is taken as current and nothing is
                                    // written.
                                    if (listArticleInDb == null
                                            || listArticleInDb.size() == 0) {
                                        needUpdate = true;
                                    } else if (firstArticleInList
                                            .equals(listArticleInDb.get(0))) {
                                        needUpdate = false;
                                    } else {
                                        needUpdate = true;
                                    }
                                }
                                if (needUpdate) {
                                    try {
                                        // Clears the whole per-subject table before the fresh page
                                        // is inserted; an SQL failure here is only logged and the
                                        // inserts still run.
                                        String sql = "delete from "
                                                + getTableName(subjectId);
                                        getDefaultDatabase().execSQL(sql);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    writeToDb = true;
                                } else {
                                    // Unchanged first article: listeners get flag 1 with an empty
                                    // list, and the transaction ends without being marked
                                    // successful.
                                    notifyDataUpdate(refreshing,
                                            1, null);
                                }
                            } else {
                                // Later pages are appended to the existing rows without any
                                // comparison.
                                writeToDb = true;
                            }
    
                            if (writeToDb) {
                                for (ArticleListOfSubjectItemModel model : list) {
                                    model.subject_id = subjectId;
                                    // Title and description are turned from HTML into plain text
                                    // without line breaks before storing, and null becomes an
                                    // empty string; the models are changed in place, so the list
                                    // sent to listeners holds the cleaned text.
                                    String article_desc = model.article_desc == null ? ""
                                            : model.article_desc;
                                    Spanned spanned = Html.fromHtml(article_desc);
                                    article_desc = spanned.toString();
                                    model.article_desc = StringCleaner
                                            .stripLineBreaks(article_desc);
    
                                    String title = model.article_title == null ? ""
                                            : model.article_title;
                                    spanned = Html.fromHtml(title);
                                    title = spanned.toString();
                                    model.article_title = StringCleaner
                                            .stripLineBreaks(title);
    
                                    ContentValues values = toContentValues(model);
                                    getDefaultDatabase().insert(
                                            getTableName(subjectId), null, values);
                                }
    
                                // Committed only after the loop finishes, and listeners then get
                                // flag 1 with the cleaned list.
                                getDefaultDatabase().setTransactionSuccessful();
                                notifyDataUpdate(refreshing,
                                        1, list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception during the comparison, delete or inserts reports flag
                            // 2 with the fetched list; the finally block still ends the
                            // transaction.
                            notifyDataUpdate(refreshing,
                                    2, list);
                        } finally {
                            getDefaultDatabase().endTransaction();
                        }
                    } else {
                        notifyDataUpdate(refreshing,
                                1, list);
                    }
                } else if (baseModel == null) {
                    // A null reply is reported as flag 1 with an empty list.
                    notifyDataUpdate(refreshing, 1, null);
                }
                // Request state is reset after every matched reply, whatever branch ran.
                ArticleListOfSubjectDao.this.refreshing = false;
                requestId = -1;
                // The refresh time for this subject is saved even when nothing was written.
                if (refreshing) {
                    SinaReaderApp.getInstance().settings.setArticleListOfSubject(subjectId, System.currentTimeMillis());
                }
            }
        }

        @Override
        public final void onFailure(int id, RequestError error) {
            // Failures of superseded requests are ignored; the current one reports flag 2 with an
            // empty list.
            if (requestId == id) {
                ArticleListOfSubjectDao.this.refreshing = false;
                requestId = -1;
                notifyDataUpdate(refreshing, 2, null);
            }
        }
    }

    /**
     * Maps the model to the columns of the per-subject table; used for inserts and by
     * updateArticle.
     */
    private static ContentValues toContentValues(
            ArticleListOfSubjectItemModel model) {
        ContentValues values = new ContentValues();
        values.put("subject_id", model.subject_id);
        values.put("blog_uid", model.blog_uid);
        values.put("user_nick", model.user_nick);
        values.put("article_id", model.article_id);
        values.put("article_title", model.article_title);
        values.put("article_desc", model.article_desc);
        values.put("article_pic", model.article_pic);
        values.put("article_pubdate", model.article_pubdate);
        values.put("is_read", model.is_read);
        return values;
    }

    /**
     * 从数据库中获取指定专题内指定"页数"的文章
     * 
     * @param subjectId
     *            专题id
     * @param page
     *            要获取的"页数"
     * @param pageSize
     *            文章分页时的单页文章数目
     * @return 该页的文章列表
     */
    public static List<ArticleListOfSubjectItemModel> queryArticlePage(String subjectId, int page,
            int pageSize) {
        // Page numbers start at 1: page 3 with pageSize 10 gives LIMIT 10 OFFSET 20, page 1 gives
        // OFFSET 0; there is no ORDER BY, so rows come in SQLite's default order.
        List<ArticleListOfSubjectItemModel> result = new ArrayList<ArticleListOfSubjectItemModel>();

        String sql = "SELECT * FROM " + getTableName(subjectId) + " LIMIT "
                + pageSize + " OFFSET " + (page - 1) * pageSize;
        Cursor cursor = getDefaultDatabase().rawQuery(sql, null);
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        Logger.debug(TAG, "page = " + page + " # pageSize = " + pageSize);
        // An empty table yields an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                ArticleListOfSubjectItemModel model = new ArticleListOfSubjectItemModel();
                model.subject_id = cursor.getString(cursor
                        .getColumnIndex("subject_id"));
                model.blog_uid = cursor.getString(cursor
                        .getColumnIndex("blog_uid"));
                model.user_nick = cursor.getString(cursor
                        .getColumnIndex("user_nick"));
                model.article_id = cursor.getString(cursor
                        .getColumnIndex("article_id"));
                model.article_title = cursor.getString(cursor
                        .getColumnIndex("article_title"));
                model.article_desc = cursor.getString(cursor
                        .getColumnIndex("article_desc"));
                model.article_pic = cursor.getString(cursor
                        .getColumnIndex("article_pic"));
                model.article_pubdate = cursor.getString(cursor
                        .getColumnIndex("article_pubdate"));
                model.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
                result.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * 从数据库中获取指定专题内全部文章的简要信息
     * 
     * @param subjectId
     *            专题id
     * @return 文章简要信息列表
     */
    public static List<ArticleSimpleInfoModel> queryArticleSummaries(String subjectId) {
        List<ArticleSimpleInfoModel> result = new ArrayList<ArticleSimpleInfoModel>();

        // Reads every row of the subject's table with no paging, keeping only the fields the
        // summary model holds.
        String sql = "SELECT * FROM " + getTableName(subjectId);
        Cursor cursor = getDefaultDatabase().rawQuery(sql, null);
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                ArticleSimpleInfoModel model = new ArticleSimpleInfoModel();
                model.blog_uid = cursor.getString(cursor
                        .getColumnIndex("blog_uid"));
                model.user_nick = cursor.getString(cursor
                        .getColumnIndex("user_nick"));
                model.article_id = cursor.getString(cursor
                        .getColumnIndex("article_id"));
                model.article_title = cursor.getString(cursor
                        .getColumnIndex("article_title"));
                model.article_desc = cursor.getString(cursor
                        .getColumnIndex("article_desc"));
                model.article_pic = cursor.getString(cursor
                        .getColumnIndex("article_pic"));
                result.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Overwrites every mapped column of the row whose article_id matches, including subject_id
     * taken from the model.
     */
    public static void updateArticle(ArticleListOfSubjectItemModel model, String subjectId,
            String articleId) {
        ContentValues values = toContentValues(model);
        getDefaultDatabase().update(getTableName(subjectId), values, "article_id=?",
                new String[] { articleId });
    }

    /**
     * Updates only the columns present in values for the matching article_id; like every method
     * here it goes through getTableName, so the table is created if missing.
     */
    public static void updateArticleValues(ContentValues values, String subjectId, String articleId) {
        getDefaultDatabase().update(getTableName(subjectId), values, "article_id=?",
                new String[] { articleId });
    }

    /**
     * 获取指定专题的表名（根据指定专题id生成专题对应的表名，表不存在时先建表）
     * 
     * @param subjectId
     * @return 专题对应的表名
     */
    private static String getTableName(String subjectId) {
        // The table name is derived from the subject id, so each subject has its own table,
        // created on demand with the matching schema.
        String tableName = ArticleListOfSubjectTable.getTableName(subjectId);
        if (!SinaReaderApp.getInstance().cacheManager.tableExists(tableName)) {
            SinaReaderApp.getInstance().cacheManager.execSql(ArticleListOfSubjectTable
                    .getCreateTableSql(subjectId));
        }
        return tableName;
    }

    /**
     * Broadcasts a result with "key" as the refresh flag and "data_list" as the articles; callers
     * pass flag 1 on completion paths and 2 on failure paths.
     */
    private static void notifyDataUpdate(boolean refresh, int flag,
            List<ArticleListOfSubjectItemModel> list) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("key", refresh);
        // A null list is replaced with an empty one, so listeners always receive a list.
        if (list == null) {
            list = new ArrayList<ArticleListOfSubjectItemModel>();
        }
        // Only a non-empty result clears the cached "Special_Article_List".
        if (list.size() > 0) {
            CommonUtils.clearArticleList("Special_Article_List");
        }
        // The cast requires the passed list to be an ArrayList.
        bundle.putParcelableArrayList("data_list", (ArrayList<ArticleListOfSubjectItemModel>) list);
        SinaReaderApp.getInstance().getEventBus()
                .sendWithBundle("article_list_of_subject_data_update_action", flag, bundle);
    }
}
