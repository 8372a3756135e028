/*
 * Stand-in for the AlertView library (com.bigkoo.alertview), which no registry serves: an AlertDialog with the
 * given title, message, cancel text and item texts. The app passes one item; the listener gets -1 for cancel and 0 for that item.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertView {

    public enum Style {
        Alert
    }

    private final AlertDialog.Builder builder;

    /**
     * Only destructive[0] becomes a button, and others and style are ignored, while the library
     * shows every entry and lays them out by style.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemClickListener.onItemClick(AlertView.this, -1);
            }
        });
        builder.setPositiveButton(destructive[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemClickListener.onItemClick(AlertView.this, 0);
            }
        });
    }

    public AlertView setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public void show() {
        builder.show();
    }
}
