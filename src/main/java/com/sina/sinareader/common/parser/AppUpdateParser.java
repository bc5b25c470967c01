/*
 * Maps an update-check response to DataAppNewVersion. It throws ParseException "no_update" when
 * the data array is empty and throws the server's msg for a missing or non-"0" code.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataAppNewVersion;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class AppUpdateParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel model = null;
        if (!TextUtils.isEmpty(result)) {
            // Checked on the raw text before any JSON parsing; the match depends on exact spacing,
            // e.g. "data": [] with a space would fall through to normal parsing.
            if (result.contains("\"data\":[]")) {
                throw new ParseException("no_update");
            }
            JSONObject json = JSON.parseObject(result);
            Logger.debug("CheckUpdateParser", json.getString("data"));
            if (json != null) {
                String code = json.getString("code");
                // A missing code and a non-"0" code are treated alike and both throw with the
                // server's msg at the else branch.
                if (!TextUtils.isEmpty(code) && code.equals("0")) {
                    if (json.containsKey("result")) {
                        model = JSON.parseObject(json.getString("result"), DataAppNewVersion.class);
                    } else {
                        model = JSON.toJavaObject(json, DataAppNewVersion.class);
                    }
                } else {
                    throw new ParseException(json.getString("msg"));
                }
            }
        }
        return model;
    }
}
