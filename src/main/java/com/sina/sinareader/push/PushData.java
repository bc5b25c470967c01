/*
 * Holds the fields of a push message for the parser to fill. It is Serializable, as is its nested
 * Aps, so a message can be put into an Intent or Bundle as a Serializable extra. The fixed
 * serialVersionUID keeps serialized instances readable as long as the fields stay compatible.
 */
package com.sina.sinareader.push;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

/**
 * 推送消息内容（PushModelParser 由推送包的 JSON 生成）
 * messagetype: 1 文章, 2 新版本, 3 博主, 4 专题, 5 分类
 */
public class PushData implements IBaseModel, Serializable {
    private static final long serialVersionUID = 1L;

    public int messagetype;
    public Aps aps;
    public String content;
    public int version;
    public String url;
    public String blog_uid;
    public String article_id;
    public String user_nick;
    public String user_pic;
    public String subject_id;
    public String subject_title;
    public String subject_pic;
    public String category_id;

    /** 通知栏提示文字 */
    public static class Aps implements Serializable {
        private static final long serialVersionUID = 1L;

        public String alert;

        public String getAlert() {
            return alert;
        }
    }
}
