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
        return getCharset(result);
    }

    private static IBaseModel getCharset(String result) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel charset;
        IBaseModel charset2 = null;
        if (!TextUtils.isEmpty(result)) {
            // The body is HTML-unescaped before parsing. The empty-data text check below also runs
            // on this decoded text, not on the raw response.
            String html = Html.fromHtml(result).toString();
            JSONObject json = JSON.parseObject(html);
            if (json != null) {
                String code = json.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    if (!code.equals("0")) {
                        Logger.error("ArticleListOfSubjectParser", json.getString("msg"));
                        throw new ParseException(json.getString("msg"));
                    } else if (html.contains("\"data\":[]")) {
                        charset2 = new DataArticleListOfSubject();
                    } else {
                        try {
                            // Here data must be an object. If it is an array or missing, this
                            // throws and ends as a ParseException. An empty object returns null.
                            if (!json.getJSONObject("data").isEmpty()) {
                                charset = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataArticleListOfSubject.class) : JSON.toJavaObject(json, DataArticleListOfSubject.class);
                            } else {
                                charset = null;
                            }
                            charset2 = charset;
                        } catch (Exception e) {
                            throw new ParseException(e.getMessage());
                        }
                    }
                } else {
                    // With no code, the body is mapped unchecked.
                    charset2 = json.containsKey("result") ? JSON.parseObject(json.getString("result"), DataArticleListOfSubject.class) : JSON.toJavaObject(json, DataArticleListOfSubject.class);
                }
            }
        }
        return charset2;
    }
}
