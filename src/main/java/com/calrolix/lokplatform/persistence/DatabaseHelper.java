package com.calrolix.lokplatform.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * SQLite helper used by the persistent store implementations.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * ID column in database.
	 */
	public static final String DB_ID_COLUMN = "id";

	public static final String DB_RECORD_COLUMN = "record";

	public static final String AUTHORITY = "com.calrolix";

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static
	{
		uriMatcher.addURI(AUTHORITY, DB_ID_COLUMN, 1);
		uriMatcher.addURI(AUTHORITY, DB_ID_COLUMN + "/*", 2);
		uriMatcher.addURI(AUTHORITY, DB_RECORD_COLUMN, 3);
	}

	private Context context;

	private SQLiteDatabase database = null;

	private String tableName;

	/**
	 * DatabaseHelper constructor.
	 */
	DatabaseHelper(Context context, String tblName)
	{
		super(context, "helix.db", null, 1);
		this.context = context;
		tableName = tblName;
	}

	/**
	 * Ensure table exists.
	 */
	private void ensureTable()
	{
		boolean found = false;

		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
				+ tableName + "'";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.close();
				found = true;
			}
			cursor.close();
		}

		if (!found)
		{
			String sqlCreate = "CREATE TABLE " + tableName + " ("
					+ DB_ID_COLUMN + " STRING, " + DB_RECORD_COLUMN
					+ " BLOB);";
			database.execSQL(sqlCreate);
		}
	}

	/**
	 * Closes the database.
	 */
	public void close()
	{
		if (database != null)
		{
			database.close();
			database = null;
		}
	}

	/**
	 * Delete all the records from the current table.
	 */
	public int delete()
	{
		// check if table exists, if it doesn't, create will ensure it.
		ensureTable();

		// delete all the table records.
		return database.delete(tableName, null, null);
	}

	/**
	 * Delete the record belonging to the current table with the given id from
	 * the database.
	 * 
	 * @param uri
	 *            - The row to delete, identified by the id in the uri. 
	 */
	public int delete(Uri uri)
	{
		int count = 0;

		switch (DatabaseHelper.uriMatcher.match(uri))
		{
			case 2:
				String id = uri.getPathSegments().get(1);

				// check if table exists, if it doesn't, create will ensure it.
				ensureTable();

				// Delete record.
				count = database.delete(tableName, DB_ID_COLUMN + "=?",
						new String[] { id });
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Delete the database
	 */
	public void deleteDatabase()
	{
		if (database != null)
		{
			try
			{
				database.close();
				context.deleteDatabase("helix.db");
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts a new record into the database.
	 * 
	 * @param uri
	 *            - A uri whose path gives the id for the record.
	 * @param update
	 *            - The record to create, in the form of a byte[]
	 */
	public int insert(Uri uri, byte[] update)
	{
		switch (DatabaseHelper.uriMatcher.match(uri))
		{
			case 2:
				String id = uri.getPathSegments().get(1);

				ContentValues values = new ContentValues();
				values.put(DB_ID_COLUMN, id);
				values.put(DB_RECORD_COLUMN, update);

				// check if table exists, if it doesn't, create will ensure it.
				ensureTable();

				// insert the update.
				long recordId = database.insert(tableName, DB_ID_COLUMN, values);

				// check if the insert failed.
				if (recordId < 0)
				{
					throw new SQLException("Failed to insert row into " + uri);
				}

				return (int) recordId;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// This method is just here to satisfy the compiler.
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(database);
	}

	/**
	 * Open the database, or if it is already open, do nothing.
	 */
	public void open() throws SQLiteException
	{
		if (database == null)
		{
			if ((database = getWritableDatabase()) == null)
			{
				throw new SQLiteException("Error opening database");
			}
		}
	}

	/**
	 * Purge database.
	 */
	public void purge()
	{
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(database);
	}

	/**
	 * Queries the current table for all records, or for the record with the
	 * id specified in the uri.
	 * 
	 * @param uri
	 *            - The identifier for the row(s) to be returned.
	 */
	public Cursor query(Uri uri)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables(tableName);

		switch (DatabaseHelper.uriMatcher.match(uri))
		{
			case 3:
			case 1:
				break;

			case 2:
				queryBuilder.appendWhere(DB_ID_COLUMN + "=");
				queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// check if table exists, if it doesn't, create will ensure it.
		ensureTable();

		// Query the database.
		Cursor cursor = queryBuilder.query(database, null, null, null, null,
				null, DB_ID_COLUMN + " DESC");

		cursor.setNotificationUri(context.getContentResolver(), uri);

		return cursor;
	}

	/**
	 * This updates and existing record in the database, or if it does not exist,
	 * inserts it as a new record.
	 * 
	 * @param uri
	 *            - The unique identifier for the row to be updated.
	 * @param update
	 *            - The new record, to update with, in the form of a byte[].
	 */
	public int update(Uri uri, byte[] update)
	{
		switch (DatabaseHelper.uriMatcher.match(uri))
		{

			case 2:
				String id = uri.getPathSegments().get(1);

				ContentValues values = new ContentValues();
				values.put(DB_ID_COLUMN, id);
				values.put(DB_RECORD_COLUMN, update);

				// check if table exists, if it doesn't, create will ensure it.
				ensureTable();

				int count = database.update(tableName, values, DB_ID_COLUMN
						+ "=?", new String[] { id });

				if (count <= 0)
				{
					long recordId = database.insert(tableName, DB_ID_COLUMN,
							values);

					// one row written when the insert succeeded.
					if (recordId >= 0)
					{
						return 1;
					}
				}

				return count;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
