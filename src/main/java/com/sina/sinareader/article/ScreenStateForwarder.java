/*
 * Adapts ScreenStateMonitor's listener interface to the activity class: each callback calls a
 * static method on ArticleDetailActivity, not a method of the stored instance.
 */
package com.sina.sinareader.article;

import app.screen.ScreenStateMonitor;

/**
 * Passes screen on and off events to static handlers on the activity class.
 */
final class ScreenStateForwarder
  implements ScreenStateMonitor.ScreenListener
{
  final ArticleDetailActivity activity;

  ScreenStateForwarder(ArticleDetailActivity activity)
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
