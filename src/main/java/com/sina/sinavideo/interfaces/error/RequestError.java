/*
 * Checked exception passed to onFailure; the four constructors mirror Exception's, so a message, a
 * cause or both can be carried.
 */
package com.sina.sinavideo.interfaces.error;

/**
 * 请求失败时交给回调的错误基类。
 */
public class RequestError extends Exception {

    /**
     * Fixed because Exception is Serializable, so recompiling does not change the serialized
     * form's id.
     */
    private static final long serialVersionUID = 1L;

    public RequestError() {
        super();
    }

    public RequestError(String message) {
        super(message);
    }

    public RequestError(Throwable cause) {
        super(cause);
    }

    public RequestError(String message, Throwable cause) {
        super(message, cause);
    }
}
