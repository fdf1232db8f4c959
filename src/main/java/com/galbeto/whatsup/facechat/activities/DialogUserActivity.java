/*
 * Shows a profile popup for the Member passed in the launching Intent and offers three actions on
 * it: a video call, a text chat and a like. onCreate fills the photo, text fields and a distance
 * measured from the own position kept in SharedPrefsHelper, then wires each button. The call
 * button first asks the server whether the member is busy or refusing calls. The call and chat
 * buttons then fetch the own point balance and gender and route to PaymentActivity when the
 * balance is below that action's threshold; otherwise they start a server push request on a
 * background thread and send a QuickBlox chat message. A like is guarded locally by saving the
 * receiver's id as a key in SharedPrefsHelper, which later presses check first.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.setactivity.ItemListAdapter;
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

public class DialogUserActivity extends Activity {
    private ItemListAdapter adapter;
    private TextView txtName;
    private TextView txtBack;
    private TextView txtAge;
    private TextView txtContent;
    private TextView txtFar;
    private TextView txtLocal;
    private TextView txtTitle;
    private TextView txtSubject;
    private ImageView opponentIcon;

    private TextView  btnCall;
    private TextView  btnChat;
    private TextView  btnLike;
    /**
     * Copied from the Member in onCreate and used to fill the text views and to compute the
     * distance.
     */
    private String name;
    private String age;
    private String subject;
    private String local;
    private String fileName;
    private String lati;
    private String lon;
    private String nation;

    /**
     * Filled from the getPoint response on each press of the call button; they keep their values
     * between presses, and only strgender and strpoint are read, by the point gate.
     */
    private String strname;
    private String strfilename;
    private String strsub;
    private String strtel;
    private String strpoint;
    private String strgender;
    private TextView imgNation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_opponents_popup);
        txtSubject = (TextView)findViewById(R.id.userSubject);
        txtName = (TextView)findViewById(R.id.userName);
        txtAge = (TextView)findViewById(R.id.userAge);
        opponentIcon = (ImageView) findViewById(R.id.image_opponent_icon);
        txtFar = (TextView)findViewById(R.id.userFar);
        txtLocal = (TextView)findViewById(R.id.userLocal);
        txtBack = (TextView)findViewById(R.id.popupback);
        btnCall = (TextView) findViewById(R.id.btnCall);
        btnChat = (TextView) findViewById(R.id.btn_chat);
        btnLike = (TextView) findViewById(R.id.btn_like);

        // The launching Intent must carry a Member under the key "member"; every later step and
        // every click handler reads from this one object.
        final Member member = (Member) getIntent().getSerializableExtra("member");

        fileName = member.getFileName();
        subject = member.getSubject();
        name = member.getName();
        age = member.getAge();
        lati = member.getLat();
        lon = member.getLon();
        local = member.getLocal();
        nation = member.getNation();
        txtAge.setText(age);
        // The trailing comma makes the name and age views read together as "name, age".
        txtName.setText(name + ",");
        txtSubject.setText(subject);
        txtLocal.setText(local);
        // The length guards keep substring from throwing on short names; for "photo.jpeg" the
        // 3-character cut is "peg" and only the 4-character cut "jpeg" matches below.
        String cut_bmfile = fileName.length() >= 3 ? fileName.substring(fileName.length() - 3, fileName.length()) : ""; // 파일 이름 자르기
        String cut_bmfile_jpeg = fileName.length() >= 4 ? fileName.substring(fileName.length() - 4, fileName.length()) : ""; // 파일 이름 자르기 jpeg
        // The match is case-sensitive, so "PHOTO.JPG" yields "JPG", matches nothing and shows the
        // empty_photo placeholder instead of a remote load.
        if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg")
                || cut_bmfile.equals("bmp")
                || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
            // The remote URL is the fixed base path plus the stored file name; the image is kept
            // in Glide's disk cache but not its memory cache.
            Glide.with(getApplicationContext())
                    .load("http://app-files.example/data/file/" + fileName)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .into(opponentIcon);
        }else{
            Glide.with(getApplicationContext())
                    .load(R.drawable.empty_photo)
                    .into(opponentIcon);
        }

        // A coordinate of zero is treated as an unknown location and shows "???" instead of a
        // distance.
        if(Double.parseDouble(lon) == 0 || Double.parseDouble(lati) == 0){
            txtFar.setText("???");
        }else{
            // 상대방 위치와 내 위치 사이 거리
            double lat = Double.parseDouble(lati);
            double lng = Double.parseDouble(lon);

            // The own coordinates are read from preferences under "lat" and "lng", and whatever
            // type was stored there must have a string form that parses as a double.
            double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
            double lng2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());

            // LocationUtil.calcDistance receives the member's coordinates first and the own
            // coordinates second, and its returned text is shown as is.
            txtFar.setText(LocationUtil.calcDistance(lat, lng, lat2,lng2));
        }

        txtBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        //콜시작
        btnCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stay empty if anything in the lookup below throws, so neither the busy gate
                // nor the rejection gate fires and the call goes ahead.
                String mbStatus = "";
                String mbTel = "";

                // 콜 받는 상대방 상태 확인
                try{
                    ServerConnectoer conn = new ServerConnectoer();
                    // Parsing and reprinting normalizes the id, e.g. "007" becomes "7"; a
                    // non-numeric id throws here and is absorbed by the catch.
                    String userId = Integer.toString(Integer.parseInt(member.getUserId()));

                    String result = conn.getMember(userId);
                    Log.d("mk_",result);

                    JSONObject obj = new JSONObject(result);

                    mbStatus = obj.getString("flag");
                    mbTel =  obj.getString("tel");

                } catch (Exception e){

                }

                // Busy is tested before rejection, so a member whose flag is "Y" gets the busy
                // toast whatever the tel field holds; the tel value "수신거부" is compared as it
                // stands.
                if(mbStatus.equals("Y")){
                    Toast.makeText(getApplication(),"The line is engaged.",
                            Toast.LENGTH_LONG).show();
                }else if(mbTel.equals("수신거부")){
                    Toast.makeText(getApplication(),"User is rejected",
                            Toast.LENGTH_LONG).show();
                }else{
                    // Emptied on each press, so that if the lookup below throws no gender matches
                    // the gate and the call goes ahead, as with the status lookup above.
                    strgender = "";
                    try{
                        String login = SharedPrefsHelper.getInstance().getQbUser().getLogin();
                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(login);
                        JSONObject obj = new JSONObject(result);

                        strname = obj.getString("name");
                        strfilename = obj.getString("file_name");
                        strsub = obj.getString("subject");
                        strtel = obj.getString("tel");
                        strgender = obj.getString("gender");
                        strpoint = obj.getString("point");
                    } catch (Exception e){

                    }

                    // The gate applies only when gender is exactly "남": a point of " 800 " trims
                    // to 800, which is below 1000, so the toast shows and PaymentActivity opens;
                    // 1500 passes and the call proceeds.
                    if(strgender.equals("남") && Integer.parseInt(strpoint.trim()) < 1000 ){
                        Toast.makeText(getApplication(), "You need the point",
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplication(), PaymentActivity.class);
                        startActivity(intent);
                    }else{
                        // 화상전화 푸시 보내기
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on its own thread so the server request stays off the UI
                                // thread; a failure is only printed and does not stop the call
                                // setup that follows.
                                try {
                                    ServerConnectoer  conn = new ServerConnectoer();

                                    Map<String, String> param = new HashMap<String, String>();
                                    param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                    param.put("receiver_id", member.getUserId());
                                    // The type "video_chat_push" is what separates this request
                                    // from the chat button's "chat_push" request, which is
                                    // otherwise identical.
                                    param.put("type", "video_chat_push");

                                    String result = conn.chatPush(param);
                                    Log.d("mk_", "push result [" + result +"]");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // 호출하는사람
                        QBChatMessage msg = new QBChatMessage();
                        // A "Calling..." text message goes to the member's chat, with the same
                        // text in the send_to_chat property.
                        msg.setBody("Calling...");
                        msg.setRecipientId(Integer.valueOf(member.getUserId()));
                        msg.setProperty("send_to_chat", "Calling...");

                        // The send is asynchronous and nothing below waits for it, so CallActivity
                        // starts whether or not the message succeeds; only a failure is reported,
                        // by a short toast.
                        QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                            @Override
                            public void onSuccess(QBChatMessage result, Bundle params) {
                                //조건에 상관없이 그냥 통과!
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                Toaster.shortToast("Send fail");
                            }
                        });


                        // A one-element list holding the member's numeric id, used both as the
                        // session's opponents and as the push recipients.
                        ArrayList<Integer> opponentsList = new ArrayList<Integer>();

                        opponentsList.add(Integer.valueOf(member.getUserId()));
                        QBUser currentUser = SharedPrefsHelper.getInstance().getQbUser();

                        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
                        QBRTCSession newQbRtcSession =
                                QBRTCClient.getInstance(getApplication()).createNewSessionWithOpponents(opponentsList, conferenceType);

                        // The new session is stored as the current one before CallActivity.start
                        // is called below; keep this order when changing the flow.
                        WebRtcSessionManager.getInstance(getApplication()).setCurrentSession(newQbRtcSession);

                        // The push carries the caller's full name from the stored QuickBlox user.
                        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName());


                        CallActivity.start(getApplication(), false);

                    }
                }

            }
        });

        // 문자 채팅
        btnChat.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String userName = member.getName();
                String userAge = member.getAge();
                String userSubject = member.getSubject();
                String userLocal = member.getLocal();
                String userFile = member.getFileName();
                String userLat = member.getLat();
                String userLon = member.getLon();
                String userNation = member.getNation();

                // Empty defaults let the chat proceed if the lookup fails, since an empty gender
                // never matches the gate.
                String point = "";
                String gender = "";

                try{
                    String login = SharedPrefsHelper.getInstance().getQbUser().getLogin();
                    ServerConnectoer conn = new ServerConnectoer();
                    String result = conn.getPoint(login);
                    JSONObject obj = new JSONObject(result);

                    // These values are discarded, but each getString throws on a missing key,
                    // which would skip the point and gender assignments and leave both empty.
                    obj.getString("name");
                    obj.getString("file_name");
                    obj.getString("subject");
                    obj.getString("tel");
                    point = obj.getString("point");
                    gender = obj.getString("gender");
                } catch (Exception e){

                }

                // The chat threshold is 30 rather than the call's 1000: for gender "남", a point of
                // "25" opens PaymentActivity, while "30" opens the chat dialog.
                if(gender.equals("남") && Integer.parseInt(point.trim()) < 30){
                    Toast.makeText(getApplication(), R.string.need_point,
                            Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplication(), PaymentActivity.class);
                    startActivity(intent);
                }else{
                    // Same background push as the call button but typed "chat_push"; it is sent
                    // when the dialog opens, before any message is written.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerConnectoer conn = new ServerConnectoer();

                                Map<String, String> param = new HashMap<String, String>();
                                param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                param.put("receiver_id",  member.getUserId());
                                param.put("type", "chat_push");

                                String result = conn.chatPush(param);
                                Log.d("mk_", "push result [" + result +"]");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    //chat custom dialog
                    CustomChatDialog csdialog = new CustomChatDialog(DialogUserActivity.this, userName, userAge, userSubject, userLocal, userFile, userLat, userLon, userNation);

                    csdialog.getWindow().setType(32);
                    csdialog.setDialogListener(new MyDialogListener() {
                        @Override
                        public void onPositiveClicked(String mssage) {
                            // The typed text becomes the message body, addressed to the member's
                            // numeric id with a "send message" send_to_chat property.
                            QBChatMessage msg = new QBChatMessage();
                            msg.setBody(mssage);
                            msg.setRecipientId(Integer.valueOf(member.getUserId()));
                            msg.setProperty("send_to_chat", "send message");

                            QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                                @Override
                                public void onSuccess(QBChatMessage result, Bundle params) {
                                    // The server-side createChat step runs only after QuickBlox
                                    // reports the message sent, so a "fail" code arrives after
                                    // delivery and only prompts for payment.
                                    try{
                                        SharedPrefsHelper pref = SharedPrefsHelper.getInstance();
                                        ServerConnectoer conn = new ServerConnectoer();
                                        String cresult = conn.createChat(pref.getQbUser().getLogin());

                                        Log.d("mk_","create chat : " + cresult);

                                        JSONObject obj = new JSONObject(cresult);
                                        if(obj.getString("code").equals("fail")){
                                            // The toast appends the point value from the server
                                            // reply to the need_point text, e.g. "(12)".
                                            Toast.makeText(getApplication(), getString(R.string.need_point) + "(" + obj.getString("point") + ")",
                                                    Toast.LENGTH_LONG).show();
                                            Intent intent = new Intent(getApplication(), PaymentActivity.class);
                                            startActivity(intent);
                                        }else{
                                            Toast.makeText(getApplication(), "Send complete",
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    }catch(Exception e){
                                        Log.d("mk_","sendCharMessage error : ",e);
                                    }
                                }

                                @Override
                                public void onError(QBResponseException errors) {
                                    Toaster.shortToast("Send fail");
                                }
                            });
                        }

                        @Override
                        public void onNegativeClicked() {
                            Log.d("MyDialogListener", "onNegativeClicked");
                        }
                    });
                    csdialog.show();
                }

            }
        });

        btnLike.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPrefsHelper pre = SharedPrefsHelper.getInstance();
                // Normalized as in the call handler so the preference key matches regardless of
                // leading zeros, e.g. "0042" and "42" share the key "42"; unlike there, a
                // non-numeric id throws out of this handler.
                String RECEVIER_USER_ID = Integer.toString(Integer.parseInt(member.getUserId()));

                // 이미 좋아요 한 유저인지 확인
                if(pre.has(RECEVIER_USER_ID)){
                    Toast.makeText(getApplication(), "Already selected user.",
                            Toast.LENGTH_LONG).show();
                }else{
                    try{
                        ServerConnectoer conn = new ServerConnectoer();
                        String memberId = member.getId();
                        // The like is sent with the member's id field, not the user id used for
                        // the preference key.
                        conn.like(memberId);

                        Toast.makeText(getApplication(), "Select user",
                                Toast.LENGTH_LONG).show();

                        // Saved only after conn.like returns, so a like that throws is not marked
                        // and can be retried; a failure in setLike below comes after the mark and
                        // only shows "Send fail".
                        pre.save(RECEVIER_USER_ID, true);

                        // Swaps in the pressed like image so the button shows the new state at
                        // once.
                        Drawable d = getResources().getDrawable(R.drawable.like_btn_img_prs);
                        btnLike.setBackgroundDrawable(d);
                        ConversationConnector convConn = new ConversationConnector();

                        Map<String, String> param = new HashMap<String, String>();
                        param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        param.put("receiver_id", RECEVIER_USER_ID);
                        // The conversation server receives the same receiver id used as the
                        // preference key, with the own login as sender.
                        convConn.setLike(param);


                    } catch (Exception e){
                        Toaster.shortToast("Send fail");
                    }
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
