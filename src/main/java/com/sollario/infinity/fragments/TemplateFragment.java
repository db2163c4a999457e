package com.sollario.infinity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.PSLiveViewMaker;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds its views from a Template through a ViewMaker. The template is either set on
 * activeTemplate or downloaded from templateUrl.
 */
public class TemplateFragment extends BasicFragment {

	
	/**
	 * Data Objects
	 */
	public Template activeTemplate; //The main template.
	public String templateUrl; //Url to a template
	
	public Intent dataPacket; 
	protected FeedContent itemData; //itemData from feeds
	
	public ViewMaker viewMaker; //This is an active ViewMaker instantiated within the fragment.
	public Listeners.ViewChangeListener viewChangeListener; //Change listener - fires when views change

	public String viewId; //View Identifier.
	
	protected boolean isLoaded; //Tracks when a view template is loaded.
	protected boolean isRefreshing; //Tracks when a view template is being loaded or downloaded.
	
	public int orientation; //Orientation of screen
	
	public int screenWidth; //Width of screen
	public int screenHeight; //Height of screen

	public int landscapeWidth; // landscape Width of screen
	public int landscapeHeight; // landscape Height of screen

	protected boolean isPortrait; //Is this a portrait view
	private boolean isLightBox; //Has this fragment been set as a lightbox.


	
    /**
     * The bundle is read in onCreateView through parseArguments, so argument keys must match the
     * ones checked there.
     */
    public static TemplateFragment newInstance(Bundle bundle) {
    	TemplateFragment newFragment = new TemplateFragment();
	    newFragment.setArguments(bundle);
		return newFragment;
	}
	
    /**
     * Needs viewMaker to be set, so it must only run after onCreateView.
     */
    protected Runnable updateViewMaker = new Runnable() {
        public void run() {
        	viewMaker.isFromRotation = true;
        	loadTemplate();
        }
    };


	protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reports an empty view when the root holds no children, or holds only the child tagged
		// "InfinityBackgroundImage". This runs on every layout pass, so viewIsEmpty can fire many
		// times.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                try {
                    // Nothing is reported before a template has loaded.
                    if (isLoaded && viewChangeListener != null) {
                        int childCount = rootView.getChildCount();
                       if (childCount == 1) {
                           View remainingView = rootView.getChildAt(0);
                           Object tag = remainingView.getTag();
                           if (tag instanceof String) {
                               String tagString = (String) tag;
                               if (tagString.equals("InfinityBackgroundImage")) {
                                   viewChangeListener.viewIsEmpty();
                               }
                           }
                        } else if (childCount == 0) {
                           viewChangeListener.viewIsEmpty();
                       }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
	}

