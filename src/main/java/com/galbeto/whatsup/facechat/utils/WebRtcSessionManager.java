package com.galbeto.whatsup.facechat.utils;

import android.content.Context;
import android.util.Log;

import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;

import java.util.HashMap;

/**
 * Holds the one WebRTC session the app is in. CallService registers it with the WebRTC client, so
 * an incoming session arrives here: with no current session it is kept and the call screen opens;
 * while one is current the new one is rejected.
 */
public class WebRtcSessionManager extends QBRTCClientSessionCallbacksImpl {

    private static final String TAG = "mk_";

    private static WebRtcSessionManager instance;

    private Context context;
    private QBRTCSession currentSession;

    private WebRtcSessionManager(Context context) {
        this.context = context;
    }

    /**
     * The context kept is the application context of the latest caller; it opens the call screen
     * for an incoming session.
     */
    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        Log.d(TAG, "new session [" + session.getSessionID() + "] from " + session.getCallerID());
        if (currentSession == null) {
            setCurrentSession(session);
            CallActivity.start(context, true);
        } else {
            Log.d(TAG, "already in a call, reject session [" + session.getSessionID() + "]");
            session.rejectCall(new HashMap<String, String>());
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (currentSession != null && currentSession.getSessionID().equals(session.getSessionID())) {
            Log.d(TAG, "session closed [" + session.getSessionID() + "]");
            setCurrentSession(null);
        }
    }
}
