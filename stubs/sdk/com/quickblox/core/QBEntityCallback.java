// Stand-in for the QuickBlox SDK interface QBEntityCallback, which is not served; an in-process
// store (com.quickblox.core.server.CloudStore) replaces the QuickBlox cloud.
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
