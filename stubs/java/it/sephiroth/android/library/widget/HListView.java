// Stand-in for the horizontal list widget of the same name (a library not served here): a small
// AdapterView that lays every adapter item out side by side and scrolls them by dragging.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Every item is a child, so child index equals adapter position and the first visible position
 * is always 0.
 */
public class HListView extends AdapterView<ListAdapter>
{
    private ListAdapter adapter;
    private int pendingSelection = INVALID_POSITION;
    private float lastX;
    private boolean dragging;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            fillChildren();
        }

        @Override
        public void onInvalidated()
        {
            fillChildren();
        }
    };

    public HListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter)
    {
        if (adapter != null)
            adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        fillChildren();
    }

    @Override
    public View getSelectedView()
    {
        // Always null in this stub, unlike the library's list, which returns the view of the
        // selected item.
        return null;
    }

    /** Scrolls so the item at position starts at the left edge (after the next layout if one is due). */
    @Override
    public void setSelection(int position)
    {
        pendingSelection = position;
        if (!isLayoutRequested() && getWidth() > 0)
            scrollToSelection();
        else
            requestLayout();
    }

    public void smoothScrollToPosition(int position)
    {
        // Jumps at once in this stub, where the library's list animates the scroll to the
        // position.
        setSelection(position);
    }

    private void fillChildren()
    {
        removeAllViewsInLayout();
        if (adapter != null)
        {
            // Every item gets its own view here, made with no view to reuse, while the library's
            // list makes views only for the visible items and recycles them.
            for (int i = 0; i < adapter.getCount(); i++)
            {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null)
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                addViewInLayout(child, i, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), bottom - top);
            x += child.getMeasuredWidth();
        }
        if (pendingSelection >= 0)
            scrollToSelection();
        else
            scrollTo(clamp(getScrollX()), 0);
    }

    private void scrollToSelection()
    {
        if (pendingSelection >= 0 && pendingSelection < getChildCount())
            scrollTo(clamp(getChildAt(pendingSelection).getLeft()), 0);
        pendingSelection = INVALID_POSITION;
    }

    private int clamp(int x)
    {
        int contentWidth = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
        return Math.max(0, Math.min(x, contentWidth - getWidth()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            lastX = ev.getX();
            dragging = false;
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop)
        {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(clamp(getScrollX() + (int) (lastX - ev.getX())), 0);
                lastX = ev.getX();
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
