/*
 * Adds no members beyond a constructor that passes the context and list on to BaseListAdapter.
 */
package com.galbeto.sample.core.ui.adapter;

import android.content.Context;

import java.util.List;

public abstract class BaseSelectableListAdapter<T> extends BaseListAdapter<T> {

    public BaseSelectableListAdapter(Context context, List<T> objectsList) {
        super(context, objectsList);
    }
}
