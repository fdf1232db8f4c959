/*
 * Shows short toasts through the App instance instead of an activity, so they can be raised from
 * any code after App.onCreate has run.
 */
package com.galbeto.sample.core.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.galbeto.whatsup.facechat.App;

public class Toaster {

    public static void shortToast(@StringRes int text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
