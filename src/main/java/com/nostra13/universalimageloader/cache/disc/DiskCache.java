package com.nostra13.universalimageloader.cache.disc;

import java.io.File;
import java.io.IOException;

/**
 * Interface for disk cache
 * <p/>
 * 磁盘缓存接口
 */
@Deprecated
public interface DiskCache {
    /**
     * Returns root directory of disk cache
     * <p/>
     * 获取磁盘缓存的根目录地址
     */
    File getDirectory();

    /**
     * Returns a success flag; deleting files may also fail with IOException.
     */
    boolean clear() throws IOException;
}