	@Override
	public void onResume() {
		super.onResume();
		if (viewMaker != null) {
			viewMaker.processOnResume();
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// The listener is made in onCreate, so it exists before this line registers it. It is
		// removed again in onDestroyView.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);



		//We need to check whether or not your app has passed in data for this fragment to know about and include.
		Bundle bundle = getArguments();
				
		if (bundle != null) {
			// Arguments are parsed before the ViewMaker is built. The container's context is used,
			// so this fragment expects a parent view.
			parseArguments(bundle, container.getContext());
		}
		
		/*
		 * The ViewMaker is built from this fragment and the root view it adds to.
		 */
		application = (InfinityApplication) container.getContext().getApplicationContext();
		if (application.isPSLive) {
			viewMaker = new PSLiveViewMaker(this, rootView);
		}
		else {
			viewMaker = new ViewMaker(this, rootView);
		}
		viewMaker.remakeListener = new Listeners.RemakeListener() {
			@Override
			public void reload() {
				// Clearing isLoaded lets downloadTemplateJson pass its guard.
				isLoaded = false;
				downloadTemplateJson();
			}
			
			@Override
			public void refresh() {
				// Rebuilds from the current template without downloading.
				viewMaker.loadTemplate(false);
			}
		};
		
		viewMaker.readyListener = new Listeners.ReadyListener() {
			@Override
			public void viewsGenerated(View relativeLayout) {
				if (viewChangeListener != null) {
					viewChangeListener.onViewLoaded(relativeLayout);
				}
			}
		};
		        
        return rootView;
	}
	
	/***
	 * Parse the arguments for this fragment; subclasses may override.
	 */
	protected void parseArguments(Bundle bundle, Context context) {
		
		if (bundle != null) {
			//We need to check whether or not your app has passed in data for this activity to know about and include.
			if (bundle.containsKey("itemDataBundle")) {
				//If we've found an itemDataBundle, we turn it back into a parcelable and set the variable.
				itemData = bundle.getParcelable("itemDataBundle");
			}
			
			// Only the key's presence matters; its value is ignored, and the flag is never cleared
			// here.
			if (bundle.containsKey("lightBox")) {
				isLightBox = true;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	    	
    	// Does nothing while a load is done or in flight. A built template takes precedence over
    	// the URL, and with neither set nothing happens.
    	if (!isLoaded && !isRefreshing) {
        	//If we have already downloaded and created a template object.
    		if (activeTemplate != null) {
    			//We have a built activeTemplate, so we can load that.
    			loadTemplate();
    		}
    		else if (templateUrl != null) {
        		//If we have a templateUrl to follow, we download a template from it.
        		downloadTemplateJson();
        	}
    		
    	}
	}
	
	/**
	 * Does nothing unless the fragment is attached and activeTemplate is set. If the ViewMaker
	 * throws, the catch leaves isLoaded false and clears isRefreshing, so a later load or download
	 * can try again.
	 */
	public void loadTemplate() {			
		try {
			if (isAdded()) {
				if (activeTemplate != null) {
					isLoaded = false;
					isRefreshing = true;
									
					orientation = getActivity().getResources().getConfiguration().orientation;
					
					viewMaker.screenWidth = screenWidth;
					viewMaker.screenHeight = screenHeight;
                    viewMaker.landscapeWidth = landscapeWidth;
                    viewMaker.landscapeHeight = landscapeHeight;
					viewMaker.isLightBox = this.isLightBox;
					viewMaker.orientation = orientation;
					// Landscape and undefined orientations both count as not portrait.
					viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
					viewMaker.setScreenDensity(StaticUtils.getScreenDensityScale(getActivity()));

					viewMaker.template = activeTemplate;
					viewMaker.viewConfigurations = activeTemplate.viewConfigurations;
                    if (itemData != null) {
                        // Keyed by the template's root identifier; this replaces any earlier entry
                        // under that key.
                        viewMaker.feedContent.put(activeTemplate.rootIdentifier, itemData);
                    }

                    viewMaker.loadTemplate(true);						

					isLoaded = true;
					isRefreshing = false;				
				}
			}
		}
		catch (Exception ex) {
			isRefreshing = false;
			ex.printStackTrace();
		}
		
	}

	/**
	 * Starts only when attached, not loaded and not already refreshing. isRefreshing is set before
	 * the async call and is cleared by loadTemplate or errored(). On an empty result it stays true,
	 * and later calls only show the toast.
	 */
	public void downloadTemplateJson() {
		
		try {
			if (isAdded()) {
				if (!isLoaded) {
					if (!isRefreshing) {
						
						isRefreshing = true;
						
						TemplateDownloader templateDownloader = new TemplateDownloader();
						templateDownloader.context = getActivity();
						templateDownloader.appId = templateDownloader.context.getString(R.string.config_appId);
						templateDownloader.platformId = application.getTemplateApplicationPlatform();
						templateDownloader.accountId = application.getAccountId();
						templateDownloader.packageName = application.getPackageName();						
						// Sizes are sent as strings, and the same values go into both field-name
						// pairs.
						templateDownloader.width = Integer.toString(screenWidth);
						templateDownloader.height = Integer.toString(screenHeight);
						templateDownloader.screenWidth = templateDownloader.width;
						templateDownloader.screenHeight = templateDownloader.height;


                        templateDownloader.landscapeWidth = Integer.toString(landscapeWidth);
                        templateDownloader.landscapeHeight = Integer.toString(landscapeHeight);
                        templateDownloader.widthLandscape = templateDownloader.landscapeWidth;
                        templateDownloader.heightLandscape = templateDownloader.landscapeHeight;

						
						templateDownloader.templatesListener = new Listeners.TemplatesListener() {
							@Override
							public void templatesLoaded(HashMap<String, Template> templates) {
								try {
									if (templates != null && templates.size() > 0) {									
										
										// Only the first entry is used. HashMap order is
										// unspecified, so with several templates the choice is not
										// defined.
										Map.Entry<String, Template> mapEntry = templates.entrySet().iterator().next();
										activeTemplate = mapEntry.getValue();
										application.cachedTemplates.put(mapEntry.getKey(), activeTemplate);
										
										loadTemplate();										
									}
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								
							}
							
							@Override
							public void errored() {
								// Nothing loaded: a later reload may try again.
								isRefreshing = false;
							}
						};
						
						ArrayList<Object> templateUrls = new ArrayList<Object>();
						templateUrls.add(templateUrl);
						templateUrls.trimToSize();
						templateDownloader.downloadTemplates(templateUrls);
					}
					else {
						//Already refreshing, let the user know.
						Toast.makeText(getActivity(), "Already refreshing...", Toast.LENGTH_SHORT).show();
					}
				}
								
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * Gives the maker the fragment's own sizes as loadTemplate does, so each orientation gets the
	 * sizes its host set for it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			orientation = newConfig.orientation;
			
			viewMaker.screenHeight = screenHeight;
			viewMaker.screenWidth = screenWidth;

            viewMaker.landscapeWidth = landscapeWidth;
            viewMaker.landscapeHeight = landscapeHeight;

			viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
			viewMaker.orientation = orientation;

			viewMaker.isFromRotation = getResources().getBoolean(R.bool.buildFlag_templates_forceTemplateUpdateOnRotation);
			viewMaker.eventMinion.doRotation();

			// Posted to the root view, so the rebuild runs after this callback returns. Exceptions
			// inside it are not caught by this try.
			rootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewMaker.isReady = false;
					viewMaker.loadTemplate(false);
				}
			}, 10);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Only these result and request codes are forwarded. Others stop here.
		if (resultCode == 777 || requestCode == 12345 || resultCode == 785) {
			//Results the view maker handles are passed on to it.
			viewMaker.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroyView() {
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// viewMaker is null when the view was never created.
		if (viewMaker != null) {
			viewMaker.destroy();
		}
		super.onDestroy();
	}
}
