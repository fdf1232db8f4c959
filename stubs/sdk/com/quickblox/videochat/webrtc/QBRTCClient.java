// Stand-in for the QuickBlox SDK class QBRTCClient, which is not served; the in-process store
// (CloudStore) carries the call signals between users' listeners; there is no media.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.List;

public class QBRTCClient {
    private static final QBRTCClient INSTANCE = new QBRTCClient();

    private QBRTCClient() {
    }

    public static QBRTCClient getInstance(Context context) {
        return INSTANCE;
    }

    /** A new session whose caller is the current chat user. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        QBUser caller = CloudStore.currentUser();
        return new QBRTCSession(caller == null ? null : caller.getId(), opponents);
    }

    /** Signals are always processed; nothing to prepare. */
    public void prepareToProcessCalls() {
    }

    /** The listener receives the signals addressed to the chat user logged in now. */
    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        CloudStore.addRtcListener(listener);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        CloudStore.removeRtcListener(listener);
    }
}
