/*
 * A ViewMaker that adds nothing of its own: its constructor hands the fragment and root view to
 * ViewMaker, which makes every view.
 */
package com.sollario.infinity.components.viewmaker;

import android.view.ViewGroup;

import com.sollario.infinity.fragments.TemplateFragment;

/**
 * The ViewMaker of a live-preview build (InfinityApplication.isPSLive); it makes the views the
 * same way.
 */
public class PSLiveViewMaker extends ViewMaker {

	public PSLiveViewMaker(TemplateFragment fragment, ViewGroup rootView) {
		super(fragment, rootView);
	}
}
