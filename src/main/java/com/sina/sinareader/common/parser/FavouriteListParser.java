/*
 * Maps a favourites-list response into DataFavourite when "code" is "0", reading the "result"
 * member if present and the top-level object otherwise. Any other code logs the server's "msg" and
 * throws ParseException with it. An empty body yields null.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataFavourite;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: FavouriteListParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description:  获取收藏列表
 */
public final class FavouriteListParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                // Only the string "0" counts as success. There is no alternate success code and no
                // separate branch for a body that lacks "code".
                if(jsonObjParent.getString("code").equals("0")) {
                    if(jsonObjParent.containsKey("result")) {
                        info = JSON.parseObject(jsonObjParent.getString("result"), DataFavourite.class);
                    }
                    else {
                        info = JSON.toJavaObject(jsonObjParent,DataFavourite.class);
                    }
                }
                else {
                    // The message is logged before the throw, so it reaches the log even if the
                    // caller discards the exception.
                    Logger.error("FavouriteListParser", jsonObjParent.getString("msg"));
                    throw new ParseException(jsonObjParent.getString("msg"));
                }
            }
        }

        return info;
    }
}
