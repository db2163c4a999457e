/*
 * Gives subclasses a default layout, a reference to the application object, and hooks a host
 * activity calls for its options menu and back press. onAttach stores the application before
 * onCreateView inflates the layout, so subclasses can use it while building their views. The
 * defaults show no menu, handle no clicks and allow going back.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

/**
 * Base of the app's fragments: inflates getLayout() and keeps the application at hand. The menu
 * and back hooks let FragmentHolderActivity hand its menu and back press to the fragment.
 */
public class BasicFragment extends Fragment {

	public InfinityApplication application;
	public ViewGroup rootView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// application stays null when the app's Application is some other class, so code that uses
		// it must check for null.
		if (context.getApplicationContext() instanceof InfinityApplication) {
			application = (InfinityApplication) context.getApplicationContext();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayout(), container, false);
	}

	/**
	 * Layout inflated by onCreateView; its root is a ViewGroup.
	 */
	protected int getLayout() {
		return R.layout.fragment_basic;
	}

	/**
	 * Menu resource for the host's options menu, or -1 for none.
	 */
	public int getMenuLayout() {
		return -1;
	}

	public void setupMenu(Menu menu) {
	}

	/**
	 * Returns true when the click was handled here.
	 */
	public boolean processMenuClick(MenuItem item) {
		return false;
	}

	/**
	 * Returns false to keep the host from going back.
	 */
	public boolean canGoBack() {
		return true;
	}

	protected void trackCoreMetrics() {
	}
}
