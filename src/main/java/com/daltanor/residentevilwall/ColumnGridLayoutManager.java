/*
 * Picks a grid column count from the measured width of the RecyclerView this manager is attached
 * to. onAttachedToWindow stores a weak reference to the view and applies computeSpanCount to the
 * constructed count. If the view has not been laid out yet, so its width is 0, a one-shot global
 * layout listener repeats the same computation once a width exists. onDetachedFromWindow clears
 * the reference, after which computeSpanCount returns its argument unchanged.
 */
package com.daltanor.residentevilwall;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Set while attached and cleared on detach; while it holds no view, computeSpanCount skips all
     * width logic.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * setSpanCount keeps this in step with the last count applied.
     */
    protected int spanCount;
    /**
     * The count given at construction. Each recomputation starts from it, so the count can fall
     * again as well as rise.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * Returns a count of at least spanCount, because the search only adds to it. Example:
     * reference width 1200 and spanCount 3 give a target column of 400; with a view 1600 wide, 3
     * columns give 533 (diff 133), 4 give 400 (diff 0), and 5 give 320 (diff 80, rising), so the
     * loop stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
        {
			return spanCount;
		}
		
        int width = recycler.getWidth();
        if (width == 0)
        {
            // An unmeasured view would divide into zero-width columns, so the count is kept for
            // now and recomputed after the next layout pass.
            ViewTreeObserver viewTreeObserver = recycler.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
            return spanCount;
        }
        
		
        Context context = recycler.getContext();
        if (DisplayUtils.usesAdaptiveColumns(context)) {
            // Target column width is the reference width shared out over the starting count;
            // candidates are scored by how close their columns come to it.
            int idealColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount + 8.
            for (int i = 0; i < 9; i++) {
                int thisSpanCount = spanCount + i;
                int thisIdealColumnWidth = width / thisSpanCount;
                int thisDiff = Math.abs(thisIdealColumnWidth - idealColumnWidth);
                if (thisDiff < bestDiff) {
                    bestSpanCount = thisSpanCount;
                    bestDiff = thisDiff;
                }
                // Column width only shrinks as the count grows, so once the difference starts
                // rising no later candidate can beat the best one.
                if (thisDiff > lastDiff) {
					break;
				}
                lastDiff = thisDiff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Fires once after layout, then applies a fresh count to whatever GridLayoutManager the view
     * holds at that time.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        @Override
        public final void onGlobalLayout()
        {
            // Removing itself first keeps the recomputation from running on every later layout
            // pass; API levels below Jelly Bean offer only the older removal method name.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(initialSpanCount));
        }

        public SpanUpdateListener(RecyclerView recycler)
        {
            recyclerView = recycler;
        }
    }

}
