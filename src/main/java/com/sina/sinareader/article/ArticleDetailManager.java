/*
 * Loads article detail pages from local tables or the server, and handles the follow-up server
 * actions: latest articles, favourites, subscriptions and reprint replies. loadArticle builds an
 * Article from the article_content, myfavourite and article_readsinfo tables, then reads the
 * cached body on a worker thread or falls back to a network request. Server replies arrive through
 * callbacks built once in the constructor; most match the reply's request id against an id field
 * saved when the request was sent. They update the local tables and post the outcome to the event
 * bus, with result 1 for success and 2 for failure. Shared fields such as articleId, blogUid and
 * favArticleId hold the context of the latest call, so each reply is read against whichever
 * request of that kind was started last.
 */
package com.sina.sinareader.article;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.HashConstants;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinareader.common.model.json.DataAddSubscribe;
import com.sina.sinareader.common.model.json.DataArticleContent;
import com.sina.sinareader.common.model.json.DataArticleIsCollect;
import com.sina.sinareader.common.model.json.DataCancleSubscribe;
import com.sina.sinareader.common.model.json.DataLatestArticle;
import com.sina.sinareader.common.blogapi.BlogApi;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import app.report.StatReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the state of the article screen: the article being shown, image download states and the
 * outstanding request ids. getUserDatabase, used for the myfavourite table, is inherited from
 * DatabaseProvider, while the article tables use the writable cache database below.
 */
public class ArticleDetailManager extends DatabaseProvider {
    /**
     * Worker pool used by loadArticle to read a cached body off the calling thread; each load
     * submits one task.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private static final String TAG = ArticleDetailManager.class
            .getSimpleName();

    /**
     * Event bus that carries every result of this class to the UI as an action string, a result
     * code and a Bundle.
     */
    private BroadcastHelper eventDispatcher;
    private BlogApi requestManager;
    /**
     * Body cache that loadArticle reads and contentCallback writes, keyed by article id.
     */
    private ArticleStorage articleCache;

    /**
     * Callback for content requests; it only acts on completions whose id equals contentRequestId,
     * so a reply to a superseded request is dropped.
     */
    private RequestCallback<IBaseModel> contentCallback;
    private RequestCallback<IBaseModel> latestCallback;
    /**
     * Id of the latest content request; requestArticleContent cancels this id before it starts a
     * new request.
     */
    private int contentRequestId;

    /**
     * Context of the latest content, latest-articles or subscribe call; callbacks read these when
     * the reply arrives, not when the request was sent.
     */
    private String blogUid;
    /**
     * Favourite context. addFavourite sets all three fav fields, while cancelFavourite and
     * checkFavourite set only favArticleId.
     */
    private String favArticleId;
    private String favBlogUid;
    private String favArticleTitle;
    private String articleId;
    private String articleTitle;

    // 收藏
    private int addFavRequestId;
    /**
     * Ids that favCallback compares against to tell which kind of favourite request a reply
     * belongs to.
     */
    private int cancelFavRequestId;
    /**
     * One callback shared by reprint, add and cancel favourite, favourite check and
     * cancel-subscribe requests.
     */
    private RequestCallback<IBaseModel> favCallback;
    // 是否已收藏
    private int checkFavRequestId;

    // 正文末尾追加提示
    public boolean showBodyTips;

    /**
     * Reprint id and article id used by favCallback to route a reprint reply and tag its event
     * with the article.
     */
    private int reprintRequestId;
    private String reprintArticleId;

    /**
     * Article assembled by loadArticle from the local tables; releaseArticle clears it, and the
     * body-reading task checks it again before use.
     */
    private Article article;

    private int cancelSubscribeRequestId;
    private int addSubscribeRequestId;

    /**
     * Id of the latest latest-articles request, cancelled by requestLatestArticles before it sends
     * another.
     */
    private int latestRequestId;

    /**
     * Writable cache database holding article_content and article_readsinfo; favourites live in
     * getUserDatabase() instead.
     */
    private SQLiteDatabase database;

    /**
     * Every collaborator comes from the application singleton. initCallback must run here so the
     * callbacks exist before any request method passes them to the request manager.
     */
    public ArticleDetailManager() {
        super();
        database = SinaReaderApp.getInstance().cacheManager.getWritableDb();
        requestManager = SinaReaderApp.getInstance().getRequestManager();
        eventDispatcher = SinaReaderApp.getInstance().getEventBus();
        articleCache = SinaReaderApp.getInstance().articleManager;
        initCallback();
    }

    /**
     * Download state of one image inside an article body.
     */
    public enum ImageState {
        DEFAULT, DOWNLOADING, DOWNLOADSUCCESS, DOWNLOADFAILED
    };

