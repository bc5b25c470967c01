/*
 * Plays a video page from the "url" extra in a WebView with plugins and JavaScript enabled, but
 * only when a package named "com.adobe.flashplayer" is installed. Without that package it shows a
 * long toast and finishes 800 ms later. PlayVideoWebViewClient keeps navigation inside the WebView
 * and swaps the progress bar for the page while it loads. The pause and resume callbacks are
 * passed on to the WebView, and onDestroy detaches and destroys it.
 */
package com.sina.sinareader.article;

import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sina.sinareader.R;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

import java.util.Iterator;

public class PlayVideoByWeb
  extends BaseActivity
{
  private WebView webView;
  private RelativeLayout webContainer;
  private ProgressBar progressBar;

  @Override
  protected boolean registerReceiver()
  {
    // This screen takes no broadcasts, so the filter and receive hooks below stay empty.
    return false;
  }

  @Override
  protected void setBroadcaseFilter(IntentFilter filter) {}

  @Override
  public void onReceive(String action, int result, Bundle bundle) {}

  @Override
  protected int getLayoutId()
  {
    return R.layout.activity_common_web;
  }

  @Override
  protected void findViewById()
  {
    this.webContainer = ((RelativeLayout)findViewById(R.id.webview_parent_layout));
    this.webView = ((WebView)findViewById(R.id.webview));
    this.progressBar = ((ProgressBar)findViewById(R.id.progressbar));
  }

  @Override
  protected void initTitle(TitleBarLayout titleLayout)
  {
    titleLayout.hide();
  }

  @Override
  protected void initDate(Bundle bundle)
  {
    boolean isHasFlashPlayer = false;
    // The scan checks installed packages one by one and stops at the first name that matches.
    Iterator<PackageInfo> iterator = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES).iterator();
    while (iterator.hasNext())
    {
      if ("com.adobe.flashplayer".equals(iterator.next().packageName))
      {
        isHasFlashPlayer = true;
        break;
      }
    }
    if (!isHasFlashPlayer)
    {
      ToastUtil.showLong(this, R.string.flash_player_not_install);
      // Posted on the base class handler, so finish runs 800 ms after the toast is shown.
      this.mHandler.postDelayed(new Runnable()
      {
        @Override
        public final void run()
        {
          PlayVideoByWeb.this.finish();
        }
      }, 800L);
    }
    else
    {
      String url = getIntent().getStringExtra("url");
      WebSettings setting = this.webView.getSettings();
      setting.setDefaultTextEncodingName("utf-8");
      setting.setSupportZoom(false);
      // With plugins on, plugin content such as Flash can run inside the page.
      setting.setPluginState(WebSettings.PluginState.ON);
      setting.setAllowFileAccess(true);
      setting.setBuiltInZoomControls(true);
      setting.setUseWideViewPort(true);
      setting.setLoadWithOverviewMode(true);
      setting.setJavaScriptEnabled(true);
      // The client set here drives the progress bar and WebView visibility while each page loads.
      this.webView.setWebViewClient(new PlayVideoByWeb.PlayVideoWebViewClient());
      // A transparent background lets the container show behind the WebView.
      this.webView.setBackgroundColor(Color.TRANSPARENT);
      this.webView.loadUrl(url);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    this.webView.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.webView.onResume();
  }

  @Override
  protected void onDestroy()
  {
    // The WebView is stopped and removed from its container before destroy() is called, because a
    // destroyed WebView must not stay attached to the view tree.
    if (this.webView != null)
    {
      this.webView.setVisibility(View.GONE);
      this.webView.clearCache(true);
      this.webView.stopLoading();
      this.webContainer.removeView(this.webView);
      this.webView.removeAllViews();
      this.webView.destroy();
    }
    super.onDestroy();
  }

    final class PlayVideoWebViewClient
    extends WebViewClient
    {
        PlayVideoWebViewClient() {}

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Links open in this same WebView instead of being handed to another app.
            view.loadUrl(url);
            return false;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // The page stays hidden behind the progress bar until onPageFinished reverses both
            // views.
            PlayVideoByWeb.this.progressBar.setVisibility(View.VISIBLE);
            PlayVideoByWeb.this.webView.setVisibility(View.GONE);
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            PlayVideoByWeb.this.progressBar.setVisibility(View.GONE);
            PlayVideoByWeb.this.webView.setVisibility(View.VISIBLE);
        }
    }
}
