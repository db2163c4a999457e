/*
 * The view is a VerticalPager whose FragmentStatePagerAdapter asks getRowCount and makePage for
 * its rows, and newPage copies this fragment's edition fields, flags and navigation listeners into
 * each VerticalFragment it builds. DPSFragment overrides the two row methods to merge columns. The
 * public fields must be set before the view is created, since rows read them when built. moveTo
 * before that point stores the row in startRow, which onCreateView then applies.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * One pager position of the reader: a column of pages stacked vertically, shown one row at a time
 * in a vertical pager of VerticalFragments.
 */
public class HorizontalFragment extends BasicFragment
{
    /** The columns of this group; a single-page group has one. */
    public ArrayList<ArrayList<ReaderPage>> columns;
    public int horizontalPosition;
    public String editionGuid;
    public String publicationGuid;
    public boolean isDoublePaged;
    public boolean canGoLeft;
    public boolean canGoRight;

    public View.OnClickListener pageClickListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;

    /**
     * Null until onCreateView runs; the move methods check it.
     */
    protected ViewPager verticalPager;
    /** Row to show once the pager exists. */
    protected int startRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // FragmentStatePagerAdapter places its child fragments into the container by id, so the
        // pager needs a generated one.
        verticalPager = new VerticalPager(getActivity());
        verticalPager.setId(View.generateViewId());
        // Without columns the pager gets no adapter and shows nothing, but is still returned as
        // the view.
        if (columns != null)
        {
            // The child fragment manager makes the rows belong to this fragment; the state adapter
            // destroys rows far from view and keeps only their saved state.
            verticalPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager())
            {
                @Override
                public Fragment getItem(int row)
                {
                    return makePage(row);
                }

                @Override
                public int getCount()
                {
                    return getRowCount();
                }
            });
            verticalPager.setCurrentItem(startRow);
        }
        if (verticalPageChangeListener != null)
            verticalPager.addOnPageChangeListener(verticalPageChangeListener);
        return verticalPager;
    }

    protected int getRowCount()
    {
        // Only the first column counts here; a single-page group has just one.
        return columns.get(0).size();
    }

    protected VerticalFragment makePage(int row)
    {
        ReaderPage page = columns.get(0).get(row);
        VerticalFragment fragment = newPage(row);
        fragment.pdfUrl = page.pdfUrl;
        fragment.pid = page.pid;
        fragment.viewId = page.viewId;
        return fragment;
    }

    /** A page with everything set but its PDF, id and template. */
    protected VerticalFragment newPage(int row)
    {
        VerticalFragment fragment = new VerticalFragment();
        fragment.editionGuid = editionGuid;
        fragment.publicationGuid = publicationGuid;
        fragment.horizontalPosition = horizontalPosition;
        fragment.isDoublePaged = isDoublePaged;
        // Edges follow from the row's place: with 3 rows, row 0 can only go down, row 2 only up,
        // and a lone row neither.
        fragment.canGoUp = row > 0;
        fragment.canGoDown = row < getRowCount() - 1;
        fragment.canGoLeft = canGoLeft;
        fragment.canGoRight = canGoRight;
        fragment.pageClickListener = pageClickListener;
        fragment.goUpListener = goUpListener;
        fragment.goDownListener = goDownListener;
        fragment.goLeftListener = goLeftListener;
        fragment.goRightListener = goRightListener;
        return fragment;
    }

    public void moveUp()
    {
        // Does nothing at the first row or before the view exists; moveDown likewise stops at the
        // last row.
        if (verticalPager != null && verticalPager.getCurrentItem() > 0)
            verticalPager.setCurrentItem(verticalPager.getCurrentItem() - 1);
    }

    public void moveDown()
    {
        if (verticalPager != null && verticalPager.getCurrentItem() < getRowCount() - 1)
            verticalPager.setCurrentItem(verticalPager.getCurrentItem() + 1);
    }

    public void moveTo(int row)
    {
        if (verticalPager != null)
            verticalPager.setCurrentItem(row);
        else
            startRow = row;
    }

    /**
     * A ViewPager turned on its side: touches have their axes swapped and pages are moved
     * vertically.
     */
    protected static class VerticalPager extends ViewPager
    {
        public VerticalPager(Context context)
        {
            super(context);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(true, new PageTransformer()
            {
                @Override
                public void transformPage(View page, float position)
                {
                    // Each page is shifted back by its own width against the pager's horizontal
                    // offset and down by its height times position, so the neighbour at position 1
                    // sits one page below instead of to the right.
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(position * page.getHeight());
                }
            });
        }

        private MotionEvent swapAxes(MotionEvent ev)
        {
            float width = getWidth();
            float height = getHeight();
            // Maps y onto x and x onto y, each scaled to the other side's length, changing the
            // event in place: on a 1000 by 2000 view a touch at (100, 500) becomes (250, 200).
            ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
            return ev;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            // A second swap is the exact inverse of the first, restoring the coordinates before
            // the event travels on to the child views.
            boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
            swapAxes(ev);
            return intercepted;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            return super.onTouchEvent(swapAxes(ev));
        }

        @Override
        public boolean canScrollHorizontally(int direction)
        {
            // Reporting no horizontal scrolling means an enclosing horizontal pager is not held
            // back by this one.
            return false;
        }
    }
}
