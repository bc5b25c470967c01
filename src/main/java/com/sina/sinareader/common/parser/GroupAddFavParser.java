/*
 * Parses the response to a batch-favourite request and returns one of two model types depending on
 * "code". "0" yields DataGroupAddFav, taken from "result" if present or else from the top-level
 * object. "10041" maps the whole top-level object into CommonData. Any other code returns null
 * without throwing, so callers need an instanceof check on the result.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinareader.common.model.json.DataGroupAddFav;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: GroupAddFavParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 批量收藏解析器
 */
public final class GroupAddFavParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            // The full response body is written to the error log on every call, not only on
            // failure.
            Logger.error("GroupAddFavParser", "批量收藏返回json: " + jsonStr);
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(code.equals("0")) {
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataGroupAddFav.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataGroupAddFav.class);
                    }
                }
                // 收藏 10041错误的返回数据
                else if(code.equals("10041"))
                {
                    // Unlike the success branch, no "result" unwrapping is tried here; the
                    // top-level fields go straight into CommonData.
                    info = JSON.toJavaObject(jsonObjParent,CommonData.class);
                }
            }
        }

        // Null here means either an empty body or a code other than "0" and "10041"; the two cases
        // are not distinguished.
        return info;
    }
}
