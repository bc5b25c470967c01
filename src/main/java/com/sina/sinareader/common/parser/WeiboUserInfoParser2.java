/*
 * Extracts the "user" member of a Weibo response into WeiboUserInfo, accepting only bodies that
 * begin with the literal text {"created_at". Anything else throws ParseException whose message is
 * the whole body. An accepted body without "user" yields null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.WeiboUserInfo;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

/**
 * @Title: WeiboUserInfoParser2 微博用户信息的解析类2
 */
public final class WeiboUserInfoParser2 extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        WeiboUserInfo info = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            // The test is an exact prefix match, so leading whitespace or a different first key
            // makes even a well-formed object fail.
            if (!jsonStr.startsWith("{\"created_at\"")) {
                throw new ParseException(jsonStr);
            }
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            if (jsonObject != null && jsonObject.containsKey("user")) {
                info = JSON.parseObject(jsonObject.getString("user"), WeiboUserInfo.class);
            }
        }
        return info;
    }
}
