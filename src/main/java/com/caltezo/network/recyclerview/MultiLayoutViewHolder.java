package com.caltezo.network.recyclerview;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * Row holder that caches its view lookups and sets texts and images by view id.
 */
public class MultiLayoutViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public MultiLayoutViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    /** A null text shows as empty. */
    public MultiLayoutViewHolder setViewText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text == null ? "" : text);
        return this;
    }

    /** Loads url with Glide; placeholderResId shows while loading and when it fails. */
    public MultiLayoutViewHolder setImageUrl(int viewId, String url, int placeholderResId) {
        ImageView view = getView(viewId);
        Glide.with(view).load(url).placeholder(placeholderResId).error(placeholderResId).into(view);
        return this;
    }
}
