// Stand-in for the QuickBlox SDK class QBAggregationRequestBuilder, which is not served: which
// field the in-process store sums and which it groups by ("_parent_id" = the parent id).
package com.quickblox.customobjects.request;

public class QBAggregationRequestBuilder {
    private String sumField;
    private String groupByField;

    public QBAggregationRequestBuilder sum(String field) {
        sumField = field;
        return this;
    }

    public QBAggregationRequestBuilder groupBy(String field) {
        groupByField = field;
        return this;
    }

    public String getSumField() {
        return sumField;
    }

    public String getGroupByField() {
        return groupByField;
    }
}
