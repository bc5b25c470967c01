/*
 * Maps the launch-screen response into DataLaunchBackground from the top-level object when "code"
 * is "0". Any other code, and an empty body, return null without throwing. A caller cannot tell a
 * server error from an empty response by the return value alone.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataLaunchBackground;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

/**
 * @Title: LaunchBackgroundParser.java
 * @Description: 获取启动画面的解析
 */
public final class LaunchBackgroundParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        // The body is logged before the empty check, so empty responses are logged as well.
        Logger.debug("LaunchBackgroundParser","json return : " + jsonStr);
        DataLaunchBackground dataObj = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                // Only the top-level object is mapped; a "result" member is not unwrapped here.
                if(code.equals("0"))
                {
                    dataObj = JSON.toJavaObject(jsonObjParent,DataLaunchBackground.class);
                }
            }
        }

        return dataObj;
    }

}
