/*
 * Feeds push payloads to the FCM and GCM listener services and checks what each type leads to: a
 * posted notification, a restarted CallService, a broadcast or a toast. Payloads are Bundles built
 * by the data helper, with an optional "type" and a "message". Notification ids tell the two
 * services apart: 2 for the Firebase pushes and 1234 for the GCM ones. The GCM test reads the
 * target of each notification's content intent to see which screen a tap would open.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.galbeto.whatsup.facechat.services.CallService;
import com.galbeto.whatsup.facechat.services.fcm.MyFirebaseMessagingService;
import com.galbeto.whatsup.facechat.services.gcm.GcmPushListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * Shared by every test and helper to read posted notifications and the services started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void firebaseMessageBecomesANoticeNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A chat push creates the notice channel and posts notification 2 on it.
        service.onMessageReceived(new RemoteMessage(data("chat", "hello")));

        assertNotNull(notifications.getNotificationChannel("notice"));
        Notification n = shadowOf(notifications).getNotification(2);
        assertEquals("notice", n.getChannelId());
        assertEquals("message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firebasePushesRestartCallsAndBroadcastGiftsAndOpenTheLatestText() throws Exception {
        signIn(member("jiyeon", "Jiyeon", "여", 0));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // A video_chat push restarts CallService for the login that is signed in.
        service.onMessageReceived(new RemoteMessage(data("video_chat", "first")));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), restart.getComponent().getClassName());
        assertEquals("jiyeon", restart.getStringExtra("login"));

        service.onMessageReceived(new RemoteMessage(data("gift", "second")));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // A gift push broadcasts on the gift action and replaces notification 2, whose content
        // intent now carries the latest text as "body".
        assertEquals("gift.point.receiver.message2", broadcasts.get(broadcasts.size() - 1).getAction());
        Notification n = shadowOf(notifications).getNotification(2);
        assertEquals("second", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("body"));
    }

    @Test
    public void gcmPushesNotifyBroadcastAndRestartCalls() throws Exception {
        signIn(member("jiyeon", "Jiyeon", "여", 0));
        GcmPushListenerService service = Robolectric.buildService(GcmPushListenerService.class).create().get();

        service.onMessageReceived("sender", data("chat", "hi"));
        // A chat push on GCM points its notification at the main screen and also restarts
        // CallService.
        assertEquals(AllActivity.class.getName(), contentTarget());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), restart.getComponent().getClassName());
        assertEquals("jiyeon", restart.getStringExtra("login"));

        // With no type, the push becomes a ringing notification that opens the splash screen.
        service.onMessageReceived("sender", data(null, "ignored"));
        assertEquals("Ringing...", shadowOf(notifications).getNotification(1234).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), contentTarget());

        // the call-reject broadcast reaches ToastBroadcastReceiver, which shows its text
        service.onMessageReceived("sender", data("call-reject", "Jiyeon is busy"));
        // The broadcast reaches its receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jiyeon is busy", ShadowToast.getTextOfLatestToast());

        service.onMessageReceived("sender", data("gift", "40000"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent gift = broadcasts.get(broadcasts.size() - 1);
        assertEquals("gift.point.receiver.message2", gift.getAction());
        // The message "40000" is expected to arrive as this fixed Korean text in the broadcast's
        // msg extra.
        assertEquals("하트 5개를 선물 받았습니다.", gift.getStringExtra("msg"));

        // With noti_push set to N, a push must post nothing and start no service; clearing both
        // beforehand makes the empty checks see only this push.
        SharedPrefsHelper.getInstance().save("noti_push", "N");
        notifications.cancelAll();
        shadowOf(app).clearStartedServices();
        service.onMessageReceived("sender", data("chat", "hi"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String contentTarget() {
        // Reads notification 1234 and returns the class its content intent would start.
        Notification n = shadowOf(notifications).getNotification(1234);
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static Bundle data(String type, String message) {
        Bundle data = new Bundle();
        // Leaving "type" out when it is null, instead of storing null, is what sends a push down
        // the no-type path.
        if (type != null) {
            data.putString("type", type);
        }
        data.putString("message", message);
        return data;
    }
}
