package com.galbeto.whatsup.facechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Hosts one tab's fragment alone, as a signed-in member with a stored location. */
public abstract class TabTestBase extends AppTestBase {

    protected FragmentActivity host;

    protected <F extends Fragment> F show(QBUser user, F fragment) {
        signIn(user);
        // GpsInfo (run by OpponentsFragment in the app) leaves the member's own location here.
        SharedPrefsHelper.getInstance().save("lat", "37.5665");
        SharedPrefsHelper.getInstance().save("lng", "126.978");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        return fragment;
    }

    /** The next activity started (by any context), or null. */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String startedName() {
        Intent intent = started();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static <A extends Activity> A open(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The adapter's own row view for a position. */
    protected static android.view.View row(android.widget.ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
