/*
 * Holds six article summary strings for Java serialization only; it has no methods and no parcel
 * support.
 */
package com.sina.sinareader.common.model;

import java.io.Serializable;

public class ArticleSimpleInfoModel implements Serializable {
    private static final long serialVersionUID = 3865926110263393430L;
    
    public String article_id;
    public String article_title;
    public String article_desc;
    public String article_pic;
    public String user_nick;
    public String blog_uid;
   
}
