// Stand-in for the QuickBlox SDK class QBChatService, which is not served; an in-process store
// (CloudStore) replaces the QuickBlox chat server and holds the logged-in user.
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.CloudStore;
import com.quickblox.core.server.StorePerformer;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static final QBChatService INSTANCE = new QBChatService();

    private QBChatService() {
    }

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    /** Checks login and password against the signed-up users; the user becomes the current user. */
    public void login(final QBUser user, QBEntityCallback<Void> callback) {
        new StorePerformer<Void>() {
            @Override
            public Void perform() throws QBResponseException {
                CloudStore.login(user);
                return null;
            }
        }.performAsync(callback);
    }

    public boolean isLoggedIn() {
        return CloudStore.currentUser() != null;
    }

    public QBUser getUser() {
        return CloudStore.currentUser();
    }

    public void logout() {
        CloudStore.logout();
    }
}
