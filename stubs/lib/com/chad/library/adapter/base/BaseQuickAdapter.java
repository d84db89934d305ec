// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter: a RecyclerView adapter over a
// list (the caller's own list, read live) that inflates one row layout and binds rows in convert.
// Load-more: once a listener is set, binding the last row asks it for more (posted after the
// layout pass), one request at a time; loadMoreComplete/End/Fail end the request. End stops further
// requests until a later Complete; Fail allows a retry the next time the last row is bound. After
// disableLoadMoreIfNotFullPage, no request is made while all rows fit in the list.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private final int layoutResId;
    private final List<T> data;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loading;
    private boolean loadMoreEnd;
    private boolean onlyIfFullPage;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        return (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
        if (position == data.size() - 1) {
            requestLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
    }

    public void disableLoadMoreIfNotFullPage(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        onlyIfFullPage = true;
    }

    private void requestLoadMore() {
        if (loadMoreListener == null || recyclerView == null || loading || loadMoreEnd) {
            return;
        }
        loading = true;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (onlyIfFullPage && !recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1)) {
                    loading = false;
                    return;
                }
                loadMoreListener.onLoadMoreRequested();
            }
        });
    }

    public void loadMoreComplete() {
        loading = false;
        loadMoreEnd = false;
        notifyDataSetChanged();
    }

    public void loadMoreEnd() {
        loading = false;
        loadMoreEnd = true;
        notifyDataSetChanged();
    }

    public void loadMoreFail() {
        loading = false;
    }
}
