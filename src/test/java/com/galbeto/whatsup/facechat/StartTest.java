/*
 * Tests the launch path from SplashActivity to the main screen, with the state prepared first:
 * minsu has 40 points, three messages from jiyeon await him, and his call flag on the server is Y.
 * The first test starts the service and AllActivity from the intents the splash recorded. It then
 * checks the points, the unread badge and notification, the call flag read back as N, paging by
 * tab, and the refresh link. The second test checks that with no signed-in member the splash only
 * shows a prompt and starts nothing.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class StartTest extends AppTestBase {

    @Test
    public void splashLogsInAndMainScreenShowsPoints() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 40);
        QBUser her = member("jiyeon", "Jiyeon", "여", 0);
        // The three messages are created under jiyeon's login and addressed to minsu's id, which
        // gives the badge and the notification count of 3 expected below. logout runs before minsu
        // is signed in.
        CloudStore.login(her);
        for (int i = 0; i < 3; i++) {
            QBChatMessage msg = new QBChatMessage();
            msg.setBody("hi " + i);
            msg.setRecipientId(man.getId());
            QBRestChatService.createMessage(msg, false).perform();
        }
        CloudStore.logout();
        // Sets minsu's call flag to Y on the server. The flag read back at the end must be N, so
        // the launch has to clear it.
        Map<String, String> engaged = new HashMap<String, String>();
        engaged.put("id", "minsu");
        engaged.put("flag", "Y");
        new ServerConnectoer().callStart(engaged);
        signIn(man);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AllActivity.class.getName(), next.getComponent().getClassName());

        // The service intent is taken from the application's queue and run through one
        // startCommand. Only after that does the test wait for the QuickBlox chat login, which
        // must end up as minsu.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(com.galbeto.whatsup.facechat.services.CallService.class, service)
                .create().startCommand(0, 1);
        waitUntil(() -> QBChatService.getInstance().isLoggedIn());
        assertEquals("minsu", QBChatService.getInstance().getUser().getLogin());

        AllActivity all = Robolectric.buildActivity(AllActivity.class, next).setup().get();
        assertEquals("40", ((TextView) all.findViewById(R.id.user_point)).getText().toString());
        final TextView badge = (TextView) all.findViewById(R.id.chat_noti_msg);
        // The badge may become visible only after the unread count arrives, so the test waits
        // before it reads the text.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
        NotificationManager nm = (NotificationManager) all.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, which must carry the unread-count text.
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You have 3 messages", notice.extras.getString(Notification.EXTRA_TEXT));
        // getMember looks the member up by his QuickBlox id, not by his login, and returns JSON
        // whose flag must now be N.
        JSONObject me = new JSONObject(new ServerConnectoer().getMember(String.valueOf(man.getId())));
        assertEquals("N", me.getString("flag"));

        // The tab ids do not follow page order: tab_fourth must select page 2 and tab_second page
        // 3.
        ViewPager pager = (ViewPager) all.findViewById(R.id.vp);
        all.findViewById(R.id.tab_fourth).performClick();
        assertEquals(2, pager.getCurrentItem());
        all.findViewById(R.id.tab_second).performClick();
        assertEquals(3, pager.getCurrentItem());
        all.findViewById(R.id.textView2).performClick(); // refresh: the main screen afresh
        assertEquals(AllActivity.class.getName(),
                shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs with no member signed in. The splash must show the prompt and start neither an activity
     * nor a service.
     */
    @Test
    public void withoutSavedMemberSplashAsksToSignIn() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Please sign in first.",
                ((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
