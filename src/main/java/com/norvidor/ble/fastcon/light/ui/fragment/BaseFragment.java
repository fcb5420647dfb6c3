/*
 * Declares protected fields for subclasses: banner ad container views, a banner ad helper and one
 * alert dialog that starts null. It adds no behaviour to Fragment.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;

public class BaseFragment extends Fragment {
    protected LinearLayout adpContainer;
    protected ConstraintLayout ad_root;
    protected TextView tv_will_like;
    protected FnBannerAdUtil fnBannerAdUtil;
    protected AlertDialog dialog = null;
}
