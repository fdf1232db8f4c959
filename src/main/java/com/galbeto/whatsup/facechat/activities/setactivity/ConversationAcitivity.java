/*
 * Shows the logged-in user's conversation partners as a list. In onCreate it fetches a JSON array
 * from the server by the user's login and copies each element's fields into a string map. The maps
 * are then bound to the ListView through ItemListAdapter, which reads them by these key names. The
 * request runs synchronously inside onCreate, so the list is set before the method returns.
 */
package com.galbeto.whatsup.facechat.activities.setactivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.Toaster;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.ConversationConnector;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationAcitivity extends Activity {

    private ImageView btnClose;
    private TextView txtList;
    private ItemListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        btnClose = (ImageView)findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try{

            ListView convList = (ListView)findViewById(R.id.list_conversation);
            ConversationConnector conn = new ConversationConnector();
            // The reply must be JSON array text. Anything else makes the JSONArray constructor
            // throw, and the outer catch shows the error toast with no adapter set.
            String result = conn.getListConversation(SharedPrefsHelper.getInstance().getQbUser().getLogin());
            StringBuffer sbuf = new StringBuffer();
            ArrayList<HashMap<String,String>> param = new ArrayList<HashMap<String, String>>();

            JSONArray jarr = new JSONArray(result);
            // Each element is parsed in its own try, so an element missing any one key is dropped
            // whole while the rest still show. For example, 5 elements with one lacking "tel" give
            // 4 rows.
            for(int i=0 ; i < jarr.length() ; i ++ ){
                try{
                    JSONObject obj = jarr.getJSONObject(i);


                    // Server field names are renamed to the short keys the adapter reads:
                    // receiver_lat becomes lat, file_name becomes file, and so on. getString keeps
                    // every value as text.
                    HashMap<String,String> map = new HashMap<String, String>();
                    map.put("subject",obj.getString("wr_subject"));
                    map.put("userId",obj.getString("receiver_userId"));//각 유저아이디
                    map.put("id",obj.getString("receiver_id"));//각 고유아이디
                    map.put("name",obj.getString("receiver_name"));//닉네임
                    map.put("age",obj.getString("receiver_age"));//나이
                    map.put("location",obj.getString("receiver_location"));//거주지역
                    map.put("lat",obj.getString("receiver_lat"));//위도
                    map.put("lon",obj.getString("receiver_lon"));//경도
                    map.put("file",obj.getString("file_name"));//프로필사진
                    map.put("tel",obj.getString("tel"));
                    map.put("flag",obj.getString("flag"));
                    param.add(map);
                }catch (Exception e){}

            }

            // The adapter receives a new list built from param, not param itself.
            adapter = new ItemListAdapter(ConversationAcitivity.this, new ArrayList(param));
            convList.setAdapter(adapter);

        }catch (Exception e){
            Toaster.shortToast(R.string.splash_create_session_error);
        }
    }
}
