/*
 * Maps an article-content response to DataArticleContent and turns every failure into an
 * exception. A non-"0" code is reported to StatReporter and logged. Code "1" then raises
 * InternalException with NOT_EXIST_HASH; other codes raise one with code 0 and the server-error
 * text. The outer catch passes InternalException through unchanged and converts everything else
 * into a ParseException with the same server-error text.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.HashConstants;
import com.sina.sinareader.common.model.json.DataArticleContent;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import app.report.StatReporter;

import java.io.IOException;

public final class ArticleContentParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String response) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel parsed;
        IBaseModel model = null;
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = JSON.parseObject(response);
                if (json != null) {
                    String code = json.getString("code");
                    // If "code" is absent, code is null and this call throws; the catch below
                    // turns that into the generic ParseException.
                    if (!code.equals("0")) {
                        // The error code is reported before the exception is thrown, so every
                        // failed load is counted.
                        StatReporter.report("READ_Load_Article_Error", "READ_Load_Article_Error", "error_code", code);
                        Logger.error("ArticleContentParser", json.getString("msg"));
                        if (code.equals("1")) {
                            throw new InternalException(HashConstants.NOT_EXIST_HASH, "article is not exist");
                        }
                        throw new InternalException(0, SinaReaderApp.getInstance().getString(R.string.common_server_error));
                    }
                    if (json.containsKey("result")) {
                        parsed = JSON.parseObject(json.getString("result"), DataArticleContent.class);
                    } else {
                        parsed = JSON.toJavaObject(json, DataArticleContent.class);
                    }
                    model = parsed;
                }
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown as-is so callers still see the not-exist or server-error code; JSON and
            // mapping errors instead become ParseException.
            if (e instanceof InternalException) {
                throw ((InternalException) e);
            }
            Logger.errorWithThrowable("ArticleContentParser", "catch exception", e);
            throw new ParseException(SinaReaderApp.getInstance().getString(R.string.common_server_error));
        }
    }
}
