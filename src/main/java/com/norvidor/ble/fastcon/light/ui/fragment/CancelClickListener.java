/*
 * Negative-button handler for the ad-choice dialog that only dismisses the dialog stored on the
 * fragment.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final GrooveFragment grooveFragment;
    CancelClickListener(GrooveFragment grooveFragment) {
        this.grooveFragment = grooveFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        grooveFragment.dialog.dismiss();
    }
}
