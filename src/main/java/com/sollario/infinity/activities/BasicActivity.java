/*
 * Base screen for the app's activities. onCreate gets the shared application object and relaunches
 * the main activity when it is missing. Otherwise it sets Adobe Mobile lifecycle tracking from a
 * boolean resource, locks rotation, and runs the subclass hooks preContentSetup, getLayout and
 * setupViews in that order. onResume relaunches when isRelaunchRequired says so and otherwise
 * collects lifecycle data; onPause pauses that collection and records the time in shared
 * preferences. The date and delay helpers let subclasses judge a refresh against that saved time.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.adobe.mobile.Config;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

import java.util.Calendar;
import java.util.Date;

public abstract class BasicActivity extends FragmentActivity {
	
	/**
	 * Name of the preferences file, and the key inside it, under which saveLaunchTime stores the
	 * epoch milliseconds of the last pause.
	 */
	final static protected String PREFS_LAST_LAUNCH = "launchTimeFile";
	final static protected String PREFS_LAUNCH_TIME = "launchTime";
	
	public String omniture_pageName;
	protected InfinityApplication application;
	
	/**
	 * Layout resource that onCreate passes to setContentView; every subclass must supply one.
	 */
	protected abstract int getLayout();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		// When the application instance is missing, nothing else in onCreate runs: relaunchApp
		// finishes this screen and starts the main activity in a fresh task.
		application = InfinityApplication.getInstance();
        if (application == null) {
            relaunchApp();
        } else {
        	// parseBoolean gives true only for "true", ignoring case, so any other resource value
        	// turns tracking off.
        	application.enableOmnitureTracking = Boolean.parseBoolean(getString(R.string.bools_enableOmniture));
        	
			if (application.enableOmnitureTracking) {
				Config.setContext(this.getApplicationContext());
				Config.setDebugLogging(true);
			}
			// Order matters: preContentSetup runs before the layout is set and setupViews only
			// after it, so views can be looked up. Both setupViews and the action bar setup are
			// skipped while application.isAppRunning is false.
			setRotationLock();
			preContentSetup();
			setContentView(getLayout());
			if (application.isAppRunning) {
				setupViews();
	
				if (getActionBar()!=null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
					getActionBar().setHomeButtonEnabled(true);
					getActionBar().setDisplayShowTitleEnabled(false);
					getActionBar().setIcon(android.R.color.transparent);
					getActionBar().setDisplayUseLogoEnabled(false);
				}
			}
        }
	}
	
	protected void setRotationLock() {
		// Phones are held to portrait; extra-large tablets are left to the default orientation
		// handling.
		if (!application.isXLargeTablet()) {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	protected void preContentSetup() {
		//Nothing to do, so override if you need to perform a setup task before content is set.
	}
	
	protected void setupViews() {
		//Nothing to do, so override if you need to perform views setup task.
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        if (getApplication() == null) {
            relaunchApp();
        } else {
			// isRelaunchRequired here returns false in every case, so only a subclass override can
			// make a resumed screen restart the app.
			if (isRelaunchRequired()) {
				relaunchApp();
			} else {
				//Send analytics
				if (application.enableOmnitureTracking) {
					Config.collectLifecycleData(this);
				}
			}  
        }
    }
	
	protected void setKeyboardConfig () {
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
    protected void onPause() {
		// The try lets super.onPause run even if pausing tracking or saving the time throws.
		try {
			if (application.enableOmnitureTracking) {
				Config.pauseCollectingLifecycleData();
			}
			saveLaunchTime();
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	protected void relaunchApp() {
		// finish() makes isFinishing true, so a second call on the same activity starts nothing
		// more. CLEAR_TASK together with NEW_TASK drops every activity in the current task before
		// the main activity starts.
		if(!isFinishing())
		{
			//Activity is still running, so restart it.
			Intent mainActivity = new Intent(this, InfinityApplication.getMainActivity());
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainActivity);
			finish();
		}
	}
	
	protected boolean isRelaunchRequired() {
		try {
			isFinishing();
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		
		return false;
	}
	
	/**
	 * Compares the calendar day (year and day of the year) and parses refreshTime as an hour.
	 * Launched on the 5th, now the 6th at 9:00, refreshTime "8": 9 > 8 gives true. Any parse
	 * failure gives false.
	 */
	protected boolean isRelaunchRequiredByDate(long currentTime, long previousLaunch, String refreshTime) {
		try {
			Calendar calendar = Calendar.getInstance();
	    	calendar.setTime(new Date(currentTime));
	    	// The year is weighted by 1000 and a day of year never exceeds 366, so the key orders
	    	// dates correctly across a year change: day 365 of one year stays below day 1 of the
	    	// next.
	    	int currentDate = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	    	
	    	Calendar launchCalendar = Calendar.getInstance();
	    	launchCalendar.setTime(new Date(previousLaunch));
	    	int launchDate = launchCalendar.get(Calendar.YEAR) * 1000 + launchCalendar.get(Calendar.DAY_OF_YEAR);
	    	
	    	if (currentDate > launchDate) {
	    		// The hour is compared only once the calendar day has advanced; the same day gives
	    		// false whatever the hour.
	    		long currentHour = calendar.get(Calendar.HOUR_OF_DAY);
	    		long launchHour = Long.parseLong(refreshTime);
	    		
		    	if (currentHour > launchHour) {
		    		return true;
		    	}
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	return false;
	}
	
	/**
	 * Parses a count followed by one unit letter: "15m" gives 900000, "2h" 7200000 and "1d"
	 * 86400000 milliseconds. An unknown letter such as "5s" gives 0. A non-numeric count also
	 * gives 0, as does an empty string, whose substring call throws and is caught.
	 */
	protected long getRefreshDelay(String refreshTime) {
		long refreshDelay = 0;
		
		try {
			String delayType = refreshTime.substring(refreshTime.length()-1);
			String delay = refreshTime.substring(0, refreshTime.length()-1);
			
			int delayCount = Integer.parseInt(delay);
			
			if (delayType.equalsIgnoreCase("m")) {
				refreshDelay = (60000L * delayCount); //Minutes
			} else if (delayType.equalsIgnoreCase("h")) {
				refreshDelay = (3600000L * delayCount); //Hours
			} else if (delayType.equalsIgnoreCase("d")) {
				refreshDelay = (86400000L * delayCount); //Days
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return refreshDelay;
	}
	
	protected void saveLaunchTime() {
		try {
			// commit writes synchronously before returning.
			SharedPreferences settings = getSharedPreferences(PREFS_LAST_LAUNCH, MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putLong(PREFS_LAUNCH_TIME, System.currentTimeMillis());
		    
		    editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
}
