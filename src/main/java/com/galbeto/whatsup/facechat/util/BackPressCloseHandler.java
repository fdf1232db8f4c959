/*
 * Makes back press twice to exit. The first press shows a short guide toast and records the time.
 * A second press within 2000 ms logs the saved QuickBlox user out through ServerConnectoer and
 * finishes the activity.
 */
package com.galbeto.whatsup.facechat.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;

public class BackPressCloseHandler {

    private long backKeyPressedTime = 0;
    private Toast toast;
    private Activity activity;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    /**
     * backKeyPressedTime starts at 0, so the first press always shows the guide and sets toast
     * before it is cancelled; presses at t and t+1500 exit, while t and t+2500 show the guide
     * again.
     */
    public void onBackPressed() {
        if (System.currentTimeMillis()
                > backKeyPressedTime + 2000) { //2초내로 다시누르지 않는다면
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            try {
                /**로그아웃처리*/
                ServerConnectoer conn = new ServerConnectoer();
                /**멤버로그아웃*/
                conn.memberLogout(SharedPrefsHelper.getInstance().getQbUser().getLogin());

            } catch (Exception e) {
                // A failed logout is only logged, and the activity still finishes.
                Log.e("mk_", "member logout error", e);
            }

            activity.finish();
            toast.cancel();
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity,
                "'Back'Press the button again to exit.", Toast.LENGTH_SHORT);
        toast.show();
    }

}
