/*
 * Parses a push payload JSON string into a PushData model with fastjson. It serves both as a
 * response parser through parseJson and directly through the static parsePushData.
 */
package com.sina.sinareader.push;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;
import java.net.URLDecoder;

public final class PushModelParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String input) throws JSONException, IOException,
            ParseException,
            InternalException {
        // Delegates, so both entry points share one parse.
        return parsePushData(input);
    }

    /**
     * Returns null for null or empty input, or for JSON that parses to null. When an extra key
     * exists, its value is URL-decoded as UTF-8 and parsed on its own, so other top-level fields
     * are ignored. Otherwise the whole object is mapped onto PushData.
     */
    public static IBaseModel parsePushData(String input) throws JSONException, IOException,
            ParseException,
            InternalException {
        IBaseModel rst = null;
        if (!TextUtils.isEmpty(input)) {
            JSONObject obj = JSON.parseObject(input);
            if (obj != null)
                // the payload may carry the push data URL-encoded in an "extra" field
                if (obj.containsKey("extra"))
                    rst = JSON.parseObject(
                            URLDecoder.decode(obj.getString("extra"), "UTF-8"), PushData.class);
                else
                    rst = JSON.toJavaObject(obj, PushData.class);
        }
        return rst;
    }

}
