/*
 * Adapts the list of InfinityGeoPush objects to inbox rows. The checked state and the highlighted
 * row are held in the adapter by position, not on the pushes. getView rebuilds every field of a
 * recycled row, so state from its previous position never shows through.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.location.models.InfinityGeoPush;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The inbox's list of pushes: message (bold while unread) and time received; in edit mode each
 * row shows whether it is checked. The row of the push on show is highlighted.
 */
public class InboxMenuAdapter extends BaseAdapter {
	/**
	 * ARGB: black with alpha 0x33 out of 0xFF, a faint dark tint laid over the row.
	 */
	static final int ACTIVATED_COLOR = 0x33000000;

	public int mode = InboxActivity.MODE_STANDARD;
	/**
	 * Keyed by row position, so a check stays with the position, not the push, if the list is
	 * reordered or shortened.
	 */
	public SparseBooleanArray checked = new SparseBooleanArray();
	public ArrayList<InfinityGeoPush> notifications;
	private final Context mContext;
	/**
	 * -1 highlights no row.
	 */
	private int mActivated = -1;

	public InboxMenuAdapter(Context context, ArrayList<InfinityGeoPush> notifications) {
		mContext = context;
		this.notifications = notifications;
	}

	public void setChecked(int position, boolean isChecked) {
		checked.put(position, isChecked);
	}

	public boolean isChecked(int position) {
		// Positions that were never set read as false.
		return checked.get(position);
	}

	public int getCheckedSize() {
		int size = 0;
		// Unchecking stores false instead of removing the key, so only true values are counted.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				size++;
			}
		}
		return size;
	}

	public void setActivated(int position) {
		mActivated = position;
	}

	@Override
	public int getCount() {
		return notifications == null ? 0 : notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_inbox, parent, false);
		}
		InfinityGeoPush push = notifications.get(position);
		TextView message = (TextView) convertView.findViewById(R.id.inbox_item_message);
		message.setText(push.mMessage);
		message.setTypeface(null, push.mRead ? Typeface.NORMAL : Typeface.BOLD);
		TextView received = (TextView) convertView.findViewById(R.id.inbox_item_date);
		// mReceived is read as milliseconds since the epoch and shown in the default locale's
		// short date and time format.
		received.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(push.mReceived)));
		CheckBox check = (CheckBox) convertView.findViewById(R.id.inbox_item_check);
		check.setVisibility(mode == InboxActivity.MODE_EDIT ? View.VISIBLE : View.GONE);
		check.setChecked(isChecked(position));
		// Every row sets its background, so a recycled row loses any earlier highlight.
		convertView.setBackgroundColor(position == mActivated ? ACTIVATED_COLOR : Color.TRANSPARENT);
		return convertView;
	}
}
