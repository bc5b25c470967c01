/*
 * A plain serializable holder for one decoded body segment; the outer type decides which Data
 * fields carry meaning, and the others stay null.
 */
package com.sina.sinareader.common.model;

import java.io.Serializable;

/**
 * 正文中的一段：type 为 "text"、"image" 或 "video"，内容在 data 中。
 */
public class ArticleBody implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type;
    public Data data;

    /**
     * text 用 content；image 用 src、type（"face" 为表情）、width、height；video 用 vid、src、pic。
     * 宽高按服务端原样保存为字符串。
     */
    public static class Data implements Serializable {
        /**
         * Data has its own serialVersionUID because each nested Serializable class is versioned on
         * its own.
         */
        private static final long serialVersionUID = 1L;

        public String content;
        public String src;
        public String type;
        public String width;
        public String height;
        public String vid;
        public String pic;
    }
}
