/*
 * Holds plain fields and is Serializable with a fixed serialVersionUID, so saved pushes stay
 * readable while the fields remain compatible. mRichContent and the fence map hold Serializable
 * types, so a whole push can be serialized.
 */
package com.sollario.infinity.location.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A push: received from the push service or raised by a geofence. Pushes are stored by
 * PushSaveLoad; mRichPushId above 0 names rich content, kept in mRichContent once fetched.
 */
public class InfinityGeoPush implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mId;
	public String mMessage;
	public int mRichPushId;
	public PS_PushContent mRichContent;
	/** Fences keyed by "<fence id>_<transition type>"; null for a push that no fence raises. */
	public HashMap<String, SimpleGeofence> mFences;
	public long mReceived;
	public boolean mRead;
}
