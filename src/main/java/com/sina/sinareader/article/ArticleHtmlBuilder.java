/*
 * Turns an article's list of typed body blocks into an HTML fragment, and also builds a plain-text
 * excerpt from its text blocks. buildHtmlBodies walks the blocks once. It appends paragraphs for
 * text, placeholder img tags that carry the real URL in their name attribute for images, and
 * either a video tag or a poster-plus-play-button block for videos. Image URLs on two recognised
 * host patterns are rewritten to a smaller size level, and tag sizes come from the block's width
 * and height, clamped to the screen width in dp. buildImageBlock emits one image paragraph the
 * same way, and in debug mode every emitted image URL is kept in a shared static list that callers
 * read and clear.
 */
package com.sina.sinareader.article;

import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.DebugConfig;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.ArticleBody;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and static methods, so the image URL list is shared by every caller.
 */
public final class ArticleHtmlBuilder {

    /**
     * Filled only when DebugConfig.debugMode is on, and never trimmed except by clearImageUrls, so
     * it grows across calls.
     */
    private static List<String> imageUrls = new ArrayList<String>();

    /**
     * Selects between a native video tag and the poster-with-button markup in buildHtmlBodies;
     * with false the poster form is emitted.
     */
    private static boolean html5VideoEnabled = false;

