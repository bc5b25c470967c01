/*
 * Downloads and caches one article. start treats an existing body file as already downloaded;
 * otherwise it asks the request manager for the article content. The callback builds summary and
 * body HTML, saves both, and reports success or failure to the listener. The listener must be set
 * before start, because the finishing paths call it without a null check. Tasks compare equal by
 * blog uid and article id only, so a queue of tasks removes duplicates regardless of timestamp.
 */
package com.sina.sinareader.autodownload;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleHtmlBuilder;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.json.DataArticleContent;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文章自动下载任务
 */
public final class ArticleDownloadTask {
	private DownloadTaskListener listener; // 任务监听器
	private String blogUid; // 文章作者uid
	private String articleId; // 文章ID
	/**
	 * Stays -1 unless the constructor sets it. A positive value makes AutoDownloadManager record
	 * this task in its progress counts.
	 */
	private long timestamp = -1; // 文章更新时间
	/**
	 * Set by cancel and checked only at the top of start. A task already waiting on its request
	 * still gets its callback.
	 */
	private boolean cancelled = false; // 是否取消标记
	public boolean running = false; // 标记当前任务是否在执行
	/**
	 * Id returned by the request manager. onComplete ignores responses whose id differs from it.
	 */
	private int requestId; // 文章内容请求ID

	public ArticleDownloadTask(String blogUid, String articleId, long timestamp) {
		this.blogUid = blogUid;
		this.articleId = articleId;
		this.timestamp = timestamp;
	}

	public void setListener(DownloadTaskListener listener) {
		this.listener = listener;
	}

	public String getBlogUid() {
		return blogUid;
	}

	public String getArticleId() {
		return articleId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	// 取消文章自动下载任务
	public void cancel() {
		// Only stops a later start from doing anything.
		cancelled = true;
	}

	// 开始自动下载任务
	public void start() {
		SinaReaderApp app = SinaReaderApp.getInstance();
		running = true;
		// A cancelled task returns here without sending a request or calling the listener.
		if (!cancelled) {
			try {
				// getBodyFile may throw IOException. That case falls into the catch below, which
				// requests the content anyway.
				File articleFile = app.articleManager.getBodyFile(articleId); // 获取本地缓存文章Html文件
				// An existing body file counts as downloaded, so no network request is made.
				if (articleFile.exists()) { // 文件存在则继续
					running = false;
					listener.onDownloaded(this);
					Logger.debug("DownloadTask", "article file exist download next!!!");
				} else {
					requestContent(); // 请求缓存文章文件内容
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error("DownloadTask", "download article file error id : " + articleId);
				// IO异常，继续请求缓存文件
				requestContent();
			}
		}
	}

	// 请求缓存文章文件内容
	private void requestContent() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("blog_uid", blogUid);
		params.put("article_id", articleId);
		// The returned id is kept so onComplete can match its response. The callback is the field
		// below, shared by every request this task makes.
		requestId = SinaReaderApp.getInstance().getRequestManager().getArticleContent(params, contentCallback);
	}

	private RequestCallback<IBaseModel> contentCallback = new RequestCallback<IBaseModel>() {

		@Override
		public void onFailure(int reqid, RequestError error) {
			SinaReaderApp app = SinaReaderApp.getInstance();
			// This does not compare reqid with requestId. It drops the callback for whichever
			// request failed and reports the task failed.
			app.getRequestManager().removeCallback(this, reqid);
			new OffLineException(OffLineException.REQUEST_FAILED_TYPE, "request failed");
			listener.onFailed(ArticleDownloadTask.this);
		}

		@Override
		public void onComplete(int reqid, IBaseModel data) {
			// Responses carrying another id are ignored and leave the callback registered.
			if (requestId == reqid) {
				SinaReaderApp app = SinaReaderApp.getInstance();
				app.getRequestManager().removeCallback(this, reqid);
				if (data != null && data instanceof DataArticleContent) { // 获取缓存文章文件内容
					DataArticleContent mArticleContent = ((DataArticleContent) data);
					Article article = mArticleContent.getData();
					// The response's article gets this task's id before the HTML is built and
					// saved.
					article.article_id = articleId;
					// Element 0 of the built bodies is the summary and element 1 the body. An empty
					// body builds nothing, and the task fails.
					String[] bodies = ArticleHtmlBuilder.buildHtmlBodies(article);
					if (bodies == null) {
						listener.onFailed(ArticleDownloadTask.this);
						return;
					}
					article.content_desc = bodies[0]; // 缓存文章摘要
					article.formatBody = bodies[1]; // 缓存文章内容
					// When the detail manager's flag is set, a tips paragraph from the string
					// resources is appended to the body before saving.
					if (app.articleDetailManager.showBodyTips) {
						article.formatBody = article.formatBody + "<p>"
								+ app.getString(R.string.article_body_tips) + "</p>";
					}
					// saveBody runs first. If it throws, saveArticle is skipped and the task
					// reports failure.
					try {
						// 保存缓存文章文件
						app.articleManager.saveBody(articleId, article.formatBody);
						app.articleDetailManager.saveArticle(article);
						// running is cleared before the listener runs, so stop no longer treats
						// this task as active.
						running = false;
						listener.onDownloaded(ArticleDownloadTask.this); // 标记下载完毕
						Logger.debug("DownloadTask", "download article content over, next!");
					} catch (IOException e) { // 保存缓存文章文件失败
						Logger.errorWithThrowable("DownloadTask", "WriteDetail", e);
						new OffLineException(OffLineException.SAVE_FAILED_TYPE, "save fail");
						listener.onFailed(ArticleDownloadTask.this);
					}
				} else { // 无内容：本任务失败，队列继续
					listener.onFailed(ArticleDownloadTask.this);
				}
			}
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes article id, then blog uid, with the usual multiplier of 31. A null field counts as
		// 0, matching equals.
		result = prime * result + ((articleId == null) ? 0 : articleId.hashCode());
		result = prime * result + ((blogUid == null) ? 0 : blogUid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Timestamp, listener and flags are ignored, so two tasks for the same blog and article
		// are equal. This lets pendingTasks.contains skip duplicates and lets remove(task) drop
		// the queued copy.
		ArticleDownloadTask other = (ArticleDownloadTask) obj;
		if (articleId == null) {
			if (other.articleId != null)
				return false;
		} else if (!articleId.equals(other.articleId))
			return false;
		if (blogUid == null) {
			if (other.blogUid != null)
				return false;
		} else if (!blogUid.equals(other.blogUid))
			return false;
		return true;
	}

}
