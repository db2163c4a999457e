/*
 * Inbox screen. It loads stored pushes, keeps only those with rich content, lists them in a
 * navigation drawer and shows them through an InboxFragment that is handed the same list. Tapping
 * a row shows that push and closes the drawer. A long press starts a contextual action mode: rows
 * can be checked, all can be toggled, and checked rows are deleted after a confirmation, after
 * which the list is reloaded from the push file. The adapter's mode field and checked array follow
 * the action mode's start and end, and the content frame slides with the drawer.
 */
package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.InboxMenuAdapter;
import com.sollario.infinity.fragments.InboxFragment;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;

import java.util.ArrayList;

public class InboxActivity extends BasicActivity implements InboxFragment.ListSelectorCallback {
	/**
	 * Values for the adapter's mode field: standard while browsing, edit while the selection
	 * action mode is open.
	 */
	public static final int MODE_STANDARD = 0;
	public static final int MODE_EDIT = 1;
	private DrawerLayout mDrawer;
	private ActionMode mActionMode;
	private ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;
	private InboxFragment mInboxFrag;
	private FrameLayout mFragmentHolder;
	/**
	 * Pixel offset applied to the content frame while the drawer slides. drawerWidth is the
	 * drawer's span in pixels, which the slide offset scales.
	 */
	private float currentTranslate = 0.0f;
	private float drawerWidth;
	/**
	 * True when the next select-all tap should check every row, false when it should clear them.
	 */
	private boolean selectAll = true;
	private InboxMenuAdapter mAdapter;
	private AlertDialog.Builder mConfirmDialog;
	private ArrayList<InfinityGeoPush> mNotifications;
	private  AbsListView.MultiChoiceModeListener mModeListener; 
	@Override
	protected int getLayout() {
		return R.layout.activity_inbox;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);
		
