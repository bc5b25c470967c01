/*
 * Fetches a subject's list of subscription sources from the server in pages of 10, caches them in
 * a per-subject SQLite table and broadcasts each outcome on the app event bus. loadPage starts a
 * request whose SubscribeListCallback hands the reply to replaceSubscribeList, which rewrites the
 * cached rows inside one transaction and then calls notifyUpdate. queryPage reads the cached rows
 * back page by page. The requestId and refreshing fields are shared between loadPage and the
 * callback, so only the reply to the latest request changes the cache or the loader's state. Every
 * table access first goes through ensureTable, which creates the subject's table on first use.
 */
package com.sina.sinareader.subject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Html;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.db.SubscribeListOfSubjectTable;
import com.sina.sinareader.common.model.SubscribeOfSubjectModel;
import com.sina.sinareader.common.model.json.DataSubscribeOfSubject;
import com.sina.sinareader.common.model.json.ListSubscribeOfSubject;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.StringCleaner;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectSubscribeLoader extends DatabaseProvider {
    
    private static final String LOG_TAG = SubjectSubscribeLoader.class.getSimpleName();
    /**
     * Id of the request still in flight; the callbacks ignore replies whose id differs from it and
     * set it back to -1 once a reply is handled.
     */
    private int requestId;
    /**
     * True while page 1 is being loaded; this value is also passed to the callback as recordTime.
     */
    private boolean refreshing;
    
    /**
     * Receives the server reply for one loadPage call and remembers the subject and whether the
     * reply is a first-page load.
     */
    public final class SubscribeListCallback implements RequestCallback {
        private String subjectId;
        
        private boolean recordTime;

        public SubscribeListCallback(String subjectId, boolean recordTime) {
            this.subjectId = subjectId;
            this.recordTime = recordTime;
        }
        
        @Override
        public void onComplete(int requestId, Object result) {
            IBaseModel model = (IBaseModel) result;
            // A reply to an older, cancelled request is dropped here, so it can neither change the
            // cache nor reset the fields.
            if (SubjectSubscribeLoader.this.requestId == requestId) {
                if (model instanceof DataSubscribeOfSubject) {
                    ListSubscribeOfSubject wapper = ((DataSubscribeOfSubject) model).getData();
                    List<SubscribeOfSubjectModel> list = wapper != null ? wapper.getList() : null;
                    replaceSubscribeList(list, subjectId, recordTime);
                } else if (model == null) {
                    // A null reply still sends a state-1 event with an empty list so listeners
                    // stop waiting; a reply of any other model type sends no event.
                    notifyUpdate(recordTime, 1, null);
                }
                SubjectSubscribeLoader.this.refreshing = false;
                SubjectSubscribeLoader.this.requestId = -1;
                // Only first-page loads record a time for the subject, so loading later pages
                // leaves the stored refresh time as it was.
                if (recordTime) {
                    SinaReaderApp.getInstance().settings.setRecordTime(subjectId, System.currentTimeMillis());
                }
            }
        }
        
        @Override
        public void onFailure(int requestId, RequestError error) {
            if (SubjectSubscribeLoader.this.requestId == requestId) {
                SubjectSubscribeLoader.this.refreshing = false;
                SubjectSubscribeLoader.this.requestId = -1;
                notifyUpdate(recordTime, 2, null);
            }
        }
    };
    
    /**
     * Load data from server.
     */
    public final int loadPage(String subjectId, int page) {
        // The previous request is cancelled first, so only one reply can be accepted. The refreshing
        // flag becomes the callback's recordTime.
        SinaReaderApp.getInstance().getRequestManager().cancelRequest(requestId);
        // Page 1 means the cached list may be replaced; later pages are appended to it.
        if (page == 1) {
            refreshing = true;
        } else {
            refreshing = false;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("subject_id", subjectId);
        data.put("page_num", String.valueOf(page));
        data.put("page_size", String.valueOf(10));
        requestId = SinaReaderApp.getInstance().getRequestManager().getSubjectSubscribes(data, new SubscribeListCallback(subjectId, refreshing));
        return requestId;
    }
    
    /**
     * Load data from cache.
     */
    public static List<SubscribeOfSubjectModel> queryPage(String subjectId, int page, int pageSize) {
        List<SubscribeOfSubjectModel> list = new ArrayList<SubscribeOfSubjectModel>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(ensureTable(subjectId));
        builder.append(" LIMIT ");
        builder.append(pageSize);
        builder.append(" OFFSET ");
        builder.append((page - 1) * pageSize);
        Cursor cursor = getDefaultDatabase().rawQuery(builder.toString(), null);
        Logger.debug(LOG_TAG, "cursor.getCount() = " + cursor.getCount());
        Logger.debug(LOG_TAG, "page = " + page + " # pageSize = " + pageSize);
        if (cursor.moveToFirst()) {
            do {
                SubscribeOfSubjectModel subscribe = new SubscribeOfSubjectModel();
                subscribe.subject_id = cursor.getString(cursor.getColumnIndex("subject_id"));
                subscribe.blog_uid = cursor.getString(cursor.getColumnIndex("blog_uid"));
                subscribe.user_nick = cursor.getString(cursor.getColumnIndex("user_nick"));
                subscribe.user_pic = cursor.getString(cursor.getColumnIndex("user_pic"));
                subscribe.user_desc = cursor.getString(cursor.getColumnIndex("user_desc"));
                subscribe.subscribe_count = cursor.getLong(cursor.getColumnIndex("subscribed_count"));
                subscribe.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
                // Sources the guest subscribe manager already holds get state 1, which the list
                // adapter draws as already subscribed.
                if (SinaReaderApp.getInstance().guestSubscribeManager.hasCachedSubscribe(subscribe.blog_uid)) {
                    subscribe.subscribe_state = 1;
                }
                list.add(subscribe);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }
    
    /**
     * Writes the given column values to the cached row of one blog_uid in the subject's table; no
     * row changes if that uid is not cached.
     */
    public static void updateSubscribed(ContentValues values, String subjectId, String blogUid) {
        getDefaultDatabase().update(ensureTable(subjectId), values, "blog_uid=?", new String[] {blogUid});
    }
    
    private static void replaceSubscribeList(List<SubscribeOfSubjectModel> list, String subjectId, boolean clearList) {
        // An empty or null reply sends a state-1 event with that list and leaves the table as it
        // is.
        if (list == null || list.size() == 0) {
            notifyUpdate(clearList, 1, list);
            return;
        }
        try {
            getDefaultDatabase().beginTransaction();
            // On a first-page load the table is emptied only when the reply's first item differs
            // from the first cached row.
            if (clearList) {
                SubscribeOfSubjectModel item = list.get(0);
                boolean needClear = needClear(subjectId, item);
                if (needClear) {
                    try {
                        String sql = "delete from " + ensureTable(subjectId);
                        getDefaultDatabase().execSQL(sql);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the first item matches, no rows are written, the finally block ends the
                    // transaction without marking it successful, and listeners get a state-1 event
                    // with an empty list.
                    notifyUpdate(clearList, 1, null);
                    return;
                }
            }
            for (SubscribeOfSubjectModel item : list) {
                // Names and descriptions are turned from HTML into plain text and stripped of line
                // breaks before storing, and the count goes through CommonUtils.addSuffixValue;
                // the same objects are later sent in the event.
                item.subscribe_count = CommonUtils.addSuffixValue(item.blog_uid, item.subscribe_count);
                item.subject_id = subjectId;
                item.user_desc = StringCleaner.stripLineBreaks(Html.fromHtml(item.user_desc)
                        .toString());
                item.user_nick = StringCleaner.stripLineBreaks(Html.fromHtml(item.user_nick)
                        .toString());
                ContentValues values = new ContentValues();
                values.put("subject_id", item.subject_id);
                values.put("blog_uid", item.blog_uid);
                values.put("user_nick", item.user_nick);
                values.put("user_pic", item.user_pic);
                values.put("user_desc", item.user_desc);
                values.put("subscribed_count", item.subscribe_count);
                values.put("is_read", item.is_read);
                getDefaultDatabase().insert(ensureTable(subjectId), null, values);
            }
            getDefaultDatabase().setTransactionSuccessful();
            notifyUpdate(clearList, 1, list);
        } catch (Exception e) {
            e.printStackTrace();
            notifyUpdate(clearList, 2, list);
        } finally {
            getDefaultDatabase().endTransaction();
        }
    }
    
    /**
     * Compares the reply's first item with the first cached row, read through queryPage(subjectId,
     * 1, 1); an empty table always needs clearing, and a null item never does.
     */
    private static boolean needClear(String subjectId, SubscribeOfSubjectModel item) {
        if (item == null) {
            return false;
        }
        boolean needClear = true;
            List<SubscribeOfSubjectModel> localList = SubjectSubscribeLoader.queryPage(subjectId, 1, 1);
            if (localList != null && localList.size() != 0) {
                // category_id is not stored in the subject's table: compare the row on the rest.
                localList.get(0).category_id = item.category_id;
                // The result depends on the model's equals method.
                needClear = !item.equals(localList.get(0));
            }
        return needClear;
    }
    
    /**
     * Every query, update and insert calls this first, so callers never need to create the
     * subject's table themselves.
     */
    private static String ensureTable(String subjectId) {
        String tableName = SubscribeListOfSubjectTable.getTableName(subjectId);
        if (!SinaReaderApp.getInstance().cacheManager.tableExists(tableName)) {
            SinaReaderApp.getInstance().cacheManager.execSql(SubscribeListOfSubjectTable.getCreateTableSql(subjectId));
        }
        return tableName;
    }
    
    /**
     * Broadcasts one update event: "key" carries whether the list came from a first-page load, and
     * "data_list" carries the rows, with null turned into an empty list.
     */
    private static void notifyUpdate(boolean clearList, int state, List<SubscribeOfSubjectModel> list) {
        Bundle data = new Bundle();
        data.putBoolean("key", clearList);
        List<SubscribeOfSubjectModel> dataList = list == null ? new ArrayList<SubscribeOfSubjectModel>() : list;
        // The shared "Special_Article_List" article list is cleared only when there are rows to
        // send.
        if (dataList.size() > 0) {
            CommonUtils.clearArticleList("Special_Article_List");
        }
        data.putParcelableArrayList("data_list", (ArrayList<SubscribeOfSubjectModel>) dataList);
        SinaReaderApp.getInstance().getEventBus().sendWithBundle("subscribe_list_of_subject_data_update_action", state, data);
    }
}
