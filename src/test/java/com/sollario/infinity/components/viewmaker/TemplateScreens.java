/*
 * Test helpers shared by the view-maker and feed tests. They build ViewConfiguration objects by
 * hand, attach tap events and collection templates, then wrap them under a "root" container in a
 * Template. The template is shown in a TemplateFragment committed synchronously to a Robolectric
 * activity. After that, tests look views up by tag on fragment.rootView and read label texts,
 * polling the main looper for content that arrives asynchronously.
 */
package com.sollario.infinity.components.viewmaker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.fragments.TemplateFragment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds templates as data objects and shows them in a TemplateFragment, for the tests.
 */
public class TemplateScreens {

	/**
	 * Every view gets a 300×200 portrait position; text, when given, is bound to "text" in the
	 * "default" state, while a null text leaves the states empty.
	 */
	public static ViewConfiguration view(String identifier, String type, String text) {
		ViewConfiguration view = new ViewConfiguration();
		view.identifier = identifier;
		view.type = type;
		view.portraitConfiguration = new LayoutConfiguration();
		view.portraitConfiguration.position = new LayoutConfiguration.Position();
		view.portraitConfiguration.position.width = 300;
		view.portraitConfiguration.position.height = 200;
		if (text != null) {
			State state = new State();
			state.bindings.put("text", text);
			view.portraitConfiguration.states.put("default", state);
		}
		return view;
	}

	public static ViewConfiguration onTap(ViewConfiguration view, String actionType, String... params) {
		Event event = new Event();
		event.actionType = actionType;
		// Params are read as key/value pairs, so "viewid", "popup-view" becomes one entry; an odd
		// count would throw on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			event.params.put(params[i], params[i + 1]);
		}
		ArrayList<Event> events = new ArrayList<Event>();
		events.add(event);
		// Putting under "tap" replaces any tap events the view already had with this single event.
		view.events.put("tap", events);
		return view;
	}

	/** A collection of the feed's items, each shown by a label bound to the item's "title". */
	public static ViewConfiguration collection(String identifier, String feedUrl, String dataRootPath) {
		// The cell's label binds "%title%", so each feed item shows its title field.
		ViewConfiguration collection = view(identifier, "PSLCollectionView", null);
		collection.feedUrl = feedUrl;
		collection.dataRootPath = dataRootPath;
		ViewConfiguration cell = view("cell", "container", null);
		ViewConfiguration title = view("title", "label", "%title%");
		cell.childTemplates.put(title.identifier, title);
		collection.childTemplates.put(cell.identifier, cell);
		return collection;
	}

	/**
	 * The root container is put in first, so any passed view whose identifier is "root" replaces
	 * it.
	 */
	public static TemplateFragment show(ViewConfiguration... views) {
		Template template = new Template();
		template.rootIdentifier = "root";
		template.viewConfigurations = new HashMap<String, ViewConfiguration>();
		template.viewConfigurations.put("root", view("root", "container", null));
		for (ViewConfiguration view : views) {
			template.viewConfigurations.put(view.identifier, view);
		}
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		TemplateFragment fragment = new TemplateFragment();
		fragment.activeTemplate = template;
		// commitNow builds the fragment's views before returning, so callers can look them up by
		// tag at once.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The texts of the labels inside the view with the tag, once there are some (10 s at most). */
	public static ArrayList<String> textsOnceShown(TemplateFragment fragment, String tag) throws InterruptedException {
		ArrayList<String> texts = new ArrayList<String>();
		// The loop ends as soon as any text has been collected, so the result reflects the first
		// pass that finds labels, not a settled screen.
		for (int i = 0; i < 400 && texts.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			// If no view has the tag yet, findViewWithTag gives null, which is neither a TextView
			// nor a ViewGroup, so nothing is added and polling goes on.
			collectTexts(fragment.rootView.findViewWithTag(tag), texts);
		}
		return texts;
	}

	/**
	 * Walks the tree depth-first in child order; Buttons count too, since they are TextViews.
	 */
	public static void collectTexts(View view, ArrayList<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
