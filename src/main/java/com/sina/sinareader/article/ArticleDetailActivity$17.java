package com.sina.sinareader.article;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client that only passes progress changes to the default handling and changes no
 * behaviour.
 */
final class ArticleDetailActivity$17
  extends WebChromeClient
{
  final ArticleDetailActivity activity;

  ArticleDetailActivity$17(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(WebView webView, int progress)
  {
    super.onProgressChanged(webView, progress);
  }
}
