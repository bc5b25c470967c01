package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Provides decoding original image to {@link Bitmap}.
 * <p/>
 * 图片解码接口
 *
 */
public interface ImageDecoder {

    /**
     * Produces the Bitmap; read or stream failures surface as IOException.
     */
    Bitmap decode() throws IOException;
}
