/*
 * Caches each view it looks up by id in a SparseArray on the holder, so a recycled holder searches
 * its item view once per id however often it is rebound. Every setter returns the holder so a bind
 * can chain calls, and each setter goes through get. The typed setters cast the result at the call
 * site, so an id whose view is not a TextView or ImageView throws a ClassCastException there.
 */
package com.norvidor.ble.fastcon.light.view.recyclerview.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder that finds views by id once and offers short setters for them.
 */
public class EBaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public EBaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V get(int id) {
        View view = mViews.get(id);
        // An id that is missing from the row yields null, which is stored but still reads back as
        // null, so that lookup repeats on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (V) view;
    }

    public EBaseViewHolder setText(int id, CharSequence text) {
        TextView tv = get(id);
        tv.setText(text);
        return this;
    }

    public EBaseViewHolder setText(int id, int strRes) {
        TextView tv = get(id);
        tv.setText(strRes);
        return this;
    }

    /** Relative compound drawables; 0 leaves a side empty. */
    public EBaseViewHolder setTextViewDrawable(int id, int start, int top, int end, int bottom) {
        TextView tv = get(id);
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        return this;
    }

    public EBaseViewHolder setTextColorRes(int id, int colorRes) {
        TextView tv = get(id);
        // Context.getColor resolves the colour against the row's context and theme, and it needs
        // API 23 or later.
        tv.setTextColor(itemView.getContext().getColor(colorRes));
        return this;
    }

    public EBaseViewHolder setImageResource(int id, int res) {
        ImageView iv = get(id);
        iv.setImageResource(res);
        return this;
    }

    public EBaseViewHolder setBackgroundRes(int id, int res) {
        get(id).setBackgroundResource(res);
        return this;
    }

    public EBaseViewHolder setBackgroundColor(int id, int color) {
        get(id).setBackgroundColor(color);
        return this;
    }

    /** true: VISIBLE, false: GONE. */
    public EBaseViewHolder setVisible(int id, boolean visible) {
        get(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public EBaseViewHolder setOnClickListener(int id, View.OnClickListener listener) {
        get(id).setOnClickListener(listener);
        return this;
    }
}
