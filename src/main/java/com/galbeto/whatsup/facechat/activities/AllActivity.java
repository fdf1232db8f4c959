/*
 * Main tabbed screen: a ViewPager with six fragment pages, driven by six tab views whose integer
 * tags match page positions. One click listener and one page-change listener keep the tabs and
 * pager in step both ways. On creation and on every resume it loads the user's points from the
 * server, asks the chat service for the unread count to show a badge and a notification, and sends
 * a status update. It also sends a member logout to the server when the screen turns off or when
 * the UI is hidden under memory trimming.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeto.sample.core.gcm.GooglePlayServicesHelper;
import com.galbeto.sample.core.utils.DialogUtils;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.App;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.chat.ui.activity.DialogsFragment;
import com.galbeto.whatsup.facechat.movie.MovieListFragment;
import com.galbeto.whatsup.facechat.services.fcm.NotificationManagerOreo;
import com.galbeto.whatsup.facechat.util.BackPressCloseHandler;
import com.galbeto.whatsup.facechat.util.QBResRequestExecutor;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AllActivity extends BaseActivity{
    ViewPager vp;
    protected QBResRequestExecutor requestExecutor;
    private TextView chat_tab_mag, refresh_txt, chat_noti_msg;
    LinearLayout ll;
    SharedPrefsHelper sharedPrefsHelper;
    private BackPressCloseHandler backPressCloseHandler;
    private TextView adminText;
    private String adtext;
    private boolean isBackground;
    /**
     * Receives screen on/off broadcasts; it is registered in onCreate and paired with the
     * unregister in onDestroy.
     */
    private BroadcastReceiver scrOffReceiver;
    private IntentFilter scrFilter;
    private TextView userPoint;

    protected GooglePlayServicesHelper googlePlayServicesHelper;

    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all);
        vp = findViewById(R.id.vp);
        ll = findViewById(R.id.ll);
        adminText=findViewById(R.id.admintext);

        // Screen-off triggers a server logout; screen-on passes the filter but does nothing.
        scrOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    logout();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                }
            }
        };
        scrFilter = new IntentFilter();
        scrFilter.addAction(Intent.ACTION_SCREEN_OFF);
        scrFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered in code because screen on/off broadcasts are only delivered to receivers
        // registered at runtime, not to ones declared in the manifest.
        registerReceiver(scrOffReceiver, scrFilter);

        userPoint = (TextView) findViewById(R.id.user_point);

        // These three calls run here and again from onResume, which always follows onCreate.
        checkmsgcount();
        point();
        refreshStatus();


        chat_tab_mag = (TextView) findViewById(R.id.tab_second);
        refresh_txt = (TextView) findViewById(R.id.textView2);
        chat_noti_msg = (TextView) findViewById(R.id.chat_noti_msg);

        refresh_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh relaunches this screen as the root of a fresh task, rebuilding every
                // page and reloading points, badge and status.
                AllActivity.start(AllActivity.this, false, null);
            }
        });


        backPressCloseHandler = new BackPressCloseHandler(this);
        requestExecutor = App.getInstance().getQbResRequestExecutor();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();

        googlePlayServicesHelper = new GooglePlayServicesHelper();

        progressDialog = DialogUtils.getProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        final TextView tab_first = findViewById(R.id.tab_first);
        final TextView tab_second = findViewById(R.id.tab_second);
        final TextView tab_third=findViewById(R.id.tab_third);
        final TextView tab_fourth=findViewById(R.id.tab_fourth);
        final TextView tab_fifth=findViewById(R.id.tab_fifth);
        final TextView tab_sixth=findViewById(R.id.tab_sixth);

        vp.setAdapter(new pagerAdapter(getSupportFragmentManager()));
        vp.setCurrentItem(0);
        // A limit of 6 with six pages means every page is within range of the current one (the
        // farthest is 5 away), so the state adapter keeps each fragment once created.
        vp.setOffscreenPageLimit(6);

        // Tags are page indices, not layout order: tab_second maps to page 3 (DialogsFragment)
        // while tab_third and tab_fourth map to pages 1 and 2. Both listeners rely on each index
        // 0-5 being on exactly one tab inside ll.
        tab_first.setOnClickListener(movePageListener);
        tab_first.setTag(0);
        tab_third.setOnClickListener(movePageListener);
        tab_third.setTag(1);
        tab_fourth.setOnClickListener(movePageListener);
        tab_fourth.setTag(2);
        tab_second.setOnClickListener(movePageListener);
        tab_second.setTag(3);
        tab_fifth.setOnClickListener(movePageListener);
        tab_fifth.setTag(4);
        tab_sixth.setOnClickListener(movePageListener);
        tab_sixth.setTag(5);
        // Only the first tab starts selected, matching setCurrentItem(0).
        tab_first.setSelected(true);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {

                // Swiping updates the highlight too: the tab whose tag equals the new page is
                // selected and the other five are cleared; e.g. page 3 selects tab_second.
                for(int idx=0;idx<6;idx++){
                    if(i==idx) ll.findViewWithTag(idx).setSelected(true);
                    else ll.findViewWithTag(idx).setSelected(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI leaves the screen, so leaving the app
        // also sends a logout.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            isBackground = true;
            logout();
        }

    }
    /**
     * Sends a logout for the stored user's login; any exception is only logged.
     */
    public void logout(){
        try {
            ServerConnectoer conn = new ServerConnectoer();
            conn.memberLogout(SharedPrefsHelper.getInstance().getQbUser().getLogin());

        } catch (Exception e) {
            Log.e("mk_","member logout error",e);
        }
    }

    /**
     * Creates a new fragment for each position 0-5 in the same order the tab tags use; any other
     * position gives null, but getCount keeps the pager within 0-5.
     */
    private class pagerAdapter extends FragmentStatePagerAdapter {
        public pagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position) {
                case 0 : fragment = new OpponentsFragment(); break;
                case 1 : fragment = new MovieListFragment(); break;
                case 2 : fragment = new RankFragment();  break;
                case 3: fragment  = new DialogsFragment(); break;
                case 4: fragment = new LikeListFragment(); break;
                case 5: fragment = new MoreSetFragment(); break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }

    View.OnClickListener movePageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored through setTag as a boxed int, so it unboxes directly.
            int tag = (int) v.getTag();
            for(int idx=0;idx<6;idx++){
                if(tag==idx) ll.findViewWithTag(idx).setSelected(true);
                else ll.findViewWithTag(idx).setSelected(false);
            }
            vp.setCurrentItem(tag);
        }
    };
    public void setaanswer() {


    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Clearing the task makes the new instance the only activity in its task; NEW_TASK is required
     * when the context is not an activity.
     */
    public static void start(Context context, boolean isRunForCall, String notiMsgId) {
        Intent intent = new Intent(context, AllActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isRunForCall", isRunForCall);
        intent.putExtra("message", notiMsgId);

        context.startActivity(intent);
    }

    /**
     * Fetches the point balance as JSON and shows its trimmed "point" field; a network or parse
     * failure leaves the text unchanged and only prints the stack trace.
     */
    private void point() {
        try {
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.getPoint(sharedPrefsHelper.getQbUser().getLogin());
            JSONObject obj = new JSONObject(result);
            Log.d("baek_", obj.getString("point"));
            userPoint.setText(obj.getString("point").trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        point();
        checkmsgcount();
        refreshStatus();
    }

    /**
     * Reports status flag "N" for the current login through callStart; any failure is silently
     * ignored.
     */
    private void refreshStatus() {
        try {
            Map<String, String> param = new HashMap<>();
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            param.put("flag", "N");
            ServerConnectoer conn = new ServerConnectoer();
            conn.callStart(param);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(scrOffReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the handler instead of super, so the default finish does not happen
        // here.
        backPressCloseHandler.onBackPressed();
    }


    // 안읽은 메세지 체크, 메뉴에 개수를 표시하고 푸시알림을 보냄

        public void checkmsgcount() {
            // Asynchronous query with no filters; the count arrives later on the callback, after
            // this method has returned.
            QBRestChatService.getTotalUnreadMessagesCount(null, null).performAsync(new QBEntityCallback<Integer>() {
                @Override
                public void onSuccess(Integer unreadCount, Bundle bundle) {
                    // A non-zero count shows the badge and, on API 26 and above, creates the
                    // channel and posts a notification; e.g. 3 unread gives badge "3" and "You
                    // have 3 messages". Zero makes the badge INVISIBLE, so it keeps its space.
                    if (unreadCount != 0) {
                        chat_noti_msg.setVisibility(View.VISIBLE);
                        chat_noti_msg.setText(String.valueOf(unreadCount));
                        Log.d("baek_", String.valueOf(unreadCount));


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManagerOreo.createChannel(AllActivity.this);
                            NotificationManagerOreo.sendNotification(AllActivity.this, 3, "notice", "Redbell","You have "+unreadCount+" messages");
                        }
                    } else {
                        chat_noti_msg.setVisibility(View.INVISIBLE);
                        Log.d("baek_", String.valueOf(unreadCount));


                    }
                }

                // Errors are ignored and leave the badge as it was.
                @Override
                public void onError(QBResponseException e) {

                }
            });
        }

}
