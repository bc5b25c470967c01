/*
 * Keeps a size-limited disk cache of image files whose entries map a key, turned into a file name
 * by FileNameUtils.toFileName, to a file path, and decodes those files into optionally downsampled
 * Bitmaps. open picks the internal or external cache directory and builds the instance, whose
 * constructor indexes existing files on a background thread. saveStream and saveBytes write a
 * file, record it and, for the internal cache, evict the least recently accessed entries.
 * getScaledBitmap records a file on first use and drops entries whose files have disappeared. The
 * access-ordered map `entries` doubles as the lock, and entryCount and totalSize are updated
 * beside it on every change.
 */
package com.sina.sinavideo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sina.sinavideo.util.FileNameUtils;
import com.sina.sinavideo.util.FileUtil;
import com.sina.sinavideo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk cache for thumbnail files that evicts the least recently used
 * entries once the entry count or total size exceeds its limits.
 */
public final class DiskLruCache
{

	/**
	 * 最大entry数目为64
	 */
	private static final int MAX_ENTRIES = 64;

	/**
	 * 最大size为5M
	 */
	private long maxSize = 5 * 1024 * 1024;

	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

	private float scale;

	/**
	 * 压缩质量
	 */
	private int quality = 70;

	/**
	 * Mirrors entries.size() after each put or remove, so trimCache can compare it with maxEntries
	 * without calling into the map.
	 */
	private int entryCount = 0;
	
	/**
	 * Running sum of the lengths of recorded files: added to when an entry is recorded and reduced
	 * when one is evicted or forgotten.
	 */
	private int totalSize = 0;
	
	private boolean external;

	/**
	 * 存储所有的cache
	 */
	private final Map<String, String> entries;

	/**
	 * Read only by getFile; the indexing thread and clear locate directories through the Context
	 * instead.
	 */
	private final File cacheDir;
    
    private final int maxEntries = MAX_ENTRIES;
	
	/**
	 * Set by each call to open from the Context it is given.
	 */
	public static String packageName = null;
	
