/*
 * Carries one subject article between screens as a Parcelable. writeToParcel flattens the seven
 * fields, and CREATOR rebuilds a fresh model by reading them back in the same sequence. is_read
 * travels as an int, not a boolean.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专题下的一篇文章；subject_id 由所属专题填入。
 */
public class SubjectItemModel extends BaseData {
    private static final long serialVersionUID = 1L;

    public String subject_id;
    public String blog_uid;
    public String article_id;
    public String article_title;
    public String article_desc;
    public String article_pic;
    public int is_read;

    public void setSubject_id(String subject_id) {
        this.subject_id = subject_id;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly; a field
        // added to one side and not the other shifts every later value.
        dest.writeString(subject_id);
        dest.writeString(blog_uid);
        dest.writeString(article_id);
        dest.writeString(article_title);
        dest.writeString(article_desc);
        dest.writeString(article_pic);
        dest.writeInt(is_read);
    }

    public static final Parcelable.Creator<SubjectItemModel> CREATOR = new Parcelable.Creator<SubjectItemModel>() {
        public final SubjectItemModel createFromParcel(Parcel in) {
            SubjectItemModel model = new SubjectItemModel();
            model.subject_id = in.readString();
            model.blog_uid = in.readString();
            model.article_id = in.readString();
            model.article_title = in.readString();
            model.article_desc = in.readString();
            model.article_pic = in.readString();
            model.is_read = in.readInt();
            return model;
        }

        // Parcel uses this when reading arrays of this type; the slots start null.
        public final SubjectItemModel[] newArray(int size) {
            return new SubjectItemModel[size];
        }
    };
}
