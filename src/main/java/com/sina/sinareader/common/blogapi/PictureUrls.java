/*
 * Derives image URLs from picture addresses: a portrait URL from a uid, size variants of hosted
 * images made by rewriting the path segment that follows the host, and pixel dimensions parsed
 * from the file name. getThumbnailUrl and getBmiddleUrl share one pattern: containsMatch detects
 * which of two host regexes appears, findFirstMatch takes the matched prefix, and the next path
 * segment is swapped for a size keyword. The helpers compile their pattern on every call and keep
 * no state.
 */
package com.sina.sinareader.common.blogapi;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PictureUrls {
    /**
     * %1$s receives the uid, and a null uid is formatted as the text "null".
     */
    public static final String PORTRAIT_URL = "http://portrait5.sinaimg.cn/%1$s/blog/180";
    /**
     * These are regular expressions, not literal prefixes. [\\d]+ accepts any number of digits
     * after the letters.
     */
    public static final String MP_BASE_URL = "http://mp[\\d]+.sinaimg.cn/";
    public static final String S_BASE_URL = "http://s[\\d]+.sinaimg.cn/";

    public static String getPortraitUrl(String uid) {
        return TextUtils.isEmpty(PORTRAIT_URL) ? "" : String.format(PORTRAIT_URL, uid);
    }

    /**
     * Returns "" for empty input. When neither host regex matches, it returns the original input
     * with any brackets kept, because thumbnailUrl was set before they were stripped.
     */
    public static String getThumbnailUrl(String picBigPath) {
        String thumbnailUrl = TextUtils.isEmpty(picBigPath) ? "" : picBigPath;
        if (!TextUtils.isEmpty(picBigPath)) {
            picBigPath = picBigPath.replace("[", "").replace("]", "");
            String pictype = "frame.312x280";
            if (containsMatch(MP_BASE_URL, picBigPath)) {

                if (!TextUtils.isEmpty(picBigPath)) {
                    thumbnailUrl = findFirstMatch(MP_BASE_URL, picBigPath);
                    if (!TextUtils.isEmpty(thumbnailUrl)) {
                        // oldPlace is the index just past the matched host prefix, and newPlace is
                        // the next "/". The text between them is the segment to swap.
                        int oldPlace = picBigPath.indexOf(thumbnailUrl) + thumbnailUrl.length();
                        int newPlace = picBigPath.indexOf("/", oldPlace);
                        if ((oldPlace != -1) && (newPlace != -1)) {
                            String place = picBigPath.substring(oldPlace, newPlace);
                            // String.replace swaps every occurrence of that segment text in the
                            // URL, not only the one after the host. For example,
                            // prefix+"large/x.jpg" becomes prefix+"frame.312x280/x.jpg".
                            thumbnailUrl = picBigPath.replace(place, pictype);
                        } else {
                            thumbnailUrl = picBigPath;
                        }
                    } else {
                        thumbnailUrl = picBigPath;
                    }
                } else {
                    thumbnailUrl = "";
                }
            } else if (containsMatch(S_BASE_URL, picBigPath)) {
                // Hosts matching S_BASE_URL get the "wap320" keyword instead of the frame size.
                pictype = "wap320";
                if (!TextUtils.isEmpty(picBigPath)) {
                    thumbnailUrl = findFirstMatch(S_BASE_URL, picBigPath);
                    if (!TextUtils.isEmpty(thumbnailUrl)) {
                        int oldPlace = picBigPath.indexOf(thumbnailUrl) + thumbnailUrl.length();
                        int newPlace = picBigPath.indexOf("/", oldPlace);
                        if ((oldPlace != -1) && (newPlace != -1)) {
                            String place = picBigPath.substring(oldPlace, newPlace);
                            thumbnailUrl = picBigPath.replace(place, pictype);
                        } else {
                            thumbnailUrl = picBigPath;
                        }
                    } else {
                        thumbnailUrl = picBigPath;
                    }
                } else {
                    thumbnailUrl = "";
                }
            }

        }
        return thumbnailUrl;
    }

    /**
     * Mirrors getThumbnailUrl. The only difference is that S_BASE_URL hosts get "bmiddle", while
     * MP_BASE_URL hosts get the same "frame.312x280" keyword.
     */
    public static String getBmiddleUrl(String pictureUrl) {
        String bmiddleUrl = TextUtils.isEmpty(pictureUrl) ? "" : pictureUrl;
        if (!TextUtils.isEmpty(pictureUrl)) {
            pictureUrl = pictureUrl.replace("[", "").replace("]", "");
            String pictype = "frame.312x280";
            if (containsMatch(MP_BASE_URL, pictureUrl)) {
                if (!TextUtils.isEmpty(pictureUrl)) {
                    bmiddleUrl = findFirstMatch(MP_BASE_URL, pictureUrl);
                    if (!TextUtils.isEmpty(bmiddleUrl)) {
                        int oldPlace = pictureUrl.indexOf(bmiddleUrl) + bmiddleUrl.length();
                        int newPlace = pictureUrl.indexOf("/", oldPlace);
                        if ((oldPlace != -1) && (newPlace != -1)) {
                            String place = pictureUrl.substring(oldPlace, newPlace);
                            bmiddleUrl = pictureUrl.replace(place, pictype);
                        } else {
                            bmiddleUrl = pictureUrl;
                        }
                    } else {
                        bmiddleUrl = pictureUrl;
                    }
                } else {
                    bmiddleUrl = "";
                }
            } else if (containsMatch(S_BASE_URL, pictureUrl)) {
                pictype = "bmiddle";
                if (!TextUtils.isEmpty(pictureUrl)) {
                    bmiddleUrl = findFirstMatch(S_BASE_URL, pictureUrl);
                    if (!TextUtils.isEmpty(bmiddleUrl)) {
                        int oldPlace = pictureUrl.indexOf(bmiddleUrl) + bmiddleUrl.length();
                        int newPlace = pictureUrl.indexOf("/", oldPlace);
                        if ((oldPlace != -1) && (newPlace != -1)) {
                            String place = pictureUrl.substring(oldPlace, newPlace);
                            bmiddleUrl = pictureUrl.replace(place, pictype);
                        } else {
                            bmiddleUrl = pictureUrl;
                        }
                    } else {
                        bmiddleUrl = pictureUrl;
                    }
                } else {
                    bmiddleUrl = "";
                }
            }

        }
        return bmiddleUrl;
    }

    /**
     * 从图片地址的最后一段中解析图片宽高（W 与 H、H 与 T 之间的十六进制数）。
     *
     * @param url 图片地址
     * @return {宽, 高}；url 第一个字符之后没有 "/" 时返回 null
     */
    public static int[] parseImageSize(String url) {
        int lastslash = url.lastIndexOf("/");
        if (lastslash > 0) {
            // The segment keeps its leading "/". Width is the hex between the first W and first H,
            // and height the hex between H and T.
            String imageInfo = url.substring(lastslash);
            int wIndex = imageInfo.indexOf("W");
            int hIndex = imageInfo.indexOf("H");
            int tIndex = imageInfo.indexOf("T");

            // For example, "/W1F4H12CT.jpg" gives width 0x1F4=500 and height 0x12C=300. A missing
            // or misordered marker makes substring or parseInt throw.
            int width = Integer.parseInt(imageInfo.substring(wIndex + 1, hIndex), 16);
            int height = Integer.parseInt(imageInfo.substring(hIndex + 1, tIndex), 16);

            return new int[] {
                    width, height
            };
        } else {
            return null;
        }
    }

    /**
     * Returns the first full match, or "" when there is none.
     */
    public static String findFirstMatch(String pattern, String content) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        if (!m.find()) {
            return "";
        }
        return m.group(0);
    }

    public static boolean containsMatch(String pattern, String content) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        return m.find();
    }
}
