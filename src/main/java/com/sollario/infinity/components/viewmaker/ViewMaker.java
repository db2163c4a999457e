package com.sollario.infinity.components.viewmaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.FeedMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners.GetPageLinksListener;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes the Android views of a template. The view of template.rootIdentifier is the root; every
 * other configuration of viewConfigurations is placed in it, in the order of the identifiers.
 * A container's childTemplates are its own children, while a collection's childTemplates make
 * its items. Each view is placed at its LayoutConfiguration (portrait or landscape, in dp times
 * screenDensity) and tagged with its identifier; the views of an item get the suffix "_N" of the
 * item's number, and their configurations are kept in uniqueConfigurations.
 */
public class ViewMaker {
	protected static final String PROGRESS_VIEW_TAG = "InfinityProgressView";

	public BasicFragment fragment;
	public ViewGroup rootView; //The views are added to this
	public View generatedView; //The view of the template's root

	public Template template;
	public HashMap<String, ViewConfiguration> viewConfigurations = new HashMap<>();
	public HashMap<String, ViewConfiguration> uniqueConfigurations = new HashMap<>(); //Tag of an item's view -> configuration
	public HashMap<String, String> chosenStates = new HashMap<>(); //View tag -> state name
	public HashMap<String, FeedContent> feedContent = new HashMap<>(); //View tag -> item data

	public int orientation;
	public boolean isPortrait = true;
	public int screenWidth;
	public int screenHeight;
	public int landscapeWidth;
	public int landscapeHeight;
	public boolean isLightBox;
	public boolean isFromRotation;
	public boolean isReady; //True once the views are made
	public double zoom = 1;
	public float screenDensity = 1;

	//Tags of the login fields
	public String usernameField;
	public String passwordField;

	public StateMinion stateMinion;
	public EventMinion eventMinion;
	public DownloadMinion downloadMinion;
	public FeedMinion feedMinion;

	public Listeners.RemakeListener remakeListener;
	public Listeners.ReadyListener readyListener;

	protected ProgressDialog progressDialog;
	protected int itemCount; //Numbers the items made from child templates
	protected ArrayList<String> pendingFeeds = new ArrayList<>(); //Tags of views whose feeds start next

	public ViewMaker(BasicFragment fragment, ViewGroup rootView) {
		this.fragment = fragment;
		this.rootView = rootView;
		stateMinion = new StateMinion(this);
		eventMinion = new EventMinion(this);
		downloadMinion = new DownloadMinion(this);
		feedMinion = new FeedMinion();
		feedMinion.viewMaker = this;
	}

	public void setScreenDensity(float screenDensity) {
		this.screenDensity = screenDensity;
	}

