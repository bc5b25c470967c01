/*
 * Completes the animated reveal of an article page. The entrance animator listener posts it once,
 * and it reads all state through that listener's client and activity. It sets the listener's
 * endTime, so the logged figure runs from animation start to this run, including the 100 ms
 * posting delay. The three bottom views then follow the activity's full-screen flag, and
 * bottomView2 and bottomView3 each have a guard of their own.
 */
package com.sina.sinareader.article;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.sina.sinareader.common.util.Logger;

/**
 * Runs 100 ms after the entrance animation ends. It hides the loading layout, logs how long the
 * animation took, and shows or hides the bottom views by full-screen state.
 */
final class PageEntranceEndRunnable
  implements Runnable
{
  final PageEntranceAnimatorListener animatorListener;

  PageEntranceEndRunnable(PageEntranceAnimatorListener listener)
  {
    this.animatorListener = listener;
  }

  @Override
  public final void run()
  {
    // Hidden here, not in onAnimationEnd, so the loading layout stays visible for the 100 ms after
    // the animation ends.
    this.animatorListener.client.activity.loadingLayout.setVisibility(View.GONE);
    // For example, a start stamped at 1000 and this run at 1450 logs 450.
    this.animatorListener.endTime = System.currentTimeMillis();
    Logger.info(ArticleDetailActivity.TAG, "onAnimationEnd: " + (this.animatorListener.endTime - this.animatorListener.startTime));
    // Not full-screen shows bottomView1 and full-screen hides it; unlike bottomView3, it appears
    // without a fade.
    if (!this.animatorListener.client.activity.isFullScreen) {
      this.animatorListener.client.activity.bottomView1.setVisibility(View.VISIBLE);
    } else {
      this.animatorListener.client.activity.bottomView1.setVisibility(View.GONE);
    }
    // When bottomView2 is disabled it is left as it is, whatever the full-screen state.
    if (!this.animatorListener.client.activity.bottomView2Disabled) {
      if (!this.animatorListener.client.activity.isFullScreen) {
        this.animatorListener.client.activity.bottomView2.setVisibility(View.VISIBLE);
      } else {
        this.animatorListener.client.activity.bottomView2.setVisibility(View.GONE);
      }
    }
    // bottomView3 changes only when the article has reads info. A null or empty list leaves it
    // untouched.
    if ((this.animatorListener.client.activity.article.reads_info != null) && (!this.animatorListener.client.activity.article.reads_info.isEmpty())) {
      if (!this.animatorListener.client.activity.isFullScreen)
      {
        // The fade plays only when showing; hiding is immediate. The animation is loaded again
        // from the platform fade_in resource on every run.
        this.animatorListener.client.activity.bottomView3.startAnimation(AnimationUtils.loadAnimation(this.animatorListener.client.activity.context, android.R.anim.fade_in));
        this.animatorListener.client.activity.bottomView3.setVisibility(View.VISIBLE);
      }
      else
      {
        this.animatorListener.client.activity.bottomView3.setVisibility(View.GONE);
      }
    }
  }
}
