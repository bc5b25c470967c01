/*
 * Models one latest-article entry with id, title, picture, date, description, blog uid, nick name,
 * image show type and a read flag. It parcels those nine fields without the superclass. Equality
 * uses blog_uid and article_id only, so the same article with a changed title or read flag still
 * matches.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel layout is seven strings, image_show_type and is_read.
 */
public class LatestArticleModel extends BaseData {
    private static final long serialVersionUID = 1483054215442083194L;
    
    public String article_id;
    public String article_title;
    public String article_pic;
    public String article_pubdate;
    public String article_desc;
    public String blog_uid;
    public String nick_name;
    public int image_show_type;
    /**
     * Has no getter or setter; it enters and leaves the parcel only as the last int.
     */
    public int is_read;
    
    public String getArticle_id() {
        return article_id;
    }
    public void setArticle_id(String article_id) {
        this.article_id = article_id;
    }
    
    public String getArticle_title() {
        return article_title;
    }
    public void setArticle_title(String article_title) {
        this.article_title = article_title;
    }
    public String getArticle_pic() {
        return article_pic;
    }
    public void setArticle_pic(String article_pic) {
        this.article_pic = article_pic;
    }
    public String getArticle_desc() {
        return article_desc;
    }
    public void setArticle_desc(String article_desc) {
        this.article_desc = article_desc;
    }
    
    public String getBlog_uid() {
        return blog_uid;
    }
    public void setBlog_uid(String blog_uid) {
        this.blog_uid = blog_uid;
    }
    
    public String getArticle_pubdate() {
        return article_pubdate;
    }
    public void setArticle_pubdate(String article_pubdate) {
        this.article_pubdate = article_pubdate;
    }
    
    public String getNick_name() {
        return nick_name;
    }
    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }
    
    public int getImage_show_type() {
        return image_show_type;
    }
    public void setImage_show_type(int image_show_type) {
        this.image_show_type = image_show_type;
    }
    @Override
    public boolean equals(Object o) {
        // The cast has no type check, so another type throws ClassCastException. A null blog_uid
        // or article_id on this object throws NullPointerException.
        LatestArticleModel temp = (LatestArticleModel)o;
        // Example: entries with blog_uid "u1" and article_id "5" are equal even if one has is_read
        // 1 and the other 0.
        return (blog_uid.equals(temp.blog_uid) && article_id.equals(temp.article_id));
    }
    public static final Parcelable.Creator<LatestArticleModel> CREATOR = new Parcelable.Creator<LatestArticleModel>() {
        public final LatestArticleModel createFromParcel(Parcel in) {
            LatestArticleModel data = new LatestArticleModel();
            // Parcel order puts article_desc before article_pic, unlike field order; writeToParcel
            // uses the same order, so both must change together.
            data.article_id = in.readString();
            data.article_title = in.readString();
            data.article_desc = in.readString();
            data.article_pic = in.readString();
            data.article_pubdate = in.readString();
            data.blog_uid = in.readString();
            data.nick_name = in.readString();
            data.image_show_type = in.readInt();
            data.is_read = in.readInt();
            
            return data;
        }

        public final LatestArticleModel[] newArray(int size) {
            return new LatestArticleModel[size];
        }
    };
    
    
    @Override
    public int describeContents() {
        // 0 reports no file descriptors in the parcel data.
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these nine fields are written; code and msg from the superclass are left out.
        dest.writeString(article_id);
        dest.writeString(article_title);
        dest.writeString(article_desc);
        dest.writeString(article_pic);
        dest.writeString(article_pubdate);
        dest.writeString(blog_uid);
        dest.writeString(nick_name);
        dest.writeInt(image_show_type);
        dest.writeInt(is_read);
    }
}
