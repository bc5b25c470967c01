/*
 * A no-op processor for the image loader: transform returns the bitmap it receives, and
 * isNoTransition always returns true.
 */
package com.sina.sinareader.article;

import android.graphics.Bitmap;

import com.sina.sinavideo.core.cache.ImageLoader;

/**
 * Bitmap processor that returns each bitmap unchanged and asks the image loader to skip its
 * transition.
 */
final class PassThroughBitmapProcessor
  implements ImageLoader.BitmapProcessor
{
  final ArticleDetailActivity activity;

  PassThroughBitmapProcessor(ArticleDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean isNoTransition()
  {
    return true;
  }

  @Override
  public final Bitmap transform(Bitmap bitmap)
  {
    // Returns the same instance, so no copy is made and a null input gives a null result.
    return bitmap;
  }
}
