/*
 * Stand-in for the support library's GridLayoutManager, written from this project's calls: it
 * keeps the column count, applied through setSpanCount from the constructor on.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Any count is accepted here, while the support library throws for a count below 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
