/*
 * Helpers shared by the reader screens. They build relative publish-time text from localized
 * string resources and keep a per-source cache of article summary lists loaded from the subject,
 * guess-you-like, subscription or favourite stores. They also record read state through the event
 * bus and the matching store, copy streams, check whether the app is in front and count
 * characters. formatTimestamp writes the same date pattern that formatRelativeDate parses.
 */
package com.sina.sinareader.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.DebugConfig.ArticleListKey;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.favourite.FavouriteManager;
import com.sina.sinareader.guesslove.GuessLoveCache;
import com.sina.sinareader.subject.ArticleListOfSubjectDao;
import com.sina.sinareader.subscribe.SubscribeArticleStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用方法
 * 
 */
public final class CommonUtils {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The cache is keyed only by the from value, so a cached list comes back whatever sourceId or
     * subjectId is passed later, until clearArticleList removes that key.
     */
    private static Map<String, List<ArticleSimpleInfoModel>> articleListCache = new HashMap<String, List<ArticleSimpleInfoModel>>();
    
	/**
	 * 计算id末四位数值与seq的和
	 * 
	 * @param id id
	 * @param seq 基数
	 * @return
	 */
	public static long addSuffixValue(String id, long seq) {
	    if(TextUtils.isEmpty(id) || id.length() < 4) {
	        return seq;
	    }
	    
	    // An id of "a12345" with seq 100 takes "2345" and returns 2445. If the last four
	    // characters are not digits, Long.valueOf throws NumberFormatException.
	    long value = Long.valueOf(id.substring(id.length() - 4, id.length()));
	    return seq + value;
	}
	
	/**
	 * 将timestamp转换为容易阅读的描述
	 * 
	 * @param millis 毫秒数
	 * @param context context
	 * @return
	 */
	public static String formatTimestamp(long millis, Context context) {
		Date date = new Date(millis);
		return formatRelativeDate(dateFormat.format(date), context);
	}
	
	/**
	 * 将日期串转换为容易阅读的描述
	 * 
	 * @param dateStr dateStr
	 * @param context context
	 * @return
	 */
    public static String formatRelativeDate(String dateStr, Context context) {
		if (TextUtils.isEmpty(dateStr)) {
			return "";
		}
		Date pubDate = null;
		String formatTime = dateStr;
		try {
			pubDate = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			// A string that does not match the pattern is read as seconds since the epoch, so
			// "1400000000" becomes 1400000000000 ms. A non-numeric string throws
			// NumberFormatException here.
			pubDate = new Date(Long.parseLong(dateStr) * 1000);
		}
		if (pubDate != null) {
			Calendar current = Calendar.getInstance();
			current.setTime(new Date());

			int cyear = current.get(Calendar.YEAR);
			int cmonth = current.get(Calendar.MONTH) + 1;
			int cday = current.get(Calendar.DAY_OF_MONTH);
			int chour = current.get(Calendar.HOUR_OF_DAY);
			int cminute = current.get(Calendar.MINUTE);

			current.setTime(pubDate);

			int year = current.get(Calendar.YEAR);
			int month = current.get(Calendar.MONTH) + 1;
			int day = current.get(Calendar.DAY_OF_MONTH);
			int hour = current.get(Calendar.HOUR_OF_DAY);
			int minute = current.get(Calendar.MINUTE);

			// The checks compare calendar fields, so "yesterday" means a day of month one less
			// within the same month and year. The first of a month against the last day of the
			// previous month gets the month-date form.
			if (cyear == year) {
				if (cmonth == month) {
					if (cday == day) {
						if (chour == hour) {	
						    // A publish minute equal to or later than the current one in the same
						    // hour, including a future time, gives the within-a-minute text.
						    if(cminute <= minute) {
						        formatTime = context.getString(R.string.common_date_today_in_one_minute);
						    }
							else {
    							// A difference of exactly 30 gives the half-hour text. Otherwise
    							// the difference fills the in-an-hour text, so published 12:05 and
    							// now 12:47 gives "42".
    							if ((cminute - minute) == 30) {
    								formatTime = context.getString(R.string.common_date_today_half_hour);
    							} else {
    								formatTime = String.format(context.getString(R.string.common_date_today_in_one_hour), padTwoDigits(cminute - minute));
    							}
						    }
						} else if ((chour - hour) == 1) {
							if ((cminute - minute) == 0) {
								formatTime = context.getString(R.string.common_date_today_one_hour);
							} else {
								// Across one hour boundary the minutes are counted through the
								// hour. Published 11:50 and now 12:10 gives 60 - 50 + 10 = 20.
								// Published 11:10 and now 12:20 gives 70, which falls back to the
								// clock time.
								int total = 60 - minute + cminute;
								if (total == 30) {
									formatTime = context.getString(R.string.common_date_today_half_hour);
								} else if (total > 60) {
									formatTime = String.format(context.getString(R.string.common_date_today_hour_minute), padTwoDigits(hour), padTwoDigits(minute));
								} else {
									formatTime = String.format(context.getString(R.string.common_date_today_in_one_hour), padTwoDigits(total));
								}
							}
						} else {
							formatTime = String.format(context.getString(R.string.common_date_today_hour_minute), padTwoDigits(hour), padTwoDigits(minute));
						}
					} else if ((cday - day) == 1) {
						formatTime = String.format(context.getString(R.string.common_date_yesterday_hour_minute), padTwoDigits(hour), padTwoDigits(minute));
					} else {
						formatTime = String.format(context.getString(R.string.common_date_month_date), padTwoDigits(month), padTwoDigits(day));
					}
				} else {
					formatTime = String.format(context.getString(R.string.common_date_month_date), padTwoDigits(month), padTwoDigits(day));
				}
			} else {
				formatTime = String.format(context.getString(R.string.common_date_year_month_date), year, padTwoDigits(month), padTwoDigits(day));
			}

			// Only the first character is dropped when it is "0", so a result starting "05"
			// becomes "5".
			if (formatTime.indexOf("0") == 0 && formatTime.length() >= 2) {
				formatTime = formatTime.substring(1);
			}
		}
		return formatTime;
	}

