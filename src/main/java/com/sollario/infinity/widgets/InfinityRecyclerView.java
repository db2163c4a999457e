/*
 * Shows feed items as a vertical stack of views inside a ScrollView. setItems stores the
 * ViewMaker, clears the old item views and, when the configuration has child templates, makes one
 * view per item from the template under the smallest key. Clearing walks the old views and hands
 * each String tag to the downloadMinion's removeViewFromDownloads. showNotAvailableOffline
 * replaces the items with one text line. Subclasses change how the items are laid out by
 * overriding addItems.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The "PSLCollectionView" type: a scrolling list with one item view per feed item, each made from
 * the view's child template (the first by identifier).
 */
public class InfinityRecyclerView extends ScrollView {

	/**
	 * The ScrollView's single direct child; every item view goes in here.
	 */
	protected LinearLayout itemsLayout;
	protected ViewMaker viewMaker;

	public InfinityRecyclerView(Context context) {
		super(context);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(itemsLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setItems(ViewMaker viewMaker, ViewConfiguration viewConfiguration, ArrayList<FeedContent> items) {
		// Set before clearItems, which needs a maker to forget downloads; on the first call this
		// is what lets the clearing walk run.
		this.viewMaker = viewMaker;
		clearItems();
		// With no child template the list is left empty after the clear.
		ViewConfiguration itemConfiguration = getItemConfiguration(viewConfiguration);
		if (itemConfiguration != null)
			addItems(itemConfiguration, items);
	}

	protected void addItems(ViewConfiguration itemConfiguration, ArrayList<FeedContent> items) {
		for (FeedContent item : items) {
			itemsLayout.addView(viewMaker.createItemView(itemConfiguration, item));
		}
	}

	/**
	 * Clears through clearItems, so downloads still registered for the old item views are
	 * forgotten as well.
	 */
	public void showNotAvailableOffline() {
		clearItems();
		TextView notAvailable = new TextView(getContext());
		notAvailable.setText(R.string.feeds_notAvailableOffline);
		itemsLayout.addView(notAvailable);
	}

	protected ViewConfiguration getItemConfiguration(ViewConfiguration viewConfiguration) {
		if (viewConfiguration == null || viewConfiguration.childTemplates == null || viewConfiguration.childTemplates.isEmpty())
			return null;
		// Copying into a TreeMap orders the templates by key whatever order childTemplates keeps,
		// so the same template is picked every time.
		return new TreeMap<>(viewConfiguration.childTemplates).firstEntry().getValue();
	}

	//Removed items no longer follow downloads
	protected void clearItems() {
		// Before the first setItems there is no maker, so views are removed without the walk.
		if (viewMaker != null) {
			forgetDownloads(itemsLayout);
		}
		itemsLayout.removeAllViews();
	}

	protected void forgetDownloads(View view) {
		// A view whose tag is a String is dropped from downloads under that tag; views with other
		// tags or none are skipped.
		if (view.getTag() instanceof String) {
			viewMaker.downloadMinion.removeViewFromDownloads((String) view.getTag());
		}
		// Recurses depth first, so nested views inside each item are reached as well.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				forgetDownloads(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
