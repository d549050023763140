package com.caltezo.network.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for a list of one row layout. It shows the caller's own list object, so callers change
 * that list and call notifyDataSetChanged(). Rows are inflated with the RecyclerView's context.
 */
public abstract class MultiLayoutRecyclerAdapter<T> extends RecyclerView.Adapter<MultiLayoutViewHolder> {
    private final int layoutId;
    private final List<T> mData;
    private AdapterItemClickListener<Object> mAdapterItemClickListener;

    public MultiLayoutRecyclerAdapter(int layoutId, Context context, List<T> data) {
        this.layoutId = layoutId;
        this.mData = data;
    }

    public abstract void onBindBodyView(MultiLayoutViewHolder holder, T data, int realPosition);

    public interface AdapterItemClickListener<T> {
        void adapterItemClick(T data, int position);
    }

    /** A row tap hands on the row's item and its index in the list. */
    public void setmAdapterItemClickListener(AdapterItemClickListener<Object> listener) {
        mAdapterItemClickListener = listener;
    }

    @Override
    public MultiLayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MultiLayoutViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(MultiLayoutViewHolder holder, final int position) {
        // Set first, so a click handler that onBindBodyView puts on the row itself wins.
        holder.itemView.setOnClickListener(v -> {
            if (mAdapterItemClickListener != null) {
                mAdapterItemClickListener.adapterItemClick(mData.get(position), position);
            }
        });
        onBindBodyView(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
