/*
 * Maps an app-configuration response to DataAppConfigInfo only when its code is "0", returning
 * null for empty input or any other code instead of throwing.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataAppConfigInfo;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class AppConfigParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel model = null;
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = JSON.parseObject(result);
            Logger.debug("AppConfigInfoParser", json.getString("data"));
            // A non-"0" code leaves model null; no exception is raised.
            if (json != null && json.getString("code").equals("0")) {
                // A "result" key holds nested JSON text that is parsed on its own; without it the
                // top-level object is mapped.
                model = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataAppConfigInfo.class) : JSON.toJavaObject(json, DataAppConfigInfo.class);
            }
        }
        return model;
    }
}
