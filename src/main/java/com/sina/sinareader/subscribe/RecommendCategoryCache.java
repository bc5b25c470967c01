/*
 * Fetches the recommended subscription categories from the network, replaces the rows of
 * recommend_suscribe_category with them and announces the outcome on the app event bus under
 * get_recommend_subscribe_category_action. fetchRecommendCategories cancels the previous request
 * and registers a RecommendCategoryHandler. The handler acts only on the response whose id matches
 * the latest request, and passes a successful list to saveCategories, which rewrites the table in
 * one transaction and posts the result. The readers rebuild models from rows, splitting the stored
 * comma-joined blog uid string back into a list.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;
import com.sina.sinareader.common.model.json.DataRecommendSubscribeCategory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.List;

public class RecommendCategoryCache extends DatabaseProvider {
	public static final String TAG = RecommendCategoryCache.class.getSimpleName();
	/**
	 * Id of the latest request, reset to -1 once its response is handled; both handler callbacks
	 * compare against it so that answers to replaced requests are ignored.
	 */
	private int requestId = -1;
	/**
	 * Ids of started requests that have not been answered or replaced yet; entries are added in
	 * fetchRecommendCategories and removed by either handler callback.
	 */
	private volatile SparseBooleanArray pendingRequests = new SparseBooleanArray();
	/**
	 * While true, a failure of the current request starts one new fetch instead of posting; both a
	 * retry and a matching success set it back to false.
	 */
	public boolean loading = false;
	
	public interface Callback {
    }

	/**
	 * Cancels the outstanding request before starting a new one, so only the newest request's
	 * response is acted on; the old id leaves pendingRequests, and the new id is stored and
	 * returned for the caller to track.
	 */
	public final int fetchRecommendCategories(Callback c) {
		int oldRequestId = requestId;
		SinaReaderApp.getInstance().getRequestManager().cancelRequest(requestId);
		pendingRequests.delete(oldRequestId);		
        requestId = SinaReaderApp.getInstance().getRequestManager().getRecommendCategories(new RecommendCategoryHandler(c));
        pendingRequests.put(requestId, true);
        return requestId;
	}
	 
	/**
	 * Keeps the caller's Callback only so that a retry in onFailure can pass it on to the next
	 * fetch.
	 */
	public final class RecommendCategoryHandler implements RequestCallback {
		private Callback callback;
		
		public RecommendCategoryHandler(Callback c) {
			callback = c;
		}
		
		@Override
		public final void onFailure(int requestId, RequestError error) {
			// A stale failure skips all handling but its id is still removed from pendingRequests
			// below.
			if (RecommendCategoryCache.this.requestId == requestId) {
				RecommendCategoryCache.this.requestId = -1;
                if (loading) {
                	 // retry once while a load is still wanted
                	 fetchRecommendCategories(callback);
                	 // By now the fetch above has replaced requestId with the retry's id; because
                	 // loading is false afterwards, a failure of that retry posts code 2 rather
                	 // than retrying again.
                	 loading = false;
				} else {
					// Stores the failed id on the application instance, then posts code 2 with no
					// list.
					SinaReaderApp.getInstance().requestId = requestId;
					postResult(2, null);
				}
            }
            pendingRequests.delete(requestId);
		}

		@Override
		public final void onComplete(int requestId, Object response) {
			IBaseModel data = (IBaseModel) response;
			
            if (RecommendCategoryCache.this.requestId == requestId) {
                RecommendCategoryCache.this.requestId = -1;
                // A response of any other type is dropped without saving or posting, though
                // requestId is still reset.
                if (data instanceof DataRecommendSubscribeCategory) {
                	List<RecommendSubscribeCategoryModel> categories = ((DataRecommendSubscribeCategory) data).getData();
                	saveCategories(categories);
                }
                loading = false;
            }
            pendingRequests.delete(requestId);			
		}
	}
	
	/**
	 * A null or empty list returns without touching the table or posting, so the stored rows stay.
	 * Delete and inserts share one transaction; endTransaction in finally rolls back unless
	 * setTransactionSuccessful was reached, keeping the old rows after a failed insert.
	 */
	private synchronized void saveCategories(List<RecommendSubscribeCategoryModel> categories) {
        if (categories == null || categories.size() == 0) return;
        
        try {
            getDefaultDatabase().beginTransaction();
            getDefaultDatabase().execSQL("delete from recommend_suscribe_category");
	        for (RecommendSubscribeCategoryModel c : categories) {
	            ContentValues values = new ContentValues();
	            values.put("class_id", c.class_id);
	            values.put("class_name", c.class_name);
	            values.put("is_selected", c.is_selected);
	            StringBuilder builder = new StringBuilder();
	            // A null uid list is replaced on the caller's model itself, not on a copy.
	            if (c.blog_uid == null) {
	            	c.blog_uid = new ArrayList<String>();
				}
	            for (String uid : c.blog_uid){
	            	 builder.append(uid).append(",");
	            }
	            // For uids ["a","b"] the builder holds "a,b," and the substring drops the trailing
	            // comma, storing "a,b"; an empty list stores "".
	            String uids = "";
	            if (builder.length() > 0) {
	            	uids = builder.substring(0, builder.length() - 1);
	            }
	            values.put("blog_uid_list", uids);
	            getDefaultDatabase().insert("recommend_suscribe_category", null, values);
	        }
	        getDefaultDatabase().setTransactionSuccessful();
	        postResult(1, categories);
        } catch (Exception e) {
            e.printStackTrace();
            postResult(2, categories);
        } finally {
            getDefaultDatabase().endTransaction();
        }
    }
	
    /**
     * Reverses the join in saveCategories: "a,b" becomes ["a","b"], and a null or empty column
     * leaves an empty list rather than null.
     */
    private static RecommendSubscribeCategoryModel readCategory(Cursor cursor) {
    	RecommendSubscribeCategoryModel category = new RecommendSubscribeCategoryModel();
    	category.blog_uid = new ArrayList<String>();
        category.class_id = cursor.getString(cursor.getColumnIndex("class_id"));
        category.class_name = cursor.getString(cursor.getColumnIndex("class_name"));
        category.is_selected = cursor.getInt(cursor.getColumnIndex("is_selected"));
        String uids =  cursor.getString(cursor.getColumnIndex("blog_uid_list"));
        if (!TextUtils.isEmpty(uids)) {
			String[] array = uids.split(",");
			if (array != null) {
				for(int i = 0; i < array.length; ++i) {
					String uid = array[i];
					category.blog_uid.add(uid);
				}
			}
			
		} 
        
        return category;
    }
	
    /**
     * Returns every row in query order, or an empty list for an empty table; the count is logged
     * before the cursor is closed.
     */
    public final synchronized List<RecommendSubscribeCategoryModel> getAllCategories() {
        List<RecommendSubscribeCategoryModel> categories = new ArrayList<RecommendSubscribeCategoryModel>();
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM recommend_suscribe_category", null);
        if (c.moveToFirst()) {
            do {
                categories.add(readCategory(c));
            } while (c.moveToNext());
        }
        Logger.debug(TAG, "cursor.getCount() = " + c.getCount());
        c.close();
        return categories;
    }
    
    /**
     * Same as getAllCategories but keeps only rows whose is_selected column is 1.
     */
    public final synchronized List<RecommendSubscribeCategoryModel> getSelectedCategories() {
        List<RecommendSubscribeCategoryModel> categories = new ArrayList<RecommendSubscribeCategoryModel>();
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM recommend_suscribe_category WHERE is_selected=1", null);
        if (c.moveToFirst()) {
            do {
                categories.add(readCategory(c));
            } while (c.moveToNext());
        }
        Logger.debug(TAG, "cursor.getCount() = " + c.getCount());
        c.close();
        return categories;
    }
    
    /**
     * The list goes into the bundle under data_list and is null when a failed request is reported.
     */
    private static void postResult(int result, List<RecommendSubscribeCategoryModel> categories) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data_list", (ArrayList<RecommendSubscribeCategoryModel>) categories);
        SinaReaderApp.getInstance().getEventBus().sendWithBundle("get_recommend_subscribe_category_action", result, bundle);
    }
    
    /**
     * Runs a full query only to count rows; it is static and not synchronized with the save.
     */
    public static boolean hasCategories() {
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM recommend_suscribe_category", null);
        int count = c.getCount();
        c.close();
        return count > 0;
    }
    
    /**
     * A null values object skips the update; every row whose class_id equals the given id is
     * changed.
     */
    public static void updateCategory(ContentValues value, String categoryid){
    	if (value != null) {	    		
    		getDefaultDatabase().update("recommend_suscribe_category", value, "class_id=?", new String[]{categoryid});
		}
    }
}
