package com.sina.sinareader.article;

/**
 * Hides the loading layout. It is posted 150 ms after the reveal when the animation is skipped.
 */
final class HideLoadingLayoutRunnable
  implements Runnable
{
  final ArticlePageWebViewClient this$1;

  HideLoadingLayoutRunnable(ArticlePageWebViewClient client)
  {
    this.this$1 = client;
  }

  @Override
  public final void run()
  {
    this.this$1.activity.loadingLayout.setVisibility(8);
  }
}
