package com.calrolix.lokplatform.persistence;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Persistent store implementation backed by {@link DatabaseHelper}.
 */
public class SecurePersistentStoreImpl implements PersistentStore {

	private Context context;

	private DatabaseHelper dbHelper;
	
	private Object lock = new Object();

	/**
	 * SecurePersistentStoreImpl constructor.
	 * 
	 * @param context
	 */
	public SecurePersistentStoreImpl(Context context) {
		this.context = context;
	}

	/**
	 * Closes the database.
	 */
	private void closeDatabase() {
		dbHelper.close();
		dbHelper = null;
	}

	/**
	 * Opens the database.
	 */
	private void openDatabase(Context context, String tableName) {
		dbHelper = new DatabaseHelper(context, tableName);
		dbHelper.open();
	}


	/**
	 * Adds a new record.
	 * 
	 * @param tableName - Name of the table in which to save the record.
	 * @param id - A unique identifier for the given record.
	 * @param update 
	 *            - A byte array containing the data for the record.
	 */
	public void addRecord(String tableName, String id, byte[] update) 
		throws PersistentStoreException {
		
		synchronized (lock) {
			
			openDatabase(context, tableName);
	
			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN + "/" + id);
	
				dbHelper.insert(builder.build(), update);
	
			} catch (Exception e) {
				throw new PersistentStoreException(e.getMessage());
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Delete all records from the persistent store by deleting the database.
	 */
	public void deleteAllRecords() throws PersistentStoreException {

		synchronized (lock) {

			openDatabase(context, null);

			try {
				dbHelper.deleteDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper = null;
			}
		}
	}

	/**
	 * Deletes the record with the given id.
	 * 
	 * @param tableName
	 *            - The table from which to delete the record.
	 * @param id
	 *            - The id of the record to delete.
	 */
	public void deleteRecord(String tableName, String id)
		throws PersistentStoreException {
		
		synchronized (lock) {
		
			openDatabase(context, tableName);
	
			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN + "/" + id);
				dbHelper.delete(builder.build());
	
			} catch (Exception e) {
				throw new PersistentStoreException(e.getMessage());
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Delete all records for the given table.
	 * 
	 * @param tableName Name of the table from which to delete all 
	 * records.
	 */
	public void deleteRecords(String tableName) throws PersistentStoreException {

		synchronized (lock) {
			
			openDatabase(context, tableName);
	
			try {
				dbHelper.delete();
			} catch (Exception e) {
				throw new PersistentStoreException(e.getMessage());
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Loads the record with the given id.
	 * 
	 * @param tableName
	 *            - The table to load the record from.
	 * @param id
	 *            - The unique id of the record to return.
	 * @return A byte array containing the data for the given record, or null
	 *         if no record is found.
	 */
	public byte[] loadRecord(String tableName, String id) throws PersistentStoreException {

		byte[] data = null;

		synchronized (lock) {
			
			openDatabase(context, tableName);

			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN + "/" + id);

				// Get cursor containing the record with the chosen id.
				Cursor cursor = dbHelper.query(builder.build());

				if (cursor.getCount() == 1) {

					// get the index of the record column.
					int index = cursor.getColumnIndex(DatabaseHelper.DB_RECORD_COLUMN);
	
					// move to the (only) position.
					cursor.moveToFirst();
					data = cursor.getBlob(index);
	
					cursor.close();
				} else {
					cursor.close();
				}
	
			} catch (Exception e) {
			} finally {
				closeDatabase();
			}
		}
		return data;
	}

	/**
	 * <p>Get an enumeration of all the records or null if there is no records.</p>
	 * 
	 * @param tableName Name of the table from which to load records.
	 * 
	 * @return An enumeration of the records, which are stored as byte arrays
	 */
	public Enumeration<byte[]> loadRecords(String tableName) throws PersistentStoreException {

		Vector<byte[]> data = new Vector<byte[]>();

		synchronized (lock) {
			
			openDatabase(context, tableName);

			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN);

				// Get cursor containing all records of the table.
				Cursor cursor = dbHelper.query(builder.build());
				int rows = cursor.getCount();

				if (rows > 0) {
					// get the index of the column containing the record.
					int index = cursor.getColumnIndex(DatabaseHelper.DB_RECORD_COLUMN);

					// returns false if the cursor is empty, else true 
					// if the cursor was successfully moved to the first row.
					cursor.moveToFirst();

					// loop through record(s).
					while (!cursor.isAfterLast()) {

						data.add(cursor.getBlob(index));

						cursor.moveToNext();
					}

					cursor.close();
					
				} else {
					cursor.close();
					return null;
				}
				
	

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeDatabase();
			}
		}
		return data.elements();
	}

	/**
	 * Count the number of records currently in the store.
	 *
	 * @param tableName The table on which to perform the record count.
	 * @return number of records currently in store, or 0 on error
	 */
	public int recordCount(String tableName) throws PersistentStoreException {

		int count = 0;

		synchronized (lock) {
			
			openDatabase(context, tableName);
		
			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN);
	
				// Get cursor containing all records of the table.
				Cursor cursor = dbHelper.query(builder.build());
				count = cursor.getCount();
	
				cursor.close();
	
			} catch (Exception e) {
			} finally {
				closeDatabase();
			}
		}
		
		return count;
	}

	/**
	 * Saves a record corresponding to the string id specified.
	 * 
	 * @param tableName
	 *  		- The table to save the record to.
	 * @param id
	 *            - A unique identifier for the given record.
	 * @param update
	 *            - A byte array containing the data for the record.
	 */
	public void saveRecord(String tableName, String id, byte[] update) 
	throws PersistentStoreException {
		
		synchronized (lock) {
		
			openDatabase(context, tableName);
	
			try {
				Uri.Builder builder = new Uri.Builder();
				builder.authority(DatabaseHelper.AUTHORITY);
				builder.path(DatabaseHelper.DB_ID_COLUMN + "/" + id);
	
				dbHelper.update(builder.build(), update);
	
			} catch (Exception e) {
				throw new PersistentStoreException(e.getMessage());
			} finally {
				closeDatabase();
			}
		}
	}
}
