/*
 * Turns a JSON response string into a DataSubscribeSourceHome model, parsing the raw text without
 * HTML decoding. When "code" is "0", an empty "data" array yields an empty model, and otherwise
 * the "result" field or the whole object is mapped. Any other code throws a ParseException
 * carrying "msg", and a missing code maps the response directly.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataSubscribeSourceHome;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class SubscribeSourceHomeParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String data) throws JSONException, IOException,
            ParseException, InternalException {
        return parseModel(data);
    }

    private static IBaseModel parseModel(String data)
            throws JSONException, IOException, ParseException, InternalException {
        IBaseModel result = null;
        if (!TextUtils.isEmpty(data)) {
            // The text is parsed as received, so HTML entities stay as they are inside string
            // values.
            JSONObject jsonObj = JSON.parseObject(data);
            if (null != jsonObj) {
                String errCode = jsonObj.getString("code");
                if (!TextUtils.isEmpty(errCode)) {
                    if (errCode.equals("0")) {
                        // An empty data array yields an empty model
                        if (data.contains("\"data\":[]")) {
                            result = new DataSubscribeSourceHome();
                        } else {
                            try {
                                // A "result" key selects the nested payload; otherwise the
                                // top-level fields are mapped onto the model.
                                if (jsonObj.containsKey("result")) {
                                    result = JSON.parseObject(jsonObj.getString("result"),
                                            DataSubscribeSourceHome.class);
                                } else {
                                    result = JSON.toJavaObject(jsonObj, DataSubscribeSourceHome.class);
                                }
                            } catch (Exception e) {
                                // Mapping failures are rethrown as a ParseException that keeps
                                // only the original message.
                                throw new ParseException(e.getMessage());
                            }
                        }
                    } else {
                        Logger.error("SubscribeSourceHomeParser", jsonObj.getString("msg"));
                        throw new ParseException(jsonObj.getString("msg"));
                    }
                } else {
                    // With no code there is no try block, so mapping exceptions reach the caller
                    // unwrapped.
                    if (jsonObj.containsKey("result")) {
                        result = JSON.parseObject(jsonObj.getString("result"),
                                DataSubscribeSourceHome.class);
                    } else {
                        result = JSON.toJavaObject(jsonObj, DataSubscribeSourceHome.class);
                    }
                }
            }
        }
        // Null only for empty input or when JSON.parseObject yields no object.
        return result;
    }
}
