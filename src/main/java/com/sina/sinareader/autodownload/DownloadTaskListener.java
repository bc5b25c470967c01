package com.sina.sinareader.autodownload;

/**
 * 文章自动下载监听
 */
public interface DownloadTaskListener {
	// 下载失败处理
	void onFailed(ArticleDownloadTask task);

	// 下载完成处理
	void onDownloaded(ArticleDownloadTask task);
}
