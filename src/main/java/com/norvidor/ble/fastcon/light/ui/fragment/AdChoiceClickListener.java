/*
 * Dialog click handler for the ad-choice list: hides the fragment's ad area, and the first item
 * also calls doAdIsShow with true.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.DialogInterface;
import android.view.View;

import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;

class AdChoiceClickListener implements DialogInterface.OnClickListener {
    final GrooveFragment grooveFragment;
    AdChoiceClickListener(GrooveFragment grooveFragment) {
        this.grooveFragment = grooveFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        grooveFragment.ad_root.setVisibility(View.GONE);
        // For a single-choice list, which is the tapped item's position, so 0 is the first
        // (default-checked) item.
        if (which==0){
            FnBannerAdUtil.doAdIsShow(grooveFragment.getActivity(),true);
        }
        grooveFragment.dialog.dismiss();

    }
}
