/*
 * Serializable holder for an HTML format string and its lastmodifytime, set and read through plain
 * accessors with no checks.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

public class HtmlTemplate implements IBaseModel, Serializable {
    private static final long serialVersionUID = 1L;
    
    public String format;
    /**
     * An int here, unlike the long lastmodifytime in LaunchBackground.
     */
    public int lastmodifytime;
    
    public int getLastmodifytime() {
        return lastmodifytime;
    }
    public void setLastmodifytime(int lastmodifytime) {
        this.lastmodifytime = lastmodifytime;
    }
    
    public String getFormat() {
        return format;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    
    
}
