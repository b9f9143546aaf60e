/*
 * Grid layout manager that raises the span count to suit the RecyclerView's width when
 * DisplayHelper allows automatic columns. The count set from outside is kept in columnCount, and
 * computeSpanCount starts from it. The span count is recomputed on attach; if the view has no
 * width yet, this is retried once after the next global layout. A recomputed count is applied
 * through super.setSpanCount so that columnCount keeps its value.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Removes itself on its first call, so each listener triggers exactly one recomputation;
   * removeGlobalOnLayoutListener is the name of the same method before API level 16.
   */
  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
    }
  }

  protected int columnCount;
  /**
   * A weak reference, so the manager does not keep a detached RecyclerView alive; it is cleared on
   * detach and set again on attach.
   */
  protected WeakReference<RecyclerView> attachedRecyclerView
    = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int columnCount)
  {
    super(context, columnCount);
  }

  /**
   * Returns the default when there is no attached view, when the view has no width yet, or when
   * automatic columns are off; the result is never below the default.
   */
  protected final int computeSpanCount(int defaultSpanCount)
  {
    final RecyclerView recyclerView = attachedRecyclerView.get();
    if (recyclerView == null)
    {
      return defaultSpanCount;
    }

    // Not laid out yet: recompute once the width is known
    if (recyclerView.getWidth() == 0)
    {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new GlobalLayoutListener(recyclerView));
      return defaultSpanCount;
    }

    final Context context = recyclerView.getContext();
    if (!DisplayHelper.useAutoColumns(context))
    {
      return defaultSpanCount;
    }

    // Pick the span count whose column width is closest to the reference column width
    final int recyclerViewWidth = recyclerView.getWidth();
    // Example: a base width of 1200 with a default of 2 gives a target of 600; a view 1800 wide
    // gives 900 for 2 spans (diff 300), 600 for 3 (diff 0) and 450 for 4 (diff 150, which has
    // grown), so the loop stops and returns 3.
    final int targetColumnWidth = DisplayHelper.getBaseWidth(context) / defaultSpanCount;
    int smallestDiff = Integer.MAX_VALUE;
    int spanCount = defaultSpanCount;
    int prevDiff = Integer.MAX_VALUE;

    // Tries at most nine counts, from the default up to the default plus 8, and stops early once
    // the difference starts to grow.
    for (int i = 0; i < 9; ++i)
    {
      final int currSpanCount = defaultSpanCount + i;
      final int itemColumnWidth = recyclerViewWidth / currSpanCount;
      final int diff = Math.abs(itemColumnWidth - targetColumnWidth);
      if (diff < smallestDiff)
      {
        spanCount = currSpanCount;
        smallestDiff = diff;
      }
      else if (diff > prevDiff)
      {
        break;
      }

      prevDiff = diff;
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView rv)
  {
    super.onAttachedToWindow(rv);

    // The reference must be set before computeSpanCount runs, because that method reads the view's
    // width through it.
    attachedRecyclerView = new WeakReference<RecyclerView>(rv);
    super.setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(rv, recycler);

    attachedRecyclerView = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);

    // This keeps columnCount equal to the last span count set from outside, which each
    // recomputation starts from. A recomputed span count is set through super, so it leaves
    // columnCount as it is.
    columnCount = spanCount;
  }
}
