/*
 * Maps a subscription-source article-list response to DataSubscribeSource. A non-"0" code is
 * logged, reported to StatReporter as READ_Load_Article_List_Error, and thrown as ParseException
 * with the server's msg. For code "0", a literal empty data array gives an empty model, and any
 * other body is mapped, with mapping errors rethrown as ParseException. A missing code maps the
 * response directly; empty input returns null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataSubscribeSource;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import app.report.StatReporter;

import java.io.IOException;

public final class SubscribeSourceParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel parsed;
        JSONObject json;
        IBaseModel model = null;
        if (!TextUtils.isEmpty(result) && (json = JSON.parseObject(result)) != null) {
            String code = json.getString("code");
            if (!TextUtils.isEmpty(code)) {
                if (!code.equals("0")) {
                    Logger.error("SubscribeSourceParser", json.getString("msg"));
                    // The error code is reported before throwing, so each failed list load is
                    // counted.
                    StatReporter.report("READ_Load_Article_List_Error", "READ_Load_Article_List_Error", "error_code", code);
                    throw new ParseException(json.getString("msg"));
                } else if (result.contains("\"data\":[]")) {
                    parsed = new DataSubscribeSource();
                } else {
                    try {
                        parsed = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataSubscribeSource.class) : JSON.toJavaObject(json, DataSubscribeSource.class);
                    } catch (Exception e) {
                        // Only the cause's message is kept; the original exception is not chained.
                        throw new ParseException(e.getMessage());
                    }
                }
            } else {
                parsed = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataSubscribeSource.class) : JSON.toJavaObject(json, DataSubscribeSource.class);
            }
            model = parsed;
        }
        return model;
    }
}
