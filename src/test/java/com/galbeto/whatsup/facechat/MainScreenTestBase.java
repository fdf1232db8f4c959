package com.galbeto.whatsup.facechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Opens the main screen for a signed-in member and his members grid, as a user would. */
public abstract class MainScreenTestBase extends AppTestBase {
    protected AllActivity all;
    protected GridView grid;

    /** Signs him in (chat included), opens AllActivity and waits for the members grid. */
    protected AllActivity openMain(QBUser user) throws Exception {
        signIn(user);
        return openMain();
    }

    /** Opens AllActivity for the signed-in member and waits for the members grid. */
    protected AllActivity openMain() throws Exception {
        CloudStore.login(SharedPrefsHelper.getInstance().getQbUser());
        all = Robolectric.buildActivity(AllActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllActivity.class)).setup().get();
        grid = (GridView) all.findViewById(R.id.list_opponents);
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return all;
    }

    /** Taps the grid cell of the member with this name and opens the popup it starts. */
    protected DialogPUserActivity openProfile(String name) throws Exception {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Member m = (Member) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            if (m.getName().equals(name)) {
                grid.getChildAt(i).performClick();
                Intent intent = shadowOf(all).getNextStartedActivity();
                return Robolectric.buildActivity(DialogPUserActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    /** Changes a member's talk topic (by the app's own update_member call). */
    protected static void setTopic(String login, String topic) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (String key : new String[] {"name", "age", "local", "userFile", "tel", "push", "userSignature", "nation"}) {
            p.put(key, "");
        }
        p.put("id", login);
        p.put("subject", topic);
        new ServerConnectoer().updateMember(p);
    }

    /** Moves a member (by the app's own update_location call). */
    protected static void moveTo(String login, String lat, String lon) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("id", login);
        p.put("lat", lat);
        p.put("lon", lon);
        new ServerConnectoer().updateGps(p);
    }
}
