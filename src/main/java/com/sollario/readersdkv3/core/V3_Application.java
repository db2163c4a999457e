/*
 * Creates the edition download manager in onCreate through an overridable factory, and hands it
 * out along with a settings manager made with the application. It answers device questions from
 * the screen size bits of the configuration and finds the newest edition among the loaded
 * publications. Atex taps become a VIEW intent on their target, and destroy closes the download
 * manager's edition store.
 */
package com.sollario.readersdkv3.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import java.util.ArrayList;

/**
 * Application base of the reader SDK: the edition download manager, the loaded publications and
 * the device checks the reader uses.
 */
public class V3_Application extends Application {
	/** The platform name the push server registers devices under. */
	public String mOperatingSystem = "android";
	/** Publications whose editions have been loaded, each with its editions newest first. */
	public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();

	protected PS_DownloadManager mDownloadManager;
	protected PS_AppSettingsManager mAppSettingsManager = new PS_AppSettingsManager();

	public V3_Application() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Made here rather than in a field initializer because the manager uses the application as
		// a Context, which has no base context while field initializers run; getDownloadManager
		// returns null before this.
		mDownloadManager = initializeDownloadManager();
	}

	protected PS_DownloadManager initializeDownloadManager() {
		return new PS_DownloadManager(this, new PS_NotificationHelper(this));
	}

	public PS_DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public PS_AppSettingsManager getAppSettingsManager() {
		return mAppSettingsManager;
	}

	public boolean isNetworkAvailable() {
		return PS_HttpUtils.isNetworkAvailable(this);
	}

	public boolean isXLargeTablet() {
		return screenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public boolean isMidTablet() {
		return screenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTablet() {
		return screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected int screenSize() {
		// Masks screenLayout down to its size bits (SMALL 1, NORMAL 2, LARGE 3, XLARGE 4), which
		// the checks above compare by order, so a LARGE screen is a mid tablet and an XLARGE one
		// is not.
		return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** The newest edition of the loaded publications, or null when none is loaded. */
	public PS_Edition getLatestEdition() {
		PS_Edition latest = null;
		if (publications != null) {
			for (PS_Publication publication : publications) {
				if (publication.editions == null || publication.editions.isEmpty())
					continue;
				// Relies on each list keeping its newest edition first, so only index 0 of each
				// publication is compared.
				PS_Edition edition = publication.editions.get(0);
				// A dated edition replaces an undated pick, but an undated one never replaces a
				// pick. For example, an undated B seen first is replaced by a dated A, while A
				// seen first is kept over B.
				if (latest == null || (edition.date != null && (latest.date == null || edition.date.compareTo(latest.date) > 0)))
					latest = edition;
			}
		}
		return latest;
	}

	/** Opens what a tapped Atex object points at. */
	public void doAtexAction(Context context, PS_AtexHandler.AtexObject atexObject) {
		String target = atexObject.target;
		if (target == null || target.length() == 0)
			return;
		// A target without a scheme is opened as http.
		if (!target.contains("://"))
			target = "http://" + target;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or the platform throws.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Releases the edition store. */
	public void destroy() {
		// Before onCreate there is no manager, so there is nothing to close.
		if (mDownloadManager != null)
			mDownloadManager.getEditionDataSource().close();
	}
}
