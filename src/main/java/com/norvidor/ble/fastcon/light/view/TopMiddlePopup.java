package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.view.View;

import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice list dropped down from the middle of the title; reports the tapped position in beans.
 */
public class TopMiddlePopup extends EListPopup {

    /** A row: name, and for rooms and groups their id and type (2 room, 1 group). */
    public static class Bean {
        public String name;
        public int    id;
        public int    type;

        public Bean(String name) {
            this.name = name;
        }

        public Bean(String name, int id, int type) {
            this.name = name;
            this.id = id;
            this.type = type;
        }
    }

    public TopMiddlePopup(Activity activity, List<Bean> beans, EBaseRecyclerAdapter.OnClickListener listener) {
        super(activity, names(beans), null, listener);
    }

    private static List<String> names(List<Bean> beans) {
        List<String> names = new ArrayList<>();
        for (Bean bean : beans) {
            names.add(bean.name);
        }
        return names;
    }

    @Override
    public void show(View anchor) {
        showCentered(anchor);
    }
}
