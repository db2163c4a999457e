/*
 * Groups, as nested interfaces with no shared state, the callbacks that screens, downloaders and
 * the template engine pass to each other. The class holds no code of its own. Each interface is
 * implemented by whichever caller wants the event, and the thread a callback arrives on depends on
 * the code that fires it.
 */
package com.sollario.infinity.components;

import android.view.View;

import com.android.volley.Cache;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback interfaces shared by the app's screens, downloaders and template engine.
 */
public class Listeners {

	/**
	 * The real splash screen closes once every signal it waits for has arrived.
	 */
	public interface SplashListener {
		void dismiss();
	}

	/**
	 * Lets the set-up chain drive a splash screen that is already showing.
	 */
	public interface UpdateSplashListener {
		/** Closes the splash after this many seconds. */
		void updateInterval(int splashTimeout);

		void updateDismissFlag(boolean canDismiss);

		/** Shows the template with this view id on the splash. */
		void updateSplashUrl(String viewJsonUrl);
	}

	public interface AccountListener {
		void accountIdFound();
	}

	/**
	 * TemplateDownloader calls exactly one of these once per request, on the main thread.
	 * templatesLoaded gets keys exactly as they were asked for, whether view id, full url or
	 * packet view id, and an empty request also ends there. errored() comes only when nothing
	 * loaded.
	 */
	public interface TemplatesListener {
		/** Templates keyed by their view id. */
		void templatesLoaded(HashMap<String, Template> templates);

		void errored();
	}

	public interface EditionsListener {
		void complete(ArrayList<PS_Edition> editions);

		void failed();
	}

	/**
	 * Receives the cache entry of a response, so the caller can store it under its URL.
	 */
	public interface CacheListener {
		/**
		 * The entry is Volley's Cache.Entry, passed with the URL it belongs to.
		 */
		void cacheEntry(Cache.Entry cache, String url);
	}

	public interface PassFailListener {
		void success();

		void failure();
	}

	public interface RootViewListener {
		void setRootViewId(String rootViewId);
	}

	public interface ViewChangeListener {
		void viewIsEmpty();

		void onViewChanged();

		void onViewLoaded(View rootView);
	}

	public interface RemakeListener {
		/** Downloads the template again. */
		void reload();

		/** Rebuilds the views from the current template. */
		void refresh();
	}

	public interface ReadyListener {
		/** Called with the generated root once the views are built. */
		void viewsGenerated(View relativeLayout);
	}

	/**
	 * Download events of editions; each call names the edition by its guid.
	 */
	public interface EditionChangeListener {
		void resumeDownload(String editionGuid);

		void pauseDownload(String editionGuid);

		void downloadStarted(String editionGuid);

		void downloadFinished(String editionGuid);

		void progressUpdate(String editionGuid, int progress);

		void deletePage(String editionGuid);

		void deleteEdition(String editionGuid);

		void cancelDownload(String editionGuid);
	}

	public interface ValueChangeListener {
		void valueChanged(String key, String value);
	}
}
