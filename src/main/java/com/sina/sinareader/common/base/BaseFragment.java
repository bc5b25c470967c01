/*
 * Sets a fixed order for each fragment. onCreateView inflates the view and passes it to initViews.
 * Once the activity exists, initData runs, the stored view mode is applied and the bus receiver is
 * registered. The receiver lasts from the first onActivityCreated to onDestroy, so it outlives
 * view rebuilds, and mode callbacks can arrive while no view exists.
 */
package com.sina.sinareader.common.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.util.PrefsHelper;

/**
 * Base of the app's fragments: inflates getLayoutId() and hands it to initViews(), calls
 * initData() and applyNightMode()/applyDaytimeMode() once the activity exists, and listens on
 * the app's BroadcastHelper bus for the actions of setBroadcastFilter() until onDestroy. The
 * night and day actions switch the fragment's mode.
 */
public abstract class BaseFragment extends Fragment implements BroadcastHelper.ActionReceiver {

    /**
     * Created along with the fragment object, so it binds to the looper of the thread that
     * constructs the fragment.
     */
    protected Handler handler = new Handler();

    private BroadcastHelper broadcastHelper;
    private BroadcastReceiver receiver;

    public abstract int getLayoutId();

    public abstract void initViews(View view);

    public abstract void initData(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after initViews, so it can fill the views; getActivity() is not null here.
        initData(savedInstanceState);
        // View mode 2 of the "setting" store is night, as SinaReaderApp reads it at start.
        if (new PrefsHelper(getActivity(), "setting").getInt("view_mode_switch") == 2) {
            applyNightMode();
        } else {
            applyDaytimeMode();
        }
        // Registered once, after the views exist; a view rebuilt later keeps the same receiver.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            setBroadcastFilter(filter);
            broadcastHelper = new BroadcastHelper(getActivity());
            receiver = broadcastHelper.createReceiver(this);
            broadcastHelper.register(receiver, filter);
        }
    }

    /**
     * Subclasses call super first, then add their own actions.
     */
    protected void setBroadcastFilter(IntentFilter filter) {
        // The same action strings BaseActivity listens for, so one broadcast switches screens and
        // their fragments together.
        filter.addAction("night_mode_action");
        filter.addAction("daytime_mode_action");
    }

    @Override
    public void onReceive(String action, int type, Bundle extras) {
        // type and extras play no part for the mode actions; a subclass override that does not
        // call super loses mode switching.
        if ("night_mode_action".equals(action)) {
            applyNightMode();
        } else if ("daytime_mode_action".equals(action)) {
            applyDaytimeMode();
        }
    }

    /**
     * Empty by default; subclasses override it to restyle their views, and it runs at creation and
     * on each night action.
     */
    public void applyNightMode() {
    }

    public void applyDaytimeMode() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment destroyed before onActivityCreated never registered, so this check skips
        // unregistering.
        if (receiver != null) {
            broadcastHelper.unregister(receiver);
            receiver = null;
        }
    }
}
