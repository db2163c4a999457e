/*
 * Every operation reads the whole list from the file, changes it in memory and writes it back
 * entire. The public methods that change or count pushes are synchronized on the class, so these
 * read-modify-write cycles do not interleave within the process. Stored pushes are matched to the
 * caller's objects by isSame, not by identity, because each read deserializes fresh copies.
 * writePushFile is the only writer and the only place that tells the application about a change.
 */
package com.sollario.infinity.utils;

import android.content.Context;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.location.models.InfinityGeoPush;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The store of received pushes: a serialized ArrayList of InfinityGeoPush in the app's file
 * "pushes.bodge", newest first. Every change tells the application to update its inbox badges.
 */
public class PushSaveLoad {
	static final String PUSH_FILE = "pushes.bodge";

	/** Every stored push, newest first; an empty list when none is stored or the file is unreadable. */
	public static synchronized ArrayList<InfinityGeoPush> readPushFile(Context context) {
		return readList(context.getFileStreamPath(PUSH_FILE));
	}

	/** The pushes serialized in the file; an empty list when there is none or it is unreadable. */
	@SuppressWarnings("unchecked")
	public static ArrayList<InfinityGeoPush> readList(File file) {
		// A missing file gives an empty list silently; a file that cannot be deserialized gives
		// one after a stack trace.
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (ArrayList<InfinityGeoPush>) in.readObject();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return new ArrayList<InfinityGeoPush>();
	}

	/** Stores a newly received push first in the list. */
	public static synchronized void savePush(Context context, InfinityGeoPush push) throws IOException {
		ArrayList<InfinityGeoPush> pushes = readPushFile(context);
		// Inserting at index 0 keeps the list newest first.
		pushes.add(0, push);
		writePushFile(context, pushes);
	}

	/** Marks the push read, in the given object and in the store. */
	public static synchronized void readPush(Context context, InfinityGeoPush push) {
		// The caller's object is marked even if no stored push matches or the write fails.
		push.mRead = true;
		ArrayList<InfinityGeoPush> pushes = readPushFile(context);
		for (InfinityGeoPush stored : pushes) {
			// Every stored match is marked, so duplicate copies of one push all become read.
			if (isSame(stored, push)) {
				stored.mRead = true;
			}
		}
		try {
			// A failed write here is only logged, whereas savePush and deleteEntries throw it.
			writePushFile(context, pushes);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Removes from the store the pushes at the given positions of list. */
	public static synchronized void deleteEntries(Context context, ArrayList<InfinityGeoPush> list, ArrayList<Integer> indexes) throws IOException {
		ArrayList<InfinityGeoPush> pushes = readPushFile(context);
		// Indexes refer to list, which may differ from the store's current order; each chosen push
		// is found by isSame and only its first match is removed. Indexes [0, 2] remove those two
		// pushes wherever they stand in the store.
		for (int index : indexes) {
			InfinityGeoPush push = list.get(index);
			for (int i = 0; i < pushes.size(); i++) {
				if (isSame(pushes.get(i), push)) {
					pushes.remove(i);
					break;
				}
			}
		}
		writePushFile(context, pushes);
	}

	/** {number of pushes in the inbox, number of those unread}; the inbox holds the pushes with rich content. */
	public static synchronized int[] getInboxCount(Context context) {
		int[] count = new int[2];
		for (InfinityGeoPush push : readPushFile(context)) {
			// Only pushes with rich content count, so count[1] never exceeds count[0].
			if (push.mRichContent != null) {
				count[0]++;
				if (!push.mRead) {
					count[1]++;
				}
			}
		}
		return count;
	}

	private static boolean isSame(InfinityGeoPush a, InfinityGeoPush b) {
		// Two pushes without ids are told apart only by received time.
		return a.mReceived == b.mReceived && (a.mId == null ? b.mId == null : a.mId.equals(b.mId));
	}

	private static void writePushFile(Context context, ArrayList<InfinityGeoPush> pushes) throws IOException {
		// The file is overwritten whole, and the stream is closed before the application is told.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(PUSH_FILE)))) {
			out.writeObject(pushes);
		}
		InfinityApplication application = InfinityApplication.getInstance();
		// Without an application instance the badges are not updated, but the write still stands.
		if (application != null) {
			application.notifyInboxUpdate();
		}
	}
}
