/*
 * Builds a focusable drop-down popup holding a RecyclerView of text rows, with a fixed width from
 * resources and a height that fits its content. Each row tap first dismisses the popup, then
 * passes the position and view type to onRowClick, which subclasses override to claim some rows
 * before the caller's listener sees the rest. Subclasses choose where it appears by overriding
 * show or by calling showCentered.
 */
package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.List;

/**
 * Common part of the drop-down popups: a list of text rows (optional start icons); a tap closes
 * the popup and goes to onRowClick, which reports the position to the listener.
 */
abstract class EListPopup extends PopupWindow {
    protected final Activity                             mActivity;
    private final   EBaseRecyclerAdapter.OnClickListener mListener;

    EListPopup(Activity activity, final List<String> names, final int[] icons,
               EBaseRecyclerAdapter.OnClickListener listener) {
        // The last argument makes the popup focusable, so it takes touch and key input while it is
        // shown.
        super(LayoutInflater.from(activity).inflate(R.layout.view_popup_list, null),
                activity.getResources().getDimensionPixelSize(R.dimen.view_popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        mListener = listener;
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EBaseRecyclerAdapter<String> adapter = new EBaseRecyclerAdapter<String>(names, R.layout.item_popup_text) {
            @Override
            public void onBindViewHolder(EBaseViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.setText(R.id.tv_name, getItem(position));
                // When icons are given they need at least one entry per name; a 0 entry leaves
                // that row without an icon.
                holder.setTextViewDrawable(R.id.tv_name, icons == null ? 0 : icons[position], 0, 0, 0);
            }
        };
        adapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // Dismissing before the callback means a handler that opens another screen or
                // popup starts with this one already closed.
                dismiss();
                onRowClick(position, viewType);
            }
        });
        RecyclerView rv = getContentView().findViewById(R.id.rv_content);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
    }

    protected void onRowClick(int position, int viewType) {
        if (mListener != null) {
            mListener.onClick(position, viewType);
        }
    }

    /** Drops down below the anchor, at its start. */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    /** Drops down below the anchor, centred on it. */
    protected void showCentered(View anchor) {
        // Example: a 300 px anchor and a 200 px popup give an x offset of 50, lining up their
        // centres; a popup wider than the anchor gets a negative offset.
        showAsDropDown(anchor, (anchor.getWidth() - getWidth()) / 2, 0);
    }
}
