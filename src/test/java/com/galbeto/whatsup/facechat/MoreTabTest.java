/*
 * Exercises the more tab's buttons and the activities they start, with users and point balances
 * held on the test backend. Each test signs a user in through show or signIn, clicks a view, takes
 * the started intent with started() and builds its target with open. Because the intent is kept,
 * the same screen can be opened again under another signed-in user. Balances are checked on the
 * backend through ServerConnectoer instead of on screen, and the backend is stopped partway
 * through one test to check the failure toasts.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galbeto.whatsup.facechat.activities.DayCheckActivity;
import com.galbeto.whatsup.facechat.activities.LargeImagesActivity;
import com.galbeto.whatsup.facechat.activities.MoreSetFragment;
import com.galbeto.whatsup.facechat.activities.setactivity.CheckConfrimActivity;
import com.galbeto.whatsup.facechat.activities.setactivity.ConversationAcitivity;
import com.galbeto.whatsup.facechat.activities.setactivity.PointExchangeActivity;
import com.galbeto.whatsup.facechat.model.Board;
import com.galbeto.whatsup.facechat.util.ConversationConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The more tab (MoreSetFragment) and the screens it opens. */
public class MoreTabTest extends TabTestBase {

    @Test
    public void attendanceGivesAManFiftyPointsOnceAndTellsAWomanItIsForMen() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        QBUser jiyeon = member("jiyeon", "Jiyeon", "여", 0);
        MoreSetFragment more = show(minsu, new MoreSetFragment());
        more.getView().findViewById(R.id.more_attendance).performClick();
        Intent attendance = started();
        assertEquals(DayCheckActivity.class.getName(), attendance.getComponent().getClassName());

        // The attendance screen is opened twice with the same intent: the first visit credits 50
        // and the second is refused, so the balance ends at 50 and not 100.
        open(DayCheckActivity.class, attendance);
        assertEquals("Add 50 point", ShadowToast.getTextOfLatestToast());
        open(DayCheckActivity.class, attendance);
        assertEquals("You have already checked attendance", ShadowToast.getTextOfLatestToast());
        assertEquals("50", point("minsu"));

