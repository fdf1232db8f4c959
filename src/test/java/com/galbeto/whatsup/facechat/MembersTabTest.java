/*
 * Drives the main screen's member grid through the MainScreenTestBase helpers: members are created
 * on the test backend, the screen is opened as one of them, and assertions read the grid adapter's
 * Member items and row views. The first test walks paging, pull-to-refresh, the topic dialog and
 * the gender spinner in order, so each step depends on the list the step before it left behind.
 * The other tests cover row recycling in the adapter, the once-a-day popup kept in
 * SharedPrefsHelper under "popup-today", and which activity owns the loading dialog after a
 * rotation.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.activities.AllActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.activities.PopupActivity;
import com.galbeto.whatsup.facechat.db.QbUsersDbManager;
import com.galbeto.whatsup.facechat.model.Member;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MembersTabTest extends MainScreenTestBase {

    @Test
    public void gridShowsOthersWithDistanceThenPagesRefreshesAndFilters() throws Exception {
        // Seventeen members in all: Minsu, Jiyeon, Junho and fourteen extras whose gender
        // alternates, with even i male and odd i female, so seven of each.
        QBUser man = member("minsu", "Minsu", "남", 40);
        member("jiyeon", "Jiyeon", "여", 0);
        member("junho", "Junho", "남", 0);
        for (int i = 1; i <= 14; i++) {
            member("extra" + i, "Extra" + i, i % 2 == 0 ? "남" : "여", 0);
        }
        moveTo("jiyeon", "35.1796", "129.0756");
        openMain(man);

        // The viewer is left out, so sixteen others remain; the first page holds fifteen and the
        // sixteenth waits for the next page.
        assertEquals(15, names().size());
        assertEquals("Jiyeon", names().get(0));
        assertFalse(names().contains("Minsu"));
        // his location (GpsInfo) against hers: Seoul to Busan
        assertEquals("325Km", text(grid.getChildAt(0), R.id.userFar));
        // the room's QuickBlox users were kept in the local database, himself included
        assertEquals(17, QbUsersDbManager.getInstance(all).getAllUsers().size());

        // A single swipe may not trigger a page load, so this retries up to ten times and stops as
        // soon as the count leaves fifteen; the assert below then catches both a missing load and
        // a wrong one.
        for (int i = 0; i < 10 && names().size() == 15; i++) {
            swipeUp();
        }
        assertEquals(16, names().size());

        setTopic("jiyeon", "Looking for a lover");
        setTopic("junho", "Looking for a lover");
        // Calling the listener held in the layout's mListener field runs the same reload a pull
        // would, and the count dropping back to fifteen shows the reload starts again at the first
        // page instead of appending.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) all.findViewById(R.id.gridswiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(15, names().size());
        assertEquals("Looking for a lover", ((Member) grid.getAdapter().getItem(0)).getSubject());

        // the topic dialog also puts a man's gender filter on women
        all.findViewById(R.id.btn_recent_sort).performClick();
        // Item 1 of the topic dialog narrows the list, and idling the main looper lets the posted
        // reload finish before the names are read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Jiyeon]", names().toString());
        Spinner sorting = (Spinner) all.findViewById(R.id.user_sorting);
        assertEquals("woman", sorting.getSelectedItem());
        sorting.setSelection(2); // "man"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Junho]", names().toString());
        sorting.setSelection(0); // "all"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Jiyeon, Junho]", names().toString());

        // a reload whose request fails says so and takes the loading dialog away
        backend.stop();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals("Could not load the members.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recycledRowTakesTheNewMembersBadgePlaceholderAndOverlay() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 40);
        member("jiyeon", "Jiyeon", "여", 0);
        member("sora", "Sora", "여", 0);
        openMain(man);
        Member signed = (Member) grid.getAdapter().getItem(0);
        signed.setSignature("Y");
        signed.setStatus("Y");
        ((Member) grid.getAdapter().getItem(1)).setFileName("a");

        // Passing null forces a fresh row for item 0; handing that row back for position 1 must
        // reuse it, so the badge, overlay alpha and image set for item 0 have to be reset rather
        // than carried over.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.approved).getVisibility());
        assertSame(row, grid.getAdapter().getView(1, row, grid));
        assertEquals(View.GONE, row.findViewById(R.id.approved).getVisibility());
        assertEquals(0f, row.findViewById(R.id.image_opponent_icon_gif).getAlpha(), 0f);
        // The image request's model, read through glideModel, is the placeholder drawable for a
        // woman.
        assertEquals(R.drawable.img_no_woman, glideModel(row.findViewById(R.id.image_opponent_icon)));
    }

    @Test
    public void dailyPopupOpensUntilDismissedForTheDay() throws Exception {
        QBUser man = member("minsu", "Minsu", "남", 40);
        member("jiyeon", "Jiyeon", "여", 0);
        signIn(man);
        // Removing the stored date makes the popup due today, whatever an earlier run saved.
        SharedPrefsHelper.getInstance().delete("popup-today");
        openMain();

        // Opening the main screen starts PopupActivity, and its intent is reused below to build
        // the popup twice.
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), intent.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        popup.findViewById(R.id.movie_description_textview).performClick();
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(popup).getNextStartedActivity().getComponent().getClassName());

        // A second instance checks the dismiss path apart from the tap above.
        popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        popup.findViewById(R.id.btn_today).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                SharedPrefsHelper.getInstance().get("popup-today"));
        // The saved date now equals today, so a fresh main screen starts no popup.
        openMain();
        assertNull(shadowOf(all).getNextStartedActivity());
    }

    @Test
    public void loadingDialogAfterARotationIsTheNewScreensOwn() throws Exception {
        signIn(member("minsu", "Minsu", "남", 40));
        // The QuickBlox session is set up here by hand because the screen is built directly
        // instead of through openMain.
        CloudStore.login(SharedPrefsHelper.getInstance().getQbUser());
        ActivityController<AllActivity> screen = Robolectric.buildActivity(AllActivity.class).setup();
        settle();
        AllActivity rotated = screen.recreate().get();
        // A dialog's context is a wrapper, so its base context is compared; it must be the
        // recreated activity and not the one the rotation destroyed.
        assertSame(rotated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    /**
     * Reads names straight from the grid adapter in adapter order, so the list reflects filtering
     * and paging without needing laid-out rows.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Member) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** A finger drags the grid up and rests before lifting (no fling). */
    private void swipeUp() {
        // Every event shares one down time, as the events of a single gesture must.
        long t = SystemClock.uptimeMillis();
        float x = grid.getWidth() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, grid.getHeight() - 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 10, 0));
        // A second move at the same spot nine hundred milliseconds later leaves the drag at rest,
        // so the lift starts no fling and only the scroll counts.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 10, 0));
        // Idling the main looper lets scroll callbacks, and any page load they post, complete
        // before the caller counts names.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
