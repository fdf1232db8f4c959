/*
 * Shows a fullscreen popup with another user's profile taken from Intent extras: photo, an
 * approval badge, and the distance from the stored own location. It offers call, chat and like
 * actions. Call first checks busy status, a rejection marker in the member's tel value fetched
 * during onCreate, same gender, and a point threshold. It then sends a "Calling..." QuickBlox chat
 * message, creates a one-opponent WebRTC video session, registers it with WebRtcSessionManager,
 * sends a push and starts CallActivity; the popup finishes after any tap. Chat checks points and
 * gender, then opens CustomChatDialog; a confirmed message is sent and followed by a server push
 * and a chat-creation request that may report too few points. Like records the user id in shared
 * preferences so a second like is refused.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

 public class DialogPUserActivity extends Activity {
     private String name;
     private String age;
     private String subject;
     private String fileName;
     private String local;
     private String lati;
     private String lon;
     private String nation;
     private String id;
     private String userId;
     private String mygender;
     private String usergender;
     private String mbgender;
     private String point;
     private String status;
     private String tel;
     private String signature;
     private String profile;

     private ImageView opponentIcon;
     private ImageView approved;
     private ImageView callstate,speedcall;
     private TextView txtBack,btnCall,btnChat,btnLike;
     private TextView txtSubject;
     private TextView txtName;
     private TextView txtTitle;
     private TextView txtAge;
     private TextView txtLocal;
     private TextView txtContent;
     private TextView txtFar;
     private TextView txtProfile;
     private TextView imgNation;

     private SharedPrefsHelper sharedPrefsHelper;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // The fullscreen flag and requestWindowFeature are both applied before setContentView,
         // which requestWindowFeature requires.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.item_opponents_popup);

         txtSubject=(TextView)findViewById(R.id.userSubject);
         txtName=findViewById(R.id.userName);
         txtAge=findViewById(R.id.userAge);
         opponentIcon=findViewById(R.id.image_opponent_icon);
         txtFar=findViewById(R.id.userFar);
         txtLocal=findViewById(R.id.userLocal);
         txtBack=findViewById(R.id.popupback);
         btnCall=findViewById(R.id.btnCall);
         btnChat=findViewById(R.id.btn_chat);
         btnLike=findViewById(R.id.btn_like);
         txtProfile = findViewById(R.id.userProfile);
         approved=findViewById(R.id.approved);
         fileName=getIntent().getStringExtra("userFileName");
         subject=getIntent().getStringExtra("userSubject");
         name=getIntent().getStringExtra("userName");
         age=getIntent().getStringExtra("userAge");
         lati=getIntent().getStringExtra("userLat");
         lon=getIntent().getStringExtra("userLon");
         local=getIntent().getStringExtra("userLocal");
         nation=getIntent().getStringExtra("userNation");
         userId = getIntent().getStringExtra("userId");
         id = getIntent().getStringExtra("id");
         mygender = getIntent().getStringExtra("myGender");
         point = getIntent().getStringExtra("myPoint");
         status = getIntent().getStringExtra("userStatus");
         tel = getIntent().getStringExtra("userTel");
         usergender = getIntent().getStringExtra("userGender");
         signature = getIntent().getStringExtra("userSignature");
         profile = getIntent().getStringExtra("userProfile");
         Log.d("baek_",mygender);

         // Stays "" if the member lookup or JSON parsing fails, including when the "tel" key is
         // missing; the rejection check in the call handler then simply does not match.
         String mbTel = "";
         try {
             ServerConnectoer conn = new ServerConnectoer();
             String result = conn.getMember(userId);
             JSONObject obj = new JSONObject(result);
             mbTel = obj.getString("tel");
         } catch (Exception e) {

         }

         Log.d("mk_","nation2222 "+nation);
         Log.d("mk_","lon_"+lon);
         Log.d("mk_","lati_"+lati);

         txtAge.setText(age);
         txtName.setText(name);
         txtSubject.setText(subject);
         txtLocal.setText(local);
         txtProfile.setText(profile);

         // A signature of "N" loads only the photo. Any other value also loads the approved badge,
         // but only when the file name has an image extension; otherwise the placeholder photo is
         // shown without the badge.
         if(signature.equals("N")) {
             // Same suffix test in both branches, for example "me.jpeg": the last 3 characters
             // "peg" match nothing, but the last 4 characters "jpeg" do. Names shorter than 3 or 4
             // characters give "" instead of throwing.
             String cut_bmfile = fileName.length() >= 3 ? fileName.substring(fileName.length() - 3, fileName.length()) : "";
             String cut_bmfile_jpeg = fileName.length() >= 4 ? fileName.substring(fileName.length() - 4, fileName.length()) : "";
             if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                 Glide.with(getApplicationContext()).load("http://files.example/data/file/"+fileName).diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true).into(opponentIcon);
             } else {
                 Glide.with(getApplicationContext())
                         .load(R.drawable.empty_photo)
                         .into(opponentIcon);
             }
         }else{
             String cut_bmfile = fileName.length() >= 3 ? fileName.substring(fileName.length() - 3, fileName.length()) : "";
             String cut_bmfile_jpeg = fileName.length() >= 4 ? fileName.substring(fileName.length() - 4, fileName.length()) : "";
             if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                 Glide.with(getApplicationContext()).load("http://files.example/data/file/"+fileName).diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true).into(opponentIcon);
                 Glide.with(getApplicationContext())
                         .load(R.drawable.approved)
                         .into(approved);
             } else {
                 Glide.with(getApplicationContext())
                         .load(R.drawable.empty_photo)
                         .into(opponentIcon);
             }

         }

         // A zero longitude or latitude is treated as an unknown location and shows "???". Both
         // extras must be numeric strings for parseDouble.
         if(Double.parseDouble(lon) != 0 && Double.parseDouble(lati) != 0) {

             double lat2 = Double.parseDouble(lati);    //장소 위도와 경도
             double lng2 = Double.parseDouble(lon);
             // The viewer's own coordinates come from the "lat" and "lng" preference entries,
             // which are converted through toString. The target is passed first and the viewer
             // second, and the string calcDistance returns is shown as is.
             double lat1 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());    //사용자 위도와 경도
             double lng1 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());
             txtFar.setText(LocationUtil.calcDistance(lat2, lng2, lat1, lng1));

         } else{
             txtFar.setText("???");
         }


         txtBack.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 onBackPressed();
             }
         });

         // Copied into a final local so the anonymous click listener can capture it, since mbTel
         // is reassigned inside the try.
         final String finalMbTel = mbTel;
         btnCall.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The checks run in order and the first match wins. For example, a busy user
                 // ("Y") gets the busy toast even if the gender or point checks would also fail.
                 // The 1000-point minimum applies only when mygender equals the literal tested,
                 // and point is trimmed before parseInt.
                 if (status.equals("Y")) {
                     Toast.makeText(getApplication(), " The line is engaged", Toast.LENGTH_LONG).show();
                 } else if (finalMbTel.equals("수신거부")) {
                     Toast.makeText(getApplication(), "User is rejected", Toast.LENGTH_LONG).show();
                 } else if (usergender.equals(mygender)) {
                     Toast.makeText(getApplication(), "You can not talk with same sex.", Toast.LENGTH_LONG).show();
                 } else if (mygender.equals("남") && Integer.parseInt(point.trim()) < 1000) {

                     Toast.makeText(getApplication(), "You need the point", Toast.LENGTH_LONG).show();
                     Intent intent = new Intent(DialogPUserActivity.this.getApplication(), PaymentActivity.class);
                     startActivity(intent);
                 } else {

                     // A "Calling..." message is posted to the recipient through the REST chat
                     // service. Only if it succeeds does the server push run, on a new thread that
                     // it starts itself.
                     QBChatMessage msg = new QBChatMessage();
                     msg.setBody("Calling...");
                     msg.setRecipientId(Integer.valueOf(userId));
                     msg.setProperty("send_to_chat", "Calling...");

                     QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                         @Override
                         public void onSuccess(QBChatMessage result, Bundle params) {
                             new Thread(new Runnable() {
                                 @Override
                                 public void run() {


                                     try {
                                         ServerConnectoer conn = new ServerConnectoer();
                                         Map<String, String> param = new HashMap();
                                         param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                         param.put("receiver_id",userId);
                                         param.put("type","video_chat_push");
                                         String result = conn.chatPush(param);
                                         Log.d("mk_","push result ["+result+"]");
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }

                                 }
                             }).start();

                         }

                         @Override
                         public void onError(QBResponseException errors) {
                             Toaster.shortToast("fail");

                         }

                     });



                     // The session is created right away and does not wait for the message
                     // callback, which runs asynchronously.
                     ArrayList<Integer> opponentsList = new ArrayList<>();
                     opponentsList.add(Integer.valueOf(userId));
                     QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

                     SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
                     QBUser currentUser = sharedPrefsHelper.getQbUser();
                     QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplication());
                     QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
                     // The new session is registered as the current one before CallActivity is
                     // started.
                     WebRtcSessionManager.getInstance(getApplication()).setCurrentSession(newQbRtcSession);
                     PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName());
                     CallActivity.start(getApplication(), false);
                 }
             // finish() sits outside the if-chain, so the popup closes on any tap of Call,
             // including after a refusal toast or after opening PaymentActivity.
             finish();

             }
         });


         btnChat.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                // Chat needs only 30 points, against 1000 for a call. The point check comes before
                // the gender check here, which is the reverse of the call handler's order.
                if (mygender.equals("남") && Integer.parseInt(point.trim()) < 30) {

                     Toast.makeText(getApplication(), R.string.need_point, Toast.LENGTH_LONG).show();
                     Intent intent = new Intent(DialogPUserActivity.this.getApplication(), PaymentActivity.class);
                     startActivity(intent);
                 }else if (usergender.equals(mygender)) {
                     Toast.makeText(getApplication(), "You can not talk with same sex.", Toast.LENGTH_LONG).show();
                 }
                 else {



                 // The dialog gets the profile fields shown here. Its listener receives the typed
                 // text on confirm, and that text becomes the message body.
                 CustomChatDialog csdialog = new CustomChatDialog(DialogPUserActivity.this, name, age,
                         subject, local, fileName, lati, lon, nation);
                 csdialog.getWindow().setType(32);
                 csdialog.setDialogListener(new MyDialogListener() {
                         @Override
                         public void onPositiveClicked(String mssage) {
                             QBChatMessage msg = new QBChatMessage();
                             msg.setBody(mssage);
                             msg.setRecipientId(Integer.valueOf(userId));
                             msg.setProperty("send_to_chat", "send message");

                             // On success, the chat push and the createChat request both run
                             // directly inside the callback; no separate thread is started, unlike
                             // in the call path.
                             QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                                 @Override
                                 public void onSuccess(QBChatMessage result, Bundle params) {
                                     try {

                                                 try {
                                                     ServerConnectoer conn = new ServerConnectoer();
                                                     Map<String, String> param = new HashMap();
                                                     param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                                     param.put("receiver_id",userId);
                                                     param.put("type","chat_push");
                                                     String results = conn.chatPush(param);
                                                     Log.d("mk_","push result ["+results+"]");
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }

                                         // createChat is keyed by the sender's login. A JSON
                                         // "code" of "fail" shows the need_point text with the
                                         // returned point value and opens PaymentActivity; any
                                         // other code reports that the message was sent.
                                         SharedPrefsHelper pref = SharedPrefsHelper.getInstance();
                                         ServerConnectoer conn = new ServerConnectoer();
                                         String cresult = conn.createChat(pref.getQbUser().getLogin());
                                         Log.d("mk_", "create chat : " + cresult);

                                         JSONObject obj = new JSONObject(cresult);
                                         if (obj.getString("code").equals("fail")) {
                                             Toast.makeText(getApplication(), getString(R.string.need_point) + " ("+obj.getString("point")+ ")", Toast.LENGTH_LONG).show();
                                             Intent intent = new Intent(DialogPUserActivity.this.getApplication(), PaymentActivity.class);
                                             startActivity(intent);
                                         } else {
                                             Toast.makeText(DialogPUserActivity.this.getApplication(), "Send complete", Toast.LENGTH_LONG).show();
                                         }
                                     } catch (Exception e) {
                                         // Network and JSON errors from createChat are only
                                         // logged, so the user gets no toast in that case.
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
                         Log.d("MyDialogListener", "onNegativeClicked");
                     }
                 });
                 csdialog.show();
             }
             }
         });

         btnLike.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 SharedPrefsHelper pre = SharedPrefsHelper.getInstance();


                 // Round-tripping through parseInt normalises the id, for example "007" becomes
                 // "7", so the same user always maps to one preference key.
                 String RECEVIER_USER_ID = Integer.toString(Integer.parseInt(userId));

                 // Only the key's presence matters, not its stored value, so a user once liked is
                 // refused from then on.
                 if (pre.has(RECEVIER_USER_ID)) {
                     Toast.makeText(getApplication(), "Already selected user.", Toast.LENGTH_LONG).show();
                 } else {

                     // The steps run in order: server like, preference save, button image change,
                     // then the conversation-side setLike. If conn.like throws, nothing is saved
                     // and the like can be retried. If a later step throws, the preference is
                     // already saved.
                     try {
                         ServerConnectoer conn = new ServerConnectoer();
                         conn.like(userId);
                         Toast.makeText(getApplication(), "Select user", Toast.LENGTH_LONG).show();
                         pre.save(RECEVIER_USER_ID, true);


                         Drawable d = getResources().getDrawable(R.drawable.like_btn_img_prs);
                         btnLike.setBackgroundDrawable(d);

                         ConversationConnector convConn = new ConversationConnector();
                         Map<String, String> param = new HashMap();
                         param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                         param.put("receiver_id", RECEVIER_USER_ID);
                         convConn.setLike(param);


                     } catch (Exception e) {
                         Toaster.shortToast("Fail");
                     }

                 }

             }
         });


     }


     @Override
     protected void onDestroy() {
         super.onDestroy();
     }

     /**
      * The popup's own back text calls this too, so both close the popup through the default Back
      * behaviour.
      */
     @Override
     public void onBackPressed() {
         super.onBackPressed();
     }

}
