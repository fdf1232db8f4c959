// Stand-in for the QuickBlox SDK class QBUsers, which is not served; an in-process store
// (CloudStore) replaces the QuickBlox cloud's users.
package com.quickblox.users;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.CloudStore;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.StorePerformer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {

    /** Registers the user; an unset id is assigned. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new StorePerformer<QBUser>() {
            @Override
            public QBUser perform() throws QBResponseException {
                return CloudStore.signUp(user);
            }
        };
    }

    /** Users carrying any of the tags, by id, one page of them. */
    public static Performer<ArrayList<QBUser>> getUsersByTags(final Collection<String> tags, final QBPagedRequestBuilder builder) {
        return new StorePerformer<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> perform() {
                return CloudStore.getUsersByTags(tags, builder);
            }
        };
    }

    public static Performer<QBUser> getUser(final int id) {
        return new StorePerformer<QBUser>() {
            @Override
            public QBUser perform() throws QBResponseException {
                return CloudStore.getUser(id);
            }
        };
    }
}
