/*
 * Maps a cancel-subscription response to DataCancleSubscribe without treating any code as an
 * error. A response with no code is mapped directly and may throw. With a code present, mapping
 * errors are printed and swallowed, leaving null, and the server msg is logged at error level.
 * Empty input returns null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataCancleSubscribe;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class CancelSubscribeParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel model = null;
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = JSON.parseObject(result);
            if (json != null) {
                String code = json.getString("code");
                if (TextUtils.isEmpty(code)) {
                    return json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataCancleSubscribe.class) : JSON.toJavaObject(json, DataCancleSubscribe.class);
                }
                // Unlike the other parsers, a non-"0" code does not throw; the body is mapped
                // whatever the code says, and callers must inspect the model.
                try {
                    model = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataCancleSubscribe.class) : JSON.toJavaObject(json, DataCancleSubscribe.class);
                } catch (Exception e) {
                    // A mapping failure leaves model null, so the method returns null instead of
                    // throwing.
                    e.printStackTrace();
                }
                Logger.error("CancleSubscribedParser", json.getString("msg"));
                return model;
            }
        }
        return null;
    }
}
