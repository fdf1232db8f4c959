/*
 * Shows board posts as list rows, each with the author's name, gender, age, region and distance,
 * the post text, a relative post time, the hit count and an image thumbnail. getView builds every
 * row from scratch and attaches three click handlers: one deletes the viewer's own post, one opens
 * the author's profile dialog, and one starts a video call to the author. The profile and call
 * handlers first fetch the viewer's point and gender from the server, and the call handler also
 * fetches the author's member flags before deciding whether to call. The call handler keeps the
 * fetched point in the adapter-wide point field. calculateTime turns a parsed post time into a
 * short elapsed-time label, and updateData replaces the shown list.
 */
package com.galbeto.whatsup.facechat.movie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.model.Board;
import com.galbeto.whatsup.facechat.util.BoardConnector;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MovieListAdapter extends BaseListAdapter<Board> {

    public final String START_CHAT_FALG = "20170925";
    public final String START_CHAT_VALUE = "20170925";


    /**
     * Hands the list to the base adapter and then calls updateData, which installs a copy of the
     * list as objectsList and refreshes the view.
     */
    public MovieListAdapter(Context context, ArrayList<Board> boards) {
        super(context, boards);
        // 초기화를 할때 온다.
        updateData(boards);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so nothing carries over from a
        // recycled row. The holder only groups the views for this call and is not stored on the
        // row.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.list_item_movie, parent, false);


        holder.description = (TextView) view.findViewById(R.id.text_description);
        holder.fileName = (ImageView) view.findViewById(R.id.image_description);
        holder.nickName = (TextView) view.findViewById(R.id.text_name);
        holder.subject = (TextView) view.findViewById(R.id.text_subject);
        holder.contentchat = (ImageView) view.findViewById(R.id.content_chat);
        holder.wrdate = (TextView) view.findViewById(R.id.text_date);
        holder.delete = (ImageView) view.findViewById(R.id.content_delete);



        final Board board = getItem(position);

        // The text stays as is unless the post has a location; a post with 0 as either latitude or
        // longitude is treated as having none.
        String distance = "???";

        if(board.getLat() != 0 && board.getLon() != 0) {
            double lat1 = board.getLat();
            double lon1 = board.getLon();
            // The viewer's own position is read as strings under the preference keys "lat" and
            // "lng" and parsed to doubles before being passed to LocationUtil.calcDistance.
            double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
            double lon2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());
            distance = LocationUtil.calcDistance(lat1, lon1, lat2, lon2);
        }

        // The "남" value gets a blue name with ♂, and any other gender value gets red with ♀; both
        // branches build the same slash-separated line, ending in the distance and "km".
        if(board.getMbGender().equals("남")) {
            holder.nickName.setTextColor(Color.BLUE);
            holder.nickName.setText(board.getName() + " / ♂ / " + board.getMbAge() +" / "+ board.getMbLocation() + " / " + distance + "km");
        } else {
            holder.nickName.setTextColor(Color.RED);
            holder.nickName.setText(board.getName() + " / ♀ / " + board.getMbAge() +" / "+ board.getMbLocation() + " / " + distance + "km");
        }



        Log.d("mk_", "board file name : " + board.getFileName());
        Log.d("mk_", "board subject name : " + board.getSubject());

        String comment = "";
        // A post with 3 comments shows "[3]" directly in front of its content; with no comments
        // the prefix is empty.
        if(board.getCommentCount() > 0) {
            comment = "[" + board.getCommentCount() + "]";
        }

        holder.description.setText(comment +  board.getContent() + "");
        holder.subject.setText(board.getSubject());


        //let user can not see chat icon
        if(board.getUserId().equals(SharedPrefsHelper.getInstance().getQbUser().getLogin())) {
            // INVISIBLE keeps each icon's layout space, so rows line up the same whether the post
            // belongs to the viewer or not. The viewer's own post shows only the delete icon, and
            // other posts show only the chat icon.
            holder.contentchat.setVisibility(View.INVISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.contentchat.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.INVISIBLE);
        }


        long curTime = System.currentTimeMillis ();

        Log.d("dev_", "curTime_" + String.valueOf(curTime));


        // parse the post time string into a Date
        String userTime = board.getDatetime();
        Log.d("dev_", "userTime" + userTime);

        // This pattern must match the server's datetime text exactly. On a parse failure parseDate
        // stays null and the row shows the datetime text as it came.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date parseDate = null;
        try {
            parseDate = dateFormat.parse(userTime);
            Log.d("dev_", "parseDate_" + parseDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The date line reads, for example, "2hour / HIT 5", or the raw datetime text followed by
        // the hit count when parsing failed.
        holder.wrdate.setText((parseDate != null ? calculateTime(parseDate) : userTime) + " / HIT " + board.getHit());




        //Glide
        if(board.getFileName().length() > 0) {
            String bmfile = board.getFileName();


            // The length checks keep substring from throwing on names shorter than 3 or 4
            // characters, which then match no extension. The match is case-sensitive, so "a.jpeg"
            // loads from the server while "a.PNG" falls back to the placeholder.
            String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length() - 3, bmfile.length()) : "";

            String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length() - 4, bmfile.length()) : "";
            if(cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                Glide.with(context)
                        .load("http://board.example/data/app_board/" + board.getFileName())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .centerCrop()
                        .into(holder.fileName);
            } else {
                // Names whose ending is not one of the listed image extensions, and empty names,
                // both load the bundled empty_photo drawable instead of a server image.
                Glide.with(context)
                        .load(R.drawable.empty_photo)
                        .into(holder.fileName);
            }
        } else {
            Glide.with(context)
                    .load(R.drawable.empty_photo)
                    .into(holder.fileName);
        }

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the post's id as wr_id, the only parameter the delete request sends.
                Log.d("mk_", "delete click [" + board.getId() + "]");
                BoardConnector connector = new BoardConnector();
                Map<String, String> params = new HashMap<>();
                params.put("wr_id", board.getId());
                String result = "";

                // The row is removed from the adapter before the server request runs, so it leaves
                // the list even when deleteBoard throws; the exception is only logged, and the
                // toast is shown only when the request returns.
                remove (board);

                try {
                    result = connector.deleteBoard(params);
                    Log.d("mk_", "result [" + result + "]");
                    Toaster.shortToast("Your post has been deleted.");
                } catch (Exception e) {
                    Log.e("mk_", "board connection error", e);
                }
            }
        });


        //user_profile show
        holder.fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String resultPoint = "";
                String genderUser = "";

                // Only point and gender are kept from the viewer's getPoint response; the other
                // getString calls only check the keys. org.json's getString throws when a key is
                // missing, and the empty catch then leaves both values as empty strings.
                try {

                    Map<String, String> params = new HashMap<>();
                    params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                    ServerConnectoer connector = new ServerConnectoer();
                    String result = connector.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                    JSONObject obj = new JSONObject(result);
                    {
                        obj.getString("name");
                        obj.getString("file_name");
                        obj.getString("subject");
                        obj.getString("tel");
                        resultPoint = obj.getString("point");
                        genderUser = obj.getString("gender");
                    }
                } catch (Exception ex) {
                }

                // The extras mix two sources: the post author's profile fields from the board, and
                // the viewer's own point and gender under myPoint and myGender.
                Intent intent = new Intent(context, DialogPUserActivity.class);
                intent.putExtra("userId", String.valueOf(board.getMbUserId()));
                intent.putExtra("userAge", board.getMbAge());
                intent.putExtra("userFileName", board.getUserfileName());
                intent.putExtra("userGender", board.getMbGender());
                intent.putExtra("userLat", String.valueOf(board.getLat()));
                intent.putExtra("userLon", String.valueOf(board.getLon()));
                intent.putExtra("userLike", board.getLike());
                intent.putExtra("userSubject", board.getSubject());
                intent.putExtra("userName", board.getName());
                intent.putExtra("userLocal", board.getMbLocation());
                intent.putExtra("userNation", board.getNation());
                intent.putExtra("id", board.getUserId());
                intent.putExtra("myPoint", resultPoint);
                intent.putExtra("myGender", genderUser);
                intent.putExtra("userTel", board.getTel());
                intent.putExtra("userStatus", board.getStatus());
                intent.putExtra("userSignature", board.getSignature());
                intent.putExtra("userProfile", board.getProfile());


                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.contentchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gender = "";
                String status = "";
                String tel = "";
                try {

                    Map<String, String> params = new HashMap<>();
                    ServerConnectoer connector = new ServerConnectoer();
                    // Fetches the viewer's own record by login, then the author's member record by
                    // numeric user id. If any call or key lookup fails, the values not yet read
                    // keep their empty defaults and the checks below run on those.
                    String result = connector.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
                    JSONObject obj = new JSONObject(result);
                    {
                        obj.getString("name");
                        obj.getString("file_name");
                        obj.getString("subject");
                        obj.getString("tel");
                        // Writes to the adapter-wide field, so the value from the latest chat
                        // click is shared by all rows.
                        point = obj.getString("point");
                        gender = obj.getString("gender");
                        Log.d("dev_test", "my_gender : " + gender);
                        Log.d("dev_test", "board.getMbGender(): " + board.getMbGender());
                    }

                    String tmp = connector.getMember(String.valueOf(board.getMbUserId()));
                    JSONObject member = new JSONObject(tmp);
                    status = member.getString("flag");
                    tel = member.getString("tel");
                } catch (Exception ex) {
                    Log.e("mk_", "get point connected error", ex);
                }

                // The checks run in a fixed order: the point check, the author's busy flag, the
                // author's tel marker, then the same-gender check. Only a viewer whose gender is
                // "남" needs 1000 points, so a value such as "800" sends that viewer to
                // PaymentActivity instead of calling.
                if(gender.equals("남") &&  Integer. parseInt(point.trim()) < 1000) {
                    Toast.makeText(context, R.string.need_point, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, PaymentActivity.class);
                    context.startActivity(intent);

                    Log.d("mk_", "move payment activity");

                } else if(status.equals("Y")) {
                    Toast.makeText(context, "The line is engaged.", Toast.LENGTH_LONG).show();
                } else if(tel.equals("수신거부")) {
                    Toast.makeText(context, "User is rejected.", Toast.LENGTH_LONG).show();
                } else {
                    // The author's gender is compared with the viewer's trimmed gender; only a
                    // mismatch goes on to place the call.
                    if(board.getMbGender().equals(gender.trim())) {
                        Toaster.shortToast("You can not talk with same sex.");
                    } else {
                        Toast.makeText(context, "Calling...", Toast.LENGTH_LONG).show();
                        //send chat
                        QBChatMessage chatMessage = new QBChatMessage();
                        chatMessage.setBody("Calling...");
                        chatMessage.setRecipientId(board.getMbUserId());
                        chatMessage.setProperty("send_to_chat", "Calling...");

                        // The chat message is sent asynchronously. Only after it succeeds does a
                        // background thread post the video_chat_push request, so a failed message
                        // shows an error toast and sends no server push.
                        QBRestChatService.createMessage(chatMessage, false).performAsync(new QBEntityCallback<QBChatMessage>() {
                            @Override public void onSuccess(QBChatMessage result, Bundle params) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            ServerConnectoer connector = new ServerConnectoer();

                                            Map<String, String> params = new HashMap<>();
                                            params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                                            params.put("receiver_id", Integer.toString(board.getMbUserId()));
                                            params.put("type", "video_chat_push");
                                            String result = connector.chatPush(params);
                                            Log.d("mk_", "push result [" + result + "]");
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();

                            }
                            @Override public void onError(QBResponseException errors) {
                                Toaster.shortToast("Fail : " + errors);
                            }
                        });

                        //push send to client
                        //call to
                        ArrayList<Integer> opponentsList = new ArrayList<Integer>();
                        opponentsList.add(board.getMbUserId());

                        QBUser currentUser = SharedPrefsHelper.getInstance().getQbUser();
                        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

                        // Init session
                        QBRTCClient qbrtcClient = QBRTCClient.getInstance(context);
                        // Creates a one-to-one video session whose only opponent is the post
                        // author.
                        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

                        // The new session is registered with WebRtcSessionManager before the push
                        // is sent and CallActivity is started.
                        WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);

                        // Sends a QuickBlox push to the same single opponent, carrying the
                        // caller's full name.
                        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName());

                        CallActivity.start(context, false);
                    }
                }

            }
        });



        return view;
    }



    /**
     * These are the step sizes for calculateTime's successive divisions: 60 seconds per minute, 60
     * minutes per hour, 24 hours per day, 30 days per month and 12 months per year. A month is
     * therefore always counted as 30 days.
     */
    public final static int SEC = 60;
    public final static int MIN = 60;
    public final static int HOUR = 24;
    public final static int DAY = 30;
    public final static int MONTH = 12;

    /**
     * Returns a compact label such as "45sec" or "3day". The number is truncated by integer
     * division at each step, never rounded.
     */
    public String calculateTime (Date regdate)
    {
        long curTime = System.currentTimeMillis ();//현재시간을 curTime에 저장
        // regdate comes from the parse in getView, which calls this only when that parse succeeded.
        long regTime = regdate.getTime ();//regdate를 regTime에 저장
        // A post time later than the current clock gives a negative difference, which is under SEC
        // and so is shown as negative seconds.
        long diffTime = (curTime - regTime) / 1000;//두 시간의 시간값을 sec 단위로 표시

        String msg = null;

        // Each branch divides diffTime in place, so by the time a test runs the
        // value is already in the unit of that branch. For example, 7200 seconds is 120 minutes,
        // which is not under 60, and then 2 hours, which is under 24, giving "2hour".
        if (diffTime < SEC) {//현재 시간과 받아온 시간을 빼서 time sec값을 비교후 알려줌
            // sec
            msg = diffTime + "sec";
        }
        else if ((diffTime /= SEC) < MIN) {
            // min
            System.out.println (diffTime);
            // For example, 90000 seconds becomes 1500 minutes, then 25 hours, then 1 day, which is
            // under 30 and gives "1day".
            msg = diffTime + "min";
        }
        else if ((diffTime /= MIN) < HOUR) {
            // hour
            msg = (diffTime) + "hour";
        }
        else if ((diffTime /= HOUR) < DAY) {
            // day
            msg = (diffTime) + "day";
        }
        else if ((diffTime /= DAY) < MONTH) {
            // month
            msg = (diffTime) + "month";
        }
        else  {
            // Reached from 360 days on, since 12 months of 30 days is the first month count that
            // is not under MONTH; for example, 400 days gives 13 months, which is "1year".
            msg = (diffTime) + "year";
        }
        return msg;
    }
    public void updateData(ArrayList<Board> board) {
        // Stores a copy of the given list, so later changes to the caller's list do not reach the
        // adapter until updateData is called again. notifyDataSetChanged then makes the list view
        // redraw its rows from the new copy.
        this.objectsList = new ArrayList<>(board);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of a single row for the length of one getView call; getView fills in only
     * the fields it uses and uses the no-argument constructor.
     */
    private class ViewHolder {
        TextView title;
        TextView description;
        TextView comment;
        ImageView fileName;
        TextView nickName;
        public TextView subject, wrdate;
        public ImageView contentchat, delete;

        public ViewHolder(View v) {
        }

        public ViewHolder() {
        }
    }

    /**
     * Holds the point string from the viewer's latest getPoint response in the chat handler. The
     * point check trims it and parses it as an integer.
     */
    private String point;
}
