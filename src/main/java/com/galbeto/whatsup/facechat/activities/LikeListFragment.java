/*
 * Shows the list of users the signed-in user has liked, fetched from ConversationConnector as a
 * JSON array and shown through likeItemListAdapter. The list loads only once the fragment is both
 * started and visible: onStart and setUserVisibleHint each set their flag and call viewDidAppear
 * when the other is already set, so whichever comes second triggers the load. Each later visible
 * hint while started reloads the list and replaces the adapter.
 */
package com.galbeto.whatsup.facechat.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.setactivity.likeItemListAdapter;
import com.galbeto.whatsup.facechat.util.BackPressCloseHandler;
import com.galbeto.whatsup.facechat.util.ConversationConnector;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeListFragment extends Fragment {
    private SharedPrefsHelper sharedPrefsHelper;
    private ListView convList;
    private likeItemListAdapter adapter;
    private BackPressCloseHandler backPressCloseHandler;
    private ImageView btnClose;
    private TextView txtList;

    /**
     * isStarted is set true in onStart and never set back to false in this class, so after the
     * first start any visible hint triggers a reload.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;

    public LikeListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_like_list, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();
        btnClose = (ImageView)getView().findViewById(R.id.btn_close);

        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        isStarted = true;

        if (isVisible && isStarted) {
            viewDidAppear();
        }
        backPressCloseHandler = new BackPressCloseHandler(getActivity());

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isStarted && isVisible) {
            viewDidAppear();
        }
    }

    public void viewDidAppear(){

        try{

            // Looked up on each load because the view is fetched from getView at call time.
            convList = (ListView) getView().findViewById(R.id.list_conversation);

            ConversationConnector conn = new ConversationConnector();
            String result = conn.getLikeList(SharedPrefsHelper.getInstance().getQbUser().getLogin());
            ArrayList<HashMap<String, String>> likeList = new ArrayList<HashMap<String, String>>();

            // Each array element becomes one map with fixed keys such as "name" from "mb_name" and
            // "file" from "file_name"; a missing key throws and the catch drops the whole load,
            // leaving the list unchanged.
            JSONArray jarr = new JSONArray(result);
            for(int i=0; i<jarr.length(); i++){
                JSONObject obj = jarr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id",obj.getString("mb_id"));
                map.put("userId",obj.getString("userId"));
                map.put("name",obj.getString("mb_name"));
                map.put("age",obj.getString("age"));
                map.put("location",obj.getString("location"));
                map.put("lat",obj.getString("lat"));
                map.put("lon",obj.getString("lon"));
                map.put("subject",obj.getString("subject"));
                map.put("file",obj.getString("file_name"));
                map.put("lk_id",obj.getString("lk_id"));
                map.put("tel",obj.getString("tel"));
                map.put("flag",obj.getString("flag"));
                map.put("signature",obj.getString("signature"));
                map.put("profile",obj.getString("profile"));
                map.put("gender",obj.getString("gender"));

                likeList.add(map);
            }

            // The adapter gets a fresh copy of the parsed list.
            adapter = new likeItemListAdapter(getActivity(),
                    new ArrayList<HashMap<String, String>>(likeList));
            convList.setAdapter(adapter);

            convList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A tap on any row flips the adapter's getFlag state through btnCotroll,
                    // whatever position was tapped.
                    if (adapter.getFlag()) {
                        adapter.btnCotroll(false);
                    } else {
                        adapter.btnCotroll(true);
                    }
                }
            });

        }catch (Exception e){

        }


    }

}
