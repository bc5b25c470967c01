/*
 * Renders a subject's subscription sources as list rows, each with a portrait, a nickname, a
 * subscriber count and a subscribe button drawn from subscribe_state. State 1 shows the subscribed
 * icon, state 2 shows a progress bar, and any other value shows a tappable add button. Tapping the
 * button checks the network and the subscription limit, marks the item as in progress and starts
 * the subscription through the guest subscribe manager. Tapping the row opens the source's screen.
 * Both taps put items that are not yet subscribed into pendingSubscribes, and the owner later
 * resolves each one by blog uid through markSubscribed or revertSubscribe.
 */
package com.sina.sinareader.subject;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeOfSubjectModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.PortraitView;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SubscribeSourceAdapter extends BaseAdapter {

    private Context context;
    private List<SubscribeOfSubjectModel> models;
    /**
     * Items waiting for a subscription result, keyed by blog_uid; adding the same uid again
     * replaces the earlier entry, and each entry is removed when it is marked or reverted.
     */
    private Map<String, SubscribeOfSubjectModel> pendingSubscribes = new HashMap<String, SubscribeOfSubjectModel>();
    
    public SubscribeSourceAdapter(Context ctx) {
        this.context = ctx;
        models = new ArrayList<SubscribeOfSubjectModel>();
    }
    
    /**
     * A null list is ignored and the current rows are kept; otherwise the list is held as given
     * rather than copied, and the view is refreshed.
     */
    public void setModels(List<SubscribeOfSubjectModel> models) {
        if (models != null) {
            this.models = models;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every colour, icon, visibility and listener below is set again on
        // each call; otherwise a recycled row would keep the previous item's look.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_list_subscribe_source, null);
        }
        FrameLayout layoutAddSubscribe = (FrameLayout) convertView
                .findViewById(R.id.layout_add_subscribe);
        PortraitView portraitView = (PortraitView) convertView
                .findViewById(R.id.portrait_view);
        portraitView.setCoverResource(R.drawable.image_portrait_cover_white);
        ImageView subscribeImage = portraitView.getImageView();
        ImageView imageViewAddSubscribe = (ImageView) convertView
                .findViewById(R.id.image_view_add_subscribe);
        TextView textViewName = (TextView) convertView
                .findViewById(R.id.text_view_subscribe_name);
        TextView textViewCount = (TextView) convertView
                .findViewById(R.id.text_view_subscribe_count);
        TextView textViewSeparateLine = (TextView) convertView.findViewById(R.id.tv_subscribe_source_item_seprate_line);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.process_bar_adding_subscribe);
        SubscribeOfSubjectModel item = models.get(position);
        // The same item is stored as the tag of both views, because the row listener reads it from
        // the row and the subscribe listener reads it from the button layout.
        convertView.setTag(item);
        layoutAddSubscribe.setTag(item);
        int defaultImage;
        if (SinaReaderApp.getInstance().nightMode) {
            convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_common_bg_color)));
            portraitView.setCoverResource(R.drawable.image_portrait_cover_night);
            portraitView.setNightMode(true);
            textViewName.setTextColor(context.getResources().getColor(R.color.night_subscribe_source_item_subscribe_name_text_color));
            textViewCount.setTextColor(context.getResources().getColor(R.color.night_subscribe_source_item_subscribe_count_text_color));
            textViewSeparateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_subscribe_source_item_subscribe_seprate_line_color)));
            defaultImage = R.drawable.night_icon_portrait_media;
        } else {
            convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_bg_color)));
            portraitView.setCoverResource(R.drawable.image_portrait_cover_white);
            portraitView.setNightMode(false);
            textViewName.setTextColor(context.getResources().getColor(R.color.subscribe_source_item_subscribe_name_text_color));
            textViewCount.setTextColor(context.getResources().getColor(R.color.subscribe_source_item_subscribe_count_text_color));
            textViewSeparateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.subscribe_source_item_subscribe_seprate_line_color)));
            defaultImage = R.drawable.icon_portrait_media;
        }
        String imageUrl = item.user_pic;
        ImageLoader.getInstance().display(subscribeImage, imageUrl, defaultImage, null);
        textViewName.setText(item.user_nick);
        textViewCount.setText(String.format(context.getString(R.string.subscribed_count), item.subscribe_count));
        convertView.setOnClickListener(itemClickListener);
        // The button area only gets a click listener in the subscribable state, so subscribed or
        // in-progress rows cannot start a second request.
        if (item.subscribe_state == 1) {
            progressBar.setVisibility(View.GONE);
            imageViewAddSubscribe.setVisibility(View.VISIBLE);
            layoutAddSubscribe.setOnClickListener(null);
            if(SinaReaderApp.getInstance().nightMode){
                imageViewAddSubscribe.setImageResource(R.drawable.night_icon_had_subscribed);
            }else{
            imageViewAddSubscribe.setImageResource(R.drawable.icon_had_subscribed);
            }
        } else if (item.subscribe_state == 2) {
            progressBar.setVisibility(View.VISIBLE);
            imageViewAddSubscribe.setVisibility(View.GONE);
            layoutAddSubscribe.setOnClickListener(null);
        } else {
            progressBar.setVisibility(View.GONE);
            imageViewAddSubscribe.setVisibility(View.VISIBLE);
            layoutAddSubscribe.setOnClickListener(subscribeClickListener);
            if(SinaReaderApp.getInstance().nightMode){
                imageViewAddSubscribe.setImageResource(R.drawable.night_icon_add_subscribe_of_source);
            }else{
                imageViewAddSubscribe.setImageResource(R.drawable.icon_add_subscribe_of_source);
            }
          
        }
        return convertView;
    }

    /**
     * Only a uid still pending is affected; its count goes up by one to match the incremented
     * count written to the cache, and the row then redraws as subscribed.
     */
    public void markSubscribed(String blogUid) {
        SubscribeOfSubjectModel subscribe = pendingSubscribes.remove(blogUid);
        if (subscribe != null) {
            subscribe.subscribe_count++;
            subscribe.subscribe_state = 1;
            notifyDataSetChanged();
        }
    }

    /**
     * Puts a pending item back to state 0 so the add button shows again; the count is left
     * unchanged, and unknown uids are ignored.
     */
    public void revertSubscribe(String blogUid) {
        SubscribeOfSubjectModel subscribe = pendingSubscribes.remove(blogUid);
        if (subscribe != null) {
            subscribe.subscribe_state = 0;
            notifyDataSetChanged();
        }
    }
    
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            SubscribeOfSubjectModel item = (SubscribeOfSubjectModel) v.getTag();
            // Items not yet subscribed are tracked while their screen is open, so a subscription
            // made there can later be applied to this row through markSubscribed.
            if (item.subscribe_state != 1) {
                pendingSubscribes.put(item.blog_uid, item);
            }
            Intent intent = IntentFactory.subscribeSourceIntent(context, item.blog_uid, item.user_nick,
                    item.user_pic, item.subscribe_count);
           intent.putExtra("subject_id", item.subject_id);
            context.startActivity(intent);
        }
    };
    
    /**
     * Set only on the button layout of rows in the subscribable state, so v is that layout and its
     * tag is the row's item.
     */
    private View.OnClickListener subscribeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                ToastUtil.showShortText(context, context.getString(R.string.network_unavailable));
                return;
            }
            SubscribeManager manager = SinaReaderApp.getInstance().guestSubscribeManager;
            // Example: with 200 sources already subscribed, the toast shows the limit 200 and no
            // request is sent.
            int maxSubscribeCount = 200;
            int currentSubscribeCount = SubscribeManager.loadAllSubscribed().size();
            if (currentSubscribeCount >= maxSubscribeCount) {
                ToastUtil.showShortText(context, String.format(context.getString(R.string.subscribe_max_count), maxSubscribeCount));
                return;
            }
            ProgressBar pb = (ProgressBar) v.findViewById(R.id.process_bar_adding_subscribe);
            ImageView imageViewAddSubscribe = (ImageView) v.findViewById(R.id.image_view_add_subscribe);
            pb.setVisibility(View.VISIBLE);
            imageViewAddSubscribe.setVisibility(View.GONE);
            final SubscribeOfSubjectModel item = (SubscribeOfSubjectModel) v.getTag();
            // State 2 is stored on the model as well as shown on screen, so a redraw by getView
            // keeps the progress bar until the item is marked or reverted.
            item.subscribe_state = 2;
            // Removing the listener right away means a second tap during the request does nothing.
            v.setOnClickListener(null);
            pendingSubscribes.put(item.blog_uid, item);
            SubscribeManagementModel model = new SubscribeManagementModel();
            model.blog_uid = item.blog_uid;
            model.user_nick = item.user_nick;
            model.user_pic = item.user_pic;
            model.subscribe_count = item.subscribe_count;
            manager.addSubscribe(model, new SubscribeManager.SubscribeCallback() {
                
                @Override
                public void onDone() {
                    ContentValues values = new ContentValues();
                    values.put("subscribed_count", item.subscribe_count + 1); //Sync database with server
                    SinaReaderApp.getInstance().subjectFetcher.updateSubscribed(values, item.subject_id, item.blog_uid);
                }
            });
        }
    };

}
