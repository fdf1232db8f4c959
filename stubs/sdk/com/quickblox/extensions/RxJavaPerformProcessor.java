// Stand-in for the QuickBlox SDK RxJava extension, which is not served: turns a Performer into a
// cold rx.Observable that calls perform() on subscribe.
package com.quickblox.extensions;

import com.quickblox.core.server.PerformProcessor;
import com.quickblox.core.server.Performer;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxJavaPerformProcessor implements PerformProcessor<Observable<?>> {
    public static final RxJavaPerformProcessor INSTANCE = new RxJavaPerformProcessor();

    private RxJavaPerformProcessor() {
    }

    @Override
    public Observable<?> process(final Performer<?> performer) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return performer.perform();
            }
        });
    }
}
