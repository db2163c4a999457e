/*
 * Adds nothing to ViewPager and defines only the constructor used when it is inflated from XML
 * attributes.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the push inbox (layout fragment_inbox).
 */
public class Inbox_ViewPager extends ViewPager {

	public Inbox_ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
