/*
 * Resolves a view's state by name and orientation, with fallbacks, and writes the state's bindings
 * onto the view after filling placeholders from item data. ViewMaker calls applyState while making
 * views and showing feeds; updateView and updateProgressForView change views that are already
 * shown, finding them by tag through ViewMaker.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chooses and applies the named states of views. A state's bindings set the look of its view:
 * "text", "imageUrl", "backgroundColor", "textColor", "fontSize" (sp), "opacity" (0 to 1, of the
 * background colour) and "hidden" ("true" hides the view). A %key% in a value is replaced by that
 * key of the view's item data.
 */
public class StateMinion {

	/**
	 * A key is text between two percent signs with no space or percent sign inside, so "10% and
	 * 20%" holds no placeholder.
	 */
	protected static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

	public ViewMaker viewMaker;

	public StateMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
	}

	/**
	 * The state with that name for the orientation, else the other orientation's, else the
	 * "default" state; null when there is none.
	 */
	public static State getChosenState(ViewConfiguration viewConfiguration, String stateName, boolean isPortrait) {
		if (viewConfiguration == null || stateName == null)
			return null;
		// For "open" in portrait: portrait's "open", then landscape's "open", then the same two
		// lookups for "default".
		LayoutConfiguration first = isPortrait ? viewConfiguration.portraitConfiguration : viewConfiguration.landscapeConfiguration;
		LayoutConfiguration second = isPortrait ? viewConfiguration.landscapeConfiguration : viewConfiguration.portraitConfiguration;
		State state = null;
		if (first != null && first.states != null)
			state = first.states.get(stateName);
		if (state == null && second != null && second.states != null)
			state = second.states.get(stateName);
		// The recursion stops after one step, because the name is then "default".
		if (state == null && !stateName.equals("default"))
			return getChosenState(viewConfiguration, "default", isPortrait);
		return state;
	}

	/**
	 * The raw value of a binding of the state, or "" when it has none.
	 */
	public static String getNamedBinding(String name, State state) {
		if (state != null && state.bindings != null) {
			String value = state.bindings.get(name);
			if (value != null)
				return value;
		}
		// Returning "" lets callers test the length instead of null; an empty binding leaves that
		// property of the view alone.
		return "";
	}

	/**
	 * Replaces each %key% in value with the item's value for key ("" without one).
	 */
	public static String bind(String value, FeedContent content) {
		if (value == null)
			return null;
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// "Issue %number%" with number 12 in the item gives "Issue 12"; without item data it
			// gives "Issue ".
			String replacement = content != null ? content.get(matcher.group(1)) : "";
			// quoteReplacement keeps any $ or \ in the value from being read as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Puts the view with that tag into the named state and remembers the choice.
	 */
	public void updateView(String viewTag, String stateName) {
		try {
			// Stored before the view is looked up, so a remake uses the choice even when the view
			// is not shown now.
			viewMaker.chosenStates.put(viewTag, stateName);
			View view = viewMaker.findView(viewTag);
			State state = getChosenState(viewMaker.getConfiguration(viewTag), stateName, viewMaker.isPortrait);
			applyState(view, state, viewMaker.getContent(viewTag));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a download's progress (0 to 100) on a progress bar, or as "N%" on a text view.
	 */
	public void updateProgressForView(String viewTag, int progress) {
		View view = viewMaker.findView(viewTag);
		// Other view types ignore the progress.
		if (view instanceof ProgressBar) {
			((ProgressBar) view).setProgress(progress);
		} else if (view instanceof TextView) {
			((TextView) view).setText(progress + "%");
		}
	}

	public void applyState(View view, State state, FeedContent content) {
		// Nothing happens when the tag matched no view or no state was found.
		if (view == null || state == null)
			return;
		try {
			String text = getNamedBinding("text", state);
			if (text.length() > 0 && view instanceof TextView)
				((TextView) view).setText(bind(text, content));

			String textColor = getNamedBinding("textColor", state);
			if (textColor.length() > 0 && view instanceof TextView)
				((TextView) view).setTextColor(Color.parseColor(bind(textColor, content)));

			String fontSize = getNamedBinding("fontSize", state);
			if (fontSize.length() > 0 && view instanceof TextView)
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(bind(fontSize, content)));

			// Bound before the check; an empty binding fails isValidUrl, so the image stays as it
			// is.
			String imageUrl = bind(getNamedBinding("imageUrl", state), content);
			if (view instanceof ImageView && URLUtil.isValidUrl(imageUrl)) {
				ImageLoader imageLoader = RequestQueueSingleton.getInstance().getImageLoader();
				if (imageLoader != null)
					imageLoader.get(imageUrl, ImageLoader.getImageListener((ImageView) view, 0, 0));
			}

			String backgroundColor = getNamedBinding("backgroundColor", state);
			// Set before opacity, whose alpha applies only to a ColorDrawable background, such as
			// the one this makes.
			if (backgroundColor.length() > 0)
				view.setBackgroundColor(Color.parseColor(bind(backgroundColor, content)));

			String opacity = getNamedBinding("opacity", state);
			if (opacity.length() > 0 && view.getBackground() instanceof ColorDrawable)
				view.getBackground().setAlpha((int) (255 * Float.parseFloat(bind(opacity, content))));

			String hidden = getNamedBinding("hidden", state);
			if (hidden.length() > 0)
				view.setVisibility(bind(hidden, content).equalsIgnoreCase("true") ? View.GONE : View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
