package com.telmerex.bleplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for file aliases.
 */
public final class AliasDatabase extends SQLiteOpenHelper {

	/**
	 * Creates an AliasDatabase object.
	 * 
	 * @param context
	 *            The context within which to work.
	 */
	AliasDatabase(Context context) {
		// Schema version 1. onUpgrade does nothing, so raising this number would leave the table
		// unchanged.
		super(context, "bleplugin.db", null, 1);
	}

	/**
	 * Delete alias
	 * @param filename UID of the file
	 */
	public final void deleteAlias(String filename) {
		// Removes every row with this filename; no match deletes nothing.
		SQLiteDatabase db = getWritableDatabase();
		db.delete("alias", "filename=?", new String[] { filename });
	}
	
	/**
	 * Creates the alias table.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE alias ("
				+ "id INTEGER PRIMARY KEY, "
				+ "filename TEXT, "
				+ "wcaid TEXT, "
				+ "qualifier INTEGER, "
				+ "created INTEGER"
				+ ")");
	}

	/**
	 * No upgrade steps.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Find the wcaid/qualifier alias by filename.
	 * @param filename The filename to search for.
	 * @return Returns the FileEntry instance in case of success, otherwise null.
	 */
	public final FileEntry findByFilename(String filename) {
		FileEntry fileEntry = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(
				"alias",
				new String[] {
						"wcaid",
						"qualifier"
				},
				"filename=?",
				new String[] {
						filename
				},
				null,
				null,
				null
		);
		// If several rows match, only the first is used. The walletCustomerAppId holds the wcaid and
		// the file type holds the qualifier.
		if (cursor.moveToFirst()) {
			fileEntry = new FileEntry();
			fileEntry.setFileId(filename);
			fileEntry.setWalletCustomerAppId(cursor.getString(0));
			fileEntry.setFileType(cursor.getInt(1));
		}
		cursor.close();
		return fileEntry;
	}

	/**
	 * Find the filename alias by walletCustomerAppId and qualifier.
	 * @param walletCustomerAppId The walletCustomerAppId to search for.
	 * @param qualifier The walletCustomerAppId qualifier.
	 * @return Returns the FileEntry instance in case of success, otherwise null.
	 */
	public final FileEntry findByWcaid(String walletCustomerAppId, int qualifier) {
		FileEntry fileEntry = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(
				"alias",
				new String[] {
						"filename"
				},
				"wcaid=? AND qualifier=?",
				new String[] {
					walletCustomerAppId,
					Integer.toString(qualifier)
				},
				null,
				null,
				null
		);
		if (cursor.moveToFirst()) {
			fileEntry = new FileEntry();
			fileEntry.setFileId(cursor.getString(0));
			fileEntry.setWalletCustomerAppId(walletCustomerAppId);
			fileEntry.setFileType(qualifier);
		}
		cursor.close();
		return fileEntry;
	}

	/**
	 * Save an alias in persistent storage.
	 * @param filename The filename.
	 * @param walletCustomerAppId The application identifier of the wallet.
	 * @param qualifier The application identifier qualifier.
	 */
	public final void saveAlias(String filename, String walletCustomerAppId, int qualifier) {
		// A (wcaid, qualifier) pair may map to only one filename. Saving the same filename with
		// its own pair again is allowed.
		FileEntry fileEntry = findByWcaid(walletCustomerAppId, qualifier);
		if ((fileEntry != null) && (!fileEntry.getFileId().equals(filename))) {
			throw new BleException(-103, "walletCustomerAppId + qualifier already exist with a different filename");
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("filename", filename);
		values.put("wcaid", walletCustomerAppId);
		values.put("qualifier", qualifier);
		Cursor cursor = db.query(
			"alias",
			new String[] {
					"id",
					"wcaid",
					"qualifier"
			},
			"filename=?",
			new String[] {
					filename
			},
			null,
			null,
			null
		);
		// A row keyed by filename is updated in place, otherwise inserted. The created column is
		// not written here, so new rows leave it NULL.
		if (cursor.moveToFirst()) {
			db.update("alias", values, "id=?", new String[] { String.valueOf(cursor.getInt(0)) });
		}
		else {
			db.insert("alias", null, values);
		}
		cursor.close();
	}

}
