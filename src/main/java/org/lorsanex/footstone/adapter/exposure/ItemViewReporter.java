/*
 * Keeps the RecyclerView it was built with and implements the reporter interface. That interface
 * declares no methods, and this class does nothing more with the list.
 */
package org.lorsanex.footstone.adapter.exposure;

import androidx.recyclerview.widget.RecyclerView;

import org.lorsanex.footstone.adapter.exposure.model.ItemViewReporterApi;

/**
 * Item reporter of a RecyclerView with a LinearLayoutManager.
 */
public class ItemViewReporter implements ItemViewReporterApi {

    private final RecyclerView recyclerView;

    public ItemViewReporter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
