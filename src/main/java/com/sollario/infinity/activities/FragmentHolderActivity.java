/*
 * Generic host screen that builds a fragment from the class name in its intent extras, hands it
 * the whole extras bundle as arguments and adds it to the holder container. Extra keys act as
 * flags by presence alone. They are read before the base onCreate, so they can pick the theme, the
 * window feature and the rotation lock. A dialog flag also sizes the window and gives the
 * container a rounded background. A hosted BasicFragment supplies the options menu, handles menu
 * taps first and can block the back key; otherwise home and back simply close the screen.
 */
package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.utils.StaticUtils;

public class FragmentHolderActivity extends BasicActivity {

	/**
	 * FRAGMENT_CLASS names the fragment class to build and FRAGMENT_TITLE sets the action bar
	 * title; each ARGS_ key is checked only for presence.
	 */
	public static final String FRAGMENT_TITLE = "fragmentTitle";
	public static final String FRAGMENT_CLASS = "loadThisFragment";
	
	public static final String ARGS_IS_DIALOG = "isDialog";
	public static final String ARGS_OVERRIDE_ANIMATION = "overrideAnimation";
	public static final String ARGS_ALLOW_ROTATION = "allowRotation";
	public static final String ARGS_ACTIONBAR_ALTERED = "alteredActionBar";
	
	protected boolean isDialog = false;
	protected boolean actionBarAltered = false;
	protected boolean overrideAnimations = false;
	protected boolean allowRotation = false;
	protected Fragment displayedFragment;
	protected static final int  REQUEST_MAPLOCATIONS = 54321;
	protected static final int  REQUEST_MAPLAYERSETTING = 12345;