		try{
		// A null or empty result leaves mNotifications empty. Pushes without rich content are
		// never shown or counted on this screen.
		ArrayList<InfinityGeoPush> notifications = PushSaveLoad.readPushFile(this);
		mNotifications = new ArrayList<InfinityGeoPush>();
		if(notifications != null && notifications.size() > 0)
		{
			for(InfinityGeoPush geoPush : notifications)
			{
				if(geoPush.mRichContent != null)
					mNotifications.add(geoPush);
			}
		}
		// setupLocalViews must run before the drawer toggle below is built, because it assigns
		// mDrawer.
		setupLocalViews();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The search below compares each push's received time with the intent's "received" extra,
		// which defaults to 0 when absent. With several matches the last one wins; with none the
		// fragment keeps its own default index.
		mInboxFrag = new InboxFragment();
		// Opened from a notification, the inbox shows the push received at the time it names.
		for (int i = 0; i < mNotifications.size(); i++)
			if (mNotifications.get(i).mReceived == getIntent().getLongExtra("received", 0))
				mInboxFrag.viewPagerIndex = i;
		mInboxFrag.mNotifications = mNotifications;
		mFragmentHolder = (FrameLayout)findViewById(R.id.fragment_holder);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, mInboxFrag).commit();
		ActionBar ab = getActionBar();
		if (ab != null){
			ab.setTitle(" Inbox");
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setIcon(0);
		}
		//navigation drawer toggle
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close) {
		    /** Called when a drawer has settled in a completely open state. */
			@Override
		    public void onDrawerOpened(View drawerView) {
		        super.onDrawerOpened(drawerView);
		    }

		    /** Called when a drawer has settled in a completely closed state. */
		    @Override
		    public void onDrawerClosed(View view) {
		        super.onDrawerClosed(view);
		        // Closing the drawer hides the list being edited, so any selection action mode is
		        // ended along with it.
		        if(mActionMode != null){
		        mActionMode.finish();
		        mActionMode = null;
		        }
		    }
		    
		    @Override
		    public void onDrawerSlide(View drawerView, float slideOffset) {
		        super.onDrawerSlide(drawerView, slideOffset);
		        // The content moves with the drawer instead of being covered. With drawerWidth 480
		        // pixels (240 at density 2) and the drawer half open, slideOffset 0.5 shifts the
		        // frame 240 pixels.
		        currentTranslate = drawerWidth * slideOffset;
		        mFragmentHolder.setTranslationX(currentTranslate);
		    }
		
		};
		mDrawer.setDrawerListener(mDrawerToggle);

	}
	@Override
	public void onResume(){
		super.onResume();
		if(mDrawer != null){
			// The drawer opens on each resume, so the list of pushes is shown first.
			mDrawer.openDrawer(Gravity.START);
		}
	}
	@SuppressLint("NewApi")
	private void setupLocalViews()
	{
		mDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawer.openDrawer(Gravity.START);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A fixed 240 density-independent units turned into pixels; only onDrawerSlide uses it.
        drawerWidth = 240 * displaymetrics.density;
		
        mModeListener =
                new AbsListView.MultiChoiceModeListener() {
                
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false reports that the menu needs no update after creation.
                        return false;
                    }
                    
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    	// However the mode ends, whether by Done, by deletion or by the drawer
                    	// closing, it comes here. The adapter returns to standard mode with no
                    	// checks, and the next select-all will check everything.
                    	mActionMode = null;
                    	mAdapter.mode = MODE_STANDARD;
                    	mAdapter.checked = new SparseBooleanArray(mNotifications.size());
                    	selectAll = true;
                    }
                    
                
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        mActionMode = mode;
                        inflater.inflate(R.menu.context_menu, menu);
                        // Switching the adapter to edit mode and invalidating the list redraws
                        // each row in its edit form.
                        mAdapter.mode = MODE_EDIT;
                        mDrawerList.invalidateViews();
                        return true;
                    }
                
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        boolean handled = true;
                        
                        // Items are matched by title against string resources, so the context menu
                        // titles must equal inbox_delete and inbox_select_all exactly. Any other
                        // item is reported as unhandled.
                        if (item.getTitle().equals(getString(R.string.inbox_delete))) {
                            showConfirmDialog(mode);
                        } else if (item.getTitle().equals(getString(R.string.inbox_select_all))) {
                            selectAll();
                        } else {
                            handled = false;
                        }
                        
                        return handled;
                    }
                
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    	 // The adapter follows the list's check state, so the two stay in step.
                    	 mAdapter.setChecked(position, checked);
                    	 
                    	 mDrawerList.invalidateViews();
                    }
                };
		mDrawerList = (ListView)findViewById(R.id.nav_left_list);
		// In modal multiple-choice mode a long press starts the action mode with mModeListener.
		// While that mode is open, taps toggle row checks and reach onItemCheckedStateChanged
		// rather than the click listener.
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mDrawerList.setMultiChoiceModeListener(mModeListener);
		mAdapter = new InboxMenuAdapter(this, mNotifications);
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Standard mode shows the tapped push in the fragment; position indexes the
				// filtered list that the fragment also holds.
				if (mAdapter.mode == MODE_STANDARD) {
					//Normal mode
					mInboxFrag.displayNotification(position);
					mDrawer.closeDrawer(Gravity.START);
				} else if (mAdapter.mode == MODE_EDIT) {
					//Edit mode
				}
			}
		});
	}
	private void deleteEntries(){
		ArrayList<Integer> indexesToDelete = new ArrayList<Integer>();
		// Positions refer to the filtered list: with rows 0 and 2 checked, the list passed on is
		// [0, 2].
		for (int i=0;i<mAdapter.getCount();i++) {
			if (mAdapter.isChecked(i)) {
				indexesToDelete.add(i);
			}
		}
		try {
			PushSaveLoad.deleteEntries(this,mNotifications, indexesToDelete); 
			// The list is reloaded from the file so it reflects what was actually saved. It is
			// refilled in place with the rich pushes only, as in onCreate, so the fragment's list
			// (the same instance) stays in step.
			ArrayList<InfinityGeoPush> stored = PushSaveLoad.readPushFile(this);
			mNotifications.clear();
			for (InfinityGeoPush geoPush : stored)
				if (geoPush.mRichContent != null)
					mNotifications.add(geoPush);
			mAdapter.notifications = mNotifications;
			mAdapter.checked = new SparseBooleanArray(mNotifications.size());
			mAdapter.notifyDataSetChanged();
			mInboxFrag.notifyViewPager(mNotifications);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Finishing the action mode runs onDestroyActionMode, which resets the adapter's mode and
		// the select-all toggle.
		if(mActionMode != null){
		mActionMode.finish();
		}
	}
	private void showConfirmDialog(final ActionMode mode){
		// The builder and its two buttons are set up once and reused; only the message changes on
		// later calls.
		if(mConfirmDialog == null){
			mConfirmDialog = new AlertDialog.Builder(this);
			mConfirmDialog.setTitle("Confirm");
			mConfirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteEntries();
					mode.finish();
				}
			});
			mConfirmDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mConfirmDialog.create();
		}
		// The count comes from the adapter's checks: 1 gives the singular wording, and 3 gives
		// "these 3 items".
		if (mAdapter.getCheckedSize() == 1) {
			mConfirmDialog.setMessage("Are you sure you wish to delete this item?");
		} else {
			mConfirmDialog.setMessage(String.format("Are you sure you wish to delete these %s items?", mAdapter.getCheckedSize()));
		}
		
		// Builder.show creates a fresh dialog from the builder's current settings each time.
		mConfirmDialog.show();
	}
	private void selectAll(){
		// Alternates on each call: the first checks every row, the next clears them all. Rows are
		// checked through the list, whose listener checks them in the adapter too.
		if(selectAll){
			for(int i = 0; i < mAdapter.getCount(); i++){
				mDrawerList.setItemChecked(i, true);
			}
			selectAll = false;
		}else{
			mDrawerList.clearChoices();
			// clearChoices does not report per-row changes to the listener, so the adapter's
			// checks are reset directly here.
			mAdapter.checked = new SparseBooleanArray(mNotifications.size());
			selectAll = true;
		}
		mDrawerList.invalidateViews();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inbox, menu);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The toggle consumes taps on the home button to open or close the drawer; other items go
	    // to the superclass.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	      return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	@Override
	  protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();
	}

	@Override
	public void updateList(int position) {
		// Implements the fragment's callback: marks the row at position as the active one in the
		// adapter and redraws the list so the highlight follows.
		mAdapter.setActivated(position);
		mDrawerList.invalidateViews();
	}
}
