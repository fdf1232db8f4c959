/*
 * Builds the "more" tab from fixed entries: four of them open other activities, and two fill the
 * one moreList with server data. Both lists are fetched inline on click and parsed from JSON
 * arrays. A failure midway shows the rows parsed before it; for example, if the third row lacks
 * "point", two rows appear.
 */
package com.galbeto.whatsup.facechat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.setactivity.CheckConfrimActivity;
import com.galbeto.whatsup.facechat.activities.setactivity.ConversationAcitivity;
import com.galbeto.whatsup.facechat.adapters.PointListAdapter;
import com.galbeto.whatsup.facechat.model.Board;
import com.galbeto.whatsup.facechat.model.Point;
import com.galbeto.whatsup.facechat.movie.QnAListAdapter;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "more" tab: attendance, point exchange, conversation history and buying points open their
 * screens; point history and notices are listed below the entries.
 */
public class MoreSetFragment extends Fragment {

    /**
     * Shared by the point history and the notice list, so each click replaces whatever adapter is
     * already shown.
     */
    private ListView moreList;

    public MoreSetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_set, container, false);

        moreList = (ListView) view.findViewById(R.id.more_list);

        view.findViewById(R.id.more_attendance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DayCheckActivity.class));
            }
        });
        view.findViewById(R.id.more_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CheckConfrimActivity.class));
            }
        });
        view.findViewById(R.id.more_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ConversationAcitivity.class));
            }
        });
        view.findViewById(R.id.more_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PaymentActivity.class));
            }
        });
        view.findViewById(R.id.more_point_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPointList();
            }
        });
        view.findViewById(R.id.more_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoticeList();
            }
        });

        return view;
    }

    private void showPointList() {
        ArrayList<Point> points = new ArrayList<Point>();
        try {
            ServerConnectoer conn = new ServerConnectoer();
            // A missing stored user throws here, and the catch turns it into an empty list.
            String result = conn.getPointList(SharedPrefsHelper.getInstance().getQbUser().getLogin());
            Log.d("mk_", "point list [" + result + "]");
            JSONArray jarr = new JSONArray(result);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject obj = jarr.getJSONObject(i);
                Point point = new Point();
                point.setSubject(obj.getString("subject"));
                point.setDatetime(obj.getString("datetime"));
                // getInt fails on values that cannot be read as numbers, ending the loop and
                // keeping only the earlier rows.
                point.setUse_point(obj.getInt("use_point"));
                point.setGive_point(obj.getInt("give_point"));
                point.setPoint(obj.getInt("point"));
                points.add(point);
            }
        } catch (Exception e) {
            Log.e("mk_", "point list error", e);
        }
        moreList.setAdapter(new PointListAdapter(getActivity(), points));
    }

    private void showNoticeList() {
        ArrayList<Board> notices = new ArrayList<Board>();
        try {
            Map<String, String> genderParam = new HashMap<String, String>();
            genderParam.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            ServerConnectoer conn = new ServerConnectoer();
            // Gender is fetched first and trimmed because it is passed as a filter in the notice
            // request.
            String gender = conn.getGender(genderParam).trim();

            Map<String, String> param = new HashMap<String, String>();
            // Only page 0 is requested; later pages are never loaded.
            param.put("page", "0");
            param.put("gender", gender);
            BoardConnector boardConn = new BoardConnector();
            String result = boardConn.getNoticeListBoard(param);

            JSONArray jarr = new JSONArray(result);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject obj = jarr.getJSONObject(i);
                Board board = new Board();
                board.setId(obj.getString("wr_id"));
                board.setSubject(obj.getString("subject"));
                board.setDatetime(obj.getString("datetime"));
                board.setHit(obj.getInt("hit"));
                notices.add(board);
            }
        } catch (Exception e) {
            Log.e("mk_", "notice list error", e);
        }
        // Notices are shown with QnAListAdapter, which takes the same Board rows.
        moreList.setAdapter(new QnAListAdapter(getActivity(), notices));
    }
}
