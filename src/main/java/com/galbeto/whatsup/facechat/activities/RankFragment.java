/*
 * Loads the rank list only once the fragment is both started and visible to the user, whichever of
 * the two happens last. Each time both flags are true again, the rows are fetched and a new
 * adapter replaces the old one.
 */
package com.galbeto.whatsup.facechat.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.adapters.OpponentsRankAdapter;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.ArrayList;

/**
 * Ranking of the members from rank_list, loaded once the fragment is both started and visible.
 */
public class RankFragment extends Fragment {

    private ListView rankList;
    private OpponentsRankAdapter adapter;

    /**
     * Both flags must be true before loading. onStart sets isStarted, and the pager's visibility
     * hint sets isVisible, in either order.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;

    public RankFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // Covers the case where the fragment became visible before it started.
        if (isVisible && isStarted) {
            viewDidAppear();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Covers the case where the fragment started before the user swiped to it.
        if (isStarted && isVisible) {
            viewDidAppear();
        }
    }

    public void viewDidAppear() {
        try {
            rankList = (ListView) getView().findViewById(R.id.list_rank);

            ServerConnectoer conn = new ServerConnectoer();
            // Only page 0 of the ranking is requested. A missing stored user or a server error
            // lands in the catch and leaves the list without an adapter.
            ArrayList<Member> members = conn.rankList(SharedPrefsHelper.getInstance().getQbUser().getLogin(), 0);

            adapter = new OpponentsRankAdapter(getActivity(), members);
            // Despite the listener's name, it receives the tapped row's rank, which is shown as a
            // toast.
            adapter.setSelectedItemsCountsChangedListener(new OpponentsRankAdapter.SelectedItemsCountsChangedListener() {
                @Override
                public void onCountSelectedItemsChanged(int rank) {
                    Log.d("mk_", "rank row : " + rank);
                    Toast.makeText(getActivity(), "Rank " + rank, Toast.LENGTH_SHORT).show();
                }
            });
            rankList.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("mk_", "rank list error", e);
        }
    }
}
