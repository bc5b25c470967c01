/*
 * Drives the app's slide-out side menu: a header showing the signed-in user's nick and avatar,
 * entries that open other screens, a new-version badge and a day/night toggle. initViews looks up
 * every view and registers this fragment as their click listener, and initData fills the header
 * from SinaReaderApp's account. Later changes arrive as broadcast actions (registered in
 * setBroadcastFilter, handled in onReceive). The fields avatarUrl and nightMode are shared state
 * that refreshAvatar reads, so the header must be updated through them. initViews must run before
 * anything else here touches the view fields, and initData must run before refreshAvatar's
 * signed-in branch, which needs imageLoader.
 */
package com.sina.sinareader.menu;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.applist.AppListActivity;
import com.sina.sinareader.common.base.BaseFragment;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.DeviceUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.RoundImageView;
import com.sina.sinareader.favourite.MyFavouriteActivity;
import com.sina.sinareader.setting.SettingActivity;
import com.sina.sinareader.subscribe.SubscribeManagementActivity;
import com.sina.sinavideo.core.cache.ImageLoader;

public class LeftMenuFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Log tag used by onReceive.
     */
    public static final String TAG = LeftMenuFragment.class.getSimpleName();

    private View scrollView;
    private View bloggerInfoLayout;
    private View collectionLayout;
    private View subscribeLayout;
    private View settingLayout;
    private View appListLayout;
    private View nightSwitchLayout;//夜间切换
    
    private ImageView nightSwitchIcon;//夜间切换
    private ImageLoader imageLoader;
    private RoundImageView avatarView;
    private ImageView collectionIcon;
    private ImageView subscribeIcon;
    private ImageView settingIcon;
    private ImageView appListIcon;
    private ImageView newVersionIcon;
    private TextView appListText;
    private TextView userNameView;
    private TextView collectionText;
    private TextView subscribeText;
    private TextView settingText;
    private TextView nightSwitchText;//夜间切换
    /**
     * Avatar address set by initData and by a successful account-info broadcast; refreshAvatar
     * reads it only when the account's login type is not guest.
     */
    private String avatarUrl = null;
    /**
     * The fragment's own copy of the display mode, written only by applyDaytimeMode and
     * applyNightMode; it picks the avatar placeholder and alpha in refreshAvatar, while onClick
     * decides the toggle from SinaReaderApp's nightMode instead.
     */
    private boolean nightMode;

    public static LeftMenuFragment newInstance() {
        return new LeftMenuFragment();
    }

    @Override
    public void onReceive(String action, int resultCode, Bundle data) {
        super.onReceive(action, resultCode, data);
        if ("request_accountinfo_action".equals(action)) {
            switch (resultCode) {
                // Result 1 means the account info was fetched: the nick goes into the header, and
                // the login type picks the avatar source (blog user image for SINAPASS, large
                // Weibo avatar for WEIBO); any other type leaves avatarUrl as it was.
                case 1: {
                    userNameView.setSingleLine(true);
                    userNameView.setText(SinaReaderApp.getInstance().account.nick);
                    if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_SINAPASS) {
                        avatarUrl = SinaReaderApp.getInstance().account.blogUser.userimage;
                    } else if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_WEIBO) {
                        avatarUrl = SinaReaderApp.getInstance().account.weiboUser.getAvatar_large();
                    }
                    Logger.debug(TAG, "Update User Avatar : " + avatarUrl);
                    avatarView.setTag(null);
                    refreshAvatar();

                    break;
                }
                // Result 2 means the fetch failed: the host's loading dialog is dismissed if
                // present and a failure toast shown; the cast requires the host activity to be a
                // MainActivity.
                case 2: {
                    Logger.error(TAG, "fetch user info failed");
                    if (((MainActivity) getActivity()).getLoadingDialog() != null) {
                        ((MainActivity) getActivity()).getLoadingDialog().dismiss();
                    }
                    ToastUtil.showShort(getActivity(), R.string.login_toast_login_failed);
                    break;
                }
                default: {
                    break;
                }
            }
        } else if ("app_new_version_action".equals(action)) {
            // Same badge rule as initData: visible only while isFirstRun is true.
            if (SinaReaderApp.getInstance().isFirstRun) {
                newVersionIcon.setVisibility(View.VISIBLE);
            } else {
                newVersionIcon.setVisibility(View.GONE);
            }
        } else if ("request_logout_action".equals(action)) {
            // On logout the header text returns to the login tip, and refreshAvatar shows the
            // placeholder if the account's login type is now guest.
            userNameView.setText(R.string.slidingmenu_login_tips);
            refreshAvatar();
        }
    }

	@Override
    public final int getLayoutId() {
        return R.layout.fragment_left_menu;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void initViews(View rootView) {
    	scrollView = rootView.findViewById(R.id.layout_menu_scrollview);
    	bloggerInfoLayout = rootView.findViewById(R.id.layout_menu_blogger_info);
        userNameView = (TextView) rootView.findViewById(R.id.app_user_name);
        avatarView = (RoundImageView) rootView.findViewById(R.id.app_user_avatar);
        collectionLayout = rootView.findViewById(R.id.layout_menu_collection);
        collectionIcon = (ImageView) rootView.findViewById(R.id.image_menu_collection);
        collectionText = (TextView) rootView.findViewById(R.id.text_view_menu_collection);
        subscribeLayout = rootView.findViewById(
                R.id.layout_menu_subscribe_management);
        subscribeIcon = (ImageView) rootView.findViewById(
        		R.id.image_menu_subscribe_management);
        subscribeText = (TextView) rootView.findViewById(
        		R.id.text_view_menu_subscribe_management);
        settingLayout = rootView.findViewById(R.id.layout_menu_setting);
        settingIcon = (ImageView) rootView.findViewById(R.id.image_menu_setting);
        settingText = (TextView) rootView.findViewById(R.id.text_view_menu_setting);
        newVersionIcon = (ImageView) rootView.findViewById(R.id.image_menu_app_newversion);
        appListLayout = rootView.findViewById(R.id.layout_menu_app_list);
        appListIcon = (ImageView)rootView.findViewById(R.id.image_menu_app_list);
        appListText = (TextView) rootView.findViewById(R.id.text_view_menu_app_list);
        
        nightSwitchLayout = rootView.findViewById(R.id.layout_night_daytime_switch);
        nightSwitchIcon = (ImageView) rootView.findViewById(R.id.image_menu_night_daytime_switch);
        nightSwitchText = (TextView) rootView.findViewById(R.id.text_view_menu_night_daytime_switch);
        
        collectionLayout.setOnClickListener(this);
        subscribeLayout.setOnClickListener(this);
        bloggerInfoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        appListLayout.setOnClickListener(this);
        nightSwitchLayout.setOnClickListener(this);
    }

    @Override
    public final void initData(Bundle savedInstanceState) {
        // Must be assigned before refreshAvatar runs for a signed-in account, since that branch
        // calls display on it.
        imageLoader = ImageLoader.getInstance();

        // 首页左边用户显示相关信息
        Account account = SinaReaderApp.getInstance().account;
        // A null or guest account gets the multi-line login tip and the default picture; a
        // signed-in account gets its nick on a single line and an avatar load.
        if (account != null && !account.isGuest) {
            userNameView.setSingleLine(true);
            userNameView.setText(account.nick);
            if (account.login_type == Account.LOGIN_TYPE_SINAPASS) {
                avatarUrl = account.blogUser.userimage;
            } else if (account.login_type == Account.LOGIN_TYPE_WEIBO) {
                avatarUrl = account.weiboUser.getAvatar_large();
            }
            // The default drawable is passed as the placeholder; if the login type is neither
            // SINAPASS nor WEIBO, avatarUrl is still whatever it held before.
            imageLoader.display(avatarView, avatarUrl,
                    R.drawable.menu_user_pic_default, null);
        } else {
            // 未登录
            userNameView.setSingleLine(false);
            userNameView.setText(R.string.slidingmenu_login_tips);
            avatarView.setImageResource(R.drawable.menu_user_pic_default);
        }
        // Badge shows only while isFirstRun is true, otherwise it is removed from layout with
        // GONE.
        if (SinaReaderApp.getInstance().isFirstRun) {
            newVersionIcon.setVisibility(View.VISIBLE);
        } else {
            newVersionIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void setBroadcastFilter(IntentFilter ifilter) {
        super.setBroadcastFilter(ifilter);
        ifilter.addAction("request_accountinfo_action");
        ifilter.addAction("request_logout_action");
        ifilter.addAction("app_new_version_action");
    }

	@Override
	public void onClick(View v) {
		// Stays true for entries that leave the menu (opening a screen, or a guest tapping the
		// header), so the menu closes after a delay; set false for a signed-in header tap and for
		// the night toggle, which leave the menu open.
		boolean isNeedDelayTimeToClose = true;
		switch(v.getId()) 
		{
	        // A guest is sent to login and the flag stays true; for a signed-in user the tap does
	        // nothing and the menu stays open; account is assumed non-null here.
	        case R.id.layout_menu_blogger_info: {
	            // 如果是未登录则跳转登录界面
	            if (SinaReaderApp.getInstance().account.isGuest) {
	                ((MainActivity) getActivity()).login();
	                break;
	            }
	            isNeedDelayTimeToClose = false;
	            break;
	        }
	        case R.id.layout_menu_collection: {
	                Intent _intent = new Intent(getActivity(), MyFavouriteActivity.class);
	                startActivity(_intent);
	            break;
	        }
	        case R.id.layout_menu_subscribe_management: {
	                Intent _intent = new Intent(getActivity(), SubscribeManagementActivity.class);
	                startActivity(_intent);
	            break;
	        }
	        case R.id.layout_menu_setting: {
	                Intent _intent = new Intent(getActivity(), SettingActivity.class);
	                startActivity(_intent);
	            break;
	        }
	        case R.id.layout_menu_app_list: {
                Intent appListIntent = new Intent(getActivity(), AppListActivity.class);
                // With no network available, the host's pending transition is set to none before
                // the app list screen is started.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    getActivity().overridePendingTransition(0, 0);
                }
                startActivity(appListIntent);
	            break;
	        }
	        case R.id.layout_night_daytime_switch:
			{
				isNeedDelayTimeToClose = false;
				// Flips the app-wide mode from SinaReaderApp's current flag, passing 0 to leave
				// night mode and 2 to enter it; the menu stays open so the change is visible.
				if(SinaReaderApp.getInstance().nightMode) {
					SinaReaderApp.getInstance().setNightMode(0);
				} else {
					SinaReaderApp.getInstance().setNightMode(2);
				}
				break;
			}
	        default: {
	            break;
	        }
		}
		
		// The 800 ms wait lets the tap register before the menu slides shut; the runnable rechecks
		// getActivity because the fragment may be detached by the time it runs.
		if(isNeedDelayTimeToClose) {
			// 延迟800ms关闭 slideMenu
			v.postDelayed(new Runnable() {
	            @Override
	            public final void run() {
	                if (getActivity() != null) {
	                    ((MainActivity) getActivity()).getSlidingMenu().closeMenu();
	                }
	            }
	
	        }, 800L);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void refreshAvatar() {
        if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_GUEST) {
            if(nightMode) {
            	avatarView.setImageResource(R.drawable.night_menu_user_pic_default);
            } else {
            	avatarView.setImageResource(R.drawable.menu_user_pic_default);
			}
        } else {
            avatarView.setTag(null);
            imageLoader.display(
                    avatarView, avatarUrl,
                    R.drawable.menu_user_pic_default, null);
            if(nightMode) {
                if (DeviceUtils.hasHoneycomb()) {
    	        	avatarView.setAlpha(0.4f);
                }
            } else {
            	if (DeviceUtils.hasHoneycomb()) {
    	        	avatarView.setAlpha(1f);
                }
			}
        }
    }

	/** 切换日间模式 */
	@Override
	public final void applyDaytimeMode() {
		super.applyDaytimeMode();
		// nightMode must be cleared before refreshAvatar so the avatar gets the day placeholder
		// and full alpha.
		nightMode = false;
		refreshAvatar();
		
		scrollView.setBackgroundResource(R.drawable.bg_menu);
		userNameView.setTextColor(getResources().getColor(R.color.menu_item_name_text_color));
		collectionIcon.setImageResource(R.drawable.icon_menu_collection);
		subscribeIcon.setImageResource(R.drawable.icon_menu_subscrbe_mgr);
		settingIcon.setImageResource(R.drawable.icon_menu_setting);
		appListIcon.setImageResource(R.drawable.icon_menu_app_list);
		newVersionIcon.setImageResource(R.drawable.icon_new_prompt_red);
		
		collectionText.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		subscribeText.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		settingText.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		appListText.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		nightSwitchText.setTextColor(getResources().getColor(R.color.setting_item_night_daytime_switch_text_color));
		// The toggle label and icon name the mode a tap switches to, so in day mode they offer
		// night mode.
		nightSwitchText.setText(R.string.common_night_mode);
		nightSwitchIcon.setImageResource(R.drawable.night_icon_daytime_switch);
	}

	/** 切换夜间模式 */
	@Override
	public final void applyNightMode() {
		super.applyNightMode();
		// Set before refreshAvatar so the avatar uses the night placeholder or the 0.4 alpha.
		nightMode = true;
		refreshAvatar();
		
		scrollView.setBackgroundResource(R.drawable.night_bg_menu);
		userNameView.setTextColor(getResources().getColor(R.color.night_menu_item_name_text_color));
		collectionIcon.setImageResource(R.drawable.night_icon_menu_collection);
		subscribeIcon.setImageResource(R.drawable.night_icon_menu_subscrbe_mgr);
		settingIcon.setImageResource(R.drawable.night_icon_menu_setting);
		appListIcon.setImageResource(R.drawable.night_icon_menu_app_list);
		newVersionIcon.setImageResource(R.drawable.night_icon_new_prompt_red);
		
		collectionText.setTextColor(getResources().getColor(R.color.night_menu_item_text_color));
		subscribeText.setTextColor(getResources().getColor(R.color.night_menu_item_text_color));
		settingText.setTextColor(getResources().getColor(R.color.night_menu_item_text_color));
		appListText.setTextColor(getResources().getColor(R.color.night_menu_item_text_color));
		nightSwitchText.setTextColor(getResources().getColor(R.color.night_setting_item_night_daytime_switch_text_color));
		// In night mode the toggle offers daytime mode.
		nightSwitchText.setText(R.string.common_daytime_mode);
		nightSwitchIcon.setImageResource(R.drawable.icon_daytime_switch);
	}
}
