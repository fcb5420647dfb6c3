/*
 * Lists the family names followed by one extra management row, so there is one more row than there
 * are families. A tap on a family row reaches the caller's listener with the same index the family
 * has in families. A tap on the extra row opens the family management screen instead and never
 * reaches the listener.
 */
package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.ui.family.FamilyManageActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Family chooser: one row per family (reported by position in families), then a last row that
 * opens family management.
 */
public class FamilyPopup extends EListPopup {
    private final int mFamilyCount;

    public FamilyPopup(Activity activity, List<FamilyBean> families, EBaseRecyclerAdapter.OnClickListener listener) {
        super(activity, names(activity, families), icons(families.size()), listener);
        mFamilyCount = families.size();
    }

    private static List<String> names(Activity activity, List<FamilyBean> families) {
        List<String> names = new ArrayList<>();
        for (FamilyBean family : families) {
            names.add(family.name);
        }
        names.add(activity.getString(R.string.view_family_manage));
        return names;
    }

    private static int[] icons(int familyCount) {
        // Only the last slot gets an icon, and the family rows keep 0, which means no icon; for
        // example, 3 families give {0, 0, 0, manage icon}.
        int[] icons = new int[familyCount + 1];
        icons[familyCount] = R.mipmap.icon_family_manage;
        return icons;
    }

    @Override
    protected void onRowClick(int position, int viewType) {
        if (position == mFamilyCount) {
            EActivityStartHelper.build(mActivity, FamilyManageActivity.class).navigation();
        } else {
            super.onRowClick(position, viewType);
        }
    }
}
