/*
 * Writes a crash log and ends the process when an exception escapes the thread that installed the
 * handler. The log goes into cacheDir, named after the crash time, and holds one header line
 * followed by the stack trace.
 */
package com.sina.sinareader.common.util;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 程序崩溃信息处理
 * 
 */
public final class CrashHandler {
	/**
	 * 格式化日期
	 * 
	 * @param millis
	 *            时间戳（毫秒）
	 * @return
	 */
	public static String formatFileTimestamp(long millis) {
		// The pattern puts hyphens between hour, minute and second, so the result has no colons;
		// installCrashHandler uses it as the log file name.
		Date date = new Date(millis);
		SimpleDateFormat formatterTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		return formatterTime.format(date);
	}
	/**
	 * 直接退出的处理操作
	 */
	private static Thread.UncaughtExceptionHandler exitHandler = new Thread.UncaughtExceptionHandler() {
	    @Override
	    public final void uncaughtException(Thread thread, Throwable e) {
	        System.exit(0);
	    }
	};

	/**
	 * 安装程序崩溃log收集
	 * 
	 * @param cacheDir
	 *            存放路径
	 * @param versionCode
	 *            版本号
	 */
	public static void installCrashHandler(final String cacheDir, final int versionCode) {
	    // The handler is set on the calling thread only, not as the default handler, so exceptions
	    // on other threads are not logged here.
	    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public final void uncaughtException(Thread thread, Throwable e) {
					e.printStackTrace();
					// With a null cacheDir nothing is written and the process just exits.
					if (cacheDir != null) {
                        File desDir = new File(cacheDir);
                        if (!desDir.exists()) {
                            desDir.mkdirs();
                        }
                        
                        String timestampStr = formatFileTimestamp(System.currentTimeMillis());
                        String filePath = cacheDir + "/" + timestampStr + ".txt";
                        File file = new File(filePath);
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        
                        PrintWriter writer;
                        try {
                            // If the file cannot be opened for writing, the process exits without
                            // a log.
                            writer = new PrintWriter(filePath);
                        } catch (FileNotFoundException e1) {
                            System.exit(0);
                            return;
                        }
                        
                        // The header records the crash time, versionCode and
                        // Build.VERSION.RELEASE, and String.format fills the thread name into %s.
                        String info = "crashed by uncaught exception" + " at " + timestampStr + ", apk version is " + versionCode + ", os version is "
                            + Build.VERSION.RELEASE + ", thread: %s\r\n";
                        writer.write(String.format(info, thread.getName()));
                        e.printStackTrace(writer);
                        writer.flush();
                        writer.close();
                    }
                    
                    // Every path ends in System.exit(0), so the exception is never passed on to
                    // another handler.
                    System.exit(0);
				}
			});
		}
}
