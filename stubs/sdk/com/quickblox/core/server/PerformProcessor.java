// Stand-in for the QuickBlox SDK interface PerformProcessor, which is not served: turns a
// Performer into another form of the same work (see RxJavaPerformProcessor).
package com.quickblox.core.server;

public interface PerformProcessor<R> {
    R process(Performer<?> performer);
}
