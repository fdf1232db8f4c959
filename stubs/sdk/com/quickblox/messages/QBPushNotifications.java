// Stand-in for the QuickBlox SDK class QBPushNotifications, which is not served; an in-process
// store (CloudStore) records the push events instead of the QuickBlox cloud sending them.
package com.quickblox.messages;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.CloudStore;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.StorePerformer;
import com.quickblox.messages.model.QBEvent;

import java.util.ArrayList;

public class QBPushNotifications {

    /** Records the event, sent by the current user. */
    public static Performer<QBEvent> createEvent(final QBEvent event) {
        return new StorePerformer<QBEvent>() {
            @Override
            public QBEvent perform() throws QBResponseException {
                return CloudStore.createEvent(event);
            }
        };
    }

    /** The recorded events, oldest first, one page of them. */
    public static Performer<ArrayList<QBEvent>> getEvents(final QBPagedRequestBuilder builder) {
        return new StorePerformer<ArrayList<QBEvent>>() {
            @Override
            public ArrayList<QBEvent> perform() {
                return CloudStore.getEvents(builder);
            }
        };
    }
}
