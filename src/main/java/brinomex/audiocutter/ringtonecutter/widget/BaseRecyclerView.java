/*
 * Keeps an empty-state view and this list from showing together. The observer on the current
 * adapter, setAdapter and setEmptyView all lead to updateEmptyView. It shows the empty view and
 * hides the list when there is no adapter or the adapter has zero items, and does the reverse
 * otherwise. Nothing is toggled until setEmptyView has supplied a view.
 */
package brinomex.audiocutter.ringtonecutter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows the given empty view, with the given text, while it has no adapter or
 * its adapter is empty.
 */
public class BaseRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Registered on whichever adapter is current; inserts, removals and full changes can alter the
     * item count, so each one rechecks the empty state.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The empty view must be a TextView or the cast throws; the state is applied at once, so an
     * adapter set earlier takes effect right away.
     */
    public void setEmptyView(Context context, View emptyView, String text) {
        this.emptyView = emptyView;
        ((TextView) emptyView).setText(text);
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
