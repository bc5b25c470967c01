package com.sina.sinareader.article;

import android.view.animation.AnimationUtils;
import android.webkit.WebView;

/**
 * Reveal path used when the entrance animation is skipped. It applies font and night mode, shows
 * the page, then fades in or hides the bottom views by full-screen state.
 */
final class PageRevealWithoutAnimationRunnable
  implements Runnable
{
  final ArticlePageWebViewClient this$1;
  final WebView val$webView;

  PageRevealWithoutAnimationRunnable(ArticlePageWebViewClient client, WebView webView)
  {
    this.this$1 = client;
    this.val$webView = webView;
  }

  @Override
  public final void run()
  {
    if (!this.this$1.activity.skipFontChange) {
      this.val$webView.loadUrl("javascript:changeFont(" + this.this$1.activity.savedFontSize + ")");
    }
    if (this.this$1.activity.nightMode == 2) {
      this.val$webView.loadUrl("javascript:changeNight(2)");
    }
    this.val$webView.setVisibility(0);
    if (!this.this$1.activity.isFullScreen)
    {
      this.this$1.activity.bottomView1.startAnimation(AnimationUtils.loadAnimation(this.this$1.activity.context, android.R.anim.fade_in));
      this.this$1.activity.bottomView1.setVisibility(0);
    }
    else
    {
      this.this$1.activity.bottomView1.setVisibility(8);
    }
    // When bottomView2 is disabled it is left as it is.
    if (!this.this$1.activity.bottomView2Disabled) {
      if (!this.this$1.activity.isFullScreen)
      {
        this.this$1.activity.bottomView2.setVisibility(0);
      }
      else
      {
        this.this$1.activity.bottomView2.setVisibility(8);
      }
    }
    // Only the caller's article != null check guards this dereference. A null or empty reads info
    // leaves bottomView3 untouched.
    if ((this.this$1.activity.article.reads_info != null) && (!this.this$1.activity.article.reads_info.isEmpty())) {
      if (!this.this$1.activity.isFullScreen)
      {
        this.this$1.activity.bottomView3.startAnimation(AnimationUtils.loadAnimation(this.this$1.activity.context, android.R.anim.fade_in));
        this.this$1.activity.bottomView3.setVisibility(0);
      }
      else
      {
        this.this$1.activity.bottomView3.setVisibility(8);
      }
    }
  }
}
