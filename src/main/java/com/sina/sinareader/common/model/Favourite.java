/*
 * An article favourite that travels as a Parcelable: writeToParcel and CREATOR handle the same
 * five fields in the same order. The parcel holds only these fields, so BaseData's code and msg
 * are not written and come back null. FavState lists the four states kept per stored row.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收藏的文章。字段名即批量上传时的 JSON 键名。
 */
public class Favourite extends BaseData {
    private static final long serialVersionUID = 1L;

    /**
     * 收藏状态，myfavourite 表的 fav_state 列存的是它的 ordinal，顺序不能改。
     */
    public enum FavState {
        /**
         * For example, SERVER_ADD is stored as 2; inserting a constant before it would make
         * existing rows read back as another state.
         */
        LOCAL_ADD, LOCAL_DEL, SERVER_ADD, SERVER_DEL
    }

    public String article_id;
    public String article_title;
    public String blog_uid;
    public long time;
    public String from;

    public String getArticle_id() {
        return article_id;
    }

    public static final Parcelable.Creator<Favourite> CREATOR = new Parcelable.Creator<Favourite>() {
        public final Favourite createFromParcel(Parcel in) {
            Favourite favourite = new Favourite();
            // Reads must match the write order exactly: three strings, a long, then a string.
            favourite.article_id = in.readString();
            favourite.article_title = in.readString();
            favourite.blog_uid = in.readString();
            favourite.time = in.readLong();
            favourite.from = in.readString();
            return favourite;
        }

        public final Favourite[] newArray(int size) {
            return new Favourite[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here must be repeated in createFromParcel, because a parcel carries no field
        // names.
        dest.writeString(article_id);
        dest.writeString(article_title);
        dest.writeString(blog_uid);
        dest.writeLong(time);
        dest.writeString(from);
    }
}
