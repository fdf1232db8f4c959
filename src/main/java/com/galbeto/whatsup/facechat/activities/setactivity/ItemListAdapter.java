/*
 * Renders each partner row and drives the chat and video-call actions from it. getView inflates a
 * fresh row, works out the distance to the partner from stored coordinates, loads the profile
 * picture through Glide and wires three click handlers. Rows whose subject is empty, whose name is
 * the text "null" or whose age is absent are shown as withdrawn members with their controls
 * hidden. The chat handler checks the point balance, opens CustomChatDialog, sends the typed text
 * as a QuickBlox message and then records the chat on the server. The video handler checks points,
 * the partner's busy flag and rejection status before creating a WebRTC session and starting
 * CallActivity.
 */
package com.galbeto.whatsup.facechat.activities.setactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.ui.adapter.BaseListAdapter;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.CustomChatDialog;
import com.galbeto.whatsup.facechat.activities.LargeImagesActivity;
import com.galbeto.whatsup.facechat.activities.MyDialogListener;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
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
 * Each item is a string map read by key: subject, userId, name, age, location, lat, lon and file.
 */
public class ItemListAdapter extends BaseListAdapter<HashMap<String, String>> {
    /**
     * Balance text from the latest point lookup in a chat click. As a field it is shared by every
     * row of this adapter, and a lookup that throws before setting it leaves the previous value.
     */
    private String point;
    public static final String START_CHAT_FALG = "20170925";
    public static final String START_CHAT_VALUE = "20170925";

    public ItemListAdapter(Context con, ArrayList<HashMap<String, String>> str) {
        super(con, str);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so the holder only
        // bundles this row's views.
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_opponents_call_list, parent, false);
        holder.cardview = (CardView)convertView.findViewById(R.id.cardView);
        holder.description = (TextView) convertView.findViewById(R.id.opponentsSubject);
        holder.fileName = (ImageView)convertView.findViewById(R.id.image_opponent_icon);
        holder.nickName = (TextView) convertView.findViewById(R.id.opponentsName);
        holder.contentchat = (ImageView) convertView.findViewById(R.id.btnChat);  //채팅 클릭이벤트
        holder.contentrtc = (ImageView) convertView.findViewById(R.id.btnVideoChat); //화상채팅  클릭이벤트

        final HashMap<String,String> param = getItem(position);

