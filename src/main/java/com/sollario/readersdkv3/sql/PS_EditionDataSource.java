/*
 * Keeps one row per edition guid in a SQLite table and maps rows to PS_EditionModel. createEdition
 * writes or replaces a row as queued with zero progress. setDownloadState, setDownloadProgress and
 * notifyDownloadFinished then each change one column through update, and getEdition and
 * getEditions read rows back through read. Every database call is synchronized on the instance,
 * and the helper opens the database on the first get*Database call.
 */
package com.sollario.readersdkv3.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;

/**
 * The editions kept on the device, with their download state, in SQLite.
 */
public class PS_EditionDataSource {
	protected static final String DATABASE = "editions.db";
	protected static final String TABLE = "editions";

	protected final SQLiteOpenHelper helper;

	public PS_EditionDataSource(Context context) {
		// The schema is at version 1 and onUpgrade is empty, so the table from onCreate is the
		// only schema a device ever gets.
		helper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// guid is the primary key, so there is at most one row per edition;
				// createEdition's CONFLICT_REPLACE depends on this.
				db.execSQL("CREATE TABLE " + TABLE + " (guid TEXT PRIMARY KEY, pub_guid TEXT, pub_name TEXT, name TEXT,"
						+ " date TEXT, last_modified TEXT, page_count INTEGER, download_state INTEGER, download_progress INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The stored edition, or null when there is none. */
	public synchronized PS_EditionModel getEdition(String guid) {
		Cursor c = helper.getReadableDatabase().query(TABLE, null, "guid = ?", new String[]{guid}, null, null, null);
		try {
			// At most one row can match the primary key, so only the first is read.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			// Closed in finally so a failing read still releases the cursor.
			c.close();
		}
	}

	/** Every stored edition. */
	public synchronized ArrayList<PS_EditionModel> getEditions() {
		ArrayList<PS_EditionModel> editions = new ArrayList<PS_EditionModel>();
		Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
		try {
			while (c.moveToNext())
				editions.add(read(c));
		} finally {
			c.close();
		}
		return editions;
	}

	/** Stores the edition as queued for download, replacing any record of it. */
	public void createEdition(String guid, String pubGuid, int pageCount, String name, String date, String pubName) {
		// A null lastModified is stored as SQL NULL and read back as null.
		createEdition(guid, pubGuid, pageCount, name, date, pubName, null);
	}

	public synchronized void createEdition(String guid, String pubGuid, int pageCount, String name, String date, String pubName,
			String lastModified) {
		ContentValues values = new ContentValues();
		values.put("guid", guid);
		values.put("pub_guid", pubGuid);
		values.put("pub_name", pubName);
		values.put("name", name);
		values.put("date", date);
		values.put("last_modified", lastModified);
		values.put("page_count", pageCount);
		values.put("download_state", PS_EditionModel.STATE_QUEUED);
		values.put("download_progress", 0);
		// CONFLICT_REPLACE drops an existing row with the same guid and inserts this one, so
		// re-creating an edition resets its state to STATE_QUEUED and its progress to 0.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setDownloadProgress(String guid, int progress) {
		update(guid, "download_progress", progress);
	}

	public void setDownloadState(String guid, int state) {
		update(guid, "download_state", state);
	}

	/** Marks the edition downloaded. */
	public void notifyDownloadFinished(String guid) {
		// Only the state changes; download_progress keeps its last value.
		update(guid, "download_state", PS_EditionModel.STATE_DOWNLOADED);
	}

	public synchronized void deleteEdition(String guid) {
		helper.getWritableDatabase().delete(TABLE, "guid = ?", new String[]{guid});
	}

	public synchronized void close() {
		helper.close();
	}

	/**
	 * Sets one integer column of the row with this guid; when no row matches nothing is inserted,
	 * so calls before createEdition change nothing.
	 */
	protected synchronized void update(String guid, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		helper.getWritableDatabase().update(TABLE, values, "guid = ?", new String[]{guid});
	}

	/**
	 * Columns are looked up by name, so the cursor must hold all columns, as the null projections
	 * above give; a missing one throws IllegalArgumentException. download_progress is not read, as
	 * the model has no field for it.
	 */
	protected static PS_EditionModel read(Cursor c) {
		PS_EditionModel edition = new PS_EditionModel();
		edition.guid = c.getString(c.getColumnIndexOrThrow("guid"));
		edition.pubGuid = c.getString(c.getColumnIndexOrThrow("pub_guid"));
		edition.pubName = c.getString(c.getColumnIndexOrThrow("pub_name"));
		edition.name = c.getString(c.getColumnIndexOrThrow("name"));
		edition.date = c.getString(c.getColumnIndexOrThrow("date"));
		edition.lastModified = c.getString(c.getColumnIndexOrThrow("last_modified"));
		edition.pageCount = c.getInt(c.getColumnIndexOrThrow("page_count"));
		edition.download_state = c.getInt(c.getColumnIndexOrThrow("download_state"));
		return edition;
	}
}
