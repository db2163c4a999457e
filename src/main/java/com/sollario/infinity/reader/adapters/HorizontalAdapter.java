/*
 * Feeds the reader's horizontal ViewPager with one fragment per page group, giving each new
 * fragment its columns, edition ids, edge flags and the click and page-change listeners. All
 * public fields must be set before the pager asks for items, because getItem copies them at that
 * moment. instantiateItem and destroyItem keep registeredFragments in step with the fragments the
 * pager currently holds, so the owner can reach a live page by its position.
 */
package com.sollario.infinity.reader.adapters;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * The reader's horizontal pager: one position per page group, shown by a HorizontalFragment, or a
 * DPSFragment for spreads in double-paged landscape. Live fragments are kept in
 * registeredFragments by position.
 */
public class HorizontalAdapter extends FragmentStatePagerAdapter
{
    public View.OnClickListener pageClickListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String editionGuid;
    public String publicationGuid;
    public boolean isDoublePaged;
    public int orientation;
    /**
     * Holds a fragment only between instantiateItem and destroyItem; a missing position means the
     * pager holds no fragment there.
     */
    public SparseArray<BasicFragment> registeredFragments = new SparseArray<>();

    public HorizontalAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Spreads are chosen on each call from the current orientation, so items created after a
        // rotation follow the new mode.
        boolean spreads = isDoublePaged && orientation == Configuration.ORIENTATION_LANDSCAPE;
        HorizontalFragment fragment = spreads ? new DPSFragment() : new HorizontalFragment();
        fragment.columns = pageGroups.get(position);
        fragment.horizontalPosition = position;
        fragment.editionGuid = editionGuid;
        fragment.publicationGuid = publicationGuid;
        fragment.isDoublePaged = spreads;
        // Position 0 cannot go left and the last position cannot go right; with a single group
        // both are false.
        fragment.canGoLeft = position > 0;
        fragment.canGoRight = position < getCount() - 1;
        // Listener references are copied now, so changing the adapter's fields later does not
        // reach fragments already created.
        fragment.pageClickListener = pageClickListener;
        fragment.goLeftListener = goLeftListener;
        fragment.goRightListener = goRightListener;
        fragment.goUpListener = goUpListener;
        fragment.goDownListener = goDownListener;
        fragment.verticalPageChangeListener = verticalPageChangeListener;
        return fragment;
    }

    @Override
    public int getCount()
    {
        // Null groups give an empty pager rather than an exception.
        return pageGroups == null ? 0 : pageGroups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object fragment = super.instantiateItem(container, position);
        // The cast requires every item to be a BasicFragment.
        registeredFragments.put(position, (BasicFragment) fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removed before super destroys the fragment, so the map never points at one being torn
        // down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
