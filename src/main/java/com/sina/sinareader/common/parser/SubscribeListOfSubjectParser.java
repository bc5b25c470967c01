/*
 * Turns a JSON response string into a DataSubscribeOfSubject model. parseModel HTML-decodes and
 * parses the text, then branches on "code". For "0" it builds a model, any other code throws a
 * ParseException carrying the server's "msg", and a missing code maps the response without further
 * checks.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataSubscribeOfSubject;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class SubscribeListOfSubjectParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String data) throws JSONException, IOException,
            ParseException, InternalException {
        return parseModel(data);
    }

    private static IBaseModel parseModel(String data)
            throws JSONException, IOException, ParseException, InternalException {
        IBaseModel result = null;
        if (!TextUtils.isEmpty(data)) {
            // Decoding comes first, so the substring check below runs on the decoded text.
            data = Html.fromHtml(data).toString();
            JSONObject jsonObj = JSON.parseObject(data);
            if (null != jsonObj) {
                String errCode = jsonObj.getString("code");
                if (!TextUtils.isEmpty(errCode)) {
                    if (errCode.equals("0")) {
                        // An empty data array yields an empty model
                        if (data.contains("\"data\":[]")) {
                            result = new DataSubscribeOfSubject();
                        } else {
                            try {
                                // Mapping happens only when the "data" object has entries; an
                                // empty object leaves result null, and any exception here becomes
                                // a ParseException.
                                if (!jsonObj.getJSONObject("data").isEmpty()) {
                                    // A "result" key selects the nested payload; otherwise the
                                    // top-level fields are mapped onto the model.
                                    if (jsonObj.containsKey("result")) {
                                        result = JSON.parseObject(jsonObj.getString("result"),
                                                DataSubscribeOfSubject.class);
                                    } else {
                                        result = JSON.toJavaObject(jsonObj, DataSubscribeOfSubject.class);
                                    }
                                }
                            } catch (Exception e) {
                                throw new ParseException(e.getMessage());
                            }
                        }
                    } else {
                        Logger.error("SubscribeListOfSubjectParser", jsonObj.getString("msg"));
                        // The message is logged first and then thrown, so the caller gets the
                        // server's text as the exception message.
                        throw new ParseException(jsonObj.getString("msg"));
                    }
                } else {
                    // With no code there is no try block, so parse errors propagate as thrown.
                    if (jsonObj.containsKey("result")) {
                        result = JSON.parseObject(jsonObj.getString("result"),
                                DataSubscribeOfSubject.class);
                    } else {
                        result = JSON.toJavaObject(jsonObj, DataSubscribeOfSubject.class);
                    }
                }
            }
        }
        return result;
    }
}
