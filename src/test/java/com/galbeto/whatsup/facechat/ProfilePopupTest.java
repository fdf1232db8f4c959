/*
 * Opens a member's profile popup from the main screen's grid and checks what it shows. The same
 * member is shown in two ways: through openProfile, which returns a DialogPUserActivity, and by
 * passing the grid's Member as the "member" extra to DialogUserActivity. Both should give the same
 * distance from the viewer.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.DialogUserActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ProfilePopupTest extends MainScreenTestBase {

    @Test
    public void gridCellOpensHerProfileWithDistance() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        setTopic("jiyeon", "Looking for a lover");
        // Busan coordinates, so both popups show a distance of 325, without the unit the grid
        // adds.
        moveTo("jiyeon", "35.1796", "129.0756");
        openMain(member("minsu", "Minsu", "남", 40));

        DialogPUserActivity popup = openProfile("Jiyeon");
        assertEquals("Jiyeon", text(popup, R.id.userName));
        assertEquals("30", text(popup, R.id.userAge));
        assertEquals("Looking for a lover", text(popup, R.id.userSubject));
        assertEquals("325", text(popup, R.id.userFar));

        // the same member handed over as a Member
        Intent intent = new Intent(all, DialogUserActivity.class)
                .putExtra("member", (Member) grid.getAdapter().getItem(0));
        DialogUserActivity other = Robolectric.buildActivity(DialogUserActivity.class, intent).setup().get();
        // This popup shows the name followed by a comma.
        assertEquals("Jiyeon,", text(other, R.id.userName));
        assertEquals("Looking for a lover", text(other, R.id.userSubject));
        assertEquals("325", text(other, R.id.userFar));
    }

    @Test
    public void herProfilesAndChatOpenWithoutAPhoto() throws Exception {
        QBUser her = member("jiyeon", "Jiyeon", "여", 0);
        Path seed = Files.createTempFile("seed", ".txt"); // her row again, with no file name
        // Written as UTF-8 so that the Korean gender field reaches the backend unchanged.
        Files.write(seed, ("jiyeon|Jiyeon|여|30|Looking for a friend|Seoul|35.1796|129.0756|" + her.getId()
                + "||0|korea|N|hello").getBytes(StandardCharsets.UTF_8));
        backend.seed(seed);
        openMain(member("minsu", "Minsu", "남", 40));

        DialogPUserActivity popup = openProfile("Jiyeon");
        assertEquals("325", text(popup, R.id.userFar));
        popup.findViewById(R.id.btn_chat).performClick();
        // The chat button opens a dialog titled with her name and age in brackets, read from that
        // dialog's own window.
        assertEquals("Jiyeon(30)", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.opponent_name));

        Intent intent = new Intent(all, DialogUserActivity.class)
                .putExtra("member", (Member) grid.getAdapter().getItem(0));
        DialogUserActivity other = Robolectric.buildActivity(DialogUserActivity.class, intent).setup().get();
        // The second popup still shows her distance when she has no photo.
        assertEquals("325", text(other, R.id.userFar));
    }
}
