/*
 * Wraps the response entity as received; the stream inside is neither read nor closed here.
 */
package com.sina.sinavideo.core.upload;

import org.apache.http.HttpEntity;

/**
 * 上传请求的原始响应体。
 */
public class UploadFileResponse {

    private HttpEntity entity;

    public UploadFileResponse(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
