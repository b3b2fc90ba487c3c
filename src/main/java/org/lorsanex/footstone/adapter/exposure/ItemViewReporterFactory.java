/*
 * Creates an item view reporter for a RecyclerView, refusing any list whose layout manager is not
 * a LinearLayoutManager.
 */
package org.lorsanex.footstone.adapter.exposure;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.lorsanex.footstone.adapter.exposure.model.ItemViewReporterApi;

public class ItemViewReporterFactory {

    /**
     * Private, so the class is used only through its static method.
     */
    private ItemViewReporterFactory() {

    }

    public static ItemViewReporterApi getItemReporter(RecyclerView recyclerView)
            throws IllegalArgumentException {
        // A list with no layout manager also fails this check and throws.
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalArgumentException("LayoutManager must be LinearLayoutManager");
        }
        return new ItemViewReporter(recyclerView);
    }

}
