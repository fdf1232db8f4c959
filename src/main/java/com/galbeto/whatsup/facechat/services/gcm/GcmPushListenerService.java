/*
 * Handles GCM pushes delivered as a Bundle with "message" and "type" keys. Nothing happens unless
 * the "noti_push" preference is "Y", which is also the value used when it is unset. A "chat" type
 * posts a notification that opens AllActivity, and any other type goes to alertPoint as an
 * app-wide broadcast. A push without a type posts "Ringing..." opening SplashActivity. Whenever
 * pushes are enabled and a QuickBlox user is saved, CallService is then started with that user,
 * whatever the type.
 */
package com.galbeto.whatsup.facechat.services.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.galbeto.whatsup.facechat.services.CallService;
import com.google.android.gms.gcm.GcmListenerService;
import com.quickblox.users.model.QBUser;

public class GcmPushListenerService extends GcmListenerService {
    private static final String TAG = "mk_";
    private Handler mHandler;

    /**
     * onStart runs on the service's main thread, so mHandler is bound to the main looper.
     */
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        mHandler = new Handler();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String type = data.getString("type");

        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Any other value, such as "N", skips the notification, the broadcast and the CallService
        // start for this push.
        String push_enable = sharedPrefsHelper.get("noti_push", "Y");
        if(push_enable.equals("Y")) {

            if (data.containsKey("type")) {
                if (data.getString("type").equals("chat")) {
                    createNotification(message, "chat");
                } else {
                    alertPoint(message, data.getString("type"));
                }
            } else {
                createNotification("Ringing...", "");
            }

            if (sharedPrefsHelper.hasQbUser()) {
                QBUser qbUser = sharedPrefsHelper.getQbUser();
                startLoginService(qbUser);
            }

        }

    }

    private void startLoginService(QBUser qbUser) {
        CallService.start(this, qbUser);
    }

    /**
     * Every call posts under id 1234, so a new push replaces one still shown; only "chat" opens
     * AllActivity, and anything else opens SplashActivity.
     */
    private void createNotification(String msg, String type) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent;
        if (type.equals("chat")) {
            Intent intent = new Intent(this, AllActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("message")
                .setTicker("send message")
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setTicker(msg);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        Notification n = builder.build();

        nm.notify(1234, n);
    }

    /**
     * For gifts, msg holds an amount at 8000 per heart, and it is turned into Korean text: "8000"
     * gives 1 heart, "40000" 5, "80000" 10, "160000" 20. Any other amount gives 0 hearts.
     */
    private void alertPoint(String msg, String type) {

        Intent sendIntent;

        // "call-reject" sends msg unchanged under the action that ToastBroadcastReceiver checks
        // for.
        if (type.equals("call-reject")) {
            sendIntent = new Intent("gift.point.receiver.message");
            sendIntent.putExtra("msg", msg);
        } else {
            sendIntent = new Intent("gift.point.receiver.message2");
            sendIntent.putExtra("type", "gift");
            if (msg.equals("8000")) {
                sendIntent.putExtra("msg", "하트 1개를 선물 받았습니다.");
            } else if (msg.equals("40000")) {
                sendIntent.putExtra("msg", "하트 5개를 선물 받았습니다.");
            } else if (msg.equals("80000")) {
                sendIntent.putExtra("msg", "하트 10개를 선물 받았습니다.");
            } else if (msg.equals("160000")) {
                sendIntent.putExtra("msg", "하트 20개를 선물 받았습니다.");
            } else {
                sendIntent.putExtra("msg", "하트 0개를 선물 받았습니다.");
            }
        }
        sendBroadcast(sendIntent);
    }
}
