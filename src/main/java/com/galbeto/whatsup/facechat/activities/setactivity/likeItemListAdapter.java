/*
 * Shows each liked user, held as a string map, as a list row with name, age, location, distance
 * and photo, and binds the row's buttons to server and chat actions. A mode flag, changed through
 * btnCotroll, decides whether rows offer chat and video-call buttons or a delete button, and
 * changing it redraws the list. Tapping the photo opens a profile screen. Delete removes the like
 * on the server and then from the list. Chat sends a message from a dialog and then reports the
 * server's chat-creation result. Video call checks the caller's points and the target's status
 * before starting a call session.
 */
package com.galbeto.whatsup.facechat.activities.setactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.MyDialogListener;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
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
 * Items are maps read by key: lat, lon, name, age, location, subject, file, userId, lk_id, flag,
 * tel, signature, profile, gender and id.
 */
public class likeItemListAdapter extends BaseListAdapter<HashMap<String, String>> {

    /**
     * One holder instance is shared by every row and refilled on each getView call, so click
     * listeners must use the captured item map rather than the holder.
     */
    final ViewHolder holder;
    /**
     * True means chat mode, with chat and video buttons shown and delete hidden; false means edit
     * mode, the reverse.
     */
    private boolean flag;
    public final String START_CHAT_FALG = "20170925";
    public final String START_CHAT_VALUE = "20170925";

    /**
     * The adapter always starts in chat mode.
     */
    public likeItemListAdapter(Context context, ArrayList<HashMap<String, String>> board) {
        super(context, board);
        holder = new ViewHolder();
        flag = true;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view argument is not reused, so all
        // visibility and content is set again from scratch.
        view = inflater.inflate(R.layout.item_opponents_like_list, viewGroup, false);
        holder.description = (TextView) view.findViewById(R.id.user_info);
        holder.fileName = (ImageView) view.findViewById(R.id.image_opponent_icon);
        holder.nickName = (TextView) view.findViewById(R.id.opponentsName);
        holder.contentchat = (ImageView) view.findViewById(R.id.btnChat);
        holder.contentrtc = (ImageView) view.findViewById(R.id.btnVideoChat);
        holder.btnDelete = (ImageView) view.findViewById(R.id.btnDelete);
        holder.usersubject = (TextView) view.findViewById(R.id.user_subject);

        // INVISIBLE rather than GONE keeps the hidden buttons' space, so the row layout does not
        // shift when the mode toggles.
        if (flag) {
            holder.contentchat.setVisibility(View.VISIBLE);
            holder.contentrtc.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.INVISIBLE);
        } else {
            holder.contentchat.setVisibility(View.INVISIBLE);
            holder.contentrtc.setVisibility(View.INVISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        }

        // Declared final so each anonymous listener below captures this row's own item.
        final HashMap<String, String> param = getItem(i);

        String distance = "";
        // Distance is computed only when both coordinates are non-zero; an item with lat "0" takes
        // the else branch and shows "???".
        if (Double.parseDouble(param.get("lat")) != 0 && Double.parseDouble(param.get("lon")) != 0) {
            double lat = Double.parseDouble(param.get("lat"));
            double lng = Double.parseDouble(param.get("lon"));
            // The user's own position is read from shared preferences under "lat" and "lng", while
            // items use "lat" and "lon".
            double latMy = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
            double lngMy = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());
            distance = LocationUtil.calcDistance(lat, lng, latMy, lngMy);
        } else distance = "???";


