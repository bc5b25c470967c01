/*
 * Models one full article and moves it between components as a Parcel: title, author fields,
 * subscriber count, a body list, related-read entries, id, description, a formatted body string
 * and a collect flag. writeToParcel lets the superclass write its part first, then writes this
 * class's fields. CREATOR reads code and msg and then the same fields in the same order, so the
 * two must change together.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Article extends BaseData {
    private static final long serialVersionUID = 1L;
    
    public String title;
    public String user_id;
    public String user_nick;
    public String user_pic;
    public String pub_date;
    public long be_subscribed_num;
    /**
     * Private unlike the other fields, so outside code reaches it only through getBody and
     * setBody.
     */
    private List<ArticleBody> body;
    public List<ArticleReadsInfo> reads_info;
    public String article_id;
    public String content_desc;
    /**
     * Parcelled after content_desc; it is a separate string from body and nothing here derives it
     * from body.
     */
    public String formatBody;
    public boolean isCollect;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public String getPub_date() {
        return pub_date;
    }

    public void setPub_date(String pub_date) {
        this.pub_date = pub_date;
    }

    public long getBe_subscribed_num() {
        return be_subscribed_num;
    }

    public void setBe_subscribed_num(long be_subscribed_num) {
        this.be_subscribed_num = be_subscribed_num;
    }

    public List<ArticleBody> getBody() {
        return body;
    }

    public void setBody(List<ArticleBody> body) {
        this.body = body;
    }

    public List<ArticleReadsInfo> getReads_info() {
        return reads_info;
    }

    public void setReads_info(List<ArticleReadsInfo> reads_info) {
        this.reads_info = reads_info;
    }
    
    /**
     * One related-read entry, parcelled as three strings; CREATOR and writeToParcel must keep
     * article_id, article_title and blog_uid in that sequence.
     */
    public static class ArticleReadsInfo implements Parcelable, IBaseModel, Serializable {
        private static final long serialVersionUID = 1L;
        
        public String article_id;
        public String article_title;
        public String blog_uid;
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
        public String getBlog_uid() {
            return blog_uid;
        }
        public void setBlog_uid(String blog_uid) {
            this.blog_uid = blog_uid;
        }
        public static final Parcelable.Creator<ArticleReadsInfo> CREATOR = new Parcelable.Creator<ArticleReadsInfo>() {
            public final ArticleReadsInfo createFromParcel(Parcel in) {
                
                ArticleReadsInfo info = new ArticleReadsInfo();
                info.article_id = in.readString();
                info.article_title = in.readString();
                info.blog_uid = in.readString();
                
                return info;
            }
            
            public final ArticleReadsInfo[] newArray(int size) {
                return new ArticleReadsInfo[size];
            }
        };
        @Override
        public int describeContents() {
            // 0 tells the Parcelable contract that the entry holds no file descriptors.
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(article_id);
            dest.writeString(article_title);
            dest.writeString(blog_uid);
            
        }
    };
    
    public String getArticle_id() {
        return article_id;
    }

    public void setArticle_id(String articleId){
        this.article_id = articleId;
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        // The reads into code and msg line up only if super.writeToParcel writes exactly those two
        // strings, in that order, before title.
        public final Article createFromParcel(Parcel in) {
            Article d = new Article();
            d.code = in.readString();
            d.msg = in.readString();
            d.title = in.readString();
            d.user_id = in.readString();
            d.user_nick = in.readString();
            d.user_pic = in.readString();
            d.pub_date = in.readString();
            // Read with readLong to match writeLong, keeping the 64-bit count whole.
            d.be_subscribed_num = in.readLong();

            // readList fills an existing list, so an empty ArrayList is created first; getClass()
            // here is the anonymous Creator, whose class loader is used to rebuild the elements.
            d.body = new ArrayList<ArticleBody>();
            in.readList(d.body, getClass().getClassLoader());

            d.reads_info = new ArrayList<ArticleReadsInfo>();
            in.readList(d.reads_info, getClass().getClassLoader());

            d.article_id = in.readString();
            d.content_desc = in.readString();
            
            d.formatBody = in.readString();
            // writeToParcel stores isCollect as byte 1 or 0, so true comes back as 1 == 1 and
            // false as 0 reads back false.
            d.isCollect = in.readByte() == 1;
            
            return d;
        }

        public final Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @Override
    public int describeContents() {
        // Passes the superclass's content flags through unchanged.
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay first, because CREATOR reads the superclass's code and msg before title.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(user_id);
        dest.writeString(user_nick);
        dest.writeString(user_pic);
        dest.writeString(pub_date);
        dest.writeLong(be_subscribed_num);
        // The lists go in the same slots CREATOR reads them from, body then reads_info; their
        // elements must be types Parcel.writeList can write.
        dest.writeList(body);
        dest.writeList(reads_info);
        dest.writeString(article_id);
        dest.writeString(content_desc);
        
        dest.writeString(formatBody);
        dest.writeByte((byte) (this.isCollect ? 1 : 0));
    }

}
