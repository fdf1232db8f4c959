/*
 * Binds Member rows into a ranked list with a 1-based rank, like count, distance and photo, and
 * gives each row four actions. The chat button checks the viewer's point and gender on the server
 * and then opens CustomChatDialog. Its positive button sends a QuickBlox REST message and then
 * registers the chat with the server, which may redirect to PaymentActivity. The video button
 * checks points and the callee's flag and tel, then sends a message, pushes a server notification
 * from a background thread, creates a QBRTC video session and starts CallActivity. Tapping the
 * icon opens DialogPUserActivity, and tapping the row reports its position plus one to the
 * registered listener.
 */
package com.galbeto.whatsup.facechat.adapters;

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
import com.galbeto.sample.core.ui.adapter.BaseSelectableListAdapter;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.CustomChatDialog;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.MyDialogListener;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.model.Member;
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OpponentsRankAdapter extends BaseSelectableListAdapter<Member> {
    private final String ARG_USER_ID = "user_id";
    private SelectedItemsCountsChangedListener selectedItemsCountChangedListener;
    public final String START_CHAT_FALG = "20170925";
    public final String START_CHAT_VALUE = "20170925";
    /**
     * Holds the point string from the most recent chat-button lookup. It is shared by all rows and
     * clicks, unlike the local variables the other handlers use, and stays null until the first
     * successful lookup.
     */
    private String point;
    /**
     * Caches a row's child views; all ten fields are assigned when the row is inflated.
     */
    public class ViewHolder {
        ImageView opponentIcon;
        TextView opponentName;
        TextView rankImgage;
        TextView userAge;
        TextView userLocal;
        TextView userSubject;
        TextView userFar;
        ImageView btnRankChat;
        ImageView btnRankVideoChat;
        TextView userLike;

    }

    public OpponentsRankAdapter(Context context, List<Member> users) {
        super(context, users);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only a freshly inflated row looks up its views; a recycled row reuses the holder from
        // its tag, and every field is rebound below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_opponents_rank_list, null);
            holder = new ViewHolder();
            holder.opponentIcon = convertView.findViewById(R.id.rank_image_opponent_icon);
            holder.opponentName = convertView.findViewById(R.id.rank_opponentsName);
            holder.rankImgage = convertView.findViewById(R.id.rank_image);
            holder.userAge = convertView.findViewById(R.id.rank_userage);
            holder.userSubject = convertView.findViewById(R.id.rank_opponentsSubject);
            holder.userLocal = convertView.findViewById(R.id.rank_userlocal);
            holder.userFar = convertView.findViewById(R.id.rank_userfar);
            holder.btnRankChat = convertView.findViewById(R.id.btnRankChat);
            holder.btnRankVideoChat = convertView.findViewById(R.id.btnRankVideoChat);
            holder.userLike = convertView.findViewById(R.id.rank_user_like);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Member member = getItem(position);

        if (member != null) {
            holder.opponentName.setText(member.getName());
            // The rank is the list position shifted to start at one, so position 0 shows "1". The
            // rank therefore follows the adapter's list order only.
            holder.rankImgage.setText(Integer.toString(position+1));
            holder.userAge.setText(member.getAge());
            holder.userLocal.setText(member.getLocal());
            holder.userSubject.setText(member.getSubject());
            holder.userLike.setText(member.getLike());

            // Either coordinate parsing to exactly 0 shows "???". Because this runs outside the
            // try block, a non-numeric latitude or longitude throws from Double.parseDouble.
            if(Double.parseDouble(member.getLat()) == 0 || Double.parseDouble(member.getLon()) == 0){
                holder.userFar.setText("???");
            }else{

                double lat1 = Double.parseDouble(member.getLat());
                double lng1 = Double.parseDouble(member.getLon());
                // The viewer's own coordinates are read from SharedPrefsHelper under "lat" and
                // "lng".
                double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
                double lng2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());


                // Shows the calcDistance result as returned, with no unit suffix appended.
                holder.userFar.setText(LocationUtil.calcDistance(lat1, lng1, lat2, lng2));
            }


            try {


                String bmfile = member.getFileName();
                // Takes the last three and four characters of the file name as the extension,
                // using "" for shorter names. For example, "me.gif" matches on "gif", while
                // "me.JPG" fails the case-sensitive comparison and falls through to the
                // placeholder.
                String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length()-3, bmfile.length()) : "";
                String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length()-4, bmfile.length()) : "";

                if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif") ) {

                    // Fetches the photo from the remote image folder at 100 by 100, caches only
                    // the transformed result on disk and bypasses the memory cache.
                    Glide.with(context)
                            .load("http://images.example/data/file/" + member.getFileName())
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .fitCenter()
                            .centerCrop()
                            .skipMemoryCache(true)
                            .override(100, 100)
                            .into(holder.opponentIcon);
                } else {

                    // With no usable photo, the gender field picks the img_no_woman drawable for
                    // the compared value and img_no_man for any other value.
                    if(member.getGender().equals("여")) {

                        Glide.with(context)
                                .load(R.drawable.img_no_woman)
                                .into(holder.opponentIcon);
                    }else{
                        Glide.with(context)
                                .load(R.drawable.img_no_man)
                                .into(holder.opponentIcon);
                    }
                }
            }catch (Exception ex){
                // Load failures, including a null file name or gender, are only logged, and the
                // row keeps its earlier image.
                Log.e("mk_", "User file down load connected error ", ex);
            }

            holder.btnRankChat.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    String gender = "";
                    // Fetches the viewer's own profile synchronously; only point and gender are
                    // kept. On failure gender stays "", so the point gate below is skipped.
                    try {
                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        JSONObject obj = new JSONObject(result);

                        String name = obj.getString("name");
                        String file_name = obj.getString("file_name");
                        String subject = obj.getString("subject");
                        String tel = obj.getString("tel");
                        point = obj.getString("point");
                        gender = obj.getString("gender");
                    }catch (Exception ex){

                    }


                    // Men need at least 30 points: "25" trims and parses to 25, which is under 30,
                    // so PaymentActivity opens instead of the dialog. "30" passes. Because of the
                    // short-circuit &&, point is parsed only when gender matches, and a
                    // non-numeric value throws NumberFormatException.
                    if (gender.equals("남") && Integer.parseInt(point.trim()) < 30) {
                        Toast.makeText(context, R.string.need_point, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, PaymentActivity.class);
                        context.startActivity(intent);
                    } else {

                        String userName = member.getName();
                        String userAge = member.getAge();
                        String userSubject = member.getSubject();
                        String userLocal = member.getLocal();
                        String userFile = member.getFileName();
                        String userLat = member.getLat();
                        String userLon = member.getLon();
                        String userNation = member.getNation();

                        // The dialog is filled with the tapped member's display fields.
                        final CustomChatDialog csdialog = new CustomChatDialog(context, userName, userAge, userSubject, userLocal, userFile,
                                userLat, userLon, userNation);
                        csdialog.getWindow().setType(32);

                        // The positive callback receives the text typed in the dialog.
                        csdialog.setDialogListener(new MyDialogListener() {

                            @Override
                            public void onPositiveClicked(String strText) {
                                // Addresses the message to the member's user id converted to
                                // Integer, which must be numeric.
                                QBChatMessage msg = new QBChatMessage();
                                msg.setBody(strText);
                                msg.setRecipientId(Integer.valueOf(member.getUserId()));
                                msg.setProperty("send_to_chat", "send message");

                                // performAsync returns at once; the outcome arrives in onSuccess
                                // or onError.
                                QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                                    @Override
                                    public void onSuccess(QBChatMessage result, Bundle params) {
                                        // Runs only after the message has posted, so the
                                        // server-side chat registration and point check happen
                                        // after delivery.
                                        try {
                                            SharedPrefsHelper pref = SharedPrefsHelper.getInstance();

                                            ServerConnectoer conn = new ServerConnectoer();
                                            String cresult = conn.createChat(pref.getQbUser().getLogin());

                                            Log.d("mk_", "create chat : " + cresult);

                                            JSONObject obj = new JSONObject(cresult);

                                            // A "fail" code sends the user to PaymentActivity and
                                            // shows need_point with the server's point count in
                                            // parentheses, for example "(12)". Any other code
                                            // shows the completion toast.
                                            if (obj.getString("code").equals("fail")) { // Recharge
                                                Toast.makeText(context, context.getString(R.string.need_point) + "(" + obj.getString("point") + ")", Toast.LENGTH_LONG).show();

                                                Intent intent = new Intent(context, PaymentActivity.class);
                                                context.startActivity(intent);

                                            } else {
                                                Toast.makeText(context, "Send complete.", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            // Errors from the server call or JSON parsing are only
                                            // logged, and no toast appears.
                                            Log.d("mk_", "sendCharMessage error : ", ex);
                                        }

                                    }

                                    @Override
                                    public void onError(QBResponseException errors) {
                                        // The message could not be created, so no server chat
                                        // registration happens.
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

            // Starts a video call to this member after point, busy and rejection checks.
            holder.btnRankVideoChat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String gender = "";
                    String mbStatus = "";
                    String mbTel = "";
                    String myPoint = "";

                    // Makes two synchronous lookups: the viewer's own profile for point and
                    // gender, then the member's record for flag and tel. If either fails, the
                    // values not yet read stay "". For example, a failed member lookup leaves
                    // mbStatus and mbTel empty, so the call proceeds.
                    try {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        JSONObject myInfo = new JSONObject(result);

                        String name = myInfo.getString("name");
                        String file_name = myInfo.getString("file_name");
                        String subject = myInfo.getString("subject");
                        String tel = myInfo.getString("tel");
                        myPoint = myInfo.getString("point");
                        gender = myInfo.getString("gender");

                        String tmp = conn.getMember(member.getUserId());

                        Log.d("mk_", tmp);
                        JSONObject obj = new JSONObject(tmp);
                        mbStatus = obj.getString("flag");
                        mbTel = obj.getString("tel");
                    } catch (Exception ex) {
                        Log.e("mk_", "get point connected error", ex);
                    }


                    // The checks run in order: points first, then the busy flag, then the tel
                    // value. Men need at least 1000 points, so "999" goes to payment and "1000"
                    // continues. myPoint is parsed only when gender matches.
                    if (gender.equals("남") && Integer.parseInt(myPoint.trim()) < 1000) {
                        Toast.makeText(context, R.string.need_point, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, PaymentActivity.class);
                        context.startActivity(intent);
                        Log.d("mk_", "move payment activity");

                    } else if (mbStatus.equals("Y")) {
                        Toast.makeText(context, "The line is engaged", Toast.LENGTH_LONG).show();

                    } else if (mbTel.equals("수신거부")) {
                        Toast.makeText(context, "User is rejected.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Calling...", Toast.LENGTH_LONG).show();


                        // Sends a "Calling..." chat message to the member before the session is
                        // set up; the member id must parse as an int.
                        QBChatMessage msg = new QBChatMessage();
                        msg.setBody("Calling...");
                        msg.setRecipientId(Integer.parseInt(member.getUserId()));
                        msg.setProperty("send_to_chat", "Calling...");

                        QBRestChatService.createMessage(msg, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                            @Override
                            public void onSuccess(QBChatMessage result, Bundle params) {

                                // Runs the server push on a separate thread, so this callback
                                // returns without waiting for the network call.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            ServerConnectoer conn = new ServerConnectoer();

                                            Map<String, String> param = new HashMap<String, String>();

                                            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                            param.put("receiver_id", member.getUserId());
                                            // Sends the viewer's login as id, the member as
                                            // receiver_id and a fixed push type.
                                            param.put("type", "video_chat_push");

                                            String result = conn.chatPush(param);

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

                        // The session has exactly one opponent, the tapped member, whose id must
                        // parse as an int.
                        ArrayList<Integer> opponentsList = new ArrayList<Integer>();
                        opponentsList.add(Integer.parseInt(member.getUserId()));

                        QBUser currentUser = SharedPrefsHelper.getInstance().getQbUser();
                        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

                        QBRTCClient qbrtcClient = QBRTCClient.getInstance(context);

                        // Session creation and the call start do not wait for the message callback
                        // above; both run right after createMessage is queued.
                        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

                        // Stored as the manager's current session before CallActivity starts; the
                        // session is not passed in the start call.
                        WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);

                        // make call
                        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName());
                        CallActivity.start(context, false);
                    }

                }
            });

            // Opens the member's detail screen, passing the viewer's point and gender fetched just
            // before.
            holder.opponentIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String gender ="";
                    String point ="";
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        ServerConnectoer conn = new ServerConnectoer();
                        String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                        JSONObject obj = new JSONObject(result);

                        String name = obj.getString("name");
                        String file_name = obj.getString("file_name");
                        String subject = obj.getString("subject");
                        String tel = obj.getString("tel");
                        point = obj.getString("point");
                        gender = obj.getString("gender");

                    } catch (Exception ex) {
                        Toaster.shortToast("Fail");
                    }


                    Intent intent = new Intent(context, DialogPUserActivity.class);
                    intent.putExtra("userId",member.getUserId());
                    intent.putExtra("userStatus",member.getStatus());
                    intent.putExtra("userAge", member.getAge());
                    intent.putExtra("userFileName", member.getFileName());
                    intent.putExtra("userGender", member.getGender());
                    intent.putExtra("userLat", member.getLat());
                    intent.putExtra("userLon", member.getLon());
                    intent.putExtra("userLike",member.getLike());
                    intent.putExtra("userSubject",member.getSubject());

                    intent.putExtra("userName",member.getName());
                    intent.putExtra("userLocal",member.getLocal());
                    intent.putExtra("userNation", member.getNation());
                    intent.putExtra("id", member.getId());
                    intent.putExtra("myPoint", point);
                    intent.putExtra("myGender", gender);
                    intent.putExtra("userTel", member.getTel());
                    intent.putExtra("userSignature", member.getSignature());
                    intent.putExtra("userStatus", member.getStatus());
                    intent.putExtra("userProfile", member.getProfile());

                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }


        // Tapping anywhere else on the row reports the one-based position. A listener must be
        // registered before the first tap, because the field is used here without a null check.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemsCountChangedListener.onCountSelectedItemsChanged(position+1); // click한 item의 위치 보내기
                Log.d("mk_", "inside click : " + (position+1));
            }
        });

        return convertView;
    }


    /**
     * A null argument is ignored, so a registered listener stays in place.
     */
    public void setSelectedItemsCountsChangedListener(SelectedItemsCountsChangedListener selectedItemsCountsChanged) {
        if (selectedItemsCountsChanged != null) {
            selectedItemsCountChangedListener = selectedItemsCountsChanged;
        }
    }

    /**
     * Callback that receives an int; in this adapter it is the tapped row's one-based position.
     */
    public interface SelectedItemsCountsChangedListener {
        void onCountSelectedItemsChanged(int countSelectedItems);
    }
}
