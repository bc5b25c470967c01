/*
 * Parses the latest-subscribed-articles response into DataLatestArticle after HTML-decoding the
 * body. It always maps the top-level object and never a "result" member. A non-"0" code only logs
 * the server's "msg" and returns null, while parse failures are turned into a ParseException with
 * a fixed localized message.
 */
package com.sina.sinareader.common.parser;

import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.json.DataLatestArticle;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.IOException;

/**
 * @Title: LatestArticleListParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: 获取最新订阅内容列表
 */
public final class LatestArticleListParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        return parseModel(jsonStr);
    }

    private static IBaseModel parseModel(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        IBaseModel info = null;
        try {
            if(!TextUtils.isEmpty(jsonStr)) {
                // Decoded the same way as in the other list parsers, so entities are resolved and
                // markup dropped before JSON parsing.
                jsonStr = Html.fromHtml(jsonStr).toString();
                JSONObject jsonObjParent = JSON.parseObject(jsonStr);
                if(jsonObjParent != null) {
                    String code = jsonObjParent.getString("code");
                    // Unlike most parsers here, a failure code does not throw; the caller gets
                    // null.
                    if(code.equals("0")) {
                        info = JSON.toJavaObject(jsonObjParent, DataLatestArticle.class);
                    }
                    else {
                        Logger.error("LatestArticleListParser", jsonObjParent.getString("msg"));
                    }
                }
            }
        }
        catch(Exception e) {
            // Catches everything raised above, whether malformed JSON, a missing "code" or a
            // mapping error, and prints its stack trace first.
            e.printStackTrace();
            if(e instanceof InternalException) {
                throw (InternalException)e;
            }
            else {
                // Each such failure leaves with the same common_server_error string as its
                // message, so the original error text reaches only the log.
                Logger.errorWithThrowable("LatestArticleListParser", "catch exception", e);
                throw new ParseException(SinaReaderApp.getInstance().getString(R.string.common_server_error));
            }
        }
        return info;
    }
}
