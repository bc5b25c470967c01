/*
 * A full-screen pager for an article's image URLs, opened with a start position and article
 * details in the intent extras. initDate reads the extras, wires an ImageBrowseAdapter into the
 * ZoomViewPager and jumps to the start image. Page changes keep currentPosition and
 * currentImageUrl in step, and the title counter, share and save all read these two values. A
 * broadcast with action "request_article_image_action" and result 3 refreshes one adapter item.
 * Saving runs on a cached thread pool and copies the downloaded image into the public Pictures
 * directory, but only when the shared image state map reports a finished download.
 */
package com.sina.sinareader.article;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.ZoomViewPager;
import com.sina.sinareader.common.viewsupport.photoview.PhotoViewAttacher;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinavideo.util.FileUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleImageBrowserActivity
  extends BaseActivity
  implements View.OnClickListener
{
  private static final String logTag = ArticleImageBrowserActivity.class.getSimpleName();
  private ZoomViewPager viewPager;
  private LinearLayout imageBrowserLayout;
  private RelativeLayout closeLayout;
  private RelativeLayout shareLayout;
  private RelativeLayout saveLayout;
  /**
   * Zero-based index of the shown image; the title shows it plus one, and the saved file name uses
   * it as it is.
   */
  private int currentPosition = 0;
  /**
   * URL of the shown image, set in initDate and again on every page selection; share and save both
   * read it.
   */
  private String currentImageUrl;
  private String articleId;
  private String articleTitle;
  private String summary;
  private String articleUrl;
  private String author;
  private ArrayList<String> imageUrls;
  private ImageBrowseAdapter imageAdapter;
  /**
   * Created in initDate; the save task runs on it so the file copy stays off the UI thread.
   */
  private ExecutorService executorService;
  /**
   * onPageSelected keeps currentPosition, the shown item and currentImageUrl in step, then rebuilds the
   * title so the counter follows the position.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
  {
    @Override
    public final void onPageSelected(int position)
    {
      currentPosition = position;
      imageAdapter.refreshItemAt(currentPosition);
      currentImageUrl = imageAdapter.getImageUrl(currentPosition);
      ArticleImageBrowserActivity.this.initTitle(ArticleImageBrowserActivity.this.mTitleBarLayout);
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {}

    @Override
    public final void onPageScrollStateChanged(int state) {}
  };
  /**
   * Handed to the adapter in initDate, so a tap on any image page reaches this listener.
   */
  private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener()
  {
    @Override
    public final void onPhotoTap(View view, float x, float y)
    {
      // Toggle the bottom bar and the title bar together
      if (ArticleImageBrowserActivity.this.imageBrowserLayout.getVisibility() == View.VISIBLE)
      {
        ArticleImageBrowserActivity.this.imageBrowserLayout.setVisibility(View.GONE);
        ArticleImageBrowserActivity.this.mTitleBarLayout.hide();
      }
      else
      {
        ArticleImageBrowserActivity.this.imageBrowserLayout.setVisibility(View.VISIBLE);
        ArticleImageBrowserActivity.this.mTitleBarLayout.show();
      }
    }
  };

  @Override
  protected boolean registerReceiver()
  {
    return true;
  }

  @Override
  protected void setBroadcaseFilter(IntentFilter filter)
  {
    // This is the one action that onReceive acts on.
    filter.addAction("request_article_image_action");
  }

  @Override
  public void onReceive(String action, int result, Bundle bundle)
  {
    // Only result code 3 with a non-null bundle is handled; other results for this action, and an
    // empty URL, leave the adapter untouched.
    if ("request_article_image_action".equals(action)) {
      if ((result == 3) && (bundle != null))
      {
        String url = bundle.getString("url");
        int position = bundle.getInt("position");
        if (!TextUtils.isEmpty(url)) {
          imageAdapter.refreshItemState(position, url);
        }
      }
    }
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.activity_article_image_browser;
  }

  @Override
  protected void findViewById()
  {
    this.viewPager = ((ZoomViewPager)findViewById(R.id.viewpager));
    this.imageBrowserLayout = ((LinearLayout)findViewById(R.id.image_browser_layout));
    this.closeLayout = ((RelativeLayout)findViewById(R.id.image_browser_close_layout));
    this.shareLayout = ((RelativeLayout)findViewById(R.id.image_browser_share_layout));
    this.saveLayout = ((RelativeLayout)findViewById(R.id.image_browser_save_layout));
    this.closeLayout.setOnClickListener(this);
    this.shareLayout.setOnClickListener(this);
    this.saveLayout.setOnClickListener(this);
  }

  @Override
  protected boolean setTitleBarOverlay()
  {
    return true;
  }

  @Override
  protected void initTitle(TitleBarLayout titleLayout)
  {
    titleLayout.hideHomeButton();
    titleLayout.setBarColor(getResources().getColor(R.color.transparent_30));
    // The int addition runs before the string concatenation because of left-to-right evaluation,
    // so position 2 of 5 images gives "3 / 5".
    String title = this.currentPosition + 1 + " / " + this.imageUrls.size();
    SpannableString styledTitle = new SpannableString(title);
    int slashIndex = title.indexOf("/");
    // For "3 / 5", slashIndex is 2, so "3 /" (indices 0 to 3) is drawn at 19dip and " 5" (indices
    // 3 to 5) at 14dip.
    styledTitle.setSpan(new AbsoluteSizeSpan(ScreenUtils.dipToPx(this, 19.0F)), 0, slashIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    styledTitle.setSpan(new AbsoluteSizeSpan(ScreenUtils.dipToPx(this, 14.0F)), slashIndex + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    titleLayout.setStyledTitle(styledTitle);
  }

  @Override
  protected void initDate(Bundle bundle)
  {
    Intent intent = getIntent();
    if (intent != null)
    {
      // The position defaults to 0. The lookup below needs "data_list" to be present and the
      // position to lie inside it, or get throws.
      this.currentPosition = intent.getIntExtra("position", 0);
      this.articleId = intent.getStringExtra("article_id");
      this.articleTitle = intent.getStringExtra("article_title");
      this.summary = intent.getStringExtra("summary");
      this.articleUrl = intent.getStringExtra("url");
      this.author = intent.getStringExtra("author");
      this.imageUrls = intent.getStringArrayListExtra("data_list");
      this.currentImageUrl = this.imageUrls.get(this.currentPosition);
    }
    setSwipeBackEnable(false);
    this.executorService = Executors.newCachedThreadPool();
    this.imageAdapter = new ImageBrowseAdapter(this);
    this.imageAdapter.setArticleId(this.articleId);
    this.imageAdapter.setImageUrls(this.imageUrls);
    this.imageAdapter.setTapListener(this.photoTapListener);
    this.viewPager.setAdapter(this.imageAdapter);
    this.viewPager.getAdapter().notifyDataSetChanged();
    // The listener is attached before the jump to the start position, so each later page change
    // updates the position, the URL and the title.
    this.viewPager.setOnPageChangeListener(this.pageChangeListener);
    this.viewPager.setCurrentItem(this.currentPosition);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Paired with MobclickAgent.onPause so Umeng analytics can time the session.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.image_browser_close_layout:
      finish();
      break;
    case R.id.image_browser_share_layout:
      // The share intent carries the article fields plus the image now on screen; the extra marks
      // that the share comes from this browser.
      Intent intent = IntentFactory.weiboShareIntent(this, this.articleId, this.articleTitle, this.summary, this.author, this.articleUrl, this.currentImageUrl, true);
      intent.putExtra("share_image_browser", true);
      startActivity(intent);
      break;
    case R.id.image_browser_save_layout:
      // The state lookup and the file copy run on the executor, not on the UI thread.
      this.executorService.execute(new Runnable()
      {
        @Override
        public final void run()
        {
          // The state is looked up first by article id and then by image URL, in the map held by
          // the app-wide articleDetailManager.
          ArticleDetailManager.ImageState state = SinaReaderApp.getInstance().articleDetailManager.imageStates.get(ArticleImageBrowserActivity.this.articleId).get(ArticleImageBrowserActivity.this.currentImageUrl);
          switch (state)
          {
          case DOWNLOADSUCCESS:
            // Only a finished download is copied; any other state shows the downloading toast. If
            // the cached source file is missing, nothing is saved and no toast appears.
            File srcFile = new File(SinaReaderApp.getInstance().articleManager.getImagePath(currentImageUrl));
            if (srcFile.exists())
            {
              // The name is built from a string resource with the article title and the zero-based
              // position, and ".jpg" is appended below.
              String name = String.format(ArticleImageBrowserActivity.this.getResources().getString(R.string.article_image_save_name), new Object[] { ArticleImageBrowserActivity.this.articleTitle, Integer.valueOf(currentPosition) });
              File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
              if (!picturesDir.exists()) {
                picturesDir.mkdirs();
              }
              name = name + ".jpg";
              Logger.debug(logTag, "save article image file name: " + name);
              File destFile = new File(picturesDir, name);
              try
              {
                // An existing file of the same name is never overwritten; the user gets the
                // "exists" toast instead. An IOException from createNewFile or from the copy shows
                // the failure toast.
                if (!destFile.exists())
                {
                  destFile.createNewFile();
                  FileUtil.copyFile(srcFile, destFile);
                  if (ArticleImageBrowserActivity.this != null)
                  {
                    // Let the media scanner pick up the saved image
                    Uri uri = Uri.fromFile(destFile);
                    Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                    ArticleImageBrowserActivity.this.sendBroadcast(scanIntent);
                  }
                  ToastUtil.showShort(ArticleImageBrowserActivity.this, R.string.image_save_success);
                }
                else
                {
                  ToastUtil.showShort(ArticleImageBrowserActivity.this, R.string.image_has_existed);
                }
              }
              catch (IOException e)
              {
                e.printStackTrace();
                ToastUtil.showShort(ArticleImageBrowserActivity.this, R.string.image_save_failed);
              }
            }
            break;
          default:
            ToastUtil.showShort(ArticleImageBrowserActivity.this, R.string.article_image_state_downloading);
            break;
          }
        }
      });
      break;
    default:
      break;
    }
  }
}
