// Stand-in for the QuickBlox SDK class StringifyArrayList, which is not served: a list that
// prints itself comma separated.
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collection;

public class StringifyArrayList<T> extends ArrayList<T> {

    public StringifyArrayList() {
    }

    public StringifyArrayList(Collection<T> items) {
        super(items);
    }

    public String getItemsAsString() {
        StringBuilder text = new StringBuilder();
        for (T item : this) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(item);
        }
        return text.toString();
    }
}
