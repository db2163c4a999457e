/*
 * Hosts a ReaderFragment in a FrameLayout whose generated id is the container id used when the
 * fragment is added. The fragment is made once in the constructor and kept in a field, so the same
 * instance survives detach and reattach. Its page-change listener writes each value into whichever
 * view in the root hierarchy carries the key as its tag, then refreshes the page count view.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * The template's reader component. It holds a ReaderFragment, which it adds into itself once it
 * is attached to a FragmentActivity's window. Page changes are shown in the template's text views
 * tagged "pageNumber" and "pageCount".
 */
public class ReaderView extends FrameLayout
{
    public ReaderFragment readerFragment;
    /** The edition handed to readerFragment; null until one is. */
    public Bundle readerBundle;

    public ReaderView(Context context)
    {
        super(context);
        // A unique id is needed because FragmentTransaction.add names its container by id.
        setId(View.generateViewId());

        readerFragment = new ReaderFragment();
        readerFragment.pageChangeListener = new Listeners.ValueChangeListener()
        {
            @Override
            public void valueChanged(String key, String value)
            {
                // Searches from the root view, so the label can sit anywhere in the window's
                // hierarchy, not only under this view.
                View label = getRootView().findViewWithTag(key);
                if (label instanceof TextView)
                    ((TextView) label).setText(value);

                // The count is read from the fragment again on every change rather than kept here.
                View count = getRootView().findViewWithTag("pageCount");
                if (count instanceof TextView)
                    ((TextView) count).setText(readerFragment.getPageCount());
            }
        };
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A fragment with a manager is added or being added: a remake may attach this view again
        // before the add has run.
        if (readerFragment.getFragmentManager() == null && getContext() instanceof FragmentActivity)
        {
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .add(getId(), readerFragment).commitAllowingStateLoss();
        }
    }
}
