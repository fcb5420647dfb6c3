/*
 * Describes a panel button by its id, display name, linked scene id and panel button id, and
 * passes it through Android Parcels. Each constructor fills more fields than the last and leaves
 * the rest at 0 or null.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PanelBtnBean implements Parcelable {

    public int    id;
    public String btnName;
    public int sceneId;
    public int panelBtnId;

    public PanelBtnBean() {
    }

    /**
     * panelBtnId is left at 0.
     */
    public PanelBtnBean(int id, String btnName, int sceneId) {
        this.id = id;
        this.btnName = btnName;
        this.sceneId = sceneId;
    }

    public PanelBtnBean(int id, String btnName, int sceneId, int panelBtnId) {
        this.id = id;
        this.btnName = btnName;
        this.sceneId = sceneId;
        this.panelBtnId = panelBtnId;
    }

    /**
     * Only the id is set, so btnName stays null and both sceneId and panelBtnId stay 0.
     */
    public PanelBtnBean(int id) {
        this.id = id;
    }

    public static final Creator<PanelBtnBean> CREATOR = new Creator<PanelBtnBean>() {
        @Override
        public PanelBtnBean createFromParcel(Parcel in) {
            return new PanelBtnBean(in);
        }

        @Override
        public PanelBtnBean[] newArray(int size) {
            return new PanelBtnBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads back the fields in the order they are written here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.btnName);
        dest.writeInt(this.sceneId);
        dest.writeInt(this.panelBtnId);
    }

    protected PanelBtnBean(Parcel in) {
        this.id = in.readInt();
        this.btnName = in.readString();
        this.sceneId = in.readInt();
        this.panelBtnId = in.readInt();
    }
}
