/*
 * Handles link clicks and page completion for the article WebView, driving state kept on the
 * owning ArticleDetailActivity. When a page finishes, it resets the font size fields from settings
 * and restores the scroll offset. It then reveals the WebView, either through an entrance
 * animation or, on the isXiaomi path with an article present, through a runnable on the UI thread
 * plus a delayed runnable that hides the loading layout. Last, it reports the shown content unless
 * the article came from a push, and starts an image load task over the image URLs gathered by the
 * content task.
 */
package com.sina.sinareader.article;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.IntentFactory;

import java.util.ArrayList;

/**
 * WebView client for the article page. It opens links outside the page and reveals the content
 * once the page has loaded.
 */
final class ArticlePageWebViewClient
  extends WebViewClient
{
  final ArticleDetailActivity activity;

  ArticlePageWebViewClient(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    // Each non-empty link goes to an external viewer intent. Returning true stops the WebView
    // itself from navigating, so empty URLs are simply dropped.
    if (!TextUtils.isEmpty(url))
    {
        Intent intent = IntentFactory.viewUriIntent(url);
        this.activity.startActivity(intent);
    }
    return true;
  }

  @Override
  public final void onPageFinished(WebView webView, String url)
  {
    if (this.activity.hasImages)
    {
      // Runs only when the activity's hasImages flag is set, and before the font and scroll state
      // are applied.
      ArticleDetailActivity.onPageLoaded(this.activity);
    }

    // Font size is read from settings on every page finish, so the current and saved sizes start
    // out equal.
    this.activity.savedFontSize = SinaReaderApp.getInstance().settings.getArticleFontSize();
    this.activity.fontSize = this.activity.savedFontSize;

    // Restores the stored scroll position before the page is revealed.
    this.activity.scrollView.scrollTo(this.activity.scrollX, this.activity.scrollY);
    // When isXiaomi is set, the animation is skipped and the views are revealed through posted
    // runnables instead.
    if (!this.activity.isXiaomi)
    {
      // Fade and scale the page in from 30% to full size
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(ObjectAnimator.ofFloat(webView, "scaleX", new float[] { 0.3F, 0.6F, 1.0F }), ObjectAnimator.ofFloat(webView, "scaleY", new float[] { 0.3F, 0.6F, 1.0F }), ObjectAnimator.ofFloat(webView, "alpha", new float[] { 0.3F, 0.6F, 1.0F }));

      // The whole set runs 200 ms, so each step of 0.3 to 0.6 to 1.0 takes about 100 ms.
      animatorSet.setDuration(200L).addListener(new PageEntranceAnimatorListener(this, webView));
      animatorSet.start();
    }
    else if (this.activity.article != null)
    {
      this.activity.runOnUiThread(new PageRevealWithoutAnimationRunnable(this, webView));
      // Posted on contentFrame with a 150 ms delay, so the loading layout stays up briefly after
      // the reveal is queued.
      this.activity.contentFrame.postDelayed(new HideLoadingLayoutRunnable(this), 150L);
    }
    // The content-shown notification is skipped for articles opened from a push.
    if (!this.activity.pushOpen) {
      ArticleDetailActivity.onContentShown(this.activity, this.activity.articleId, this.activity.blogId);
    }

    if (this.activity.contentTask != null)
    {
      ArrayList<String> imageList = this.activity.contentTask.getImageUrls();
      // A new ImageLoadTask is built on every page finish and replaces any earlier task held in
      // imageTask; it receives the WebView and the content task's image URLs.
      this.activity.imageTask = this.activity.new ImageLoadTask(webView, imageList);
      // Only a pending task may run, because AsyncTask throws if execute is called twice.
      if (this.activity.imageTask.getStatus() == AsyncTask.Status.PENDING) {
        // The empty String array only fills the varargs parameter; the image URLs reach the task
        // through its constructor.
        this.activity.imageTask.execute(new String[0]);
      }
    }
  }
}
