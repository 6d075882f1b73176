/*
 * Creates and removes a fixed-size preallocated data file, and wraps native routines that open,
 * write, read, rewind and close it. openFile creates the file if needed and opens it through
 * ndkOpenFile; writeBytes, readBytes, rewind and closeFile then act on the file opened by the
 * native side. Failures are reported as IOException, except in readBytes, which logs the error and
 * returns -1.
 */
package com.bralevo.lib;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Basic IO for TEMP_SYS.DFI file
 *
 */

public class TempSysIO {
	/**
	 * Stored by openFile so that rewind can reopen with the same mode.
	 */
	private byte openMode;
    protected static void prepare() {
    	
    }
    protected static void awaitReady() throws java.io.IOException {
    	
    }
    protected static void finish() throws java.io.IOException {
    	
    }
    // size of the preallocated file in bytes
    private static final int FILE_SIZE = 518656;
    
    /**
     * Returns true only when it writes a new zero-filled file of FILE_SIZE bytes. It returns false
     * when the file already exists or path is not a directory, and throws the 403 IOException when
     * free space is at most FILE_SIZE.
     */
    public static boolean createPreallocatedFile(String filename, String path) throws java.io.IOException {
		// make sure we have the room for the file

        File f = new File(path+filename);
        if( !f.exists() ) {
        	// nothing to create if the path is not a directory.
        	if( !new File(path).isDirectory() ) {
        		return false;
        	}
	        StatFs sts = new StatFs(path);
	        // Multiplying in double means a large block count times the block size cannot overflow
	        // int. Example: 1000 blocks of 4096 bytes gives 4,096,000 bytes, which is more than
	        // 518,656.
	        double avail = (double)sts.getAvailableBlocks() * (double)sts.getBlockSize();

	        
	        if( avail  > FILE_SIZE ) {
	            byte[] buffer = new byte[ FILE_SIZE ];
	            for( int i=0; i<buffer.length; i++ )
	            {
	                buffer[i] = 0x00;
	            }
	            FileOutputStream fos = new FileOutputStream(path+filename);
	            fos.write(buffer,0,buffer.length);
	            fos.flush();
	            // sync forces the zeroed bytes onto the storage device before the stream is
	            // closed.
	            fos.getFD().sync();
	            fos.close();
	            return true;
		    } else {
		    	ErrorCodes.checkError(403); // Not enough space
		    }
	    }
        return false;
    }
    /**
     * Keeps calling delete until the file no longer exists or delete fails.
     */
    protected static void deleteFile( String filename, String path ) {
        File f = new File(path+filename);
        f.delete();
        // Keeps deleting until the file is gone, and stops at the first failed delete so the loop
        // cannot spin forever.
        while ( f.exists() )
            if( !f.delete() ) break;
    }

	protected final void openFile(StorageVolume vol, String fileName) throws java.io.IOException {
		openMode = (byte) 0x01;
		// create preallocated file if not exists.
		createPreallocatedFile(fileName, vol.path);
		// A negative result means the open failed; an error text containing both invalid and
		// argument becomes a separate Invalid argument message.
		int fd = ndkOpenFile(openMode, vol.path+fileName);
		if( fd < 0 ) {
			String err = ndkLastErrorString();
			if(err.toLowerCase().contains("invalid") && err.toLowerCase().contains("argument")) {
				throw new java.io.IOException("Invalid argument");
			}
			throw new java.io.IOException("Open error");
		}

	}
	
	protected final void writeBytes(byte[] b) throws java.io.IOException {
		if( !ndkWriteFile(b) )  {
			Log.e("TempSysIO", "Write: " + ndkLastErrorString());
			throw new java.io.IOException();
		}		
	}
	
	protected final int readBytes(byte[] b) throws java.io.IOException {
		// Any negative native result is reduced to -1 after logging; the read count is returned
		// unchanged otherwise.
		int read = ndkWaitForReply(b);
		if( read < 0 ) {
			Log.e("TempSysIO", "Read: " + ndkLastErrorString());
			read = -1;
		} 
		return read;
	}
	
	protected final void closeFile() throws java.io.IOException {
		if( ndkCloseFile() < 0 ) {
			Log.e("TempSysIO", "Close: " + ndkLastErrorString());
			throw new java.io.IOException();
		}
	}
	
	/**
	 * Tries to move back to the start in place first; only if that fails does it reopen with the
	 * stored openMode, throwing when the reopen also fails.
	 */
	protected final void rewind() throws java.io.IOException {
		if( !ndkRewindToBeginning() ) // If can't rewind from current place
			if( ndkOpenFile(openMode, null) < 0 ) // then reopen
		    	throw new java.io.IOException();
	}
	
	static {
		// Loaded when the class initializes, so the native methods are bound before any instance
		// can call them.
		System.loadLibrary("SDIOLib");
	}
	private native int ndkOpenFile(byte openMode, String fileName);
	private native boolean ndkWriteFile(byte[] command);
	private native int ndkWaitForReply(byte[] response);
	private native int ndkCloseFile();
	private native boolean ndkRewindToBeginning();
	private native String ndkLastErrorString(); // for error reporting
}
