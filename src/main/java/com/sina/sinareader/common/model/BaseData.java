/*
 * Carries the status pair that interface responses share, and subclasses add fields on top; both
 * Java serialization and Android parcels can carry it.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

/**
 * 接口返回数据的基类：code 为服务端状态码（"0" 为成功），msg 为服务端给出的说明。
 * Parcel 中先写 code 再写 msg；子类调用 super.writeToParcel 时，读取方须先读这两项。
 */
public class BaseData implements IBaseModel, Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public String code;
    public String msg;

    public String getMsg() {
        return msg;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a missing code or msg is written and read back as null.
        dest.writeString(code);
        dest.writeString(msg);
    }
}
