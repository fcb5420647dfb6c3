/*
 * Holds one server entry with an int name, a host, a comma-separated local string, a license, a
 * host id and a UI visibility flag. parseLocal turns the local string into a list of trimmed
 * entries. writeToParcel and the Parcel constructor move the six fields in the same order, with
 * the flag stored as one byte.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerInfo implements Parcelable {
    public int     name;
    public String  host;
    public String  local;
    public String  license;
    public int     hostId;
    public boolean showInUI;

    public static final Parcelable.Creator<ServerInfo> CREATOR = new Parcelable.Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel source) {
            return new ServerInfo(source);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };

    public ServerInfo() {
    }

    public List<String> parseLocal() {
        ArrayList<String> array = new ArrayList<>();
        // A null or empty local gives an empty list. For "US, DE" the split gives "US" and " DE",
        // which trim to "US" and "DE". An empty inner item, as in "a,,b", stays in the list as an
        // empty string.
        if (!TextUtils.isEmpty(local)) {
            String[] countries = local.split(",");
            for (String country: countries) {
                array.add(country.trim());
            }
        }
        return array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.name);
        dest.writeString(this.host);
        dest.writeString(this.local);
        dest.writeString(this.license);
        dest.writeInt(this.hostId);
        dest.writeByte(this.showInUI ? (byte) 1 : (byte) 0);
    }

    protected ServerInfo(Parcel in) {
        this.name = in.readInt();
        this.host = in.readString();
        this.local = in.readString();
        this.license = in.readString();
        this.hostId = in.readInt();
        this.showInUI = in.readByte() != 0;
    }
}
