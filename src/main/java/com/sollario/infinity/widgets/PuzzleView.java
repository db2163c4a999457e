/*
 * Lays out item views in left-to-right rows, starting a new row whenever the next item's width
 * would take the row past the view's own layout width.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;

import java.util.ArrayList;

/**
 * The "PSLPuzzleView" type: the item views are fitted side by side in rows as wide as the view,
 * like pieces, and the rows scroll.
 */
public class PuzzleView extends InfinityRecyclerView {

	public PuzzleView(Context context) {
		super(context);
	}

	@Override
	protected void addItems(ViewConfiguration itemConfiguration, ArrayList<FeedContent> items) {
		// The width comes from layout params, not from measuring. With no params (0), MATCH_PARENT
		// (-1) or WRAP_CONTENT (-2), every positive-width item overflows, so each one gets a row
		// of its own.
		int width = getLayoutParams() != null ? getLayoutParams().width : 0;
		LinearLayout row = null;
		int rowWidth = 0;
		for (FeedContent item : items) {
			View itemView = viewMaker.createItemView(itemConfiguration, item);
			// Each item view must already carry layout params with a width.
			int itemWidth = itemView.getLayoutParams().width;
			// For example, with width 300 and items of 120 each, the first row holds 120 + 120 =
			// 240; adding a third gives 360 > 300, so the third starts a second row.
			if (row == null || rowWidth + itemWidth > width) {
				row = new LinearLayout(getContext());
				itemsLayout.addView(row);
				rowWidth = 0;
			}
			row.addView(itemView);
			rowWidth += itemWidth;
		}
	}
}
