/*
 * Adjusts a grid's column count on large screens so column width on the attached RecyclerView
 * stays close to an ideal width, the screen width divided by the requested count. The count is
 * recomputed when the manager is attached to a window, or deferred to a one-shot global layout
 * listener if the view has no width yet; setSpanCount records each value applied so later
 * recomputations start from it.
 */
package com.velvevia.laguyelse.fulloffline;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that will adjust the number of columns displayed
 * to match the screen dimensions based on an ideal column size.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak so the manager does not keep a detached view alive; reset to an empty reference on
	 * detach, which makes computeSpanCount return its input.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int spanCount;
	
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
		recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes the span count whose column width best matches the ideal
     * column width derived from the requested span count. Defers the
     * computation until layout if the view has no width yet.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
		// requestedSpanCount must be positive, since it divides the screen width. Example: screen
		// width 1200 with a request of 3 gives an ideal of 400; a 1000-wide view gives 333 for 3
		// columns (diff 67) and 250 for 4 (diff 150), so the loop stops and keeps 3.
		RecyclerView rv = recyclerViewRef.get();
		if (rv == null) return requestedSpanCount;
		if (rv.getWidth() == 0) {
			// Each call made while the width is zero adds another listener; each one removes
			// itself after its first layout pass.
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
			return requestedSpanCount;
		}
		Context context = rv.getContext();
        if (!DeviceUtils.isLargeScreen(context)) return requestedSpanCount;
        int spanCount = requestedSpanCount;

        int viewWidth = rv.getWidth();
        int columnWidth = DeviceUtils.getScreenWidth(context) / requestedSpanCount;

        int diff = Integer.MAX_VALUE;
        // Tries at most nine counts, from the request up to the request plus 8, and stops at the
        // first worse match; an equal match keeps searching.
        for (int i=0; i<9; i++) {
            int spanCountCandidate = requestedSpanCount + i;
            int cellWidthDisplay = viewWidth / spanCountCandidate;
            int diffCandidate = Math.abs(cellWidthDisplay - columnWidth);

            if (diffCandidate < diff) {
                diff = diffCandidate;
                spanCount = spanCountCandidate;
            } else if (diffCandidate > diff) {
                break;
            }
        }

        return spanCount;
    }

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// Starts from the stored count, and the result goes through setSpanCount, which updates
		// that field.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
		this.spanCount = spanCount;
    }

	final protected class SpanCountLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView owner) {
			recyclerView = owner;
		}

		@Override
		final public void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16, so older versions use the
			// earlier method; removing the listener first keeps the layout that setSpanCount
			// triggers from calling it again.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The span count is set on the view's current layout manager, but computeSpanCount
			// uses the outer manager's view reference and stored count.
			GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
		}
		
	}

}
