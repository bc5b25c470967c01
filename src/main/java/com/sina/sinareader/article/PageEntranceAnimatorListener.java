/*
 * Handles the visible part of the article page's entrance animation. At start it sends the
 * reader's font and night settings to the page scripts, centres the scale pivot and shows the web
 * view. At end it passes the rest of the reveal to PageEntranceEndRunnable after 100 ms. The
 * listener writes startTime; that runnable writes endTime and reads both through this listener.
 */
package com.sina.sinareader.article;

import android.view.View;
import android.webkit.WebView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Listener for the page entrance animation. It keeps the start time so the delayed end runnable
 * can log the duration.
 */
final class PageEntranceAnimatorListener
  implements Animator.AnimatorListener
{
  final ArticlePageWebViewClient client;
  final WebView webView;
  /**
   * Wall-clock milliseconds from System.currentTimeMillis, so a clock change during the animation
   * skews the logged duration.
   */
  long startTime;
  long endTime;

  PageEntranceAnimatorListener(ArticlePageWebViewClient client, WebView webView)
  {
    this.client = client;
    this.webView = webView;
    this.startTime = 0L;
    this.endTime = 0L;
  }

  @Override
  public final void onAnimationStart(Animator animator)
  {
    // Taken before the scripts and the pivot work, so the logged duration includes them.
    this.startTime = System.currentTimeMillis();
    // The font and night mode scripts are sent before the view is made visible.
    if (!this.client.activity.skipFontChange) {
      this.webView.loadUrl("javascript:changeFont(" + this.client.activity.savedFontSize + ")");
    }
    // Only night mode value 2 sends the script; any other value leaves the page as loaded.
    if (this.client.activity.nightMode == 2) {
      this.webView.loadUrl("javascript:changeNight(2)");
    }
    // The pivot is the view centre, so the scale grows from the middle. For example, a 720 by 1280
    // view gets a pivot of 360, 640. AnimatorProxy handles views that lack native pivot
    // properties.
    View view = this.webView;
    float pivotX = this.webView.getWidth() / 2.0F;
    if (AnimatorProxy.NEEDS_PROXY) {
      AnimatorProxy.wrap(view).setPivotX(pivotX);
    } else {
      view.setPivotX(pivotX);
    }
    float pivotY = this.webView.getHeight() / 2.0F;
    if (AnimatorProxy.NEEDS_PROXY) {
      AnimatorProxy.wrap(view).setPivotY(pivotY);
    } else {
      view.setPivotY(pivotY);
    }
    // Shown only after both pivot values are set, so the first visible frame already scales about
    // the centre.
    this.webView.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onAnimationEnd(Animator animator)
  {
    // The follow-up is posted only while an article is loaded, because it reads the article's
    // reads info.
    if (this.client.activity.article != null) {
      this.client.activity.contentFrame.postDelayed(new PageEntranceEndRunnable(this), 100L);
    }
  }

  @Override
  public final void onAnimationCancel(Animator animator) {}

  @Override
  public final void onAnimationRepeat(Animator animator) {}
}
