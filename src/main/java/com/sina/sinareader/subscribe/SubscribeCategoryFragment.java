/*
 * Fills the category list of the subscribe center with the categories held by the app's subscribe
 * manager, scrolled to a preselected category id. When a row is tapped, that category's id and an
 * auto-update flag go to the CategorySelectListener given to newInstance. A
 * "subscribe_category_update_action" broadcast with result 1 and a non-empty data_list replaces
 * the shown categories. The host must be SubscribeCenterActivity, because the tap handler casts to
 * it to ask whether the screen was opened from a push.
 */
package com.sina.sinareader.subscribe;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseFragment;
import com.sina.sinareader.common.model.SubscribeCategoryModel;
import com.sina.sinareader.common.viewsupport.listview.RListView;

import java.util.ArrayList;
import java.util.List;

/***
 * 订阅分类列表
 * 
 * 
 */
public class SubscribeCategoryFragment extends BaseFragment
{
    private static final String TAG = SubscribeCategoryFragment.class.getSimpleName();

    private List<SubscribeCategoryModel> categories;
    private RListView listView;
    private SubscribeCategoryAdapter adapter;
    private CategorySelectListener listener;

    private String categoryId; // 选中的分类

    public interface CategorySelectListener
    {
        public void onCategorySelected(String categroyId, boolean shouldAutoUpdate);
    }

    /**
     * The listener and the initial category id are stored straight into fields, and initData reads
     * both.
     */
    public static SubscribeCategoryFragment newInstance(CategorySelectListener listener,
            String categoryId)
    {
        SubscribeCategoryFragment fragment = new SubscribeCategoryFragment();
        fragment.listener = listener;
        fragment.categoryId = categoryId;
        return fragment;
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.fragment_subscribe_category;
    }

    @Override
    public final void initViews(View view)
    {
        listView = (RListView) view.findViewById(R.id.listview_subscribe_category);
    }

    @Override
    public final void initData(Bundle savedInstanceState)
    {
        // The list is static: no paging, no pull-to-refresh and no footer.
        listView.setLoadMoreEnabled(false);
        listView.setPullRefreshEnabled(false);
        listView.hideFooter();

        categories = SinaReaderApp.getInstance().subscribeManager.getAllCategories();
        // A null result becomes an empty list, so the adapter and the scan below always get a
        // non-null list.
        if (categories == null)
        {
            categories = new ArrayList<SubscribeCategoryModel>();
        }
        adapter = new SubscribeCategoryAdapter(getActivity(), categoryId);
        adapter.setCategories(categories);
        adapter.setOnCategorySelectedListener(new SubscribeCategoryAdapter.OnCategorySelectedListener()
        {
            @Override
            public void onCategorySelected(SubscribeCategoryModel model)
            {
                boolean isUpdate = false;
                // Opening from a push forces auto-update for every category. Otherwise the model's
                // isUpdate must equal 1, so 0 or any other value gives false.
                if (((SubscribeCenterActivity) getActivity()).isFromPush())
                {
                    isUpdate = true;
                }
                else
                {
                    isUpdate = model.isUpdate == 1;
                }
                listener.onCategorySelected(model.category_id, isUpdate);
            }
        });
        listView.setAdapter(adapter);

        // 定位到选中的分类，找不到时回到第一项
        if (!TextUtils.isEmpty(categoryId))
        {
            // The first category_id equal to categoryId wins. With id "5" at index 2, the list
            // scrolls to row 2 and returns before the fallback to row 0.
            int size = categories.size();
            for (int i = 0; i < size; i++)
            {
                if (categories.get(i).category_id.equals(categoryId))
                {
                    listView.setSelection(i);
                    return;
                }
            }
        }
        listView.setSelection(0);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public void onReceive(String intentAction, int resultCode, Bundle bundle)
    {
        // The super call keeps the base fragment's own broadcast handling.
        super.onReceive(intentAction, resultCode, bundle);

        if ("subscribe_category_update_action".equals(intentAction))
        {
            switch (resultCode)
            {
                case 1:
                    List<SubscribeCategoryModel> tmpDataList = bundle
                            .getParcelableArrayList("data_list");
                    // An empty list is ignored and the current categories stay. Any other list
                    // replaces them in both the field and the adapter.
                    if (tmpDataList != null && tmpDataList.size() <= 0)
                    {
                        return;
                    }
                    categories = tmpDataList;
                    adapter.setCategories(categories);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected final void setBroadcastFilter(IntentFilter filter)
    {
        // The super call keeps the base filter's actions, and this one is added to them.
        super.setBroadcastFilter(filter);
        filter.addAction("subscribe_category_update_action");
    }

    @Override
    public final void applyNightMode()
    {
        super.applyNightMode();
        // Only the list background is recolored here. notifyDataSetChanged rebuilds the visible
        // rows so they match the new mode.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.night_common_bg_color)));
        // Guards against a mode switch before initData has created the adapter.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void applyDaytimeMode()
    {
        super.applyDaytimeMode();
        // Mirrors the night-mode path with the daytime background color.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.common_bg_color)));
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
