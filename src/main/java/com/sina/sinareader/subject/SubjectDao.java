/*
 * Loads pages of the subject list from the server, caches subjects in the subject table and their
 * articles in subject_item, and reads them back. loadPage cancels any pending request and starts
 * one whose SubjectCallback, on page 1, replaces both tables when the first subject differs from
 * the stored one, then broadcasts the result on the event bus. querySubjects reads a page and
 * fills each subject's items through querySubjectItems, and both fall back to a default database
 * opened by DefaultDbFactory when the local one has no rows. The fallbackDb field is shared by
 * those two methods and is closed and set to null before each returns.
 */
package com.sina.sinareader.subject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.StringCleaner;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.database.DefaultDbFactory;
import com.sina.sinareader.common.model.SubjectItemModel;
import com.sina.sinareader.common.model.SubjectModel;
import com.sina.sinareader.common.model.json.DataSubject;
import com.sina.sinareader.common.model.json.ListSubject;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 专题来源的数据层。数据请求等
 */
public class SubjectDao extends DatabaseProvider {
    private static final String TAG = SubjectDao.class.getSimpleName();

    /**
     * Handle to the default database opened only for a fallback read; shared by the two query
     * methods and closed and nulled before each of them returns.
     */
    private SQLiteDatabase fallbackDb;

    /**
     * Id of the latest request, or -1 once its callback has run; replies with any other id are
     * ignored.
     */
    private int requestId;

    /**
     * Set on a page-1 load and cleared when the matching reply arrives; callbacks keep their own
     * copy.
     */
    private boolean refreshing;