        // "???" stays when either partner coordinate is zero or any parse fails, for example when
        // the user's own "lat" or "lng" prefs are missing. The nickname line then ends in " /
        // ???km".
        String result = "???";
        try{

            // A zero latitude or longitude is taken to mean the partner has no recorded position.
            if(Double.parseDouble(param.get("lat")) == 0 || Double.parseDouble(param.get("lon"))==0){
                result = "???";
            }else{
                double lat = Double.parseDouble(param.get("lat"));
                double lng = Double.parseDouble(param.get("lon"));
                double lat2= Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
                double lng2= Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());

                // The distance comes back as text and gets "km" appended in the nickname line
                // below.
                result = LocationUtil.calcDistance(lat,lng,lat2,lng2);

            }
        }catch (Exception e){

        }


        holder.description.setText(param.get("subject"));
        holder.nickName.setText(param.get("name") +" / "+param.get("age") +" / "+ param.get("location")+" / "+result+"km");

        if(!"".equals(param.get("subject")) && !"null".equals(param.get("name")) && param.get("age") != null){

            if(param.get("file").length() > 0){

                String bmfile = param.get("file");
                // The extension check is case sensitive. For example, "me.jpeg" matches on its
                // last four characters, while "me.JPG" gives "JPG", matches nothing and shows the
                // placeholder. Names shorter than 3 characters yield "" and also fall to the
                // placeholder.
                String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length()-3,bmfile.length()) : "";
                String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length()-4,bmfile.length()) : "";

                if(cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")){
                    // The transformed image is cached on disk while the memory cache is skipped.
                    Glide.with(context).load("http://media.example/data/file/"+param.get("file")).diskCacheStrategy( DiskCacheStrategy.RESULT ).fitCenter().centerCrop().skipMemoryCache(true).into(holder.fileName);

                }else{
                    Glide.with(context).load(R.drawable.empty_photo).into(holder.fileName);
                }

            }else{

                Glide.with(context).load(R.drawable.empty_photo).into(holder.fileName);

            }

            // The full-size viewer gets the raw file name, even when the row shows the
            // placeholder.
            holder.fileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context,LargeImagesActivity.class);
                    intent.putExtra("fileName",param.get("file"));
                    context.startActivity(intent);

                }
            });


            holder.contentchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{

                        ServerConnectoer conn = new ServerConnectoer();
                        // Only "point" from this profile reply decides the branch below. getString
                        // throws if any of the read keys is missing, which skips the rest and
                        // leaves point as it was.
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        JSONObject obj = new JSONObject(result);

                        String name = obj.getString("name");
                        String file_name = obj.getString("file_name");
                        String subject = obj.getString("subject");
                        String tel = obj.getString("tel");
                        point = obj.getString("point");
                        String gender = obj.getString("gender");

                    }catch (Exception e){

                    }

                    // Opening a chat needs at least 30 points. For example, " 25" trims to 25,
                    // shows need_point and opens PaymentActivity, while "30" opens the dialog.
                    if(Integer.parseInt(point.trim())< 30){

                        Toast.makeText(context,R.string.need_point, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(context, PaymentActivity.class);
                        context.startActivity(intent);

                    }else{

                         String userName = param.get("name");
                         String userAge = param.get("age");
                         String userlocation = param.get("location");
                         String userFile= param.get("file");
                         String userLat = param.get("lat");
                         String userLon = param.get("lon");
                         String userCountry="";
                         String userSubject="";

                        // The dialog gets the partner's details from the row map, with country and
                        // subject passed as empty strings.
                        CustomChatDialog csdialog = new CustomChatDialog(context,userName,userAge,userSubject,userlocation,userFile,userLat,userLon,userCountry);
                        csdialog.getWindow().setType(32);
                        csdialog.setDialogListener(new MyDialogListener() {
                            @Override
                            public void onPositiveClicked(String mssage) {

                                QBChatMessage msg = new QBChatMessage();

                                msg.setBody(mssage);
                                // The recipient is the partner's QuickBlox id from "userId". A
                                // non-numeric value throws NumberFormatException here, inside the
                                // dialog callback.
                                msg.setRecipientId(Integer.valueOf(param.get("userId")));

                                msg.setProperty("send_to_chat", "send message");

                                QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {

                                    @Override
                                    public void onSuccess(QBChatMessage responseMessage, Bundle args) {

                                        try{


                                            SharedPrefsHelper pref = SharedPrefsHelper.getInstance();
                                            ServerConnectoer conn = new ServerConnectoer();
                                            // The chat is recorded on the server only after the
                                            // message is accepted. A "fail" code carries the
                                            // current balance, shown in parentheses (e.g.
                                            // "...(12)"), and opens PaymentActivity.
                                            String result = conn.createChat(pref.getQbUser().getLogin());

                                            JSONObject obj = new JSONObject(result);

                                            // Any code other than "fail" shows "Send complete". A
                                            // reply that is not JSON is silently ignored by the
                                            // catch.
                                            if(obj.getString("code").equals("fail")){

                                                Toast.makeText(context, context.getString(R.string.need_point) + "("+obj.getString("point")+")", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(context, PaymentActivity.class);
                                                context.startActivity(intent);

                                            }else{

                                                Toast.makeText(context, "Send complete", Toast.LENGTH_LONG).show();

                                            }

                                        }catch (Exception e){

                                        }

                                    }

                                    @Override
                                    public void onError(QBResponseException errors) {
                                        Toaster.shortToast("Fail send");

                                    }
                                });

                            }

                            @Override
                            public void onNegativeClicked() {

                            }
                        });
                        csdialog.show();

                    }


                }
            });

            holder.contentrtc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//1000포인트 남자 여자는 0포인트

                    // These stay empty if a lookup throws. With gender "" the point check is
                    // skipped, and with mbStatus and mbTel empty the call goes ahead.
                    String gender = "";
                    String mbStatus="";
                    String mbTel = "";
                    String myPoint = "";

                    try{

                        Map<String,String> params = new HashMap<String, String>();
                        params.put("id",SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        JSONObject myInfo = new JSONObject(result);


                        String name = myInfo.getString("name");
                        String file_name = myInfo.getString("file_name");
                        String subject = myInfo.getString("subject");
                        String tel = myInfo.getString("tel");
                        myPoint = myInfo.getString("point");
                        gender = myInfo.getString("gender");

                        // The partner's member record is fetched by their QuickBlox id. "flag" and
                        // "tel" are checked below for a busy line and for the "수신거부" rejection
                        // marker.
                        String tmp = conn.getMember(param.get("userId"));//화상채팅할 사람
                        JSONObject obj = new JSONObject(tmp);
                        mbStatus = obj.getString("flag");//상대방이 통화 수신가능한지
                        mbTel = obj.getString("tel");//상대방 수신거부했는지

                    }catch (Exception e){

                    }

                    // Checks run in order: point shortfall, then busy partner, then rejection. The
                    // 1000-point minimum applies only to a "남" user, so for example 999 points
                    // opens payment, while any other gender passes at any balance.
                    if(gender.equals("남") && Integer.parseInt(myPoint.trim()) < 1000 ){

                        Toast.makeText(context,"You need the point", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, PaymentActivity.class);
                        context.startActivity(intent);

                    }else if( mbStatus.equals("Y") ){

                        Toast.makeText(context, "The line is engaged.", Toast.LENGTH_LONG).show();

                    }else if(mbTel.equals("수신거부")){

                        Toast.makeText(context, "User is rejected.", Toast.LENGTH_LONG).show();

                    }else{//정상 화상채팅

                        Toast.makeText(context, "Calling...", Toast.LENGTH_LONG).show();

                        QBChatMessage msg = new QBChatMessage();

                        msg.setBody("Calling...");
                        msg.setRecipientId(Integer.parseInt(param.get("userId")));

                        msg.setProperty("send_to_chat", "Calling...");

                        // The notice is sent asynchronously and the call below starts without
                        // waiting for it. The server push is requested only if the notice
                        // succeeds.
                        QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {


                            @Override
                            public void onSuccess(QBChatMessage responseMessage, Bundle args) {

                                // chatPush is a blocking server request, so it runs on its own
                                // thread, and its reply is only logged.
                                Thread thread = new Thread(new Runnable() {//화면전환후 백그라운드 스레드작업
                                    @Override
                                    public void run() {

                                        try{

                                            ServerConnectoer conn = new ServerConnectoer();

                                            Map<String,String> pushParam = new HashMap<String, String>();
                                            pushParam.put("id",SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                            pushParam.put("receiver_id",param.get("userId"));
                                            pushParam.put("type","video_chat_push");

                                            String result = conn.chatPush(pushParam);
                                            Log.d("mk_","push result ["+result+"]");


                                        }catch (Exception e){

                                            e.printStackTrace();
                                        }

                                    }
                                });
                                thread.start();
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                Toaster.shortToast("Fail send");

                            }
                        });


                        // The opponent list holds just the partner, so each session is a
                        // one-to-one video call.
                        ArrayList<Integer> opponentsList = new ArrayList<>();//유저id값으로 오픈센트 리스트
                        opponentsList.add(Integer.parseInt(param.get("userId")));

                        QBUser currentUser =  SharedPrefsHelper.getInstance().getQbUser();//화상채팅시 로그인한 상태이다.

                        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;////음성만이나, 비디오콜 결정
                        QBRTCClient qbrtcClient = QBRTCClient.getInstance(context);//qb 웹알티씨 클라이언트 만들고
                        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);//를 만들어서 콜을 해버리는 것
                        // The new session is stored in the session manager before CallActivity
                        // starts, and the push to the opponent carries the caller's full name.
                        WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);//웹알티씨 세션 만들고
                        PushNotificationSender.sendPushMessage(opponentsList,currentUser.getFullName());//푸시 메세지를 날리고

                        CallActivity.start(context, false);
                    }

                }
            });

        }else{//탈퇴한 회원입니다.

            // Withdrawn rows keep only the description. The other views are made INVISIBLE rather
            // than GONE, so the row keeps its usual size.
            holder.description.setText("탈퇴된 회원 입니다.");
            holder.nickName.setVisibility(View.INVISIBLE);
            holder.fileName.setVisibility(View.INVISIBLE);
            holder.contentchat.setVisibility(View.INVISIBLE);
            holder.contentrtc.setVisibility(View.INVISIBLE);
        }


        return convertView;

    }

    private class ViewHolder {

        TextView nickName,title,description;
        ImageView fileName,contentchat,contentrtc;
        public TextView subject;
        public CardView cardview;

        public ViewHolder(View convertView){

        }

        public ViewHolder(){

        }


    }


}
