/*
 * Holds a publication id and an end date together as a serializable value; the constructor stores
 * both strings as given, with no parsing or checks.
 */
package com.sollario.subscriptionsdk.models;

import java.io.Serializable;

/**
 * A subscription granted by the login server: the publication it opens (or the all-access key)
 * and its end date as the server sent it (may be "").
 */
public class PS_SubscriptionPurchase implements Serializable {

	private static final long serialVersionUID = 1L;

	public String publicationGuid;
	public String endDate;

	public PS_SubscriptionPurchase(String pPublicationGuid, String pEndDate) {
		publicationGuid = pPublicationGuid;
		endDate = pEndDate;
	}
}
