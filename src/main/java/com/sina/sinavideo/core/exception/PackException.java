/*
 * Reports, as a RequestError, a failure while building a request, keeping its cause.
 */
package com.sina.sinavideo.core.exception;

import com.sina.sinavideo.interfaces.error.RequestError;

/**
 * 请求打包（参数、请求体）失败。
 */
public class PackException extends RequestError {

    private static final long serialVersionUID = 1L;

    public PackException(Throwable cause) {
        super(cause);
    }
}
