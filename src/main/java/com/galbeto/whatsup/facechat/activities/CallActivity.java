/*
 * Runs one video call for the session held by WebRtcSessionManager, finishing at once in onCreate
 * when there is none. The hang-up button, the ringing dialog's result and the reject, hang-up and
 * session-closed callbacks all end in closeCall. The callClosed flag lets closeCall run only once;
 * it reports the end to the server, clears the manager's session if that is still this one, and
 * finishes. connectedAt ties the steps together: it stays -1 until the call is accepted, and
 * closeCall reads it to choose between a bare N flag and recording the call's length. Server
 * requests through ServerConnectoer are made inline, and their failures are only logged.
 */
package com.galbeto.whatsup.facechat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.galbeto.whatsup.facechat.utils.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Call screen for the session held by WebRtcSessionManager. An outgoing call is started at once;
 * an incoming one rings in DialogCallActivity first and is accepted or rejected by its result.
 * The member's call flag is Y while the call lasts and back to N when it ends. A connected call
 * is charged to the caller and recorded with its length when it ends.
 */
public class CallActivity extends BaseActivity implements QBRTCClientSessionCallbacks {

    private static final String TAG = "mk_";
    private static final String EXTRA_IS_INCOMING_CALL = "isIncomingCall";
    /**
     * Request code for DialogCallActivity; finishActivity uses the same code to close that dialog.
     */
    private static final int REQUEST_INCOMING_CALL = 1001;

    /**
     * The three result codes that onActivityResult acts on; any other result code leaves the
     * incoming call waiting.
     */
    public static final int RESULT_ACCEPT = 2017110301;
    public static final int RESULT_REJECT = 2017110302;
    public static final int RESULT_NO_ANSWER = 20171105;

    private QBRTCSession session;
    private boolean isIncomingCall;
    /**
     * Set by the first closeCall, after which later closeCall runs and dialog results are ignored.
     */
    private boolean callClosed = false;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, or -1 while the call has never connected.
     */
    private long connectedAt = -1;
    /**
     * Empty map passed with every start, accept, reject and hang-up signal.
     */
    private Map<String, String> userInfo = new HashMap<String, String>();

