/*
 * Maps a blog-user login response to DataBlogUserInfo. A non-"0" code is logged, reported as
 * READ_Login_Error, and thrown as a login-failed ParseException. For code "0", a non-empty data
 * object is mapped and an empty one gives null. A data value that is an array makes getJSONObject
 * throw, and the catch then decides the result: an empty array throws an account-not-enabled
 * ParseException, a non-empty one returns null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataBlogUserInfo;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import app.report.StatReporter;

import java.io.IOException;

public final class BlogUserInfoParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String result) throws JSONException, IOException, ParseException, InternalException {
        JSONObject json;
        if (!TextUtils.isEmpty(result) && (json = JSON.parseObject(result)) != null) {
            String code = json.getString("code");
            // No code means no status check; the response is mapped directly.
            if (TextUtils.isEmpty(code)) {
                return json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataBlogUserInfo.class) : JSON.toJavaObject(json, DataBlogUserInfo.class);
            } else if (!code.equals("0")) {
                Logger.error("BlogUserInfoParser", json.getString("msg"));
                StatReporter.report("READ_Login_Error", "READ_Login_Error", "error_code", code);
                throw new ParseException("登录失败");
            } else {
                try {
                    // An empty data object returns null rather than an empty model.
                    if (!json.getJSONObject("data").isEmpty()) {
                        return json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataBlogUserInfo.class) : JSON.toJavaObject(json, DataBlogUserInfo.class);
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only reached when data could not be read as an object; an empty array is
                    // read as an account without a blog and becomes a user-facing error.
                    if (json.getJSONArray("data").isEmpty()) {
                        throw new ParseException("该帐号未开通新浪博客!");
                    }
                    return null;
                }
            }
        }
        return null;
    }
}
