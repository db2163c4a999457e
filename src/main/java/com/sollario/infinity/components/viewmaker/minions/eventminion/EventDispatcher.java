/*
 * Routes the tapped view's event to one of four handlers by matching its actionType string. All
 * four handlers are built once, around the same EventMinion, when the dispatcher is created.
 * Before routing, dispatch gives the event an empty params map if it has none, so the cases and
 * handlers can call params.get without a null check. Some cases call popEventBubble right after
 * their handler, as the default does; the others leave that to the handler. clear and destroy pass
 * straight through to all four handlers in the same order.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion;

import android.util.Log;
import android.view.View;

import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_App;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Download;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Reader;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_User;

import java.util.HashMap;

/**
 * Hands each event to the handler of its actionType. An unknown actionType is skipped.
 */
public class EventDispatcher {
	protected static final String TAG = "EventDispatcher";

	/**
	 * These fields are public so handlers can reach each other through mEventMinion.mDispatcher,
	 * as EventHandler_Reader does with mHandlerDownload.
	 */
	public EventHandler_App mHandlerApp;
	public EventHandler_Download mHandlerDownload;
	public EventHandler_User mHandlerUser;
	public EventHandler_Reader mHandlerReader;

	protected EventMinion mEventMinion;

	public EventDispatcher(EventMinion minion) {
		mEventMinion = minion;
		mHandlerApp = new EventHandler_App(minion);
		mHandlerDownload = new EventHandler_Download(minion);
		mHandlerUser = new EventHandler_User(minion);
		mHandlerReader = new EventHandler_Reader(minion);
	}

	public void dispatch(Event event, View view, FeedContent itemData) {
		try {
			// The tag is cast to String, so a tag of any other type throws here and the catch
			// below ends the dispatch with nothing done.
			String viewTag = (String) view.getTag();
			if (event.params == null)
				event.params = new HashMap<String, String>();
			// A null actionType becomes the empty string, because switching on a null String
			// throws; the empty string then falls to the default case.
			String actionType = event.actionType != null ? event.actionType : "";
			switch (actionType) {
				case "loadView":
					mHandlerReader.loadView(event, itemData);
					break;
				case "loadDigitalEdition":
					mHandlerReader.loadDigitalEdition(event, itemData);
					break;
				case "openReaderMenu":
					mHandlerReader.openReaderMenu(view);
					mEventMinion.popEventBubble();
					break;
				case "openPopupView":
					// StateMinion.bind fills any %key% placeholders in the url param from the item
					// data before the popup opens.
					mHandlerReader.openPopupView(StateMinion.bind(event.params.get("url"), itemData));
					mEventMinion.popEventBubble();
					break;
				case "download":
					mHandlerDownload.download(event, itemData);
					break;
				case "setProgress":
					// The target id gets the tapped view's position suffix, so the progress goes
					// to the view in the same generated item rather than to one shared id.
					mHandlerDownload.setProgress(event, itemData, positionedTarget(event.params.get("target"), viewTag));
					break;
				case "confirmDeleteEdition":
					mHandlerDownload.confirmDeleteEdition(StateMinion.bind(event.params.get("downloadIdentifier"), itemData));
					break;
				case "confirmClearCache":
					mHandlerApp.confirmClearCache();
					break;
				case "launchApp":
					mHandlerApp.launchApp();
					break;
				case "purchase":
					mHandlerUser.purchase(event, itemData, viewTag);
					break;
				case "restorePurchases":
					mHandlerUser.restorePurchases();
					break;
				case "login":
					mHandlerUser.login(event, itemData, view);
					break;
				case "logout":
					mHandlerUser.logout(event, itemData);
					break;
				case "openSubscriptions":
					mHandlerUser.openSubscriptions();
					break;
				case "launchOauth":
					mHandlerUser.launchOauth();
					break;
				// Unknown actions are logged and then end with popEventBubble, like the menu and
				// popup cases.
				default:
					Log.w(TAG, "Unknown actionType: " + actionType);
					mEventMinion.popEventBubble();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A target inside a generated item gets the item's position: "bar" from "button_3" is "bar_3".
	 */
	protected String positionedTarget(String target, String viewTag) {
		// Only the last underscore counts: tag "row_2_5" gives suffix "_5". A tag with no
		// underscore, or a null target or tag, returns the target unchanged.
		if (target != null && viewTag != null && viewTag.contains("_"))
			return target + viewTag.substring(viewTag.lastIndexOf("_"));
		return target;
	}

	public void clear() {
		mHandlerApp.clear();
		mHandlerDownload.clear();
		mHandlerUser.clear();
		mHandlerReader.clear();
	}

	public void destroy() {
		mHandlerApp.destroy();
		mHandlerDownload.destroy();
		mHandlerUser.destroy();
		mHandlerReader.destroy();
	}
}
