/*
 * Adapter that shows cached subjects as a list of cards with a cover image, title and description,
 * styled for day or night mode. setSubjects copies a new list and redraws, and getView binds each
 * row, sizing the cover once per inflated view. Tapping a card's header marks the subject read on
 * its model and opens either the subject's article list or SubscribeListOfSubjectActivity,
 * depending on subject_type.
 */
package com.sina.sinareader.subject;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.SubjectModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题列表的数据放在该类中
 */
public final class SubjectListAdapter extends BaseAdapter {

    /**
     * Never null; replaced by a copy in setSubjects.
     */
    private List<SubjectModel> subjects;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Cover width in pixels: screen width minus 12 dp, computed once in the constructor.
     */
    private int coverWidth = 0;

    public SubjectListAdapter(Context context) {
        this.context = context;
        subjects = new ArrayList<SubjectModel>();
        imageLoader = ImageLoader.getInstance();

        int screenW = ScreenUtils.getInstance(context).getScreenWidth();
        coverWidth = screenW - ScreenUtils.dipToPx(context, 12.0F);
    }

    public void setSubjects(List<SubjectModel> subjects) {
        // A null list is ignored and the current rows stay; a copy is kept, so later changes to
        // the caller's list don't reach the adapter until setSubjects is called again.
        if (subjects != null) {
            this.subjects = new ArrayList<SubjectModel>(subjects);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return subjects.size();
    }

    @Override
    public Object getItem(int position) {
        return subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // True only when a new view is inflated, so one-time sizing is skipped for recycled views.
        boolean init = false;
        View view = convertView;
        int imageRes = R.drawable.image_default_feed_big;
        if (view == null) {
            init = true;
            view = LayoutInflater.from(context).inflate(R.layout.item_list_subject, null);
        }

        FrameLayout headerLayout = (FrameLayout) view
                .findViewById(R.id.layout_subject_heade);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.image_view_subject_item_image);
        ImageView cover = (ImageView) view
                .findViewById(R.id.image_view_subject_item_image_cover);
        TextView title = (TextView) view
                .findViewById(R.id.text_view_subject_item_title);
        TextView desc = (TextView) view
                .findViewById(R.id.text_view_subject_item_desc);

        TextView tv_subject_seprate_line_top = (TextView) view
                .findViewById(R.id.tv_subject_seprate_line_top);

        TextView tv_subject_seprate_line_bottom = (TextView) view
                .findViewById(R.id.tv_subject_seprate_line_bottom);

        ImageView subjectMiddleLine = (ImageView) view.findViewById(R.id.iv_subject_middle_line);

        // Colours, overlay visibility, separator image and default image are reapplied on every
        // bind because a recycled view may have been styled for the other mode.
        if (SinaReaderApp.getInstance().nightMode) {
            view.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
                    R.color.night_common_bg_color)));
            cover.setVisibility(View.VISIBLE);
            title.setTextColor(context.getResources().getColor(R.color.night_subject_item_title_text_color));
            desc.setTextColor(context.getResources().getColor(R.color.night_subject_item_desc_text_color));
            tv_subject_seprate_line_bottom.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
                    R.color.night_subject_item_seprate_big_line_color)));
            subjectMiddleLine.setImageResource(R.drawable.night_line_subject_middle); //设置分割线资源
            imageRes = R.drawable.night_image_default_feed_big;
        } else {
            view.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
                    R.color.common_bg_color)));
            cover.setVisibility(View.GONE);
            title.setTextColor(context.getResources().getColor(R.color.subject_item_title_text_color));
            desc.setTextColor(context.getResources().getColor(R.color.subject_item_desc_text_color));
            tv_subject_seprate_line_bottom.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
                    R.color.subject_item_seprate_big_line_color)));
            subjectMiddleLine.setImageResource(R.drawable.line_subject_middle); //设置分割线资源
            imageRes = R.drawable.image_default_feed_big;
        }

        // Heights are set only on freshly inflated views; recycled ones keep the heights they
        // already have.
        if (init) {
            // 专题封面图高度设为宽度的约0.65比例(300/462~0.6493506493506493)
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Image and overlay both get 0.6493... of coverWidth, e.g. a coverWidth of 708 px
            // gives (int) 459.74 = 459 px.
            layoutParams.height = (int) (0.6493506493506493 * coverWidth);
            ViewGroup.LayoutParams coverLayoutParams = cover.getLayoutParams();
            coverLayoutParams.height = (int) (0.6493506493506493 * coverWidth);
        }

        SubjectModel model = subjects.get(position);

        // -----------------------------图片加载代码
        String imgUrl = model.subject_pic;
        // Without a URL the mode's default image is shown; otherwise the URL and that default
        // image are handed to the image loader.
        if (TextUtils.isEmpty(imgUrl)) {
            imageView.setImageResource(imageRes);
        } else {
            imageLoader.display(imageView, imgUrl, imageRes, null);
        }

        // The top separator shows only on the first row; other rows hide it and show the bottom
        // separator.
        if (position == 0) {
            tv_subject_seprate_line_top.setVisibility(View.VISIBLE);
        } else {
            tv_subject_seprate_line_top.setVisibility(View.GONE);
            tv_subject_seprate_line_bottom.setVisibility(View.VISIBLE);
        }
        title.setText(model.getSubject_title());
        desc.setText(model.getSubject_desc());
        // The model is stored as the header's tag so the shared click listener knows which subject
        // was tapped.
        headerLayout.setTag(model);
        headerLayout.setOnClickListener(itemClickListener);

        return view;
    }

    /**
     * One listener is shared by all rows; it reads the subject from the clicked view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SubjectModel model = (SubjectModel) v.getTag();
            // Sets is_read on the model object the adapter holds, and the list is redrawn after
            // the activity starts.
            model.is_read = 1;

            Intent intent = null;
            // subject_type 0 opens the article list through IntentFactory; any other value opens
            // SubscribeListOfSubjectActivity with the id and title as extras.
            if (model.subject_type == 0) {
                intent = IntentFactory.subjectArticleListIntent(context,
                        model.subject_id, model.subject_title);
            } else {
                intent = new Intent(context, SubscribeListOfSubjectActivity.class);
                intent.putExtra("subject_id", model.subject_id);
                intent.putExtra("subject_title", model.subject_title);
            }
            context.startActivity(intent);
            notifyDataSetChanged();
        }
    };

}
