/*
 * Shows a list of Member profiles as swipeable pages, one fragment per member, each with a photo,
 * name, distance and flag, plus buttons to open the profile, start a video call, send a chat
 * message or like the user. The adapter maps list position i to a PlaceholderFragment built from
 * element i, copying the member's fields into its arguments Bundle so the page can be rebuilt from
 * those arguments alone. Fragments the pager currently holds are tracked in a SparseArray between
 * instantiateItem and destroyItem. The page's handlers call ServerConnectoer for the target's
 * state and the logged-in user's point balance and gender before allowing a call or chat. They
 * read the logged-in user and per-user like markers from the SharedPrefsHelper singleton.
 */
package com.galbeto.whatsup.facechat.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.CustomChatDialog;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.MyDialogListener;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.ConversationConnector;
import com.galbeto.whatsup.facechat.util.LocationUtil;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.galbeto.whatsup.facechat.utils.PushNotificationSender;
import com.galbeto.whatsup.facechat.utils.WebRtcSessionManager;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter  {
    public static final String EXTRA_QB_USERS = "qb_users";
    private int selectedFragment;
    /**
     * Backing members; the constructor stores the caller's list reference, its size is the page
     * count, and page i shows element i.
     */
    private ArrayList<Member> mList;
    /**
     * Fragments the pager currently keeps alive, keyed by page position; added in instantiateItem
     * and removed in destroyItem, so it covers only pages that are instantiated right now.
     */
    SparseArray registeredFragments = new SparseArray();

    /**
     * The list must not be null, because getCount calls size on it; selectedFragment starts at the
     * first page.
     */
    public SectionsPagerAdapter(FragmentManager fm, ArrayList<Member> list) {
        super(fm);
       mList = list;
        selectedFragment = 0;
    }

    /**
     * Section numbers are one-based: position 0 gives section 1. FragmentStatePagerAdapter calls
     * this only when it needs a new fragment for a position.
     */
    @Override
    public Fragment getItem(int position) {

        return PlaceholderFragment.newInstance(position + 1,mList.get(position));
    }

    /**
     * super may hand back a fragment restored from saved state rather than one from getItem, so
     * recording its result here keeps the registry correct in both cases.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * The entry is dropped before the superclass removes the fragment, so getRegisteredFragment
     * never returns a page that is being torn down.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for any position the pager has not instantiated or has already destroyed.
     */
    public Fragment getRegisteredFragment(int position) {
        return (Fragment) registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Only the first three positions have titles; position 3 and above fall through the switch and
     * get null.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "SECTION 1";
            case 1:
                return "SECTION 2";
            case 2:
                return "SECTION 3";
        }
        return null;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment  {

        /**
         * Bundle keys under which newInstance stores the member's fields; onCreateView and the
         * click handlers read them back through getArguments.
         */
        private static final String ARG_AGE = "user_age";
        private static final String ARG_FILE = "user_file";
        private static final String ARG_ID = "id";
        private static final String ARG_STATUS = "status";
        private static final String ARG_TEL = "tel";
        private static final String ARG_LAT = "lat";
        private static final String ARG_LON = "lon";
        private static final String ARG_SUBJECT = "user_subject";
        private static final String ARG_LOCAL = "user_local";
        private static final String ARG_NATION = "nation";
        private static final String ARG_FULL_NAME = "full_name";
        private static final String ARG_USER = "user_info";
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_USER_ID = "user_id";
        /**
         * Progress dialog created on demand by showProgressOn and reused while it is still
         * showing.
         */
        private AppCompatDialog customprogressDialog;

        /**
         * One holder per fragment instance; onCreateView fills it, and startProgress and every
         * click listener reach the page's views through it.
         */
        private ViewHolder holder = new ViewHolder();
        public static final String START_CHAT_FALG = "20170925";
        public static final String START_CHAT_VALUE = "20170925";
        public PlaceholderFragment() {

        }

        /**
         * Returns a new instance of this fragment for the given section number and user.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, Member user) {
            // Each Member field is stored as a string except the user id, which is parsed to an
            // int, so a user id that is not a decimal integer throws NumberFormatException here.
            // The int id is the chat recipient and the key of the like marker. The separate string
            // id stored under ARG_ID is what the like request sends.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_FULL_NAME, user.getName());
            args.putInt(ARG_USER_ID, Integer.parseInt(user.getUserId()));
            args.putString(ARG_AGE, user.getAge());
            args.putString(ARG_SUBJECT, user.getSubject());
            args.putString(ARG_LOCAL, user.getLocal());
            args.putString(ARG_FILE, user.getFileName());
            args.putString(ARG_ID, user.getId());
            args.putString(ARG_LAT, user.getLat());
            args.putString(ARG_LON, user.getLon());
            args.putString(ARG_STATUS, user.getStatus());
            args.putString(ARG_NATION,user.getNation());
            args.putString(ARG_TEL,user.getTel());

            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Only delegates to the superclass; visibility changes trigger no loading here.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

        }
        /**
         * After 1000 ms, makes the icon, name, info block and button row visible. The no-argument
         * Handler binds to the calling thread's looper, so this must run on a looper thread,
         * normally the main thread. It must also run after onCreateView, or the holder's views are
         * still null.
         */
        private void startProgress(){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    holder.opponentIcon.setVisibility(View.VISIBLE);
                    holder.opponentName.setVisibility(View.VISIBLE);
                    holder.userInfrom.setVisibility(View.VISIBLE);
                    holder.userButton.setVisibility(View.VISIBLE);
                }
            },1000);

        }
        /**
         * Returns at once for a missing or finishing activity. If a dialog is already showing,
         * only its message changes; otherwise a new non-cancelable dialog is built from
         * progress_loading and shown.
         */
        void showProgressOn(Activity aty, String Message){
            if (aty == null || aty.isFinishing()) return;
            if ((customprogressDialog != null) && customprogressDialog.isShowing()) {
                progressSET(Message);
            } else {
                customprogressDialog = new AppCompatDialog(aty);
                customprogressDialog.setCancelable(false);
                // A transparent window background means only the progress layout's own drawing
                // appears.
                customprogressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customprogressDialog.setContentView(R.layout.progress_loading);
                customprogressDialog.show();
            }
            // Runs after either branch; a null or empty message leaves whatever text the layout or
            // an earlier call already set.
            TextView tv_progress_message = (TextView) customprogressDialog.findViewById(R.id.tv_progress_message);
            if (!TextUtils.isEmpty(Message)) {
                tv_progress_message.setText(Message);
            }
        }

        /**
         * Does nothing unless the dialog exists and is showing; an empty message keeps the current
         * text.
         */
        public void progressSET(String Message) {
            if ((customprogressDialog != null) && customprogressDialog.isShowing()) {
                TextView tv_progress_message = (TextView) customprogressDialog.findViewById(R.id.tv_progress_message);
                if (!TextUtils.isEmpty(Message)) {
                    tv_progress_message.setText(Message);
                }
            }
        }

        /**
         * Dismisses only a showing dialog. The reference is kept, but since it no longer shows,
         * the next showProgressOn builds a fresh dialog.
         */
        public void progressOFF() {
            if ((customprogressDialog != null) && customprogressDialog.isShowing()) {
                customprogressDialog.dismiss();
            }
        }
        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        private void initUI() {

        }



        /**
         * Inflates item_opponents_pager, binds its views into the holder, fills name, photo,
         * distance and flag from the arguments, then attaches the four click listeners, and
         * returns the new view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View convertView = null;
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.item_opponents_pager, container,
                                false);
                holder.opponentIcon = (ImageView) convertView
                        .findViewById(R.id.image_opponent_icon);
                holder.opponentName = (TextView) convertView
                        .findViewById(R.id.pager_title);
                holder.btnCall = (TextView) convertView.findViewById(R.id.btnCall);
                holder.btnChat = (TextView) convertView.findViewById(R.id.btn_chat);
                holder.userAge = (TextView) convertView.findViewById(R.id.userAge);
                holder.userlocal = (TextView) convertView.findViewById(R.id.userLocal);
                holder.btnLike = (TextView) convertView.findViewById(R.id.btn_like);
                holder.userFar = (TextView) convertView.findViewById(R.id.userFar);
                holder.userButton = (LinearLayout) convertView.findViewById(R.id.user_button);
                holder.userInfrom = (LinearLayout) convertView.findViewById(R.id.user_inform);
                holder.userNation = (ImageView) convertView.findViewById(R.id.userNation);



                // The like marker is a preference whose key is the recipient's numeric user id as
                // a string; if it exists, this member was liked earlier on this device, so the
                // button starts with the pressed image.
                SharedPrefsHelper pre = SharedPrefsHelper.getInstance();
                String RECEVIER_USER_ID = Integer.toString(getArguments().getInt(ARG_USER_ID));
                if (pre.has(RECEVIER_USER_ID)) {
                    Drawable d = getResources().getDrawable(R.drawable.like_btn_img_prs);
                    holder.btnLike.setBackgroundDrawable(d);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With an empty name, the name, photo, distance and flag setup is all skipped and the
            // layout defaults stay; the click listeners below are still attached.
            if (!getArguments().getString(ARG_FULL_NAME).isEmpty()){
                // Names of up to 8 characters are shown whole with the age in parentheses; longer
                // ones keep the first 7 characters plus "...". Example: "Mina" aged "25" gives
                // "Mina(25)", while "Alexandra" (9 characters) gives "Alexand...(25)".
                int maxLength = 8;
                int nameLength = getArguments().getString(ARG_FULL_NAME).length();
                if (maxLength>=nameLength) {
                    holder.opponentName.setText(getArguments().getString(ARG_FULL_NAME) + "(" + getArguments().getString(ARG_AGE) + ")");
                }
                else{
                    String resultName = getArguments().getString(ARG_FULL_NAME).substring(0, 7);
                    holder.opponentName.setText(resultName+"...("+getArguments().getString(ARG_AGE)+")");
                }
                // The file name's last 3 characters are compared with png, jpg, bmp and gif, and
                // its last 4 with jpeg. Example: "a.jpeg" ends in "peg", which fails, but "jpeg"
                // matches. The match is case-sensitive, so "A.JPG" falls to the placeholder, as do
                // names shorter than 3 characters. Any exception here, such as a null file name,
                // is logged and the icon is left unset.
                try {
                    String bmfile = getArguments().getString(ARG_FILE);
                    String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length() - 3, bmfile.length()) : "";
                    String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length()-4,bmfile.length()) : "";
                    if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")){
                        // A recognised image is loaded from the photo server by appending the file
                        // name to a fixed base path, resized to 300 by 300, with every cache level
                        // stored on disk.
                        Glide.with(getContext())
                                .load("http://photos.example/data/file/" + getArguments().getString(ARG_FILE))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(300, 300)
                                .into(holder.opponentIcon);
                    } else {

                        // Any other file name shows the bundled empty_photo drawable.
                        Glide.with(getContext())
                                .load(R.drawable.empty_photo)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(holder.opponentIcon);

                    }
                }catch(Exception e){

                        Log.e("mk_","User file down load connected error ",e);

                }
                // A latitude or longitude of exactly 0 is treated as an unknown position and shown
                // as "???km". For example, lat "37.5" with lon "0" takes this branch. Both values
                // must parse as doubles, because the exception is not caught here.
                if (Double.parseDouble(getArguments().getString(ARG_LON)) == 0 || Double.parseDouble(getArguments().getString(ARG_LAT)) == 0) {
                    holder.userFar.setText(" / " +  getArguments().getString(ARG_LOCAL) + " / " + "???km");
                }
                else{
                    double lat = Double.parseDouble(getArguments().getString(ARG_LAT));
                    double lng = Double.parseDouble(getArguments().getString(ARG_LON));
                    // The viewer's own position comes from preference keys "lat" and "lng", not
                    // the argument keys, and is compared with the member's position through
                    // LocationUtil.calcDistance.
                    double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
                    double lng2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());
                    holder.userFar.setText(" / " +  getArguments().getString(ARG_LOCAL) + " / " + LocationUtil.calcDistance(lat, lng, lat2, lng2) + "km");
                }

                // Picks the flag icon by exact, case-sensitive match on the nation string as
                // stored; any unmatched value gets the korea icon, and a null nation throws from
                // the switch.
                String nation = getArguments().getString(ARG_NATION);
                Log.d("mk_",nation);

                switch(nation){
                    case "korea":
                        holder.userNation.setBackgroundResource(R.drawable.ico_korea);
                        break;
                    case "taiwan":
                        holder.userNation.setBackgroundResource(R.drawable.ico_taiwan);
                        break;
                    case "philipin":
                        holder.userNation.setBackgroundResource(R.drawable.ico_philip);
                        break;
                    case "vitnam":
                        holder.userNation.setBackgroundResource(R.drawable.ico_vietnam);
                        break;
                    case "japan":
                        holder.userNation.setBackgroundResource(R.drawable.ico_japan);
                        break;
                    case "china":
                        holder.userNation.setBackgroundResource(R.drawable.ico_china);
                        break;
                    default:
                        holder.userNation.setBackgroundResource(R.drawable.ico_korea);
                        break;
                }
            }
            // Opening a profile first asks the server for the viewer's own record. name,
            // file_name, subject and tel are read in order before point and gender, so a missing
            // earlier key throws JSONException and leaves point and gender empty. Any failure is
            // swallowed and DialogPUserActivity still opens with whatever was read.
            holder.opponentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String gender = "";
                    String point = "";
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        JSONObject obj = new JSONObject(result);
                        obj.getString("name");
                        obj.getString("file_name");
                        obj.getString("subject");
                        obj.getString("tel");
                        point = obj.getString("point");
                        gender = obj.getString("gender");
                    } catch (Exception e) {

                    }
                    // String.valueOf turns a missing argument into the text "null" for these
                    // fields, whereas userLat, userStatus, id and userTel below pass a missing
                    // value through as a real null.
                    String userName = String.valueOf(getArguments().getString(ARG_FULL_NAME));
                    String userAge = String.valueOf(getArguments().getString(ARG_AGE));
                    String userSubject = String.valueOf(getArguments().getString(ARG_SUBJECT));
                    String userLocal = String.valueOf(getArguments().getString(ARG_LOCAL));
                    String userFile = String.valueOf(getArguments().getString(ARG_FILE));
                    String userLat = getArguments().getString(ARG_LAT);
                    String userLon = String.valueOf(getArguments().getString(ARG_LON));
                    String userNation = String.valueOf(getArguments().getString(ARG_NATION));
                    String userId = Integer.toString(getArguments().getInt(ARG_USER_ID));
                    String userStatus = getArguments().getString(ARG_STATUS);
                    String id = getArguments().getString(ARG_ID);
                    String userTel = getArguments().getString(ARG_TEL);




                    Intent intent = new Intent(getActivity(), DialogPUserActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("userId",userId);
                    intent.putExtra("userStatus",userStatus);
                    intent.putExtra("userAge",userAge);
                    intent.putExtra("userFileName",userFile);
                    intent.putExtra("userLat",userLat);
                    intent.putExtra("userLon",userLon);
                    intent.putExtra("userSubject",userSubject);
                    intent.putExtra("userName",userName);
                    intent.putExtra("userLocal",userLocal);
                    intent.putExtra("userNation",userNation);
                    intent.putExtra("id",id);
                    intent.putExtra("myPoint",point);
                    intent.putExtra("myGender",gender);
                    intent.putExtra("userTel",userTel);
                    getActivity().startActivity(intent);
                }
            });

            // Before calling, the target's record is fetched by numeric user id. A "flag" of "Y"
            // stops with a busy toast, and a "tel" equal to the fixed rejection marker stops with
            // a rejected toast. If the fetch or parse fails, both stay empty and the flow
            // continues to the point check.
            holder.btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    String mbStatus = "";
                    String gender = "";
                    String mbTel = "";
                    try {
                            ServerConnectoer conn = new ServerConnectoer();
                            String userId = Integer.toString(getArguments().getInt(ARG_USER_ID));
                            String result = conn.getMember(userId);
                            Log.d("mk_",result);
                            JSONObject obj = new JSONObject(result);
                            mbStatus = obj.getString("flag");
                            mbTel = obj.getString("tel");
                        } catch(Exception e){

                        }
                    if (mbStatus.equals("Y")) {
                        Toast.makeText(getActivity(), "The line is engaged.", Toast.LENGTH_LONG).show();
                    } else if(mbTel.equals("수신거부")){
                        Toast.makeText(getActivity(), "User is rejected.", Toast.LENGTH_LONG).show();
                    } else {
                        String point = "";
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                            ServerConnectoer conn = new ServerConnectoer();
                            String  result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                            JSONObject obj = new JSONObject(result);
                            obj.getString("name");
                            obj.getString("file_name");
                            obj.getString("subject");
                            obj.getString("tel");
                            point = obj.getString("point");
                            gender = obj.getString("gender");
                        } catch (Exception e) {

                        }

                        // The point gate applies only when the viewer's gender equals the fixed
                        // marker value. Example: point " 950 " trims to 950, which is under 1000,
                        // so the payment screen opens instead of a call. If the gender fetch
                        // failed, gender is empty and the call goes ahead. A matching gender with
                        // an empty or non-numeric point makes parseInt throw.
                        if (gender.equals("남") && Integer.parseInt(point.trim()) < 1000) {
                            Toast.makeText(getContext(), R.string.need_point, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getContext(), PaymentActivity.class);
                            startActivity(intent);
                        } else {


                                // Sends a "Calling..." text to the target through the REST chat
                                // service. Only on success does a background thread ask the server
                                // to send a video_chat_push. This request is asynchronous, so the
                                // call setup below runs without waiting for it, and a failure only
                                // shows "Fail".
                                QBChatMessage msg = new QBChatMessage();
                                msg.setBody("Calling...");
                                msg.setRecipientId(getArguments().getInt(ARG_USER_ID));
                                msg.setProperty("send_to_chat", "Calling...");
                                QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                                    @Override
                                    public void onSuccess(QBChatMessage result, Bundle params) {


                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    ServerConnectoer conn = new ServerConnectoer();
                                                    Map<String, String> param = new HashMap<String, String>();
                                                    param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                                    param.put("receiver_id", Integer.toString(getArguments().getInt(ARG_USER_ID)));
                                                    param.put("type", "video_chat_push");
                                                    String  result = conn.chatPush(param);
                                                    Log.d("mk_","push result [" + result + "]");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();


                                    }

                                    @Override
                                    public void onError(QBResponseException errors) {
                                        Toaster.shortToast("Fail");
                                    }
                                });


                            // Creates a one-opponent video session and stores it as the current
                            // session in WebRtcSessionManager before CallActivity starts, so the
                            // session is already set when the activity opens. A push carrying the
                            // caller's full name goes to the same opponent list.
                            ArrayList<Integer> opponentsList = new ArrayList<Integer>();
                            opponentsList.add(getArguments().getInt(ARG_USER_ID));
                            QBUser currentUser = SharedPrefsHelper.getInstance().getQbUser();
                            // Prepare users for call

                            QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

                            // Make Users call to each other
                            QBRTCSession newQbRtcSession = QBRTCClient.getInstance(getActivity()).createNewSessionWithOpponents(opponentsList, conferenceType);
                            WebRtcSessionManager.getInstance(getActivity()).setCurrentSession(newQbRtcSession);
                            PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName());
                            CallActivity.start(getActivity(), false);





                        }
                    }
                }
            });
            // Chat uses the same own-record fetch and gender gate as calls, but with a 30-point
            // threshold. The chat_push request runs before the dialog appears, and its failure is
            // only printed. The custom dialog shows the target's display fields and reports the
            // typed text or a cancel through MyDialogListener.
            holder.btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                        String gender = "";
                        String point = "";
                        try {
                            ServerConnectoer conn = new ServerConnectoer();
                            String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                            JSONObject obj = new JSONObject(result);
                            gender = obj.getString("gender");
                            point = obj.getString("point");
                        } catch (Exception e) {

                        }
                        // Example: a point of "29" opens the payment screen, while "30" passes. An
                        // empty gender from a failed fetch also passes.
                        if (gender.equals("남") && Integer.parseInt(point.trim()) < 30) {
                            Toast.makeText(getContext(), R.string.need_point, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getContext(), PaymentActivity.class);
                            startActivity(intent);
                        } else {

                        String userName = String.valueOf(getArguments().getString(ARG_FULL_NAME));
                        String userAge = String.valueOf(getArguments().getString(ARG_AGE));
                        String userSubject = String.valueOf(getArguments().getString(ARG_SUBJECT));
                        String userLocal = String.valueOf(getArguments().getString(ARG_LOCAL));
                        String userFile = String.valueOf(getArguments().getString(ARG_FILE));
                        String userLat = String.valueOf(getArguments().getString(ARG_LAT));
                        String userLon = String.valueOf(getArguments().getString(ARG_LON));
                        String userNation = String.valueOf(getArguments().getString(ARG_NATION));

                        try {
                            ServerConnectoer conn = new ServerConnectoer();
                            Map<String, String> param = new HashMap<String, String>();
                            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                            param.put("receiver_id", Integer.toString(getArguments().getInt(ARG_USER_ID)));
                            param.put("type", "chat_push");
                            String  result = conn.chatPush(param);
                            Log.d("mk_","push result [" + result + "]");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final CustomChatDialog csdialog = new CustomChatDialog(getContext(), userName, userAge, userSubject, userLocal, userFile, userLat, userLon, userNation);
                        csdialog.getWindow().setType(32);

                        csdialog.setDialogListener(new MyDialogListener(){
                            @Override
                            public void onPositiveClicked(String mssage) {
                                    // The typed text goes to the target through the REST chat
                                    // service first; the server's createChat charge is requested
                                    // only after that message succeeds.
                                    QBChatMessage msg = new QBChatMessage();
                                    msg.setBody(mssage);
                                    msg.setRecipientId(getArguments().getInt(ARG_USER_ID));
                                    msg.setProperty("send_to_chat", "send message");
                                    QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                                        @Override
                                        public void onSuccess(QBChatMessage result, Bundle params) {

                                            try {
                                                SharedPrefsHelper pref = SharedPrefsHelper.getInstance();
                                                ServerConnectoer conn = new ServerConnectoer();
                                                String cresult = conn.createChat(pref.getQbUser().getLogin());
                                                Log.d("mk_", "create chat : " + cresult);
                                                JSONObject obj = new JSONObject(cresult);

                                                // A "fail" code shows the need-point text with the
                                                // balance the server returned and opens the payment
                                                // screen; the message already sent is not withdrawn.
                                                // Any other code shows "Send complete".
                                                if (obj.getString("code").equals("fail")) {
                                                    Toast.makeText(getActivity(), getString(R.string.need_point) + "(" + obj.getString("point") + ")", Toast.LENGTH_LONG).show();
                                                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                                                    startActivity(intent);
                                                } else {
                                                    Toast.makeText(getActivity(), "Send complete", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e )
                                            {
                                                Log.d("mk_", "sendCharMessage error : ", e);

                                            }
                                        }

                                        @Override
                                        public void onError(QBResponseException errors) {
                                            Toaster.shortToast("Fail");
                                        }
                                    });
                                }



                            @Override
                            public void onNegativeClicked() {
                                // Cancelling only logs; nothing is sent and no points are checked.
                                Log.d("MyDialogListener", "onNegativeClicked");
                            }
                        });

                        csdialog.show();

                        }

                }
            });


            // A like is blocked once the local marker exists for this recipient. Otherwise the
            // server like is sent with the string id under ARG_ID. Only after that returns are the
            // toast shown, the marker saved, the pressed image set and the conversation-side like
            // recorded with the viewer's login and the recipient's numeric id. If like throws,
            // none of these steps happen. If setLike throws, the marker and image are already set,
            // so the like cannot be retried from this button.
            holder.btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefsHelper pre = SharedPrefsHelper.getInstance();
                    String RECEVIER_USER_ID= Integer.toString(getArguments().getInt(ARG_USER_ID));
                    if (pre.has(RECEVIER_USER_ID))
                    {
                        Toast.makeText(getActivity(),"Already selected user", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            ServerConnectoer conn = new ServerConnectoer();
                            conn.like(getArguments().getString(ARG_ID));
                            Toast.makeText(getActivity(), "Select user", Toast.LENGTH_LONG).show();
                            pre.save(RECEVIER_USER_ID, true);

                            Drawable d = getResources().getDrawable(R.drawable.like_btn_img_prs);
                            holder.btnLike.setBackgroundDrawable(d);

                            ConversationConnector convConn = new ConversationConnector();
                            Map<String, String> param = new HashMap<String,String>();
                            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                            param.put("receiver_id",RECEVIER_USER_ID);
                            convConn.setLike(param);
                        } catch (Exception e) {

                        }
                    }

                }
            });

            // Returns the view inflated on this call; each onCreateView inflates and binds a new
            // one.
            return convertView;
        }
        /**
         * Plain references to one page's views, looked up in onCreateView so startProgress and the
         * click listeners can change them later without searching the layout again.
         */
        public static class ViewHolder{
            ImageView opponentIcon;
            TextView opponentName;
            TextView btnCall;
            TextView btnChat;
            TextView userAge;
            TextView userSubject;
            TextView userlocal;
            TextView btnLike;
            TextView userFar;
            LinearLayout userButton;
            LinearLayout userInfrom;
            ImageView userNation;

        }

    }
}
