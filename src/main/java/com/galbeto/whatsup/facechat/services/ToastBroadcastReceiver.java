/*
 * Turns broadcasts into on-screen text: an intent with action "gift.point.receiver.message" has
 * its "msg" extra shown as a long toast and logged, whatever its "type" extra holds, while any
 * other action is ignored.
 */
package com.galbeto.whatsup.facechat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class ToastBroadcastReceiver extends BroadcastReceiver {

    private View view;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String actionName = intent.getAction();
        String msg = intent.getStringExtra("msg");
        String type = intent.getStringExtra("type");

        // The action is compared before the try, so the catch covers only the toast and log calls.
        if (actionName.equals("gift.point.receiver.message")) {
            try {
                if ("gift".equals(type)) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.d("mk_", "gift point " + msg);
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.d("mk_", "gift point " + msg);
                }
            } catch (Exception e) {
                Log.d("mk_", "broadcast receiver error", e);
            }
        }
    }


}
