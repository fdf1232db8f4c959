/*
 * Runs in the background to keep the member logged in to QuickBlox chat and to route incoming
 * WebRTC sessions to WebRtcSessionManager. start packs the user into Intent extras. onStartCommand
 * rebuilds the user, logs in if needed and then calls prepareCalls, which registers the session
 * listener once. onDestroy removes that listener. It returns START_STICKY, so the system may
 * restart it with a null intent, and getUser then falls back to the saved member.
 */
package com.galbeto.whatsup.facechat.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

/**
 * Keeps the member logged in to QuickBlox chat and makes the WebRTC client hand incoming sessions
 * to WebRtcSessionManager.
 */
public class CallService extends Service {

    private static final String TAG = "mk_";

    private static final String EXTRA_LOGIN = "login";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_FULL_NAME = "full_name";

    /**
     * Makes sure the listener is registered only once across repeated start commands; it is
     * cleared again in onDestroy.
     */
    private boolean callsListenerAdded = false;

    public static void start(Context context, QBUser qbUser) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_LOGIN, qbUser.getLogin());
        intent.putExtra(EXTRA_PASSWORD, qbUser.getPassword());
        // getId returns an Integer, which picks the Serializable overload, so the id is read back
        // with getSerializableExtra.
        intent.putExtra(EXTRA_USER_ID, qbUser.getId());
        intent.putExtra(EXTRA_FULL_NAME, qbUser.getFullName());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QBUser user = getUser(intent);
        if (user == null) {
            Log.d(TAG, "call service : no user to log in");
            // The service stays sticky even with no user; it simply does nothing until a later
            // start supplies one.
            return START_STICKY;
        }

        final QBChatService chatService = QBChatService.getInstance();
        // Skips a second login when the chat session is already up, for example on a repeated
        // start.
        if (chatService.isLoggedIn()) {
            prepareCalls();
        } else {
            chatService.login(user, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void result, Bundle params) {
                    Log.d(TAG, "chat login success");
                    prepareCalls();
                }

                @Override
                public void onError(QBResponseException e) {
                    // On a login failure calls are not prepared; a later start command tries the
                    // login again.
                    Log.e(TAG, "chat login error", e);
                }
            });
        }
        return START_STICKY;
    }

    /**
     * The user comes from the start intent, or from the saved member when the system restarts the
     * service without one.
     */
    private QBUser getUser(Intent intent) {
        // The login extra marks an intent built by start; any other intent, or a null one from a
        // restart, falls through to the saved member.
        if (intent != null && intent.hasExtra(EXTRA_LOGIN)) {
            QBUser user = new QBUser(intent.getStringExtra(EXTRA_LOGIN), intent.getStringExtra(EXTRA_PASSWORD));
            user.setId((Integer) intent.getSerializableExtra(EXTRA_USER_ID));
            user.setFullName(intent.getStringExtra(EXTRA_FULL_NAME));
            return user;
        }
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        if (sharedPrefsHelper.hasQbUser()) {
            return sharedPrefsHelper.getQbUser();
        }
        return null;
    }

    private void prepareCalls() {
        if (callsListenerAdded) {
            return;
        }
        QBRTCClient rtcClient = QBRTCClient.getInstance(this);
        // The client is prepared before the listener is added, and the flag is set only after both
        // steps succeed.
        rtcClient.prepareToProcessCalls();
        rtcClient.addSessionCallbacksListener(WebRtcSessionManager.getInstance(this));
        callsListenerAdded = true;
    }

    @Override
    public void onDestroy() {
        // Unregisters the same singleton manager instance that prepareCalls added.
        if (callsListenerAdded) {
            QBRTCClient.getInstance(this).removeSessionsCallbacksListener(WebRtcSessionManager.getInstance(this));
            callsListenerAdded = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
