/*
 * Follows a like from a woman's profile popup to the man's like tab and back out. Liking a second
 * time is refused, and the like raises her rank count. The like tab shows her row, tapping the
 * row's icon opens her profile, and clicking the row shows its delete button. Deleting removes the
 * row from the list and from the backend.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.ConversationConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LikeTest extends MainScreenTestBase {

    @Test
    public void likedOnceSheIsInHisLikeTabUntilDeleted() throws Exception {
        member("jiyeon", "Jiyeon", "여", 0);
        openMain(member("minsu", "Minsu", "남", 40));

        DialogPUserActivity popup = openProfile("Jiyeon");
        // The first tap records the like, and the second gets the "Already selected" toast, so a
        // member can be liked once only.
        popup.findViewById(R.id.btn_like).performClick();
        assertEquals("Select user", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.btn_like).performClick();
        assertEquals("Already selected user.", ShadowToast.getTextOfLatestToast());
        Member ranked = new ServerConnectoer().rankList("minsu", 0).get(0);
        assertEquals("Jiyeon 1", ranked.getName() + " " + ranked.getLike());

        // The fifth tab loads its list from the backend and fills the list view later, so the test
        // waits until the one row is shown.
        all.findViewById(R.id.tab_fifth).performClick();
        final ListView likes = (ListView) all.findViewById(R.id.list_conversation);
        waitUntil(() -> likes.getChildCount() == 1);
        View row = likes.getChildAt(0);
        assertEquals("Jiyeon", text(row, R.id.opponentsName));

        // Tapping the icon starts a profile popup for that member, built here from the intent it
        // started.
        row.findViewById(R.id.image_opponent_icon).performClick();
        DialogPUserActivity profile = Robolectric.buildActivity(DialogPUserActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        assertEquals("Jiyeon", text(profile, R.id.userName));

        // The delete button stays hidden until the row is clicked. After idling the looper, the
        // row is fetched again because the list may have rebuilt its views.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btnDelete).getVisibility());
        likes.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        row = likes.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnDelete).getVisibility());

        // Deleting the row empties the adapter, and the backend like list for the man is then an
        // empty JSON array.
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, likes.getAdapter().getCount());
        assertEquals("[]", new ConversationConnector().getLikeList("minsu").trim());
    }
}
