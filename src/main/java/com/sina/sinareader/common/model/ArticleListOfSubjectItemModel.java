/*
 * Models one article row in a subject's article list, with the same columns as the per-subject
 * article table except template_stytle. It parcels itself without calling the superclass. Two
 * items are equal when blog uid, subject id and article id all match, so the same article under
 * another subject is a different item.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ArticleListOfSubjectItemModel extends BaseData {
    private static final long serialVersionUID = 7518343349846056326L;
    
    public String subject_id;
    public String article_id;
    public String article_title;
    public String article_desc;
    public String article_pic;
    public String article_pubdate;
    public String user_nick;
    public String blog_uid;
    /**
     * Has no getter or setter; it travels through the parcel as an int.
     */
    public int is_read;
    
    public String getSubject_id() {
        return subject_id;
    }
    public void setSubject_id(String subject_id) {
        this.subject_id = subject_id;
    }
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
    public String getUser_nick() {
        return user_nick;
    }
    public void setUser_nick(String user_nick) {
        this.user_nick = user_nick;
    }
    
    @Override
    public boolean equals(Object o) {
        // The cast has no type check, so comparing with another type throws ClassCastException.
        // Any null among the three fields on this object throws NullPointerException rather than
        // comparing false.
        ArticleListOfSubjectItemModel temp = (ArticleListOfSubjectItemModel)o;
        // Example: items with blog_uid "a", subject_id "s1", article_id "9" and blog_uid "a",
        // subject_id "s2", article_id "9" differ because subject_id differs.
        return (blog_uid.equals(temp.blog_uid) && subject_id.equals(temp.subject_id) && article_id.equals(temp.article_id));
    }
    /**
     * Reads eight strings and is_read in writeToParcel order.
     */
    public static final Parcelable.Creator<ArticleListOfSubjectItemModel> CREATOR = new Parcelable.Creator<ArticleListOfSubjectItemModel>() {
        public final ArticleListOfSubjectItemModel createFromParcel(Parcel in) {
            // Fields are read in parcel order, which differs from declaration order: article_id
            // comes first and subject_id eighth.
            ArticleListOfSubjectItemModel data = new ArticleListOfSubjectItemModel();
            data.article_id = in.readString();
            data.article_title = in.readString();
            data.article_desc = in.readString();
            data.article_pic = in.readString();
            data.article_pubdate = in.readString();
            data.blog_uid = in.readString();
            data.user_nick = in.readString();
            data.subject_id = in.readString();
            data.is_read = in.readInt();
            
            return data;
        }
        
        public final ArticleListOfSubjectItemModel[] newArray(int size) {
            return new ArticleListOfSubjectItemModel[size];
        }
    };
    
    
    @Override
    public int describeContents() {
        // 0 means the parcel data holds no file descriptors.
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only this class's fields and not the superclass's, so the inherited code and msg
        // are not carried across a parcel round trip.
        dest.writeString(article_id);
        dest.writeString(article_title);
        dest.writeString(article_desc);
        dest.writeString(article_pic);
        dest.writeString(article_pubdate);
        dest.writeString(blog_uid);
        dest.writeString(user_nick);
        dest.writeString(subject_id);
        // Must stay last to match the readInt that ends createFromParcel.
        dest.writeInt(is_read);
    }
}
