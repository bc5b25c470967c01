/*
 * Shows the guest's subscribed blogs in a list with pinned section headers and a letter bar for
 * jumping between sections, and lets the user cancel subscriptions. The list comes from
 * guestSubscribeManager.loadAllSubscribed() and is reloaded whenever a "delete_subscribe_action"
 * or "add_subscribe_action" broadcast arrives. The title bar's delete item switches the adapter's
 * delete buttons on and off. Cancelling one entry opens a loading dialog, stored by blog_uid in
 * dialogs, and calls cancelSubscribe. The delete broadcast then looks up that dialog by the first
 * returned model's blog_uid, dismisses it, and shows a success or failure toast. Each load or
 * reload also switches between the empty-state layout and the content layout.
 */
package com.sina.sinareader.subscribe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.phlistview.BladeView;
import com.sina.sinareader.common.viewsupport.phlistview.PinnedHeaderListView;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订阅管理界面
 */
public class SubscribeManagementActivity extends BaseActivity {

    /**
     * Replaced as a whole by loadAllSubscribed() in initDate and on each broadcast; after a
     * broadcast the adapter receives the new list through setModels rather than at construction.
     */
    private List<SubscribeManagementModel> subscribeList = new ArrayList<SubscribeManagementModel>();
    private SubscribeManagementAdapter adapter;
    private RelativeLayout contentLayout;
    private PinnedHeaderListView listView;
    private BladeView bladeView;
    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    private TextView noDataText;
    private ImageView noDataImage;
    private ProgressBar loadingProgress;
    /**
     * Maps a blog_uid to the loading dialog shown while its cancellation is pending, so the
     * broadcast that reports the result can find and dismiss the matching dialog.
     */
    private Map<String, Dialog> dialogs = new HashMap<String, Dialog>();
    /**
     * Set on the first click of the delete menu item and null before that; onReceive blanks its
     * text once the list becomes empty.
     */
    private TextView deleteMenuView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscribe_management;
    }

    @Override
    protected void findViewById() {

        contentLayout = (RelativeLayout) findViewById(R.id.layout_subscribe_management_content);
        listView = (PinnedHeaderListView) findViewById(R.id.listview_subscribe_management);
        bladeView = (BladeView) findViewById(R.id.blade_view_letter);
        noDataLayout = (RelativeLayout) findViewById(R.id.layout_no_data);
        noInternetLayout = (RelativeLayout) findViewById(R.id.layout_no_internet);
        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noDataImage = (ImageView) findViewById(R.id.iv_no_data);
        loadingProgress = (ProgressBar) findViewById(R.id.progressbar_loading_data);

    }

    @Override
    protected void initTitle(TitleBarLayout titleBarLayout) {

        titleBarLayout.setBackButton(this);
        titleBarLayout.setTitleRes(R.string.subscribe_management);

        // The app-wide night flag picks between two colour and icon sets for the title bar.
        if (SinaReaderApp.getInstance().nightMode) {

            titleBarLayout.setBarColor(getResources().getColor(R.color.night_title_bar_bg_color_on_main));
            titleBarLayout.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
            titleBarLayout.setTitleTextColor(getResources().getColor(R.color.night_title_bar_title_color_for_white));
        } else {

            titleBarLayout.setBarColor(getResources().getColor(R.color.title_bar_bg_color_on_main));
            titleBarLayout.setHomeIconRes(R.drawable.icon_titlebar_back_white);
            titleBarLayout.setTitleTextColor(getResources().getColor(R.color.white));
        }

        // The delete menu is attached only if subscribeList already has entries when this method
        // runs; with an empty list the title bar shows no delete item.
        if (subscribeList.size() > 0) {

            titleBarLayout.setOptionsCallback(new OptionsMenuCallback() {
                @Override
                public void onPrepareOptionsMenu(Menu menu) {

                }

                @Override
                public boolean onOptionsItemSelected(MenuItem item, View view) {

                    switch (item.getItemId()) {
                        case R.id.menu_delete_subscribe:
                            // The menu item's own text serves as the toggle state: the "delete"
                            // label means normal mode, so a click turns delete buttons on and
                            // relabels it "complete".
                            deleteMenuView = (TextView) view;
                            if (deleteMenuView.getText().equals(getString(R.string.common_delete))) {

                                adapter.setDeleteVisible(true);
                                deleteMenuView.setText(getString(R.string.common_complete));
                                adapter.notifyDataSetChanged();
                            } else {

                                adapter.setDeleteVisible(false);
                                deleteMenuView.setText(getString(R.string.common_delete));
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    // Returns false for every item, including the one handled above.
                    return false;
                }

                @Override
                public Menu onCreateOptionsMenu() {

                    Menu menu = new Menu();
                    int color;
                    if (SinaReaderApp.getInstance().nightMode) {

                        color = getResources().getColor(R.color.night_title_bar_title_color_for_white);
                    } else {

                        color = getResources().getColor(R.color.white);
                    }
                    // One item, using the same string resource for both text arguments, coloured
                    // to match the current mode.
                    menu.addItem(R.id.menu_delete_subscribe, R.string.common_delete, R.string.common_delete, true).setTextColor(color);
                    return menu;
                }
            });
        }
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {

        loadingProgress.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        noDataText.setText(R.string.none_subscribe);

        // Initial load. The list is also handed to the adapter below, and the empty or content
        // layout is chosen from its size at the end of this method.
        subscribeList = SinaReaderApp.getInstance().guestSubscribeManager.loadAllSubscribed();
        listView.setFastScrollEnabled(false);

        adapter = new SubscribeManagementAdapter(this, subscribeList);
        adapter.setCancelListener(new SubscribeManagementAdapter.OnCancelSubscribeListener() {
            @Override
            public void onCancelSubscribe(SubscribeManagementModel model) {
                // 显示加载对话框
                final String key = model.blog_uid;
                // A new dialog is made only if none is stored for this uid or the stored one is no
                // longer showing, so repeated taps during a pending cancel do not stack dialogs.
                // cancelSubscribe is still called on every tap.
                Dialog progressDialog = dialogs.get(key);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = DialogFactory.createLoadingDialog(SubscribeManagementActivity.this,
                            getString(R.string.loading_msg_cancel),
                            true,
                            new DialogInterface.OnCancelListener() {
                                // Cancelling the dialog only hides it. The request is not stopped,
                                // and the map entry stays until a delete broadcast removes it.
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            });
                    progressDialog.setCancelable(true);
                    dialogs.put(key, progressDialog);
                    progressDialog.show();
                }
                // 取消订阅
                SinaReaderApp.getInstance().guestSubscribeManager.cancelSubscribe(model);
            }
        });
        listView.setAdapter(adapter);
        // The adapter is registered as the scroll listener as well as the data source.
        listView.setOnScrollListener(adapter);

        // Inflated with listView as the parent for layout parameters but not attached to it; it is
        // handed to setPinnedHeader instead.
        TextView headerView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_pinned_header, listView, false);
        if (SinaReaderApp.getInstance().nightMode) {

            headerView.setTextColor(getResources().getColor(R.color.night_subscribe_management_header_text_color));
            headerView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_subscribe_management_header_bg_color)));
        } else {

            headerView.setTextColor(getResources().getColor(R.color.subscribe_management_header_text_color));
            headerView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.subscribe_management_header_bg_color)));
        }

        listView.setPinnedHeader(headerView);

        bladeView.setOnLetterSelectedListener(new BladeView.OnLetterSelectedListener() {
            @Override
            public void onLetterSelected(String letter) {
                // A negative index means no section starts with that letter, so the list stays
                // where it is.
                int position = adapter.getSectionIndex(letter);
                if (position >= 0) {
                    listView.setSelection(position);
                }
            }
        });

        // Shows either the empty-state layout or the list and letter bar, never both.
        if (subscribeList.size() == 0) {

            noDataLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {

            noDataLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected boolean registerReceiver() {
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        super.setBroadcaseFilter(filter);

        // onReceive compares incoming actions against these exact strings.
        filter.addAction("delete_subscribe_action");
        filter.addAction("add_subscribe_action");
    }

    @Override
    public void onReceive(String action, int resCode, Bundle bundle) {
        super.onReceive(action, resCode, bundle);

        if ("delete_subscribe_action".equals(action)) {

            // The result bundle holds the affected models under "key"; only the first element's
            // blog_uid is used to find a dialog. If the list is null or empty, key stays null and
            // the lookup normally finds nothing.
            ArrayList<SubscribeManagementModel> tempList = bundle.getParcelableArrayList("key");
            String key = null;
            if (tempList != null && tempList.size() > 0) {

                key = tempList.get(0).blog_uid;
            }
            // remove rather than get, so each finished request drops its dialog from the map.
            Dialog progressDialog = dialogs.remove(key);
            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
            // resCode 1 is success and reloads the list; 2 is failure and only shows a toast. Any
            // other code only dismisses the dialog.
            switch (resCode) {
                case 1:
                    subscribeList = SinaReaderApp.getInstance().guestSubscribeManager.loadAllSubscribed();
                    adapter.setModels(subscribeList);
                    if (subscribeList.size() == 0 && deleteMenuView != null) {

                        // Blanks the delete/complete label when nothing is left, so a later click
                        // falls into the branch that turns delete mode off.
                        deleteMenuView.setText("");
                    }
                    ToastUtil.showShortText(this, getString(R.string.common_delete_success));
                    break;
                case 2:
                    ToastUtil.showShortText(this, getString(R.string.common_delete_failed));
                    break;
            }
        } else if ("add_subscribe_action".equals(action)) {

            // An added subscription reloads the full list so the new entry appears in its section.
            subscribeList = SinaReaderApp.getInstance().guestSubscribeManager.loadAllSubscribed();
            adapter.setModels(subscribeList);
        }

        // Runs after every action delivered here, including any the superclass filter adds, and
        // keeps the empty and content layouts consistent with the current list.
        if (subscribeList.size() == 0) {

            noDataLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {

            noDataLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void nightMode() {
        super.nightMode();

        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
        // The pinned header may be absent, so it is recoloured only when present. initDate applies
        // the same night colours when it creates the header.
        TextView headerView = (TextView) listView.getPinnedHeader();
        if (headerView != null) {

            headerView.setTextColor(getResources().getColor(R.color.night_subscribe_management_header_text_color));
            headerView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_subscribe_management_header_bg_color)));
        }
        bladeView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_subscribe_management_item_body_color)));
        bladeView.setLetterColor(getResources().getColor(R.color.night_subscribe_management_letter_text_color));
        bladeView.setSelectedColor(getResources().getColor(R.color.night_subscribe_management_header_text_color));
        noDataImage.setImageResource(R.drawable.night_image_no_data);
        noDataText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
    }

    @Override
    public void daytimeMode() {
        super.daytimeMode();

        // Mirrors nightMode with the daytime colours and images for the same views.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
        TextView headerView = (TextView) listView.getPinnedHeader();
        if (headerView != null) {

            headerView.setTextColor(getResources().getColor(R.color.subscribe_management_header_text_color));
            headerView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.subscribe_management_header_bg_color)));
        }
        bladeView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bladeView.setLetterColor(getResources().getColor(R.color.subscribe_management_letter_text_color));
        bladeView.setSelectedColor(getResources().getColor(R.color.subscribe_management_header_text_color));
        noDataImage.setImageResource(R.drawable.image_no_data);
        noDataText.setTextColor(getResources().getColor(R.color.common_no_data_no_net_no_other_text_color));
    }
}
