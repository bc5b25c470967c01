/*
 * Binds subscription categories to list rows and keeps one of them selected. Each row view carries
 * its model as its tag and shares one click listener. A click clears the previous selection, marks
 * the tapped model, notifies the listener, clears its update badge, redraws and writes the model
 * back through subscribeManager.updateCategory. The first time the wanted row is drawn, getView
 * fires a click on it, so the owner is told about the initial category without user input. Row
 * colours follow the app's night mode flag.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.SubscribeCategoryModel;

import java.util.ArrayList;
import java.util.List;

public final class SubscribeCategoryAdapter extends BaseAdapter {
	private List<SubscribeCategoryModel> categories;
	private OnCategorySelectedListener listener;
	private Context context;
	/**
	 * True until the initial row has been auto-clicked; clearing it keeps later redraws from
	 * clicking again.
	 */
	private boolean autoSelectPending;
	private String initialCategoryId;
	/**
	 * Model currently selected; clicks replace it, and getView re-points it at a new list's model
	 * with the same category_id.
	 */
	private SubscribeCategoryModel selectedCategory;
	
	public interface OnCategorySelectedListener {
		void onCategorySelected(SubscribeCategoryModel category);
	}
	
	public SubscribeCategoryAdapter(Context context, String initialCategoryId) {
		this.context = context;
		categories = new ArrayList<SubscribeCategoryModel>();
		autoSelectPending = true;
		this.initialCategoryId = initialCategoryId;
	}
	
	/**
	 * A null list is ignored; the given list is stored as it is, and selection flags are later set
	 * on its models in place.
	 */
	public final void setCategories(List<SubscribeCategoryModel> list) {
        if (list != null) {
            categories = list;
            notifyDataSetChanged();
        }
    }

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int location) {
		return categories.get(location);
	}

	/**
	 * Every row reports id 0; clicks find their model through the view tag instead.
	 */
	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_subscribe_category, null);
		}
		
		SubscribeCategoryModel category = categories.get(position);
		convertView.setTag(category);
		convertView.setOnClickListener(itemClickListener);
		
		// select the initial category (or the first one) once
		if (autoSelectPending) {
			if (TextUtils.isEmpty(initialCategoryId)) {
				// With no initial id only position 0 triggers. If a given id matches no drawn row,
				// the flag stays true and the check repeats on every getView.
				if (position == 0) {
					autoSelectPending = false;
					// performClick runs itemClickListener immediately, and that reads the tag, so
					// the tag and the listener must already be set above.
					convertView.performClick();
					category.isSelected = true;
				}
			} else {
				if (categories.get(position).category_id.equals(initialCategoryId)) {
					autoSelectPending = false;
					convertView.performClick();
					category.isSelected = true;
				}
			}
		}
		
		TextView selectedFlag = (TextView) convertView.findViewById(R.id.text_view_subscribe_categroy_selected_flag);
        TextView categoryView = (TextView) convertView.findViewById(R.id.text_view_subscribe_category);
        ImageView categoryUpdateView = (ImageView) convertView.findViewById(R.id.text_view_subscribe_category_update);
        
        // After setCategories supplies new model objects, the row with the stored selection's id
        // is marked and becomes the stored selection, so the highlight survives a reload.
        if (selectedCategory != null && category.category_id.equals(selectedCategory.category_id)) {
        	category.isSelected = true;
        	selectedCategory = category;
		}
        
        if (SinaReaderApp.getInstance().nightMode) {
        	convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_subscribe_category_bg_color)));
        	selectedFlag.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_subscribe_category_item_selected_flag_color)));
        	if (category.isSelected) {
        		selectedFlag.setVisibility(View.VISIBLE);
        		categoryView.setTextColor(context.getResources().getColor(R.color.night_subscribe_category_item_selected_text_color));
        	} else {
        		selectedFlag.setVisibility(View.INVISIBLE);
        		categoryView.setTextColor(context.getResources().getColor(R.color.night_subscribe_category_item_unselected_text_color));
        	}
		} else {
			convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.subscribe_category_bg_color)));
        	selectedFlag.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.subscribe_category_item_selected_flag_color)));
        	if (category.isSelected) {
        		selectedFlag.setVisibility(View.VISIBLE);
        		categoryView.setTextColor(context.getResources().getColor(R.color.subscribe_category_item_selected_text_color));
        	} else {
        		selectedFlag.setVisibility(View.INVISIBLE);
        		categoryView.setTextColor(context.getResources().getColor(R.color.subscribe_category_item_unselected_text_color));
        	}
		}
        
        // Any nonzero isUpdate shows the update badge.
        if (category.isUpdate == 0) {
			categoryUpdateView.setVisibility(View.GONE);
		} else {
			categoryUpdateView.setVisibility(View.VISIBLE);
		}
      
        categoryView.setText(category.category_name);
		return convertView;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (selectedCategory != null) {
				selectedCategory.isSelected = false;
			}
			
			SubscribeCategoryModel category = (SubscribeCategoryModel) v.getTag();
			category.isSelected = true;
			selectedCategory = category;
			if (listener != null) {
				listener.onCategorySelected(category);
			}
			// The badge is cleared after the listener call, and notifyDataSetChanged redraws every
			// row so the flag moves to the tapped one.
			category.isUpdate = 0;
			notifyDataSetChanged();
			SinaReaderApp.getInstance().subscribeManager.updateCategory(category, category.category_id);
		}
	};
}
