/*
 * Bundles the inputs for decoding one image: the cache key, the current and original URIs, the
 * target size and view scale type passed in, and the downloader. It also reads the scale type,
 * downloader extra, EXIF flag and decoding options from a DisplayImageOptions at construction. All
 * fields are final and are set only in the constructor. Decoding options are copied field by field
 * into a new BitmapFactory.Options owned by this object, so later reassignment of fields on the
 * display options' own Options object does not reach this copy.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.BitmapFactory;
import android.os.Build;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Information for load and decode image
 * <p/>
 * 图片加载和解码的信息类
 *
 */
public final class ImageDecodingInfo {

    /**
     * 图片缓存文件的文件名
     */
    private final String imageKey;

    /**
     * 图片url
     */
    private final String imageUri;

    /**
     * 原始图片url
     */
    private final String originalImageUri;

    /**
     * 目标图片尺寸
     */
    private final ImageSize targetSize;

    /**
     * 图片缩放类型（用于控制图片的显示方式）
     */
    private final ImageScaleType imageScaleType;

    /**
     * 显示图片的View类型
     */
    private final ViewScaleType viewScaleType;

    /**
     * 图片下载器
     */
    private final ImageDownloader downloader;

    /**
     * 额外的下载配置（可用于下载器）
     */
    private final Object extraForDownloader;

    /**
     * 是否考虑EXIF信息回调图片
     */
    private final boolean considerExifParams;

    /**
     * 设置Bitmap读取参数配置
     */
    private final BitmapFactory.Options decodingOptions;

    /**
     * Both displayOptions and the Options returned by its getDecodingOptions are dereferenced
     * here, so neither may be null.
     */
    public ImageDecodingInfo(String imageKey, String imageUri, String originalImageUri, ImageSize targetSize,
                             ViewScaleType viewScaleType, ImageDownloader downloader, DisplayImageOptions displayOptions) {
        this.imageKey = imageKey;
        this.imageUri = imageUri;
        this.originalImageUri = originalImageUri;
        this.targetSize = targetSize;
        imageScaleType = displayOptions.getImageScaleType();
        this.viewScaleType = viewScaleType;
        this.downloader = downloader;
        extraForDownloader = displayOptions.getExtraForDownloader();
        considerExifParams = displayOptions.isConsiderExifParams();
        decodingOptions = new BitmapFactory.Options();
        // This local variable shadows the field of the same name; from here on the bare name is
        // the source and this.decodingOptions is the copy being filled.
        BitmapFactory.Options decodingOptions = displayOptions.getDecodingOptions();
        this.decodingOptions.inDensity = decodingOptions.inDensity;
        this.decodingOptions.inDither = decodingOptions.inDither;
        this.decodingOptions.inInputShareable = decodingOptions.inInputShareable;
        this.decodingOptions.inJustDecodeBounds = decodingOptions.inJustDecodeBounds;
        this.decodingOptions.inPreferredConfig = decodingOptions.inPreferredConfig;
        this.decodingOptions.inPurgeable = decodingOptions.inPurgeable;
        this.decodingOptions.inSampleSize = decodingOptions.inSampleSize;
        this.decodingOptions.inScaled = decodingOptions.inScaled;
        this.decodingOptions.inScreenDensity = decodingOptions.inScreenDensity;
        this.decodingOptions.inTargetDensity = decodingOptions.inTargetDensity;
        // inTempStorage, and inBitmap below, are references, so the copy points at the same buffer
        // or bitmap as the source rather than a duplicate.
        this.decodingOptions.inTempStorage = decodingOptions.inTempStorage;
        // These Options fields exist only from API 10 and API 11 on; on older devices they are
        // skipped and keep the defaults of a freshly created Options.
        if (Build.VERSION.SDK_INT >= 10) /* Gingerbread v2.3.3 */ {
            this.decodingOptions.inPreferQualityOverSpeed = decodingOptions.inPreferQualityOverSpeed;
        }
        if (Build.VERSION.SDK_INT >= 11) /* Honeycomb v3.0 */ {
            this.decodingOptions.inBitmap = decodingOptions.inBitmap;
            this.decodingOptions.inMutable = decodingOptions.inMutable;
        }
    }

}
