/*
 * Maps a non-empty response straight onto WeiboUserInfo with no code or status check, returning
 * null for null or empty input.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sina.sinareader.common.model.WeiboUserInfo;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

public final class WeiboUserInfoParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String str) throws JSONException, IOException, ParseException, InternalException {
        return !TextUtils.isEmpty(str) ? JSON.parseObject(str, WeiboUserInfo.class) : null;
    }
}
