// Stand-in for the QuickBlox SDK interface Performer, which is not served; an in-process store
// replaces the QuickBlox cloud (see StorePerformer and CloudStore).
package com.quickblox.core.server;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public interface Performer<T> {
    /** Does the work on the calling thread. */
    T perform() throws QBResponseException;

    /** Does the work on a background thread and reports the outcome on the main looper. */
    void performAsync(QBEntityCallback<T> callback);

    /** With RxJavaPerformProcessor.INSTANCE: a cold rx.Observable that performs on subscribe. */
    <R> R convertTo(PerformProcessor<?> processor);
}
