package com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Gaps (and, with a colour, divider lines) between list or grid rows.
 */
public class EDividerUtil {

    /**
     * @param showLast  gap after the last row too
     * @param color     line colour in the gap; 0 draws nothing
     * @param sizePx    gap below each row
     * @param lineStartDp line indent from the left, in dp
     * @param leftDp    gap left of each item, in dp
     * @param rightDp   gap right of each item, in dp
     */
    public static RecyclerView.ItemDecoration getDefault(Context context, List<?> data, boolean showLast, int color,
                                                         int sizePx, int lineStartDp, int leftDp, int rightDp) {
        return getDefault(context, data, showLast, false, color, sizePx, lineStartDp, leftDp, rightDp);
    }

    /** As above; showFirst also puts a gap above the first row. */
    public static RecyclerView.ItemDecoration getDefault(Context context, List<?> data, boolean showLast, boolean showFirst,
                                                         int color, int sizePx, int lineStartDp, int leftDp, int rightDp) {
        float d = context.getResources().getDisplayMetrics().density;
        return new Divider(data, showLast, showFirst, color, sizePx, (int) (lineStartDp * d), (int) (leftDp * d), (int) (rightDp * d));
    }

    /** Equal spacing around the cells of a grid with spanCount columns (sizes in px). */
    public static RecyclerView.ItemDecoration getGrid(Context context, int spanCount, List<?> data, int color,
                                                      int spacingPx, int leftPx, int rightPx) {
        return new GridSpace(spanCount, spacingPx, leftPx, rightPx);
    }

    private static class Divider extends RecyclerView.ItemDecoration {
        private final List<?> mData;
        private final boolean mShowLast, mShowFirst;
        private final int mSize, mLineStart, mLeft, mRight;
        private final Paint mPaint = new Paint();
        private final boolean mDraw;

        Divider(List<?> data, boolean showLast, boolean showFirst, int color, int size, int lineStart, int left, int right) {
            mData = data;
            mShowLast = showLast;
            mShowFirst = showFirst;
            mSize = size;
            mLineStart = lineStart;
            mLeft = left;
            mRight = right;
            mDraw = color != 0;
            mPaint.setColor(color);
        }

        private int spans(RecyclerView parent) {
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        }

        private boolean inLastRow(int pos, int spans) {
            int count = mData == null ? 0 : mData.size();
            return pos >= count - ((count - 1) % spans + 1);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            int spans = spans(parent);
            int bottom = (!mShowLast && inLastRow(pos, spans)) ? 0 : mSize;
            int top = (mShowFirst && pos < spans) ? mSize : 0;
            outRect.set(mLeft, top, mRight, bottom);
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (!mDraw) {
                return;
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int pos = parent.getChildAdapterPosition(child);
                if (pos == RecyclerView.NO_POSITION || (!mShowLast && inLastRow(pos, spans(parent)))) {
                    continue;
                }
                c.drawRect(child.getLeft() + mLineStart, child.getBottom(), child.getRight(), child.getBottom() + mSize, mPaint);
            }
        }
    }

    private static class GridSpace extends RecyclerView.ItemDecoration {
        private final int mSpans, mSpacing, mLeft, mRight;

        GridSpace(int spans, int spacing, int left, int right) {
            mSpans = spans;
            mSpacing = spacing;
            mLeft = left;
            mRight = right;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            int column = pos % mSpans;
            // Each cell takes its share of the inner gaps so columns stay equally wide.
            outRect.left = column * mSpacing / mSpans + (column == 0 ? mLeft : 0);
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpans + (column == mSpans - 1 ? mRight : 0);
            outRect.bottom = mSpacing;
        }
    }
}
