/*
 * Supplies a ViewPager with one fragment per push in objects. getItem picks the fragment class
 * from the push's rich content type and passes the content value as its only argument.
 * getItemPosition makes every page be rebuilt whenever the data set is reported changed.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.ImageFragment;
import com.sollario.infinity.fragments.VideoFragment;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_PushContent;

import java.util.ArrayList;

/**
 * One page per push: its rich content in an ImageFragment (type "image"), a VideoFragment
 * ("video") or a WebviewFragment (any other type), given the content's URL under key_pushcontent.
 */
public class InboxViewPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Read on every getItem and getCount call; getCount treats a null list as zero pages.
	 */
	public ArrayList<InfinityGeoPush> objects;
	private final Context mContext;

	public InboxViewPagerAdapter(Context context, ArrayList<InfinityGeoPush> objects, FragmentManager fm) {
		super(fm);
		mContext = context;
		this.objects = objects;
	}

	@Override
	public Fragment getItem(int position) {
		// mRichContent is read with no null check; a null type is not "image" or "video", so it
		// falls through to WebviewFragment.
		PS_PushContent content = objects.get(position).mRichContent;
		Fragment fragment;
		if ("image".equals(content.type)) {
			fragment = new ImageFragment();
		} else if ("video".equals(content.type)) {
			fragment = new VideoFragment();
		} else {
			fragment = new WebviewFragment();
		}
		Bundle args = new Bundle();
		// The key comes from a string resource, so each fragment must read its argument under that
		// same resource.
		args.putString(mContext.getString(R.string.key_pushcontent), content.value);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return objects == null ? 0 : objects.size();
	}

	/** Pages are made again after objects is replaced. */
	@Override
	public int getItemPosition(Object object) {
		// Every page is recreated on each change notice, including pages whose push did not
		// change.
		return POSITION_NONE;
	}
}
