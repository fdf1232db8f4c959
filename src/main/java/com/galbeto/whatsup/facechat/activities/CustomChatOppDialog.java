/*
 * Package-private variant of the profile dialog: it shows another user's photo, name with age,
 * subject and region or distance, and passes the typed message to a MyDialogListener on confirm.
 * It differs by using the dialog_opp_custom layout, skipping the fullscreen and no-title window
 * setup, and limiting the remote photo to 100 by 100 pixels.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.LocationUtil;

class CustomChatOppDialog extends Dialog {
    private MyDialogListener dialogListener;
    private final Context context;
    private final String userName,userAge,userSubject,userLocal,userFile,userLat,userLon,userNation;
    private ImageView sendUserFile;
    private TextView sendUserName, sendUserInfo, sendUserSubject;
    private TextView cancelMsg,confirmMsg;
    private EditText sendMsg;
    public CustomChatOppDialog(Context context, String userName, String userAge, String userSubject,String userLocal,String userFile,String userLat,String userLon
            ,String userNation) {
        super(context);
        this.context = context;
        this.userName=userName;
        this.userAge=userAge;
        this.userSubject=userSubject;
        this.userLocal=userLocal;
        this.userFile=userFile;
        this.userLat=userLat;
        this.userLon=userLon;
        this.userNation=userNation;
    }

    /**
     * Must be set before confirm is tapped; the handler calls it without a null check.
     */
    public void setDialogListener(MyDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_opp_custom);
        sendMsg=findViewById(R.id.sendMsg);
        sendUserFile=findViewById(R.id.image_opponent_icon);
        sendUserName = (TextView) findViewById(R.id.opponent_name);
        sendUserInfo = (TextView) findViewById(R.id.opponent_info);
        sendUserSubject = (TextView) findViewById(R.id.opponent_subject);

        // Suffix rule: "photo.gif" gives "gif" and loads remotely, while "image.webp" gives "ebp"
        // and falls back to the empty photo.
        String cut_bmfile = userFile.length() >= 3 ? userFile.substring(userFile.length() - 3, userFile.length()) : "";
        String cut_bmfile_jpeg = userFile.length() >= 4 ? userFile.substring(userFile.length() - 4, userFile.length()) : "";
        if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
            // Glide returns a 100x100 result, skips the memory cache on each load, and with RESULT
            // stores the transformed image on disk.
            Glide.with(context).load("http://images.example/data/file/" + userFile).diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .fitCenter().centerCrop().skipMemoryCache(true).override(100,100).into(sendUserFile);
        } else {
            Glide.with(context).load(R.drawable.empty_photo).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(sendUserFile);
        }
        // A zero latitude or longitude shows only the region text, without a distance.
        if (Double.parseDouble(userLon) == 0 || Double.parseDouble(userLat) == 0) {
            sendUserInfo.setText("[" + userLocal + " ???]");
        } else {
            double lat = Double.parseDouble(userLat);
            double lng = Double.parseDouble(userLon);
            double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
            double lng2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());
            sendUserInfo.setText("[" + userLocal + " / " + LocationUtil.calcDistance(lat, lng, lat2, lng2) + "km" + "]");
        }
        sendUserName.setText(userName + "(" + userAge + ")");
        sendUserSubject.setText(userSubject);

        cancelMsg=findViewById(R.id.cancelMsg);
        confirmMsg=findViewById(R.id.confirmMsg);


        cancelMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel, not dismiss, so a cancel listener fires as well.
                cancel();
            }
        });

        confirmMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message=sendMsg.getText().toString();
                // The listener gets the text before dismiss runs; an empty field passes an empty
                // string.
                dialogListener.onPositiveClicked(message);
                dismiss();
            }
        });
    }



}