        holder.nickName.setText(param.get("name"));
        // With distance unknown and age "25", the line reads "25 / <location> / ???km", because
        // the km suffix is always appended.
        holder.description.setText(param.get("age") + " / " + param.get("location") + " / " + distance + "km");
        holder.usersubject.setText(param.get("subject"));
        // An empty file name goes straight to the placeholder image.
        if (param.get("file").length() > 0) {
            String bmfile = param.get("file");

            // The last three characters give the extension, and the last four are kept separately
            // so "jpeg" can be matched; names too short yield "" and fail the test.
            String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length() - 3, bmfile.length()) : "";
            String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length() - 4, bmfile.length()) : "";

            // For "me.jpeg" the four-character tail "jpeg" matches and the remote photo loads; for
            // "me.webp" neither tail matches and the placeholder is shown. The match is
            // case-sensitive, so "ME.JPG" also falls back.
            if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                Glide.with(context)
                        .load("http://photos.example/data/file/" + param.get("file"))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .fitCenter().
                        centerCrop()
                        .into(holder.fileName);
            } else {
                Glide.with(context).load(R.drawable.empty_photo)
                        .fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(holder.fileName);
            }

        } else {
            Glide.with(context).load(R.drawable.empty_photo).into(holder.fileName);
        }

        // The photo tap opens the profile screen for this row's user, adding the caller's own
        // point and gender.
        holder.fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String point, gender;
                point = "";
                gender = "";
                try {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    ServerConnectoer conn = new ServerConnectoer();


                    // The reply is a JSON object for the logged-in user. The name, file_name,
                    // subject and tel reads have no stored result, but each throws if its key is
                    // missing, which ends the try before point is read.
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
                // The profile screen is launched even when the point lookup failed, in which case
                // myPoint and myGender are empty strings.
                Intent intent = new Intent(context, DialogPUserActivity.class);
                intent.putExtra("userId", param.get("userId"));
                intent.putExtra("userStatus", param.get("flag"));
                intent.putExtra("userAge", param.get("age"));
                intent.putExtra("userFileName", param.get("file"));
                intent.putExtra("userGender", param.get("gender"));
                intent.putExtra("userLat", param.get("lat"));
                intent.putExtra("userLon", param.get("lon"));
                intent.putExtra("userLike", param.get("age"));
                intent.putExtra("userSubject", param.get("subject"));
                intent.putExtra("userName", param.get("name"));
                intent.putExtra("userLocal", param.get("location"));
                intent.putExtra("userNation", param.get("location"));
                intent.putExtra("id", param.get("id"));

                intent.putExtra("myPoint", point);
                intent.putExtra("myGender", gender);

                intent.putExtra("userTel", param.get("tel"));
                intent.putExtra("userSignature", param.get("signature"));
                intent.putExtra("userStatus", param.get("flag"));
                intent.putExtra("userProfile", param.get("profile"));
                // A context that is not an Activity needs NEW_TASK to start an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        // Delete is reachable only in edit mode, since the button is invisible otherwise.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ConversationConnector conn = new ConversationConnector();
                    // The server delete is keyed by the like's own id, not the user id.
                    conn.deleteLike(param.get("lk_id"));
                    // The row is removed locally only after deleteLike returns; if it throws, the
                    // item stays in the list.
                    remove(param);
                } catch (Exception e) {
                }
            }
        });

        // The chat tap first reads the caller's point balance, then either sends the user to
        // payment or opens the message dialog.
        holder.contentchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String point = "";
                String gender = "";

                try {
                    ServerConnectoer conn = new ServerConnectoer();
                    String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    JSONObject obj = new JSONObject(result);
                    obj.getString("name");
                    obj.getString("file_name");
                    obj.getString("subject");
                    obj.getString("tel");
                    point = obj.getString("point");
                    obj.getString("gender");
                } catch (Exception e) {
                }

                // The && short-circuits, so point is parsed only when the gender test passes; the
                // threshold here is 30.
                if (gender.equals("남") && Integer.parseInt(point.trim()) < 30) {

                    Toast.makeText(context, R.string.need_point, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, PaymentActivity.class);
                    context.startActivity(intent);
                } else {

                    String userName = param.get("name");
                    String userAge = param.get("age");
                    String userLocal = param.get("location");
                    String userFile = param.get("file");
                    String userLat = param.get("lat");
                    String userLon = param.get("lon");
                    String userNation = "";
                    String userSubject = "";

                    // Nation and subject are passed as empty strings; the other details come from
                    // the row's item.
                    CustomChatDialog csdialog = new CustomChatDialog(context, userName, userAge, userSubject, userLocal, userFile, userLat, userLon, userNation);
                    csdialog.getWindow().setType(32);
                    csdialog.setDialogListener(new MyDialogListener() {

                        @Override
                        public void onPositiveClicked(String mssage) {

                            // The message goes to the row user's numeric id, and the send_to_chat
                            // property travels with it.
                            final QBChatMessage msg = new QBChatMessage();
                            msg.setBody(mssage);
                            msg.setRecipientId(Integer.valueOf(param.get("userId")));
                            msg.setProperty("send_to_chat", "send message");

                            // The chat push runs on its own thread and is sent whether or not the
                            // message below succeeds.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ServerConnectoer conn = new ServerConnectoer();
                                        Map<String, String> pushParam = new HashMap<String, String>();
                                        pushParam.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                        pushParam.put("receiver_id", param.get("userId"));
                                        pushParam.put("type", "chat_push");
                                        conn.chatPush(pushParam);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            // The server-side chat record is created only after the message send
                            // succeeds, inside the success callback.
                            QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {

                                @Override
                                public void onSuccess(QBChatMessage result, Bundle params) {

                                    try {
                                        SharedPrefsHelper pref = SharedPrefsHelper.getInstance();
                                        ServerConnectoer conn = new ServerConnectoer();
                                        String cresult = conn.createChat(pref.getQbUser().getLogin());
                                        JSONObject obj = new JSONObject(cresult);

                                        // A "fail" code carries the caller's current point value,
                                        // which is shown in the toast before opening payment.
                                        if (obj.getString("code").equals("fail")) {

                                            Toast.makeText(context, context.getString(R.string.need_point) + "(" + obj.getString("point") + ")", Toast.LENGTH_LONG).show();

                                            Intent intent = new Intent(context, PaymentActivity.class);
                                            context.startActivity(intent);
                                        } else {

                                            Toast.makeText(context, "Send complete, 30 points are used.", Toast.LENGTH_LONG).show();

                                        }

                                    } catch (Exception e) {

                                        Log.d("mk_", "sendCharMessage error : ", e);
                                    }
                                }

                                @Override
                                public void onError(QBResponseException errors) {
                                    // On a send error no chat record is created and no payment
                                    // screen is opened.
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

        // The video tap reads the caller's points and the target's current status before deciding
        // whether a call can start.
        holder.contentrtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String point, gender, mbStatus, mbTel;
                point = "";
                gender = "";
                mbStatus = "";
                mbTel = "";
                try {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    ServerConnectoer conn = new ServerConnectoer();


                    String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    JSONObject myInfo = new JSONObject(result);
                    myInfo.getString("name");
                    myInfo.getString("file_name");
                    myInfo.getString("subject");
                    myInfo.getString("tel");
                    point = myInfo.getString("point");
                    gender = myInfo.getString("gender");


                    // Runs in the same try after the point lookup, so if getPoint throws, the
                    // target's status is never fetched and mbStatus and mbTel stay empty.
                    String tmp = conn.getMember(param.get("userId"));
                    JSONObject obj = new JSONObject(tmp);
                    mbStatus = obj.getString("flag");
                    mbTel = obj.getString("tel");

                } catch (Exception e) {
                }
                //1000P이상일때만 영상통화 가능
                if (gender.equals("남") && Integer.parseInt(point.trim()) < 1000) {

                    // Low points take priority; a caller short on points is sent to payment even
                    // when the target is busy or rejecting.
                    Toast.makeText(context, R.string.need_point, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, PaymentActivity.class);
                    context.startActivity(intent);
                } else if (mbStatus.equals("Y")) {
                    Toast.makeText(context, "The line is engaged.", Toast.LENGTH_LONG).show();
                } else if (mbTel.equals("수신거부")) {
                    Toast.makeText(context, "User is rejected.", Toast.LENGTH_LONG).show();

                } else {
                    // The chat message, the push and the call session below are started together;
                    // the session does not wait for the message result.
                    Toast.makeText(context, "Calling....", Toast.LENGTH_LONG).show();
                    final QBChatMessage msg = new QBChatMessage();
                    msg.setBody("Calling...");
                    msg.setRecipientId(Integer.parseInt(param.get("userId")));
                    msg.setProperty("send_to_chat", "Calling...");

                    // The video push is sent only after the "Calling..." message succeeds, on a
                    // background thread, and its reply is logged.
                    QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {

                        @Override
                        public void onSuccess(QBChatMessage result, Bundle params) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ServerConnectoer conn = new ServerConnectoer();
                                        Map<String, String> pushParam = new HashMap<String, String>();
                                        pushParam.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                        pushParam.put("receiver_id", param.get("userId"));
                                        pushParam.put("type", "video_chat_push");
                                        String result = conn.chatPush(pushParam);

                                        Log.d("mk_", "push result [" + result + "]");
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


                    // The session has exactly one opponent, this row's user.
                    ArrayList<Integer> opponentsList = new ArrayList<>();
                    opponentsList.add(Integer.parseInt(param.get("userId")));
                    QBUser currentUser = SharedPrefsHelper.getInstance().getQbUser();

                    QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

                    QBRTCClient qbrtcClient = QBRTCClient.getInstance(context);
                    QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

                    // The new session is stored as the current session before CallActivity.start,
                    // so it is set when the call screen opens.
                    WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);
                    String fullname = currentUser.getFullName();
                    // A separate push carries the caller's full name to the same single opponent.
                    PushNotificationSender.sendPushMessage(opponentsList, fullname);

                    CallActivity.start(context, false);
                }

            }
        });
        return view;
    }

    /**
     * Switches between chat and edit modes and redraws every visible row so the button visibility
     * in getView takes effect.
     */
    public void btnCotroll(boolean flag) {
        this.flag = flag;
        notifyDataSetChanged();
    }

    /**
     * Lets callers read the current mode, for example to toggle it with btnCotroll(!getFlag()).
     */
    public boolean getFlag() {
        return flag;
    }

    /**
     * Holds view references for one row at a time; the title field is never assigned in getView.
     */
    private class ViewHolder {
        ImageView fileName, contentchat, contentrtc, btnDelete;
        TextView nickName, description, title, usersubject;
    }

}
