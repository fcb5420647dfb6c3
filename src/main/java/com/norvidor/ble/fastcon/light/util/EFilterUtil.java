/*
 * Builds an InputFilter that walks typed text by code point and removes every code point isEmoji
 * flags. Returning null tells Android to keep the source as typed, so a new string is built only
 * when something was removed.
 */
package com.norvidor.ble.fastcon.light.util;

import android.text.InputFilter;

/** Input filters. */
public class EFilterUtil {

    private EFilterUtil() {
    }

    /** Drops emoji (surrogate pairs and other symbol characters) from typed text. */
    public static InputFilter getInputFilterProhibitEmoji() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            int i = start;
            while (i < end) {
                // Stepping by code point keeps both halves of a surrogate pair together; a
                // two-char emoji advances i by 2.
                int cp = Character.codePointAt(source, i);
                int len = Character.charCount(cp);
                if (isEmoji(cp)) {
                    changed = true;
                } else {
                    sb.append(source, i, i + len);
                }
                i += len;
            }
            return changed ? sb.toString() : null;
        };
    }

    private static boolean isEmoji(int cp) {
        // Any character outside the Basic Multilingual Plane is removed, whatever its kind.
        if (Character.isSupplementaryCodePoint(cp)) {
            return true;
        }
        int type = Character.getType(cp);
        // 0x2600..0x27BF covers the miscellaneous symbols and dingbats blocks; 0xFE0F is the emoji
        // variation selector and 0x200D the zero-width joiner used inside emoji sequences.
        return type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F || cp == 0x200D;
    }
}
