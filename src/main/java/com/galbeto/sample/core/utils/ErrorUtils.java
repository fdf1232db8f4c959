package com.galbeto.sample.core.utils;

import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;

public class ErrorUtils {

    /**
     * Shows the error text, with the exception's message when it has one, until the retry
     * action is clicked.
     */
    public static void showSnackbar(View view, @StringRes int errorMessage, Exception e,
                                    @StringRes int actionLabel, View.OnClickListener clickListener) {
        String message = view.getContext().getString(errorMessage);
        if (e != null && e.getMessage() != null) {
            message = message + ": " + e.getMessage();
        }
        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionLabel, clickListener)
                .show();
    }
}
