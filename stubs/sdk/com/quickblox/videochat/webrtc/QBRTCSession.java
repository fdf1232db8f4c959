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
        tell(opponents, new Signal() {
            public void send(QBRTCClientSessionCallbacks listener) {
                listener.onReceiveNewSession(QBRTCSession.this);
            }
        });
    }

    /** The current chat user accepts; the other participants are told. */
    public void acceptCall(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
        final Integer userId = currentUserId();
        tell(othersThan(userId), new Signal() {
            public void send(QBRTCClientSessionCallbacks listener) {
                listener.onCallAcceptByUser(QBRTCSession.this, userId, userInfo);
            }
        });
    }

    /** The current chat user refuses; the other participants are told, then the session closes. */
    public void rejectCall(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        final Integer userId = currentUserId();
        tell(othersThan(userId), new Signal() {
            public void send(QBRTCClientSessionCallbacks listener) {
                listener.onCallRejectByUser(QBRTCSession.this, userId, userInfo);
            }
        });
        close();
    }

    /** The current chat user hangs up; the other participants are told, then the session closes. */
    public void hangUp(final Map<String, String> userInfo) {
        if (state == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        final Integer userId = currentUserId();
        tell(othersThan(userId), new Signal() {
            public void send(QBRTCClientSessionCallbacks listener) {
                listener.onReceiveHangUpFromUser(QBRTCSession.this, userId, userInfo);
            }
        });
        close();
    }

    private void close() {
        state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        tell(othersThan(null), new Signal() {
            public void send(QBRTCClientSessionCallbacks listener) {
                listener.onSessionClosed(QBRTCSession.this);
            }
        });
    }

    private interface Signal {
        void send(QBRTCClientSessionCallbacks listener);
    }

    /** Hands the signal to the listeners of these users, on the main looper. */
    private static void tell(List<Integer> userIds, final Signal signal) {
        for (final QBRTCClientSessionCallbacks listener : CloudStore.rtcListeners(userIds)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    signal.send(listener);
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
}
