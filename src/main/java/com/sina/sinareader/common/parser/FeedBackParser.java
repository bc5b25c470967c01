/*
 * Checks a feedback-submission response and maps it into EmptyArrayData when "code" is "0", using
 * the "result" member if present or else the top-level object. A non-"0" code and a missing or
 * empty code both throw ParseException carrying the server's "msg". Unlike CommonDataParser, a
 * code-less body therefore counts as failure. An empty body returns null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.EmptyArrayData;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: FeedBackParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 意见反馈返回解析
 */
public final class FeedBackParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            // Logs the raw "data" member at debug level before any code check, so it appears for
            // failed submissions as well.
            Logger.debug("FeedBackParser", jsonObjParent.getString("data"));
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(code)) {
                    if(code.equals("0")) {
                        if(jsonObjParent.containsKey("result")) {
                            info = JSON.parseObject(jsonObjParent.getString("result"),EmptyArrayData.class);
                        }
                        else {
                            info = JSON.toJavaObject(jsonObjParent,EmptyArrayData.class);
                        }
                    }
                    else {
                        throw new ParseException(jsonObjParent.getString("msg"));
                    }
                }
                else {
                    // An absent or empty code is treated as an error here, not as success.
                    throw new ParseException(jsonObjParent.getString("msg"));
                }
            }
        }
        return info;
    }
}
