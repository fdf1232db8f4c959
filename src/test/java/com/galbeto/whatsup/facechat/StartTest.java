package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.SplashActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class StartTest extends AppTestBase {

    @Test
    public void splashLogsInAndMainScreenShowsPoints() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 40);
        signIn(man);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AllActivity.class.getName(), next.getComponent().getClassName());

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(com.galbeto.whatsup.facechat.services.CallService.class, service)
                .create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return QBChatService.getInstance().isLoggedIn();
            }
        });

        ActivityController<AllActivity> controller = Robolectric.buildActivity(AllActivity.class, next).setup();
        final AllActivity all = controller.get();
        assertEquals("40", ((TextView) all.findViewById(R.id.user_point)).getText().toString());
    }
}
