/*
 * Parses the app-initialisation response into DataInitApp after decoding the body as HTML. A
 * "code" of "0" maps the model. Any other non-empty code logs and throws ParseException with the
 * server's "msg", and a missing code maps the body as success. Mapping errors are wrapped in
 * ParseException on the "0" path but propagate unwrapped on the code-less path.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataInitApp;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: InitAppParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 初始化解析类
 */
public final class InitAppParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }

    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            // Html.fromHtml reads the body as HTML and toString keeps only its text. Entities such
            // as "&amp;" become "&" and any markup is dropped before JSON parsing, so every later
            // check sees the decoded text.
            jsonStr = Html.fromHtml(jsonStr).toString();
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String retcode = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(retcode)) {
                    if(retcode.equals("0")) {
                        try {
                            // A "result" wrapper is read when present; otherwise the top-level
                            // object is mapped.
                            if(jsonObjParent.containsKey("result")) {
                                info = JSON.parseObject(jsonObjParent.getString("result"), DataInitApp.class);
                            }
                            else {
                                info = JSON.toJavaObject(jsonObjParent,DataInitApp.class);
                            }
                        }
                        catch(Exception e) {
                            // Any runtime failure while mapping, such as a fastjson type mismatch,
                            // surfaces as ParseException carrying the original message.
                            throw new ParseException(e.getMessage());
                        }
                    }
                    else {
                        // The message is read once and used for both the log and the exception.
                        String errorMsg = jsonObjParent.getString("msg");
                        Logger.error("InitAppParser", errorMsg);
                        throw new ParseException(errorMsg);
                    }
                }
                else {
                    // A body with no code is treated as success, and mapping errors on this path
                    // are not caught.
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataInitApp.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataInitApp.class);
                    }
                }
            }
        }

        return info;
    }
}
