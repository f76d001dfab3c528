/*
 * Stand-in for the support library's RecyclerView, written from this project's calls: a view
 * group that holds a layout manager and tells it when the view is attached to or detached from
 * a window. It lays out no children.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * This accepts a manager already held by another RecyclerView, which the support library
     * rejects with an exception.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow())
            layoutManager.onDetachedFromWindow(this, recycler);
        layoutManager = layout;
        if (layout != null && isAttachedToWindow())
            layout.onAttachedToWindow(this);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null)
            layoutManager.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null)
            layoutManager.onDetachedFromWindow(this, recycler);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
