/*
 * Shows an incoming-call screen that appears over the lock screen, rings or vibrates according to
 * the ringer mode, and returns one of three results to the activity that started it: accept,
 * reject, or no answer after 30 seconds. The accept, reject and timeout paths each stop the sound
 * and vibration before setting the result and finishing. onDestroy stops them again and removes
 * the pending timeout, so the timeout cannot fire after the screen is gone. The static activity
 * field exposes the live instance and is cleared only if it still points to this one.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.utils.RingtonePlayer;

public class DialogCallActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only when it still refers to this instance, so a
     * newer dialog's reference is not wiped by an older one being destroyed.
     */
    public static Activity activity;
    private String fileName;
    private String callerInfo;
    private String callerName;
    private String callerSubject;

    private TextView txtName;
    private TextView txtTitle;
    private TextView txtSubject;
    private ImageView opponentIcon;
    private TextView txtContent;
    private TextView mConfirm;
    private TextView mCancel;
    private RingtonePlayer ringtonePlayer;
    private Vibrator vibrator;
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_dialog);
        activity = this;
        // The timeout is posted on this Handler, so onDestroy can cancel it by clearing the
        // Handler's queue.
        handler = new Handler();
        // unanswered call times out after 30 seconds
        handler.postDelayed(new Runnable() {
            public void run() {
                stopCallNotification();
                // setResult must come before finish(), or the caller would not receive the result
                // code.
                setResult(CallActivity.RESULT_NO_ANSWER);
                finish();
            }
        }, 30000);

        // The player is created before startCallNotification because the normal-ringer branch
        // calls play on it.
        ringtonePlayer = new RingtonePlayer(this, R.raw.vip_ring);//ring sound
        startCallNotification();

        // Lets the call screen show over the keyguard, dismiss it, and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        txtTitle=findViewById(R.id.txt_title);
        txtContent=findViewById(R.id.txt_content);
        txtSubject=findViewById(R.id.txt_subject);
        opponentIcon=findViewById(R.id.image_opponent_icon);

        fileName=getIntent().getStringExtra("fileName");
        callerInfo=getIntent().getStringExtra("callerInfo");
        callerName=getIntent().getStringExtra("callerName");
        callerSubject=getIntent().getStringExtra("callerSubject");
        Log.d("mk_","fileName ["+fileName+"] callerInfo ["+callerInfo+"] callerName ["+callerName+"]"+callerSubject);
        txtTitle.setText(callerInfo);
        txtContent.setText(callerName);
        txtSubject.setText(callerSubject);
        // The extension is taken from the last 3 characters, for example "a.png" gives "png";
        // names shorter than 3 give "" so substring does not throw. "jpeg" needs the last 4. The
        // match is case-sensitive, so "A.JPG" falls through to the placeholder.
        String cut_bmfile= fileName.length() >= 3 ? fileName.substring(fileName.length()-3,fileName.length()) : "";
        String cut_bmfile_jpeg= fileName.length() >= 4 ? fileName.substring(fileName.length()-4,fileName.length()) : "";
        if(cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
            Glide.with(getApplicationContext()).load("http://files.example/data/file/"+fileName).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().centerCrop().skipMemoryCache(true).override(300, 300).into(opponentIcon);

        }else {

            Glide.with(getApplicationContext())
                    .load(R.drawable.empty_photo)
                    .into(opponentIcon);
        }


        mConfirm =(TextView)findViewById(R.id.btnConfirm);
        mCancel =(TextView)findViewById(R.id.btnCancel);

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCallNotification();
                setResult(CallActivity.RESULT_ACCEPT);
                finish();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 stopCallNotification();
                setResult(CallActivity.RESULT_REJECT);

                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity is destroyed without going through a button or the
        // timeout.
        stopCallNotification();
        // A null token removes every pending callback and message, including the 30-second
        // timeout.
        handler.removeCallbacksAndMessages(null);
        if (activity == this) {
            activity = null;
        }
    }

    /**
     * Left empty so Back is ignored; the user must accept, reject or wait for the timeout.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Silent mode does nothing. Vibrate mode only vibrates. Any other mode loops the ringtone and
     * also vibrates. In the pattern {0, 1000, 1000}, vibration starts at once for 1000 ms and then
     * pauses 1000 ms. Repeat index 1 loops from the vibrate entry until it is cancelled. vibrator
     * is assigned on every path here, so stopCallNotification can cancel it.
     */
    public void startCallNotification(){

        AudioManager mAudioManager =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        vibrator =(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

        if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

            // silent mode: no ringtone and no vibration

        } else if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

            long[] pattern = {0, 1000, 1000};

            if (vibrator.hasVibrator()) {
                vibrator.vibrate(pattern, 1);
            }

        } else {
            // sound
            ringtonePlayer.play(true);
            long[] pattern = {0, 1000, 1000};

            if (vibrator.hasVibrator()) {
                vibrator.vibrate(pattern, 1);
            }

        }

    }

    /**
     * The null checks let this run even if the player or vibrator was never set up; it is called
     * from each exit path and again from onDestroy.
     */
    private void stopCallNotification(){
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        if (vibrator !=null){
            vibrator.cancel();
        }
    }

}
