/*
 * Downloads the subscription categories, merges them with the stored ones to decide which carry an
 * update mark, rewrites suscribe_category and posts the outcome on the event bus under
 * subscribe_category_update_action. requestCategories cancels the previous request, and the
 * handler acts only on the response for the latest id, passing its list to saveCategories. Static
 * helpers convert models to and from rows and let other code count rows, insert rows, or update
 * rows by category_id.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.SubscribeCategoryModel;
import com.sina.sinareader.common.model.json.DataSubscribeCategory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeCategoryCache extends DatabaseProvider {
	public static final String TAG = SubscribeCategoryCache.class.getSimpleName();
	/**
	 * Id of the latest request, reset to -1 once its response is handled; older responses fail the
	 * id comparison and are ignored.
	 */
	private int requestId = -1;
	
	/**
	 * 请求订阅分类数据
	 */
	public final int requestCategories() {
		// Cancels any earlier request so that only the new handler's id matches requestId.
		SinaReaderApp.getInstance().getRequestManager().cancelRequest(requestId);
        requestId = SinaReaderApp.getInstance().getRequestManager().getSubscribeCategories(new SubscribeCategoryHandler());
        return requestId;
	}
	 
	public final class SubscribeCategoryHandler implements RequestCallback {
		
		public SubscribeCategoryHandler() {
		}
		
		@Override
		public final void onFailure(int requestId, RequestError error) {
			// Only a failure of the current request posts code 2 with a null list; stale failures
			// do nothing.
			if (SubscribeCategoryCache.this.requestId == requestId) {
				SubscribeCategoryCache.this.requestId = -1;
				postResult(2, null);
            }
		}

		@Override
		public final void onComplete(int requestId, Object response) {
			IBaseModel data = (IBaseModel) response;
			
            if (SubscribeCategoryCache.this.requestId == requestId) {
                // A response of another type is dropped without posting anything.
                if (data instanceof DataSubscribeCategory) {
                	List<SubscribeCategoryModel> categories = ((DataSubscribeCategory) data).getData();
                	saveCategories(categories);
                }
                SubscribeCategoryCache.this.requestId = -1;
            }
		}
	}
	 
	/**
	 * 更新文章category分类信息到数据库中
	 */
	private synchronized void saveCategories(List<SubscribeCategoryModel> categories) {
        // A null or empty list returns without posting, leaving the stored rows in place.
        if (categories == null || categories.size() == 0) return;
        
        try {
            getDefaultDatabase().beginTransaction();
            // The old rows are read before the delete, inside the same transaction, because their
            // times and flags are the baseline for the new list; the map is keyed by category_id.
            Map<String, SubscribeCategoryModel> cacheList = getCategoryMap();
            getDefaultDatabase().execSQL("delete from suscribe_category");
	        for (SubscribeCategoryModel c : categories) {
	        	SubscribeCategoryModel cacheCategory = cacheList.get(c.category_id);
	        	// lastmodifytime is parsed as a long with null treated as 0; a non-numeric string
	        	// throws NumberFormatException, which the catch turns into a rollback and code 2.
	        	long cacheTime = cacheCategory == null ? 0 : 
	        		Long.valueOf(cacheCategory.lastmodifytime == null ? "0": cacheCategory.lastmodifytime);
	        	// New categories, or stored time 0, get isUpdate 0. With a stored time of 100, an
	        	// incoming 150 sets 1, while 100 or 90 keeps the stored flag, so an earlier mark
	        	// survives until the row is updated with 0.
	        	if (cacheTime <= 0) {
	        		c.isUpdate = 0;
				} else {
					long time = c == null ? 0 : Long.valueOf(c.lastmodifytime == null ? "0": c.lastmodifytime);
					if (time > cacheTime) {
						c.isUpdate = 1;
					} else {
						c.isUpdate = cacheCategory.isUpdate;
					}
				}
	            insertCategory(toContentValues(c));
	        }
	        // Commits; if this is not reached, endTransaction in finally rolls back and the old
	        // rows return.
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
	  * Maps model fields to column names, so the model's isUpdate is written to is_update.
	  */
	 public static ContentValues toContentValues(SubscribeCategoryModel category) {
        ContentValues values = new ContentValues();
        values.put("category_id", category.category_id);
        values.put("category_name", category.category_name);
        values.put("new_count", category.new_count);
        values.put("is_update", category.isUpdate);
        values.put("lastmodifytime", category.lastmodifytime);
        
        return values;
    }
	 
	/**
	 * Inverse of toContentValues; the cursor must already be positioned on a row.
	 */
	public static SubscribeCategoryModel readCategory(Cursor cursor) {
		SubscribeCategoryModel category = new SubscribeCategoryModel();
        category.category_id = cursor.getString(cursor.getColumnIndex("category_id"));
        category.category_name = cursor.getString(cursor.getColumnIndex("category_name"));
        category.new_count = cursor.getInt(cursor.getColumnIndex("new_count"));
        category.isUpdate = cursor.getInt(cursor.getColumnIndex("is_update"));
        category.lastmodifytime =  cursor.getString(cursor.getColumnIndex("lastmodifytime"));
        return category;
    }
    
    /**
     * A null cursor yields 0 rather than an exception.
     */
    public static int countCategories() {
    	int count = 0;
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM suscribe_category", null);
        if (c != null) {			
        	count = c.getCount();
        	c.close();
		}
        return count;
    }
    
    /**
     * 从数据库中获取订阅分类信息
     */
    public final synchronized List<SubscribeCategoryModel> getAllCategories() {
    	// Rows come back in query order, and an empty table gives an empty list.
    	List<SubscribeCategoryModel> categories = new ArrayList<SubscribeCategoryModel>();
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM suscribe_category", null);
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
     * 从数据库中获取订阅分类信息map
     */
    private synchronized Map<String, SubscribeCategoryModel> getCategoryMap() {
    	// If two rows share a category_id, the later row replaces the earlier one in the map.
    	Map<String, SubscribeCategoryModel> categories = new HashMap<String, SubscribeCategoryModel>();
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM suscribe_category", null);
        if (c.moveToFirst()) {
            do {
            	SubscribeCategoryModel category = readCategory(c);
            	categories.put(category.category_id, category);
            } while (c.moveToNext());
        }
        Logger.debug(TAG, "cursor.getCount() = " + c.getCount());
        c.close();
        return categories;
    }
    
    /**
     * A plain insert with no conflict handling; saveCategories clears the table first.
     */
    public static void insertCategory(ContentValues value) {
		getDefaultDatabase().insert("suscribe_category", null, value);
    }
    
    /**
     * 发送广播
     */
    private static void postResult(int result, List<SubscribeCategoryModel> categories) {
        // The list goes into the bundle under data_list and is null for a failed request.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data_list", (ArrayList<SubscribeCategoryModel>) categories);
        SinaReaderApp.getInstance().getEventBus().sendWithBundle("subscribe_category_update_action", result, bundle);
    }
    
    /**
     * 是否缓存有订阅的category数据
     */
    public static boolean hasCachedCategories() {
        // Runs a full query only to count rows; this static method is not synchronized with the
        // save.
        Cursor c = getDefaultDatabase().rawQuery("SELECT * FROM suscribe_category", null);
        int count = c.getCount();
        c.close();
        return count > 0;
    }
    
    /**
     * A null model skips the update; otherwise all five columns are overwritten from the model on
     * every row matching the given id.
     */
    public static void updateCategory(SubscribeCategoryModel category, String categoryid){
    	if (category != null) {    	
    		getDefaultDatabase().update("suscribe_category", toContentValues(category), "category_id=?", new String[]{categoryid});
		}
    }
}
