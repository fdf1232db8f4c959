// Stand-in for the QuickBlox SDK class QBRequestGetBuilder, which is not served: the filters,
// sort and limit that the in-process store applies to a query.
package com.quickblox.core.request;

import java.util.LinkedHashMap;

public class QBRequestGetBuilder {
    private final LinkedHashMap<String, Object> eqFilters = new LinkedHashMap<>();
    private int limit;
    private String sortField;

    public QBRequestGetBuilder eq(String field, Object value) {
        eqFilters.put(field, value);
        return this;
    }

    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortField = field;
        return this;
    }

    public LinkedHashMap<String, Object> getEqFilters() {
        return eqFilters;
    }

    /** 0 when no limit was set. */
    public int getLimit() {
        return limit;
    }

    /** null when no sort was set. */
    public String getSortField() {
        return sortField;
    }
}