    /**
     * Returns null for an empty body. Otherwise it returns two strings: first the joined trimmed
     * text of all text blocks, cut to at most 94 characters, then the whole HTML fragment.
     */
    public static String[] buildHtmlBodies(Article article) {
        boolean isDebug = DebugConfig.debugMode;
        List<ArticleBody> body = article.getBody();

        String[] res = null;

        if (!body.isEmpty()) {

            // True right after a face image, so the next text block continues that still-open
            // paragraph instead of opening a new one.
            boolean startFace = false;

            int len = body.size();
            ArticleBody ab;
            StringBuilder htmlBuilder = new StringBuilder();
            StringBuilder tempBuilder = new StringBuilder();

            // Screen size in px is converted to dp; only the dp width affects the markup, and the
            // height is just logged.
            int screenWidth = SinaReaderApp.getInstance().screenWidth;

            int dpScreenWidth = ScreenUtils.pxToDp(SinaReaderApp.getInstance(),
                    screenWidth);

            Logger.debug("HtmlBodyManager", "screenWidth width is : "
                    + dpScreenWidth);

            int screenHeight = SinaReaderApp.getInstance().screenHeight;
            int dpScreenHeight = ScreenUtils.pxToDp(SinaReaderApp.getInstance(),
                    screenHeight);

            Logger.debug("HtmlBodyManager", "screenHeight width is : "
                    + dpScreenHeight);
            // The video URL format is fetched from app config at most once per call, at the first
            // video block that has a vid.
            String cacheVideoUrl = null;

            // Set by the marker gif below; the next text block then gets the
            // R.string.article_recommont text prepended.
            boolean imgJian = false;

            // Blocks whose type is not text, image or video are skipped without output.
            for (int index = 0; index < len; index++) {
                ab = body.get(index);
                if (ab.type.equals("text")) {
                    if (!startFace) {
                        htmlBuilder.append("<p>");
                    }

                    // Every carriage return, newline, U+3000 ideographic space and '|' character
                    // in the text is removed, since all sit in one character class.
                    Pattern p = Pattern.compile("[\\r|\\n|\\u3000]");
                    Matcher m = p.matcher(ab.data.content);
                    String replacedString = m.replaceAll("");
                    if (imgJian) {
                        replacedString = SinaReaderApp
                                .getInstance()
                                .getString(R.string.article_recommont)
                                + replacedString.trim();
                        imgJian = false;
                    } else {
                        replacedString = replacedString.trim();
                    }
                    // Texts are joined with no separator; this buffer is only used for the
                    // excerpt.
                    tempBuilder.append(replacedString);
                    htmlBuilder.append(replacedString).append("</p>");
                    startFace = false;
                } else if (ab.type.equals("image")) {
                    String imageUrl;
                    if (TextUtils.isEmpty(ab.data.src)) {
                        imageUrl = "";
                    } else {
                        // Square brackets are removed before the host checks and before any size
                        // rewrite.
                        imageUrl = ab.data.src.replace("[", "").replace("]", "");
                        // For the mp host pattern, the path segment right after the host is the
                        // size level. For example, host/abc/x.jpg becomes host/maxwidth.320/x.jpg.
                        // String.replace swaps every occurrence of that segment text in the URL.
                        if (PictureUrls.containsMatch(
                                "http://mp[\\d]+.photos.example/", imageUrl)) {
                            if (TextUtils.isEmpty(imageUrl)) {
                                imageUrl = "";
                            } else {
                                String oldLevel = PictureUrls.findFirstMatch(
                                        "http://mp[\\d]+.photos.example/",
                                        imageUrl);
                                if (!TextUtils.isEmpty(oldLevel)) {
                                    int oldLevelStart = imageUrl
                                            .indexOf(oldLevel);
                                    int oldLevelEnd = oldLevelStart
                                            + oldLevel.length();
                                    int slashIdx = imageUrl
                                            .indexOf("/", oldLevelEnd);
                                    // The rewrite needs another slash after the segment, so a URL
                                    // whose size segment is the last part is left unchanged.
                                    if (oldLevelEnd != -1 && slashIdx != -1) {
                                        String sizeLevel = imageUrl.substring(
                                                oldLevelEnd, slashIdx);
                                        imageUrl = imageUrl.replace(sizeLevel,
                                                "maxwidth.320");
                                    }
                                }
                            }
                        } else if (PictureUrls.containsMatch(
                                "http://s[\\d]+.photos.example/", imageUrl)) {
                            if (TextUtils.isEmpty(imageUrl)) {
                                imageUrl = "";
                            } else {
                                String oldLevel = PictureUrls.findFirstMatch(
                                        "http://s[\\d]+.photos.example/",
                                        imageUrl);
                                if (!TextUtils.isEmpty(oldLevel)) {
                                    int oldLevelStart = imageUrl
                                            .indexOf(oldLevel);
                                    int oldLevelEnd = oldLevelStart
                                            + oldLevel.length();
                                    int slashIdx = imageUrl
                                            .indexOf("/", oldLevelEnd);
                                    if (oldLevelEnd != -1 && slashIdx != -1) {
                                        String sizeLevel = imageUrl.substring(
                                                oldLevelEnd, slashIdx);
                                        // Same rewrite for the s host pattern, using "wap320" as
                                        // the size level.
                                        imageUrl = imageUrl.replace(sizeLevel,
                                                "wap320");
                                    }
                                }
                            }
                        } else {
                            // URLs from other hosts keep the original src, brackets included.
                            imageUrl = ab.data.src;
                        }
                    }
                    boolean hasScaled = false;
                    boolean imgFail = false;
                    // True whenever the URL differs from src, which includes the case where only
                    // brackets were removed, not just size rewrites.
                    if (imageUrl.equals(ab.data.src)) {
                        hasScaled = false;
                    } else {
                        hasScaled = true;
                    }

                    // The marker image itself is never emitted; continue skips the reset at the
                    // end of the image branch, so the flag reaches the next text block.
                    if ("http://static.scripts.example/blog/images/icon/jian.gif".equals(imageUrl)) {
                        imgJian = true;
                        continue;
                    } else {
                        if (isDebug) {
                            imageUrls.add(imageUrl);
                        }

                        // A face image deletes a trailing "</p>" so it sits inline in the previous
                        // paragraph; idx > 0 keeps a builder that starts with the tag untouched.
                        if (!TextUtils.isEmpty(ab.data.type)
                                && ab.data.type.equals("face")) {
                            startFace = true;
                            Logger.debug("HtmlBodyManager",
                                    "face url : " + imageUrl);
                            int idx = htmlBuilder.lastIndexOf("</p>");
                            if (idx > 0 && idx == htmlBuilder.length() - "</p>".length()) {
                                htmlBuilder.delete(idx, htmlBuilder.length());
                            }
                        }
                        // src is a local transparent placeholder, and the real URL is carried
                        // HTML-encoded in name with type="image".
                        htmlBuilder
                                .append("<img src=\"file:///android_asset/img/trans.gif\"");
                        htmlBuilder.append(" name=").append("\"")
                                .append(TextUtils.htmlEncode(imageUrl)).append("\"")
                                .append(" type=").append("\"image\"");

                        boolean widthNotStrict = false;
                        boolean heightNotStrict = false;

                        int width, height;

                        if (!TextUtils.isEmpty(ab.data.width)) {
                            // The string is parsed as float and truncated; a non-numeric value
                            // throws NumberFormatException. A zero width falls back to the size
                            // parsed from an mp-host src, and otherwise counts as unknown.
                            width = (int) Float.parseFloat(ab.data.width);
                            if (width == 0) {
                                if (PictureUrls.containsMatch(
                                        "http://mp[\\d]+.photos.example/",
                                        ab.data.src)) {
                                    int[] size = PictureUrls
                                            .parseImageSize(ab.data.src);
                                    width = size[0];
                                } else {
                                    widthNotStrict = true;
                                }
                            }
                        } else {
                            width = 0;
                            widthNotStrict = true;
                        }

                        if (!TextUtils.isEmpty(ab.data.height)) {
                            height = (int) Float.parseFloat(ab.data.height);
                            if (height == 0) {
                                if (PictureUrls.containsMatch(
                                        "http://mp[\\d]+.photos.example/",
                                        ab.data.src)) {
                                    int[] size = PictureUrls
                                            .parseImageSize(ab.data.src);
                                    height = size[1];
                                } else {
                                    heightNotStrict = true;
                                }
                            }
                        } else {
                            height = 0;
                            heightNotStrict = true;
                        }

                        // Only when both dimensions are unknown does the tag get the fixed 320x210
                        // size="none" fallback. Otherwise, m-host images wider than 640 are scaled
                        // to 640 keeping the ratio.
                        if (widthNotStrict && heightNotStrict) {
                            imgFail = true;
                        } else if (width > 640
                                && PictureUrls.containsMatch(
                                        "http://m[\\d]+.photos.example/",
                                        ab.data.src)) {
                            // Integer arithmetic, multiplying first: 1280x960 gives height
                            // 960*640/1280 = 480.
                            height = height * 640 / width;
                            width = 640;
                        }

                        if (!imgFail) {
                            // A missing dimension is derived at 4:3: height 300 gives width 400,
                            // and width 400 gives height 300.
                            if (width == 0 && height != 0) {
                                width = (int) (height * 4 / 3);
                            }

                            if (height == 0 && width != 0) {
                                height = (int) (width * 3 / 4);
                            }

                            // A rewritten URL is treated as a variant at most 320 wide, so the
                            // declared size follows: 640x480 becomes 320x240.
                            if (hasScaled && width > 320) {
                                height = (320 * height) / width;
                                width = 320;
                            }
                            Logger.debug("HtmlBodyManager",
                                    "image's width-height is : " + width + "-"
                                            + height);

                            // Images narrower than the screen keep their size. Wider ones take the
                            // screen width: at 360 dp, 720x540 becomes 360 by 360*540/720 = 270.
                            if (width < dpScreenWidth) {
                                htmlBuilder.append(" width=\"").append(width)
                                        .append("\"");
                                htmlBuilder.append(" height=\"").append(height)
                                        .append("\"");
                            } else {

                                // fit to screen width, keeping the aspect ratio
                                int scale_height = (dpScreenWidth * height)
                                        / width;
                                Logger.debug("HtmlBodyManager",
                                        "outof screen width image's scale_height is : "
                                                + scale_height);
                                htmlBuilder.append(" width=\"")
                                        .append(dpScreenWidth);
                                htmlBuilder.append("\" height=\"")
                                        .append(scale_height).append("\"");
                            }
                        } else {
                            htmlBuilder
                                    .append(" width=\"320\" height=\"210\"");
                            htmlBuilder.append(" size=\"none\"");
                        }

                        htmlBuilder.append("/>");

                        // A face image as the last block closes its own paragraph, because no
                        // following text block will.
                        if (index == len - 1) {

                            if (!TextUtils.isEmpty(ab.data.type)
                                    && ab.data.type.equals("face"))
                                htmlBuilder.append("</p>");
                        }
                        // Any pending marker prefix is dropped once a real image is emitted.
                        imgJian = false;

                    }
                } else if (ab.type.equals("video")) {
                    String videoURL;
                    // With a vid, the URL is built by String.format from the configured pattern;
                    // otherwise src is used as is.
                    if (!TextUtils.isEmpty(ab.data.vid)) {
                        if (TextUtils.isEmpty(cacheVideoUrl)) {
                            cacheVideoUrl = SinaReaderApp.getInstance().appConfig
                                    .getArticleFormatVideoUrl();
                        }
                        videoURL = String.format(cacheVideoUrl, ab.data.vid);
                    } else {
                        videoURL = ab.data.src;
                    }
                    String imgurl;
                    // Without a poster, a bundled background asset is shown.
                    if (!TextUtils.isEmpty(ab.data.pic)) {
                        imgurl = ab.data.pic;
                    } else {
                        imgurl = "file:///android_asset/video_play_bg.png";
                    }

                    if (html5VideoEnabled) {
                        htmlBuilder.append("<video ").append("src=\"")
                                .append(TextUtils.htmlEncode(videoURL))
                                .append("\" controls=\"true\"")
                                .append("/>");
                    } else {
                        // Poster image with a 120px play button centred by the -60px margins; the
                        // video URL travels HTML-encoded in the button's name with type="video".
                        htmlBuilder
                                .append("<div style=\"margin:1.875rem auto; position:relative;\">")
                                .append("<img src=\"").append(TextUtils.htmlEncode(imgurl))
                                .append("\" name=\"video_play\" type=\"image\"/>")
                                .append("<div style=\"position:absolute; top:50%; left:50%; margin:-60px 0 0 -60px;\">")
                                .append("<img src=\"file:///android_asset/video_play_btn.png\" name=\"")
                                .append(TextUtils.htmlEncode(videoURL))
                                .append("\" type=\"video\" width=\"120px\" height=\"120px\"/>")
                                .append("</div></div>");
                    }
                }
            }

            // 92 + 2 = 94 characters is the longest excerpt kept.
            if (tempBuilder.length() > 92 + 2) {
                res = new String[] {
                        tempBuilder.substring(0, 92 + 2),
                        htmlBuilder.toString()
                };
            } else {
                res = new String[] {
                        tempBuilder.toString(), htmlBuilder.toString()
                };
            }
        }
        return res;
    }

