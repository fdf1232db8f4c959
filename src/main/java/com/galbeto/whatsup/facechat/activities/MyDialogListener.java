/*
 * Callback pair for a dialog's two buttons; only the positive one carries a message string.
 */
package com.galbeto.whatsup.facechat.activities;

public interface MyDialogListener {

    void onPositiveClicked(String message);

    void onNegativeClicked();
}
