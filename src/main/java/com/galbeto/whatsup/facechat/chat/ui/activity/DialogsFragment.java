/*
 * Lists the member's QuickBlox chat dialogs in a ListView. Loading is asynchronous: loadDialogs
 * asks the REST chat service, and its success callback hands the list to showDialogs, which binds
 * a fresh DialogsAdapter and toggles the empty-state text. Two lifecycle signals trigger a load,
 * onStart and becoming visible, and the isStarted flag shared between them keeps a visibility
 * change from loading before the fragment has started.
 */
package com.galbeto.whatsup.facechat.chat.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.ui.adapter.BaseListAdapter;
import com.galbeto.whatsup.facechat.R;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab: the member's QuickBlox chat dialogs, each with the other party, the last message
 * and its unread count. Reloaded on start and whenever the tab becomes visible.
 */
public class DialogsFragment extends Fragment {

    private static final String TAG = "mk_";

    /**
     * Set in onStart and never cleared here, so after the first start every later visible hint
     * reloads.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;

    public DialogsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialogs, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        loadDialogs();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // The hint can arrive before onStart; the isStarted check stops that early call from
        // loading. When the fragment starts while already visible, onStart and a later hint may
        // both load, giving two requests.
        if (isStarted && isVisible) {
            loadDialogs();
        }
    }

    private void loadDialogs() {
        // A null first argument with a default request builder asks for the dialog list without
        // extra filters; the answer arrives only through the callback below.
        QBRestChatService.getChatDialogs(null, new QBRequestGetBuilder()).performAsync(new QBEntityCallback<ArrayList<QBChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBChatDialog> dialogs, Bundle bundle) {
                Log.d(TAG, "chat dialogs : " + dialogs.size());
                showDialogs(dialogs);
            }

            @Override
            public void onError(QBResponseException e) {
                // A failure is only logged, so the list keeps whatever it showed before.
                Log.e(TAG, "chat dialogs error", e);
            }
        });
    }

    private void showDialogs(ArrayList<QBChatDialog> dialogs) {
        // The answer may come back after the view is gone.
        if (getView() == null) {
            return;
        }
        ListView dialogsList = (ListView) getView().findViewById(R.id.list_dialogs);
        TextView emptyText = (TextView) getView().findViewById(R.id.dialogs_empty);

        // Each load replaces the adapter rather than updating it. An empty result shows the empty
        // text, and a non-empty one hides it.
        dialogsList.setAdapter(new DialogsAdapter(getActivity(), dialogs));
        emptyText.setVisibility(dialogs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class DialogsAdapter extends BaseListAdapter<QBChatDialog> {

        DialogsAdapter(Context context, List<QBChatDialog> dialogs) {
            super(context, dialogs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so every field below is set on each call to overwrite the old
            // row's values.
            if (view == null) {
                view = inflater.inflate(R.layout.item_dialog, parent, false);
            }
            TextView name = (TextView) view.findViewById(R.id.dialog_name);
            TextView lastMessage = (TextView) view.findViewById(R.id.dialog_last_message);
            TextView unreadCount = (TextView) view.findViewById(R.id.dialog_unread_count);

            QBChatDialog dialog = getItem(position);
            name.setText(dialog.getName());
            lastMessage.setText(dialog.getLastMessage());

            Integer unread = dialog.getUnreadMessageCount();
            // A null or zero count hides the badge. The else branch is needed because a recycled
            // row could still show the previous dialog's count.
            if (unread != null && unread > 0) {
                unreadCount.setText(String.valueOf(unread));
                unreadCount.setVisibility(View.VISIBLE);
            } else {
                unreadCount.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
