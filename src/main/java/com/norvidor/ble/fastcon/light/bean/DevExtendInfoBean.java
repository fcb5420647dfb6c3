/*
 * Carries a device's extra settings, a list of VGroupBean entries and one VCurtainBean, across
 * Android Parcels. writeToParcel writes the list first and the curtain object second, and the
 * Parcel constructor reads them back in that same order.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DevExtendInfoBean implements Parcelable {
    public List<VGroupBean> vGroups = new ArrayList<>();
    public VCurtainBean     curtainLimit = new VCurtainBean();//窗帘限位

    public static final Creator<DevExtendInfoBean> CREATOR = new Creator<DevExtendInfoBean>() {
        @Override
        public DevExtendInfoBean createFromParcel(Parcel in) {
            return new DevExtendInfoBean(in);
        }

        @Override
        public DevExtendInfoBean[] newArray(int size) {
            return new DevExtendInfoBean[size];
        }
    };

    public DevExtendInfoBean() {
    }

    protected DevExtendInfoBean(Parcel in) {
        vGroups = in.createTypedArrayList(VGroupBean.CREATOR);
        curtainLimit = in.readParcelable(VCurtainBean.class.getClassLoader());
    }

    /**
     * Copies the given entries into this object's own list, so passing null leaves an empty list
     * rather than a null field.
     */
    public DevExtendInfoBean(List<VGroupBean> vGroups) {
        if (vGroups != null) {
            this.vGroups.addAll(vGroups);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(vGroups);
        dest.writeParcelable(curtainLimit, flags);
    }
}
