/*
 * Drives the chat button of a member's profile popup on the main screen and checks what follows:
 * the point balance, the push sent to the receiver and the receiver's QuickBlox dialogs. One test
 * has a man with 40 points chat twice with a woman. The other checks that chat to a member of the
 * same sex is refused, and that a man with too few points is sent to PaymentActivity. Both tests
 * use the send and startedClass helpers.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.galbeto.whatsup.facechat.activities.CustomChatDialog;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChatMessageTest extends MainScreenTestBase {

    @Test
    public void hisChatReachesHerAndCostsThirtyPoints() throws Exception {
        // The fourth argument is the starting point balance: the man's 40 drops to 10 after one
        // paid chat (40 - 30), and the woman's 0 is never checked.
        QBUser her = member("jiyeon", "Jiyeon", "여", 0);
        QBUser man = member("minsu", "Minsu", "남", 40);
        openMain(man);
        DialogPUserActivity popup = openProfile("Jiyeon");

        send(popup, "Hello Jiyeon");
        waitUntil(() -> "Send complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10", new JSONObject(new ServerConnectoer().getPoint("minsu")).getString("point"));
        // The push goes to the receiver's numeric QuickBlox id, not to her login, so the test
        // compares it with her.getId().
        assertEquals("chat_push", backend.pushes().get(0).get("type"));
        assertEquals(String.valueOf(her.getId()), backend.pushes().get(0).get("to"));

        // 10 points left: the next message is delivered but not paid, so he is sent to buy points
        send(popup, "Are you there?");
        waitUntil(() -> startedClass(popup).equals(PaymentActivity.class.getName()));
        assertEquals("Not enough points. Please buy points. (10)", ShadowToast.getTextOfLatestToast());

        // Logging the QuickBlox client in as her makes the REST calls below read her side: both
        // messages count as unread, so the unpaid second one was delivered.
        CloudStore.login(her);
        assertEquals(2, (int) QBRestChatService.getTotalUnreadMessagesCount(null, null).perform());
        List<QBChatDialog> dialogs = QBRestChatService.getChatDialogs(QBDialogType.PRIVATE, null).perform();
        // On her side the dialog is named after the sender, and its last message is the second,
        // unpaid one.
        assertEquals("Minsu", dialogs.get(0).getName());
        assertEquals("Are you there?", dialogs.get(0).getLastMessage());
    }

    @Test
    public void chatToAManIsRefusedAndAManUnderThirtyPointsIsSentToBuy() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        QBUser poorMan = member("junho", "Junho", "남", 20);
        openMain(member("minsu", "Minsu", "남", 40));

        DialogPUserActivity popup = openProfile("Junho");
        // The other man is refused before anything starts: there is a toast, startedClass gives ""
        // and no CustomChatDialog shows.
        popup.findViewById(R.id.btn_chat).performClick();
        assertEquals("You can not talk with same sex.", ShadowToast.getTextOfLatestToast());
        assertEquals("", startedClass(popup));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomChatDialog);

        // With 20 points, below the 30 a chat costs, the chat button starts PaymentActivity at
        // once instead of opening the chat dialog.
        openMain(poorMan);
        popup = openProfile("Jiyeon");
        popup.findViewById(R.id.btn_chat).performClick();
        assertEquals(PaymentActivity.class.getName(), startedClass(popup));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomChatDialog);
    }

    /** Types a message in the chat dialog the popup's chat button opens, and sends it. */
    private static void send(DialogPUserActivity popup, String message) {
        // The latest dialog is taken to be the one this click opened, so the method only works
        // while the member can still open the chat dialog.
        popup.findViewById(R.id.btn_chat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sendMsg)).setText(message);
        dialog.findViewById(R.id.confirmMsg).performClick();
    }

    private static String startedClass(DialogPUserActivity popup) {
        // peek leaves the intent queued, so waitUntil can poll this repeatedly; when nothing was
        // started the result is "", which the refusal case expects.
        Intent intent = shadowOf(popup).peekNextStartedActivity();
        return intent == null ? "" : intent.getComponent().getClassName();
    }
}
