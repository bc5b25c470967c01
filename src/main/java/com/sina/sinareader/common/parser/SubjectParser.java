/*
 * Parses the subject response into DataSubject after HTML-decoding the body. With code "0" it
 * yields an empty DataSubject when "data" is an empty array, null when "data" is an empty object,
 * and the mapped model otherwise. A missing code maps the body as success, and any other code logs
 * and throws ParseException with "msg". Unlike GuessLoveParser, it stores no cursid and returns
 * from a single point.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataSubject;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: SubjectParser.java
 * @Description: 获取专题解析类
 */
public final class SubjectParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }

    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            // The empty-array check below runs on this decoded text, not on the raw body.
            jsonStr = Html.fromHtml(jsonStr).toString();
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(code)) {
                    if(code.equals("0")) {
                        // 是否已经没有内容了
                        if(jsonStr.contains("\"data\":[]")) {
                            // The substring test needs "data": directly followed by "[]" with no
                            // whitespace. A match gives a model with default fields rather than
                            // null.
                            info = new DataSubject();
                        }
                        else {
                            try {
                                // If "data" is absent, dataObject is null and isEmpty fails. The
                                // catch turns that failure, and any mapping error, into
                                // ParseException.
                                JSONObject dataObject = jsonObjParent.getJSONObject("data");
                                boolean isDataEmpty = dataObject.isEmpty();
                                // An empty object such as "data":{} leaves info null, unlike the
                                // empty-array case, which returns a new DataSubject.
                                if(!isDataEmpty) {
                                    if(jsonObjParent.containsKey("result")) {
                                        info = JSON.parseObject(jsonObjParent.getString("result"), DataSubject.class);
                                    }
                                    else {
                                        info = JSON.toJavaObject(jsonObjParent,DataSubject.class);
                                    }
                                }
                            }
                            catch(Exception e) {
                                throw new ParseException(e.getMessage());
                            }
                        }
                    }
                    else {
                        // The message is logged before the throw.
                        Logger.error("SubjectParser", jsonObjParent.getString("msg"));
                        throw new ParseException(jsonObjParent.getString("msg"));
                    }
                }
                else {
                    // A body without a code is treated as success and mapped without checking
                    // "data".
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataSubject.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataSubject.class);
                    }
                }
            }
        }

        return info;
    }
}
