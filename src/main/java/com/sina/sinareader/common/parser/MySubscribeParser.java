/*
 * Parses the subscribed-sources list response into DataMySubscribe. A "code" of "0" maps either
 * the "result" member or the top-level object, and a missing or empty code is mapped the same way
 * as success. Any other code logs and throws ParseException with the server's "msg". On the "0"
 * path a mapping failure is printed and swallowed, so the method returns null instead of throwing.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataMySubscribe;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: MySubscribeParser.java
 * @Description: 获取订阅源列表解析类
 */
public final class MySubscribeParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }

    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(code)) {
                    if(code.equals("0")) {
                        // Any exception from mapping is caught here and only its stack trace
                        // printed. info stays null, so callers see null both for this failure and
                        // for an empty body.
                        try
                        {
                            if(jsonObjParent.containsKey("result")) {
                                info = JSON.parseObject(jsonObjParent.getString("result"), DataMySubscribe.class);
                            }
                            else {
                                info = JSON.toJavaObject(jsonObjParent,DataMySubscribe.class);
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();

                        }
                    }
                    else {
                        // The message is logged before the throw, so it is kept even if the caller
                        // ignores the exception.
                        Logger.error("MySubscribeParser", jsonObjParent.getString("msg"));
                        throw new ParseException(jsonObjParent.getString("msg"));
                    }
                }
                else {
                    // This path has no try, so a mapping error for a code-less body propagates to
                    // the caller.
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataMySubscribe.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataMySubscribe.class);
                    }
                }
            }
        }

        return info;
    }
}
