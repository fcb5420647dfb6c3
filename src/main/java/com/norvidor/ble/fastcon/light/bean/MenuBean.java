/*
 * Holds one bottom tab's label and icon resource ids and its fragment tag, filled through setters
 * after the no-argument constructor; until set, the ids stay 0 and the tag null.
 */
package com.norvidor.ble.fastcon.light.bean;

/**
 * One bottom tab: text and icon resources plus the fragment tag.
 */
public class MenuBean {
    private int    mText;
    private int    mIcon;
    private String mTag;

    public MenuBean() {
    }

    public int getText() {
        return mText;
    }

    public void setText(int text) {
        mText = text;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }
}
