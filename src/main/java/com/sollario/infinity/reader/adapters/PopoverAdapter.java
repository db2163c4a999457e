/*
 * Supplies a popover pager with one web-view fragment per stub. Each fragment gets the stub URL
 * both as its WEBVIEW_URL argument and as mDownloadUrl, its position as pageNumber, and the
 * adapter's listener, tracking parameters and cache location. The stubs and the other fields must
 * be set before the pager asks for items.
 */
package com.sollario.infinity.reader.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.CustomWebViewFragment;
import com.sollario.infinity.reader.objectified.PopoverStub;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One CustomWebViewFragment per popover stub.
 */
public class PopoverAdapter extends FragmentStatePagerAdapter
{
    public ArrayList<PopoverStub> mStubs;
    public String mCachePath;
    public HashMap<String, Object> mOmnitureParams;
    public Listeners.PopoverLoadedListener loadedListener;
    /** Names of the files in mCachePath. */
    public ArrayList<String> mCacheFolder;

    public PopoverAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        CustomWebViewFragment fragment = new CustomWebViewFragment();
        Bundle args = new Bundle();
        args.putString(CustomWebViewFragment.WEBVIEW_URL, mStubs.get(position).url);
        fragment.setArguments(args);
        fragment.mDownloadUrl = mStubs.get(position).url;
        fragment.pageNumber = position;
        fragment.loadedListener = loadedListener;
        // The same map and list objects are handed to every fragment, so a change made through one
        // is seen by all.
        fragment.mOmnitureParams = mOmnitureParams;
        fragment.mCachePath = mCachePath;
        fragment.mCacheFolder = mCacheFolder;
        return fragment;
    }

    @Override
    public int getCount()
    {
        // No stubs means an empty pager.
        return mStubs == null ? 0 : mStubs.size();
    }
}
