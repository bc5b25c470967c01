/*
 * Does in one step what the animated path splits between PageEntranceAnimatorListener and
 * PageEntranceEndRunnable, and reads the same activity flags through the stored client. The
 * scripts go first, then the web view is shown, then the bottom views follow the full-screen flag.
 * It logs no timing and leaves the loading layout as it is.
 */
package com.sina.sinareader.article;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

/**
 * Reveal path used when the entrance animation is skipped. It applies font and night mode, shows
 * the page, then fades in or hides the bottom views by full-screen state.
 */
final class PageRevealWithoutAnimationRunnable
  implements Runnable
{
  final ArticlePageWebViewClient client;
  final WebView webView;

  PageRevealWithoutAnimationRunnable(ArticlePageWebViewClient client, WebView webView)
  {
    this.client = client;
    this.webView = webView;
  }

  @Override
  public final void run()
  {
    // When skipFontChange is true the page keeps its loaded font; otherwise savedFontSize goes
    // into the call, so a value of 18 sends changeFont(18).
    if (!this.client.activity.skipFontChange) {
      this.webView.loadUrl("javascript:changeFont(" + this.client.activity.savedFontSize + ")");
    }
    if (this.client.activity.nightMode == 2) {
      this.webView.loadUrl("javascript:changeNight(2)");
    }
    // Shown without any scaling, so no pivot is set, unlike the animated path.
    this.webView.setVisibility(View.VISIBLE);
    if (!this.client.activity.isFullScreen)
    {
      // Here bottomView1 fades in, while the animated path shows it without a fade; bottomView2
      // has no fade on either path.
      this.client.activity.bottomView1.startAnimation(AnimationUtils.loadAnimation(this.client.activity.context, android.R.anim.fade_in));
      this.client.activity.bottomView1.setVisibility(View.VISIBLE);
    }
    else
    {
      this.client.activity.bottomView1.setVisibility(View.GONE);
    }
    // When bottomView2 is disabled it is left as it is.
    if (!this.client.activity.bottomView2Disabled) {
      if (!this.client.activity.isFullScreen)
      {
        this.client.activity.bottomView2.setVisibility(View.VISIBLE);
      }
      else
      {
        this.client.activity.bottomView2.setVisibility(View.GONE);
      }
    }
    // Only the caller's article != null check guards this dereference. A null or empty reads info
    // leaves bottomView3 untouched.
    if ((this.client.activity.article.reads_info != null) && (!this.client.activity.article.reads_info.isEmpty())) {
      if (!this.client.activity.isFullScreen)
      {
        this.client.activity.bottomView3.startAnimation(AnimationUtils.loadAnimation(this.client.activity.context, android.R.anim.fade_in));
        this.client.activity.bottomView3.setVisibility(View.VISIBLE);
      }
      else
      {
        this.client.activity.bottomView3.setVisibility(View.GONE);
      }
    }
  }
}
