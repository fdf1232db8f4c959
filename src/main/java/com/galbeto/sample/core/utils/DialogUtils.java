/*
 * Builds an indeterminate progress dialog that back and outside touches cannot dismiss, so callers
 * must show it and dismiss it themselves.
 */
package com.galbeto.sample.core.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
