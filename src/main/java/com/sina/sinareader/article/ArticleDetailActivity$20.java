package com.sina.sinareader.article;

import app.screen.ScreenStateMonitor;

/**
 * Passes screen on and off events to static handlers on the activity class.
 */
final class ArticleDetailActivity$20
  implements ScreenStateMonitor.ScreenListener
{
  final ArticleDetailActivity activity;

  ArticleDetailActivity$20(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onScreenOff()
  {
	  ArticleDetailActivity.handleScreenOff();
  }

  @Override
  public final void onScreenOn()
  {
	  ArticleDetailActivity.handleScreenOn();
  }
}
