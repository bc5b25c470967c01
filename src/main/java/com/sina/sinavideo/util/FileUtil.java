/*
 * Static helpers for external-storage state and for creating, deleting and copying files; failures
 * come back as a false result, or as an IOException from copyFile.
 */
package com.sina.sinavideo.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与存储卡操作。
 */
public final class FileUtil {

    /**
     * 存储卡已挂载且可写。
     */
    public static boolean isSdcardAvailable() {
        // True only when mounted read-write; read-only media give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 存储卡已挂载（可写或只读）。
     */
    public static boolean isExternalAvailable() {
        String state = Environment.getExternalStorageState();
        // Accepts read-only media as well, unlike isSdcardAvailable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * 建好父目录并创建文件，文件已存在也算成功。
     */
    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is ignored; if it fails, createNewFile throws IOException,
                // which is logged and returns false.
                parent.mkdirs();
            }
            // An existing file returns true without being touched; createNewFile returns false if
            // the file appeared in between.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.logException("FileUtil", "createFile failed: " + file, e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing path returns false without trying to delete it.
        return file.exists() && file.delete();
    }

    /**
     * Overwrites dest with the full contents of src; when dest is missing it is created.
     */
    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        // The nested try blocks close both streams even when reading or writing throws, and the
        // input stays open until the output is closed.
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 only at the end, and a partial read writes just len bytes, so
                // the last chunk is copied without padding.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
