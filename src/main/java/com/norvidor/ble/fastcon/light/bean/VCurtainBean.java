/*
 * Holds two curtain limit flags, up and down, which both start false, and passes them through
 * Parcels as one byte each, up first and down second.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VCurtainBean implements Parcelable {
    public boolean up = false;
    public boolean down = false;

    public VCurtainBean() {
    }

    public static final Creator<VCurtainBean> CREATOR = new Creator<VCurtainBean>() {
        @Override
        public VCurtainBean createFromParcel(Parcel in) {
            return new VCurtainBean(in);
        }

        @Override
        public VCurtainBean[] newArray(int size) {
            return new VCurtainBean[size];
        }
    };

    /**
     * Any non-zero byte reads as true, and the read order must match writeToParcel or the two
     * flags swap.
     */
    protected VCurtainBean(Parcel in) {
        up = in.readByte() != 0;
        down = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(up ? (byte) 1 : (byte) 0);
        dest.writeByte(down ? (byte) 1 : (byte) 0);
    }
}
