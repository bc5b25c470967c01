/*
 * Turns the raw reply of the is-collected query into a DataArticleIsCollect through fastjson, or
 * raises a ParseException carrying the server's msg when code is not "0". The body is parsed once
 * into a JSONObject to read code, then parsed again as text into the model, either from its result
 * member or, when there is none, from the whole reply.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataArticleIsCollect;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: ArticleIsCollectParser.java
 * @Description: 文章是否已收藏
 */
public final class ArticleIsCollectParser extends JsonResponseParser {
    /**
     * Maps {code, data{is_collect}} into DataArticleIsCollect. Empty input returns null. Only code
     * "0" counts as success; any other code is raised as ParseException with the server's "msg".
     */
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                // getString renders a numeric 0 as "0" too, so both a string and a number code
                // pass.
                if("0".equals(jsonObjParent.getString("code"))) {
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataArticleIsCollect.class);
                    }
                    else {
                        // Parsed from the text, not with toJavaObject: fastjson builds the
                        // non-static inner ArticleIsCollect only while parsing its outer object.
                        info = JSON.parseObject(jsonStr, DataArticleIsCollect.class);
                    }
                }
                else {
                    // The message is logged before the throw; if msg is absent, both get null.
                    Logger.error("ArticleIsCollectParser", jsonObjParent.getString("msg"));
                    throw new ParseException(jsonObjParent.getString("msg"));
                }
            }
        }
        // null when the input was empty or parsed to no object.
        return info;
    }
}
