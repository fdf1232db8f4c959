/*
 * A no-op QuickBlox QBEntityCallback that drops both results, so a subclass overrides only the
 * callback it needs. An error is silently lost unless onError is overridden.
 */
package com.galbeto.whatsup.facechat.chat.utils.qb.callback;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QbEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T t, Bundle bundle) {
        // do nothing
    }

    @Override
    public void onError(QBResponseException e) {
        // do nothing
    }
}
