/*
 * Reports a transport failure as a RequestError, so it reaches a callback's onFailure. The
 * constructors pass the message and cause on unchanged.
 */
package com.sina.sinavideo.core.exception;

import com.sina.sinavideo.interfaces.error.RequestError;

/**
 * 网络传输错误：连接失败、超时、协议错误等。
 */
public class HttpException extends RequestError {

    private static final long serialVersionUID = 1L;

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
