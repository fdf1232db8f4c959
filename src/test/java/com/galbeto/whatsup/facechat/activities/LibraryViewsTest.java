/*
 * Tests the reusable views on their own inside a plain FragmentActivity: the generated point-row
 * binding, CustomDialog in its two-button and one-button forms, CustomChatOppDialog, the
 * SectionsPagerAdapter cards and the OpponentsRecAdapter grid rows. Tests that reach the server
 * first create members, sign one in and store an own location under lat and lng. card builds the
 * Member each view receives, with a fixed age, place and coordinates, so titles, distances and
 * gates can be asserted exactly. click records listener calls in order into a shared list.
 * assertPaymentOpened checks the point-shortage toast and the started PaymentActivity together.
 */
package com.galbeto.whatsup.facechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.AppTestBase;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.adapters.OpponentsRecAdapter;
import com.galbeto.whatsup.facechat.adapters.SectionsPagerAdapter;
import com.galbeto.whatsup.facechat.databinding.ListItemPointBinding;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.CustomDialog;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The reusable views: data binding, the two dialogs, the pager cards and the grid rows. */
public class LibraryViewsTest extends AppTestBase {

    /**
     * The binding's fields must be the very views that findViewById returns from its root.
     * Inflating with attach set to true must make the given parent the root's parent.
     */
    @Test
    public void pointBindingInflatesItsTwoViewsAndRefusesOtherViews() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ListItemPointBinding binding = ListItemPointBinding.inflate(inflater);
        assertSame(binding.getRoot().findViewById(R.id.txt_point), binding.txtPoint);
        assertSame(binding.getRoot().findViewById(R.id.txt_point_subject), binding.txtPointSubject);
        LinearLayout parent = new LinearLayout(activity);
        assertSame(parent, ListItemPointBinding.inflate(inflater, parent, true).getRoot().getParent());
        // Binding a LinearLayout that has none of the layout's views is expected to throw. Any
        // RuntimeException counts, and its type and message are not checked.
        try {
            ListItemPointBinding.bind(new LinearLayout(activity));
            fail("a view without the list_item_point tag was bound");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * Each listener appends its own name to clicks, so the final list shows that every button
     * fired and that each fired its own listener, in click order.
     */
    @Test
    public void dialogsShowTheirContentAndReportClicks() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final ArrayList<String> clicks = new ArrayList<String>();
        CustomDialog dialog = new CustomDialog(activity, "Gift", "500 points", "me.jpg",
                click(clicks, "left"), click(clicks, "right"));
        dialog.show();
        assertEquals("Gift", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("500 points", ((TextView) dialog.findViewById(R.id.txt_content)).getText().toString());
        // The two-button dialog's icon model is the full image URL built from the file name
        // "me.jpg".
        assertEquals("http://media.example/data/file/me.jpg", glideModel(dialog.findViewById(R.id.image_opponent_icon)));
        dialog.findViewById(R.id.btn_left).performClick();
        dialog.findViewById(R.id.btn_right).performClick();
        // The short constructor takes only a title and one listener. Its icon must fall back to
        // the empty_photo drawable, and its one button is btn_left.
        CustomDialog single = new CustomDialog(activity, "Notice", click(clicks, "single"));
        single.show();
        assertEquals(R.drawable.empty_photo, glideModel(single.findViewById(R.id.image_opponent_icon)));
        single.findViewById(R.id.btn_left).performClick();
        assertEquals(Arrays.asList("left", "right", "single"), clicks);

        // The stored own location and the opponent's coordinates are the same pair UtilsTest
        // expects to be 325 km apart. Here that distance appears after the place name in
        // opponent_info.
        SharedPrefsHelper.getInstance().save("lat", "37.5665");
        SharedPrefsHelper.getInstance().save("lng", "126.978");
        // The name and age must show joined as "Mina(25)", and the place and distance as "[Busan /
        // 325km]".
        CustomChatOppDialog chat = new CustomChatOppDialog(activity, "Mina", "25", "Coffee?", "Busan",
                "none", "35.1796", "129.0756", "korea");
        chat.setDialogListener(new MyDialogListener() {
            public void onPositiveClicked(String message) {
                clicks.add(message);
            }

            public void onNegativeClicked() {
            }
        });
        chat.show();
        assertEquals("Mina(25)", ((TextView) chat.findViewById(R.id.opponent_name)).getText().toString());
        assertEquals("[Busan / 325km]", ((TextView) chat.findViewById(R.id.opponent_info)).getText().toString());
        ((EditText) chat.findViewById(R.id.sendMsg)).setText("Hello Mina");
        chat.findViewById(R.id.confirmMsg).performClick();
        // The message is at index 3 because left, right and single were added first. The confirm
        // click must also dismiss the dialog.
        assertEquals("Hello Mina", clicks.get(3));
        assertFalse(chat.isShowing());
    }

    /**
     * Both cards carry status N. On the server, Alexandra is in a call (flag Y) and Mina's tel
     * holds the value that refuses calls. The busy and refused toasts must therefore follow the
     * server's data, not the card. minsu has only 20 points, so once Alexandra's flag is back to
     * N, both call and chat lead to the payment screen.
     */
    @Test
    public void pagerCardsShowMembersAndGateLikeChatAndCall() throws Exception {
        QBUser me = member("minsu", "Minsu", "남", 20);
        QBUser alexandra = member("alexandra", "Alexandra", "여", 0);
        QBUser mina = member("mina", "Mina", "여", 0);
        signIn(me);
        SharedPrefsHelper.getInstance().save("lat", "37.5665");
        SharedPrefsHelper.getInstance().save("lng", "126.978");
        ServerConnectoer api = new ServerConnectoer();
        api.callStart(map("id", "alexandra", "flag", "Y"));
        api.updateMember(map("id", "mina", "tel", "수신거부"));

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.vp);
        activity.setContentView(pager);
        final SectionsPagerAdapter adapter = new SectionsPagerAdapter(activity.getSupportFragmentManager(),
                new ArrayList<Member>(Arrays.asList(card(alexandra, "japan", "N"), card(mina, "korea", "N"))));
        pager.setAdapter(adapter);
        // The pager builds its fragments when it lays out, so the test waits until the second
        // card's fragment is registered and has a view.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getRegisteredFragment(1) != null && adapter.getRegisteredFragment(1).getView() != null;
            }
        });
        View first = adapter.getRegisteredFragment(0).getView();
        View second = adapter.getRegisteredFragment(1).getView();
        // The longer name is cut to its first seven letters plus "...", while the four-letter Mina
        // is shown whole; both show the card's age 30.
        assertEquals("Alexand...(30)", ((TextView) first.findViewById(R.id.pager_title)).getText().toString());
        assertEquals("Mina(30)", ((TextView) second.findViewById(R.id.pager_title)).getText().toString());
        // The card's nation "japan" must pick ico_japan as the background of userNation.
        assertEquals(R.drawable.ico_japan,
                shadowOf(first.findViewById(R.id.userNation).getBackground()).getCreatedFromResId());

        first.findViewById(R.id.btn_like).performClick();
        // Alexandra is now the only member with a like, so she heads page 0 of the rank list with
        // a count of 1. The second click must be refused with a toast.
        assertEquals("1", api.rankList("minsu", 0).get(0).getLike());
        first.findViewById(R.id.btn_like).performClick();
        assertEquals("Already selected user", ShadowToast.getTextOfLatestToast());

        first.findViewById(R.id.btnCall).performClick();
        assertEquals("The line is engaged.", ShadowToast.getTextOfLatestToast());
        second.findViewById(R.id.btnCall).performClick();
        assertEquals("User is rejected.", ShadowToast.getTextOfLatestToast());
        // Neither refused call may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the call flag is cleared, the call button gets past the busy check and stops at the
        // point check.
        api.callStart(map("id", "alexandra", "flag", "N"));
        first.findViewById(R.id.btnCall).performClick();
        assertPaymentOpened(activity);
        first.findViewById(R.id.btn_chat).performClick();
        assertPaymentOpened(activity);
    }

    /**
     * Row 0 is Mina with signature N, so it must show image_alert instead of a photo. Row 1 has a
     * real file name and status Y, so it must load the photo URL and show the call overlay at
     * alpha 0.8.
     */
    @Test
    public void gridRowsShowAlertOrPhotoAndOpenTheProfile() throws Exception {
        QBUser me = member("minsu", "Minsu", "남", 40);
        QBUser mina = member("mina", "Mina", "여", 0);
        signIn(me);
        Member unchecked = card(mina, "korea", "Y");
        unchecked.setSignature("N");
        Member photo = card(me, "korea", "Y");
        photo.setFileName("minsu.jpg");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        OpponentsRecAdapter adapter = new OpponentsRecAdapter(activity, Arrays.asList(unchecked, photo));
        ListView parent = new ListView(activity);

        View row = adapter.getView(0, null, parent);
        assertEquals(R.drawable.image_alert, glideModel(row.findViewById(R.id.image_opponent_icon)));
        View photoRow = adapter.getView(1, null, parent);
        assertEquals("http://images.example/data/file/minsu.jpg",
                glideModel(photoRow.findViewById(R.id.image_opponent_icon)));
        assertEquals(0.8f, photoRow.findViewById(R.id.image_opponent_icon_gif).getAlpha(), 0.001f);

        // Clicking Mina's row must open DialogPUserActivity with her QuickBlox id as userId and
        // the signed-in member's 40 points as myPoint.
        row.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogPUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(mina.getId()), profile.getStringExtra("userId"));
        assertEquals("40", profile.getStringExtra("myPoint"));
    }

    /**
     * A single row view is reused across positions, to check that binding undoes what the previous
     * member set. After the calling member with a photo, a status-N member must bring the overlay
     * down to alpha 0. A one-character file name must give the placeholder for the gender card
     * sets, not the earlier photo.
     */
    @Test
    public void recycledGridRowDropsTheCallOverlayAndPhoto() throws Exception {
        QBUser me = member("minsu", "Minsu", "남", 40);
        signIn(me);
        Member calling = card(me, "korea", "Y");
        calling.setFileName("minsu.jpg");
        Member unchecked = card(me, "korea", "N");
        unchecked.setSignature("N");
        Member shortName = card(me, "korea", "N");
        shortName.setFileName("a");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        OpponentsRecAdapter adapter = new OpponentsRecAdapter(activity, Arrays.asList(calling, unchecked, shortName));
        ListView parent = new ListView(activity);

        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        assertEquals(0f, row.findViewById(R.id.image_opponent_icon_gif).getAlpha(), 0f);
        // Binding position 0 again brings back the overlay and the photo, so the short-name step
        // starts from a row that still shows them.
        adapter.getView(0, row, parent);
        adapter.getView(2, row, parent);
        assertEquals(0f, row.findViewById(R.id.image_opponent_icon_gif).getAlpha(), 0f);
        assertEquals(R.drawable.img_no_woman, glideModel(row.findViewById(R.id.image_opponent_icon)));
    }

    /**
     * getNextStartedActivity pops the intent, so each call checks a fresh start. The toast is only
     * the latest one and is not consumed.
     */
    private static void assertPaymentOpened(FragmentActivity activity) {
        assertEquals(activity.getString(R.string.need_point), ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The listener ignores the clicked view and only appends name, so the order of entries in
     * clicks is the order of clicks.
     */
    private static View.OnClickListener click(final ArrayList<String> clicks, final String name) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                clicks.add(name);
            }
        };
    }

    /**
     * Every card gets age 30, the place Seoul, the same coordinates and gender, file name "none",
     * an empty tel and signature Y. Tests then change only the fields they check.
     */
    private static Member card(QBUser user, String nation, String status) {
        Member m = new Member();
        m.setId(user.getLogin());
        m.setUserId(String.valueOf(user.getId()));
        m.setName(user.getFullName());
        m.setAge("30");
        m.setSubject("Looking for a friend");
        m.setLocal("Seoul");
        m.setFileName("none");
        m.setGender("여");
        m.setLat("35.1796");
        m.setLon("129.0756");
        m.setStatus(status);
        m.setNation(nation);
        m.setTel("");
        m.setSignature("Y");
        return m;
    }

    /**
     * The arguments are taken as key and value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
