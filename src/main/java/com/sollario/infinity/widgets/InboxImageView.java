/*
 * Builds an inbox icon with a badge text pinned to its top end corner, and opens InboxActivity
 * when tapped. While the view is attached to a window it sits in the application's inboxImageViews
 * collection. Attaching also calls notifyInboxUpdate right after the view joins, and detaching
 * takes it back out.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InboxActivity;

/**
 * The inbox icon of a template, with a badge (mBadge) that the application keeps at the number of
 * unread pushes while the view is attached. Tapping it opens the inbox.
 */
public class InboxImageView extends FrameLayout {
	public TextView mBadge;

	public InboxImageView(Context context) {
		super(context);
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.push_inbox);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBadge = new TextView(context);
		mBadge.setBackgroundResource(R.drawable.push_badge);
		mBadge.setTextColor(Color.WHITE);
		// Starts invisible, so no count shows until other code sets the text and makes it visible.
		mBadge.setVisibility(View.INVISIBLE);
		addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), InboxActivity.class));
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		InfinityApplication application = InfinityApplication.getInstance();
		if (application != null) {
			application.inboxImageViews.add(this);
			// Called after the add, so this update can already reach the new view.
			application.notifyInboxUpdate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		InfinityApplication application = InfinityApplication.getInstance();
		if (application != null) {
			// Removed before super detaches, so the application stops holding and updating a view
			// that is no longer on screen.
			application.inboxImageViews.remove(this);
		}
		super.onDetachedFromWindow();
	}
}
