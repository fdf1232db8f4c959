package com.galbeto.whatsup.facechat;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend stand-in (reached through the proxy setting) and a
 * fresh QuickBlox stand-in. Members are made as the sign-in service would leave them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static final String ROOM = "room";
    protected BackendServer backend;

    @Before
    public void startStandIns() throws Exception {
        CloudStore.reset();
        backend = BackendServer.start(0).useAsProxy();
    }

    @After
    public void stopStandIns() {
        backend.stop();
    }

    /** A member in QuickBlox (login = mb_id, tag ROOM) and in the backend, with points bought. */
    protected QBUser member(String login, String name, String gender, int points) throws Exception {
        QBUser user = new QBUser(login, "secret-" + login);
        user.setFullName(name);
        user.setTags(new StringifyArrayList<String>(Collections.singletonList(ROOM)));
        user = QBUsers.signUp(user).perform();
        user.setPassword("secret-" + login);
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", login);
        param.put("password", "pw");
        param.put("name", name);
        param.put("gender", gender);
        param.put("age", "30");
        param.put("subject", "Looking for a friend");
        param.put("local", "Seoul");
        param.put("lat", "37.5665");
        param.put("lon", "126.978");
        param.put("userSignature", "N");
        param.put("userId", String.valueOf(user.getId()));
        param.put("userFile", "none");
        param.put("nation", "korea");
        param.put("memo", "hello");
        ServerConnectoer conn = new ServerConnectoer();
        conn.joinMember(param);
        if (points > 0) {
            Map<String, String> charge = new HashMap<String, String>();
            charge.put("id", login);
            charge.put("paycheck", "Y");
            charge.put("point", String.valueOf(points));
            charge.put("json", "{\"productId\":\"seed\"}");
            charge.put("signature", "seed");
            conn.chargePoint(charge);
        }
        return user;
    }

    /** Leaves the member signed in, as the sign-in service would, with a known location. */
    protected void signIn(QBUser user) {
        SharedPrefsHelper.getInstance().saveQbUser(user);
        SharedPrefsHelper.getInstance().save("current_room_name", ROOM);
        SharedPrefsHelper.getInstance().save("popup-today",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** The model of the Glide request that the view holds as its tag (a resource id or a URL). */
    protected static Object glideModel(android.view.View view) {
        return org.robolectric.util.ReflectionHelpers.getField(view.getTag(), "model");
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** Lets background QuickBlox work finish and its callbacks run. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
