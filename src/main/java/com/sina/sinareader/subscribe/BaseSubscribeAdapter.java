/*
 * Base for subscription list adapters: it holds the context, the shared ImageLoader and a map of
 * download states keyed by blog uid, and turns a state into a status icon. setDownloadMode refills
 * that map from the app's auto-download manager and triggers a rebind. Subclasses then call
 * getDownloadIconRes while building rows. Subclasses also supply data through setData and clear,
 * and pass long clicks to the listener set with setItemLongClickListener.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.widget.BaseAdapter;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class BaseSubscribeAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ImageLoader imageLoader;
    /**
     * Keyed by blog uid and filled only while download mode is on. It is emptied each time the
     * mode is set, so it is a snapshot taken when setDownloadMode runs, not a live view of the
     * manager.
     */
    protected ConcurrentMap<String, Integer> downloadStates = new ConcurrentHashMap<String, Integer>();
    public boolean downloadMode = false;
    public boolean showTopLine = true;
    protected OnItemLongClickListener itemLongClickCallback;

    public BaseSubscribeAdapter(Context context) {
        this.context = context;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * 设置标志下载模式
     *
     * @param downloadMode 是否下载模式
     */
    protected final void setDownloadMode(boolean downloadMode) {
        this.downloadMode = downloadMode;
        // Clearing first means that turning the mode off drops every state, and turning it on
        // keeps no entries for blogs the manager no longer reports.
        downloadStates.clear();
        if (downloadMode) {
            downloadStates.putAll(SinaReaderApp.getInstance().autoDownloadManager.queryDownloadStates());
        }
        // Rebinds all visible rows so the state icons appear or disappear at once.
        notifyDataSetChanged();
    }

    /**
     * 是否下载模式
     */
    protected final boolean isDownloadMode() {
        return downloadMode;
    }

    /**
     * Returns a drawable id for the blog's stored state, or -1 when the uid has no entry or the
     * state is outside -1..10; callers treat a negative result as a signal to hide the icon. For
     * example, state 3 yields icon_download_state3, while -1 and 0 share the same icon.
     */
    protected int getDownloadIconRes(String blogUid) {
        Integer downloadState = downloadStates.get(blogUid);
        int iconRes = -1;
        if (downloadState != null) {
            switch (downloadState) {
                case -1:
                case 0:
                    iconRes = R.drawable.icon_download_state0;
                    break;
                case 1:
                    iconRes = R.drawable.icon_download_state1;
                    break;
                case 2:
                    iconRes = R.drawable.icon_download_state2;
                    break;
                case 3:
                    iconRes = R.drawable.icon_download_state3;
                    break;
                case 4:
                    iconRes = R.drawable.icon_download_state4;
                    break;
                case 5:
                    iconRes = R.drawable.icon_download_state5;
                    break;
                case 6:
                    iconRes = R.drawable.icon_download_state6;
                    break;
                case 7:
                    iconRes = R.drawable.icon_download_state7;
                    break;
                case 8:
                    iconRes = R.drawable.icon_download_state8;
                    break;
                case 9:
                    iconRes = R.drawable.icon_download_state9;
                    break;
                case 10:
                    iconRes = R.drawable.icon_download_state10;
                    break;
                default:
                    iconRes = -1;
                    break;
            }
        }
        return iconRes;
    }

    public abstract void setData(List<T> data);

    public abstract void clear();

    public interface OnItemLongClickListener {
        public void onItemLongClick(MySubscribeWidthArticleModel model);
    }

    public final void setItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickCallback = listener;
    }
}