    private TextView txtOpponent;
    private TextView txtStatus;
    private TextView btnHangUp;

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        // Required when context is not an activity, such as a service or the application, because
        // Android refuses to start an activity from those without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        if (session == null) {
            // onDestroy still runs after this finish, but it skips listener removal because
            // session is null.
            Log.d(TAG, "call activity : no current session");
            finish();
            return;
        }
        isIncomingCall = getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);

        txtOpponent = (TextView) findViewById(R.id.call_opponent);
        txtStatus = (TextView) findViewById(R.id.call_status);
        btnHangUp = (TextView) findViewById(R.id.call_hang_up);

        btnHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "hang up [" + session.getSessionID() + "]");
                session.hangUp(userInfo);
                closeCall();
            }
        });

        // Registered before startCall so that accept or reject replies for this session are not
        // missed.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);

        if (isIncomingCall) {
            txtStatus.setText("Incoming call...");
            startIncomingCall();
        } else {
            txtStatus.setText("Calling...");
            // Looks the opponent up on the server before the call starts; a failed lookup only
            // leaves the name empty.
            txtOpponent.setText(getOpponentName());
            session.startCall(userInfo);
            // Y is sent only after startCall, from the caller's side; the callee sends it once the
            // dialog accepts.
            setCallFlag("Y");
        }
    }

    /**
     * Looks up the caller and lets DialogCallActivity ring for the answer.
     */
    private void startIncomingCall() {
        // Defaults sent to the dialog when the lookup fails; fileName stays "none" when the server
        // returns an empty file_name.
        String fileName = "none";
        String callerInfo = "";
        String callerName = "";
        String callerSubject = "";
        try {
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.getMember(String.valueOf(session.getCallerID()));
            Log.d(TAG, "caller : " + result);
            JSONObject obj = new JSONObject(result);
            callerName = obj.getString("name");
            callerSubject = obj.getString("subject");
            // Fields are read in order, so a missing key keeps the earlier values; for example,
            // with no "subject" the name is set but subject and info stay empty.
            callerInfo = obj.getString("age") + " / " + obj.getString("local");
            if (obj.getString("file_name").length() > 0) {
                fileName = obj.getString("file_name");
            }
        } catch (Exception e) {
            Log.e(TAG, "caller lookup error", e);
        }
        txtOpponent.setText(callerName);

        Intent intent = new Intent(this, DialogCallActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("callerInfo", callerInfo);
        intent.putExtra("callerName", callerName);
        intent.putExtra("callerSubject", callerSubject);
        // The answer arrives in onActivityResult; the call stays unanswered until then.
        startActivityForResult(intent, REQUEST_INCOMING_CALL);
    }

    private String getOpponentName() {
        try {
            ServerConnectoer conn = new ServerConnectoer();
            // Only the first opponent is used, so a session with several opponents shows only one
            // name.
            String result = conn.getMember(String.valueOf(session.getOpponents().get(0)));
            return new JSONObject(result).getString("name");
        } catch (Exception e) {
            Log.e(TAG, "opponent lookup error", e);
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After closeCall has run, for example when the caller hung up while the dialog was
        // ringing, a late answer must not accept or reject a session that has already ended.
        if (requestCode != REQUEST_INCOMING_CALL || callClosed) {
            return;
        }
        Log.d(TAG, "incoming call answer : " + resultCode);
        if (resultCode == RESULT_ACCEPT) {
            session.acceptCall(userInfo);
            // On the callee's side, the call's length is counted from this accept.
            connectedAt = SystemClock.elapsedRealtime();
            txtStatus.setText("Connected");
            setCallFlag("Y");
        } else if (resultCode == RESULT_REJECT || resultCode == RESULT_NO_ANSWER) {
            session.rejectCall(userInfo);
            closeCall();
        }
    }

    /**
     * Ends the call screen once: flag N, the session manager forgets the session, the ringing
     * dialog (if still open) and this screen close.
     */
    private void closeCall() {
        // Several paths can end the same call, for example the hang-up button followed by
        // onSessionClosed, so only the first one may report to the server and finish.
        if (callClosed) {
            return;
        }
        callClosed = true;
        // Never connected: only the N flag is sent. Connected: recordCall sends the end together
        // with the call's length.
        if (connectedAt < 0) {
            setCallFlag("N");
        } else {
            recordCall();
        }
        WebRtcSessionManager manager = WebRtcSessionManager.getInstance(this);
        // The session is cleared only while the manager still holds this one, so a newer session
        // set in the meantime is kept.
        if (manager.getCurrentSession() != null
                && manager.getCurrentSession().getSessionID().equals(session.getSessionID())) {
            manager.setCurrentSession(null);
        }
        if (isIncomingCall) {
            // Closes DialogCallActivity if it is still ringing; for an outgoing call no dialog was
            // opened.
            finishActivity(REQUEST_INCOMING_CALL);
        }
        finish();
    }

    private void setCallFlag(String flag) {
        try {
            Map<String, String> param = new HashMap<>();
            // If no user is stored, getQbUser returns null and the resulting exception is logged
            // like any other failure.
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            param.put("flag", flag);
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.callStart(param);
            Log.d(TAG, "call_start " + flag + " [" + result + "]");
        } catch (Exception e) {
            Log.e(TAG, "call_start error", e);
        }
    }

    /**
     * Flag N with the call's length: call_stop from the caller's side, close_call from the callee's.
     */
    private void recordCall() {
        // Integer division drops the partial second: 3725999 ms gives 3725 s, which formats as
        // 01:02:05 (1 hour, 62 % 60 = 2 minutes, 5 seconds).
        long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        String time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        try {
            Map<String, String> param = new HashMap<>();
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            ServerConnectoer conn = new ServerConnectoer();
            String result;
            // The callee reports close_call with the caller's id. The caller reports call_stop
            // with the N flag and the first opponent as receiver_id.
            if (isIncomingCall) {
                param.put("time", time);
                param.put("caller", String.valueOf(session.getCallerID()));
                result = conn.closeCall(param);
            } else {
                param.put("flag", "N");
                param.put("conversation_time", time);
                param.put("receiver_id", String.valueOf(session.getOpponents().get(0)));
                result = conn.callStop(param);
            }
            Log.d(TAG, "call end " + time + " [" + result + "]");
        } catch (Exception e) {
            Log.e(TAG, "call end error", e);
        }
    }

    private boolean isThisSession(QBRTCSession qbrtcSession) {
        // Callbacks arrive for every session the client handles, so each handler acts only for
        // this activity's session.
        return session.getSessionID().equals(qbrtcSession.getSessionID());
    }

    @Override
    protected void onDestroy() {
        // The listener is removed only when onCreate got far enough to register it.
        if (session != null) {
            QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.call_status);
    }

    /**
     * Not used here; new sessions are taken from WebRtcSessionManager in onCreate.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession qbrtcSession) {
    }

    @Override
    public void onUserNoActions(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer userId) {
        // Only the status text changes; the call is not closed here.
        if (isThisSession(qbrtcSession)) {
            txtStatus.setText("No answer");
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        if (isThisSession(qbrtcSession)) {
            Log.d(TAG, "call rejected by " + userId);
            txtStatus.setText("Call rejected");
            closeCall();
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        if (isThisSession(qbrtcSession)) {
            Log.d(TAG, "call accepted by " + userId);
            txtStatus.setText("Connected");
            // The guard means use_video_chat is sent once per call even if accept arrives again.
            // On the callee's side, connectedAt is already set by the dialog's accept, so this
            // branch does not run there.
            if (connectedAt < 0) {
                connectedAt = SystemClock.elapsedRealtime();
                try {
                    String result = new ServerConnectoer().useVideoChat(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                    Log.d(TAG, "use_video_chat [" + result + "]");
                } catch (Exception e) {
                    Log.e(TAG, "use_video_chat error", e);
                }
            }
        }
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        if (isThisSession(qbrtcSession)) {
            Log.d(TAG, "hang up from " + userId);
            txtStatus.setText("Call ended");
            closeCall();
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        if (isThisSession(qbrtcSession)) {
            Log.d(TAG, "session closed [" + qbrtcSession.getSessionID() + "]");
            // A session closed by the library also ends the screen; callClosed stops a second
            // report if a hang-up already did so.
            closeCall();
        }
    }
}
