/*
 * Turns a JSON response string into a DataSubscribeCategory model and records the server's latest
 * subscribe-center modify time. parseModel HTML-decodes and parses the text, then maps either the
 * "result" field or the whole object onto the model, depending on "code". Afterwards, any
 * "max_lastmodifytime" is compared with the value kept in the app settings. A newer time sets
 * pushSwitch and the update flag and posts an event bus message before the new time is saved.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.json.DataSubscribeCategory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class SubscribeCategoryParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String data) throws JSONException, IOException,
            ParseException, InternalException {
        return parseModel(data);
    }

    private static IBaseModel parseModel(String data)
            throws JSONException, IOException, ParseException, InternalException {
        IBaseModel result = null;
        if (!TextUtils.isEmpty(data)) {
            // Html.fromHtml turns HTML entities and tags into plain text, so the JSON parser sees
            // literal characters.
            data = Html.fromHtml(data).toString();
            JSONObject jsonObj = JSON.parseObject(data);
            if (null != jsonObj) {
                String errCode = jsonObj.getString("code");
                if (!TextUtils.isEmpty(errCode)) {
                    if (errCode.equals("0")) {
                        try {
                            if (jsonObj.containsKey("result")) {
                                result = JSON.parseObject(jsonObj.getString("result"),
                                        DataSubscribeCategory.class);
                            } else {
                                result = JSON.toJavaObject(jsonObj, DataSubscribeCategory.class);
                            }
                        } catch (Exception e) {
                            // Any mapping failure is rethrown as a ParseException that carries
                            // only the original message.
                            throw new ParseException(e.getMessage());
                        }
                    } else {
                        // A non-zero code is only logged: null is returned without an exception,
                        // and the modify-time check below still runs.
                        Logger.error("SubscribeCategoryParser", jsonObj.getString("msg"));
                    }
                } else {
                    // Without a code, the same mapping runs outside the try block, so its
                    // exceptions reach the caller unwrapped.
                    if (jsonObj.containsKey("result")) {
                        result = JSON.parseObject(jsonObj.getString("result"),
                                DataSubscribeCategory.class);
                    } else {
                        result = JSON.toJavaObject(jsonObj, DataSubscribeCategory.class);
                    }
                }
            }
            // A newer modify time than the stored one marks the subscribe center as updated
            if (null != jsonObj && jsonObj.containsKey("max_lastmodifytime")) {
                long maxLastModifyTime = jsonObj.getLong("max_lastmodifytime");
                long preLastModifyTime = SinaReaderApp.getInstance().settings.getMaxLastModifyTime();
                // A stored 0 counts as no earlier time: stored 100 and received 150 flags an
                // update, while stored 0 and received 150 only saves 150.
                if (preLastModifyTime != 0 && maxLastModifyTime > preLastModifyTime) {
                    SinaReaderApp.getInstance().pushSwitch = true;
                    SinaReaderApp.getInstance().settings.setShowSubscribeCenterUpdateFlag(true);
                    SinaReaderApp.getInstance().getEventBus().send("subscribe_center_update_action", 0);
                }
                // Saved for every response that has the key, even when no update was flagged.
                SinaReaderApp.getInstance().settings.setMaxLastModifyTime(maxLastModifyTime);
            }
        }
        return result;
    }
}
