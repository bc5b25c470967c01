/*
 * Keeps the activity and the overlay layout passed to it. onTouch acts on any action, ACTION_DOWN
 * included, so the overlay goes at first contact and the settings store consumes the picture click
 * tip.
 */
package com.sina.sinareader.article;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.sinareader.SinaReaderApp;

/**
 * A touch anywhere on the guide overlay removes it from the root layout and records that the guide
 * has been shown.
 */
final class PicTipDismissTouchListener
  implements View.OnTouchListener
{
  final ArticleDetailActivity activity;
  final RelativeLayout layout;

  PicTipDismissTouchListener(ArticleDetailActivity activity, RelativeLayout layout)
  {
    this.activity = activity;
    this.layout = layout;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    this.activity.rootLayout.removeView(this.layout);
    SinaReaderApp.getInstance().settings.consumeArticleDetailPicClickTip();
    // Returning true consumes the event, so the touch reaches nothing under the overlay.
    return true;
  }
}
