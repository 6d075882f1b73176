package com.calrolix.lokplatform.persistence;

import java.util.Enumeration;

/**
 * Interface for a persistent store.
 */
public interface PersistentStore
{

    /**
     * Adds a new record corresponding to the string id specified.
     * 
     * @param tableName
     *            - Name of the table in which to save the record
     * @param id
     *            - A unique identifier for the given record.
     * @param record
     *            - A byte array containing the data for the record. The
     *            implementation of persistent storage is responsible for
     *            allocating the memory for the byte array
     * @exception PersistentStoreException
     *                is thrown if the record cannot be found.
     */
    public void addRecord(String tableName, String id, byte[] record)
    	throws PersistentStoreException;

    /**
     * Delete all records from the persistent store.
     * 
     * @exception PersistentStoreException
     *                is thrown if an error occurred deleting all of the
     *                records, in which case some may have been deleted, but
     *                not all.
     */
    public void deleteAllRecords() throws PersistentStoreException;

    /**
     * Delete the record with the given table name and record id.
     * 
     * @param tableName
     *            - Name of the table from which to erase the record.
     * @param id
     *            - A unique identifier for the given record.
     * @exception PersistentStoreException
     *                is thrown if the record cannot be found.
     */
    public void deleteRecord(String tableName, String id)
    	throws PersistentStoreException;

    /**
     * Delete all records for the given table.
     *
     * @param tableName 
     *            - Name of the table from which to erase the records.
     * @exception PersistentStoreException
     *                is thrown if the table cannot be found.
     */
    public void deleteRecords(String tableName) throws PersistentStoreException;

    /**
     * Get the record corresponding to the given table and id specified.
     * 
     * @param tableName - The table to load the record from.
     * @param id
     *            - A unique identifier for the given record.
     * @return A byte array containing the data for the given record, or null
     *            if no record is found
     * @exception PersistentStoreException
     *                is thrown if an error occurs reading the persistent store
     *                or the record is not present.
     */
    public byte[] loadRecord(String tableName, String id)
    	throws PersistentStoreException;

    /**
     * Get an enumeration of all the records or null if there is no records.
     * 
     * @param tableName - The table from which to load the records.
     * @return An enumeration of records, which are stored as byte arrays
     * @exception PersistentStoreException
     *                is thrown if an error occurs reading the persistent store,
     *                but if that exception is thrown, the Enumeration may be
     *                partially filled with some records.
     */
    public Enumeration loadRecords(String tableName) throws PersistentStoreException;

    /**
     * Count the number of records currently in the store.
     * 
     * @param tableName - The table to count the number of records for.
     * @return number of records currently in store
     * @exception PersistentStoreException
     *                an error occurs reading the persistent store
     */
    public int recordCount(String tableName) throws PersistentStoreException;

    /**
     * <p>Saves a record corresponding to the string id specified.</p>
     * 
     * @param tableName - The table to save the record to.
     * @param id - A unique identifier for the given record.
     * @param record - A byte array containing the data for the record. The
     *            implementation of persistent storage is responsible for
     *            allocating the memory for the byte array.
     * @exception PersistentStoreException
     *                is thrown if the record cannot be saved
     */
    public void saveRecord(String tableName, String id, byte[] record)
    	throws PersistentStoreException;
}
