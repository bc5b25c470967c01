/*
 * Maps a generic response into CommonData, treating "A00006" and "0" as success codes and a
 * missing or empty "code" as success too. The model comes from the "result" member when that key
 * exists, otherwise from the whole top-level object. Any other code throws ParseException with the
 * server's "msg".
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: CommonDataParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 公共返回数据解析
 */
public final class CommonDataParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            if(jsonObject != null) {
                String code = jsonObject.getString("code");
                if(!TextUtils.isEmpty(code)) {
                    // Either literal counts as success. A numeric code such as 0 also matches,
                    // because getString renders it as "0".
                    if(code.equals("A00006") || code.equals("0")) {
                        if(jsonObject.containsKey("result")) {
                            info = JSON.parseObject(jsonObject.getString("result"), CommonData.class);
                        }
                        else {
                            info = JSON.toJavaObject(jsonObject, CommonData.class);
                        }
                    }
                    else {
                        throw new ParseException(jsonObject.getString("msg"));
                    }
                }
                else {
                    // Without a code the body is taken as success and mapped the same way as on
                    // "0". An error body that lacks "code" therefore still produces a CommonData
                    // rather than an exception.
                    if(jsonObject.containsKey("result")) {
                        info = JSON.parseObject(jsonObject.getString("result"), CommonData.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObject, CommonData.class);
                    }
                }

            }

        }

        return info;
    }

}