        // The intent started for Minsu is replayed after Jiyeon signs in, so the gender check runs
        // on whoever is signed in now and not on who opened the screen.
        signIn(jiyeon);
        open(DayCheckActivity.class, attendance);
        assertEquals("This function is only for men", ShadowToast.getTextOfLatestToast());
        assertEquals("0", point("jiyeon"));
    }

    @Test
    public void exchangeNeedsConsentAndAWomanAndFilesHerRequest() throws Exception {
        // Both members start with 20000 points, so only gender decides the outcome.
        QBUser minsu = member("minsu", "Minsu", "남", 20000);
        QBUser jiyeon = member("jiyeon", "Jiyeon", "여", 20000);
        MoreSetFragment more = show(minsu, new MoreSetFragment());
        more.getView().findViewById(R.id.more_exchange).performClick();
        Intent consent = started();

        CheckConfrimActivity check = open(CheckConfrimActivity.class, consent);
        // Confirming before the checkbox is ticked is refused ahead of any gender check.
        check.findViewById(R.id.exchange_confirm).performClick();
        assertEquals("I need to check consent.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) check.findViewById(R.id.checkbox_cheked)).setChecked(true);
        check.findViewById(R.id.exchange_confirm).performClick();
        assertEquals("It is a female member function.", ShadowToast.getTextOfLatestToast());
        // The man gets the women-only message, and no exchange screen is started.
        assertNull(started());

        signIn(jiyeon);
        check = open(CheckConfrimActivity.class, consent);
        ((CheckBox) check.findViewById(R.id.checkbox_cheked)).setChecked(true);
        check.findViewById(R.id.exchange_confirm).performClick();
        // The exchange screen is built from the intent the consent screen started.
        PointExchangeActivity exchange = open(PointExchangeActivity.class, started());
        assertEquals("20000", text(exchange, R.id.user_point));
        assertEquals("20000", text(exchange, R.id.user_cash));
        ((EditText) exchange.findViewById(R.id.useraccount)).setText("123-456");
        ((EditText) exchange.findViewById(R.id.username)).setText("Jiyeon Kim");
        // One request takes 10000 points, so 20000 minus 10000 leaves the 10000 read from the
        // backend.
        exchange.findViewById(R.id.exchange_confirm).performClick();
        assertTrue(ShadowToast.showedToast("Exchange of 10000 points requested."));
        assertEquals("10000", point("jiyeon"));
    }

    @Test
    public void failedExchangeGenderLookupOrHistoryIsNotShownAsDoneOrAsAMan() throws Exception {
        signIn(member("jiyeon", "Jiyeon", "여", 0));
        // A null intent builds the screen directly, with the signed-in woman holding 0 points.
        PointExchangeActivity exchange = open(PointExchangeActivity.class, null);
        exchange.findViewById(R.id.exchange_confirm).performClick();
        // With a zero balance the request stops at the points check, and the toast reports the
        // balance.
        assertEquals("Not enough points (0).", ShadowToast.getTextOfLatestToast());

        // With the backend down, the same click must show a connection error, with no refund toast
        // and without closing the screen.
        backend.stop();
        exchange.findViewById(R.id.exchange_confirm).performClick();
        assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("Refunded"));
        assertFalse(exchange.isFinishing());

        CheckConfrimActivity check = open(CheckConfrimActivity.class, null);
        ((CheckBox) check.findViewById(R.id.checkbox_cheked)).setChecked(true);
        // The consent screen's gender lookup fails too, and the test expects the connection error
        // instead of the message meant for men.
        check.findViewById(R.id.exchange_confirm).performClick();
        assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset(); // nor is a history that can't be fetched shown as an empty one
        open(ConversationAcitivity.class, null);
        assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointHistoryAndNoticesAreListed() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 100);
        ServerConnectoer conn = new ServerConnectoer();
        Map<String, String> attendance = new HashMap<String, String>();
        attendance.put("id", "minsu");
        attendance.put("point", "50");
        attendance.put("first_check", "true");
        // Credits 50 as a first attendance check and then records a chat that costs 30: 100 plus
        // 50 is 150, and 150 minus 30 is 120.
        conn.chargePoint(attendance);
        conn.createChat("minsu");
        MoreSetFragment more = show(minsu, new MoreSetFragment());
        ListView list = (ListView) more.getView().findViewById(R.id.more_list);

        more.getView().findViewById(R.id.more_point_list).performClick();
        // Three entries are listed, newest first, so the chat is row 0 and the attendance is row
        // 1.
        assertEquals(3, list.getAdapter().getCount());
        View chat = row(list, 0);
        // Each title starts with its kind and an opening bracket; the rest of the title is not
        // checked.
        assertTrue(text(chat, R.id.txt_point).startsWith("Chat("));
        assertEquals("Use Point : 30 Get Point : 0 Now Point :120", text(chat, R.id.txt_point_subject));
        View day = row(list, 1);
        assertTrue(text(day, R.id.txt_point).startsWith("Attendance check("));
        assertEquals("Use Point : 0 Get Point : 50 Now Point :150", text(day, R.id.txt_point_subject));

        // The notice button fills the same ListView with another adapter.
        more.getView().findViewById(R.id.more_notice).performClick();
        assertEquals(2, list.getAdapter().getCount());
        View notice = row(list, 0);
        assertEquals("Earn points by chatting", text(notice, R.id.text_subject));
        // The date column shows a relative age in seconds or minutes, followed by the hit count.
        assertTrue(text(notice, R.id.text_date).matches("\\d+(sec|min) ago / HIT 0"));
        ((Board) list.getAdapter().getItem(0)).setDatetime("");
        assertEquals(" / HIT 0", text(row(list, 0), R.id.text_date));
    }

    @Test
    public void conversationHistoryListsPartnersAndOpensTheirPhoto() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        QBUser jiyeon = member("jiyeon", "Jiyeon", "여", 0);
        QBUser sora = member("sora", "Sora", "여", 0);
        talk("minsu", jiyeon);
        talk("minsu", sora);
        MoreSetFragment more = show(minsu, new MoreSetFragment());
        more.getView().findViewById(R.id.more_conversation).performClick();
        ConversationAcitivity history = open(ConversationAcitivity.class, started());

        ListView list = (ListView) history.findViewById(R.id.list_conversation);
        // There is one row per partner, and Sora, the later partner, comes first.
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 0);
        // A row reads name / age / area / followed by further text that is not checked here.
        assertTrue(text(row, R.id.opponentsName).startsWith("Sora / 30 / Seoul / "));
        assertTrue(text(row(list, 1), R.id.opponentsName).startsWith("Jiyeon"));
        row.findViewById(R.id.image_opponent_icon).performClick();
        Intent photo = started();
        assertEquals(LargeImagesActivity.class.getName(), photo.getComponent().getClassName());
        // For Sora's row the photo screen receives the file name "none".
        assertEquals("none", photo.getStringExtra("fileName"));
    }

    /**
     * Writes one conversation record to the backend, with the login under id and the partner's
     * QuickBlox id, as a string, under caller.
     */
    private static void talk(String login, QBUser partner) throws Exception {
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", login);
        param.put("caller", String.valueOf(partner.getId()));
        param.put("msg", "hello");
        new ConversationConnector().insertConversation(param);
    }

    /**
     * Parses the JSON the backend returns for a login and gives its point balance as a string.
     */
    private static String point(String login) throws Exception {
        return new JSONObject(new ServerConnectoer().getPoint(login)).getString("point");
    }
}
