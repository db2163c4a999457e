/*
 * Filled per publication by PurchasesDownloader.read and stored in a map keyed by publicationGuid.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.ArrayList;

/**
 * Access and popup settings of one publication.
 */
public class PurchaseOptions {
	public String publicationGuid;
	public boolean isFreeAccess;
	public boolean isLoggedIn;

	/**
	 * Starts empty and is never null, since read() appends to it directly.
	 */
	public ArrayList<String> editions = new ArrayList<String>(); //Edition guids the user may read
	public ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

	public String popupViewUrl;
	public String loggedInpopupviewurl;

}
