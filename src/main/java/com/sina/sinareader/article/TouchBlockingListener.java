/*
 * Keeps the activity passed to it and, when set as a view's touch listener, returns true for every
 * event of every action.
 */
package com.sina.sinareader.article;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockingListener
  implements View.OnTouchListener
{
  final ArticleDetailActivity activity;

  TouchBlockingListener(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Consumes every touch, so nothing under this view receives it.
   */
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    return true;
  }
}
