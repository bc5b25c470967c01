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
  final ArticlePageWebViewClient this$1;
  final WebView val$webView;
  long startTime;
  long endTime;

  PageEntranceAnimatorListener(ArticlePageWebViewClient client, WebView webView)
  {
    this.this$1 = client;
    this.val$webView = webView;
    this.startTime = 0L;
    this.endTime = 0L;
  }

  @Override
  public final void onAnimationStart(Animator animator)
  {
    this.startTime = System.currentTimeMillis();
    // The font and night mode scripts are sent before the view is made visible.
    if (!this.this$1.activity.skipFontChange) {
      this.val$webView.loadUrl("javascript:changeFont(" + this.this$1.activity.savedFontSize + ")");
    }
    if (this.this$1.activity.nightMode == 2) {
      this.val$webView.loadUrl("javascript:changeNight(2)");
    }
    // The pivot is the view centre, so the scale grows from the middle. For example, a 720 by 1280
    // view gets a pivot of 360, 640. AnimatorProxy handles views that lack native pivot
    // properties.
    View view = this.val$webView;
    float pivotX = this.val$webView.getWidth() / 2.0F;
    if (AnimatorProxy.NEEDS_PROXY) {
      AnimatorProxy.wrap(view).setPivotX(pivotX);
    } else {
      view.setPivotX(pivotX);
    }
    float pivotY = this.val$webView.getHeight() / 2.0F;
    if (AnimatorProxy.NEEDS_PROXY) {
      AnimatorProxy.wrap(view).setPivotY(pivotY);
    } else {
      view.setPivotY(pivotY);
    }
    this.val$webView.setVisibility(0);
  }

  @Override
  public final void onAnimationEnd(Animator animator)
  {
    // The follow-up is posted only while an article is loaded, because it reads the article's
    // reads info.
    if (this.this$1.activity.article != null) {
      this.this$1.activity.contentFrame.postDelayed(new PageEntranceEndRunnable(this), 100L);
    }
  }

  @Override
  public final void onAnimationCancel(Animator animator) {}

  @Override
  public final void onAnimationRepeat(Animator animator) {}
}
