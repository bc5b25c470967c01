/*
 * Keeps an in-memory map of pinned bloggers, keyed by blog uid, which the constructor fills from
 * the my_suscribe_order table. addOrder and removeOrder change the table and the map together.
 * Each order_code is the pin time in milliseconds, so getOrderCode returns 0 for a blogger that is
 * not pinned.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.MySubscribeOrderModel;

import java.util.HashMap;
import java.util.Map;

public final class MySubscribeOrderStore extends DatabaseProvider {
    public Map<String, MySubscribeOrderModel> orders = new HashMap<String, MySubscribeOrderModel>();

    public MySubscribeOrderStore() {
        super();
        loadOrders();
    }

    private void loadOrders() {
        final String table = "my_suscribe_order";
        Cursor cursor = getUserDatabase().query(table, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                MySubscribeOrderModel item = new MySubscribeOrderModel();
                item.blog_uid = cursor.getString(cursor.getColumnIndex("uid"));
                item.user_nick = cursor.getString(cursor
                        .getColumnIndex("user_nick"));
                item.user_pic = cursor.getString(cursor
                        .getColumnIndex("user_pic"));
                item.order_code = cursor.getLong(cursor
                        .getColumnIndex("order_code"));

                // When several rows share a uid, the row read last replaces the earlier ones in
                // the map.
                orders.put(item.blog_uid, item);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Empty uids are ignored. Each call inserts a new row stamped with the current time and
     * replaces the map entry for that uid.
     */
    public void addOrder(String uid, String nick, String pic) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        MySubscribeOrderModel item = new MySubscribeOrderModel();
        item.blog_uid = uid;
        item.user_nick = nick;
        item.user_pic = pic;
        item.order_code = System.currentTimeMillis();

        SQLiteDatabase db = getUserDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", item.blog_uid);
        values.put("user_nick", item.user_nick);
        values.put("user_pic", item.user_pic);
        values.put("order_code", Long.valueOf(item.order_code));
        db.insert("my_suscribe_order", null, values);

        orders.put(uid, item);
    }

    public void removeOrder(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Deletes every row for the uid and then the map entry.
        getUserDatabase().delete("my_suscribe_order",
                "uid=?", new String[] { uid });
        orders.remove(uid);
    }

    public MySubscribeOrderModel getOrder(String uid) {
        return orders.get(uid);
    }

    /**
     * Returns 0 for an unknown uid, and callers treat 0 as not pinned.
     */
    public long getOrderCode(String uid) {
        MySubscribeOrderModel item = getOrder(uid);
        return item == null ? 0 : item.order_code;
    }
}
