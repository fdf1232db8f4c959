/*
 * Builds one QuickBlox push event that announces the named sender is calling and sends it
 * asynchronously to the given user ids. The only outcome is a log line, success or error, because
 * nothing is returned to the caller.
 */
package com.galbeto.whatsup.facechat.utils;

import android.os.Bundle;
import android.util.Log;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;

import java.util.ArrayList;

/**
 * Sends the QuickBlox push event that tells the called members about an incoming call.
 */
public class PushNotificationSender {

    public static void sendPushMessage(ArrayList<Integer> recipients, String senderName) {
        // For a sender "A" the text is "A is calling you".
        String outMessage = senderName + " is calling you";

        // Wraps the ids in the list type that setUserIds takes.
        StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>(recipients);

        QBEvent qbEvent = new QBEvent();
        qbEvent.setNotificationType(QBNotificationType.PUSH);
        // The event is addressed to the development push environment.
        qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);
        qbEvent.setMessage(outMessage);
        qbEvent.setUserIds(userIds);

        // The call returns before delivery, so the caller cannot learn whether the push was
        // created.
        QBPushNotifications.createEvent(qbEvent).performAsync(new QBEntityCallback<QBEvent>() {
            @Override
            public void onSuccess(QBEvent event, Bundle params) {
                // Guards against a null event before reading its ids.
                Log.d("mk_", "call push sent to [" + (event != null ? event.getUserIds() : null) + "]");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("mk_", "call push error", e);
            }
        });
    }
}
