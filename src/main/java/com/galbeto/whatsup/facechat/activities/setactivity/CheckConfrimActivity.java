/*
 * Gates the point exchange screen behind a consent box and a gender check. The confirm button does
 * nothing but warn until the box is ticked. It then asks the server for the logged-in user's
 * gender by their QuickBlox login, and opens PointExchangeActivity only when the reply is "여", the
 * value the existing comment marks as female. A "남" reply gets a refusal toast, and any other
 * outcome gets a connection error toast.
 */
package com.galbeto.whatsup.facechat.activities.setactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.Map;

public class CheckConfrimActivity extends Activity {


    private ImageView confirmbtn;
    private CheckBox consentCheckBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkconfrim);

        ImageView backbtn = (ImageView)findViewById(R.id.backbtn);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        consentCheckBox = (CheckBox)findViewById(R.id.checkbox_cheked);
        confirmbtn = (ImageView) findViewById(R.id.exchange_confirm);
        confirmbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Consent is checked before anything else, so no server request is made until the
                // box is ticked.
                if(consentCheckBox.isChecked() == true){

                    // Starts empty so that any thrown exception (no stored user, failed request,
                    // null reply) falls to the generic error toast rather than to either gender
                    // branch.
                    String result= "";
                    try{
                        Map<String,String> param = new HashMap<String, String>();
                        param.put("id",SharedPrefsHelper.getInstance().getQbUser().getLogin());
                        ServerConnectoer conn = new ServerConnectoer();
                        result = conn.getGender(param);
                        // The reply is compared with exact equals below, so surrounding whitespace
                        // would otherwise send a valid answer to the error branch.
                        result = result.trim();



                    }catch (Exception e){}

                    if(result.equals("여")){//성별확인 여자

                        Intent intent = new Intent(CheckConfrimActivity.this,PointExchangeActivity.class);
                        startActivity(intent);
                        // Closing this screen means that pressing back from the exchange screen
                        // skips the consent step.
                        finish();
                    }else if(result.equals("남")){
                        Toast.makeText(CheckConfrimActivity.this, "It is a female member function.", Toast.LENGTH_LONG).show();

                    }else{
                        Toast.makeText(CheckConfrimActivity.this, R.string.splash_create_session_error, Toast.LENGTH_LONG).show();
                    }

                }else {

                    Toast.makeText(CheckConfrimActivity.this, "I need to check consent.", Toast.LENGTH_LONG).show();

                }
            }
        });
    }
}
