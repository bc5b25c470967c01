/*
 * Stores HTTP cookies per uid in the cookie table of the writable cache database and rebuilds them
 * as client cookies. saveCookies replaces each cookie by uid and name inside one transaction.
 * getCookies reads every row for a uid back into BasicClientCookie objects, keeping name, value,
 * comment, domain, expiry, path, secure flag and version. One lazily created instance is shared
 * through getInstance.
 */
package com.sina.sinareader.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieDBManager {

    private static CookieDBManager instance;

    private SQLiteDatabase database;

    public CookieDBManager() {
        database = SinaReaderApp.getInstance().cacheManager.getWritableDb();
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static CookieDBManager getInstance() {
        if(instance == null) {
            instance = new CookieDBManager();
        }
        return instance;
    }

    /**
     * Returns an empty list when the uid has no rows, because the loop checks isAfterLast before
     * reading anything.
     */
    public List<Cookie> getCookies(String uid) {
        List<Cookie> cookieList = new ArrayList<Cookie>();
        Cursor c = database.query("cookie", null, "uid=?", new String[] {uid}, null, null, null);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            String name = c.getString(c.getColumnIndex("name"));
            String value = c.getString(c.getColumnIndex("value"));
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            String comment = c.getString(c.getColumnIndex("comment"));
            cookie.setComment(comment);
            String domain = c.getString(c.getColumnIndex("domain"));
            cookie.setDomain(domain);
            long expiryDateInt = c.getLong(c.getColumnIndex("expiry_date"));
            // A zero value means no expiry was stored, so the cookie keeps no expiry date; a
            // non-zero millisecond value becomes that Date.
            if(expiryDateInt != 0) {
                Date date = new Date(expiryDateInt);
                cookie.setExpiryDate(date);
            }
            String path = c.getString(c.getColumnIndex("path"));
            cookie.setPath(path);
            int secureInt = c.getInt(c.getColumnIndex("secure"));
            // Only 1 reads as secure; any other value reads as false.
            cookie.setSecure(secureInt == 1 ? true : false);
            int version = c.getInt(c.getColumnIndex("version"));
            cookie.setVersion(version);

            cookieList.add(cookie);
            c.moveToNext();
        }

        c.close();

        return cookieList;
    }

    /**
     * A null array writes nothing, and null entries in the array are skipped.
     */
    public void saveCookies(String uid, Cookie[] cookies) {
        if(cookies != null) {
            database.beginTransaction();
            for(Cookie cookie : cookies) {
                // 只记录cookie名，不记录其值
                Logger.debug("CookieDBManager", "saveCookie:" + (cookie != null ? cookie.getName() : null));
                if(cookie != null) {
                    //首先删除旧的cookie
                    String whereClause = "uid = ? and name = ? ";
                    String[] whereArgs = new String[] {uid, cookie.getName()};
                    // Deleting by uid and name first keeps one row per cookie name per uid; saving
                    // a cookie named a twice leaves a single row holding the newer value.
                    database.delete("cookie", whereClause, whereArgs);

                    //插入新的cookie
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("value", cookie.getValue());
                    values.put("name", cookie.getName());
                    values.put("comment", cookie.getComment());
                    values.put("domain", cookie.getDomain());
                    // Without an expiry the column stays null, which getLong reads as 0, so
                    // getCookies leaves the expiry unset.
                    if(cookie.getExpiryDate() != null) {
                        values.put("expiry_date", cookie.getExpiryDate().getTime());
                    }
                    values.put("path", cookie.getPath());
                    values.put("secure", cookie.isSecure() ? 1 : 0);
                    values.put("version", cookie.getVersion());
                    database.insert("cookie", null, values);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
}