	@Override
	protected int getLayout() {
		return R.layout.activity_fragmentholder;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Bundle arguments = getIntent().getExtras();
			
			// Flags are read before super.onCreate, because that call runs setRotationLock, which
			// reads allowRotation. The theme and the window feature must also be set before
			// super.onCreate creates the content.
			if (arguments != null) {
				// Only the key's presence counts, so an extra put with the value false still turns
				// the flag on. The dialog form keeps the current theme; every other case,
				// including no extras at all, gets NormalTheme.
				if (arguments.containsKey(ARGS_IS_DIALOG)) {
					isDialog = true;
				} else {
					//Apply regular theme
					this.setTheme(R.style.NormalTheme);
				}
				
				if (arguments.containsKey(ARGS_OVERRIDE_ANIMATION)) {
					overrideAnimations = true;
				}
				
				if (arguments.containsKey(ARGS_ACTIONBAR_ALTERED)) {
					actionBarAltered = true;
				}
				
				if (arguments.containsKey(ARGS_ALLOW_ROTATION)) {
					allowRotation = true;
				}
			} else {
				//Apply regular theme
				this.setTheme(R.style.NormalTheme);
			}
			
			if (actionBarAltered) {//overlay the actionbar on the content
				requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			}
			
			// The base onCreate sets the fragmentHolder layout, so the container looked up below
			// and the fragment slot exist only after this call.
			super.onCreate(savedInstanceState);
			
			if (isDialog) {
				// Sizes are in density-independent units scaled to pixels: width 600, and height
				// 550 unless dialogHeight is given. With dialogHeight 400 at density 1.5 the
				// window is 900 by 600 pixels.
				float screenDensity = StaticUtils.getScreenDensityScale(this);
				
				if (arguments != null && arguments.containsKey("dialogHeight")) {
					int dialogHeight = arguments.getInt("dialogHeight");
					this.getWindow().setLayout((int)(600*screenDensity),(int)(dialogHeight*screenDensity));
				} else {
					this.getWindow().setLayout((int)(600*screenDensity),(int)(550*screenDensity));
				}
				LinearLayout fragCont = (LinearLayout)findViewById(R.id.fragmentHolder_container);
				if (fragCont != null) {
					// setBackground exists from API 16; older releases take the same drawable
					// through setBackgroundDrawable.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						fragCont.setBackground(getResources().getDrawable(R.drawable.rounded_dialog));
					} else{
						fragCont.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_dialog));
					}
				}
			}
			
			if (arguments != null) {
				if (getActionBar()!=null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
					getActionBar().setIcon(android.R.color.transparent);
					getActionBar().setDisplayUseLogoEnabled(false);
				}
				
				//Getting the requested class to load
				if (arguments.containsKey(FRAGMENT_CLASS)) {
					String fragmentClassName = arguments.getString(FRAGMENT_CLASS);
					
					// An empty name skips loading. A null name makes equals throw; the outer catch
					// logs it, and the title is left unset.
					if (!fragmentClassName.equals("")) {
						// If reflection fails, displayedFragment stays null and loadFragment adds
						// nothing, so the screen has no content.
						loadByReflection(fragmentClassName, arguments);
						loadFragment();
					}
				} else {
					new Exception("FragmentHolderActivity is missing what class to open!").printStackTrace();
				}
				
				//Changing the actionbar title
				if (getActionBar()!=null && arguments.containsKey(FRAGMENT_TITLE)) {
					getActionBar().setDisplayShowTitleEnabled(true);
					getActionBar().setTitle(arguments.getString(FRAGMENT_TITLE));
				} 
			} else {
				// Without extras no fragment is loaded; only the default action bar is set up.
				setupActionBar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void loadByReflection(String fragmentClassName, Bundle arguments) {
		try {
			// The class needs a public no-argument constructor. An instance that is not a support
			// Fragment is dropped, and displayedFragment keeps its previous value.
			Class<?> cls = Class.forName(fragmentClassName);
			Object instance = cls.newInstance();

			//Check object is a fragment
			if (instance instanceof Fragment) {
				displayedFragment = (Fragment)instance;
				// The fragment receives the activity's full extras, so it can read the same keys,
				// such as the title or dialogHeight.
				displayedFragment.setArguments(arguments);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void loadFragment() {
		try {
			if (displayedFragment != null) {
				FragmentManager fm = this.getSupportFragmentManager();
				// After a recreation the fragment manager has already restored the shown fragment;
				// that one is kept instead of adding a second.
				Fragment restored = fm.findFragmentById(R.id.fragmentHolder_fragment);
				if (restored != null) {
					displayedFragment = restored;
				} else {
					fm.beginTransaction().add(R.id.fragmentHolder_fragment, displayedFragment).commit();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void setupActionBar() {
		if (getActionBar()!=null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setIcon(android.R.color.transparent);
			getActionBar().setDisplayUseLogoEnabled(false);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// When getMenuLayout returns -1 the fragment has no menu; returning false then shows no
    	// options menu.
    	boolean menuAdded = false;
    	
    	if (displayedFragment != null) {
    		if (displayedFragment instanceof BasicFragment) {
	    		if (((BasicFragment)displayedFragment).getMenuLayout() != -1) {
	    			MenuInflater inflater = getMenuInflater();
	    			inflater.inflate(((BasicFragment)displayedFragment).getMenuLayout(), menu);
	    			
	    			((BasicFragment)displayedFragment).setupMenu(menu);
	    			
	    			menuAdded = true;
	    		}
    		}
    	}
    	
    	return menuAdded;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (displayedFragment != null) {
    		if (displayedFragment instanceof BasicFragment) {
    			// The fragment sees each tap first. Home closes the screen only when the fragment
    			// did not consume the tap, and any other item goes to the superclass.
    			boolean menuClicked = ((BasicFragment)displayedFragment).processMenuClick(item);
    			
    			if (menuClicked) {
    				return true;
    			} else if (item.getItemId() == android.R.id.home) {
    				finish();
    				return true;
    			}
    		} else if (item.getItemId() == android.R.id.home) {
				finish();
				return true;
			}
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		if (displayedFragment != null) {
    		if (displayedFragment instanceof BasicFragment) {
    			// A BasicFragment whose canGoBack returns false swallows the back key, and the
    			// screen stays open.
    			boolean goBack = ((BasicFragment)displayedFragment).canGoBack();
    			
    			if (goBack) {
    				super.onBackPressed();
    			}
    		} else {
    			super.onBackPressed();
    		}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void setRotationLock() {
		// allowRotation is set from the extras before super.onCreate calls this method, so the
		// flag is already known here. When it is set, no orientation is forced on any device.
		if (!allowRotation){
			super.setRotationLock();
		}
	}
}
