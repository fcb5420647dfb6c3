package com.norvidor.ble.fastcon.light.view.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Adapter over a caller's list (kept by reference) with one row layout, row clicks and a
 * selection by position: single mode keeps at most one row, multi mode toggles rows.
 */
public class EBaseRecyclerAdapter<T> extends RecyclerView.Adapter<EBaseViewHolder> {

    public interface OnClickListener {
        /** position of the row; second value is the row's view type. */
        void onClick(int position, int viewType);
    }

    public interface OnSelectionChangeListener {
        boolean onChange();
    }

    protected List<T> mBeans;
    private final int mLayoutId;
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    private boolean mSingleSelectMode;
    private boolean mAutoSelect;
    private OnClickListener mOnClickListener;
    private OnSelectionChangeListener mOnSelectionChangeListener;

    public EBaseRecyclerAdapter(List<T> beans, @LayoutRes int layoutId) {
        mBeans = beans;
        mLayoutId = layoutId;
    }

    /** Layout for a view type; the constructor's layout unless overridden. */
    protected int layoutId(int viewType) {
        return mLayoutId;
    }

    @NonNull
    @Override
    public EBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId(viewType), parent, false);
        final EBaseViewHolder holder = new EBaseViewHolder(view);
        // One debounced listener per row view, so a rebind between two taps does not reset it.
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    // Rows are marked unknown between notifyDataSetChanged and the next layout.
                    pos = holder.getLayoutPosition();
                }
                if (pos == RecyclerView.NO_POSITION || pos >= getItemCount()) {
                    return;
                }
                if (mAutoSelect) {
                    selectPosition(pos);
                }
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(pos, getItemViewType(pos));
                }
            }
        });
        return holder;
    }

    /** Subclasses bind their row here after calling super. */
    @Override
    public void onBindViewHolder(@NonNull EBaseViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mBeans == null ? 0 : mBeans.size();
    }

    public T getItem(int position) {
        return mBeans.get(position);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        mOnSelectionChangeListener = listener;
    }

    /** A tap on a row selects it (single mode) or toggles it (multi mode). */
    public void setAutoSelect(boolean autoSelect) {
        mAutoSelect = autoSelect;
    }

    public void setSingleSelectMode(boolean single) {
        mSingleSelectMode = single;
        if (single && mSelected.size() > 1) {
            Integer first = mSelected.first();
            mSelected.clear();
            mSelected.add(first);
        }
    }

    /** Single mode: this row becomes the only selection. Multi mode: toggles this row. */
    public void selectPosition(int position) {
        if (mSingleSelectMode) {
            mSelected.clear();
            mSelected.add(position);
        } else if (!mSelected.remove(position)) {
            mSelected.add(position);
        }
        onSelectionChanged();
    }

    public void selectAll(boolean select) {
        mSelected.clear();
        if (select) {
            int count = mSingleSelectMode ? Math.min(1, getItemCount()) : getItemCount();
            for (int i = 0; i < count; i++) {
                mSelected.add(i);
            }
        }
        onSelectionChanged();
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    /** Selected items in list order (an ArrayList). */
    public List<T> getSelection() {
        ArrayList<T> list = new ArrayList<>();
        for (int index : getSelectionIndex()) {
            list.add(mBeans.get(index));
        }
        return list;
    }

    /** Selected positions that are still inside the list, ascending. */
    public List<Integer> getSelectionIndex() {
        List<Integer> list = new ArrayList<>();
        for (int index : mSelected) {
            if (index < getItemCount()) {
                list.add(index);
            }
        }
        return list;
    }

    private void onSelectionChanged() {
        notifyDataSetChanged();
        if (mOnSelectionChangeListener != null) {
            mOnSelectionChangeListener.onChange();
        }
    }
}
