/*
 * Scans article HTML with one regex whose groups tell the parts apart: group 1 is a paragraph's
 * inner HTML, group 2 an img's attributes and group 3 a video's. Every reader walks the matches in
 * document order.
 */
package com.sina.sinareader.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in web API (test support): turns the seed's small article HTML (&lt;p&gt; paragraphs,
 * &lt;img src width height&gt;, &lt;video vid pic&gt;) into what the blog API sends: a summary,
 * the first picture and the body as a list of {type, data} parts.
 */
final class Html {
    private Html() {
    }

    private static final Pattern PART = Pattern.compile(
            "<p>(.*?)</p>|<img\\s+([^>]*?)/?>|<video\\s+([^>]*?)/?>(?:</video>)?", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    static Map<String, String> attrs(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Matcher a = ATTR.matcher(s);
        while (a.find()) {
            m.put(a.group(1), a.group(2));
        }
        return m;
    }

    static String text(String html) {
        return TAG.matcher(html).replaceAll("").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    /** The text of the paragraphs, cut to at most max characters. */
    static String summary(String html, int max) {
        StringBuilder sb = new StringBuilder();
        Matcher m = PART.matcher(html);
        while (m.find() && sb.length() < max) {
            if (m.group(1) != null) {
                sb.append(text(m.group(1)));
            }
        }
        // The loop stops only once max is reached, so the last paragraph can overshoot; max 10
        // with paragraphs of 6 and 8 characters gives 14, cut to 10.
        return sb.length() > max ? sb.substring(0, max) : sb.toString();
    }

    static String firstImage(String html) {
        Matcher m = PART.matcher(html);
        while (m.find()) {
            if (m.group(2) != null) {
                return attrs(m.group(2)).get("src");
            }
        }
        return null;
    }

    /** src → {width, height} of every picture that states both. */
    static Map<String, int[]> imageSizes(String html) {
        Map<String, int[]> sizes = new LinkedHashMap<String, int[]>();
        Matcher m = PART.matcher(html);
        while (m.find()) {
            if (m.group(2) != null) {
                Map<String, String> a = attrs(m.group(2));
                try {
                    sizes.put(a.get("src"), new int[] { Integer.parseInt(a.get("width")), Integer.parseInt(a.get("height")) });
                } catch (RuntimeException e) {
                    // a picture without a size is drawn at the default size
                }
            }
        }
        return sizes;
    }

    /** The body parts: {type:"text",data:{content}}, {type:"image",data:{src,width,height}}, {type:"video",data:{vid,pic}}. */
    static List<Object> body(String html) {
        List<Object> parts = new ArrayList<Object>();
        Matcher m = PART.matcher(html);
        while (m.find()) {
            if (m.group(1) != null) {
                parts.add(J.obj("type", "text", "data", J.obj("content", text(m.group(1)))));
            } else if (m.group(2) != null) {
                Map<String, String> a = attrs(m.group(2));
                parts.add(J.obj("type", "image", "data", J.obj("src", a.get("src"),
                        "width", a.containsKey("width") ? a.get("width") : "0",
                        "height", a.containsKey("height") ? a.get("height") : "0")));
            } else {
                Map<String, String> a = attrs(m.group(3));
                parts.add(J.obj("type", "video", "data", J.obj("vid", a.get("vid"), "pic", a.get("pic"))));
            }
        }
        return parts;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
