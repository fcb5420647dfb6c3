/*
 * Turns the angle of a draggable thumb on a hue ring into a fully saturated, full-brightness
 * colour. Touches, the rotate buttons and the public setter all go through setAngle, which
 * normalises the angle into [0, 360) and redraws. fireChange then reports the angle and the colour
 * to the single listener, angle first. onDraw and onTouchEvent both size the ring from the view's
 * current size, so the touch band stays in step with what is drawn.
 */
package com.norvidor.ble.fastcon.light.view.ringcolorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour ring: the hue follows the angle of the thumb (0° = red at the right, clockwise).
 * Dragging reports colours with marking false (slow-change lights only) and the final colour
 * with marking true; the rotate buttons and setAngle(.., true) report with marking true.
 */
public class RingColorView extends View {

    public interface OnMultiChangeListener {
        void colorChanged(int color, boolean marking);

        void onAngle(float angle);
    }

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMultiChangeListener mListener;
    /**
     * True by default, so drag steps are reported unless a caller turns this off.
     */
    private boolean mSlowChange = true;
    private float mAngle = 0f;
    /**
     * Set on ACTION_DOWN only when the touch lands near the ring; later events of that gesture
     * move the thumb only while it is set.
     */
    private boolean mDragging = false;

    public RingColorView(Context context) {
        this(context, null);
    }

    public RingColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setStyle(Paint.Style.FILL);
    }

    public void setSlowChange(boolean slowChange) {
        mSlowChange = slowChange;
    }

    public void setOnMultiChangeListener(OnMultiChangeListener listener) {
        mListener = listener;
    }

    private int getColor() {
        return Color.HSVToColor(new float[]{mAngle, 1f, 1f});
    }

    public void setAngle(float angle, boolean fire) {
        // Java's % keeps the sign of the dividend, hence the second add-and-modulo: -1 becomes 359
        // and 725 becomes 5.
        mAngle = ((angle % 360f) + 360f) % 360f;
        invalidate();
        if (fire) {
            fireChange(true);
        }
    }

    /** One degree back (left) or forward (right), reported as a final colour. */
    public void rotateOneDegree(boolean left) {
        setAngle(mAngle + (left ? -1f : 1f), true);
    }

    private void fireChange(boolean marking) {
        if (mListener != null) {
            mListener.onAngle(mAngle);
            mListener.colorChanged(getColor(), marking);
        }
    }

    private float ringWidth() {
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    private float radius() {
        // Centre line of the stroke, inset by half its width so the outer edge meets the shorter
        // side: 400 x 400 gives width 50 and radius 175, a drawn band from 150 to 200.
        return Math.min(getWidth(), getHeight()) / 2f - ringWidth() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        // A view with zero size gives a non-positive radius, so nothing is drawn.
        if (r <= 0) {
            return;
        }
        mRingPaint.setStrokeWidth(ringWidth());
        // SweepGradient starts at 3 o'clock and, with y growing downward, runs clockwise, so its
        // stops every 60 degrees match the HSV hue at mAngle.
        mRingPaint.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        canvas.drawCircle(cx, cy, r, mRingPaint);
        double rad = Math.toRadians(mAngle);
        float tx = cx + (float) (r * Math.cos(rad));
        float ty = cy + (float) (r * Math.sin(rad));
        mThumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(tx, ty, ringWidth() * 0.7f, mThumbPaint);
        // The centre circle below reuses this paint, so it must hold the current colour before
        // both draws.
        mThumbPaint.setColor(getColor());
        canvas.drawCircle(tx, ty, ringWidth() * 0.5f, mThumbPaint);
        // Centre shows the current colour.
        canvas.drawCircle(cx, cy, r / 2f, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring band starts a drag.
                double dist = Math.hypot(dx, dy);
                // Accepts up to one full ring width either side of the centre line, twice the
                // drawn band: with radius 175 and width 50, distances 125 to 225 start a drag.
                mDragging = Math.abs(dist - radius()) <= ringWidth();
                if (!mDragging) {
                    // Returning false on DOWN means the rest of this gesture is not delivered to
                    // this view.
                    return false;
                }
                // The thumb jumps to the touch at once, but nothing is reported until a move or
                // the release.
                setAngle((float) Math.toDegrees(Math.atan2(dy, dx)), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    setAngle((float) Math.toDegrees(Math.atan2(dy, dx)), false);
                    if (mSlowChange) {
                        // Non-final updates go out only in slow-change mode; otherwise the
                        // listener hears nothing until ACTION_UP.
                        fireChange(false);
                    }
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    setAngle((float) Math.toDegrees(Math.atan2(dy, dx)), true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the last angle but reports no final colour.
                mDragging = false;
                return true;
            default:
                return mDragging;
        }
    }
}
