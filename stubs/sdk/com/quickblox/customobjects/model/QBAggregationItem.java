// Stand-in for the QuickBlox SDK class QBAggregationItem, which is not served: one group of a
// sum/groupBy aggregation computed by the in-process store.
package com.quickblox.customobjects.model;

public class QBAggregationItem {
    private final double sum;
    private final GroupField groupField;

    public QBAggregationItem(double sum, String groupName, Object groupValue) {
        this.sum = sum;
        this.groupField = new GroupField(groupName, groupValue);
    }

    public double getSum() {
        return sum;
    }

    public GroupField getGroupField() {
        return groupField;
    }

    public static class GroupField {
        private final String name;
        private final Object value;

        GroupField(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /** The group's value as text (null for objects without the field). */
        public Object getValue() {
            return value;
        }
    }
}
