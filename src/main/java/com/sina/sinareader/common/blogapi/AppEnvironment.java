package com.sina.sinareader.common.blogapi;

/**
 * 接口地址与测试开关。BlogApi 在这些地址后拼上公共参数，所以地址本身不带 "?"。
 */
public final class AppEnvironment {

    /** 为 true 时所有请求上报固定的测试设备号。 */
    public static final boolean useTestDeviceId = false;
    /** 为 true 时换取 cookie 用测试 key 代替设备号。 */
    public static final boolean useTestKey = false;

    private static final String BLOG_HOST = "http://interface.sina.cn/blog/";

    public static final String USER_TIMELINE_PATH = BLOG_HOST + "blogapp_html_template.d.html";
    public static final String HOME_FEED_PATH = BLOG_HOST + "blogapp_launch_background.d.html";
    public static final String FOLLOW_LIST_PATH = BLOG_HOST + "blogapp_feedback.d.html";
    public static final String ARTICLE_COMMENTS_PATH = BLOG_HOST + "blogapp_check_version.d.html";
    public static final String MESSAGE_LIST_PATH = BLOG_HOST + "blogapp_user_info.d.html";
    public static final String FAVORITES_PATH = BLOG_HOST + "blogapp_favourite_list.d.html";
    public static final String BOOKMARKS_PATH = BLOG_HOST + "blogapp_favourite_add.d.html";
    public static final String RECOMMENDATIONS_PATH = BLOG_HOST + "blogapp_favourite_group_add.d.html";
    public static final String SEARCH_PATH = BLOG_HOST + "blogapp_favourite_delete.d.html";
    public static final String CHECK_FAVOURITE_PATH = BLOG_HOST + "blogapp_favourite_check.d.html";
    public static final String TOPICS_PATH = BLOG_HOST + "blogapp_topics.d.html";
    public static final String FRIENDS_TIMELINE_PATH = BLOG_HOST + "blogapp_my_subscribe.d.html";
    public static final String USER_PROFILE_PATH = BLOG_HOST + "blogapp_guess_love.d.html";
    public static final String NOTIFICATIONS_PATH = BLOG_HOST + "blogapp_subject_list.d.html";
    public static final String COMMENT_REPLIES_PATH = BLOG_HOST + "blogapp_article_content.d.html";
    public static final String REPOST_LIST_PATH = BLOG_HOST + "blogapp_latest_articles.d.html";
    public static final String UNREAD_COUNT_PATH = BLOG_HOST + "blogapp_subscribe_category.d.html";
    public static final String AD_CONFIG_PATH = BLOG_HOST + "blogapp_init.d.html";
    public static final String SERVER_TIME_PATH = BLOG_HOST + "blogapp_recommend_category.d.html";
    public static final String SHARE_INFO_PATH = BLOG_HOST + "blogapp_subscribe_source.d.html";
    public static final String SUBSCRIBE_READERS_PATH = BLOG_HOST + "blogapp_subscribe_add.d.html";
    public static final String PUSH_SETTINGS_PATH = BLOG_HOST + "blogapp_subscribe_cancel.d.html";
    public static final String WEIBO_LIST_PATH = BLOG_HOST + "blogapp_subject_articles.d.html";
    public static final String VOTE_INFO_PATH = BLOG_HOST + "blogapp_subject_subscribes.d.html";
    public static final String LOCATION_INFO_PATH = BLOG_HOST + "blogapp_source_home.d.html";
    public static final String MEDIA_INFO_PATH = BLOG_HOST + "blogapp_push_token.d.html";
}
