package com.sina.sinareader.article;

/**
 * Hides the loading layout. It is posted 150 ms after the reveal when the animation is skipped.
 */
final class ArticleDetailActivity$18$3
  implements Runnable
{
  final ArticleDetailActivity$18 this$1;

  ArticleDetailActivity$18$3(ArticleDetailActivity$18 client)
  {
    this.this$1 = client;
  }

  @Override
  public final void run()
  {
    this.this$1.activity.loadingLayout.setVisibility(8);
  }
}
