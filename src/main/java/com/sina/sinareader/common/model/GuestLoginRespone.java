/*
 * Public fields and no logic; Serializable with serialVersionUID fixed at 1, so changing a field's
 * type breaks reading copies serialized earlier.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

/**
 * 游客登录的返回：成功时有 uid 和 gsid，失败时有 errno 和 errmsg。
 */
public class GuestLoginRespone implements IBaseModel, Serializable {
    private static final long serialVersionUID = 1L;

    public String uid;
    public String gsid;
    public int errno;
    public String errmsg;
}
