/*
 * Builds a bottom dialog from dialog_list_alert, adds one row per item from item_list_alert, and
 * shows it through EBottomAlert. A row tap dismisses the dialog and reports its index; the cancel
 * row cancels it, which reaches the cancel listener instead. The dialog is returned so callers can
 * close it themselves.
 */
package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;

/**
 * Bottom list of choices with a cancel row; a tap closes it and reports the chosen index.
 */
public class BLListAlert {

    public interface OnItemClickLister {
        void onClick(int index);
    }

    public static Dialog showAlert(Activity activity, String[] items, String cancelText, OnItemClickLister listener) {
        // The short form shows no title and has no cancel listener.
        return showAlert(activity, null, items, cancelText, listener, null);
    }

    public static Dialog showAlert(Activity activity, String title, String[] items, String cancelText,
                                   final OnItemClickLister listener, DialogInterface.OnCancelListener cancelListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.dialog_list_alert, null);
        final Dialog dialog = EBottomAlert.createAlert(activity, content);
        // The cancel listener runs on cancel() only, not on the dismiss() of a row tap, so a
        // choice and a cancel never both fire.
        dialog.setOnCancelListener(cancelListener);

        TextView tvTitle = content.findViewById(R.id.tv_title);
        // A null or empty title hides the header.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        tvTitle.setText(title);

        LinearLayout llItems = content.findViewById(R.id.ll_items);
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local so each row's listener keeps its own index; the third row
            // reports 2.
            final int index = i;
            // Inflated against llItems without attaching so the row's XML layout params apply; it
            // is added below.
            TextView tvItem = (TextView) inflater.inflate(R.layout.item_list_alert, llItems, false);
            tvItem.setText(items[i]);
            tvItem.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // The dialog is closed before the callback, so the listener may open another
                    // dialog.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(index);
                    }
                }
            });
            llItems.addView(tvItem);
        }

        TextView tvCancel = content.findViewById(R.id.tv_cancel);
        tvCancel.setText(cancelText);
        tvCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // cancel() rather than dismiss() so the cancel listener runs.
                dialog.cancel();
            }
        });
        EBottomAlert.showFullBottom(dialog);
        return dialog;
    }
}
