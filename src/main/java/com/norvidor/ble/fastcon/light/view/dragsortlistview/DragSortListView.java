package com.norvidor.ble.fastcon.light.view.dragsortlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvidor.ble.fastcon.light.R;

/**
 * ListView whose rows are dragged by a handle view (attribute drag_handle_id) to a new position.
 * On release the DropListener gets the start and end positions; the caller moves the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private int          mDragHandleId;
    private DropListener mDropListener;

    private boolean      mDragging  = false;
    private int          mFrom      = INVALID_POSITION;
    private int          mDownY;
    private View         mDragView;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
            mDragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
            a.recycle();
        }
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDropListener != null && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragView != null) {
                    mDragView.setTranslationY(y - mDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = mFrom;
                int to = positionAt(y);
                cancelDrag();
                if (to != INVALID_POSITION && mDropListener != null) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A drag starts only when the press lands on the row's visible handle.
     */
    private boolean startDrag(MotionEvent ev) {
        if (mDragHandleId == 0) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(pos - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // Handle rect in list coordinates, walking up to the row.
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        rect.offset(row.getLeft(), row.getTop());
        if (!rect.contains(x, y)) {
            return false;
        }
        mDragging = true;
        mFrom = pos;
        mDownY = y;
        mDragView = row;
        return true;
    }

    /**
     * Row under y; above the first row gives 0 and below the last gives the last position.
     */
    private int positionAt(int y) {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y < child.getBottom()) {
                return Math.max(0, Math.min(count - 1, getFirstVisiblePosition() + i));
            }
        }
        return count - 1;
    }

    public void cancelDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
        }
        mDragView = null;
        mDragging = false;
        mFrom = INVALID_POSITION;
    }

    /**
     * Moves the checked states along with a row moved from one position to another.
     */
    public void moveCheckState(int from, int to) {
        if (getChoiceMode() == CHOICE_MODE_NONE || from == to) {
            return;
        }
        SparseBooleanArray states = getCheckedItemPositions();
        if (states == null) {
            return;
        }
        boolean moved = states.get(from);
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            setItemChecked(i, states.get(i + step));
        }
        setItemChecked(to, moved);
    }

    /**
     * The data behind the adapter was changed in place; tells the adapter so the rows follow.
     */
    @Override
    public void deferNotifyDataSetChanged() {
        super.deferNotifyDataSetChanged();
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Sets the height to fit every row, so the list can sit inside a ScrollView.
     */
    public void setHeightByChildrenCnt() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, this);
            ViewGroup.LayoutParams lp = item.getLayoutParams();
            // A row with a fixed height gets it, as the list itself would give it.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            item.measure(widthSpec, heightSpec);
            total += item.getMeasuredHeight();
        }
        total += getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        total += getPaddingTop() + getPaddingBottom();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = total;
            setLayoutParams(params);
        }
    }
}
