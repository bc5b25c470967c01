/*
 * Lets the user edit an article's share text and post it, optionally with an image, to Sina Weibo.
 * initDate reads the article from the intent, builds a header and a fixed tail, trims the header
 * to the 140-character budget and puts it in the edit box, whose TextWatcher keeps mRemainNum and
 * mShareContent current. Submit checks the network and the length, then reuses a saved valid token
 * or runs Weibo OAuth, by SSO when the client is installed and in a web view otherwise.
 * AuthListener stores a new token and calls shareToWeibo, which posts through StatusesAPI;
 * mListener closes the screen once a non-empty response arrives.
 */
package com.sina.sinareader.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleDetailManager;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.util.BitmapLoader;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.umeng.analytics.MobclickAgent;

/**
 * 用于分享到新浪微博的Activity
 *
 */
public class SinaWeiboShareActivity extends BaseActivity {
	private static final String TAG = SinaWeiboShareActivity.class.getSimpleName();

	private EditText mEditText;
	private ImageView mImageView;
	private TextView mCountTextView;

	// 待分享的文章信息
    private String mShareContent;   // 微博摘要内容
    private String mShareTail;  // 微博结尾内容：文章链接+作者信息
    private String mImageUrl;   // 图片微博地址
    private String mArticleId;  // 文章ID

	private Context mContext;
	/**
	 * Characters left within 140 once the tail is counted. The TextWatcher sets it, and the submit
	 * handler reads it to refuse text that is too long; a negative value means over the limit.
	 */
	private int mRemainNum; // 文本剩余长度
	/**
	 * Counted length of mShareTail. It is reserved from the 140 budget both when the header is
	 * first trimmed and on every edit.
	 */
	private int mTailTextNum;   // 文末内容的字数
	private Oauth2AccessToken mAccessToken; //用于app登录授权
	private SsoHandler mSsoHandler; // 微博SDK登录处理类
	private StatusesAPI mStatusesAPI;   // 微博API类，用于发布微博
	private Dialog mLoadingDialog;
	/**
	 * Id that onSubmitCancelListener hands to the app request manager when the loading dialog is
	 * cancelled.
	 */
	private int mRequestId;

	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";		 // 应用的APP_KEY
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"; // 应用的回调页
    private IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * Set at the end of initDate; the submit handler uses it to choose between SSO and web
     * authorization.
     */
    private boolean mIsInstalledWeibo;  // 微博客户端是否已安装

	@Override
	public void onReceive(String action, int what, Bundle data) {
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_share_to_weibo;
	}

