/*
 * Adds load-more to SwipeRefreshLayout. After inflation it finds its ListView child and listens to
 * its scrolling. When scrolling stops with the last row visible, it shows a 加载中... footer and
 * calls OnLoadListener. The owner must call setLoading(false) when the page arrives, or no further
 * load will trigger.
 */
package com.fenrimex.team.runingman.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新，列表滑到最后一条时上拉加载更多
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private ListView listView;
    private TextView footer;
    private OnLoadListener onLoadListener;
    /**
     * True from a load trigger until setLoading(false); it blocks repeat triggers and tracks
     * whether the footer is attached.
     */
    private boolean loading;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If there are several ListView children, only the last is kept. With none, listView stays
        // null, and setLoading needs one.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ListView) {
                listView = (ListView) child;
                listView.setOnScrollListener(this);
                footer = new TextView(getContext());
                footer.setText("加载中...");
                footer.setPadding(0, 30, 0, 30);
            }
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoading(boolean loading) {
        // Ignores repeated values so the footer is never added twice or removed when absent.
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        if (loading) {
            // Added with no data and not selectable, so tapping it does nothing.
            listView.addFooterView(footer, null, false);
        } else {
            listView.removeFooterView(footer);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when the list is idle, not already loading, a listener is set, the list is
        // non-empty and its last row is visible; for example, with 10 rows, position 9 must be
        // visible.
        if (scrollState == SCROLL_STATE_IDLE && !loading && onLoadListener != null
                && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
            // The flag is set before the callback, so a setLoading(false) made synchronously
            // inside onLoad takes effect.
            setLoading(true);
            onLoadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
