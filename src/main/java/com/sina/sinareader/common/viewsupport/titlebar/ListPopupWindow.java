/*
 * Wraps a PopupWindow that drops a list of adapter items below an anchor view. The list
 * (PopupListView) is built on the first show() and thrown away by dismiss(), so the adapter,
 * listeners and hint view must be set before show() to take effect. The popup then repositions
 * itself: an adapter change re-runs show(), which updates the showing window in place, and an
 * invalidation dismisses it. A touch-down inside the popup schedules ReshowRunnable after 250 ms,
 * and a touch scroll runs it at once. It re-runs show() while the list holds more items than it
 * has child views.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sina.sinareader.R;
import com.sina.sinareader.common.util.ScreenUtils;

public class ListPopupWindow {

    private int xOffset;

    private int yOffset;

    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * When true, the window is no longer outside-touchable, and the list-width measuring in show()
     * is skipped.
     */
    private boolean anchorOverlap = false;

    /**
     * False by default, so show() shifts yOffset by the background's top padding.
     */
    private boolean ignoreBackgroundPadding;

    private boolean outsideTouchDisabled = false;

    private View anchorView;

    private ListAdapter adapter;

    private android.widget.AdapterView.OnItemClickListener itemClickListener;

    private android.widget.AdapterView.OnItemSelectedListener itemSelectedListener;

    private DataSetObserver dataSetObserver;

    private View hintView;

    private boolean modal;

    private PopupWindow popupWindow;

    private Runnable attachedShowRunnable;

    PopupListView listView;

    private Context context;

    /**
     * Integer.MAX_VALUE means ReshowRunnable never refuses a reshow because of the child count.
     */
    int maxChildCount = Integer.MAX_VALUE;

    /**
     * 0 equals POSITION_BEFORE, so a hint view goes above the list unless this changes.
     */
    private int hintPosition = 0;

    private final ReshowRunnable reshowRunnable = new ReshowRunnable();

    private final TouchListener touchListener = new TouchListener();

    private final ScrollListener scrollListener = new ScrollListener();

    private final RelayoutRunnable relayoutRunnable = new RelayoutRunnable();

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the popup must be
     * created on a thread with a Looper, normally the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Scratch rect that setWidth and show fill with the background drawable's padding; its values
     * are only valid right after such a call.
     */
    private Rect tempRect = new Rect();

    private ListPopupWindow(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // The popup starts with INPUT_METHOD_NEEDED. ReshowRunnable and setInputMethodNeeded both
        // switch it to INPUT_METHOD_NOT_NEEDED.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));
    }

    public ListPopupWindow(Context context, AttributeSet attrs) {
        this(context);
    }

    public ListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }

    public final void setAdapter(ListAdapter adapter) {
        // The observer is created once and moved between adapters. It is unregistered from the
        // previous adapter so that adapter no longer re-shows or dismisses this popup. A null
        // adapter just detaches it.
        if (dataSetObserver == null) {
            dataSetObserver = new AdapterObserver();
        } else if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        if (listView != null) {
            listView.setAdapter(this.adapter);
        }
    }

    public final void setModal() {
        modal = true;
        // Making the PopupWindow focusable lets it take key input. show() also builds the list
        // with touchModal set to the opposite of modal.
        popupWindow.setFocusable(true);
    }

    public final View getAnchorView() {
        return anchorView;
    }

    public final void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public final void setWidth(int width) {
        Drawable bg = popupWindow.getBackground();
        if (bg != null) {
            bg.getPadding(tempRect);
            // The horizontal background padding is added on top of the content width. For example,
            // padding of 8 px on the left and 8 px on the right turns 200 into 216.
            this.width = tempRect.left + tempRect.right + width;
        } else {
            this.width = width;
        }
    }

    public final void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public final void show() {
        // A null list means this is the first show since creation or since dismiss(), so the
        // content is built from scratch.
        if (listView == null) {

            attachedShowRunnable = new Runnable() {

                @Override
                public void run() {
                    View anchor = getAnchorView();
                    if (anchor != null && anchor.getWindowToken() != null) {
                        show();
                    }
                }

            };

            final Context context = this.context;

            listView = new PopupListView(context, !modal);
            listView.setSelector(R.drawable.selector_item_background);
            listView.setBackgroundResource(R.drawable.bg_title_bar);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setFocusable(true);
            listView.setFocusableInTouchMode(true);
            listView.setDivider(context.getResources().getDrawable(R.drawable.bitmap_lotted_line_horizontal_repeat));
            listView.setDividerHeight(1);
            // The first real selection clears pendingLayout, so the list stops reporting touch
            // mode. A selection listener set by the caller replaces this one just below.
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != -1) {
                        PopupListView listView = ListPopupWindow.this.listView;
                        if (listView != null) {
                            listView.pendingLayout = false;
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            listView.setOnScrollListener(scrollListener);

            if (itemSelectedListener != null) {
                listView.setOnItemSelectedListener(itemSelectedListener);
            }

            View contentView = listView;
            View hintView = this.hintView;
            if (hintView != null) {
                LinearLayout hintContainer = new LinearLayout(context);
                hintContainer.setOrientation(LinearLayout.VERTICAL);

                // Height 0 with weight 1 makes the list take whatever height the hint view leaves
                // in the vertical container.
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);
                switch (hintPosition) {
                case POSITION_BEFORE:
                    hintContainer.addView(hintView);
                    hintContainer.addView(contentView, hintParams);
                    break;
                case POSITION_AFTER:
                    hintContainer.addView(contentView, hintParams);
                    hintContainer.addView(hintView);
                    break;
                default:
                    Log.e("ListPopupWindow", "Invalid hint position " + hintPosition);
                    break;
                }

                hintView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                LinearLayout.LayoutParams hintLp = (LinearLayout.LayoutParams) hintView.getLayoutParams();
                int hintHeight = hintView.getMeasuredHeight() + hintLp.topMargin + hintLp.bottomMargin;

                contentView = hintContainer;
            }
            popupWindow.setContentView(contentView);
        } else {
            View view = popupWindow.getContentView();
            View hintView = this.hintView;
            if (hintView != null) {
                LinearLayout.LayoutParams hintLp = (LinearLayout.LayoutParams) hintView.getLayoutParams();
                int hintHeight = hintView.getMeasuredHeight() + hintLp.topMargin + hintLp.bottomMargin;
            }
        }

        Drawable background = popupWindow.getBackground();
        if (background != null) {
            background.getPadding(tempRect);
            int paddingTop = tempRect.top;
            int paddingBottom = tempRect.bottom;

            // 如果没有忽略背景间空白填补尺寸则设置y轴偏移量补偿背景间空白尺寸
            if (!ignoreBackgroundPadding) {
                // Shifting up by the top padding lines the visible list edge up with the anchor's
                // bottom. For example, a top padding of 6 px gives yOffset = -6. The value is set
                // again on every show(), so an earlier yOffset does not last.
                yOffset = -tempRect.top;
            }
        } else {
            tempRect.setEmpty();
        }

        // 获取窗口输入法模式
        int inputMethodMode = popupWindow.getInputMethodMode();

        // 获取窗口支持的最大尺寸
        int maxHeight = popupWindow.getMaxAvailableHeight(anchorView, yOffset);

        // 使用父容器获取子列表宽度测量值
        if (!anchorOverlap && height != ViewGroup.LayoutParams.FILL_PARENT) {
            int listWidthSpec = View.MeasureSpec.UNSPECIFIED;
            if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // 使用父容器间空白大小设置子视图大小
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int wrapWidth = screenWidth - (tempRect.left + tempRect.right);
                listWidthSpec = View.MeasureSpec.makeMeasureSpec(wrapWidth, View.MeasureSpec.AT_MOST);
            } else if (width == ViewGroup.LayoutParams.FILL_PARENT) {
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int fillWidth = screenWidth - (tempRect.left + tempRect.right);
                listWidthSpec = View.MeasureSpec.makeMeasureSpec(fillWidth, View.MeasureSpec.EXACTLY);
            } else {
                listWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            }

            int count = listView.getAdapter().getCount();

        }

        boolean needInputMethod = isInputMethodNeeded();

        // A showing window is updated in place at 210 dp wide with wrapped height, which is how
        // adapter changes and reshows resize it.
        if (popupWindow.isShowing()) {
            int popupWidth = ScreenUtils.dipToPx(context, 210.0F);
            popupWindow.setOutsideTouchable(!outsideTouchDisabled && !anchorOverlap);
            popupWindow.update(anchorView, xOffset, yOffset, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {

            int widthMode;
            if (width == ViewGroup.LayoutParams.FILL_PARENT) {
                // In setWindowLayoutMode, FILL_PARENT stretches the window, while 0 makes it use
                // the explicit size set by setWidth/setHeight on the line before.
                widthMode = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                popupWindow.setWidth(ScreenUtils.dipToPx(context, 210.0F));
                widthMode = 0;
            }

            int heightMode;
            if (height == ViewGroup.LayoutParams.FILL_PARENT) {
                heightMode = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                heightMode = 0;
            }

            popupWindow.setWindowLayoutMode(widthMode, heightMode);
            // Clipping keeps the dropdown inside the screen when the anchor is near an edge.
            popupWindow.setClippingEnabled(true);
            popupWindow.setOutsideTouchable(!outsideTouchDisabled && !anchorOverlap);
            popupWindow.setTouchInterceptor(touchListener);
            popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
            // A position of -1 clears any selection left from an earlier show.
            listView.setSelection(-1);
            if (!modal || listView.isInTouchMode()) {
                // Marks the list for a layout in touch mode, so no item appears selected when it
                // first draws.
                relayoutList();
            }

            if (!modal) {
                // Posted so a second touch-mode layout runs after the window has been attached and
                // measured.
                handler.post(relayoutRunnable);
            }

        }

    }

    public final void dismiss() {
        popupWindow.dismiss();

        if (hintView != null) {
            // A View can have only one parent, so the hint view is removed from its container
            // here. Without this, the next show() could not add it to a new container.
            ViewParent parent = hintView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(hintView);
            }
        }

        popupWindow.setContentView(null);
        // Clearing the list makes the next show() rebuild the content and pick up the current
        // adapter and listeners.
        listView = null;
        handler.removeCallbacks(reshowRunnable);
    }

    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public final void setInputMethodNeeded() {
        // Sets INPUT_METHOD_NOT_NEEDED, after which isInputMethodNeeded() returns true.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    public final void relayoutList() {
        PopupListView listView = this.listView;
        if (listView != null) {
            // pendingLayout is set before requestLayout so the coming layout pass sees
            // isInTouchMode() as true when touchModal is set.
            listView.pendingLayout = true;
            listView.requestLayout();
        }
    }

    public final boolean isShowing() {
        return popupWindow.isShowing();
    }

    public final boolean isInputMethodNeeded() {
        return popupWindow.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }

    private final class AdapterObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Re-running show() on a visible popup only updates its size and position. A hidden
            // popup stays hidden.
            if (isShowing()) {
                show();
            }
        }

        @Override
        public void onInvalidated() {
            dismiss();
        }

    }

    static final class PopupListView extends ListView {

        private boolean touchModal;

        boolean pendingLayout;

        public PopupListView(Context context, boolean touchModal) {
            super(context, null, 0);
            this.touchModal = touchModal;
            setCacheColorHint(0);
        }

        @Override
        public final boolean isInTouchMode() {
            // With touchModal, the list reports touch mode while a relayout is pending, even if
            // the device is not in touch mode.
            return touchModal && pendingLayout || super.isInTouchMode();
        }

        @Override
        public final boolean hasWindowFocus() {
            // A touch-modal list reports window focus and its own focus as held whatever the real
            // focus is, so its selection and key handling work as if focused.
            return touchModal || super.hasWindowFocus();
        }

        @Override
        public final boolean isFocused() {
            return touchModal || super.isFocused();
        }

        @Override
        public final boolean hasFocus() {
            return touchModal || super.hasFocus();
        }
    }

    private static final int POSITION_BEFORE = 0;

    private static final int POSITION_AFTER = 1;

    private final class ReshowRunnable implements Runnable {

        public void run() {
            // Reshows only while some items are not laid out as children. For example, 12 adapter
            // items with 8 child views pass. The default maxChildCount puts no limit on the child
            // count.
            if (listView != null && listView.getCount() > listView.getChildCount() && listView.getChildCount() <= maxChildCount) {
                // Sets INPUT_METHOD_NOT_NEEDED before show(), so isInputMethodNeeded() then
                // reports true.
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                show();
            }

        }
    }

    private final class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // The coordinates are relative to the popup, so the bounds check means a touch-down
            // inside the window.
            if (action == MotionEvent.ACTION_DOWN && popupWindow != null && popupWindow.isShowing() && x >= 0 && x < popupWindow.getWidth()
                    && y >= 0 && y < popupWindow.getHeight()) {
                handler.postDelayed(reshowRunnable, 250);
            } else if (action == MotionEvent.ACTION_UP) {
                // Releasing within 250 ms cancels the delayed reshow, so a quick tap does not
                // reshow the popup.
                handler.removeCallbacks(reshowRunnable);
            }
            
            // Returning false leaves the event to the popup's normal touch handling.
            return false;
        }

    }

    private final class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A drag starting on the list reshows at once instead of waiting for the delayed one,
            // but only while isInputMethodNeeded() is false and content exists.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && !isInputMethodNeeded()
                    && popupWindow.getContentView() != null) {
                handler.removeCallbacks(reshowRunnable);
                reshowRunnable.run();
            }
        }

    }

    public final ListView getListView() {
        // Null before the first show() and after dismiss().
        return listView;
    }

    private final class RelayoutRunnable implements Runnable {
        public void run() {
            relayoutList();
        }
    }

}
