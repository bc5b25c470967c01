/*
 * Maps the push-token submission reply into PushTokenSubmitRespone with no status-code check. It
 * takes the "result" member when that key exists and the top-level object otherwise. Any success
 * or failure fields stay inside the returned model for the caller to inspect, and an empty body
 * yields null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.PushTokenSubmitRespone;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: PushTokenResultParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 提交token结果解析类
 * 
 * token提交结果的返回json就是PushTokenSubmitRespone,因此只需转换json
 */
public final class PushTokenResultParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            // The raw reply is logged at debug level before parsing.
            Logger.debug("PushTokenResultParser", jsonStr);
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                // containsKey is true even when "result" holds JSON null, so such a body takes
                // this branch instead of mapping the top level.
                if(jsonObjParent.containsKey("result")) {
                    info = JSON.parseObject(jsonObjParent.getString("result"), PushTokenSubmitRespone.class);
                }
                else {
                    info = JSON.toJavaObject(jsonObjParent, PushTokenSubmitRespone.class);
                }
            }
        }

        return info;
    }

}
