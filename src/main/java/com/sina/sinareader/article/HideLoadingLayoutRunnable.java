/*
 * Sets the activity's loading layout to GONE when run, reaching that activity through the stored
 * client; GONE also gives up the layout's space, unlike INVISIBLE.
 */
package com.sina.sinareader.article;

import android.view.View;

/**
 * Hides the loading layout. It is posted 150 ms after the reveal when the animation is skipped.
 */
final class HideLoadingLayoutRunnable
  implements Runnable
{
  final ArticlePageWebViewClient client;

  HideLoadingLayoutRunnable(ArticlePageWebViewClient client)
  {
    this.client = client;
  }

  @Override
  public final void run()
  {
    this.client.activity.loadingLayout.setVisibility(View.GONE);
  }
}