    /**
     * Emits one paragraph: the placeholder img at the fixed 320x210 size="none", then imgName as
     * text. With no url only the name is wrapped, and it returns null when both are empty.
     */
    public static String buildImageBlock(String imgName, String url) {

        StringBuilder imgBodyBuilder = new StringBuilder();
        imgBodyBuilder.append("<p>");

        String str;
        if (!TextUtils.isEmpty(url)) {
            imgBodyBuilder.append("<img ");
            imgBodyBuilder.append("src=\"file:///android_asset/img/trans.gif\"");
            imgBodyBuilder.append(" name=").append("\"").append(TextUtils.htmlEncode(url))
                    .append("\"").append(" type=").append("\"image\"");

            imgBodyBuilder.append(" width=\"320\" height=\"210\" size=\"none\"");
            imgBodyBuilder.append("/>");
            if (!TextUtils.isEmpty(imgName)) {
                imgBodyBuilder.append(imgName);
            }
            imgBodyBuilder.append("</p>");
            str = imgBodyBuilder.toString();
        } else if (!TextUtils.isEmpty(imgName)) {
            imgBodyBuilder.append(imgName).append("</p>");
            str = imgBodyBuilder.toString();
        } else {
            str = null;
        }

        return str;
    }

    /**
     * @return the imageUrls
     */
    public static List<String> getImageUrls() {
        // Returns the live shared list, so later debug builds keep changing what a caller holds.
        return imageUrls;
    }

    /**
     * Empties the shared list in place, which any reference got from getImageUrls also sees.
     */
    public static void clearImageUrls() {
        imageUrls.clear();
    }
}
