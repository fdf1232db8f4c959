/*
 * Keeps the Context given to its constructor and declares no methods.
 */
package com.galbeto.whatsup.facechat.utils;

import android.content.Context;

public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }
}
