package com.sina.sinareader.article;

import android.view.animation.AnimationUtils;

import com.sina.sinareader.common.util.Logger;

/**
 * Runs 100 ms after the entrance animation ends. It hides the loading layout, logs how long the
 * animation took, and shows or hides the bottom views by full-screen state.
 */
final class PageEntranceEndRunnable
  implements Runnable
{
  final PageEntranceAnimatorListener this$2;

  PageEntranceEndRunnable(PageEntranceAnimatorListener listener)
  {
    this.this$2 = listener;
  }

  @Override
  public final void run()
  {
    this.this$2.this$1.activity.loadingLayout.setVisibility(8);
    this.this$2.endTime = System.currentTimeMillis();
    Logger.info(ArticleDetailActivity.TAG, "onAnimationEnd: " + (this.this$2.endTime - this.this$2.startTime));
    if (!this.this$2.this$1.activity.isFullScreen) {
      this.this$2.this$1.activity.bottomView1.setVisibility(0);
    } else {
      this.this$2.this$1.activity.bottomView1.setVisibility(8);
    }
    // When bottomView2 is disabled it is left as it is, whatever the full-screen state.
    if (!this.this$2.this$1.activity.bottomView2Disabled) {
      if (!this.this$2.this$1.activity.isFullScreen) {
        this.this$2.this$1.activity.bottomView2.setVisibility(0);
      } else {
        this.this$2.this$1.activity.bottomView2.setVisibility(8);
      }
    }
    // bottomView3 changes only when the article has reads info. A null or empty list leaves it
    // untouched.
    if ((this.this$2.this$1.activity.article.reads_info != null) && (!this.this$2.this$1.activity.article.reads_info.isEmpty())) {
      if (!this.this$2.this$1.activity.isFullScreen)
      {
        this.this$2.this$1.activity.bottomView3.startAnimation(AnimationUtils.loadAnimation(this.this$2.this$1.activity.context, android.R.anim.fade_in));
        this.this$2.this$1.activity.bottomView3.setVisibility(0);
      }
      else
      {
        this.this$2.this$1.activity.bottomView3.setVisibility(8);
      }
    }
  }
}
