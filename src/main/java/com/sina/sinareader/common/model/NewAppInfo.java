/*
 * Public fields and no logic; datatime is a long and version an int, and serialVersionUID stays 1
 * so earlier serialized copies keep loading.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

/**
 * 新版本信息；version 为版本号（整数），datatime 为发布时间。
 */
public class NewAppInfo implements IBaseModel, Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String summary;
    public String url;
    public int version;
    public long datatime;
}
