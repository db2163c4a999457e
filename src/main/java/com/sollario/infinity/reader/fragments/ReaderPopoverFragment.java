/*
 * A fragment that fetches an edition's popover list as JSON and shows the popovers in a ViewPager
 * with previous/next buttons and an "N of M" counter. onActivityCreated reads the arguments,
 * builds the download URL, wires the listeners and starts the download. A finished download is
 * parsed into PopoverStub objects that feed a PopoverAdapter. When there is no network copy and no
 * cache, the list is read from the edition's cache folder instead. Each popover that loads is
 * stored by pager position, and a tracking event fires once per selected page, when that page's
 * popover is available.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.adapters.PopoverAdapter;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ReaderPopoverFragment extends BasicFragment{
	public final static String TAG = ReaderPopoverFragment.class.getSimpleName();
    public final static String ARGS_OMNITURE = "omnitureParams";
    public final static String ARGS_PARENT_PAGE = "parentPage"; //Used to pass parent page to activity
    public final static String ARGS_SECTIONS = "editionSections";
    public final static String ARGS_CACHE_PATH = "cachePath";
    public final static String ARGS_EDITIONGUID = "editionGuid";
    public final static String ARGS_STARTING_ID = "startingId";

	/**
	 * Holds the retriever while a list download is pending; it is set to null once the result has
	 * been reported back through fileParsedCorrectly or fileDidNotParse.
	 */
	protected PS_HttpRetrieverV25 mDownloader;
	/**
	 * Built from the dns_root and urls_readerPopovers strings with {EDITION_GUID} substituted; it
	 * also names the cached list file in tryLoadFromEditionDir through its MD5.
	 */
	protected String mDownloadUrl;
	
	protected ViewPager mPager;
	protected PopoverAdapter mPagerAdapter;
	/**
	 * Stays null until a non-empty list is parsed; the buttons and canGoBack test for null to know
	 * whether the pager has content.
	 */
	protected ArrayList<PopoverStub> mPopoverStubs;
	protected ProgressBar mLoadingSpinner;
    protected TextView mPopoverCount;

    protected Button mButtonNext;
    protected Button mButtonPrevious;
    
    protected ViewPager.OnPageChangeListener mPageChangeListener;
    
    protected String mEditionGuid;
    protected String mStartingId;
    /**
     * tryLoadFromEditionDir appends a file name directly to this path, so a usable value must
     * already end with a path separator.
     */
    protected String mCacheFolder;

    protected HashMap<String, Object> mOmnitureParams;
    /**
     * Each entry is expected as "name:startPage" in ascending page order, which is the format
     * getMySection splits on.
     */
    protected ArrayList<String> sections;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		mPager = (ViewPager)rootView.findViewById(R.id.reader_popover_viewPager);
		mLoadingSpinner = (ProgressBar)rootView.findViewById(R.id.reader_popover_loadingSpinner);
        mPopoverCount = (TextView)rootView.findViewById(R.id.reader_popover_countText);
        mButtonNext = (Button)rootView.findViewById(R.id.reader_popover_buttonNext);
        mButtonPrevious = (Button)rootView.findViewById(R.id.reader_popover_buttonPrevious);

		return rootView;
	}

    /**
     * True until the first tracking event is sent, so that event is labelled firstPopover.
     */
    protected boolean onStartingPage = true;
    /**
     * Pager index of the last tracked page, compared with the current one to tell next from
     * previous navigation.
     */
    protected int mPreviousPage = -1;
    /**
     * Cleared on every page selection and set by the first tracking call for the current page, so
     * each selection is tracked at most once.
     */
    protected boolean hasTrackedCurrent = false;

    /**
     * Given to the adapter, which calls it with each popover and its pager position as that
     * popover loads.
     */
    protected Listeners.PopoverLoadedListener loadedListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Created before any early return, so updatePage and the loaded listener always have a map
        // to read and write.
        mPopovers = new SparseArray<Popover>();
		
		Bundle args = getArguments();
		if(args != null){
        	Serializable omnitureParams = args.getSerializable(ARGS_OMNITURE);
        	if(omnitureParams instanceof HashMap<?, ?>){
        		// The cast is unchecked; keys are assumed to be Strings. This same map object is
        		// then shared with the adapter and copied into every tracking event.
        		mOmnitureParams = (HashMap<String, Object>)omnitureParams;

                // Only custom types that are Strings are applied; they overwrite any
                // pageContentType or pageName that came in the arguments.
                if(application.mOmnitureHandler.mOmnitureConfig.mCustomTypes != null && application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.size() > 0){
                    Object contentType = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("editionPopOverPageType");
                    if(contentType instanceof String){
                        mOmnitureParams.put("pageContentType", contentType);
                    }

                    Object pageName = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("editionPopOverPageName");
                    if(pageName instanceof String){
                        // The page name also goes onto the activity, because trackPopoverLoaded
                        // reads it back from the activity rather than from this map.
                        BasicActivity activity = (BasicActivity)getActivity();
                        activity.omniture_pageName = (String)pageName;
                        mOmnitureParams.put("pageName", pageName);
                    }
                }
        	}

            Serializable editionSections = args.getStringArrayList(ARGS_SECTIONS);
            if(editionSections instanceof ArrayList<?>){
                sections = (ArrayList<String>)editionSections;
            }

			//Set up our download URL
			mDownloadUrl = getString(R.string.dns_root) + getString(R.string.urls_readerPopovers);

            String cachePath = args.getString(ARGS_CACHE_PATH);
            if(!TextUtils.isEmpty(cachePath)){
                mCacheFolder = cachePath;
            }

			String editionGuid = args.getString(ARGS_EDITIONGUID);
			if(!TextUtils.isEmpty(editionGuid)){
				mEditionGuid = editionGuid;
				// The edition GUID is required: without it the method returns below, and no
				// buttons are wired and no download starts.
				mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", mEditionGuid);

                String startingId = args.getString(ARGS_STARTING_ID);
                if(!TextUtils.isEmpty(startingId)){
                    mStartingId = startingId;
                }
			}
			else{
				return;
			}
		}
        else{
            return;
        }

        // Both buttons do nothing until a list is loaded, and they clamp to the range 0..size-1;
        // for example, with 5 stubs Next stops at index 4.
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mPopoverStubs != null) && (mPager != null) && (mPager.getCurrentItem() > 0)){
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                }
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mPopoverStubs != null) && (mPager != null) && (mPager.getCurrentItem() < mPopoverStubs.size() - 1)){
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
            }
        });

        // Every loaded popover is cached, even pages the pager loads ahead of time, but
        // trackPopoverLoaded only reports the one at the current item.
        loadedListener = new Listeners.PopoverLoadedListener() {
            @Override
            public void loaded(Popover popover, int position) {
                mPopovers.put(position, popover);
                trackPopoverLoaded(popover, position);
            }
        };


        // The retriever calls this listener with the list result; finished hands the raw JSON to
        // parsePopoverList along with whether it came from cache.
        mPopoverListListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

            @Override
            public void finished(String result, boolean fromCache) {
                parsePopoverList(result, fromCache);
            }

            @Override
            public void cancelled() {

            }

            @Override
            public void failed(DownloaderException dex) {
                try {
                    // With no network copy and no cache, the list is looked for in the edition's
                    // own folder. Any other failure is reported to the downloader, which is then
                    // dropped, and the spinner is hidden.
                    if(dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
                        tryLoadFromEditionDir();
                    }
                    else{
                        if(mDownloader != null){
                            mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
                            mDownloader = null;
                        }
                        hideLoadingSpinner();
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };

		//Get the popover list
		downloadPopoversList();
	}
	
	protected SparseArray<Popover> mPopovers;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListListener;
	/**
	 * Shows the spinner only when a network is available, then chooses how to build the retriever
	 * and starts it. The seven-argument form is used when the forceCache build flag is on and a
	 * file for the URL exists, on mobile data when such a file exists, and when offline. The
	 * five-argument form is used on Wi-Fi and on mobile data without a file.
	 */
	protected void downloadPopoversList(){
		try{
            if(mLoadingSpinner != null){
                if(application.isNetworkAvailable()){
                    if(mLoadingSpinner.getVisibility() != View.VISIBLE){
                        mLoadingSpinner.setVisibility(View.VISIBLE);
                    }
                }
                else if(mLoadingSpinner.getVisibility() != View.GONE){
                    mLoadingSpinner.setVisibility(View.GONE);
                }
            }

            // When the flag is set but no file exists for the URL, the network-based choice below
            // is made instead.
            boolean forceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);
            if(forceCache && (application.fileExists(mDownloadUrl))){
                mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true,
                        true, true, mPopoverListListener);
            }
            else {
                if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
                    // Using Wifi !
                    if (PS_HttpUtils.isConnectedWifi(getActivity())) {
                        mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, mPopoverListListener);
                    }
                    // Using Data connection.
                    else {
                        if (application.fileExists(mDownloadUrl)) {
                            // Checking to see if we bypass using data connection
                            mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true,
                                    true, true, mPopoverListListener);
                        } else {
                            mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true, mPopoverListListener);
                        }
                    }
                }
                // No connection - Load from cache.
                else {
                    mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds", true,
                            true, true, mPopoverListListener);
                }
            }
				
			// Exceptions from building or starting the retriever are only printed; the spinner is
			// then left in whatever state was set above.
			mDownloader.execute();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Parses the JSON into stubs. A null result leaves the pager untouched, and an empty list
	 * keeps any stubs and adapter already in place. The spinner is hidden in both cases.
	 */
	protected void parsePopoverList(String jsonList, boolean isFromCache){
		try{
			ArrayList<PopoverStub> stubs = PopoverListParser.parsePopoverList(jsonList);
			if(stubs != null){
				// Only a network result is confirmed back to the retriever, and only while the
				// fragment is attached, since getActivity is needed for the call.
				if((mDownloader != null) && (!isFromCache) && (this.isAdded())){
					mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", isFromCache);
					mDownloader = null;
				}
				
				if(stubs.size() > 0){
					mPopoverStubs = stubs;
					loadStubs();
				}
			}

			hideLoadingSpinner();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter from the current stubs, cache path, tracking params and loaded
	 * listener, attaches the page listener, then moves to the starting popover if one was given.
	 */
	protected void loadStubs(){
        try {
     		mPagerAdapter = new PopoverAdapter(getChildFragmentManager());
    		mPagerAdapter.mStubs = mPopoverStubs;
    		mPagerAdapter.mCachePath = mCacheFolder;
    		mPagerAdapter.mOmnitureParams = mOmnitureParams;
            mPagerAdapter.loadedListener = loadedListener;
            // The file names in the cache folder are listed once here and passed to the adapter;
            // no list is set when the path is empty or is not a directory.
            if(!TextUtils.isEmpty(mCacheFolder)){
                File folderContent = new File(mCacheFolder);
                if(folderContent.isDirectory()) {
                    String[] folderFileList = folderContent.list();
                    ArrayList<String> cacheContent = new ArrayList<String>();
                    Collections.addAll(cacheContent, folderFileList);
                    cacheContent.trimToSize();
                    mPagerAdapter.mCacheFolder = cacheContent;
                }
            }

            mPager.setAdapter(mPagerAdapter);

            mPageChangeListener = new ViewPager.OnPageChangeListener(){

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The tracking guard is reset before updatePage, so the new page can be
                    // tracked either now, if its popover is already loaded, or later from the
                    // loaded listener.
                    hasTrackedCurrent = false;

                    updatePage(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            };

            mPager.setOnPageChangeListener(mPageChangeListener);

            // The match is a substring test on each stub's URL, and the first match wins; with no
            // match the pager stays at index 0.
            if(!TextUtils.isEmpty(mStartingId)){
                int targetIndex = -1;
                int i = 0;
                for(int n = mPopoverStubs.size(); i < n; i++){
                    PopoverStub stub = mPopoverStubs.get(i);
                    if(stub.url.contains(mStartingId)){
                        targetIndex = i;
                        break;
                    }
                }

                if(targetIndex != -1){
                    mPager.setCurrentItem(targetIndex);
                }
            }

            // Selecting the item the pager already shows does not raise onPageSelected, so the
            // first page, with or without a starting id, needs an explicit update for its counter
            // and tracking.
            if(mPager.getCurrentItem() == 0){
                updatePage(0);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the counter and tracks the page if its popover has already loaded; otherwise
     * tracking waits for the loaded listener.
     */
    protected void updatePage(int index){
        if(mPopoverCount != null){
            // The counter reads the pager's current item, not the index argument; for example,
            // item 2 of 5 stubs shows "3 of 5".
            mPopoverCount.setText(Integer.toString(mPager.getCurrentItem() + 1) + " of " + mPopoverStubs.size());
        }

        Popover loadedPopover = mPopovers.get(index);
        if(loadedPopover != null){
            trackPopoverLoaded(loadedPopover, index);
        }
	}
    
	/**
	 * Safe to call from any thread: off the main looper the change is posted to the spinner view,
	 * because views may only be changed on the UI thread.
	 */
	protected void hideLoadingSpinner(){
		try{
			if(mLoadingSpinner != null){
                if(mLoadingSpinner.getVisibility() != View.GONE){
                    if(Looper.getMainLooper().equals(Looper.myLooper())){
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                    else{
                        mLoadingSpinner.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingSpinner.setVisibility(View.GONE);
                            }
                        });
                    }
                }
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_reader_popoverlist;
	}
	
	@Override
	public boolean canGoBack(){
        try {
            // Before going back, passes the parent page number of the stub currently shown to the
            // activity result under ARGS_PARENT_PAGE with code 785. Nothing is set when no list
            // was loaded.
            if(mPopoverStubs != null && mPopoverStubs.size() > 0){
                PopoverStub stub = mPopoverStubs.get(mPager.getCurrentItem());
                if(stub != null){
                    //Set the parent page on the activity result
                    String pageNumber = Integer.toString(stub.parentPageNumber);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(ARGS_PARENT_PAGE, pageNumber);
                    this.getActivity().setResult(785, resultIntent);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

		// The result is only attached here; whether back navigation happens is decided by the
		// superclass.
		return super.canGoBack();
	}

    //Read the cached popover list from the edition's cache folder
    protected void tryLoadFromEditionDir(){
        try{
            // The file name is the MD5 of the download URL, so it matches only when the cache
            // folder holds the list under that name.
            String md5Filename = StaticUtils.makeMd5(mDownloadUrl);
            File cachedListFile = new File(mCacheFolder + md5Filename);
            if(cachedListFile.exists()){
                String fileContent = StaticUtils.loadFileAsString(getActivity(), cachedListFile.getAbsolutePath());
                if(!TextUtils.isEmpty(fileContent)){
                    // The content is marked as from cache, so the retriever is not asked to
                    // confirm the parse.
                    parsePopoverList(fileContent, true);
                }
            }
            else{
                hideLoadingSpinner();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void trackPopoverLoaded(Popover popover, int position){
        try{
            // Tracks only the page the pager shows, and only once per selection; calls for
            // preloaded neighbours or repeated loads are ignored.
            if((!hasTrackedCurrent) && (position == mPager.getCurrentItem())){
                hasTrackedCurrent = true;

                if(application.enableOmnitureTracking && (application.mOmnitureHandler != null)){
                    // A fresh map is filled each time, so the per-popover fields added below do
                    // not change mOmnitureParams.
                    HashMap<String, Object> omnitureParams = new HashMap<String, Object>();

                    //Add params from navigating within the app if they exist
                    if(mOmnitureParams != null && mOmnitureParams.size() > 0){
                        omnitureParams.putAll(mOmnitureParams);
                    }

                    //Add article params from the popover
                    if(popover != null){
                        omnitureParams.put("author", popover.author);
                        omnitureParams.put("headline", popover.headline);
                    }

                    String method = "";
                    // The first event is labelled firstPopover. After that, the direction is taken
                    // from the previous tracked index; for example, previous 2 and current 3 gives
                    // nextPopover, while current 1 gives previousPopover.
                    if(onStartingPage){
                        onStartingPage = false;
                        method = "firstPopover";
                        omnitureParams.put("popoverNavigationMethod" , method);
                    }
                    else{
                        if(mPager.getCurrentItem() > mPreviousPage){
                            method = "nextPopover";
                        }
                        else{
                            method = "previousPopover";
                        }

                        omnitureParams.put("popoverNavigationMethod", method);
                    }

                    // Recorded for every tracked page, so the next event compares against the last
                    // page actually reported.
                    mPreviousPage = mPager.getCurrentItem();

                    //Prepare page name
                    BasicActivity currActivity = (BasicActivity)getActivity();
                    omnitureParams.put("pageName", currActivity.omniture_pageName);

                    // The channel is added only when the build flag is set and sections were
                    // passed; it comes from the popover's parent page.
                    boolean splitSections = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
                    if(splitSections && sections != null && sections.size() > 0){
                        String section = getMySection(popover.parentPage);
                        omnitureParams.put("channel", section);
                    }

                    // Sent under the "editionPopover" event name, with this fragment's activity as
                    // context.
                    application.mOmnitureHandler.triggerEvent(this.getActivity(), "editionPopover", omnitureParams);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finds the section whose start page is the greatest one not above displayNumber. For example,
     * with ["News:1","Sport:10","Arts:20"], 12 walks past News and Sport, stops at Arts (12 < 20)
     * and returns Sport; 25 reaches the last entry and returns Arts; 0 is below the first start
     * and returns News. Empty entries are skipped.
     */
    protected String getMySection(int displayNumber){
        String sectionPageNumber = "";
        try{
            if(sections != null && sections.size() > 0){
                String previousSection = "";
                String lastSection = sections.get(sections.size() - 1);
                // We have sections to compare against
                for(String section : sections){
                    if(!TextUtils.isEmpty(section)){
                        String[] sectionDetails = section.split(":");
                        // An entry without ":" or with a non-numeric start throws; the catch below
                        // then returns the initial empty string.
                        int sectionStartPage = Integer.parseInt(sectionDetails[1]);

                        if(displayNumber < sectionStartPage){
                            if(previousSection.equals("")){
                                return sectionDetails[0];
                            }
                            else{
                                return previousSection;
                            }
                        }
                        else if (section.equals(lastSection)){
                            // If we still don't have a match, then our page must be in the last section
                            return sectionDetails[0];
                        }
                        else{
                            previousSection = sectionDetails[0];
                        }
                    }
                }
            }
            // No matching section, fall back to the actual page number
            sectionPageNumber = Integer.toString(displayNumber);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // Holds displayNumber as text when the loop finishes without a match, for example when the
        // last entry is empty and so never matches; it is empty after an exception.
        return sectionPageNumber;
    }
}
