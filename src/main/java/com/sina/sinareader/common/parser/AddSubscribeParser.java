/*
 * Turns an add-subscription response into a DataAddSubscribe, or throws a ParseException with a
 * user-facing message when the server refuses. parseJson hands the text to parseModel. Codes "0"
 * and "10036" count as success. "10050" yields the maximum-count message and any other non-empty
 * code yields the generic failure message. A response with no code is mapped directly, and empty
 * input gives null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.json.DataAddSubscribe;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class AddSubscribeParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel parsed;
        JSONObject json;
        IBaseModel model = null;
        // Null or empty text skips parsing and returns null.
        if (!TextUtils.isEmpty(result) && (json = JSON.parseObject(result)) != null) {
            String code = json.getString("code");
            if (!TextUtils.isEmpty(code)) {
                if (!code.equals("0") && !code.equals("10036")) {
                    String message;
                    if (code.equals("10050")) {
                        // The format string receives 200 as its count, so the message shows a
                        // limit of 200.
                        message = String.format(SinaReaderApp.getInstance().getString(R.string.subscribe_max_count), Integer.valueOf(200));
                    } else {
                        message = SinaReaderApp.getInstance().getString(R.string.subscribe_add_failed);
                    }
                    throw new ParseException(message);
                } else if (result.contains("\"data\":[]")) {
                    DataAddSubscribe data = new DataAddSubscribe();
                    parsed = data;
                    data.setCode(code);
                } else {
                    try {
                        // Any mapping failure is printed and replaced by the generic failure
                        // message, so the cause is lost to the caller.
                        parsed = JSON.toJavaObject(json, DataAddSubscribe.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ParseException(SinaReaderApp.getInstance().getString(R.string.subscribe_add_failed));
                    }
                    Logger.debug("AddSubscribedParser", json.getString("msg"));
                }
            } else {
                // When "result" is present its string value is parsed as separate JSON; otherwise
                // the whole top-level object is mapped.
                parsed = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataAddSubscribe.class) : JSON.toJavaObject(json, DataAddSubscribe.class);
            }
            model = parsed;
        }
        return model;
    }
}
