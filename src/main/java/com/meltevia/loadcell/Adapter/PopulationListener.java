package com.meltevia.loadcell.Adapter;

import android.view.View;

/**
 * Fills one row of a CommonRecyclerAdapter. views holds the row's views looked up by the ids
 * given to setLayoutTextViews, in that order.
 */
public interface PopulationListener<T> {
    void populateFrom(View view, int position, T item, View[] views);

    default void onRowCreate(View[] views) {}

    default void itemClick(int position, View view) {}
}
