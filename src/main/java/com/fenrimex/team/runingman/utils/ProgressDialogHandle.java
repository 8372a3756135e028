/*
 * Builds a progress dialog without showing it, using the given message or 加载中... when the message
 * is null. Touches outside do not dismiss it, though back still can.
 */
package com.fenrimex.team.runingman.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHandle {

    public static Dialog getProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message == null ? "加载中..." : message);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