    /**
     * Sends "subject_data_update_action" with "key" as the refresh flag and "data_list" as the
     * subjects; unlike the article variant, a null list goes into the bundle as null, and a
     * non-null one must be an ArrayList for the cast.
     */
    private static void notifyDataUpdate(boolean refresh, int flag, List<SubjectModel> list) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("key", refresh);
        bundle.putParcelableArrayList("data_list", (ArrayList<SubjectModel>) list);
        SinaReaderApp.getInstance().getEventBus()
                .sendWithBundle("subject_data_update_action", flag, bundle);
    }

    public final int loadPage(int page) {
        // Cancelling first makes a new load supersede the previous one.
        SinaReaderApp.getInstance().getRequestManager()
                .cancelRequest(requestId);

        // Page 1 is a refresh, which may replace the cached tables and records the subject refresh
        // time.
        if (page == 1) {
            refreshing = true;
        } else {
            refreshing = false;
        }
        // 开始异步请求专题列表
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page_num", String.valueOf(page));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        // The callback captures the refresh flag now, so its reply is handled as part of the load
        // that created it.
        requestId = SinaReaderApp.getInstance().getRequestManager()
                .getSubjectList(params, new SubjectCallback(refreshing));

        return requestId;
    }

    /**
     * Processes one subject-list reply; its refreshing field shadows the outer one.
     */
    public final class SubjectCallback implements RequestCallback {

        private boolean refreshing;

        public SubjectCallback(boolean refreshing) {
            super();
            this.refreshing = refreshing;
        }

        @Override
        public final void onComplete(int id, Object result) {
            IBaseModel baseRequestModel = (IBaseModel) result;

            // Only the reply for the latest request is processed.
            if (requestId == id) {

                // A reply of another model type sends no notification but still resets the request
                // state below.
                if (baseRequestModel instanceof DataSubject) {
                    DataSubject dataSubject = (DataSubject) baseRequestModel;
                    List<SubjectModel> listSubject = null;
                    ListSubject listSubject_ = dataSubject.getData();
                    if (listSubject_ != null) {
                        listSubject = listSubject_.getList();
                    }

                    boolean writeToDb = false;
                    // Missing or empty subject lists skip the database and are reported with flag
                    // 1.
                    if (listSubject != null && listSubject.size() != 0) {
                        // 更新数据库
                        try {
                            // 开始事务
                            getDefaultDatabase().beginTransaction();

                            // 删除数据库原有数据
                            if (refreshing) {
                                // On refresh, the first fetched subject is compared with the first
                                // stored row built by readSubject; an empty table or a different
                                // subject forces a full replace, and an equal one leaves the cache
                                // untouched.
                                boolean needUpdate = false;
                                SubjectModel firstSubjectInList = listSubject
                                        .get(0);
                                if (firstSubjectInList == null) {
                                    needUpdate = false;
                                } else {
                                    SubjectModel firstSubjectInDb = null;
                                    // Reads one stored subject (LIMIT 1 OFFSET 0) in SQLite's
                                    // default order.
                                    Cursor cursor = getDefaultDatabase().rawQuery(
                                            "SELECT * FROM subject LIMIT 1 OFFSET 0", null);
                                    if (cursor.moveToFirst()) {
                                        firstSubjectInDb = readSubject(cursor);
                                    }
                                    cursor.close();
                                    if (firstSubjectInDb != null
                                            && firstSubjectInList.equals(firstSubjectInDb)) {
                                        needUpdate = false;
                                    } else {
                                        needUpdate = true;
                                    }
                                }
                                if (needUpdate) {
                                    try {
                                        // Both tables are cleared together, so no items stay
                                        // behind for subjects no longer listed; an SQL failure is
                                        // only logged and the inserts still run.
                                        getDefaultDatabase().execSQL(
                                                "delete from subject");
                                        getDefaultDatabase().execSQL(
                                                "delete from subject_item");
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    writeToDb = true;
                                } else {
                                    // Unchanged first subject: listeners get flag 1 with a null
                                    // list and nothing is committed.
                                    notifyDataUpdate(refreshing,
                                            1, null);
                                }
                            } else {
                                // Pages after the first are appended without comparison.
                                writeToDb = true;
                            }

                            if (writeToDb) {
                                // Each subject's items are inserted before the subject row itself,
                                // all in the same transaction.
                                for (SubjectModel subjectModel : listSubject) {
                                    // 文章入库
                                    for (SubjectItemModel subjectItemModel : subjectModel
                                            .getItems()) {
                                        // Items take the parent's subject_id so querySubjectItems
                                        // can later find them by subject.
                                        subjectItemModel.setSubject_id(subjectModel
                                                .subject_id);
                                        // The item description is turned from HTML into plain text
                                        // without line breaks, with null becoming empty; the
                                        // item's title is stored unchanged.
                                        String articleDesc = subjectItemModel.article_desc == null ? ""
                                                : subjectItemModel.article_desc;
                                        Spanned spn = Html
                                                .fromHtml(articleDesc);
                                        articleDesc = spn.toString();
                                        subjectItemModel.article_desc = StringCleaner
                                                .stripLineBreaks(articleDesc);
                                        ContentValues values = new ContentValues();
                                        values.put("subject_id",
                                                subjectItemModel.subject_id);
                                        // The blog uid is stored in column "uid", which
                                        // querySubjectItems reads back into blog_uid.
                                        values.put("uid",
                                                subjectItemModel.blog_uid);
                                        values.put("article_id",
                                                subjectItemModel.article_id);
                                        values.put("article_title",
                                                subjectItemModel.article_title);
                                        values.put("article_desc",
                                                subjectItemModel.article_desc);
                                        values.put("article_pic",
                                                subjectItemModel.article_pic);
                                        values.put("is_read",
                                                subjectItemModel.is_read);
                                        getDefaultDatabase().insert("subject_item",
                                                null, values);
                                    }

                                    // 专题入库
                                    String subjectTitle = subjectModel.subject_title == null ? ""
                                            : subjectModel.subject_title;
                                    // Subject title and description get the same HTML-to-text and
                                    // line-break cleanup; the models are changed in place, so the
                                    // broadcast list carries the cleaned text.
                                    Spanned spn = Html.fromHtml(subjectTitle);
                                    subjectTitle = spn.toString();
                                    subjectTitle = StringCleaner
                                            .stripLineBreaks(subjectTitle);
                                    subjectModel.subject_title = subjectTitle;
                                    String subjectDesc = subjectModel.subject_desc == null ? ""
                                            : subjectModel.subject_desc;
                                    spn = Html.fromHtml(subjectDesc);
                                    subjectDesc = spn.toString();
                                    subjectDesc = StringCleaner
                                            .stripLineBreaks(subjectDesc);
                                    subjectModel.subject_desc = subjectDesc;
                                    // These columns match the ones readSubject reads back.
                                    ContentValues valuesSubject = new ContentValues();
                                    valuesSubject.put("subject_id",
                                            subjectModel.subject_id);
                                    valuesSubject.put("subject_title",
                                            subjectModel.subject_title);
                                    valuesSubject.put("subject_desc",
                                            subjectModel.subject_desc);
                                    valuesSubject.put("subject_pic",
                                            subjectModel.subject_pic);
                                    valuesSubject.put("subject_type",
                                            subjectModel.subject_type);
                                    valuesSubject.put("is_read",
                                            subjectModel.is_read);
                                    getDefaultDatabase().insert("subject",
                                            null, valuesSubject);
                                }

                                // Marked successful only after every subject and item is inserted;
                                // any exception before this rolls all of them back.
                                getDefaultDatabase().setTransactionSuccessful();
                                notifyDataUpdate(refreshing,
                                        1, listSubject);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Exceptions report flag 2 with the fetched list, and endTransaction
                            // always runs.
                            notifyDataUpdate(refreshing,
                                    2, listSubject);
                        } finally {
                            getDefaultDatabase().endTransaction();
                        }
                    } else {
                        notifyDataUpdate(refreshing,
                                1, listSubject);
                    }
                } else if (baseRequestModel == null) {
                    // A null reply is reported as flag 1 with a null list.
                    notifyDataUpdate(refreshing, 1,
                            null);
                }

                // Request state is reset after every matched reply, whatever branch ran.
                SubjectDao.this.refreshing = false;
                requestId = -1;
                // The refresh time is saved whenever a page-1 reply matches, even if the cache was
                // kept.
                if (refreshing) {
                    SinaReaderApp.getInstance().settings.setSubjectTimestamp(System
                            .currentTimeMillis());
                }
            }
        }

        @Override
        public final void onFailure(int id, RequestError error) {
            // Only the current request's failure is reported, with flag 2 and a null list.
            if (requestId == id) {
                SubjectDao.this.refreshing = false;
                requestId = -1;
                notifyDataUpdate(refreshing, 2, null);
            }
        }
    }

    /**
     * Builds a subject from the cursor's current row; its items are not filled here.
     */
    private static SubjectModel readSubject(Cursor cursor) {
        SubjectModel model = new SubjectModel();
        model.subject_id = cursor.getString(cursor.getColumnIndex("subject_id"));
        model.subject_title = cursor.getString(cursor
                .getColumnIndex("subject_title"));
        model.subject_desc = cursor.getString(cursor
                .getColumnIndex("subject_desc"));
        model.subject_pic = cursor.getString(cursor.getColumnIndex("subject_pic"));
        model.subject_type = cursor.getInt(cursor
                .getColumnIndex("subject_type"));
        model.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
        return model;
    }

    /**
     * 一页检索10条
     */
    private static final int PAGE_SIZE = 10;

    /**
     * 从数据库中取指定页面的专题数据。（一页10条，pageNum为待返回数据的页码，从1开始）
     * 
     * @param pageNum
     *            页码
     * @return 该页的专题列表
     */
    public final List<SubjectModel> querySubjects(int pageNum) {
        List<SubjectModel> result = new ArrayList<SubjectModel>();

        // Page numbers start at 1: pageNum 2 gives LIMIT 10 OFFSET 10.
        String sql = "SELECT * FROM " + "subject" + " LIMIT "
                + PAGE_SIZE + " OFFSET " + (pageNum - 1) * PAGE_SIZE;
        Cursor cursor = getDefaultDatabase().rawQuery(sql, null);
        // 本地首页无数据时改从默认数据库读取
        if (pageNum == 1 && cursor.getCount() == 0) {
            // When the first local page is empty, the same query runs against a freshly opened
            // default database; later pages never fall back.
            cursor.close();
            if (fallbackDb != null) {
                fallbackDb.close();
                fallbackDb = null;
            }
            fallbackDb = DefaultDbFactory.openDefaultDatabase();
            cursor = fallbackDb.rawQuery(sql, null);
        }
        if (cursor.moveToFirst()) {
            do {
                SubjectModel sm = readSubject(cursor);

                // Each subject's items come from a separate query, which may fall back itself and
                // closes fallbackDb before it returns.
                sm.items = querySubjectItems(sm.subject_id);

                result.add(sm);
            } while (cursor.moveToNext());
        }
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        Logger.debug(TAG, "page = " + pageNum + " # pageSize = " + PAGE_SIZE);
        cursor.close();
        // Closes the fallback handle so no extra database stays open after the call.
        if (fallbackDb != null) {
            fallbackDb.close();
            fallbackDb = null;
        }
        return result;
    }

    /**
     * 取指定专题下的条目
     * 
     * @param subjectId
     * @return 专题下的条目列表
     */
    private List<SubjectItemModel> querySubjectItems(String subjectId) {
        List<SubjectItemModel> result = new ArrayList<SubjectItemModel>();

        // Reads all items of one subject from the local table.
        Cursor cursor = getDefaultDatabase().query("subject_item", null,
                "subject_id=?", new String[] { subjectId }, null, null, null);
        // No local items: any open fallback handle is closed and a new one is opened for the same
        // query.
        if (cursor.getCount() == 0) {
            cursor.close();
            if (fallbackDb != null) {
                fallbackDb.close();
                fallbackDb = null;
            }

            if (fallbackDb == null) {
                fallbackDb = DefaultDbFactory.openDefaultDatabase();
            }

            cursor = fallbackDb.query("subject_item", null,
                    "subject_id=?", new String[] { subjectId }, null, null,
                    null);
        }
        if (cursor.moveToFirst()) {
            do {
                SubjectItemModel model = new SubjectItemModel();
                // Column "uid" maps back to blog_uid, matching how the callback wrote it.
                model.blog_uid = cursor.getString(cursor
                        .getColumnIndex("uid"));
                model.subject_id = cursor.getString(cursor
                        .getColumnIndex("subject_id"));
                model.article_id = cursor.getString(cursor
                        .getColumnIndex("article_id"));
                model.article_title = cursor.getString(cursor
                        .getColumnIndex("article_title"));
                model.article_desc = cursor.getString(cursor
                        .getColumnIndex("article_desc"));
                model.article_pic = cursor.getString(cursor
                        .getColumnIndex("article_pic"));
                model.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));

                result.add(model);
            } while (cursor.moveToNext());

        }
        Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
        cursor.close();
        // The fallback handle is closed and nulled before returning, whether or not it was used.
        if (fallbackDb != null) {
            fallbackDb.close();
            fallbackDb = null;
        }
        return result;
    }
}
