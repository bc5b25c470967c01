package com.nostra13.universalimageloader.core.imageaware;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Wrapper for an Android UI View. Used for providing of some information (scale type etc.).
 * <p/>
 * <br>
 * 图片加载的目标图片载体
 *
 */
public interface ImageAware {

    /**
     * 获取对应图层的唯一标识ID
     */
    public int getId();

    /**
     * @return 该图层是否被回收
     */
    public boolean isCollected();

    /**
     * @return 适配当前图层的比例枚举
     */
    public ViewScaleType getScaleType();

}
