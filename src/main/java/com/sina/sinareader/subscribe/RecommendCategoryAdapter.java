/*
 * Shows recommended subscription categories in a grid and keeps a list of the ones the user has
 * chosen. Every change to a selection, whether made by the default rule or by a tap, is written
 * through the cache's updateCategory using the category's class_id. Each cell stores its model as
 * the view tag, which lets the single shared click listener toggle the right category and redraw
 * the grid.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;

import java.util.ArrayList;
import java.util.List;

public final class RecommendCategoryAdapter extends BaseAdapter {
    private RecommendCategoryCache dao;
    private Context context;
    private List<RecommendSubscribeCategoryModel> categories;
    private List<RecommendSubscribeCategoryModel> selectedCategories;

    public RecommendCategoryAdapter(Context context, RecommendCategoryCache dao) {
        super();
        this.context = context;
        this.dao = dao;
        this.categories = new ArrayList<RecommendSubscribeCategoryModel>();
        this.selectedCategories = new ArrayList<RecommendSubscribeCategoryModel>();
    }

    /**
     * The given list is kept directly rather than copied, and null empties the current list.
     * Categories already flagged is_selected 1 are added to the selected list.
     */
    public void setCategories(List<RecommendSubscribeCategoryModel> categories) {
        if (categories == null) {
            this.categories.clear();
        } else {
            this.categories = categories;
        }

        for (RecommendSubscribeCategoryModel item : this.categories) {
            if (item.is_selected == 1) {
                selectedCategories.add(item);
            }
        }
        // nothing selected yet: preselect the first and the fourth category
        if (selectedCategories.isEmpty()) {
            if (this.categories.size() > 0) {
                final RecommendSubscribeCategoryModel item = this.categories.get(0);
                item.is_selected = 1;
                selectedCategories.add(item);

                ContentValues values = new ContentValues();
                values.put("is_selected",
                        item.is_selected);
                dao.updateCategory(values, item.class_id);
            }
            if (this.categories.size() >= 4) {
                final RecommendSubscribeCategoryModel item = this.categories.get(3);
                item.is_selected = 1;
                selectedCategories.add(item);

                ContentValues values = new ContentValues();
                values.put("is_selected",
                        item.is_selected);
                dao.updateCategory(values, item.class_id);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_grid_recommend_subscribe_category, null);
        }

        // Backgrounds repeat every ten cells in left and right pairs: position 12 uses left_2, and
        // position 13 uses right_2. The default branch is not reached for non-negative positions.
        switch (position % 10) {
        case 0:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_left_1);
            break;
        case 1:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_right_1);
            break;
        case 2:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_left_2);
            break;
        case 3:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_right_2);
            break;
        case 4:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_left_3);
            break;
        case 5:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_right_3);
            break;
        case 6:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_left_4);
            break;
        case 7:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_right_4);
            break;
        case 8:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_left_5);
            break;
        case 9:
            convertView.setBackgroundResource(R.drawable.bg_recommend_subscribe_category_right_5);
            break;
        default:
            break;
        }
        TextView nameTV = (TextView) convertView.findViewById(R.id.tv_subscribe_category_name);
        ImageView coverTV = (ImageView) convertView
                .findViewById(R.id.tv_subscribe_category_cover_for_select);

        final RecommendSubscribeCategoryModel item = categories.get(position);
        nameTV.setText(item.class_name);

        // The selected overlay is hidden explicitly for unselected items, because a recycled view
        // may still be showing it from an earlier category.
        if (item.is_selected == 1) {
            coverTV.setVisibility(View.VISIBLE);
            coverTV.setImageResource(R.drawable.icon_recommend_subscribe_category_selected);
        } else {
            coverTV.setVisibility(View.GONE);
        }

        // The tag is how the shared click listener finds which category a cell belongs to.
        convertView.setTag(item);
        convertView.setOnClickListener(clickListener);
        return convertView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the selection flag and the selected list together, saves the new flag, and
            // redraws the grid so the overlay changes.
            final RecommendSubscribeCategoryModel item = (RecommendSubscribeCategoryModel) v.getTag();
            if (item.is_selected == 1) {
                selectedCategories.remove(item);
                item.is_selected = 0;
            } else {
                selectedCategories.add(item);
                item.is_selected = 1;
            }

            ContentValues values = new ContentValues();
            values.put("is_selected",
                    item.is_selected);
            dao.updateCategory(values, item.class_id);

            notifyDataSetChanged();
        }
    };

    /**
     * Returns the live list, so later taps change what an earlier caller is holding.
     */
    public List<RecommendSubscribeCategoryModel> getSelectedCategories() {
        return selectedCategories;
    }
}