	/**
	 * Makes the template's views again and puts them in rootView. A new template (true) starts
	 * with no chosen states; a remake (false) keeps the states that events chose.
	 */
	public void loadTemplate(boolean isNewTemplate) {
		try {
			if (isNewTemplate) {
				chosenStates.clear();
			}
			View root = makeTemplateViews();
			if (root == null)
				return;
			if (isLightBox) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
				params.gravity = Gravity.CENTER;
				params.leftMargin = 0;
				params.topMargin = 0;
			}
			rootView.addView(root);
			viewsMade(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes the views of a reader page's template without adding them anywhere: the ready
	 * listener places them over the page. The template has the page's size, so each view whose
	 * tap is an "openURL" action becomes a link on the page with the action's url, at the view's
	 * place from the root's top left; that view leaves the tap to the page's link.
	 */
	public void loadTemplateVerticalFrag(GetPageLinksListener linksListener) {
		try {
			View root = makeTemplateViews();
			if (root == null)
				return;
			ViewGroup.LayoutParams params = root.getLayoutParams();
			root.setLayoutParams(new RelativeLayout.LayoutParams(params.width, params.height));
			ArrayList<PS_Link> links = new ArrayList<>();
			if (root instanceof ViewGroup) {
				addLinks((ViewGroup) root, 0, 0, links);
			}
			viewsMade(root);
			if (linksListener != null) {
				linksListener.gotLinkObjects(links);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//The links of the views in parent, whose top left is at x, y of the page
	protected void addLinks(ViewGroup parent, int x, int y, ArrayList<PS_Link> links) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			ViewConfiguration viewConfiguration = viewConfigurations.get(view.getTag());
			LayoutConfiguration layout = viewConfiguration != null ? getLayout(viewConfiguration) : null;
			if (layout == null || layout.position == null)
				continue;
			ArrayList<Event> taps = viewConfiguration.events != null ? viewConfiguration.events.get("tap") : null;
			if (taps != null) {
				for (Event event : taps) {
					if ("openURL".equals(event.actionType) && event.params != null && event.params.get("url") != null) {
						PS_Link link = new PS_Link();
						link.x = x + layout.position.x;
						link.y = y + layout.position.y;
						link.width = layout.position.width;
						link.height = layout.position.height;
						link.url = event.params.get("url");
						links.add(link);
						view.setClickable(false);
					}
				}
			}
			if (view instanceof ViewGroup) {
				addLinks((ViewGroup) view, x + layout.position.x, y + layout.position.y, links);
			}
		}
	}

	protected View makeTemplateViews() {
		if (template == null || viewConfigurations == null)
			return null;
		ViewConfiguration rootConfiguration = viewConfigurations.get(template.rootIdentifier);
		if (rootConfiguration == null)
			return null;

		removeViews();
		View root = makeView(rootConfiguration, feedContent.get(template.rootIdentifier), "");
		if (root instanceof ViewGroup) {
			HashSet<String> nested = new HashSet<>();
			collectChildIdentifiers(viewConfigurations.values(), nested);
			for (ViewConfiguration viewConfiguration : new TreeMap<>(viewConfigurations).values()) {
				if (viewConfiguration != rootConfiguration && !nested.contains(viewConfiguration.identifier)) {
					((ViewGroup) root).addView(makeView(viewConfiguration, feedContent.get(template.rootIdentifier), ""));
				}
			}
		}
		return root;
	}

	protected void viewsMade(View root) {
		generatedView = root;
		isReady = true;
		startPendingFeeds();
		if (readyListener != null) {
			readyListener.viewsGenerated(root);
		}
	}

	//Identifiers of the configurations that are children of others
	protected void collectChildIdentifiers(Iterable<ViewConfiguration> configurations, HashSet<String> identifiers) {
		for (ViewConfiguration viewConfiguration : configurations) {
			if (viewConfiguration.childTemplates != null) {
				for (ViewConfiguration child : viewConfiguration.childTemplates.values()) {
					identifiers.add(child.identifier);
				}
				collectChildIdentifiers(viewConfiguration.childTemplates.values(), identifiers);
			}
		}
	}

	//Takes the last views out and forgets what belonged to them
	protected void removeViews() {
		if (generatedView != null) {
			ViewParent parent = generatedView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(generatedView);
			}
			generatedView = null;
		}
		removeProgressView();
		isReady = false;
		itemCount = 0;
		pendingFeeds.clear();
		for (String viewTag : uniqueConfigurations.keySet()) {
			feedContent.remove(viewTag);
		}
		uniqueConfigurations.clear();
		downloadMinion.downloadViewMap.clear();
		downloadMinion.progressViewMap.clear();
	}

	/**
	 * Makes a view and its children for the configuration, with the item data and the tag suffix
	 * ("" outside items).
	 */
	protected View makeView(ViewConfiguration viewConfiguration, FeedContent content, String suffix) {
		Context context = rootView.getContext();
		String viewTag = viewConfiguration.identifier + suffix;
		String type = viewConfiguration.type != null ? viewConfiguration.type : "container";

		View view;
		if (viewConfiguration.identifier.equals(fragment.application != null ? fragment.application.readerComponentId : null)) {
			view = new ReaderView(context);
		} else {
			switch (type) {
				case "label":
				case "text":
					view = new TextView(context);
					break;
				case "image":
					ImageView imageView = new ImageView(context);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view = imageView;
					break;
				case "button":
					view = new Button(context);
					break;
				case "progress":
					ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
					progressBar.setMax(100);
					view = progressBar;
					break;
				case "usernameField":
					view = new EditText(context);
					usernameField = viewTag;
					break;
				case "passwordField":
					EditText passwordText = new EditText(context);
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					view = passwordText;
					passwordField = viewTag;
					break;
				case "PSLCollectionView":
					view = new InfinityRecyclerView(context);
					break;
				case "PSLPuzzleView":
					view = new PuzzleView(context);
					break;
				case "PSLInboxView":
					view = new InboxImageView(context);
					break;
				default:
					FrameLayout container = new FrameLayout(context);
					if (viewConfiguration.childTemplates != null) {
						for (ViewConfiguration child : new TreeMap<>(viewConfiguration.childTemplates).values()) {
							container.addView(makeView(child, content, suffix));
						}
					}
					view = container;
			}
		}

		view.setTag(viewTag);
		view.setLayoutParams(makeLayoutParams(viewConfiguration));
		if (suffix.length() > 0) {
			uniqueConfigurations.put(viewTag, viewConfiguration);
		}
		if (content != null) {
			feedContent.put(viewTag, content);
		}

		registerDownloads(viewConfiguration, viewTag, content);
		String stateName = chosenStates.get(viewTag);
		if (stateName == null) {
			stateName = fragment.application != null ? fragment.application.defaultState : "default";
		}
		stateMinion.applyState(view, StateMinion.getChosenState(viewConfiguration, stateName, isPortrait), content);

		if (viewConfiguration.events != null && viewConfiguration.events.containsKey("tap")) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventMinion.doEvents(v, "tap");
				}
			});
		}
		if (viewConfiguration.feedUrl != null) {
			pendingFeeds.add(viewTag);
		}
		return view;
	}

	//The layout of the orientation, else the other one
	protected LayoutConfiguration getLayout(ViewConfiguration viewConfiguration) {
		LayoutConfiguration layout = isPortrait ? viewConfiguration.portraitConfiguration : viewConfiguration.landscapeConfiguration;
		return layout != null ? layout : isPortrait ? viewConfiguration.landscapeConfiguration : viewConfiguration.portraitConfiguration;
	}

	protected FrameLayout.LayoutParams makeLayoutParams(ViewConfiguration viewConfiguration) {
		LayoutConfiguration layout = getLayout(viewConfiguration);
		if (layout == null || layout.position == null) {
			return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (layout.position.width * screenDensity), (int) (layout.position.height * screenDensity));
		params.leftMargin = (int) (layout.position.x * screenDensity);
		params.topMargin = (int) (layout.position.y * screenDensity);
		return params;
	}

	/**
	 * A view with a "download" event follows its edition's downloads, and a view with
	 * "progressUpdate" events shows its progress. Either starts in the "downloaded" or
	 * "downloading" state when its edition is in it, else in the default state.
	 */
	protected void registerDownloads(ViewConfiguration viewConfiguration, String viewTag, FeedContent content) {
		if (viewConfiguration.events == null)
			return;
		for (Map.Entry<String, ArrayList<Event>> entry : viewConfiguration.events.entrySet()) {
			for (Event event : entry.getValue()) {
				String guid = event.params != null ? StateMinion.bind(event.params.get("downloadIdentifier"), content) : null;
				if (guid == null || guid.length() == 0)
					continue;
				HashMap<String, ArrayList<String>> map;
				if ("download".equals(event.actionType)) {
					map = downloadMinion.downloadViewMap;
				} else if (entry.getKey().equals("progressUpdate")) {
					map = downloadMinion.progressViewMap;
				} else {
					continue;
				}
				ArrayList<String> tags = map.get(guid);
				if (tags == null) {
					tags = new ArrayList<>();
					map.put(guid, tags);
				}
				if (!tags.contains(viewTag)) {
					tags.add(viewTag);
				}
				if (downloadMinion.isDownloadedTarget(guid)) {
					chosenStates.put(viewTag, "downloaded");
				} else if (downloadMinion.isDownloadingTarget(guid)) {
					chosenStates.put(viewTag, "downloading");
				} else {
					chosenStates.remove(viewTag);
				}
			}
		}
	}

	protected void startPendingFeeds() {
		ArrayList<String> viewTags = new ArrayList<>(pendingFeeds);
		pendingFeeds.clear();
		//Online every feed download ends in displayFeedContent or removeProgressView
		boolean online = fragment.application != null && fragment.application.isNetworkAvailable();
		if (viewTags.size() > 0 && online && findView(PROGRESS_VIEW_TAG) == null) {
			ProgressBar progressView = new ProgressBar(rootView.getContext());
			progressView.setTag(PROGRESS_VIEW_TAG);
			rootView.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		for (String viewTag : viewTags) {
			ViewConfiguration viewConfiguration = getConfiguration(viewTag);
			String stateName = chosenStates.get(viewTag) != null ? chosenStates.get(viewTag) : "default";
			State state = StateMinion.getChosenState(viewConfiguration, stateName, isPortrait);
			feedMinion.downloadFeed(StateMinion.bind(viewConfiguration.feedUrl, getContent(viewTag)), viewTag, viewConfiguration, state);
		}
	}

	/**
	 * Shows a feed's items in the view with the tag: a collection makes an item view for each, any
	 * other view takes the first item's values.
	 */
	public void displayFeedContent(ArrayList<FeedContent> items, ViewConfiguration viewConfiguration, String viewTag, State chosenState, View targetView) {
		try {
			removeProgressView();
			View view = targetView != null ? targetView : findView(viewTag);
			if (view instanceof InfinityRecyclerView) {
				((InfinityRecyclerView) view).setItems(this, viewConfiguration, items);
			} else if (view != null && items.size() > 0) {
				feedContent.put(viewTag, items.get(0));
				stateMinion.applyState(view, chosenState, items.get(0));
			}
			startPendingFeeds();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes the views of one item of a collection, tagged with the item's number.
	 */
	public View createItemView(ViewConfiguration itemConfiguration, FeedContent content) {
		itemCount++;
		return makeView(itemConfiguration, content, "_" + itemCount);
	}

	/**
	 * Takes away the spinner shown while feeds download.
	 */
	public void removeProgressView() {
		View progressView = rootView.findViewWithTag(PROGRESS_VIEW_TAG);
		if (progressView != null) {
			rootView.removeView(progressView);
		}
	}

	public void showProgressDialog(boolean show, String title, String message) {
		try {
			if (show) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(fragment.getActivity());
					progressDialog.setCancelable(false);
				}
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.show();
			} else if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows or hides the views of root around the component with the tag (the reader's menus).
	 */
	public void toggleVisibility(String componentTag, View root) {
		if (!(root instanceof ViewGroup))
			return;
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.findViewWithTag(componentTag) == null) {
				child.setVisibility(child.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void processOnResume() {
		downloadMinion.setListener();
		if (fragment.application != null) {
			fragment.application.notifyInboxUpdate();
		}
	}

	/**
	 * A screen opened by an event has answered: the waiting event goes on, and the views are
	 * made again, as logging in or buying may change them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		eventMinion.popEventBubble();
		isReady = false;
		loadTemplate(false);
	}

	public void destroy() {
		showProgressDialog(false, null, null);
		eventMinion.destroy();
		downloadMinion.destroy();
		readyListener = null;
	}

	/**
	 * The view with the tag among the made views, else in rootView.
	 */
	public View findView(String viewTag) {
		View view = generatedView != null ? generatedView.findViewWithTag(viewTag) : null;
		return view != null ? view : rootView.findViewWithTag(viewTag);
	}

	/**
	 * The configuration of the view with the tag; an item's view "name_N" falls back to "name".
	 */
	public ViewConfiguration getConfiguration(String viewTag) {
		ViewConfiguration viewConfiguration = viewConfigurations != null ? viewConfigurations.get(viewTag) : null;
		if (viewConfiguration == null) {
			viewConfiguration = uniqueConfigurations.get(viewTag);
		}
		if (viewConfiguration == null && viewConfigurations != null && viewTag.contains("_")) {
			viewConfiguration = viewConfigurations.get(viewTag.substring(0, viewTag.indexOf("_")));
		}
		return viewConfiguration;
	}

	/**
	 * The item data of the view with the tag, else the screen's.
	 */
	public FeedContent getContent(String viewTag) {
		FeedContent content = feedContent.get(viewTag);
		if (content == null && template != null) {
			content = feedContent.get(template.rootIdentifier);
		}
		return content;
	}
}
