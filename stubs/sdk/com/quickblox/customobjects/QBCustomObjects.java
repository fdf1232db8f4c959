// Stand-in for the QuickBlox SDK class QBCustomObjects, which is not served; an in-process store
// (CloudStore) replaces the QuickBlox cloud's custom objects.
package com.quickblox.customobjects;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.CloudStore;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.StorePerformer;
import com.quickblox.customobjects.model.QBAggregationItem;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.request.QBAggregationRequestBuilder;

import java.util.ArrayList;

public class QBCustomObjects {

    public static Performer<QBCustomObject> getObject(final String className, final String id) {
        return new StorePerformer<QBCustomObject>() {
            @Override
            public QBCustomObject perform() throws QBResponseException {
                return CloudStore.getObject(className, id);
            }
        };
    }

    public static Performer<ArrayList<QBCustomObject>> getObjects(String className) {
        return getObjects(className, null);
    }

    /** The class's objects matching the builder's eq filters, sorted and limited as it says. */
    public static Performer<ArrayList<QBCustomObject>> getObjects(final String className, final QBRequestGetBuilder builder) {
        return new StorePerformer<ArrayList<QBCustomObject>>() {
            @Override
            public ArrayList<QBCustomObject> perform() {
                return CloudStore.getObjects(className, builder);
            }
        };
    }

    /** Assigns id and created_at; the parent id is the current user's id when unset. */
    public static Performer<QBCustomObject> createObject(final QBCustomObject object) {
        return new StorePerformer<QBCustomObject>() {
            @Override
            public QBCustomObject perform() throws QBResponseException {
                return CloudStore.createObject(object);
            }
        };
    }

    /** Writes the object's fields over the stored object of the same class and id. */
    public static Performer<QBCustomObject> updateObject(final QBCustomObject object) {
        return new StorePerformer<QBCustomObject>() {
            @Override
            public QBCustomObject perform() throws QBResponseException {
                return CloudStore.updateObject(object);
            }
        };
    }

    /** Sums a field over the class's objects matching the builder, one item per group. */
    public static Performer<ArrayList<QBAggregationItem>> getAggregationObjects(final String className,
            final QBAggregationRequestBuilder aggregation, final QBRequestGetBuilder builder) {
        return new StorePerformer<ArrayList<QBAggregationItem>>() {
            @Override
            public ArrayList<QBAggregationItem> perform() {
                return CloudStore.getAggregationObjects(className, aggregation, builder);
            }
        };
    }
}
