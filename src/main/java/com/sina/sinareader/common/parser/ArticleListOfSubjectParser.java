/*
 * Maps a subject's article-list response to DataArticleListOfSubject after HTML-unescaping the raw
 * text. A non-"0" code throws ParseException with the server's msg. An empty data array gives an
 * empty model and an empty data object gives null. A missing code maps the response directly, and
 * empty input returns null.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataArticleListOfSubject;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

public final class ArticleListOfSubjectParser extends JsonResponseParser {
    @Override // com.sina.sinavideo.core.parser.JsonResponseParser
    public final Object parseJson(String result) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(result);
    }

    private static IBaseModel parseModel(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel parsed;
        IBaseModel model = null;
        if (!TextUtils.isEmpty(result)) {
            // Html.fromHtml decodes entities in the whole response before JSON parsing; the later
            // "data":[] substring check runs on this decoded text, not the original.
            String html = Html.fromHtml(result).toString();
            JSONObject json = JSON.parseObject(html);
            if (json != null) {
                String code = json.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    if (!code.equals("0")) {
                        Logger.error("ArticleListOfSubjectParser", json.getString("msg"));
                        throw new ParseException(json.getString("msg"));
                    } else if (html.contains("\"data\":[]")) {
                        model = new DataArticleListOfSubject();
                    } else {
                        try {
                            // A missing or non-object "data" makes this line throw, and the catch
                            // rethrows it as ParseException with that exception's message.
                            if (!json.getJSONObject("data").isEmpty()) {
                                parsed = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataArticleListOfSubject.class) : JSON.toJavaObject(json, DataArticleListOfSubject.class);
                            } else {
                                parsed = null;
                            }
                            model = parsed;
                        } catch (Exception e) {
                            throw new ParseException(e.getMessage());
                        }
                    }
                } else {
                    // Without a code there is no error check; "result" holds nested JSON text, or
                    // else the top-level object is mapped.
                    model = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataArticleListOfSubject.class) : JSON.toJavaObject(json, DataArticleListOfSubject.class);
                }
            }
        }
        return model;
    }
}
