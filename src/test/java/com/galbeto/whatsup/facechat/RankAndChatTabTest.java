/*
 * Tests the rank tab and the chat tab, each hosted alone through the inherited show helper, which
 * signs the member in, stores a fixed own location and adds the fragment to a plain
 * FragmentActivity. Before each fragment is shown, the tests prepare members with member, likes
 * through ServerConnectoer, or chat messages through the QuickBlox REST service, so the first load
 * already sees that data. The rank test then builds each row through the adapter and clicks its
 * parts. The chat test waits for the dialog list to fill before it reads the row.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.CustomChatDialog;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.RankFragment;
import com.galbeto.whatsup.facechat.chat.ui.activity.DialogsFragment;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The rank tab (RankFragment) and the chat tab (DialogsFragment). */
public class RankAndChatTabTest extends TabTestBase {

    @Test
    public void rankListsMembersByLikesAndItsRowsWork() throws Exception {
        // The likes are given before the fragment is shown, so the first load already has them:
        // Sora gets 2, Jiyeon 1 and Minsu 0. That is the order and the counts asserted row by row
        // below.
        QBUser minsu = member("minsu", "Minsu", "남", 2000);
        member("jiyeon", "Jiyeon", "여", 0);
        member("sora", "Sora", "여", 0);
        ServerConnectoer conn = new ServerConnectoer();
        conn.like("sora");
        conn.like("sora");
        conn.like("jiyeon");
        CloudStore.login(minsu);
        RankFragment rank = show(minsu, new RankFragment());
        ListView list = (ListView) rank.getView().findViewById(R.id.list_rank);

        assertEquals(3, list.getAdapter().getCount());
        String[][] expected = {{"Sora", "2"}, {"Jiyeon", "1"}, {"Minsu", "0"}};
        for (int i = 0; i < expected.length; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.rank_opponentsName));
            assertEquals(expected[i][1], text(row, R.id.rank_user_like));
        }

        // Clicking the row at position 1 must toast its rank counted from one, so the second row
        // shows "Rank 2".
        row(list, 1).performClick();
        assertEquals("Rank 2", ShadowToast.getTextOfLatestToast());

        // Each click checks a different control of Sora's row: the photo opens her profile, the
        // chat button shows a CustomChatDialog, and the video button starts CallActivity.
        View sora = row(list, 0);
        sora.findViewById(R.id.rank_image_opponent_icon).performClick();
        // started() pops the profile intent off the application's queue, so the later
        // startedName() sees the intent from the video-call click and not this one.
        assertEquals("Sora", text(open(DialogPUserActivity.class, started()), R.id.userName));
        sora.findViewById(R.id.btnRankChat).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomChatDialog);
        sora.findViewById(R.id.btnRankVideoChat).performClick();
        assertEquals(CallActivity.class.getName(), startedName());
    }

    /**
     * Jiyeon has the one like and comes first, so item 0 is Jiyeon and item 1 is Minsu. The file
     * names are set on the adapter's own Member objects, so the next getView calls see them.
     */
    @Test
    public void recycledRankRowTakesThePlaceholderForAShortFileName() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        member("jiyeon", "Jiyeon", "여", 0);
        new ServerConnectoer().like("jiyeon");
        ListView list = (ListView) show(minsu, new RankFragment()).getView().findViewById(R.id.list_rank);
        ((Member) list.getAdapter().getItem(0)).setFileName("jiyeon.jpg");
        ((Member) list.getAdapter().getItem(1)).setFileName("");

        // Row 0 is built with Jiyeon's photo and then passed back as convertView for Minsu, whose
        // file name is empty. The reused image view must switch to the img_no_man placeholder and
        // not keep her photo.
        View row = row(list, 0);
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.img_no_man, glideModel(row.findViewById(R.id.rank_image_opponent_icon)));
    }

    @Test
    public void chatTabShowsHerDialogWithTheLastMessageAndTwoUnread() throws Exception {
        // The two messages are created while Jiyeon is logged in and are addressed to Minsu's id.
        // Minsu is logged in again before his tab loads, so the test expects one dialog from
        // Jiyeon with both messages unread.
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        QBUser jiyeon = member("jiyeon", "Jiyeon", "여", 0);
        CloudStore.login(jiyeon);
        send(minsu, "Hi");
        send(minsu, "Are you there?");
        CloudStore.login(minsu);

        DialogsFragment chats = show(minsu, new DialogsFragment());
        final ListView list = (ListView) chats.getView().findViewById(R.id.list_dialogs);
        // The dialog list may fill after show returns, so the test waits until the adapter exists
        // and holds exactly one dialog before it builds the row.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        View row = row(list, 0);
        assertEquals("Jiyeon", text(row, R.id.dialog_name));
        // The last message shown is the later of the two bodies sent.
        assertEquals("Are you there?", text(row, R.id.dialog_last_message));
        assertEquals("2", text(row, R.id.dialog_unread_count));
    }

    /**
     * Builds a message with only a body and a recipient id and creates it through the REST chat
     * service. The sender is whoever CloudStore has logged in when this is called.
     */
    private static void send(QBUser to, String body) throws Exception {
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        message.setRecipientId(to.getId());
        QBRestChatService.createMessage(message, false).perform();
    }}
