// Stand-in for the QuickBlox SDK class QBRTCSession, which is not served: a call as a plain
// object (caller, opponents, state) whose actions reach the participants' listeners, registered
// with QBRTCClient, on the main looper. There is no media.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCSession {
    private final String sessionId = UUID.randomUUID().toString();
    private final Integer callerId;
    private final List<Integer> opponents;
    private volatile QBRTCTypes.QBRTCSessionState state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(Integer callerId, List<Integer> opponents) {
        this.callerId = callerId;
        this.opponents = new ArrayList<>(opponents);
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBRTCSessionState getState() {
        return state;
    }

    /** Rings the opponents: each opponent's listeners receive the session. */
    public void startCall(Map<String, String> userInfo) {
        state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(opponents)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveNewSession(QBRTCSession.this);
                }
            });
        }
    }

    /** The current chat user accepts; the other participants are told. */
    public void acceptCall(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
        final Integer userId = currentUserId();
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(othersThan(userId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallAcceptByUser(QBRTCSession.this, userId, userInfo);
                }
            });
        }
    }

    /** The current chat user refuses; the other participants are told, then the session closes. */
    public void rejectCall(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        final Integer userId = currentUserId();
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(othersThan(userId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallRejectByUser(QBRTCSession.this, userId, userInfo);
                }
            });
        }
        close();
    }

    /** The current chat user hangs up; the other participants are told, then the session closes. */
    public void hangUp(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        final Integer userId = currentUserId();
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(othersThan(userId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveHangUpFromUser(QBRTCSession.this, userId, userInfo);
                }
            });
        }
        close();
    }

    private void close() {
        state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(othersThan(null))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSessionClosed(QBRTCSession.this);
                }
            });
        }
    }

    /** Caller and opponents, without the given user. */
    private List<Integer> othersThan(Integer userId) {
        List<Integer> participants = new ArrayList<>();
        participants.add(callerId);
        participants.addAll(opponents);
        participants.remove(userId);
        return participants;
    }

    private static Integer currentUserId() {
        QBUser user = CloudStore.currentUser();
        return user == null ? null : user.getId();
    }

    private static void post(Runnable signal) {
        new Handler(Looper.getMainLooper()).post(signal);
    }
}
