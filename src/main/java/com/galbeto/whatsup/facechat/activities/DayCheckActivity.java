/*
 * Attendance check with no layout. On creation it asks the server for the user's gender and
 * refuses with a toast if the answer contains a specific marker. Otherwise it asks the server to
 * add 50 points flagged as a first check. Every path, including any exception, ends in finish().
 */
package com.galbeto.whatsup.facechat.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DayCheckActivity extends AppCompatActivity {



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            Map<String, String> params = new HashMap<>();
            params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            ServerConnectoer con = new ServerConnectoer();
            // The reply is trimmed and matched by containment, so extra text around the marker
            // still triggers the refusal.
            if(con.getGender(params).trim().contains("여")){
                Toast.makeText(this,"This function is only for men",Toast.LENGTH_LONG).show();
                finish();
            }else {

                try {
                    Map<String, String> param = new HashMap<>();
                    param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
                    param.put("point", "50");
                    param.put("first_check", "true");
                    ServerConnectoer conn = new ServerConnectoer();
                    String json = conn.chargePoint(param);
                    JSONObject obj = new JSONObject(json);
                    // Only a "code" of "success" counts as credited; any other code is reported as
                    // already checked.
                    if (obj.getString("code").equals("success")) {

                        Toast.makeText(this, "Add 50 point", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(this, "You have already checked attendance", Toast.LENGTH_LONG).show();
                        finish();
                    }

                } catch (Exception e) {
                finish();
                }

            }
        }catch(Exception e){
            e.printStackTrace();
            finish();

        }




    }
}
