/*
 * Collects the blog interface endpoints and two test switches in one place. Each endpoint is the
 * private host prefix joined to a page name ending in .d.html, so moving the app to another server
 * takes a change to BLOG_HOST alone. Every field is a static final constant built from literals.
 * Java copies such constants into the code that reads them, so after a change every class that
 * reads one must be rebuilt, and none can change at run time.
 */
package com.sina.sinareader.common.blogapi;

/**
 * 接口地址与测试开关。BlogApi 在这些地址后拼上公共参数，所以地址本身不带 "?"。
 */
public final class AppEnvironment {

    /** 为 true 时所有请求上报固定的测试设备号。 */
    public static final boolean useTestDeviceId = false;
    /** 为 true 时换取 cookie 用测试 key 代替设备号。 */
    public static final boolean useTestKey = false;

    /**
     * Ends in a slash, so each page name is joined without adding one; it is private, so callers
     * see only the full paths.
     */
    private static final String BLOG_HOST = "http://interface.sina.cn/blog/";

    /**
     * Each path is a constant expression, so it can serve as a switch case label or an annotation
     * value.
     */
    public static final String HTML_TEMPLATE_PATH = BLOG_HOST + "blogapp_html_template.d.html";
    public static final String LAUNCH_BACKGROUND_PATH = BLOG_HOST + "blogapp_launch_background.d.html";
    public static final String FEEDBACK_PATH = BLOG_HOST + "blogapp_feedback.d.html";
    public static final String CHECK_VERSION_PATH = BLOG_HOST + "blogapp_check_version.d.html";
    public static final String USER_INFO_PATH = BLOG_HOST + "blogapp_user_info.d.html";
    public static final String FAVORITES_PATH = BLOG_HOST + "blogapp_favourite_list.d.html";
    public static final String FAVOURITE_ADD_PATH = BLOG_HOST + "blogapp_favourite_add.d.html";
    public static final String FAVOURITE_GROUP_ADD_PATH = BLOG_HOST + "blogapp_favourite_group_add.d.html";
    public static final String FAVOURITE_DELETE_PATH = BLOG_HOST + "blogapp_favourite_delete.d.html";
    public static final String CHECK_FAVOURITE_PATH = BLOG_HOST + "blogapp_favourite_check.d.html";
    public static final String TOPICS_PATH = BLOG_HOST + "blogapp_topics.d.html";
    public static final String MY_SUBSCRIBE_PATH = BLOG_HOST + "blogapp_my_subscribe.d.html";
    public static final String GUESS_LOVE_PATH = BLOG_HOST + "blogapp_guess_love.d.html";
    public static final String SUBJECT_LIST_PATH = BLOG_HOST + "blogapp_subject_list.d.html";
    public static final String ARTICLE_CONTENT_PATH = BLOG_HOST + "blogapp_article_content.d.html";
    public static final String LATEST_ARTICLES_PATH = BLOG_HOST + "blogapp_latest_articles.d.html";
    public static final String SUBSCRIBE_CATEGORY_PATH = BLOG_HOST + "blogapp_subscribe_category.d.html";
    public static final String INIT_PATH = BLOG_HOST + "blogapp_init.d.html";
    public static final String RECOMMEND_CATEGORY_PATH = BLOG_HOST + "blogapp_recommend_category.d.html";
    public static final String SUBSCRIBE_SOURCE_PATH = BLOG_HOST + "blogapp_subscribe_source.d.html";
    public static final String SUBSCRIBE_ADD_PATH = BLOG_HOST + "blogapp_subscribe_add.d.html";
    public static final String SUBSCRIBE_CANCEL_PATH = BLOG_HOST + "blogapp_subscribe_cancel.d.html";
    public static final String SUBJECT_ARTICLES_PATH = BLOG_HOST + "blogapp_subject_articles.d.html";
    public static final String SUBJECT_SUBSCRIBES_PATH = BLOG_HOST + "blogapp_subject_subscribes.d.html";
    public static final String SOURCE_HOME_PATH = BLOG_HOST + "blogapp_source_home.d.html";
    public static final String PUSH_TOKEN_PATH = BLOG_HOST + "blogapp_push_token.d.html";
}
