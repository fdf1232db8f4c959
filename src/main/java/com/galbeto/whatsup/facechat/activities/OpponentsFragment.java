/*
 * Shows a grid of other members fetched as JSON from ServerConnectoer, filtered by a talk topic
 * picked in a dialog and a gender picked in a spinner. onStart does all setup in order: it starts
 * CallService, launches PopupActivity at most until it is dismissed for the day, loads QuickBlox
 * users by room tag into QbUsersDbManager, reads the location, and then wires the views and
 * listeners. initData resets paging and fetches the first page into recList. processStart then
 * binds a fresh OpponentsAdapter and a scroll listener that fetches later pages and appends them.
 * selectsub, gender, userSort and listPage are the query state shared by both fetch paths.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeto.sample.core.gcm.GooglePlayServicesHelper;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.App;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.adapters.OpponentsAdapter;
import com.galbeto.whatsup.facechat.adapters.OpponentsRecAdapter;
import com.galbeto.whatsup.facechat.adapters.SectionsPagerAdapter;
import com.galbeto.whatsup.facechat.db.QbUsersDbManager;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.services.CallService;
import com.galbeto.whatsup.facechat.services.RestartService;
import com.galbeto.whatsup.facechat.util.BackPressCloseHandler;
import com.galbeto.whatsup.facechat.util.QBResRequestExecutor;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.galbeto.whatsup.facechat.utils.PermissionsChecker;
import com.galbeto.whatsup.facechat.utils.WebRtcSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpponentsFragment extends Fragment{

    private final String TAG = OpponentsFragment.class.getSimpleName();

    /**
     * Ten seconds expressed in milliseconds (10000) through TimeUnit.
     */
    private final long ON_ITEM_CLICK_DELAY = TimeUnit.SECONDS.toMillis(10);

    public final int INSERT_COUNT = 10;
    /**
     * memberList is cleared and replaced by initData. recList holds the first page of members and
     * is the list handed to OpponentsAdapter.
     */
    ArrayList<Member> memberList = new ArrayList<Member>();
    ArrayList<Member> recList = new ArrayList<Member>();
    private boolean moreViewing = false;
    private boolean isMax = false;
    private final int MAX_COUNT_PER_PAGE = 15;
    /**
     * Page token for the next scroll fetch. initData resets it to "1", and each scroll fetch
     * replaces it with the server's "page" value.
     */
    private String listPage = "1";

    private Boolean isStarted = false;
    private Boolean isVisible = false;

    private QbUsersDbManager dbManager;

    private SwipeRefreshLayout mSwipeRefresh;
    private SwipeRefreshLayout mGridSwipeRefresh;

    private GooglePlayServicesHelper googlePlayServicesHelper;
    private OpponentsAdapter opponentsAdapter;
    private OpponentsRecAdapter opponentsRecAdapter;
    private GridView opponentsListView;
    private GridView opponentsRecView;

    private Handler mHandler;
    private int lastCountOfList;
    private List<String> receivedPushes;

    private QBUser currentUser;
    private ArrayList<QBUser> currentOpponentsList;
    private boolean isRunForCall;
    private WebRtcSessionManager webRtcSessionManager;
    private EditText outgoingMessageEditText;
    private TextView leftNav;
    private TextView rightNav;
    private ImageView moreBtn;
    private ImageView chatbtn;
    private ImageView likeBtn;
    private ImageView contentBtn;
    private ImageView rankBtn;
    private TextView btnRecent;
    private TextView btnRecentPrs;
    private TextView btnRank;
    private TextView btnRankPrs;
    private FrameLayout userRecentSort;
    private FrameLayout userRankSort;
    private ProgressDialog progressDialog;
    private String currentUserPhone;
    private ArrayAdapter<String> adapter;

    private RestartService restartService;
    private SharedPrefsHelper sharedPrefsHelper;

    private ProgressBar progressBar;

    private GpsInfo gps;
    private double userLatitude, userLongitude;
    private String cityName;

    private PermissionsChecker checker;

    private int mCurrentPosition = 0;
    /**
     * Passed as the sort argument of every list request.
     */
    private String userSort = "접속순";
    private ViewPager mViewPager;
    private TextView opponent_refresh;
    private Spinner userSortingSpinner;
    private ArrayAdapter sortadapter;

    /**
     * Gender filter sent with every list request. It stays null until the spinner reports a
     * selection.
     */
    private String gender;

    private QBResRequestExecutor requestExecutor;
    private boolean mLockListView;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance and its fields when the activity is recreated, so onCreate
        // is not repeated but onStart is.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_opponents, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // These two must be assigned before tryReLoginToChat and startLoadUsers, which read them.
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        requestExecutor = App.getInstance().getQbResRequestExecutor();

        tryReLoginToChat();
        mLockListView = true;

        isStarted = true;

        Date date = new Date();
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date in yyyy-MM-dd form is compared with the value PopupActivity saves from its
        // today button. While nothing or an earlier day is stored, every onStart launches the
        // popup again.
        if(!dt1.format(date).equals(SharedPrefsHelper.getInstance().get("popup-today"))) {
            Intent intent = new Intent(getActivity(), PopupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }

        mGridSwipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.gridswiperefresh);
        mGridSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is stopped at once and the non-cancelable progress dialog is
                // shown instead. initData hides that dialog once the first page request ends.
                mGridSwipeRefresh.setRefreshing(false);
                showProgressDialog(R.string.dlg_loading_opponents);

                initData();
            }
        });

        // Order matters here. requestExecutor must already be set for startLoadUsers, and
        // initFields must fill isRunForCall and webRtcSessionManager before the call check below.
        // initUi must find the grid before any listener can reach initData and processStart.
        startLoadUsers();
        gpsInfo();
        initFields();
        initDefaultActionBar();
        initUi();

        backPressCloseHandler = new BackPressCloseHandler(getActivity());

        userSortingSpinner = (Spinner) getView().findViewById(R.id.user_sorting);
        sortadapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sort, android.R.layout.simple_spinner_dropdown_item);

        userSortingSpinner.setAdapter(sortadapter);
        // A Spinner reports its initial selection after layout, so this listener also runs once
        // without user action and triggers the first initData.
        userSortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the chosen item to the gender value sent to the server. "woman" and "all"
                // have their own values, and any other item gets the third value. The list is then
                // reloaded from page one.
                if (userSortingSpinner.getSelectedItem().toString().equals("woman")){
                    gender = "여성";
                }else if (userSortingSpinner.getSelectedItem().toString().equals("all")){
                    gender = "전체";
                }else {
                    gender = "남성";
                }
                initData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // 검색 대화주제
        btnRecent = (TextView) getView().findViewById(R.id.recent_btn);

        userRecentSort = (FrameLayout) getView().findViewById(R.id.btn_recent_sort);
        userRecentSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen text is sent to the server as the topic filter. "All" clears the
                // filter instead.
                final CharSequence[] items = { "All", "Looking for a lover", "Looking for foreign friends",
                        "Looking for a friend", "Looking for a chat buddy", "Looking for travel buddy", "Drive the date",
                        "Watch movies together", "Looking for a marriage partner", "Look for friends to drink",
                        "Meet now", "Consult your worries", "Go with me at museums"};

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                // set dialog item list
                alertDialogBuilder.setItems(items,new DialogInterface.OnClickListener() {

                    // list select
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getActivity(),
                                items[id] + " selected", Toast.LENGTH_SHORT).show();

                        dialog.dismiss();
                        if (items[id].equals("All")){
                            selectsub = "";
                            initData();
                            btnRecent.setText("All");
                        }else {
                            selectsub = String.valueOf(items[id]);
                            initData();
                            btnRecent.setText(selectsub);
                        }
                    }
                });

                // AlertDialog create
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show dialog box
                alertDialog.show();

                // Runs as soon as the dialog is shown, before any item is picked. It refetches the
                // user's own profile and moves the spinner accordingly.
                viewDidAppear();
            }
        });

        // Reopens the call screen only when the activity was started with isRunForCall and a
        // WebRTC session is still held by WebRtcSessionManager.
        if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
            CallActivity.start(getActivity(), true);
        }

        checker = new PermissionsChecker(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Looks up the current user's record by QuickBlox id and selects the other gender in the
     * spinner ("man" for a woman, "woman" otherwise), reloading the list in both branches. Any
     * network or JSON failure is only logged, and the spinner is left as it was.
     */
    public void viewDidAppear() {
        try {
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.getMember(Integer.toString(SharedPrefsHelper.getInstance().getQbUser().getId()));

            JSONObject root = new JSONObject(result);

            if (root.getString("gender").equals("여")) {
                userSortingSpinner.setSelection(2);
                initData();
            }else {
                userSortingSpinner.setSelection(1);
                initData();
            }
        } catch (Exception e) {
            Log.e("mk_", "edit profile connected error", e);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts the user's login with flag "N" through callStart. Failures are ignored.
     */
    private void refreshStatus() {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            param.put("flag", "N");

            ServerConnectoer conn = new ServerConnectoer();
            conn.callStart(param);

        } catch (Exception e) {
        }
    }

    /*
     * GPS
     */
    public void gpsInfo() {
        // When GpsInfo has a location, the coordinates are stored and reverse-geocoded to the
        // first match's locality in cityName. An IOException only prints the trace and leaves
        // cityName as it was. Without a location, the settings alert is shown and nothing is
        // stored.
        gps = new GpsInfo(getActivity());
        if(gps.isGetLocation()){
            userLatitude = gps.getLatitude();
            userLongitude = gps.getLongitude();

            /*
             * Resolve the city name from the coordinates
             */
            Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
            try {
                List<Address> addresses = gcd.getFromLocation(userLatitude, userLongitude, 1);
                if (addresses.size() > 0) {
                    cityName = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            gps.showSettingsAlert();
        }
    }

    /**
     * isRunForCall comes from the hosting activity's intent. It stays false when the intent has no
     * extras.
     */
    private void initFields() {
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            isRunForCall = extras.getBoolean("isRunForCall");
        }

        currentUser = sharedPrefsHelper.getQbUser();
        dbManager = QbUsersDbManager.getInstance(getActivity());
        webRtcSessionManager = WebRtcSessionManager.getInstance(getActivity());
    }

    /**
     * Loads QuickBlox users tagged with the stored room name and saves them all into the local
     * user DB. On failure, the retry listener reruns this whole method, including the progress
     * dialog.
     */
    private void startLoadUsers() {
        showProgressDialog(R.string.dlg_loading_opponents);
        String currentRoomName = SharedPrefsHelper.getInstance().get("current_room_name");
        requestExecutor.loadUsersByTag(currentRoomName, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> result, Bundle params) {
                hideProgressDialog();
                dbManager.saveAllUsers(result, true);
            }

            @Override
            public void onError(QBResponseException responseException) {
                hideProgressDialog();
                showErrorSnackbar(R.string.loading_users_error, responseException, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLoadUsers();
                    }
                });
            }

        });
    }

    private void initUi() {
        opponentsListView = (GridView) getView().findViewById(R.id.list_opponents);
    }

    /**
     * Rebuilds the grid from scratch. It clears both lists, resets the page token, and requests
     * page "0" with the current topic, gender and sort.
     */
    private void initData() {
        try {
            memberList.clear();
            recList.clear();
            // The first scroll fetch after a reload therefore asks for page "1", right after the
            // "0" page fetched here.
            listPage = "1";

            ServerConnectoer conn = new ServerConnectoer();

            Log.d("mk_", "sort_gender : " + selectsub);

            String result = conn.list(selectsub, gender, SharedPrefsHelper.getInstance().getQbUser().getLogin(), userSort, "0");
            Log.d("mk_", "sort_result : " + result);

            memberList = new ArrayList<Member>();

            // Every key below is required. An entry missing one makes getString or getInt throw,
            // which ends the loop with the members parsed so far.
            JSONArray jarr = new JSONObject(result).getJSONArray("r_list");
            for (int i = 0; i < jarr.length(); i++){
                JSONObject obj = jarr.getJSONObject(i);

                Member mem = new Member();
                mem.setName(obj.getString("name"));
                Log.d("member_sig", obj.getString("name"));
                mem.setAge(obj.getString("age"));
                mem.setSubject(obj.getString("subject"));
                mem.setLocal(obj.getString("local"));
                mem.setUserId(obj.getString("user_id"));
                mem.setFileName(obj.getString("file_name"));
                mem.setId(obj.getString("id"));
                mem.setPageCount(obj.getInt("page_no"));
                mem.setStatus(obj.getString("flag"));
                mem.setGender(obj.getString("gender"));
                mem.setPoint(obj.getString("point"));
                mem.setNation(obj.getString("nation"));
                mem.setLat(obj.getString("lat"));
                mem.setLon(obj.getString("lon"));
                mem.setTel(obj.getString("tel"));
                mem.setSignature(obj.getString("signature"));
                mem.setCertify(obj.getString("certify"));
                mem.setProfile(obj.getString("profile"));

                Log.d("member_sig", obj.getString("signature"));
                recList.add(mem);
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), R.string.loading_users_error, Toast.LENGTH_SHORT).show();
        }

        // These sit outside the try, so the dialog is hidden and the grid is rebound to recList
        // even when the request or parsing failed.
        hideProgressDialog();
        processStart();
    }

    /**
     * retainAll trims each list to the elements both share and returns true if it removed
     * anything. The result is therefore true only when neither list lost an element. Example:
     * actual [A,B] and current [A] shrinks actual to [A], so the method returns false. Both lists
     * are modified in place.
     */
    private boolean isCurrentOpponentsListActual(ArrayList<QBUser> actualCurrentOpponentsList) {
        boolean equalActual = actualCurrentOpponentsList.retainAll(currentOpponentsList);
        boolean equalCurrent = currentOpponentsList.retainAll(actualCurrentOpponentsList);

        return !(equalActual || equalCurrent);
    }

    /**
     * Compares the DB's users, minus the logged-in user, with the held opponent list. It does
     * nothing while currentOpponentsList is null.
     */
    private void initUsersList() {
        if (currentOpponentsList != null) {
            ArrayList<QBUser> actualCurrentOpponentsList = dbManager.getAllUsers();
            actualCurrentOpponentsList.remove(sharedPrefsHelper.getQbUser());
            if (isCurrentOpponentsListActual(actualCurrentOpponentsList)) {
            }
        }
    }

    /* init list */
    final boolean[] lastitemVisibleFlag = {false};
    /**
     * Topic filter sent with each list request. It is set from the topic dialog.
     */
    private String selectsub = "";

    private void processStart() {
        // A new adapter is built on every reload, so items appended to the previous adapter are
        // dropped.
        opponentsAdapter = new OpponentsAdapter(getActivity(), recList);
        opponentsListView.setAdapter(opponentsAdapter);

        // load more items when scrolled to the bottom
        opponentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetches the next page only when scrolling has stopped and the last item was
                // visible. Pages are therefore not requested repeatedly during a fling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastitemVisibleFlag[0]) {
                    // 화면이 바닦에 닿을때 처리
                    try {
                        ServerConnectoer conn = new ServerConnectoer();

                        String result = conn.list(selectsub, gender, SharedPrefsHelper.getInstance().getQbUser().getLogin(), userSort, listPage);

                        Log.d("mk_", "result : " + result);

                        // This local list shadows the field and holds only the newly fetched page.
                        ArrayList<Member> recList = new ArrayList<Member>();

                        JSONObject root = new JSONObject(result);
                        // The server's page value becomes the token for the following fetch.
                        listPage = root.getString("page");

                        JSONArray jarr = root.getJSONArray("r_list");
                        for (int i = 0; i < jarr.length(); i++){
                            JSONObject obj = jarr.getJSONObject(i);

                            Member mem = new Member();
                            mem.setName(obj.getString("name"));
                            mem.setAge(obj.getString("age"));
                            mem.setSubject(obj.getString("subject"));
                            mem.setLocal(obj.getString("local"));
                            mem.setUserId(obj.getString("user_id"));
                            mem.setFileName(obj.getString("file_name"));
                            mem.setId(obj.getString("id"));
                            mem.setPageCount(obj.getInt("page_no"));
                            mem.setStatus(obj.getString("flag"));
                            mem.setGender(obj.getString("gender"));
                            mem.setNation(obj.getString("nation"));
                            mem.setLat(obj.getString("lat"));
                            mem.setLon(obj.getString("lon"));
                            mem.setTel(obj.getString("tel"));
                            mem.setPoint(obj.getString("point"));
                            mem.setSignature(obj.getString("signature"));
                            mem.setCertify(obj.getString("certify"));
                            mem.setProfile(obj.getString("profile"));

                            recList.add(mem);
                        }

                        // Appends the new page to the adapter already bound to the grid.
                        addItems(recList);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.loading_users_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 화면에 리스트의 count 와 전체의 count 가 동일 할때
                lastitemVisibleFlag[0] = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
    }

    /**
     * Adds each member to the adapter in order. mLockListView is true only for the duration of the
     * loop.
     */
    private void addItems(ArrayList<Member> list) {
        mLockListView = true;

        for (int i = 0; i < list.size(); i++) {
            opponentsAdapter.add(list.get(i));
        }

        mLockListView = false;
    }

    /**
     * Reads the saved user's phone into currentUserPhone when a user is stored.
     */
    public void initDefaultActionBar() {
        if(sharedPrefsHelper.getQbUser() != null) {
            currentUserPhone = sharedPrefsHelper.getQbUser().getPhone();
        }
    }

    /**
     * Show progress dialog
     *
     * @param messageId string resource id
     */
    void showProgressDialog(@StringRes int messageId) {
        // The dialog is created once and reused, with only its message updated. It cannot be
        // cancelled by touch or cancel.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes BACK so it cannot close the dialog. Other keys are passed on.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            };
            progressDialog.setOnKeyListener(keyListener);
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    /**
     * Hide progress dialog
     */
    void hideProgressDialog() {
        // Does nothing if no dialog was ever created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void showErrorSnackbar(@StringRes int resId, Exception e,
                                     View.OnClickListener clickListener) {
    }

    private BackPressCloseHandler backPressCloseHandler;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the activity being left. This retained fragment outlives it, so
        // the next showProgressDialog makes a new one for the new activity.
        hideProgressDialog();
        progressDialog = null;
    }

    /**
     * Starts CallService with the saved QuickBlox user only when one is stored.
     */
    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()){
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(getActivity(), qbUser);
        }
    }
}
