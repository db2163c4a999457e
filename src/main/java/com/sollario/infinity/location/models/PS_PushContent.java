/*
 * Serializable with a fixed serialVersionUID because it is held in InfinityGeoPush.mRichContent
 * and is serialized with the push.
 */
package com.sollario.infinity.location.models;

import java.io.Serializable;

/**
 * The rich content of a push: type "image", "video" or any other for a web page, the content's
 * URL in value, and a caption.
 */
public class PS_PushContent implements Serializable {
	private static final long serialVersionUID = 1L;

	public String type;
	public String value;
	public String caption;
}
