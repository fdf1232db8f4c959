/*
 * Asks QuickBlox, asynchronously, for the users carrying one given tag and hands the resulting
 * list, or the error, to the caller's callback.
 */
package com.galbeto.whatsup.facechat.util;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;

public class QBResRequestExecutor {

    /**
     * Loads the QuickBlox users carrying the given tag (the member's room name).
     */
    public void loadUsersByTag(String tag, QBEntityCallback<ArrayList<QBUser>> callback) {
        // A bare builder leaves paging at the library's defaults.
        QBPagedRequestBuilder requestBuilder = new QBPagedRequestBuilder();
        // singletonList makes the filter exactly one tag; performAsync returns at once and the
        // callback runs later.
        QBUsers.getUsersByTags(Collections.singletonList(tag), requestBuilder).performAsync(callback);
    }
}