	private static String padTwoDigits(int number) {
		// 7 gives "07"; 10 and above are returned unchanged.
		return (number < 10) ? ("0" + String.valueOf(number)) : String.valueOf(number);
	}
	
    /**
     * 本地文件是否已经下载
     * 
     * @param url
     * @return
     */
    public static boolean isFileCached(String url) {
        File cacheFile = null;
        try {
            // An IOException while resolving the body file is printed, and the method then reports
            // the file as not cached.
            cacheFile = SinaReaderApp.getInstance().articleManager.getBodyFile(url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cacheFile != null && cacheFile.exists();
    }
    
    /**
     * 获取文章列表 
     * 
     * @param from 文章来源标识
     * @param sourceId 订阅源ID（如果是订阅源列表，需要传本参数）
     * @param subjectId 专题ID（如果是专题列表，需要传本参数）
     * @return
     */
    public static List<ArticleSimpleInfoModel> getArticleList(String from, String sourceId, String subjectId) {
        if(TextUtils.isEmpty(from)) {
            return null;
        }
        
        // A null or empty cached list counts as a miss, so an empty result is queried again on
        // every call.
        List<ArticleSimpleInfoModel> articleModels = articleListCache.get(from);
        if(articleModels == null || articleModels.size() <= 0) {
            if("Special_Article_List".equals(from)) {
                ArticleListOfSubjectDao listDao = SinaReaderApp.getInstance().subjectCache;
                articleModels = listDao.queryArticleSummaries(subjectId);
            }
            else if("Guess_You_Like".equals(from)) {
                GuessLoveCache dao = SinaReaderApp.getInstance().guessLoveCache;
                articleModels = dao.queryArticleSimpleList();
            }
            else if("Source_Article_List".equals(from)) {
                SubscribeArticleStore dao = SinaReaderApp.getInstance().subscribeCache;
                articleModels = dao.queryArticleSimpleInfos(sourceId);
            }
            else if("Collect_List".equals(from)) {
            	FavouriteManager dao = SinaReaderApp.getInstance().favouriteManager;
            	articleModels = dao.getSimpleInfoList();
            }
            // The result is cached even when null or empty. A from value matching none of the four
            // sources queries nothing.
            articleListCache.put(from, articleModels);
        }
        
        return articleModels;
    }

	public static void clearArticleList(String from) {
		articleListCache.remove(from);
	}
    
    /**
     * 通知文章已读
     * 
     * @param from 列表来源
     */
    public static void markArticleRead(final String from, String sourceId, String subjectId, String articleId, final int position) {
        final String key = ArticleListKey.buildArticleListKey(from);
        
        // Listeners on the key built from from receive code 10 with the row position in this
        // bundle. Afterwards only the three article stores get is_read = 1; for "Collect_List" and
        // any other value, only the event is sent.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        
        // 10：文章已读
        SinaReaderApp.getInstance().getEventBus().sendWithBundle(key, 10, bundle);
        // 更新数据库
        if("Special_Article_List".equals(from)) {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            
            ArticleListOfSubjectDao dao = SinaReaderApp.getInstance().subjectCache;
            dao.updateArticleValues(values, subjectId, articleId);
        }
        else if("Guess_You_Like".equals(from)) {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            
            GuessLoveCache dao = SinaReaderApp.getInstance().guessLoveCache;
            dao.updateArticleValues(values, articleId);
        }
        else if("Source_Article_List".equals(from)) {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            
            SubscribeArticleStore dao = SinaReaderApp.getInstance().subscribeCache;
            dao.updateArticleValues(values, sourceId, articleId);
        }
    }
    
    public static void copyStream(InputStream srcStream, File targetFile) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int read = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream; a return of 0 also
            // ends the loop.
            while((read = srcStream.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            
            fos.flush();
        }
        catch(Exception e) {
            // Only an IOException is rethrown; any other exception is printed and the method
            // returns normally.
            e.printStackTrace();
            if(e instanceof IOException) {
                throw (IOException) e;
            }
        }
        finally {
            // Both streams are closed here, including the caller's srcStream, so it cannot be read
            // afterwards. Close failures are only printed.
            try {
                if(fos != null) {
                    fos.close();
                }
                
                if(srcStream != null) {
                    srcStream.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static boolean isAppInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is checked. The result is true when its top activity belongs to
        // another package, and false when it is this app's or when no task is returned.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * 统计字符数，中文字符统计为1，英文字符统计为0.5
	 * @param content
	 * @return
	 */
	public static int countChars(CharSequence content) {
		double len = 0;
		for (int i = 0; i < content.length(); i++) {
			char cc = content.charAt(i);
			// Characters 1 to 126 count 0.5 and all others, including Chinese, 0 and 127, count 1.
			// "ab中" gives 2, and "abc" gives 1.5, which rounds to 2.
			if (cc < 127 && cc > 0) {
				len += 0.5;
			} else {
				len += 1;
			}
		}
		return (int)Math.round(len);
	}
}
