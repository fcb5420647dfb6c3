/*
 * Describes one family: its index, display name, key, a new flag and a database file name derived
 * from the index. Each indexed constructor builds id from DEFAULT_NAME and the index.
 * createDefault instead uses index 0 with the plain DEFAULT_NAME file, takes the name from string
 * resources and takes the key from StorageHelper. Writing to and reading from a Parcel use the
 * same field order.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

public class FamilyBean implements Parcelable {
    public static final String DEFAULT_NAME = "fastConBle";

    public String  id;
    public int     index;
    public String  name;
    public String  key;
    public boolean isNew = false;

    public static final Creator<FamilyBean> CREATOR = new Creator<FamilyBean>() {
        @Override
        public FamilyBean createFromParcel(Parcel in) {
            return new FamilyBean(in);
        }

        @Override
        public FamilyBean[] newArray(int size) {
            return new FamilyBean[size];
        }
    };

    public FamilyBean() {
    }

    public FamilyBean(int index, String name) {
        this.index = index;
        // For index 3 the format gives "fastConBle_3.db", so each index maps to its own file name.
        this.id = String.format("%s_%d.db", DEFAULT_NAME, index);
        this.name = name;
    }

    public FamilyBean(int index, String name, String key) {
        this.index = index;
        this.id = String.format("%s_%d.db", DEFAULT_NAME, index);
        this.name = name;
        this.key = key;
    }

    public FamilyBean(int index, String name, String key, boolean isNew) {
        this.index = index;
        this.id = String.format("%s_%d.db", DEFAULT_NAME, index);
        this.name = name;
        this.key = key;
        this.isNew = isNew;
    }

    protected FamilyBean(Parcel in) {
        id = in.readString();
        index = in.readInt();
        name = in.readString();
        key = in.readString();
        // isNew is stored as a single byte written as 1 or 0, and any non-zero byte reads back as
        // true.
        isNew = in.readByte() != 0;
    }

    public static FamilyBean createDefault() {
        FamilyBean familyBean = new FamilyBean();
        familyBean.index = 0;
        familyBean.id = DEFAULT_NAME + ".db";
        familyBean.name = EAppUtils.getStringApp(R.string.home_default_name);
        String shareId = StorageHelper.readShareKey();
        // The shared key is preferred, and only when it is null or empty does the self key become
        // the family key.
        familyBean.key = TextUtils.isEmpty(shareId) ? StorageHelper.readSelfKey() : shareId;
        return familyBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(key);
        dest.writeByte(isNew ? (byte) 1 : (byte) 0);
    }
}
