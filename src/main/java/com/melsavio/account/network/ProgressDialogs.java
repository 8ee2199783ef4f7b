/*
 * Keeps one app-wide loading dialog in a static field shared by every request. Showing creates the
 * dialog on first use or shows it again if hidden. Dismissing closes it and clears the field, so
 * the next show builds a fresh dialog with the new context.
 */
package com.melsavio.account.network;

import android.app.Dialog;
import android.content.Context;

import com.melsavio.account.R;

public class ProgressDialogs {
    private static Dialog progressDialog;

    public static void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.loading_dialog_style);
            progressDialog.setContentView(R.layout.load_dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key and outside touches cannot close it, so only dismissProgressDialog
            // does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
