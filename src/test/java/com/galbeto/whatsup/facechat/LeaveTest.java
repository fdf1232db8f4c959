/*
 * Checks the ways the main screen logs its member out of the backend: pressing back twice, a
 * screen-off broadcast and the app's UI being hidden. Pressing back once only warns with a toast.
 * logIn first puts the member in the logged-in state, so that each check starts from a login.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class LeaveTest extends MainScreenTestBase {

    @Test
    public void backTwiceLogsOutAndCloses() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        QBUser man = member("minsu", "Minsu", "남", 40);
        logIn();
        openMain(man);

        // The first press only shows the toast and leaves the activity open and the member logged
        // in.
        all.onBackPressed();
        assertEquals("'Back'Press the button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(all.isFinishing());
        assertEquals(Boolean.TRUE, backend.loggedIn("minsu"));

        all.onBackPressed();
        assertTrue(all.isFinishing());
        assertEquals(Boolean.FALSE, backend.loggedIn("minsu"));
    }

    @Test
    public void screenOffAndHidingTheAppLogOut() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        QBUser man = member("minsu", "Minsu", "남", 40);
        logIn();
        openMain(man);

        // The broadcast is delivered through the main looper, so the looper is idled before the
        // logout is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, backend.loggedIn("minsu"));

        // The member is logged in again, so the check that follows shows a logout caused by
        // onTrimMemory and not one left over from the screen-off broadcast.
        logIn();
        all.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(Boolean.FALSE, backend.loggedIn("minsu"));
    }

    /** Logs Minsu in to the backend, as his sign-in does. */
    private void logIn() throws Exception {
        // loginMember is keyed by login, and the assertion confirms the backend took it before any
        // leave step runs.
        new ServerConnectoer().loginMember(Collections.singletonMap("id", "minsu"));
        assertEquals(Boolean.TRUE, backend.loggedIn("minsu"));
    }
}