	private DiskLruCache(Context context, File cacheDir, boolean external)
	{
		// The third LinkedHashMap argument turns on access order, so each get or put moves a key
		// to the end and iteration starts at the least recently used entry, which trimCache relies
		// on.
		this.entries = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));
		File innerCacheDir = context.getCacheDir();
		// The cache counts as internal when its path starts with the app's cache directory path; a
		// null cache directory gives an empty prefix, which every path matches.
		final boolean internal = cacheDir.getAbsolutePath().startsWith(
		        innerCacheDir == null ? "" : innerCacheDir.getAbsolutePath());
		//初始化时生成hash表
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Internal cache: index every plain file already in the thumbnails directory
					// by its file name. Other caches: delete the internal thumbnail files instead.
					if (internal)
					{
						File dir = getDiskCacheDir(context, DEFAULT_THUMBNAIL_CACHE_DIR);
						if (dir != null)
						{
							File[] fs = dir.listFiles();
							if (fs != null)
							{
								// Runs after the constructor returns, so entries may still be
								// filling while early lookups run; holding the map lock keeps
								// those lookups from interleaving with the scan.
								synchronized (entries)
								{
									for (File f : fs)
									{
										if (f.isFile())
										{
											entries.put(f.getName(), f.getAbsolutePath());
											entryCount = entries.size();
											totalSize += new File(f.getAbsolutePath()).length();
										}
									}
								}
							}
						}
					}
					else
					{
						clearInternalDir(context);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		this.cacheDir = cacheDir;
		this.external = external;
		
		if (this.external) {
			maxSize = 5 * 1024 * 1024 * 2;
		}
	}
	
	/**
	 * Returns null when no directory can be resolved or when the directory is not a writable
	 * directory, so callers must check the result.
	 */
	public static DiskLruCache open(Context context, boolean external)
	{
		DiskLruCache cache = null;
		packageName = context.getPackageName();
		File file = null;
		if (external) {
			// getExternalFilesDir can return null, for example when external storage is
			// unavailable, in which case the internal cache directory is used.
			file = context.getExternalFilesDir(DEFAULT_THUMBNAIL_CACHE_DIR);
			if (file == null) {
				file = DiskLruCache.getDiskCacheDir(context, DEFAULT_THUMBNAIL_CACHE_DIR);
			}
		} else {
			file = DiskLruCache.getDiskCacheDir(context, DEFAULT_THUMBNAIL_CACHE_DIR);
		}
		
		if (file == null) {
			Logger.error("DiskLruCache", "openCache == cacheDir is null ... ");
		} else {
			if (!file.exists()) {
				file.mkdir();
			}
			
			if (file.isDirectory() && file.canWrite()) {
				// The external flag is passed on even when the internal fallback directory was
				// chosen.
				cache = new DiskLruCache(context, file, external);
			}
		}
		
		return cache;
	}

	/**
	 * Writes the stream to path only when the key has no recorded entry, then records it; the
	 * stream is closed by writeStreamToFile either way. IO failures are printed and leave nothing
	 * recorded.
	 */
	public final void saveStream(String key, InputStream is, String path)
	{
		synchronized (entries)
		{
			if (lookupPath(key) == null)
			{
				try
				{
					if (writeStreamToFile(is, path))
					{
						recordEntry(key, path);
						// Only the internal cache is trimmed; an external cache grows without
						// eviction here.
						if (!external)
							trimCache();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same flow as saveStream but for an in-memory byte array.
	 */
	public final void saveBytes(String key, byte[] bytes, String path)
	{
		synchronized (entries)
		{
			if (lookupPath(key) == null)
			{
				try
				{
					if (writeBytesToFile(bytes, path))
					{
						recordEntry(key, path);
						if (!external)
							trimCache();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Evicts from the head of the access-ordered map, the least recently used entry, deleting its
	 * file, until both limits hold. At most four entries go per call, so a cache far over its
	 * limits shrinks over several saves.
	 */
	private void trimCache()
	{
		int trimCount = 0;
		int max = 4;
		while (trimCount < max)
		{   
			if (entryCount <= maxEntries && totalSize <= maxSize)
			{   
				return;
			}
			
			// The first entry of the iterator is the one accessed longest ago.
			Map.Entry<String, String> toRemove = entries.entrySet().iterator().next();
			File file = new File(toRemove.getValue());
			totalSize = (int)(totalSize - file.length());
			entries.remove(toRemove.getKey());
			file.delete();
			
			entryCount = entries.size();
			
			trimCount++;
		}
	}

	/**
	 * Passing -1 for both sizes makes calcSampleSize return 1, so the file is decoded at full
	 * size.
	 */
	public final Bitmap getBitmap(String key, String path)
	{
        return getScaledBitmap(key, path, -1, -1);
	}
	
	/**
	 * Decodes a recorded file, or, when the key is unknown, a non-empty file at path, which is
	 * recorded before decoding. A failed decode drops the entry only when decodeScaled deleted the
	 * file, and the size taken before decoding is what gets subtracted from totalSize.
	 */
	public final Bitmap getScaledBitmap(String key, String path, int reqWidth, int reqHeight)
	{
        synchronized (this.entries)
        {   
        	Bitmap bitmap = null;
            String existingPath = lookupPath(key);
            if (existingPath != null)
            {   
            	long length = new File(existingPath).length();
            	bitmap = decodeScaled(existingPath, reqWidth, reqHeight);
            	if (bitmap == null)
            		forgetIfDeleted(key, existingPath, length);
            }
            else
            {
            	File f = new File(path);
        		if (f.exists() && f.length() > 0)
        		{   
        			long length = f.length();
        			recordEntry(key, path);
                    bitmap = decodeScaled(path, reqWidth, reqHeight);
                    if (bitmap == null)
                    	forgetIfDeleted(key, path, length);
        		}
            }
            return bitmap;
        }
	}

	public static final String DEFAULT_THUMBNAIL_CACHE_DIR = "thumbnails";

	/**
	 * Builds cacheDir/uniqueName from the app cache directory without creating it; returns null
	 * when getCacheDir fails.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName)
	{
		File file = null;
		try {
			String cacheDirPath = context.getCacheDir().getPath();
			file = new File(cacheDirPath + File.separator + uniqueName);
		} catch (Exception e) {
			Logger.logException("DiskLruCache", "getDiskCacheDir has execption!", e);
		}
		
		return file;
	}

	/**
	 * 将图片二进制字节流写到文件，并返回是否成功
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private static boolean writeStreamToFile(InputStream is, String path) throws IOException,
	        FileNotFoundException
	{
		// Returns false when path is null, the file cannot be created, or the copied file is
		// empty; the input stream is closed in every case.
		boolean result = true;

		OutputStream os = null;

        try
        {            
        	final int bufferSize = 8192;
        	byte[] buffer = new byte[bufferSize];

        	boolean createSuccess = false;
        	File outputFile = null;

        	if (path != null)
        	{
        		outputFile = new File(path);
        		if (FileUtil.createFile(outputFile))
        		{
        			createSuccess = true;
        		}
        	}

        	if (createSuccess)
        	{
        		os = new BufferedOutputStream(new FileOutputStream(path), bufferSize);
        		int size = 0;
        		while ((size = is.read(buffer)) != -1)
        		{
        			os.write(buffer, 0, size);
        		}

        		os.flush();
        		
        		long fileSize = outputFile.length();
        		if (fileSize <= 0)
        		{
        			result = false;
        		}
        	}
        	else
        	{
        		result = false;
        	}
		}
        finally
        {
        	if (os != null) 
            	os.close();
        	
        	is.close();
        }
		return result;
	}
	
	/**
	 * Returns false when path is null or the file cannot be created; unlike writeStreamToFile it
	 * does not reject an empty result.
	 */
	private static boolean writeBytesToFile(byte[] data, String path) throws IOException,
	FileNotFoundException
	{
		boolean result = true;
		
		OutputStream os = null;
		
		try
		{            
			boolean createSuccess = false;
			File outputFile = null;
			
			if (path != null)
			{
				outputFile = new File(path);
				if (FileUtil.createFile(outputFile))
				{
					createSuccess = true;
				}
			}
			
			if (createSuccess)
			{
				os = new BufferedOutputStream(new FileOutputStream(path), 8192);
				os.write(data, 0, data.length);
				os.flush();
			}
			else
			{
				result = false;
			}
		}
		finally
        {
        	if (os != null) 
            	os.close();
        }
		return result;
	}

	/**
	 * Maps the key to a File inside cacheDir without checking that it exists or is recorded.
	 */
	public final File getFile(String key)
	{
		return new File(cacheDir, FileNameUtils.toFileName(key));
	}

	/**
	 * 清空所有的文件缓存
	 * 
	 * @param context
	 */
	public final void clear(Context context, boolean external)
	{
		File dir;
		if (external) {
			dir = context.getExternalFilesDir(DEFAULT_THUMBNAIL_CACHE_DIR);
			if (dir != null) {
				deleteFilesIn(dir);
				Logger.debug("DiskLruCache", "Delete file " + dir.getAbsolutePath());
			}
		}
		
		clearInternalDir(context);
		
		entryCount = 0;
		totalSize = 0;
		entries.clear();
	}
	
	private static void clearInternalDir(Context context)
	{
		File dir = getDiskCacheDir(context, DEFAULT_THUMBNAIL_CACHE_DIR);
		if (dir != null) {
			deleteFilesIn(dir);
			Logger.debug("DiskLruCache", "Delete file " + dir.getAbsolutePath());
		}
	}
	
	/**
	 * 获取缓存图片的大小
	 */
	public static long getCacheSize(Context context, boolean external)
	{
		long size = 0;
		File thumb = getDiskCacheDir(context, DEFAULT_THUMBNAIL_CACHE_DIR);
		
		if (external) {
			File externalThumb = context.getExternalFilesDir(DEFAULT_THUMBNAIL_CACHE_DIR);
			size += getDirSize(externalThumb);
		}
		size += getDirSize(thumb);

		return size;
	}
	
	private static void deleteFilesIn(File path)
	{
		if (path != null)
		{
			File[] list = path.listFiles();
			if (list != null)
			{
				for (File f : list)
				{
					if (f != null && f.isFile())
					{
						f.delete();
					}
				}
			}
		}
	}
	
	private static long getDirSize(File path)
	{
		long size = 0;
		if (path != null)
		{
			File[] list = path.listFiles();
			if (list != null)
			{
				for (File f : list)
				{
					if (f != null && f.isFile())
					{
						size += f.length();
					}
				}
			}
			Logger.debug("DiskLruCache", "File " + path.getAbsolutePath() + " size " + size);
		}
		return size;
	}

	public final void setScale(float scale)
	{
		this.scale = scale;
	}

	/**
	 * Records the cached file path for the given key and updates the entry
	 * count and total size.
	 */
	private void recordEntry(String key, String path)
	{
		entries.put(FileNameUtils.toFileName(key), path);
		
		entryCount = entries.size();
		totalSize += new File(path).length();
	}

	/**
	 * Returns the path of the cached file recorded for the given key, or null
	 * if none is recorded.
	 */
	private String lookupPath(String key)
	{   
		return entries.get(FileNameUtils.toFileName(key));
	}

	/**
	 * Drops the entry for the given key when its file no longer exists.
	 */
	private void forgetIfDeleted(String key, String path, long length)
	{
		if (!new File(path).exists())
		{
			entries.remove(FileNameUtils.toFileName(key));
			entryCount = entries.size();
			totalSize = (int)(totalSize - length);
		}
	}

	/**
	 * Decodes the file at the given path, downsampled towards the requested
	 * size; a file that cannot be decoded is deleted.
	 */
	private static Bitmap decodeScaled(String path, int reqWidth, int reqHeight)
	{   
		Bitmap b = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		// Calculate inSampleSize
		BitmapFactory.decodeFile(path, options);
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;
		int sampleSize = calcSampleSize(srcWidth, srcHeight, reqWidth, reqHeight);

		applySampleSize(options, sampleSize);
		try
		{
			// Decode bitmap with inSampleSize set
			b = BitmapFactory.decodeFile(path, options);
			if (b == null) {
				FileUtil.deleteFile(path);
			}
		}
		catch (java.lang.OutOfMemoryError oom)
		{
			oom.printStackTrace();
			Logger.error("DiskLruCache", "OutOfMemoryError size = " + sampleSize + " -- " + reqWidth + "," + reqHeight + " -- " + srcWidth + "," + srcHeight + " path = " + path);
			
			System.gc();
		}
		
		return b;
	}

	/**
	 * Reads the whole stream into memory first because the bounds pass and the real decode each
	 * need the data from the start; the stream is closed and null returned on any failure.
	 */
	public static Bitmap decodeStream(InputStream fis, int reqWidth, int reqHeight)
	{   
		Bitmap bitmap = null;
		int width = -1;
		int height = -1;
		int size = -1;
		try
		{
			byte[] buff = readAll(fis);
			if (buff == null)
			{   
				return bitmap;
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
			width = options.outWidth;
			height = options.outHeight;
			size = calcSampleSize(width, height, reqWidth, reqHeight);
			applySampleSize(options, size);
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
		}
		catch (java.lang.OutOfMemoryError oom)
		{
			oom.printStackTrace();
			Logger.error("DiskLruCache", "InputStream OutOfMemoryError size = " + size + " -- " + reqWidth + "," + reqHeight + " -- " + width + "," + height);

			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bitmap;
	}

	private static void applySampleSize(BitmapFactory.Options options, int sampleSize)
	{
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
	}

	/**
	 * Downsamples only when a target is given and the source exceeds it in both dimensions, and
	 * the factor comes from width alone: 1000x800 to 300x200 gives round(1000/300) = 3, while
	 * 1000x100 to 300x200 gives 1.
	 */
	private static int calcSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		int sampleSize = 1;
		if (dstWidth > 0 && dstHeight > 0)
		{   
			if (srcWidth > dstWidth && srcHeight > dstHeight)
			{   
				sampleSize = Math.round(srcWidth / (float) dstWidth);
			}	
		}
		return sampleSize;
	}

	/**
	 * Closes the input stream as well as the buffer, even when a read throws.
	 */
	private static byte[] readAll(InputStream in) throws Exception
	{   
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		try
		{
			int bytesRead = 0;
			while ((bytesRead = in.read(buff)) != -1)
			{
				bos.write(buff, 0, bytesRead);
			}
		}
		finally
		{
			bos.close();
			in.close();
		}
		
		return bos.toByteArray();
	}
}
