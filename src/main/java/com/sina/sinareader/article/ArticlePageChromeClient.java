/*
 * Holds the owning article activity and hands each WebView progress update straight to the default
 * WebChromeClient handling without acting on it.
 */
package com.sina.sinareader.article;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client that only passes progress changes to the default handling and changes no
 * behaviour.
 */
final class ArticlePageChromeClient
  extends WebChromeClient
{
  final ArticleDetailActivity activity;

  ArticlePageChromeClient(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(WebView webView, int progress)
  {
    super.onProgressChanged(webView, progress);
  }
}
