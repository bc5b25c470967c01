/*
 * Each run sends the fixed event ID through Umeng's MobclickAgent with the activity's context, so
 * every post counts as one view.
 */
package com.sina.sinareader.article;

import com.umeng.analytics.MobclickAgent;

/**
 * Reports one page-view event for the article detail screen to analytics.
 */
final class PageViewReportRunnable
  implements Runnable
{
  final ArticleDetailActivity activity;

  PageViewReportRunnable(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    MobclickAgent.onEvent(this.activity.context, "article_ArticleDetailActivity_pv");
  }
}
