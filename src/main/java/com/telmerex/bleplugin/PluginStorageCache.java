/*
 * Holds one loaded key file in memory and serves its fields to command handling, throwing
 * CommandException with code 1 when none is loaded. loadKey must run first: it loads the file by
 * filename and remembers that filename so that write can reload it from disk before patching and
 * saving. loaded is true from the constructor and nothing here clears it, so the getters use
 * whatever loadKey left in keyData.
 */
package com.telmerex.bleplugin;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class PluginStorageCache {
	
	private static final String kLogTag = "ACME-BLE-Plugin";
	
	private TelmerexFile keyData;
	private KeyFileStorage keyStorage;
	private boolean loaded;
	private byte[] rawData;
	 
	public PluginStorageCache() {
		this.keyStorage = new KeyFileStorage();
		this.loaded = true; 
	}
	
	/**
	 * Reloads from the filename remembered by loadKey; a storage error clears keyData and becomes
	 * CommandException code 1.
	 */
	private void loadKeyData() {
		try {
			keyData = keyStorage.loadKeyDataFromRaw(this.rawData);
		}
		catch (BleException e) {
			keyData = null;
			LogManager.getInstance().writeToLog("Error in PluginStorageCache::loadKeyDataInfo(): " + e.getLocalizedMessage(), kLogTag);
			throw new CommandException((byte)1, e);
		}
		
		if (keyData == null) {
			throw new CommandException((byte)1);
		}
	}
	
	public void clear() {
		this.keyData = null;
	}
	
	/**
	 * False whenever nothing is loaded.
	 */
	public boolean matchesKey(byte[] filename) {
		return ((this.keyData != null) && Arrays.equals(filename, this.keyData.getFilename()));
	}
	
	/**
	 * Always reloads first, so the patch applies to the on-disk contents: 3 bytes at address 10
	 * replace bytes 10 to 12. A save failure becomes CommandException code 1.
	 */
	public boolean write(byte[] data, int address) {
		loadKeyData();
		
		byte[] fileData = this.keyData.getData();
		System.arraycopy(data, 0, fileData, address, data.length);
		this.keyData.setData(fileData);
		try {
			this.keyStorage.saveKeyData(this.keyData);
		}
		catch (BleException e) {
			LogManager.getInstance().writeToLog("Error in PluginStorageCache::write(): " + e.getLocalizedMessage(), kLogTag);
			throw new CommandException((byte)1);
		}
		return true;
	}
	
	public byte[] readBytes(int count, int offset) {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		
		byte[] data = new byte[count];
		// offset is where reading starts in the data. offset + count past the data end throws
		// IndexOutOfBoundsException.
		System.arraycopy(this.keyData.getData(), offset, data, 0, count);
		
		return data;
	}
	
	public short getKeyVersion() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		return this.keyData.getFileSize();
	}
	
	/**
	 * A null filename returns false and leaves keyData as it was; a storage error returns false
	 * with keyData null. On success rawData keeps the filename for later reloads.
	 */
	public boolean loadKey(byte[] filename) {
		boolean loadResult = false;
		if (filename != null) {
			try {
				this.keyData = keyStorage.loadKeyDataFromRaw(filename);
				this.keyData.setFilename(filename);
			}
			catch (BleException e) {
				this.keyData = null;
			}
			if (this.keyData != null) {
				this.rawData = filename;
				loadResult = true;
			}
		}
		return loadResult;
	}
	
	public int getDataLength() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		
		return this.keyData.getData().length;
	}
	
	public byte[] getKeyRO() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		return this.keyData.getKeyRO();
	}
	
	public byte[] getKeyRW() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		return this.keyData.getKeyRW();
	}

	public byte[] getKeyFlags() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		return this.keyData.getKeyDeriveInfo();
	}
	
	public byte[] getCounterBytes() {
		if (!this.loaded) {
			loadKeyData();
		}
		
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}

		// The mode as four big-endian bytes, e.g. mode 5 gives 00 00 00 05.
		return ByteBuffer.allocate(4).putInt(this.keyData.getMode()).array();
	}
	
	public byte[] getKeyNameUtf8() {
		if (!this.loaded) {
			loadKeyData();
		}
				
		if (this.keyData == null) {
			throw new CommandException((byte) 1);
		}
		return this.keyData.getName().getBytes(Charset.forName("UTF-8"));
	}
}
