/*
 * Parses the recommendation list response into DataGuessLove and, as a side effect, stores the
 * server's "cursid" in the app settings. On "0" the model is mapped unless "data" is an empty
 * array or an empty object, and "10044" returns an empty model. A missing code maps the body as
 * success, and any other code throws with the server's "msg". The early returns skip the cursid
 * step, so the stored cursid changes only when parsing reaches the end.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.json.DataGuessLove;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: GuessLoveParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 猜你推荐列表解析
 */
public final class GuessLoveParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }
    /**
     * Three outcomes are empty. A new DataGuessLove comes back for an empty "data" array or code
     * "10044". Null comes back for an empty "data" object or an empty body.
     */
    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(!TextUtils.isEmpty(code)) {
                    if(code.equals("0")) {
                        // 是否已经没有内容了
                        if(jsonStr.contains("\"data\":[]")) {
                            // Reached only when the raw body contains "data": followed directly by
                            // "[]" with no whitespace between them. This return also bypasses the
                            // cursid step below.
                            return new DataGuessLove();
                        }
                        try {
                            // A missing "data" key gives null here, and the isEmpty call then
                            // fails. The catch turns that failure, and any mapping error, into
                            // ParseException with the original message.
                            JSONObject dataObject = jsonObjParent.getJSONObject("data");
                            boolean isDataEmpty = dataObject.isEmpty();
                            if(!isDataEmpty) {
                                if(jsonObjParent.containsKey("result")) {
                                    info = JSON.parseObject(jsonObjParent.getString("result"), DataGuessLove.class);
                                }
                                else {
                                    info = JSON.toJavaObject(jsonObjParent,DataGuessLove.class);
                                }
                            }
                        }
                        catch(Exception e) {
                            throw new ParseException(e.getMessage());
                        }
                    }
                    else if("10044".equals(code)) {
                        // Code "10044" is treated as a non-error and answered with an empty model,
                        // like the empty-array case.
                        return new DataGuessLove();
                    }
                    else {
                        Logger.error("GuessLoveParser", jsonObjParent.getString("msg"));
                        throw new ParseException(jsonObjParent.getString("msg"));
                    }
                }
                else {
                    // Without a code the body is mapped as a success, and it still goes through
                    // the cursid step below.
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataGuessLove.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataGuessLove.class);
                    }
                }

            }
            // 保存返回的cursid
            try {
                // Runs for every path that did not return or throw above, including a code-less
                // body. If "data" is absent, dataObject is null and the block throws
                // ParseException, so any model built above is discarded.
                JSONObject dataObject = jsonObjParent.getJSONObject("data");
                if(dataObject.containsKey("cursid")) {
                    // For example, a body with "data":{"cursid":12345,...} stores 12345 through
                    // settings.setCursId before the model is returned.
                    long cursId = dataObject.getLong("cursid");
                    SinaReaderApp.getInstance().settings.setCursId(cursId);
                }
            }
            catch(Exception e) {
                throw new ParseException(e.getMessage());
            }

        }

        return info;
    }
}
