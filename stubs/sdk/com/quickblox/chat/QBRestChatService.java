// Stand-in for the QuickBlox SDK class QBRestChatService, which is not served; an in-process
// store (CloudStore) replaces the QuickBlox cloud's private dialogs and messages.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.CloudStore;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.StorePerformer;

import java.util.ArrayList;
import java.util.Set;

public class QBRestChatService {

    /** Stores the message from the current user in the private dialog with its recipient. */
    public static Performer<QBChatMessage> createMessage(final QBChatMessage message, boolean sendToChat) {
        return new StorePerformer<QBChatMessage>() {
            @Override
            public QBChatMessage perform() throws QBResponseException {
                return CloudStore.createMessage(message);
            }
        };
    }

    /** The current user's unread messages in the given dialogs (all dialogs when null). */
    public static Performer<Integer> getTotalUnreadMessagesCount(final Set<String> dialogIds, Bundle params) {
        return new StorePerformer<Integer>() {
            @Override
            public Integer perform() throws QBResponseException {
                return CloudStore.getTotalUnreadMessagesCount(dialogIds);
            }
        };
    }

    /** The current user's dialogs, newest last message first. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBDialogType type, final QBRequestGetBuilder builder) {
        return new StorePerformer<ArrayList<QBChatDialog>>() {
            @Override
            public ArrayList<QBChatDialog> perform() throws QBResponseException {
                return CloudStore.getChatDialogs(type, builder);
            }
        };
    }
}
