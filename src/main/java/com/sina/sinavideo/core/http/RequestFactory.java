/*
 * Builds Request objects from a method code, URL, optional parameters, parser and callback. For
 * method codes 1 and 3, appendParams and encode turn the parameters into a URL-encoded query
 * string on the URL; for other codes the list is handed to the request unchanged.
 */
package com.sina.sinavideo.core.http;

import android.text.TextUtils;

import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.interfaces.http.Request;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.http.parser.ResponseParser;
import com.sina.sinavideo.util.Logger;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 针对提供的请求信息组合出完整的请求串。
 */
public final class RequestFactory {

    /**
     * 通用请求构造。
     * 
     * @param method 请求方式
     * @param url 请求的url
     * @param params 请求参数,可空
     * @param parser 解析器,可空
     * @param requestCallback 回调方法,可空
     * 
     * @return 构造出的Request对象
     */
    public static <T> Request<T> createRequest(final int method, final String url, final List<NameValuePair> params, final ResponseParser<T> parser, final RequestCallback<T> requestCallback) {
        String urlStr = url;
        List<NameValuePair> tempParams = params;
        // A URL that already holds ? gets & before the parameters, otherwise ?. Example:
        // "/list?p=1" with [q=a b] becomes "/list?p=1&q=a+b".
        if (method == 1 || method == 3) {
            if (tempParams != null) {
                StringBuilder sb = new StringBuilder(url);
                if (sb.indexOf("?") >= 0) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                appendParams(sb, tempParams);
                urlStr = sb.toString();
                sb.delete(0, urlStr.length());
                Logger.info("url", urlStr);

                // Empties the caller's list and passes null params, so the values travel only in
                // the URL.
                tempParams.clear();
                tempParams = null;
            }
        }

        // For other method codes the original list, possibly null, goes to the request.
        Request<T> request = new HttpRequest<T>(method, urlStr, tempParams) {
        };
        request.setCallback(requestCallback);
        request.setParser(parser);
        if (!TextUtils.isEmpty(null))
            request.prepare();

        return request;
    }

    public static void appendParams(final StringBuilder sb, final List<NameValuePair> params) {
        // & is written only while items remain, so [a=1, b=2] gives "a=1&b=2" with no trailing &.
        int totalSize = params.size();
        int i = 0;
        for (NameValuePair entry : params) {
            sb.append(String.format("%1$s=%2$s", encode(entry.getName()), encode(entry.getValue())));
            i++;
            if (totalSize > i) {
                sb.append("&");
            }
        }
    }

    public static String encode(final String key) {
        // Null or empty text encodes to "", so a pair with no value yields "name="; URLEncoder
        // writes a space as +.
        return TextUtils.isEmpty(key) ? "" : URLEncoder.encode(key);
    }

    /**
     * The Interface RequestBody.
     * 
     */
    public interface RequestBody {

        /**
         * Gets the bytes.
         * 
         * @return the bytes
         * 
         * @throws InternalException the internal exception
         */
        byte[] getBytes() throws InternalException;

        /**
         * Gets the mime type.
         * 
         * @return the mime type
         */
        String getMimeType();
    }
}
