/*
 * Lets a user request a cash payout of points. In onCreate it fetches the user's profile by login
 * and shows the point balance in two fields. On confirm it collects the chosen amount and bank
 * plus the typed account, name, number and phone, posts them through BoardConnector, and closes
 * only on a "success" code. Both server requests run synchronously, in onCreate and in the click
 * handler. initUI must run before the click handler is used, because it binds the spinners and
 * fields the handler reads.
 */
package com.galbeto.whatsup.facechat.activities.setactivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PointExchangeActivity extends AppCompatActivity {

    private Spinner exchangeCash;
    private ArrayAdapter cashadapter;
    private Spinner exchangeBank;
    private ArrayAdapter bankadapter;
    private TextView btnExchangeConfirm;
    private TextView userAccount,userName,userNumberFront,userNumberBack,userPhoneNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        // Views exist only after setContentView has inflated the layout, so initUI has to come
        // after it.
        initUI();

        try{

            ServerConnectoer conn = new ServerConnectoer();

            String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
            JSONObject obj = new JSONObject(result);

            String name = obj.getString("name");
            String file_name = obj.getString("file_name");
            String subject = obj.getString("subject");
            String tel = obj.getString("tel");
            String point = obj.getString("point");
            String gender = obj.getString("gender");
            Log.e("mk_",result);

            // The same number fills both fields unconverted. For example, a "point" of " 1500"
            // trims to 1500 and both user_point and user_cash show "1500". A non-numeric value
            // throws, the error is logged and both fields keep their layout text.
            int changeresult = Integer.parseInt(point.trim());
            int cash = changeresult;
            TextView userPoint = (TextView)findViewById(R.id.user_point);
            userPoint.setText(String.valueOf(changeresult));
            Log.e("mk_", String.valueOf(cash));
            TextView userCash = (TextView)findViewById(R.id.user_cash);
            userCash.setText(String.valueOf(cash).trim());

        }catch (Exception e){
            Log.e("mk_","get point connected error", e);

        }

        btnExchangeConfirm = (TextView)findViewById(R.id.exchange_confirm);
        btnExchangeConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,String> param = new HashMap<String, String>();
                // The spinners send their selected text as is, taken from the R.array.cash and
                // R.array.bank entries.
                param.put("money", exchangeCash.getSelectedItem().toString());
                param.put("bank_name", exchangeBank.getSelectedItem().toString());
                param.put("bank_account",userAccount.getText().toString());   // 계좌번호
                param.put("name",userName.getText().toString());
                // The two number parts are joined with a hyphen, e.g. "123" and "4567" become
                // "123-4567". Empty parts still give "-".
                param.put("number",userNumberFront.getText().toString()+"-"+userNumberBack.getText().toString());
                param.put("phone",userPhoneNumber.getText().toString());
                param.put("id",SharedPrefsHelper.getInstance().getQbUser().getLogin());
                // Only the key names are logged, not the form values.
                Log.d("mk_","param map : "+param.keySet().toString());

                try{
                    BoardConnector conn = new BoardConnector();
                    String result = conn.insertExchangeBoard(param);
                    Log.d("mk_","result : [" + result+"]");
                    
                    JSONObject obj = new JSONObject(result);
                    // A reply that is not JSON or lacks "code" throws into the catch and shows the
                    // connection error toast. A non-success code shows the server's "msg" and
                    // leaves the form filled for another try.
                    if(obj.getString("code").equals("success")){
                        Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                        Toaster.shortToast("Refunded");
                        // The screen closes only on success, after both the server message and the
                        // "Refunded" toast.
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    Log.e("mk_", "insert exchange connected error ",e);
                    Toaster.shortToast(R.string.splash_create_session_error);
                }

            }
        });

        ImageView backbtn = (ImageView)findViewById(R.id.backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }

    /**
     * Binds the amount and bank spinners to their string-array resources with the dropdown item
     * layout, and caches the form fields the confirm handler reads.
     */
    public void initUI() {
        exchangeCash = (Spinner) findViewById(R.id.userexchange);
        cashadapter = ArrayAdapter.createFromResource(this, R.array.cash,android.R.layout.simple_spinner_dropdown_item);
        exchangeCash.setAdapter(cashadapter);

        exchangeBank = (Spinner) findViewById(R.id.userbank);
        bankadapter = ArrayAdapter.createFromResource(this, R.array.bank,android.R.layout.simple_spinner_dropdown_item);
        exchangeBank.setAdapter(bankadapter);

        userAccount = (TextView) findViewById(R.id.useraccount);
        userName = (TextView) findViewById(R.id.username);
        userNumberFront = (TextView) findViewById(R.id.usernumberfront);
        userNumberBack = (TextView) findViewById(R.id.usernumberback);
        userPhoneNumber = (TextView) findViewById(R.id.userphonenumber);

        btnExchangeConfirm = (TextView)findViewById(R.id.exchange_confirm);

    }
}