    /**
     * Image states keyed first by article id, then by image href; releaseArticle drops an
     * article's inner map.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, ImageState>> imageStates = new ConcurrentHashMap<String, ConcurrentHashMap<String, ImageState>>();

    // 更新文章的被订阅数
    private void updateSubscribedNum(String articleId, boolean subscribed) {
        // Reads the current subscriber count of the article. If no row exists, the count stays 0
        // and the update below matches no row, so nothing changes.
        Cursor cursor = database.query("article_content",
                null, "article_id=?",
                new String[] { articleId }, null, null,
                null);
        long be_sub = 0;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                be_sub = cursor.getLong(cursor
                        .getColumnIndex("be_subscribed_num"));
            }
        }
        cursor.close();
        ContentValues value = new ContentValues();
        // Adds or removes one subscriber, clamped at zero: a count of 5 becomes 6 on subscribe,
        // and a count of 0 stays 0 on unsubscribe rather than becoming -1.
        value.put("be_subscribed_num",
                subscribed ? be_sub + 1
                        : (be_sub - 1) < 0 ? 0 : be_sub - 1);
        database.update("article_content", value, "article_id=?",
                new String[] { articleId });
    }

    /**
     * Records an image's state only when an inner map already exists for the article; it never
     * creates one, so states for unknown articles are dropped.
     */
    public final void putImageState(String article_id, String href,
            ImageState state) {
        ConcurrentHashMap<String, ArticleDetailManager.ImageState> map = imageStates
                .get(article_id);
        if (null != map) {
            map.put(href, state);
        }
    }

    /**
     * An empty or null id skips the map removal, but the current article is cleared in every case.
     */
    public final void releaseArticle(final String articleId) {
        if (!TextUtils.isEmpty(articleId)){
            imageStates.remove(articleId);
        }
        article = null;
    }

