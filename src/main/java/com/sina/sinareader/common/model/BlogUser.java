/*
 * Serializable holder for a blog user's isOpenBLog int and a user image string, exposed through
 * plain getters and setters with no checks.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

public class BlogUser implements IBaseModel, Serializable {

    private static final long serialVersionUID = 1L;
    public int isOpenBLog;
    public String userimage;
    
    public int getIsOpenBLog() {
        return isOpenBLog;
    }
    public void setIsOpenBLog(int isOpenBLog) {
        this.isOpenBLog = isOpenBLog;
    }
    public String getUserimage() {
        return userimage;
    }
    public void setUserimage(String userimage) {
        this.userimage = userimage;
    }
    
    
}