	@Override
	protected void findViewById() {
		mCountTextView = (TextView) findViewById(R.id.tv_share_text_count);
		mImageView = (ImageView) findViewById(R.id.image_share_weibo);
		mEditText = (EditText) findViewById(R.id.edittext_share_weibo);
		// The watcher is attached before initDate calls setText, so that initial setText also runs
		// it, which fills mRemainNum and mShareContent before the user types.
		mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textNum = CommonUtils.countChars(s);
                Logger.info(TAG, "share input text number : " + textNum);

                // Example: a tail of 30 and 100 typed characters leave 10; 120 typed characters
                // give -10, and the red "out of words" branch shows 10.
                mRemainNum = 140 - mTailTextNum - textNum;
                if (mRemainNum < 0) {
                    String textString = getString(R.string.weibo_share_outof_words, Math.abs(mRemainNum));
                    SpannableString spannableString = new SpannableString(textString);
                    // Colours the text red from index 4 up to, but not including, the last
                    // character, so the offset depends on how the formatted resource string is
                    // laid out.
                    spannableString.setSpan(new ForegroundColorSpan(0xffff0000), 4, textString.length() - 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mCountTextView.setText(spannableString);
                } else {
                    // A plain string carries no span, so the normal colour is reapplied here.
                    mCountTextView.setTextColor(mContext.getResources().getColor(R.color.common_title_color));
                    mCountTextView.setText(String.valueOf(mRemainNum));
                }
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed edited text is what shareToWeibo posts, not the text built in
				// initDate.
				mShareContent = s.toString().trim();
			}
		});
	}

	@Override
	protected void initTitle(TitleBarLayout titleBarLayout) {
		titleBarLayout.setBackButton(this);
		titleBarLayout.setTitleRes(R.string.share_app_sinaweibo);
		titleBarLayout.setOptionsCallback(new OptionsMenuCallback() {
			@Override
			public void onPrepareOptionsMenu(Menu menu) {
			}
			
			@Override
			public Menu onCreateOptionsMenu() {
				Menu menu = new Menu();
				menu.addItem(R.id.menu_submit, R.string.common_submit, R.string.common_submit, true);
				return menu;
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item, View source) {
				switch (item.getItemId()) {
				case R.id.menu_submit:
		            if (!NetworkUtils.isNetworkAvailable(SinaWeiboShareActivity.this)) {
		                ToastUtil.showShort(SinaWeiboShareActivity.this, R.string.network_unavailable);
		                return true;
		            }

                    // mRemainNum comes only from the watcher, so this check reflects the text as
                    // it was last edited.
                    if (mRemainNum < 0) {
                        ToastUtil.showShort(SinaWeiboShareActivity.this, R.string.weibosdk_toast_share_text_too_long);
                        return true;
                    }

		            String sinaWeiboUid;
                    // Signed-in users are looked up by their account uid; guests fall back to the
                    // uid saved after their last Weibo share authorization.
                    if (!SinaReaderApp.getInstance().account.isGuest) { // 登录用户获取应用授权
                        sinaWeiboUid = SinaReaderApp.getInstance().account.uid;
                    } else {
                        sinaWeiboUid = SinaReaderApp.getInstance().settings.getWeiboShareLastUid();
                    }

                    boolean needSso = true; // 是否需要客户端授权
                    // With no uid, or with no valid saved token, needSso stays true and the code
                    // goes on to authorization.
                    if (!TextUtils.isEmpty(sinaWeiboUid)) {
                        mAccessToken = SinaReaderApp.getInstance().loginManager.loadWeiboToken(sinaWeiboUid);
                        if (mAccessToken != null && mAccessToken.isSessionValid()) {
                            shareToWeibo(); // 已登录用户，分享到微博
                            needSso = false;
                        }
                    }

		            // After authorization, AuthListener.onComplete continues to shareToWeibo, so
		            // the share does not happen in this handler.
		            if (needSso) {
                        // 创建微博授权对象
                        String scope = "email,direct_messages_read,direct_messages_write,"
                                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                                + "follow_app_official_microblog,"
                                + "invitation_write";// 需要的scope
                        WeiboAuth weiboAuth = new WeiboAuth(SinaWeiboShareActivity.this, WEIBO_APP_KEY, REDIRECT_URL,
                                scope);
                        // Kept in a field because onActivityResult must forward the SSO result to
                        // this same handler.
                        mSsoHandler = new SsoHandler(SinaWeiboShareActivity.this, weiboAuth);
                        if (mIsInstalledWeibo) {
                            mSsoHandler.authorize(new AuthListener());  // 单点登录
                        } else {
                            weiboAuth.anthorize(new AuthListener());    // 非单点登录
                        }
                    }
					break;
					
				default:
					break;
				}
				// Returns false after the submit branch as well; only the early network and length
				// failures return true.
				return false;
			}
		});
	}

    /**
     * 自定义微博授权监听器，当进行微博登录授权后调用
     *
     */
	class AuthListener implements WeiboAuthListener {

        /**
         * Runs after SSO (through onActivityResult) or web authorization finishes.
         */
        @Override
        public void onComplete(Bundle values) {
            // Builds the token from the returned bundle. Only a valid session is saved and used to
            // share at once.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 保存授权用户的uid
                SinaReaderApp.getInstance().settings.setWeiboShareLastUid(mAccessToken.getUid());
                // 保存授权用户的AccessToken
                SinaReaderApp.getInstance().loginManager.saveWeiboToken(mAccessToken);
                shareToWeibo();
            } else {
                String code = getString(R.string.weibosdk_toast_auth_failed);
                ToastUtil.showShortText(mContext, code);
                // The variable is reused to hold the server's error code from the bundle, which is
                // logged only when present.
                code = values.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    Logger.error(TAG, "weibo sso auth failed, code is : " + code);
                }
            }
		}

        @Override
        public void onCancel() {
            Logger.error(TAG, "Weibo Auth Cancel");
            ToastUtil.showShort(mContext, R.string.weibosdk_toast_auth_canceled);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Only logged; the user sees no toast and no share is attempted.
            Logger.error(TAG, "Weibo Auth exception : " + e.getMessage());
        }
    }

    /**
     * 分享文章到微博
     */
    private void shareToWeibo() {
        // Empty or whitespace-only text, since afterTextChanged trims, only shows the hint toast,
        // with no network call.
        if (TextUtils.isEmpty(mShareContent)) {
            ToastUtil.showShort(this, R.string.weibo_share_hint);
        } else {
            // Created once and reused on later submits; cancelling it runs onSubmitCancelListener.
            if (mLoadingDialog == null) {
                mLoadingDialog = DialogFactory.createLoadingDialog(this, getString(R.string.loading_msg_share),
                        true, onSubmitCancelListener);
            }
            mLoadingDialog.show();
            // A new API object is made for each share so that it carries the current token.
            mStatusesAPI = new StatusesAPI(mAccessToken);
            String content = mShareContent;
            // Drops the "..." that initDate appended to the edit box, so the tail follows the text
            // directly; a trailing "..." the user typed is removed too.
            if (content.endsWith("...")) {
                content = content.substring(0, content.length() - 3);
            }
            content = content + mShareTail;

            // Without an image URL only text is posted; otherwise the image is passed by URL, not
            // uploaded from local storage.
            if (TextUtils.isEmpty(mImageUrl)) { // 分享文本内容
                mStatusesAPI.update(content, null, null, mListener);
            } else {    // 分享图片和文本内容，要求mImageUrl是可以访问的网络路径
                mStatusesAPI.uploadUrlText(content, mImageUrl, null, null, null, mListener);
            }
        }
    }

	@Override
	protected void initDate(Bundle savedInstanceState) {
		// This method uses mImageView and mEditText, so findViewById must already have assigned
		// them.
		mContext = this;
		boolean isImageShare = false;
        Intent intent = getIntent();
        if (intent != null) {
            String articleTitle = intent.getStringExtra("title");   // 文章标题
            String articleSummary = intent.getStringExtra("summary");   // 文章摘要
            String articleAuthor = intent.getStringExtra("author");    // 文章作者
            String articleUrl = intent.getStringExtra("url");       // 文章地址

            mArticleId = intent.getStringExtra("article_id");
			mImageUrl = intent.getStringExtra("image");
            isImageShare = intent.getBooleanExtra("only_image_share", false);

            mShareContent = String.format(getResources().getString(R.string.weibo_share_article_template_header),
                    articleTitle,
                    articleSummary);
            mShareTail = String.format(getResources().getString(R.string.weibo_share_article_template_footer),
                    articleUrl,
                    articleAuthor);
            // The tail's budget is the author's counted length plus a fixed 26. For example, an
            // author counted as 4 gives 30.
            mTailTextNum = CommonUtils.countChars(articleAuthor) + 26;
        }

		if (!isImageShare) {
			mImageView.setVisibility(View.GONE);
		} else {
			mImageView.setVisibility(View.VISIBLE);
            Logger.debug(TAG, "image share replace before : " + mImageUrl);
            // For images whose URL matches this host pattern, the preview is loaded from a
            // modified URL, while mImageUrl stays unchanged for posting.
            if (PictureUrls.containsMatch("http://mp[\\d]+.sinaimg.cn/", mImageUrl)) {
                // 只修改用于显示的地址，分享时仍使用原图片地址
                String displayUrl = mImageUrl;
                if (TextUtils.isEmpty(displayUrl)) {
                    displayUrl = "";
                } else {
                    String result = PictureUrls.findFirstMatch("http://mp[\\d]+.sinaimg.cn/", displayUrl);
                    if (!TextUtils.isEmpty(result)) {
                        int start = displayUrl.indexOf(result);
                        int end = start + result.length();
                        // middleEnd is the next "/" after the host prefix. The path segment
                        // between them is replaced with "square.48", which gives a smaller preview
                        // size.
                        int middleEnd = displayUrl.indexOf("/", end);
                        if ((end != -1) && (middleEnd != -1)) {
                            // 替换图片地址的规格为微博规格
                            displayUrl = displayUrl.replace(displayUrl.substring(end, middleEnd), "square.48");
                        }
                    }
                }
                Logger.debug(TAG, "image share replace after : " + displayUrl);
                ImageLoader.getInstance().display(mImageView, displayUrl, R.drawable.image_default_feed_small, null);
            } else {
                // Other images are shown from the article's download state. A successful download
                // is decoded from the local file, a failure shows a toast, and any other state
                // leaves the view empty.
                ArticleDetailManager.ImageState state = SinaReaderApp.getInstance().articleDetailManager.imageStates.get(mArticleId).get(mImageUrl);
                switch (state) {
                    case DOWNLOADSUCCESS:
                        String localPath = SinaReaderApp.getInstance().articleManager.getImagePath(mImageUrl);
                        Bitmap bitmap = BitmapLoader.decodeSampledBitmap(localPath);
                        // The decoded bitmap may be null or recycled, and then the view is left as
                        // it is.
                        if ((bitmap != null) && (!bitmap.isRecycled())) {
                            mImageView.setImageBitmap(bitmap);
                        }
                        break;
                    case DOWNLOADFAILED:
                        ToastUtil.showShort(mContext, R.string.article_image_state_download_failed);
                        break;
                    default:
                        break;
                }
            }
		}

        // Trims the header so that at least 14 characters stay free after the tail. Example: a
        // tail of 30 and a header counted as 100 leave 10, so 15 - 1 - 10 = 4 characters are cut
        // from the end.
        int writedNum = CommonUtils.countChars(mShareContent);
        int remainNum = 140 - mTailTextNum - writedNum;
        if (remainNum < 15) {
            mShareContent = mShareContent.substring(0, mShareContent.length() - (15 - 1 - remainNum));
        }
		// Setting the text runs the watcher, which recomputes mRemainNum and stores the trimmed
		// text, "..." included, back into mShareContent.
		mEditText.setText(mShareContent + "...");

        // 初始化微博的分享SDK
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_APP_KEY);
        // 判断当前微博客户端是否已安装
        mIsInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
	}

	@Override
	protected boolean registerReceiver() {
		return false;
	}
	
	@Override
	protected void setBroadcaseFilter(IntentFilter filter) {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // mSsoHandler stays null until a submit needs authorization, so results from other
            // requests are ignored here.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博发布微博API接口返回的回调函数，若成功则会返回新发布微博的内容，供请求者自定义后续操作。若失败则返回失败信息
     */
    private RequestListener mListener = new RequestListener() {

        @Override
        public void onComplete(String response) {
            // Only a non-empty response dismisses the dialog and closes the activity; an empty one
            // leaves the dialog showing.
            if (!TextUtils.isEmpty(response)) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }

                finish();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }

            // The error message is parsed into ErrorInfo only for logging, and no toast is shown.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Logger.error(TAG, "onWeiboException : " + info.toString());
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is started here and paused in onPause, so the two calls stay
		// paired with the activity lifecycle.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    //-----------------------------以下取消分享处理-----------------------------//
    private DialogInterface.OnCancelListener onSubmitCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Runs when the loading dialog is cancelled: it asks the app request manager to drop
            // request mRequestId, then hides the dialog.
            SinaReaderApp.getInstance().getRequestManager().cancelRequest(mRequestId);
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        }
    };
}
