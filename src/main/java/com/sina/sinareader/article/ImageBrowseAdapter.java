/*
 * Pages through an article's images full screen, keeping one ImageHolder per URL in holderMap. The
 * holder records the page's current view and whether it is still attached. Each page's look comes
 * from the download state stored in articleDetailManager.imageStates, keyed by articleId and then
 * URL, so setArticleId and setImageUrls must run before pages are created. A downloaded image is
 * decoded from the path given by articleManager and then posted to the handler, which sets it only
 * if the page is still attached. A failed download shows a retry panel. Tapping it marks the image
 * DOWNLOADING and downloads again, and the downloader callback stores the new state and redraws
 * the page on the handler.
 */
package com.sina.sinareader.article;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleDetailManager.ImageState;
import com.sina.sinareader.common.util.BitmapLoader;
import com.sina.sinareader.common.util.ImageDownloader2;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.photoview.PhotoView;
import com.sina.sinareader.common.viewsupport.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageBrowseAdapter extends PagerAdapter {

	private static final String TAG = ImageBrowseAdapter.class.getSimpleName();
	/**
	 * Bound to the looper of the thread that builds the adapter; decode results and download
	 * callbacks are posted here so view work happens on that thread.
	 */
	private Handler handler = new Handler();
	private ArticleImageBrowserActivity activity = null;
	private LayoutInflater inflater = null;
	private ArrayList<String> imageUrls = new ArrayList<String>(); // 图片地址集合
	/**
	 * One holder per URL, kept after its page is destroyed, so a page re-created for the same URL
	 * reuses the holder with a new view.
	 */
	private HashMap<String, ImageHolder> holderMap = new HashMap<String, ImageHolder>();
	private ArticleStorage imageCache;
	/**
	 * Cached pool used only to decode downloaded images off the handler thread in
	 * refreshItemState.
	 */
	private ExecutorService executor;
	private String articleId;
	private PhotoViewAttacher.OnPhotoTapListener tapListener;
	private ImageDownloader2 downloader;

	/**
	 * A null activity is logged and rejected with NullPointerException. The download callback is
	 * registered here so every later download reports back to this adapter.
	 */
	public ImageBrowseAdapter(ArticleImageBrowserActivity context) {
		if (context == null) {
			Logger.error("ImageBrowseAdapter", "Context is null.");// 严重异常
			throw new NullPointerException();
		}
		activity = context;
		inflater = LayoutInflater.from(activity);
		executor = Executors.newCachedThreadPool();
		imageCache = SinaReaderApp.getInstance().articleManager;
		downloader = new ImageDownloader2(activity);
		downloader.setImageCallback(downloadCallback);
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public void setTapListener(PhotoViewAttacher.OnPhotoTapListener tapListener) {
		this.tapListener = tapListener;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	/**
	 * Fails with IndexOutOfBoundsException for a position outside the URL list, as ArrayList.get
	 * does.
	 */
	public String getImageUrl(int postion) {
		return imageUrls.get(postion);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the inflated view itself, so identity
		// comparison is enough.
		return view == object;
	}

	/**
	 * Sets the holder's view and attached flag before refreshItemState, which returns early when
	 * the holder has no view.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int layoutId = R.layout.pager_item_browse_image;
		View view = inflater.inflate(layoutId, null);
		String imageUrl = getImageUrl(position);
		ImageHolder holder = holderMap.get(imageUrl);
		if (holder == null) {
			holder = new ImageHolder(view);
			holderMap.put(imageUrl, holder);
		} else {
			holder.itemView = view;
		}
		holder.attached = true;
		refreshItemState(position, imageUrl);
		container.addView(view);
		return view;
	}

	/**
	 * Clearing attached makes any decode still queued for this page skip setting its bitmap; the
	 * holder itself stays in holderMap.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		String imageUrl = imageUrls.get(position);
		ImageHolder holder = holderMap.get(imageUrl);
		holder.attached = false;
		holder.itemView = null;
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	public void refreshItemAt(int position) {
		// 按当前图片状态刷新指定位置的页面，已下载的图片在当前线程解码
		String imageUrl = getImageUrl(position);
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		ImageHolder holder = holderMap.get(imageUrl);
		if (holder == null) {
			return;
		}
		final ImageHolder currentHolder = holder;
		final View view = currentHolder.itemView;
		if (view == null) {
			return;
		}
		final View showPanel = view.findViewById(R.id.browse_image_item_show_panel);
		final View downloadPanel = view.findViewById(R.id.browse_image_item_download_panel);
		final ProgressBar progressBar = (ProgressBar) downloadPanel.findViewById(R.id.browse_image_item_progressBar);
		final TextView tipTv = (TextView) downloadPanel.findViewById(R.id.browse_image_item_tip);
		final PhotoView photoView = (PhotoView) view.findViewById(R.id.browse_image_item_context);
		photoView.setOnPhotoTapListener(photoTapListener);
		// Unlike refreshItemState, this path also handles DEFAULT, and on success it only swaps
		// the bitmap without changing panel visibility.
		final ImageTag tag = new ImageTag(position, imageUrl);

		ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
		ImageState state = manager.imageStates.get(articleId).get(imageUrl);
		switch (state) {
		// DEFAULT shows the download panel with its progress bar and makes it clickable to start a
		// download.
		case DEFAULT:
			downloadPanel.setTag(tag);
			downloadPanel.setOnClickListener(retryClickListener);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case DOWNLOADING:
			downloadPanel.setOnClickListener(null);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			tipTv.setText("正在下载...");
			break;
		case DOWNLOADFAILED:
			downloadPanel.setTag(tag);
			downloadPanel.setOnClickListener(retryClickListener);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipTv.setText("下载失败");
			break;
		case DOWNLOADSUCCESS:
			// Decoding happens on the calling thread, but the bitmap is still applied through the
			// handler so it lands after the current frame's work.
			final Bitmap bitmap = BitmapLoader.decodeSampledBitmap(imageCache
					.getImagePath(imageUrl));
			if (bitmap != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The attached check skips pages destroyed while the post was pending.
						if (currentHolder.attached && !bitmap.isRecycled()) {
							photoView.setImageBitmap(bitmap);
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * 一个view可用来显示3中情况
	 * @param position
	 * @param imageUrl
	 */
	public void refreshItemState(final int position, final String imageUrl) {
		ImageHolder holder = holderMap.get(imageUrl);
		if (holder == null) {
			Logger.error(TAG, "obj is null.[imgUrl=" + imageUrl + "]");
			return;
		}
		final ImageHolder currentHolder = holder;
		final View view = currentHolder.itemView;
		if (view == null) {
			Logger.error(TAG, "view is null.[imgUrl=" + imageUrl + "]");
			return;
		}
		final View showPanel = view.findViewById(R.id.browse_image_item_show_panel);
		final View downloadPanel = view.findViewById(R.id.browse_image_item_download_panel);
		final PhotoView photoView = (PhotoView) showPanel.findViewById(R.id.browse_image_item_context);
		photoView.setOnPhotoTapListener(photoTapListener);
		final ImageTag tag = new ImageTag(position, imageUrl);

		ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
		ImageState state = manager.imageStates.get(articleId).get(imageUrl);
		// DEFAULT has no case here, so it falls to the default branch, which shows the image panel
		// and logs.
		switch (state) {
		case DOWNLOADING:
			downloadPanel.setOnClickListener(null);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) downloadPanel.findViewById(R.id.browse_image_item_progressBar);
			TextView tipTv = (TextView) downloadPanel.findViewById(R.id.browse_image_item_tip);
			progressBar.setVisibility(View.VISIBLE);
			tipTv.setText("正在下载...");
			break;
		case DOWNLOADFAILED:
			downloadPanel.setTag(tag);
			downloadPanel.setOnClickListener(retryClickListener);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			ProgressBar progressBarError = (ProgressBar) downloadPanel.findViewById(R.id.browse_image_item_progressBar);
			TextView tipError = (TextView) downloadPanel.findViewById(R.id.browse_image_item_tip);
			progressBarError.setVisibility(View.GONE);
			tipError.setText("下载失败");
			break;
		case DOWNLOADSUCCESS:
			// Decoding runs on the executor and the result is posted back. Panels are swapped only
			// if the page is still attached, so a destroyed page's view is never touched.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = BitmapLoader.decodeSampledBitmap(imageCache
							.getImagePath(imageUrl));
					if (bitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (currentHolder.attached && !bitmap.isRecycled()) {
									photoView.setImageBitmap(bitmap);
									showPanel.setVisibility(View.VISIBLE);
									downloadPanel.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});
			break;
		default:
			showPanel.setVisibility(View.VISIBLE);
			downloadPanel.setVisibility(View.GONE);
			Logger.error(TAG, "default");
			break;
		}
	}

	/**
	 * Reads the ImageTag set on the download panel to find the holder, switches to the progress
	 * view and downloads the image again.
	 */
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageTag tag = (ImageTag) v.getTag();
			ImageHolder holder = holderMap
					.get(tag.url);
			View itemView = holder.itemView;
			View showPanel = itemView.findViewById(R.id.browse_image_item_show_panel);
			View downloadPanel = itemView.findViewById(R.id.browse_image_item_download_panel);
			// Clearing the click stops repeated taps from starting parallel downloads of the same
			// image.
			downloadPanel.setOnClickListener(null);
			showPanel.setVisibility(View.GONE);
			downloadPanel.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) downloadPanel.findViewById(R.id.browse_image_item_progressBar);
			progressBar.setVisibility(View.VISIBLE);
			// The state is stored before the download starts, so a page re-created meanwhile
			// renders as DOWNLOADING.
			SinaReaderApp.getInstance().articleDetailManager.putImageState(articleId, tag.url, ImageState.DOWNLOADING);
			downloader.downloadImage(tag);
		}
	};

	final class ImageHolder {
		boolean attached = true; // 是否已attach。 避免自己资源自己释放，释放了的资源继续访问，如异步加载时
		View itemView = null;

		public ImageHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/**
	 * Forwards every photo tap to the listener from setTapListener, which must be set before the
	 * first tap.
	 */
	private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			tapListener.onPhotoTap(view, x, y);
		};
	};

	private ImageDownloader2.ImageCallback downloadCallback = new ImageDownloader2.ImageCallback() {

		@Override
		public void onImageLoading(ImageTag tag, String url) {
			// Posts an empty task, so loading progress causes no visible change.
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onImageReady(final ImageTag tag) {
			// The state is stored first so that the posted refreshItemState reads DOWNLOADSUCCESS
			// and decodes the file.
			SinaReaderApp.getInstance().articleDetailManager
					.putImageState(articleId, tag.url,
							ImageState.DOWNLOADSUCCESS);
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshItemState(tag.position, tag.url);
				}
			});
		}

		@Override
		public void onImageFailed(final ImageTag tag) {
			// The stored DOWNLOADFAILED makes the posted refresh show the retry panel, followed by
			// a short toast.
			SinaReaderApp.getInstance().articleDetailManager
					.putImageState(articleId, tag.url,
							ImageState.DOWNLOADFAILED);
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshItemState(tag.position, tag.url);
					ToastUtil.showShortText(activity,
							activity.getString(R.string.article_image_state_download_failed));
				}
			});
		}
	};
}
