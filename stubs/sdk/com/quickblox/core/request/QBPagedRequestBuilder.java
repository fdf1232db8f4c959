// Stand-in for the QuickBlox SDK class QBPagedRequestBuilder, which is not served: the page that
// the in-process store returns (pages count from 1).
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
    private final int perPage;
    private final int page;

    public QBPagedRequestBuilder() {
        this(100, 1);
    }

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getPage() {
        return page;
    }
}
