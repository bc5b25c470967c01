/*
 * Reports a response that could not be turned into a model, as a RequestError.
 */
package com.sina.sinavideo.core.exception;

import com.sina.sinavideo.interfaces.error.RequestError;

/**
 * 响应数据解析失败，或服务端返回了错误码（消息为服务端给出的说明）。
 */
public class ParseException extends RequestError {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }

    /**
     * @param content 解析失败的原始内容
     */
    public ParseException(Throwable cause, String content) {
        // The raw content becomes the error's message, so it shows up with the cause.
        super(content, cause);
    }
}
