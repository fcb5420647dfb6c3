/*
 * Carries one virtual-group name between Android components as a Parcelable; writeToParcel and the
 * Parcel constructor move only the name.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A virtual group of a panel: one key with its name.
 */
public class VGroupBean implements Parcelable {
    public String name;

    /**
     * Android looks this field up by name to rebuild beans from a Parcel.
     */
    public static final Creator<VGroupBean> CREATOR = new Creator<VGroupBean>() {
        @Override
        public VGroupBean createFromParcel(Parcel in) {
            return new VGroupBean(in);
        }

        @Override
        public VGroupBean[] newArray(int size) {
            return new VGroupBean[size];
        }
    };

    public VGroupBean() {
    }

    public VGroupBean(String name) {
        this.name = name;
    }

    protected VGroupBean(Parcel in) {
        name = in.readString();
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
