/*
 * Handles Firebase pushes whose data map carries "type" and "message" keys. Each push first turns
 * the screen on for three seconds, then branches on the API level: on 26 and later it posts
 * through NotificationManagerOreo after creating its channels, and below that it builds a plain
 * notification itself. A "gift" type is passed on as an app-wide broadcast through alertPoint. A
 * "chat" or "video_chat" type starts CallService with the QuickBlox user stored in
 * SharedPrefsHelper, when one is saved. The older path posts every notification under id 1234, so
 * a newer push replaces the one still shown.
 */
package com.galbeto.whatsup.facechat.services.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.galbeto.whatsup.facechat.services.CallService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quickblox.users.model.QBUser;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The bright-screen level with ACQUIRE_CAUSES_WAKEUP turns the screen on even when it is
        // off; acquire(3000) releases the lock by itself after 3 seconds, so no release call is
        // needed.
        WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire(3000); //set your time in milliseconds

        Log.d("mk_", "type [" + remoteMessage.getData().toString() + "]");
        // Both values are read from the data payload and are null when their key is absent.
        String type = remoteMessage.getData().get("type");
        String msg = remoteMessage.getData().get("message");
        Log.d("baek_fcm", "test_fcm");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are created again on every push; Android keeps an existing channel's user
            // settings and updates only its name and description.
            NotificationManagerOreo.createChannel(this);
            // On API 26 and later every push goes to the NOTICE channel with id 2; a gift is also
            // broadcast, and a chat or video call starts the call service for a logged-in user.
            NotificationManagerOreo.sendNotification(this, 2, NotificationManagerOreo.Channel.NOTICE
                    , "message", msg);
            if ("gift".equals(type)) {
                // alertPoint gets an empty type, so it never takes its "call-reject" branch from
                // here and always sends the "message2" action with type "gift".
                alertPoint(msg, "");
            } else if (("chat".equals(type) || "video_chat".equals(type)) && SharedPrefsHelper.getInstance().hasQbUser()) {
                startLoginService(SharedPrefsHelper.getInstance().getQbUser());
            }
        } else {
            // A push with a null or empty type is skipped here.
            if (type == null || type.isEmpty()) {
                //Do nothing
            } else {
                if (type.equals("gift")) {
                    alertPoint(msg, "");
                } else if (type.equals("chat")) {
                    createNotification(msg, "chat");
                    SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
                    if (sharedPrefsHelper.hasQbUser()) {
                        Log.d("baek_", "App have logined user");
                        QBUser qbUser = sharedPrefsHelper.getQbUser();
                        startLoginService(qbUser);
                    }
                } else if (type.equals("video_chat")) {
                    createNotification(msg, "");
                    SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
                    if (sharedPrefsHelper.hasQbUser()) {
                        Log.d("baek_", "App have logined user");
                        QBUser qbUser = sharedPrefsHelper.getQbUser();
                        startLoginService(qbUser);
                    }
                } else {
                    createNotification(remoteMessage.getData().get("message"), "1234");
                }
            }
        }
    }

    /**
     * Passes this service as the context to CallService.start; callers reach it only after
     * hasQbUser() returned true, so the user is the one saved in SharedPrefsHelper.
     */
    private void startLoginService(QBUser qbUser) {
        CallService.start(this, qbUser);
    }

    /**
     * Only type "call-reject" uses action "gift.point.receiver.message" with just the "msg" extra;
     * any other type uses "gift.point.receiver.message2" and adds type "gift". type must be
     * non-null because equals is called on it.
     */
    private void alertPoint(String msg, String type) {

        Intent sendIntent;

        if (type.equals("call-reject")) {
            sendIntent = new Intent("gift.point.receiver.message");
            sendIntent.putExtra("msg", msg);
        } else {
            sendIntent = new Intent("gift.point.receiver.message2");
            sendIntent.putExtra("type", "gift");
            sendIntent.putExtra("msg", msg);
        }

        sendBroadcast(sendIntent);
    }

    private void createNotification(String msg, String type) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent;
        // Only a chat push opens AllActivity; video_chat and unknown types pass "" or "1234" and
        // open SplashActivity.
        if (type.equals("chat")) {
            Intent intent = new Intent(this, AllActivity.class);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras; the two branches stay separate because their target activities differ.
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The builder has no channel id, so this runs only below API 26; setTicker is called twice
        // and the later value, msg, is the one kept.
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
}
