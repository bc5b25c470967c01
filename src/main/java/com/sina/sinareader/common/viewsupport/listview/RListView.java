/*
 * Extends ListView with a pull-down header that triggers a refresh, and a footer that triggers
 * loading more when pulled up or clicked. onTouchEvent turns vertical drag steps into header
 * height or footer bottom margin and sets their hint states. On release it may start a refresh or
 * a load, then animates the stretched view back with one shared Scroller. computeScroll steps that
 * Scroller and applies each value to the view chosen by footerScrolling. The list listens to its
 * own scroll events to record totalItemCount, forwards them to the caller's listener, and waits
 * for stopRefresh and stopLoadMore to leave each busy state.
 */
package com.sina.sinareader.common.viewsupport.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.sina.sinareader.R;

/**
 * ListView that supports "pull to refresh" and loading more data by pulling up or clicking the footer.
 */
public class RListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Marker subtype of OnScrollListener; dispatchScrollChanged checks the caller's listener for
     * this type.
     */
    public static interface ChainedScrollListener extends OnScrollListener {
    }

    /**
     * onRefresh is called from startRefresh and onLoadMore from loadMore; the list stays busy
     * until stopRefresh or stopLoadMore is called.
     */
    public static interface RefreshListener {
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * Gets the direction of each move step, but only while the header is fully collapsed.
     */
    public static interface PullListener {
        public void onPullDown();

        public void onPullUp();
    }

    /**
     * Raw Y of the previous touch event; -1 means no gesture is in progress, and it is reset after
     * every release so the next gesture starts from a fresh baseline.
     */
    private float lastTouchY = -1;
    /**
     * Read once on the first layout; a pulled header must pass it to arm a refresh, and a
     * refreshing header settles back to it.
     */
    private int headerContentHeight; // header content layout's height
    private RListViewHeader header;
    private TextView headerTime;
    private RelativeLayout headerContent;

    private AbsListView.OnScrollListener scrollListener; // user's scroll listener

    private RefreshListener refreshListener;

    private RListViewFooter footer; // footer layout
    private int footerScrolling; // 0: the scroller moves the header, otherwise the footer

    private boolean pullRefreshEnabled = true;
    private boolean refreshing = false;

    private boolean loadingMore; // while loading more data
    private boolean loadMoreEnabled = true;
    private boolean footerAdded = false;
    /**
     * Set while a pull-up has stretched the footer margin past 50 px, cleared when it drops back;
     * a release calls loadMore only while this is true.
     */
    private boolean loadMoreArmed = false;

    private int totalItemCount; // item count reported by onScroll, used to detect the last item

    private Scroller scroller; // used for scroll back.

    private PullListener pullListener;

    public RListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RListView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added here, once and before super.setAdapter, so it comes after the data
        // rows; later setAdapter calls do not add it again.
        if (footerAdded == false) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    /**
     * initialize ListView with pullRefresh enabled or not.
     */
    public final void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        // Only the header content's visibility changes; the header row stays in the list, and the
        // touch handling checks the flag.
        this.pullRefreshEnabled = pullRefreshEnabled;
        if (!this.pullRefreshEnabled) {
            headerContent.setVisibility(RListView.INVISIBLE);
        } else {
            headerContent.setVisibility(RListView.VISIBLE);
        }
    }

    /**
     * initialize ListView with loadMore enabled or not.
     */
    public final void setLoadMoreEnabled(boolean loadMoreEnabled) {
        // Disabling collapses the footer content to zero height and drops the click handler.
        // Enabling clears loadingMore, resets the hint, and makes a footer click call loadMore.
        this.loadMoreEnabled = loadMoreEnabled;
        if (!this.loadMoreEnabled) {
            footer.hideContent();
            footer.setOnClickListener(null);
            // loadMoreEnabled was just set false, so this disarms any pending pull-up.
            this.loadMoreArmed = this.loadMoreEnabled;
        } else {
            loadingMore = false;
            footer.showContent();
            footer.setState(RListViewFooter.STATE_NORMAL);
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMore();
                }
            });
        }
    }

    private void dispatchScrollChanged() {
        if (this.scrollListener instanceof ChainedScrollListener) {
            ChainedScrollListener listener = (ChainedScrollListener) this.scrollListener;
        }
    }

    /**
     * Posted so the height is read after the pending layout has applied the latest
     * setVisibleHeight. It animates over 400 ms to headerContentHeight while refreshing, else to
     * 0; e.g. at 180 px with content height 60 while refreshing, it scrolls by -120 and ends at
     * 60.
     */
    private void smoothScrollHeaderBack() {
        header.post(new Runnable() {
            @Override
            public void run() {
                // record the header's height now
                int height = header.getVisibleHeight();
                // Already collapsed, so there is nothing to animate, and footerScrolling is left
                // as it was.
                if (height == 0) {
                    return;
                }
                int finalHeight = refreshing ? headerContentHeight : 0;
                footerScrolling = 0;
                scroller.startScroll(0, height, 0, finalHeight - height, 400);
                invalidate(); /*
                               * after this, "computeScroll" will be called repeatly until current scroller is
                               * finished.
                               */
            }
        });
    }

    /**
     * While a refresh runs, touches go straight to ListView, so the header cannot be pulled
     * further. Otherwise move events stretch the header at the top or the footer at the end. Any
     * action other than down or move ends the gesture and may trigger work. The event is always
     * passed on to ListView afterwards, so normal scrolling still happens.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean onTouchEvent;
        if (this.refreshing) {
            onTouchEvent = super.onTouchEvent(ev);
        } else {
            // Seeds the baseline when this is the first event seen since the last release.
            if (lastTouchY == -1) {
                lastTouchY = ev.getRawY();
            }

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float deltaY = ev.getRawY() - lastTouchY;
                    lastTouchY = ev.getRawY();
                    // Header branch: the top row is visible, and the header is already open or the
                    // finger moves down. The drag is damped by 1.8, so a 90 px finger move grows
                    // the header by 50 px.
                    if (pullRefreshEnabled && getFirstVisiblePosition() == 0 && (header.getVisibleHeight() > 0 || deltaY > 0)) {
                        // the first item is showing, header has shown or pull
                        // down.
                        final float touchSpeed = deltaY / 1.8f;
                        // Upward steps shrink the header; RListViewHeader clamps the result at 0.
                        this.header.setVisibleHeight(((int)touchSpeed) + this.header.getVisibleHeight());
                        // Past the content height the header shows its ready hint, and releasing
                        // in that state starts a refresh.
                        if (pullRefreshEnabled && !this.refreshing) { // update
                                                                      // header
                                                                      // text
                            if (this.header.getVisibleHeight() > headerContentHeight) {
                                this.header.setState(RListViewHeader.STATE_READY);
                            } else {
                                this.header.setState(RListViewHeader.STATE_NORMAL);
                            }
                        }
                        // Keeps the list pinned to its first row while the header grows, so
                        // ListView's own scrolling does not move the header away.
                        setSelection(0); // scroll to top each time
                        dispatchScrollChanged();
                    } else if (getLastVisiblePosition() == this.totalItemCount - 1
                            && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                        // last item, already pulled up or want to pull up.
                        final float touchSpeed = -deltaY / 1.8f;
                        // Footer branch: the last item is visible, and the footer is stretched or
                        // the finger moves up. The same damping applies, so a 90 px upward move
                        // adds 50 px of margin.
                        final int newBottomMargin = ((int) touchSpeed) + footer.getBottomMargin();
                        if (loadMoreEnabled && !this.loadingMore) {
                            // 50 px of margin is the pull-up distance that arms load-more; the
                            // release handling checks the same threshold again.
                            if (newBottomMargin > 50) {
                                // height enough to invoke load more.
                                footer.setState(RListViewFooter.STATE_READY);
                                this.loadMoreArmed = true;
                            } else {
                                footer.setState(RListViewFooter.STATE_NORMAL);
                                this.loadMoreArmed = false;
                            }
                        }
                        // RListViewFooter ignores negative values, so a downward step past zero
                        // leaves the last positive margin in place.
                        footer.setBottomMargin(newBottomMargin);
                    }
                    
                    // Direction is reported only while the header is closed; a step with deltaY of
                    // exactly 0 is reported as onPullUp.
                    if(pullListener != null && this.header.getVisibleHeight() == 0) {
                        if(deltaY > 0) {
                            pullListener.onPullDown();
                        } else {
                            pullListener.onPullUp();
                        }
                    }
                    break;
                default:
                    // At the top with no footer stretch, a header pulled past the content height
                    // starts a refresh at its current height. The header then always springs back
                    // to its resting height.
                    if (getFirstVisiblePosition() == 0 && footer.getBottomMargin() <= 0) {
                        if (!this.refreshing && pullRefreshEnabled && this.header.getVisibleHeight() > headerContentHeight) { // invoke
                            startRefresh(this.header.getVisibleHeight());
                        }
                        smoothScrollHeaderBack(); // scroll back.
                    } else if (getLastVisiblePosition() == this.totalItemCount - 1) { // last
                                                                                      // item
                        if (loadMoreEnabled && (footer.getBottomMargin() > 50) // invoke
                                                                               // load
                                                                               // more.
                                && !this.loadingMore && this.loadMoreArmed) {
                            // Needs both the current margin above 50 and the armed flag from the
                            // last move step.
                            loadMore();
                        }

                        int bottomMargin = footer.getBottomMargin();
                        if (bottomMargin > 0) {
                            // Makes the footer the scroll target; its margin animates from the
                            // current value to 0 over 400 ms.
                            footerScrolling = 1;
                            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
                            invalidate();
                        }
                    }
                    // Cleared so the first event of the next gesture re-seeds the baseline.
                    lastTouchY = -1;
                    break;
            }

            onTouchEvent = super.onTouchEvent(ev);
        }

        return onTouchEvent;
    }

    /**
     * advances the scroll-back animation of the header or the footer.
     */
    @Override
    public void computeScroll() {
        // scrolling is continuing.
        if (scroller.computeScrollOffset()) {
            // footerScrolling picks the view that receives the interpolated value: header height
            // for 0, footer bottom margin otherwise.
            if (this.footerScrolling == 0) {
                this.header.setVisibleHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }

            // scroll again.
            postInvalidate();
            dispatchScrollChanged();
        }
        super.computeScroll();
    }

    // the list itself is registered with the superclass; the user's listener is
    // kept here and forwarded to.
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        // Only stored here; super keeps this list as its listener, so onScroll can record
        // totalItemCount before forwarding.
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // onTouchEvent compares this with getLastVisiblePosition to tell when the last item is
        // visible.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * sets the refresh events listener.
     */
    public final void setRefreshListener(RefreshListener listener) {

        this.refreshListener = listener;
    }

    public final void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    /**
     * hides the footer content.
     */
    public final void hideFooter() {
        footer.hideContent();
    }

    /**
     * shows the footer content.
     */
    public final void showFooter() {
        footer.showContent();
    }


    /**
     * starts loading more data unless it is already loading or disabled.
     */
    public final void loadMore() {
        if (this.loadingMore || !loadMoreEnabled) {
            return; // prevent repeated invocation while loading
        }
        // Stays true until stopLoadMore; the footer shows its progress bar meanwhile.
        this.loadingMore = true;
        footer.setState(RListViewFooter.STATE_LOADING);
        if (this.refreshListener != null) {
            this.refreshListener.onLoadMore();
        }
    }

    /**
     * Opens the header to its content height, as if it had been pulled exactly that far.
     */
    public final void startRefreshNow() {
        startRefresh(headerContentHeight);
    }

    /**
     * A second call while refreshing does nothing. With pull refresh disabled, refreshing still
     * becomes true but no listener is called and the header stays closed; touches then go straight
     * to ListView until stopRefresh.
     */
    private void startRefresh(int height) {
        if (this.refreshing) {
            return;// prevent repeating invoking.
        }
        this.refreshing = true;

        if (pullRefreshEnabled) { // if pull refresh enabled, it will open
                                  // header
            this.header.setVisibleHeight(height);
            this.header.setState(RListViewHeader.STATE_REFRESHING);
            if (this.refreshListener != null) {
                this.refreshListener.onRefresh();
            }
        }
        // Scrolls to the top so the opened header is visible.
        setSelection(0);
        smoothScrollHeaderBack();
    }
    /**
     * ends refreshing and scrolls the header back.
     */
    public final void stopRefresh() {
        // update the header layout
        this.refreshing = false;
        // With refreshing now false, the spring-back target is 0 and the header closes.
        smoothScrollHeaderBack();
    }

    /**
     * Does nothing when no load is in flight, so extra calls leave the footer state untouched.
     */
    public final void stopLoadMore() {
        if (this.loadingMore) {
            this.loadingMore = false;
            footer.setState(RListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * The Scroller exists before any touch arrives. The header is added now, while adding the
     * footer waits for setAdapter. setLoadMoreEnabled must run after the footer is created because
     * it configures it.
     */
    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        super.setOnScrollListener(this); // user's listenr is held by
        // this.scrollListener
        header = new RListViewHeader(context);
        headerContent = (RelativeLayout) header.findViewById(R.id.rlistview_header_content);
        headerTime = (TextView) header.findViewById(R.id.rlistview_header_time);
        addHeaderView(header);

        // init footer view
        footer = new RListViewFooter(context);
        setLoadMoreEnabled(loadMoreEnabled);

        // init header height
        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Measured on the first global layout, after which the listener removes itself;
                // until then headerContentHeight is 0.
                headerContentHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * set footer's hint text
     */
    public final void setFooterHint(int resId) {
        footer.setHintText(resId);
    }
    /**
     * returns the refresh listener
     */
    public final RefreshListener getRefreshListener() {
        return refreshListener;
    }

    /**
     * whether the list is refreshing
     */
    public final boolean isRefreshing() {
        return this.refreshing;
    }
}