    /**
     * Returns -1 when a local copy exists, because any network request then starts later on the
     * worker thread and its id is not returned. Otherwise it returns the id of the content request
     * it starts at once. A null articleId is logged and goes straight to the network path with
     * that null id.
     */
    public final int loadArticle(final String blogUid,
            final String articleId, final String articleTitle) {
        Article readsArticle = null;
        if (articleId == null) {
            Logger.error(TAG, "article id is null !");
        } else {
            // 读数据库
            Cursor cursor = database.query("article_content", null, "article_id=?",
                    new String[] { articleId }, null, null, null);
            // Only the first matching row is used; with no row, readsArticle stays null and the
            // load goes to the network.
            if (cursor.moveToFirst()) {
                readsArticle = new Article();
                readsArticle
                        .article_id = cursor.getString(cursor.getColumnIndex("article_id"));
                readsArticle
                        .title = cursor.getString(cursor.getColumnIndex("title"));
                readsArticle
                        .user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                readsArticle
                        .user_nick = cursor.getString(cursor.getColumnIndex("user_nick"));
                readsArticle
                        .user_pic = cursor.getString(cursor.getColumnIndex("user_pic"));
                readsArticle
                        .pub_date = cursor.getString(cursor.getColumnIndex("pub_date"));
                readsArticle
                        .be_subscribed_num = cursor.getLong(cursor
                        .getColumnIndex("be_subscribed_num"));
                readsArticle
                        .content_desc = cursor.getString(cursor.getColumnIndex("content_desc"));
                // This value from the cache table is a first guess; the myfavourite check just
                // below replaces it whenever a row was found.
                readsArticle
                        .isCollect = cursor.getInt(cursor.getColumnIndex("is_collect")) == 0 ? false
                        : true;
            }
            cursor.close();

            // The user database's myfavourite table decides isCollect: any matching row means
            // collected, no row means not collected.
            Cursor favCursor = getUserDatabase().query(
                    "myfavourite",
                    null,
                    "article_id=?", new String[] { articleId },
                    null,
                    null, null);
            if (readsArticle != null) {
                if (favCursor.getCount() > 0) {
                    readsArticle
                            .isCollect = true;
                } else {
                    readsArticle
                            .isCollect = false;
                }
            }
            favCursor.close();

            // 相关阅读
            Cursor readsInfoCursor = database.query("article_readsinfo", null,
                    "src_article_id=?", new String[] { articleId }, null,
                    null, null);
            // Related-reading rows are collected in cursor order, but they are attached only when
            // the article row itself was found.
            if (readsInfoCursor.getCount() > 0) {
                if (readsInfoCursor.moveToFirst()) {
                    List<Article.ArticleReadsInfo> reads_info = new ArrayList<Article.ArticleReadsInfo>();
                    do {
                        Article.ArticleReadsInfo info = new Article.ArticleReadsInfo();
                        info.article_id = readsInfoCursor
                                .getString(readsInfoCursor
                                        .getColumnIndex("article_id"));
                        info.article_title = readsInfoCursor
                                .getString(readsInfoCursor
                                        .getColumnIndex("article_title"));
                        info.blog_uid = readsInfoCursor
                                .getString(readsInfoCursor
                                        .getColumnIndex("blog_uid"));
                        reads_info.add(info);
                    } while (readsInfoCursor.moveToNext());
                    if (readsArticle != null) {
                        readsArticle.reads_info = reads_info;
                    }
                }
            }
            readsInfoCursor.close();
        }
        // Stored even when null, so a failed local read also clears a previously loaded article.
        article = readsArticle;
        int requestId = -1;
        if (null != article) {
            // The cached body is read on a worker thread; its result reaches the UI through the
            // event bus, not through the return value.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        String body = articleCache.readBody(articleId);
                        // A local copy is taken because releaseArticle may set the field to null
                        // while the body is being read.
                        Article current = article;
                        // An empty body, or an article released in the meantime, falls back to the
                        // server; a released article therefore triggers a fresh content request.
                        if (!TextUtils.isEmpty(body) && current != null) {
                            current.formatBody = body;
                            Bundle bundle = new Bundle();
                            // Result 1 on request_article_detail_action, with no request_id, marks
                            // an answer served from the local cache.
                            bundle.putParcelable(
                                    "request_result_model",
                                    current);
                            bundle.putString(
                                    "article_id",
                                    articleId);
                            eventDispatcher
                                    .sendWithBundle(
                                            "request_article_detail_action",
                                            1, bundle);
                            Logger.debug(
                                    TAG,
                                    "read article body from local success, then send to UI !");
                        } else {
                            requestArticleContent(blogUid, articleId,
                                    articleTitle);
                        }

                    } catch (IOException e) {
                        // A failed cache read is handled like a missing body: the content is
                        // requested from the server.
                        e.printStackTrace();
                        requestArticleContent(blogUid, articleId,
                                articleTitle);
                    }
                }
            });
        } else {
            // Start time for the READ_arttime report that contentCallback sends when the reply
            // arrives.
            requestStartTime = System.currentTimeMillis();
            requestId = requestArticleContent(
                    blogUid, articleId, articleTitle);
        }
        return requestId;
    }

    private long requestStartTime;
    private long requestEndTime;

    /**
     * Cancels any outstanding content request before sending the new one. The stored articleId is
     * later stamped onto the returned Article and put into every event bundle.
     */
    public final int requestArticleContent(final String blogUid,
            final String articleId, final String articleTitle) {
        requestManager.cancelRequest(contentRequestId);
        this.blogUid = blogUid;
        this.articleId = articleId;
        this.articleTitle = articleTitle;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("blog_uid", blogUid);
        params.put("article_id", articleId);
        contentRequestId = requestManager.getArticleContent(
                params, contentCallback);
        return contentRequestId;
    }

    /**
     * Works like requestArticleContent, but for the latest-articles list; it also overwrites
     * blogUid and articleId.
     */
    public final int requestLatestArticles(final String blogUid,
            final String articleId) {
        requestManager.cancelRequest(latestRequestId);
        this.blogUid = blogUid;
        this.articleId = articleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("blog_uid", blogUid);
        params.put("article_id", articleId);
        latestRequestId = requestManager.getLatestArticles(
                params, latestCallback);
        return latestRequestId;
    }
    
    

	/**
	 * Builds the three shared callbacks once. They close over this manager's fields, so they see
	 * whatever those fields hold when a reply arrives.
	 */
	private void initCallback() {
		contentCallback = new RequestCallback<IBaseModel>() {
			@Override
			public void onComplete(int requestId, IBaseModel response) {
				// Completions for any other id are ignored without removing their callback.
				if (contentRequestId == requestId) {
					requestManager.removeCallback(this, requestId);
					if (response != null) {
						if (response instanceof DataArticleContent) {
							DataArticleContent model = (DataArticleContent) response;
							Article article = model.getData();
							// The server model carries no id the code relies on, so the id of the
							// latest request is written onto it.
							article.article_id = articleId;
							// An empty body is treated like a missing article: the failure event
							// carries code NOT_EXIST_HASH, matching what onFailure sends for the
							// same server error.
							if (article.getBody().isEmpty()) {
								Bundle bundle = new Bundle();
								bundle.putInt(
										"request_id",
										requestId);
								bundle.putString(
										"article_id",
										articleId);
								bundle.putInt(
										"code",
										HashConstants.NOT_EXIST_HASH);
								bundle.putString(
										"message",
										"article is not exist");
								eventDispatcher
										.sendWithBundle(
												"request_article_detail_action",
												2, bundle);
								Logger.error(
										TAG,
										"request to get the article detail failed!! maybe source is error");
							} else {
								// 简单分析
								article.content_desc = ArticleHtmlBuilder.buildHtmlBodies(article)[0];
								article.formatBody = ArticleHtmlBuilder.buildHtmlBodies(article)[1];
								// The tip paragraph is appended before saveBody runs, so the
								// cached body and every later local load include it.
								if (showBodyTips) {
									article.formatBody = article.formatBody + "<p>" +
											SinaReaderApp.getInstance().getString(R.string.article_body_tips) + 
											"</p>";
								}
								// Collected state comes from the local myfavourite table, as in
								// loadArticle, not from the server reply.
								Cursor cursor = getUserDatabase().query(
										"myfavourite", 
										null, 
										"article_id=?",
										new String[] { articleId }, 
										null, 
										null,
										null);
								if (article != null) {
									if (cursor.getCount() > 0) {
										article.isCollect = true;
									} else {
										article.isCollect = false;
									}
								}
								cursor.close();
								// The success event is sent before the body and row are saved. A
								// later IOException therefore sends write_article_detail_action
								// result 2 after the UI has already received result 1.
								try {
									requestEndTime = System.currentTimeMillis();
									StatReporter.report("READ_arttime", "READ_arttime", 
										       "reqtime", String.valueOf(requestStartTime), 
										       "rettime", String.valueOf(requestEndTime), 
										       "state", "success");
									Bundle bundle = new Bundle();
									bundle.putInt(
											"request_id",
											requestId);
									bundle.putString(
											"article_id",
											articleId);
									bundle.putParcelable(
											"request_result_model",
											article);
									eventDispatcher
											.sendWithBundle(
													"request_article_detail_action",
													1,
													bundle);
									Logger.info(TAG,
											"request to get the article detail success!");
									// Starts a server favourite check, which overwrites
									// favArticleId and checkFavRequestId; its reply updates both
									// local tables through favCallback.
									checkFavourite(articleId);
									// Body goes to the file cache, then the metadata and related
									// reads go to the database, so the next loadArticle can skip
									// the network.
									articleCache.saveBody(article.article_id, article.formatBody);
									saveArticle(article);
								} catch (IOException e) {
									Logger.errorWithThrowable(TAG,
											"WriteDetail", e);
									Bundle bundle = new Bundle();
									bundle.putInt(
											"request_id",
											requestId);
									bundle.putString(
											"article_id",
											articleId);
									bundle.putString(
											"message",
											e.getMessage());
									eventDispatcher
											.sendWithBundle(
													"write_article_detail_action",
													2, bundle);
								}
							}
						}
					}
				}
			}

			@Override
			public void onFailure(int requestId, RequestError error) {
				// This handler does not compare the request id, so any failed content request
				// posts a failure event tagged with the current articleId.
				requestManager.removeCallback(this, requestId);
				requestEndTime = System.currentTimeMillis();
				StatReporter.report("READ_arttime", "READ_arttime", 
					       "reqtime", String.valueOf(requestStartTime), 
					       "rettime", String.valueOf(requestEndTime), 
					       "state", "failed");
				Bundle bundle = new Bundle();
				bundle.putInt("request_id", requestId);
				bundle.putString("article_id", articleId);
				// Only InternalException errors add a message; for any other error type the bundle
				// carries just the request id and article id.
				if (error instanceof InternalException) {
					InternalException exception = (InternalException) error;
					String errMsg = exception.getMessage();
					// Code NOT_EXIST_HASH is forwarded only when the message also ends with
					// "article is not exist"; any other case forwards error.toString() instead.
					if (exception.getCode() == HashConstants.NOT_EXIST_HASH && 
							!TextUtils.isEmpty(errMsg) &&
							errMsg.endsWith("article is not exist")) {
						bundle.putInt("code", HashConstants.NOT_EXIST_HASH);
						bundle.putString("message", errMsg);
					} else {
						bundle.putString(
								"message",
								error.toString());
					}
				}
				eventDispatcher.sendWithBundle(
						"request_article_detail_action",
						2, bundle);
				Logger.error(
						TAG,
						"request to get the article detail failed, msg = "
								+ error.toString());
			}
		};
		

		latestCallback = new RequestCallback<IBaseModel>() {

			@Override
			public void onComplete(int requestId, IBaseModel response) {
				// The callback is removed before the id check, so stale replies are also
				// unregistered here, unlike in contentCallback.
				requestManager.removeCallback(this, requestId);
				if (requestId == latestRequestId) {
					if (response != null) {
						if (response instanceof DataLatestArticle) {
							DataLatestArticle data = (DataLatestArticle) response;
							Bundle bundle = new Bundle();
							bundle.putInt(
									"request_id",
									requestId);
							// The whole DataLatestArticle model is passed as a Serializable, not
							// converted to Articles.
							bundle.putSerializable(
									"request_result_model",
									data);
							eventDispatcher
									.sendWithBundle(
											"request_latest_article_list_action",
											1, bundle);
						}
					}
				}
			}

			@Override
			public void onFailure(int requestId, RequestError error) {
				requestManager.removeCallback(this, requestId);
				// Failures of superseded requests are dropped silently; only the latest one posts
				// result 2.
				if (requestId == latestRequestId) {
					Bundle bundle = new Bundle();
					bundle.putInt("request_id",
							requestId);
					eventDispatcher
							.sendWithBundle(
									"request_latest_article_list_action",
									2, bundle);
				}
			}
		};
		

		// Routes each reply by comparing its id with the stored ids in the order reprint, add,
		// cancel, check, cancel-subscribe; the first equal id wins.
		favCallback = new RequestCallback<IBaseModel>() {

			@Override
			public void onComplete(int requestId, IBaseModel response) {
				// 转载、添加收藏、取消收藏、是否已收藏和取消订阅的请求
				requestManager.removeCallback(this, requestId);
				Bundle bundle = new Bundle();
				bundle.putInt("request_id", requestId);

				// A non-CommonData or null response posts nothing, although the callback has
				// already been removed.
				if (reprintRequestId == requestId) {
					if (response != null) {
						if (response instanceof CommonData) {
							Logger.info(TAG, "do reprint success!");
							CommonData resultData = (CommonData) response;
							bundle.putSerializable(
									"request_result_model",
									resultData);
							bundle.putString("article_id", reprintArticleId);
							eventDispatcher
									.sendWithBundle(
											"reprint_article_action",
											1, bundle);
						}
					}
				} else if (addFavRequestId == requestId) {
					if (response != null) {
						if (response instanceof CommonData) {
							Logger.info(TAG, "do fav success!");
							CommonData resultData = (CommonData) response;
							// The myfavourite row gets the title and blog uid addFavourite was given.
							updateFavouriteState(favArticleId, favArticleTitle, favBlogUid, 1, Favourite.FavState.SERVER_ADD);
							bundle.putString(
									"article_id",
									favArticleId);
							bundle.putSerializable(
									"request_result_model",
									resultData);
							eventDispatcher
									.sendWithBundle(
											"add_favourite_action",
											1, bundle);
						}
					}
				} else if (cancelFavRequestId == requestId) {
					// The SERVER_DEL state is never stored, because with isFav 0
					// updateFavouriteState only deletes the myfavourite row and never inserts one.
					if (response != null) {
						if (response instanceof CommonData) {
							Logger.info(TAG, "cancel fav success!");
							CommonData resultData = (CommonData) response;
							updateFavouriteState(favArticleId, articleTitle, blogUid, 0, Favourite.FavState.SERVER_DEL);
							bundle.putString(
									"article_id",
									favArticleId);
							bundle.putSerializable(
									"request_result_model",
									resultData);
							eventDispatcher
									.sendWithBundle(
											"cancel_favourite_action",
											1, bundle);
						}
					}
				} else if (checkFavRequestId == requestId) {
					if (response != null) {
						if (response instanceof DataArticleIsCollect) {
							Logger.info(TAG, "check fav success!");
							DataArticleIsCollect resultData = (DataArticleIsCollect) response;
							// is_collect 1 inserts a LOCAL_ADD row if none exists; any other value
							// deletes the local row, so the local table follows the server.
							if (resultData.getData().is_collect == 1) {
								updateFavouriteState(favArticleId, articleTitle, blogUid, 1, Favourite.FavState.LOCAL_ADD);
							} else {
								updateFavouriteState(favArticleId, articleTitle, blogUid, 0, Favourite.FavState.LOCAL_DEL);
							}
							bundle.putString(
									"article_id",
									favArticleId);
							bundle.putSerializable(
									"request_result_model",
									resultData);
							eventDispatcher
									.sendWithBundle(
											"check_favourite_action",
											1, bundle);
						}
					}
				} else if (cancelSubscribeRequestId == requestId) {
					// A null response fails the instanceof test, so a null reply posts nothing.
					if (response instanceof DataCancleSubscribe) {
						DataCancleSubscribe data = (DataCancleSubscribe) response;
						// Server code "0" means the cancel succeeded; any other code posts result
						// 2 without touching local data.
						if ("0".equals(data.code)) {
							// 更新数据库
							updateSubscribedNum(articleId, false);
							// The local subscription goes too, as addSubscribe saved it.
							SinaReaderApp.getInstance().guestSubscribeManager.removeSubscribed(blogUid);
							// Removes the blog's row from the sync manager, mirroring the
							// insertArticle done when a subscription is added.
							SinaReaderApp.getInstance().subscribeSyncManager.deleteArticle(blogUid);

							notifySubscribeResult(blogUid,
									"delete_subscribe_action", 1);
						} else {
							notifySubscribeResult(blogUid,
									"delete_subscribe_action", 2);
						}
					}
				}
			}

			@Override
			public void onFailure(int requestId, RequestError error) {
				requestManager.removeCallback(this, requestId);
				Bundle bundle = new Bundle();
				bundle.putInt("request_id", requestId);
				// Every failure bundle carries the error text, whichever request it belongs to.
				bundle.putString("message",
						error.toString());
				if (reprintRequestId == requestId) {
					Logger.error(ArticleDetailManager.TAG,
							"reprint failed " + error.toString());
					bundle.putString("article_id", reprintArticleId);
					eventDispatcher
					.sendWithBundle(
							"reprint_article_action",
							2, bundle);
				} else if (addFavRequestId == requestId) {
					Logger.error(ArticleDetailManager.TAG,
							"fav failed " + error.toString());
					// 服务器返回“该文章已经收藏过”时，同步本地收藏状态
					if (error.toString().contains("该文章已经收藏过")) {
						updateFavouriteState(favArticleId, favArticleTitle, favBlogUid, 1, Favourite.FavState.LOCAL_ADD);
					}
					bundle.putString("article_id",
							favArticleId);
					eventDispatcher
							.sendWithBundle(
									"add_favourite_action",
									2, bundle);
				} else if (cancelFavRequestId == requestId) {
					Logger.error(ArticleDetailManager.TAG,
							"cancle fav failed " + error.toString());
					bundle.putString("article_id",
							favArticleId);
					eventDispatcher
							.sendWithBundle(
									"cancel_favourite_action",
									2, bundle);
				} else if (cancelSubscribeRequestId == requestId) {
					notifySubscribeResult(blogUid,
							"delete_subscribe_action", 2);
				}
			}

			// Posts the subscribe result keyed by blog uid. Only a success (result 1) also posts
			// subscribe_changed_action with code 0.
			private void notifySubscribeResult(String blogUid, String action,
					int result) {
				Bundle bundle = new Bundle();
				bundle.putString("key", blogUid);
				SinaReaderApp.getInstance().getEventBus()
						.sendWithBundle(action, result, bundle);
				if (result == 1) {
					SinaReaderApp.getInstance().getEventBus()
							.send("subscribe_changed_action", 0);
				}
			}

		};
	}

    /**
     * 添加订阅结果响应处理对象类
     *
     */
    private final class SubscribeResponseHandler implements RequestCallback<IBaseModel> {
        /**
         * Models sent in one add-subscribe request; the failure path reads the first element, so
         * the list must not be empty.
         */
        private ArrayList<SubscribeManagementModel> subscribeModels;
        /**
         * Account uid captured when the request was sent, used to drop replies after the user has
         * switched accounts.
         */
        private String userId;
        private SubscribeManager.SubscribeCallback callback;

        
        /**
         * The public constructor chains here and then stores the optional completion callback.
         */
        private SubscribeResponseHandler(
                ArrayList<SubscribeManagementModel> models, String user_id) {
            subscribeModels = models;
            userId = user_id;
        }

        public SubscribeResponseHandler(
                ArrayList<SubscribeManagementModel> models, String user_id,
                SubscribeManager.SubscribeCallback callback) {
            this(models, user_id);
            this.callback = callback;
        }

        @Override
        public void onFailure(int requestId, RequestError errorMessage) {
            // With a logged-in uid that differs from the one captured, the reply is dropped. With
            // no uid logged in, the reply is always processed.
            if (!TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)) {
                if (!SinaReaderApp.getInstance().account.uid.equals(userId)) {
                    return;
                }
            }
            String msg = null;
            // Only ParseException supplies a message; any other error is logged and broadcast with
            // a null message.
            if (errorMessage instanceof ParseException) {
                ParseException exception = (ParseException) errorMessage;
                msg = exception.getMessage();
            }
            Logger.error(TAG, "add subscribe failed : " + msg);
            Bundle bundle = new Bundle();
            bundle.putString("key",
                    subscribeModels.get(0).blog_uid);
            bundle.putString("message", msg);
            SinaReaderApp.getInstance().getEventBus()
                    .sendWithBundle("add_subscribe_action", 2, bundle);
            if (callback != null) {
                SubscribeManager.SubscribeCallback pendingCallback = callback;
            }
        }

        @Override
        public void onComplete(int requestId,
                IBaseModel response) {
            // Same account check as onFailure; a dropped reply also skips callback.onDone().
            if (!TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)) {
                if (!SinaReaderApp.getInstance().account.uid.equals(userId)) {
                    return;
                }
            }

            // Every model starts as subscribed; entries in the server's map can then lower a
            // model's state.
            for (SubscribeManagementModel model : subscribeModels) {
                // 默认设为1，则表示默认已订阅成功
                model.subscribe_state = 1;
            }

            if (response instanceof DataAddSubscribe) {
                DataAddSubscribe data = (DataAddSubscribe) response;
                // The map gives a state per blog uid, 1 meaning subscribed; a missing map falls
                // back to the code check below.
                Map<String, Integer> map = data.getData();
                if (map != null) {
                    for (Map.Entry<String, Integer> subscribe : map.entrySet()) {
                        String blog_uid = subscribe.getKey();
                        int state = subscribe.getValue();
                        for (SubscribeManagementModel model : subscribeModels) {
                            // Only the first model with the entry's blog uid is updated and
                            // broadcast, because of the break below.
                            if (model.blog_uid.equals(blog_uid)) {
                                model.subscribe_state = state;
                                // Each successful entry adds one to the subscriber count of the
                                // current articleId, so two successful blogs in one reply add 2 to
                                // that same article.
                                if (state == 1) {
                                    // 更新数据库
                                    updateSubscribedNum(articleId, true);

                                    // The blog is saved locally only if it is not already
                                    // subscribed, so repeated successes never create duplicate
                                    // rows.
                                    if (!SinaReaderApp.getInstance()
                                            .guestSubscribeManager
                                            .isSubscribedQuick(blog_uid)) {
                                        // 保存到订阅表中
                                        SinaReaderApp
                                                .getInstance()
                                                .guestSubscribeManager
                                                .saveSubscribed(model);
                                        MySubscribeWidthArticleModel mySubscribe = new MySubscribeWidthArticleModel();
                                        mySubscribe.blog_uid = model.blog_uid;
                                        mySubscribe.user_nick = model.user_nick;
                                        mySubscribe.user_pic = model.user_pic;
                                        mySubscribe.is_modify = 1;
                                        SinaReaderApp.getInstance()
                                                .subscribeSyncManager
                                                .insertArticle(mySubscribe);
                                    }

                                    // The whole model list is broadcast once per matched entry,
                                    // not once per reply.
                                    SubscribeManager.broadcastSubscribeResult(
                                            subscribeModels,
                                            "add_subscribe_action", 1,
                                            null);
                                } else {
                                    SubscribeManager.broadcastSubscribeResult(
                                            subscribeModels,
                                            "add_subscribe_action", 2,
                                            null);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Without a map, code "0" counts as success for the first model only; any
                    // other code broadcasts nothing at all.
                    if (!TextUtils.isEmpty(data.code) && "0".equals(data.code)) {
                        // 更新数据库
                        updateSubscribedNum(articleId, true);

                        // add subscribe success
                        SubscribeManagementModel model = subscribeModels.get(0);
                        if (!SinaReaderApp.getInstance()
                                .guestSubscribeManager
                                .isSubscribedQuick(model.blog_uid)) {
                            // 保存到订阅表中
                            SinaReaderApp.getInstance()
                                    .guestSubscribeManager
                                    .saveSubscribed(model);
                            MySubscribeWidthArticleModel mySubscribe = new MySubscribeWidthArticleModel();
                            mySubscribe.blog_uid = model.blog_uid;
                            mySubscribe.user_nick = model.user_nick;
                            mySubscribe.user_pic = model.user_pic;
                            mySubscribe.is_modify = 1;
                            SinaReaderApp.getInstance()
                                    .subscribeSyncManager
                                    .insertArticle(mySubscribe);
                        }
                        SubscribeManager.broadcastSubscribeResult(subscribeModels,
                                "add_subscribe_action",
                                1, null);
                    }

                }
            }
            // Runs after every processed reply, success or not, and after no dropped one.
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Sends the request with a fresh handler that captures the current account uid. The handler
     * does not compare ids, so addSubscribeRequestId is only returned to the caller. blogUid and
     * articleId are stored for the subscriber-count update.
     */
    public final int addSubscribe(final String blogUid,
            final String articleId, String user_nick, final String user_pic) {
        this.blogUid = blogUid;
        this.articleId = articleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fuid", blogUid);
        SubscribeManagementModel model = new SubscribeManagementModel();
        model.blog_uid = blogUid;
        model.user_nick = user_nick;
        model.user_pic = user_pic;
        model.subscribe_state = 1;
        ArrayList<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
        models.add(model);
        addSubscribeRequestId = requestManager.addSubscribe(
                params,
                new SubscribeResponseHandler(
                        models, SinaReaderApp
                                .getInstance().account.uid, null));
        return addSubscribeRequestId;
    }

    /**
     * The reply goes through favCallback, which reads blogUid and articleId when it arrives, so a
     * later call that overwrites them changes which blog and article it updates.
     */
    public final int cancelSubscribe(final String blogUid,
            final String articleId) {
        this.blogUid = blogUid;
        this.articleId = articleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fuid", blogUid);
        cancelSubscribeRequestId = requestManager.cancelSubscribe(
                params, favCallback);
        return cancelSubscribeRequestId;
    }

    /**
     * All three favourite fields are stored so that a successful add can write the myfavourite row
     * with this title and blog uid.
     */
    public final int addFavourite(final String blogUid,
            final String articleId, String articleTitle) {
        this.favArticleId = articleId;
        this.favBlogUid = blogUid;
        this.favArticleTitle = articleTitle;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("blog_uid", blogUid);
        params.put("article_id", articleId);
        params.put("article_title", articleTitle);
        addFavRequestId = requestManager.addFavourite(params, favCallback);
        return addFavRequestId;
    }

    /**
     * Only favArticleId is stored; the cancel reply deletes by article id, so the title is not
     * needed.
     */
    public final int cancelFavourite(final String blogUid,
            final String articleId) {
        this.favArticleId = articleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("blog_uid", blogUid);
        params.put("article_id", articleId);
        cancelFavRequestId = requestManager.deleteFavourite(params, favCallback);
        return cancelFavRequestId;
    }

    /**
     * Only favArticleId is stored; the reply inserts or deletes the myfavourite row to match the
     * server.
     */
    public final int checkFavourite(final String articleId) {
        this.favArticleId = articleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("article_id", articleId);
        checkFavRequestId = requestManager.checkFavourite(params, favCallback);
        return checkFavRequestId;
    }

    /**
     * Upserts the article row and replaces its related-reading rows inside one transaction. Any
     * exception is printed and swallowed, and endTransaction without setTransactionSuccessful
     * rolls every change back.
     */
    public final void saveArticle(final Article article) {
        database.beginTransaction();
        try {
            ContentValues value = new ContentValues();
            value.put("article_id", article.article_id);
            value.put("title", article.title);
            value.put("user_id", article.user_id);
            value.put("user_nick", article.user_nick);
            value.put("user_pic", article.user_pic);
            value.put("pub_date", article.pub_date);
            value.put("be_subscribed_num", article.be_subscribed_num);
            value.put("content_desc", article.content_desc);
            value.put("is_collect", article.isCollect);
            // Chooses update or insert by checking whether a row for this article id already
            // exists.
            Cursor cursor = database.query("article_content", null, "article_id=?",
                    new String[] { article.article_id }, null, null, null);
            if (cursor.getCount() > 0) {
                database.update("article_content", value, "article_id=?",
                        new String[] { article.article_id });
            } else {
                database.insert("article_content", null, value);
            }
            cursor.close();

            String article_id = article.article_id;
            // Old related-reading rows are deleted first, so saving the same article twice never
            // doubles them.
            database.delete("article_readsinfo", "src_article_id=?", new String[] { article_id });
            if (article.reads_info != null && !article.reads_info.isEmpty()) {
                for (Article.ArticleReadsInfo info : article.reads_info) {
                    ContentValues msgValue = new ContentValues();
                    msgValue.put("src_article_id", article_id);
                    msgValue.put("article_id", info.article_id);
                    // HTML markup is stripped from each title, and the plain text is also written
                    // back into the Article object itself.
                    info.article_title = Html.fromHtml(
                            info.article_title).toString();
                    msgValue.put("article_title", info.article_title);
                    msgValue.put("blog_uid", info.blog_uid);
                    database.insert(
                            "article_readsinfo", null,
                            msgValue);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

    }
    
    /*
     * 直接更新两张表的收藏状态
     */
    public final void updateFavouriteState(String articleId, String articleTitle, String blogUid, int isFav, Favourite.FavState state) {
    	// 文章表
        Cursor cursor = database.query("article_content",
                null, "article_id=?",
                new String[] { articleId }, null, null, null);
        // The cached article row is updated only if it exists; a missing row is not created here.
        if (cursor.getCount() > 0) {
            ContentValues value = new ContentValues();
            value.put("is_collect",isFav);
            database.update("article_content", value, "article_id=?",
                    new String[] { articleId });
        }
        cursor.close();
        // 收藏表
        Cursor favCursor = getUserDatabase().query(
                "myfavourite",
                null,
                "article_id=?", new String[] { articleId },
                null,
                null, null);
        // Row present and isFav 0 deletes it; row present and isFav 1 leaves it, state included;
        // row absent and isFav 1 inserts one; row absent and isFav 0 does nothing.
        if (favCursor.getCount() > 0) {
        	if(isFav == 0) {
        		// 不收藏
        		getUserDatabase().delete(
        				"myfavourite",
        				"article_id=?", 
        				new String[] { articleId });
        	}
        } else {
        	if (isFav == 1) {
        		ContentValues favVal = new ContentValues();
        		favVal.put("article_id", articleId);
        		favVal.put("article_title", articleTitle);
        		favVal.put("blog_uid", blogUid);
        		favVal.put("time", System.currentTimeMillis());
        		// The state is stored as its enum ordinal, so reordering FavState would change the
        		// meaning of rows already saved.
        		favVal.put("fav_state", state.ordinal());
        		getUserDatabase().insert("myfavourite",
        				null,
        				favVal);
        	}
        }
        favCursor.close();
    }

}
