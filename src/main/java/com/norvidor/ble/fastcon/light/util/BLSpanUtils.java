/*
 * Builds a SpannableStringBuilder by chained appends, where each style call covers only the text
 * appended by the last append. Styles stack, so bold then underline applies both to that piece.
 */
package com.norvidor.ble.fastcon.light.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/** Builds styled text; each setter styles the text appended last. */
public class BLSpanUtils {

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * Start of the last appended piece; it is 0 before any append.
     */
    private int mStart;

    public BLSpanUtils append(CharSequence text) {
        // Moves the start mark, so earlier pieces keep their styles and later setters touch only
        // this text.
        mStart = mBuilder.length();
        mBuilder.append(text);
        return this;
    }

    public BLSpanUtils appendSpace(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        // A count of 0 or less appends an empty piece, so a following setter spans nothing.
        return append(sb);
    }

    public BLSpanUtils setUnderline() {
        return span(new UnderlineSpan());
    }

    public BLSpanUtils setBold() {
        return span(new StyleSpan(Typeface.BOLD));
    }

    public BLSpanUtils setForegroundColor(int color) {
        return span(new ForegroundColorSpan(color));
    }

    public BLSpanUtils setClickSpan(ClickableSpan span) {
        return span(span);
    }

    /**
     * Returns the live builder, not a copy: further appends change the text already returned.
     */
    public SpannableStringBuilder create() {
        return mBuilder;
    }

    private BLSpanUtils span(Object what) {
        // Exclusive at both ends, so text appended later at the end does not take on this span.
        mBuilder.setSpan(what, mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
