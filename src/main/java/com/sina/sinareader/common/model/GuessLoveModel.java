/*
 * Models one recommended-article entry: author uid, nick and picture, plus article id, title,
 * description, picture, visit count as text and publish date. It also holds an image display type,
 * a sid number and a read flag. It writes these twelve fields to a Parcel in declaration order,
 * and CREATOR reads them back in the same order without involving the superclass. Equality rests
 * on four of the strings, so entries differing only in title, picture or sid still compare equal.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GuessLoveModel extends BaseData {
    private static final long serialVersionUID = 6577583264896675788L;
    
    public String blog_uid;
    public String user_nick;
    public String user_pic;
    public String article_id;
    public String article_title;
    public String article_desc;
    public String article_pic;
    /**
     * Held as a string and parcelled with writeString, not as a number.
     */
    public String article_visit_num;
    public String article_pubdate;
    public int image_show_type;
    /**
     * The one long field; it goes through writeLong and readLong, so its place in the sequence
     * must match on both sides.
     */
    public long sid;
    public int is_read;
    
    public String getBlog_uid() {
        return blog_uid;
    }
    public void setBlog_uid(String blog_uid) {
        this.blog_uid = blog_uid;
    }
    
    public String getUser_nick() {
        return user_nick;
    }
    public void setUser_nick(String user_nick) {
        this.user_nick = user_nick;
    }
    
    public String getUser_pic() {
        return user_pic;
    }
    public void setUser_pic(String user_pic) {
        this.user_pic = user_pic;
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
    
    public String getArticle_desc() {
        return article_desc;
    }
    public void setArticle_desc(String article_desc) {
        this.article_desc = article_desc;
    }
    
    public String getArticle_pic() {
        return article_pic;
    }
    public void setArticle_pic(String article_pic) {
        this.article_pic = article_pic;
    }
    
    public String getArticle_visit_num() {
        return article_visit_num;
    }
    public void setArticle_visit_num(String article_visit_num) {
        this.article_visit_num = article_visit_num;
    }
    
    public String getArticle_pubdate() {
        return article_pubdate;
    }
    public void setArticle_pubdate(String article_pubdate) {
        this.article_pubdate = article_pubdate;
    }
    
    public int getImage_show_type() {
        return image_show_type;
    }
    public void setImage_show_type(int image_show_type) {
        this.image_show_type = image_show_type;
    }
    
    public long getSid() {
        return sid;
    }
    public void setSid(long sid) {
        this.sid = sid;
    }
    
    
    public int getIs_read() {
        return is_read;
    }
    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }
    
    @Override
    public boolean equals(Object o) {
        // The cast has no type check, so an argument of another type throws ClassCastException.
        // Any of the four fields being null on this object throws NullPointerException.
        GuessLoveModel temp = (GuessLoveModel)o;
        // Example: two entries with the same blog_uid, user_nick, article_id and article_pubdate
        // but different sid values are equal.
        return (blog_uid.equals(temp.blog_uid) && user_nick.equals(temp.user_nick) 
                && article_id.equals(temp.article_id) && article_pubdate.equals(temp.article_pubdate));
    }
    public static final Parcelable.Creator<GuessLoveModel> CREATOR = new Parcelable.Creator<GuessLoveModel>() {
        public final GuessLoveModel createFromParcel(Parcel in) {
            // Reads the strings, then image_show_type as int, sid as long and is_read as int,
            // exactly as writeToParcel writes them; a mismatched width would shift every later
            // read.
            GuessLoveModel data = new GuessLoveModel();
            data.blog_uid = in.readString();
            data.user_nick = in.readString();
            data.user_pic = in.readString();
            data.article_id = in.readString();
            data.article_title = in.readString();
            data.article_desc = in.readString();
            data.article_pic = in.readString();
            data.article_visit_num = in.readString();
            data.article_pubdate = in.readString();
            data.image_show_type = in.readInt();
            data.sid = in.readLong();
            data.is_read = in.readInt();
            return data;
        }

        public final GuessLoveModel[] newArray(int size) {
            return new GuessLoveModel[size];
        }
    };
    
    
    @Override
    public int describeContents() {
        // 0 marks the parcel as holding no file descriptors.
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields such as code and msg are not written, so they do not survive a round
        // trip.
        dest.writeString(blog_uid);
        dest.writeString(user_nick);
        dest.writeString(user_pic);
        dest.writeString(article_id);
        dest.writeString(article_title);
        dest.writeString(article_desc);
        dest.writeString(article_pic);
        dest.writeString(article_visit_num);
        dest.writeString(article_pubdate);
        dest.writeInt(image_show_type);
        dest.writeLong(sid);
        dest.writeInt(is_read);
    }
}
