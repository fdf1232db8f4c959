/*
 * Checks the points purchase screen and the once-a-day popup against the test backend. Purchases
 * go through PaidBilling, a switch the test turns on for a single click and off again in a finally
 * block, so later purchases fail as before. The popup is reached by opening the main screen, which
 * shows the members tab first, and then picking the PopupActivity intent out of everything the
 * application started.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.activities.PopupActivity;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import billing.PaidBilling;

public class PaymentPopupTest extends AppTestBase {

    @Test
    public void onlyACompletedPurchaseRaisesThePoints() throws Exception {
        signIn(member("minsu", "Minsu", "남", 500));
        PaymentActivity payment = Robolectric.setupActivity(PaymentActivity.class);
        assertEquals("500", ((TextView) payment.findViewById(R.id.payment_point)).getText().toString());

        // With PaidBilling off, choosing an item does not complete, and no points are added.
        choose(payment, 1);
        assertEquals("Payment was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("500", point("minsu"));

        PaidBilling.set(true);
        try {
            choose(payment, 1);
        } finally {
            // The switch is reset even if the click throws, because it stays set for everything
            // that runs after it.
            PaidBilling.set(false);
        }
        // Item 1 adds 3000 points: 500 becomes 3500 on the backend, and the on-screen label is
        // refreshed to match.
        assertEquals("3500", point("minsu"));
        assertEquals("3500", ((TextView) payment.findViewById(R.id.payment_point)).getText().toString());
    }

    @Test
    public void dailyPopupShowsTheNoticeForTheGenderUntilToday() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QBUser man = member("minsu", "Minsu", "남", 40);
        QBUser woman = member("jiyeon", "Jiyeon", "여", 0);
        signIn(man);
        CloudStore.login(man);
        // Clearing the stored date makes the popup due today.
        SharedPrefsHelper.getInstance().delete("popup-today");

        // the members tab opens the popup: notice 8 for a man, a tap leads to buying points
        Intent popupIntent = startedByMembersTab(PopupActivity.class);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        WebView notice = (WebView) popup.findViewById(R.id.movie_description_textview);
        // The HTML loaded into the WebView carries the men's notice.
        assertTrue(shadowOf(notice).getLastLoadDataWithBaseURL().data.contains("Buy points now"));
        notice.performClick();
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        long t = SystemClock.uptimeMillis(); // so does a finger's tap, which the WebView takes itself
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // "today" keeps it shut for the rest of the day
        popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        popup.findViewById(R.id.btn_today).performClick();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                SharedPrefsHelper.getInstance().get("popup-today"));
        assertTrue(popup.isFinishing());
        // With today's date saved, the members tab starts no popup.
        assertNull(startedByMembersTab(PopupActivity.class));

        // notice 9 for a woman
        signIn(woman);
        // Built without an intent; the women's notice is picked for the signed-in user.
        popup = Robolectric.setupActivity(PopupActivity.class);
        notice = (WebView) popup.findViewById(R.id.movie_description_textview);
        assertTrue(shadowOf(notice).getLastLoadDataWithBaseURL().data.contains("free for women"));
    }

    /** Opens the main screen (members tab first) and returns the intent it started for the class. */
    private Intent startedByMembersTab(Class<?> started) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds a fresh main screen on each call, and settle lets its start-up work run so the
        // popup can be started.
        Robolectric.buildActivity(AllActivity.class).setup();
        settle();
        Intent found = null;
        // Drains every started intent so none leak into later checks, keeping the last one whose
        // component matches; intents without a component are skipped, and the result is null when
        // nothing matches.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                found = next;
            }
        }
        return found;
    }

    private static void choose(PaymentActivity payment, int position) {
        ListView list = (ListView) payment.findViewById(R.id.payment_list);
        // Builds the row view for the position and passes the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String point(String login) throws Exception {
        return new JSONObject(new ServerConnectoer().getPoint(login)).getString("point");
    }
}
