// Part of the stand-in for the QuickBlox SDK, which is not served: the Performer behind every
// request; perform() works on the in-process CloudStore instead of the QuickBlox cloud.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/**
 * Each performAsync runs perform() on a new thread and posts onSuccess, with an empty Bundle, or
 * onError to the main looper.
 */
public abstract class StorePerformer<T> implements Performer<T> {

    @Override
    public void performAsync(final QBEntityCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable delivery;
                try {
                    final T result = perform();
                    delivery = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result, new Bundle());
                        }
                    };
                } catch (final QBResponseException e) {
                    delivery = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    };
                }
                new Handler(Looper.getMainLooper()).post(delivery);
            }
        }).start();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> R convertTo(PerformProcessor<?> processor) {
        return (R) processor.process(this);
    }
}
