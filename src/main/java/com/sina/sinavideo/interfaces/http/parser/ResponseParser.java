/*
 * Turns a response entity into a T. The stack asks for gzip but does not decode it, so parse
 * handles a plain body and parseGzip a gzip-encoded one.
 */
package com.sina.sinavideo.interfaces.http.parser;

import com.alibaba.fastjson.JSONException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * 响应体解析器。
 * 
 * @param <T> 解析结果类型
 */
public interface ResponseParser<T> {

    /**
     * Read errors and content errors, including fastjson's JSONException, propagate to the caller.
     */
    T parse(HttpEntity entity, StringBuilder builder) throws IOException, ParseException, InternalException,
            JSONException;

    T parseGzip(HttpEntity entity, StringBuilder builder) throws IOException, ParseException,
            InternalException, JSONException;
}
