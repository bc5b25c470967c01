/*
 * Parses the recommended-subscription category response into DataRecommendSubscribeCategory. A
 * "code" of "0" maps the "result" member or the top-level object, and a missing or empty code is
 * mapped the same way as success. Any other code logs and throws ParseException with the server's
 * "msg". Mapping errors become ParseException on the "0" path but propagate unchanged on the
 * code-less path.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataRecommendSubscribeCategory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: RecommendSubscribeCategoryParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 获取热荐目录解析类
 */
public final class RecommendSubscribeCategoryParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }

    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            // HTML entities in the body are decoded before JSON parsing, so "&amp;" becomes "&".
            // The decoded text, not the raw body, is what gets parsed.
            jsonStr = Html.fromHtml(jsonStr).toString();
            // JSON.parseObject throws on text that is not a JSON object. That exception propagates
            // because this step sits outside any try.
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String retcode = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(retcode)) {
                    // Only the string "0" is success. getString also renders a numeric 0 as "0",
                    // so both forms match.
                    if(retcode.equals("0")) {
                        try {
                            if(jsonObjParent.containsKey("result")) {
                                info = JSON.parseObject(jsonObjParent.getString("result"), DataRecommendSubscribeCategory.class);
                            }
                            else {
                                info = JSON.toJavaObject(jsonObjParent,DataRecommendSubscribeCategory.class);
                            }
                        }
                        catch(Exception e) {
                            // Runtime mapping errors are converted so the caller receives
                            // ParseException with the original message.
                            throw new ParseException(e.getMessage());
                        }
                    }
                    else {
                        String errorMsg = jsonObjParent.getString("msg");
                        // The log tag is "GetRecommendSubscribeCategoryParser", not the class
                        // name, so these entries appear in the log under that tag.
                        Logger.error("GetRecommendSubscribeCategoryParser", errorMsg);
                        throw new ParseException(errorMsg);
                    }
                }
                else {
                    // No code means success here, and unlike the "0" branch there is no try around
                    // the mapping.
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataRecommendSubscribeCategory.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataRecommendSubscribeCategory.class);
                    }
                }
            }
        }

        return info;
    }

}
