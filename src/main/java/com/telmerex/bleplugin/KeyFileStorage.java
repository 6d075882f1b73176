/*
 * Reads and writes key files on disk and keeps each one's alias entry in step with it. The folder
 * path lives in a static field shared by every instance, so createStorageFolder must run before
 * any read, write, delete or listing. Saving writes the alias first and then replaces the file;
 * loading reads the whole file into a TelmerexFile and fills in name and mode from the alias when
 * one exists. File errors surface as BleException.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each key file is stored under <filesDir>/telmerex/ and named by the hex of its filename bytes. The
 * alias database keeps a name and mode per filename.
 */
public class KeyFileStorage {

		/**
		 * Set only by createStorageFolder and ends with a slash, so paths are formed by plain
		 * concatenation with a file name.
		 */
		private static String storageDir;
		private final AliasDatabase database;
		
		public KeyFileStorage() {
			this.database = new AliasDatabase(SettingsManager.getInstance().getContext());
		}
		
		/**
		 * The precondition is the MD5 of the loaded data bytes; filename, name and mode are not
		 * filled here, unlike loadKeyDataFromRaw.
		 */
		public TelmerexFile loadKeyDataWithPrecondition(byte[] filename) {
			String fileStr = ByteUtils.toHex(filename);
			byte[] data = readFile(fileStr);
			
			TelmerexFile keyData = new TelmerexFile(data);
			keyData.setPrecondition(ByteUtils.md5(keyData.getData()));
			return keyData;
		}
		
		/**
		 * The slash is appended only after the existence check, and each call rebuilds the path
		 * from the files directory, so a second call never doubles it.
		 */
		public void createStorageFolder() {
			KeyFileStorage.storageDir = SettingsManager.getInstance().getContext().getFilesDir() + "/telmerex";
			File dir = new File(KeyFileStorage.storageDir);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new SeConnectionException(null, "ERROR: Failed to create the storage folder!");
				}
			}
			KeyFileStorage.storageDir += "/";
		}
		
		/**
		 * The alias is saved before the file is written, so a failed write leaves the alias in
		 * place.
		 */
		public void saveKeyData(TelmerexFile keyData) {
			String filename = ByteUtils.toHex(keyData.getFilename());
			this.database.saveAlias(filename, keyData.getName(), keyData.getMode());
			writeFile(keyData.serialize(), filename);
		}
		
		public void writeFile(byte[] data, String filename) {
			String filepath = KeyFileStorage.storageDir + filename;
			FileOutputStream fos = null;
			try {
				// The old file is removed first and the stream opens without append, so afterwards
				// the file holds exactly data.
				deleteFileAtPath(filepath);
				fos = new FileOutputStream(filepath, false);
				fos.write(data);
			}
			catch (FileNotFoundException e) {
				throw new BleException(-200, "Unable to open file: " + e.getMessage());
			}
			catch (IOException e) {
				throw new BleException(-200, "Unable to write to file: " + e.getMessage());
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
						throw new BleException(-200, "Unable to close file: " + e.getMessage());
					}
				}
			}
		}

		
		/**
		 * Sizes the buffer from available() and trims it to what read returned, so an empty file
		 * gives an empty array; a missing file throws BleException -100 and other I/O errors -200.
		 */
		public byte[] readFile(String filename) {
			String filepath = KeyFileStorage.storageDir + filename;
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(filepath);
				int length = fis.available();
				byte[] buffer = new byte[length];
				int readLength = fis.read(buffer, 0, length);
				return Arrays.copyOf(buffer, readLength);
			}
			catch (FileNotFoundException e) {
				throw new BleException(-100, "Unable to open file: " + e.getMessage());
			}
			catch (IOException e) {
				throw new BleException(-200, "Unable to read file: " + e.getMessage());
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
				    }
					catch (IOException e) {
				        throw new BleException(-200, "Unable to close file: " + e.getMessage());
				    }
		        }
			}
		}
		
		public TelmerexFile loadKeyDataFromRaw(byte[] filename) {
			String fileID = ByteUtils.toHex(filename);
			byte[] data = readFile(fileID);
			
			TelmerexFile keyData = new TelmerexFile(data);
			keyData.setFilename(filename);
			
			FileEntry entry = this.database.findByFilename(fileID);
			// Without an alias entry, the name and mode keep TelmerexFile's defaults.
			if (entry != null) {
				keyData.setName(entry.getWalletCustomerAppId());
				keyData.setMode(entry.getFileType());
			}
			return keyData;
		}

		/**
		 * Returns false both when the file is missing and when the delete fails.
		 */
		private static boolean deleteFileAtPath(String filepath) {
			File file = new File(filepath);
			boolean deleteSuccessful = false;
			
			if (file.exists()) {
				deleteSuccessful = file.delete();
			}
			return deleteSuccessful;
		}

		/**
		 * Removes every file in the folder and, for each one actually deleted, its alias.
		 */
		public void deleteAllFiles() {
			File folder = new File(KeyFileStorage.storageDir);
			File[] files = folder.listFiles();
			for (int index = 0; index < files.length; index++) {
				deleteFile(files[index].getName());
			}
		}
	
		/**
		 * The alias is removed only when a file was actually deleted, so a missing file leaves its
		 * alias behind.
		 */
		public boolean deleteFile(String filename) {	
			boolean result = deleteFileAtPath(KeyFileStorage.storageDir + filename);
			if (result) {
				this.database.deleteAlias(filename);
			}
			return result;
		}
		
	    
		public FileEntry findEntry(String walletCustomerAppId, int qualifier) {
			return this.database.findByWcaid(walletCustomerAppId, qualifier);
		}
		
		public FileEntry findEntry(String filename) {
			return this.database.findByFilename(filename);
		}
		
		/**
		 * Only files that have an alias entry are listed; files without one are skipped.
		 */
		public ArrayList listEntries() {
			ArrayList<FileEntry> entries = new ArrayList();
			FileEntry entry;
			File folder = new File(KeyFileStorage.storageDir);
			File[] files = folder.listFiles();
			for (int index = 0; index < files.length; index++) {
				entry = this.database.findByFilename(files[index].getName());
				if (entry != null) {
					entries.add(entry);
				}
			}
			return entries;
		}
}
