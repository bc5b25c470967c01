/*
 * Maps a guest-login response body straight into GuestLoginRespone, with no status-code check and
 * no "result" unwrapping. Error responses therefore also come back as a model rather than an
 * exception, and an empty body yields null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.GuestLoginRespone;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

/**
 * 游客登录
 */
public final class GuestLoginParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr)
            throws JSONException, IOException, ParseException, InternalException {
        GuestLoginRespone serverRespone = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            if (jsonObject != null) {
                serverRespone = JSON.toJavaObject(jsonObject, GuestLoginRespone.class);
            }
        }
        return serverRespone;
    }
}
