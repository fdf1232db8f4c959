/*
 * Drives the same launch path as StartTest, but from the seed file and for whichever member
 * -Dmember names, and prints the result instead of asserting it. It seeds the backend and then
 * signs every seeded line up with QuickBlox, which gives both sides the same members and ids. Next
 * it builds SplashActivity, the service and AllActivity by hand from the intents the splash
 * leaves. The printing waits until the member grid has at least one row.
 */
package com.galbeto.whatsup.facechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.services.CallService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * The README's start command (not a test): the backend stand-in with stubs/backend/seed.txt,
 * the seeded members known to the QuickBlox stand-in, the member given by -Dmember (minsu by
 * default) signed in as the sign-in service would leave him, then SplashActivity launched. It
 * prints what the main screen shows and ends.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Path seed = Paths.get("stubs/backend/seed.txt");
        backend.seed(seed);
        String login = System.getProperty("member", "minsu");
        QBUser signedIn = null;
        // The seed file is read again here with its own parsing. A line is skipped only when it is
        // blank or when '#' is its very first character. Only field 0 (login), field 1 (full name)
        // and field 8 (QuickBlox id) are used, so a line with fewer than nine fields throws
        // ArrayIndexOutOfBoundsException.
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            // The password is "secret-" followed by the trimmed login, for example secret-minsu
            // for minsu.
            QBUser user = new QBUser(f[0].trim(), "secret-" + f[0].trim());
            // Field 8 is also the column the server-side seed stores as user_id, so the QuickBlox
            // id and the backend's member record agree.
            user.setId(Integer.valueOf(f[8].trim()));
            user.setFullName(f[1].trim());
            user.setTags(new com.quickblox.core.helper.StringifyArrayList<String>(
                    java.util.Collections.singletonList(ROOM)));
            QBUsers.signUp(user).perform();
            // If no line's login equals the -Dmember value, signedIn stays null and signIn
            // receives null. The later getFullName call then throws NullPointerException.
            if (user.getLogin().equals(login)) {
                signedIn = user;
            }
        }
        signIn(signedIn);

        // Robolectric only records the activity and the service the splash asks to start. The test
        // pops both intents, runs CallService through create and one startCommand, and then sets
        // up AllActivity from the splash's own intent.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent main = shadowOf(splash).getNextStartedActivity();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
        final AllActivity all = Robolectric.buildActivity(AllActivity.class, main).setup().get();
        final GridView grid = (GridView) all.findViewById(R.id.list_opponents);
        // Waits for at least one member row, so the printed list is not empty just because the
        // grid had not loaded yet.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });

        System.out.println("== " + all.getString(R.string.app_name) + ": main screen of "
                + signedIn.getFullName() + " (" + login + ")");
        System.out.println("Points: " + text(all, R.id.user_point));
        View badge = all.findViewById(R.id.chat_noti_msg);
        System.out.println("Unread messages: "
                + (badge.getVisibility() == View.VISIBLE ? text(all, R.id.chat_noti_msg) : "0"));
        // The tabs are listed in this order and not by id name; StartTest shows that tab_fourth
        // selects page 2 and tab_second selects page 3.
        System.out.println("Tabs: " + text(all, R.id.tab_first) + " | " + text(all, R.id.tab_third) + " | "
                + text(all, R.id.tab_fourth) + " | " + text(all, R.id.tab_second) + " | "
                + text(all, R.id.tab_fifth) + " | " + text(all, R.id.tab_sixth)
                + "  (page " + ((ViewPager) all.findViewById(R.id.vp)).getCurrentItem() + ")");
        System.out.println("Members:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Member m = (Member) grid.getAdapter().getItem(i);
            System.out.println("  " + m.getName() + " (" + m.getAge() + ", " + m.getLocal() + ") - " + m.getSubject());
        }
    }
}
