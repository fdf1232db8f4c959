package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.DialogUserActivity;
import com.galbeto.whatsup.facechat.model.Member;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfilePopupTest extends MainScreenTestBase {

    @Test
    public void gridCellOpensHerProfileWithDistance() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        setTopic("jiyeon", "Looking for a lover");
        moveTo("jiyeon", "35.1796", "129.0756");
        openMain(member("minsu", "Minsu", "남", 40));

        DialogPUserActivity popup = openProfile("Jiyeon");
        assertEquals("Jiyeon", text(popup, R.id.userName));
        assertEquals("30", text(popup, R.id.userAge));
        assertEquals("Looking for a lover", text(popup, R.id.userSubject));
        assertEquals("325.0", text(popup, R.id.userFar));

        // the same member handed over as a Member
        Intent intent = new Intent(all, DialogUserActivity.class)
                .putExtra("member", (Member) grid.getAdapter().getItem(0));
        DialogUserActivity other = Robolectric.buildActivity(DialogUserActivity.class, intent).setup().get();
        assertEquals("Jiyeon,", text(other, R.id.userName));
        assertEquals("Looking for a lover", text(other, R.id.userSubject));
        assertEquals("325.0", text(other, R.id.userFar));
    }
}
