package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.DialogCallActivity;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.DialogUserActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.activities.setactivity.ConversationAcitivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.services.CallService;
import com.galbeto.whatsup.facechat.util.ConversationConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.galbeto.whatsup.facechat.utils.WebRtcSessionManager;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.CloudStore;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBRTCSessionState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Checks the caller's side (session, pushes, busy flag, charge) and the callee's side (ringing,
 * answering, rejection), plus every gate that must stop a call.
 */
public class CallTest extends AppTestBase {
    private Application app;

    /**
     * A session left current by an earlier test would make the manager reject every new incoming
     * session, so it is cleared first.
     */
    @Before
    public void noCallYet() {
        app = RuntimeEnvironment.getApplication();
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
    }

    /**
     * The man starts the call from her profile and hangs up while it rings. The session names him
     * as caller and her as sole opponent. A backend push and a QuickBlox event each go to her
     * once. His busy flag goes Y, then N on hang-up. He keeps all 1500 points and no conversation
     * is recorded.
     */
    @Test
    public void manCallsWomanFromHerProfileAndHangsUp() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 1500);
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        signIn(man);
        // QuickBlox calls from here on run as him.
        CloudStore.login(man);

        clickCall(profile(man, woman));
        QBRTCSession session = WebRtcSessionManager.getInstance(app).getCurrentSession();
        assertEquals(man.getId(), session.getCallerID());
        assertEquals(Collections.singletonList(woman.getId()), session.getOpponents());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // Both pushes are sent in the background, so the main looper is run until exactly one of
        // each exists.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return backend.pushes().size() == 1 && pushEvents().size() == 1;
            }
        });
        assertEquals("video_chat_push", backend.pushes().get(0).get("type"));
        assertEquals(Collections.singletonList(woman.getId()), pushEvents().get(0).getUserIds());

        // setup runs the call screen through create, start and resume, which makes the session
        // active.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_ACTIVE, session.getState());
        assertEquals("Y", memberRow(man).getString("flag"));

        screen.findViewById(R.id.call_hang_up).performClick();
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
        assertEquals("N", memberRow(man).getString("flag"));
        assertTrue(screen.isFinishing());
        // hung up while ringing: not charged, nothing recorded
        assertEquals("1500", memberRow(man).getString("point"));
        // trim drops surrounding whitespace so the body compares to an empty JSON array.
        assertEquals("[]", new ConversationConnector().getListConversation("minsu").trim());
    }

    /**
     * He has 2500 points and pays 1000 when she accepts, leaving 1500, with no further charge at
     * hang-up. Five seconds of looper time pass while connected, and both histories show the other
     * member's name with 00:00:05.
     */
    @Test
    public void connectedCallIsChargedAndRecordedOnBothSides() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 2500);
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        signIn(woman);
        startCallService(woman);

        signIn(man);
        CloudStore.login(man);
        clickCall(profile(man, woman));
        QBRTCSession session = WebRtcSessionManager.getInstance(app).getCurrentSession();
        // Only create is run on his call screen; it is kept to press hang-up later.
        CallActivity caller = Robolectric.buildActivity(CallActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        // With the singleton cleared, the manager keeps the incoming session as hers instead of
        // rejecting it as a second call.
        WebRtcSessionManager.getInstance(app).setCurrentSession(null); // her app has its own

        // her app rings and she accepts
        signIn(woman);
        CloudStore.login(woman);
        shadowOf(Looper.getMainLooper()).idle();
        Ring ring = new Ring(session);
        ring.dialog.findViewById(R.id.btnConfirm).performClick();
        ring.answer();

        // Back as him, the 1000-point charge is already visible after her accept: 2500 becomes
        // 1500.
        signIn(man);
        CloudStore.login(man);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1500", memberRow(man).getString("point"));
        // Advances the looper clock by five seconds, which is the length the history records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        caller.findViewById(R.id.call_hang_up).performClick();
        // Her side is idled as her so it can process the hang-up.
        signIn(woman);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("N", memberRow(man).getString("flag"));
        assertEquals("N", memberRow(woman).getString("flag"));
        assertEquals("1500", memberRow(man).getString("point"));
        assertEquals("Jiyeon 00:00:05", lastPartner(man));
        assertEquals("Minsu 00:00:05", lastPartner(woman));
    }

    /** The first row of the member's conversation history (More tab): name and subject. */
    private String lastPartner(QBUser user) {
        signIn(user);
        ListView list = (ListView) Robolectric.buildActivity(ConversationAcitivity.class).setup().get()
                .findViewById(R.id.list_conversation);
        View row = list.getAdapter().getView(0, null, list);
        return text(row, R.id.opponentsName).split(" / ")[0] + " " + text(row, R.id.opponentsSubject);
    }

    /**
     * Each gate must stop the call with its own outcome: 500 points opens payment, a same-sex
     * callee gives a toast, a busy flag Y gives the engaged toast, and a refusal stored in tel
     * gives the rejection toast. At the end no session, activity or push may exist.
     */
    @Test
    public void callGatesPlaceNoCall() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 500);
        QBUser otherMan = member("junho", "Junho", "남", 0);
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        signIn(man);
        CloudStore.login(man);

        clickCall(profile(man, woman));
        // Reading the payment intent also consumes it, so the final null check covers only
        // activities started after it.
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        clickCall(profile(man, otherMan));
        assertEquals("You can not talk with same sex.", ShadowToast.getTextOfLatestToast());

        // Her flag is set back to N straight after, so it cannot mask the refusal gate checked
        // next.
        setFlag(woman, "Y");
        clickCall(profile(man, woman));
        assertEquals(" The line is engaged", ShadowToast.getTextOfLatestToast());
        setFlag(woman, "N");

        // she refuses calls (tel 수신거부); DialogUserActivity reads that from the backend on a press
        JSONObject row = memberRow(woman);
        // The update needs the member's other fields, which are copied from her row. Each pair
        // maps a request name to a row column, for example userFile from file_name.
        Map<String, String> update = new HashMap<String, String>();
        String[][] keys = {{"id", "id"}, {"name", "name"}, {"subject", "subject"}, {"age", "age"},
                {"local", "local"}, {"userFile", "file_name"}, {"userSignature", "signature"}, {"nation", "nation"}};
        for (String[] key : keys) {
            update.put(key[0], row.getString(key[1]));
        }
        update.put("tel", "수신거부");
        update.put("push", "Y");
        new ServerConnectoer().updateMember(update);
        // The popup gets a Member built by hand with her stored values, as its intent extra.
        Member member = new Member();
        member.setUserId(String.valueOf(woman.getId()));
        member.setName("Jiyeon");
        member.setAge("30");
        member.setSubject("Looking for a friend");
        member.setLocal("Seoul");
        member.setFileName("none");
        member.setLat("37.5665");
        member.setLon("126.978");
        DialogUserActivity popup = Robolectric.buildActivity(DialogUserActivity.class,
                new Intent(app, DialogUserActivity.class).putExtra("member", member)).setup().get();
        popup.findViewById(R.id.btnCall).performClick();
        assertEquals("User is rejected", ShadowToast.getTextOfLatestToast());

        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, backend.pushes().size());
    }

    /**
     * His point lookup fails because the backend is stopped before the press, and the call screen
     * must open anyway.
     */
    @Test
    public void callFromHerMemberPopupGoesAheadWhenHisPointLookupFails() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 1500);
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        signIn(man);
        CloudStore.login(man);
        // Called only for its side effect of saving his location into the preferences.
        profile(man, woman); // his stored location
        Member member = new Member();
        member.setUserId(String.valueOf(woman.getId()));
        member.setFileName("none");
        member.setLat("37.5665");
        member.setLon("126.978");
        DialogUserActivity popup = Robolectric.buildActivity(DialogUserActivity.class,
                new Intent(app, DialogUserActivity.class).putExtra("member", member)).setup().get();

        backend.stop();
        popup.findViewById(R.id.btnCall).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Three calls reach her in turn. Cancel closes the session and stops the vibration. Thirty
     * silent seconds end with no answer and a closed session. Confirm connects the call, stops the
     * vibration and marks her busy. A later caller is then closed at once, starts no screen and
     * does not replace her current session.
     */
    @Test
    public void incomingCallRingsAndIsAnsweredOnce() throws Exception {
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        QBUser man = member("minsu", "Minsu", "남", 1500);
        QBUser otherMan = member("junho", "Junho", "남", 1500);
        signIn(woman);
        startCallService(woman);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Each new Ring reaches her call screen only if the closed session was cleared from the
        // manager, which onSessionClosed does when the ids match.
        Ring ring = new Ring(man, woman);
        assertEquals("Minsu", ((TextView) ring.dialog.findViewById(R.id.txt_content)).getText().toString());
        assertTrue(shadowOf(vibrator).isVibrating());
        ring.dialog.findViewById(R.id.btnCancel).performClick();
        ring.answer();
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSED, ring.session.getState());
        assertFalse(shadowOf(vibrator).isVibrating());

        ring = new Ring(man, woman);
        // Thirty seconds of looper time let the dialog's unanswered-ring timeout finish it with
        // RESULT_NO_ANSWER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(CallActivity.RESULT_NO_ANSWER, ring.answer());
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSED, ring.session.getState());

        ring = new Ring(man, woman);
        assertTrue(shadowOf(vibrator).isVibrating());
        ring.dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(CallActivity.RESULT_ACCEPT, ring.answer());
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CONNECTED, ring.session.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("Y", memberRow(woman).getString("flag"));

        // while in that call a second caller is turned away
        QBRTCSession second = startSession(otherMan, woman);
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSED, second.getState());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(ring.session, WebRtcSessionManager.getInstance(app).getCurrentSession());
    }

    /** An incoming session up to the ringing DialogCallActivity, opened for CallActivity's result. */
    private class Ring {
        /**
         * The session that rings.
         */
        final QBRTCSession session;
        /**
         * The callee's call screen, which waits for the dialog's result.
         */
        final CallActivity call;
        /**
         * The intent the call screen started for the dialog; it is reused as the request when the
         * result is delivered.
         */
        final Intent ringing;
        final DialogCallActivity dialog;

        /**
         * Starts a new session from caller to callee, then follows it to the ringing dialog.
         */
        Ring(QBUser caller, QBUser callee) throws Exception {
            this(startSession(caller, callee));
        }

        Ring(QBRTCSession session) {
            this.session = session;
            // The next started activity is consumed here, so it must be the call screen opened for
            // this session.
            Intent incoming = shadowOf(app).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), incoming.getComponent().getClassName());
            call = Robolectric.buildActivity(CallActivity.class, incoming).setup().get();
            ringing = shadowOf(call).getNextStartedActivity();
            assertEquals(DialogCallActivity.class.getName(), ringing.getComponent().getClassName());
            dialog = Robolectric.buildActivity(DialogCallActivity.class, ringing).setup().get();
        }

        /** Hands the dialog's answer back to the call screen. */
        int answer() {
            // The dialog must already have finished, so its result code is final.
            assertTrue(dialog.isFinishing());
            int code = shadowOf(dialog).getResultCode();
            shadowOf(call).receiveResult(ringing, code, null);
            return code;
        }
    }

    /** Another member (signed in to the QuickBlox stand-in meanwhile) calls the signed-in one. */
    private QBRTCSession startSession(QBUser caller, QBUser callee) throws Exception {
        CloudStore.login(caller);
        QBRTCSession session = QBRTCClient.getInstance(app).createNewSessionWithOpponents(
                Collections.singletonList(callee.getId()), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        session.startCall(new HashMap<String, String>());
        CloudStore.login(callee);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    /**
     * CallService.start only queues a service intent; building the service from that intent and
     * running create and startCommand brings it up. Its QuickBlox setup finishes in the
     * background, so the wait ends when exactly one RTC listener is registered for the user.
     */
    private void startCallService(final QBUser user) throws Exception {
        CallService.start(app, user);
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return CloudStore.rtcListeners(Collections.singletonList(user.getId())).size() == 1;
            }
        });
    }

    /** The profile popup as a grid cell opens it: the callee's row and the caller's point and gender. */
    private Intent profile(QBUser me, QBUser callee) throws Exception {
        SharedPrefsHelper.getInstance().save("lat", "37.5665");
        SharedPrefsHelper.getInstance().save("lng", "126.978");
        JSONObject mine = new JSONObject(new ServerConnectoer().getPoint(me.getLogin()));
        JSONObject row = memberRow(callee);
        return new Intent(app, DialogPUserActivity.class)
                .putExtra("userId", String.valueOf(callee.getId()))
                .putExtra("id", row.getString("id"))
                .putExtra("userStatus", row.getString("flag"))
                .putExtra("userGender", row.getString("gender"))
                .putExtra("userName", row.getString("name"))
                .putExtra("userAge", row.getString("age"))
                .putExtra("userSubject", row.getString("subject"))
                .putExtra("userLocal", row.getString("local"))
                .putExtra("userFileName", row.getString("file_name"))
                .putExtra("userLat", row.getString("lat"))
                .putExtra("userLon", row.getString("lon"))
                .putExtra("userNation", row.getString("nation"))
                .putExtra("userTel", row.getString("tel"))
                .putExtra("userSignature", row.getString("signature"))
                .putExtra("userProfile", row.getString("profile"))
                .putExtra("myGender", mine.getString("gender"))
                .putExtra("myPoint", mine.getString("point"));
    }

    /**
     * Builds the profile popup and presses its call button.
     */
    private void clickCall(Intent profile) {
        Robolectric.buildActivity(DialogPUserActivity.class, profile).setup().get()
                .findViewById(R.id.btnCall).performClick();
    }

    /**
     * Backend member rows are looked up by QuickBlox id as a string.
     */
    private static JSONObject memberRow(QBUser user) throws Exception {
        return new JSONObject(new ServerConnectoer().getMember(String.valueOf(user.getId())));
    }

    /**
     * Sets the member's busy flag through the call-start request; Y makes the callee look engaged.
     */
    private static void setFlag(QBUser user, String flag) throws Exception {
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", user.getLogin());
        param.put("flag", flag);
        new ServerConnectoer().callStart(param);
    }

    private static List<QBEvent> pushEvents() throws Exception {
        return QBPushNotifications.getEvents(new QBPagedRequestBuilder()).perform();
    }
}
