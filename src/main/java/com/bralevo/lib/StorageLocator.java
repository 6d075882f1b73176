/*
 * Builds the static table of candidate storage volumes, keyed by path, where a data file can be
 * kept. discover() and initialize() each start a fresh Hashtable and fill it from three sources:
 * the external mount point named in /etc/vold.fstab, non-empty subdirectories of fixed roots such
 * as /storage, and vfat or sdcardfs mount points from the mount command that already hold one of
 * two known files. initialize() also adds an app-specific subdirectory on newer Android releases
 * and makes sure the named file exists on each existing volume, dropping volumes where creating it
 * fails. Both leave locations null and return false when nothing is left.
 */
package com.bralevo.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovers active external storage volumes for the purposes of finding the
 * device path to microSD.
 *
 */

final public class StorageLocator {
    /**
     * Replaced by each discover() or initialize() call and set back to null when no volume
     * survives, so null means the last call found nothing.
     */
    public static Hashtable locations = null;
    /**
     * Set by initialize() from the Android release; it decides whether paths end in the
     * app-specific subdirectory and which branch of the preallocation loop runs.
     */
    private static boolean useAppDataDir = false;
    
    /**
     * Registers the non-empty children of dir whose lower-cased names start with sdcard, ex or
     * usb. With isAppDataDir, sdcard and ex entries get subdir appended instead of a slash; usb
     * entries always end in a plain slash. A missing or non-directory dir adds nothing. Example:
     * dir /storage, child extSdCard holding files, subdir /Android/data/a.b/ gives
     * /storage/extSdCard/Android/data/a.b/.
     */
    private static void addVolumesFrom(String dir, boolean isAppDataDir, String subdir) {
        File d = new File(dir);
        if( d.isDirectory() )
        {
            String[] devs=d.list();
            ArrayList<String> sdcards = new ArrayList<String>();
            ArrayList<String> extstorage = new ArrayList<String>();
            ArrayList<String> usbdrives = new ArrayList<String>();

            for(String f:devs)
            {
    			File item = new File(d, f);
    			if( item.exists() && item.isDirectory() ) {
                    String check = f + "/abc123.asdedf";
                    File dfi = new File(check);
                    String tf = f.toLowerCase();
                    if( tf.startsWith("sdcard") ) {
                    	// list() gives null for an unreadable directory and an empty array for an
                    	// empty one; both are skipped, so only readable, non-empty directories are
                    	// registered.
                    	String[] sdc = item.list();
                    	if( isAppDataDir ) {
                    		if( sdc != null && sdc.length > 0 ) {
                    			sdcards.add( dir + "/" + f + subdir );
                    		}
                    	} else {
                    		if( sdc != null && sdc.length > 0 ) {
		    					sdcards.add( dir + "/" + f + "/" );
                    		}
                    	}
    			    }
                    if( tf.startsWith("ex") ) {
                    	String[] sdc = item.list();
                    	if( isAppDataDir ) {
                    		if( sdc != null && sdc.length > 0 ) {
		    					extstorage.add( dir + "/" + f + subdir );
                    		}
                    	} else {
                    		// Outside app-data mode, ex entries go into the sdcards list, so they
                    		// are registered together with the sdcard entries.
                    		if( sdc != null && sdc.length > 0 ) {
		    					sdcards.add( dir + "/" + f + "/" );
                    		}
                    	}
                    }
                    if( tf.startsWith("usb") ) {
                    	String[] sdc = item.list();
                    	if( sdc != null && sdc.length > 0 ) {
		    				usbdrives.add( dir + "/" + f + "/" );
                    	}
                    }
                    
                }
            }
            
            if( extstorage.size() > 0 )
            	for( String ds : extstorage ) {
            			// containsKey keeps the first volume stored for a path, including one the
            			// caller added before this scan.
            			if( !locations.containsKey(ds) ) {
            				StorageVolume vol;
            				vol = new StorageVolume( ds );
                    		locations.put( ds, vol );
            			}
            	}

            if( sdcards.size() > 0 )
            	for( String ds : sdcards ) {
            			if( !locations.containsKey(ds) ) {
            				StorageVolume vol;
            				vol = new StorageVolume( ds );
                    		locations.put( ds, vol );
            			}
            	}

            if( usbdrives.size() > 0 )
            	for( String ds : usbdrives ) {
            			if( !locations.containsKey(ds) ) {
            				StorageVolume vol;
            				vol = new StorageVolume( ds );
                    		locations.put( ds, vol );
            			}
            	}

        }        
    }

    /**
     * Prefers the vold.fstab mount point; if that path is missing on disk it falls back to a
     * mount-table volume that already holds a known file. With no fstab entry it scans /storage
     * and uses the mount table only when the scan finds nothing. Returns true when at least one
     * existing volume remains.
     */
    public static boolean discover() {
	    // Build a list of possible sd cards.
        locations = new Hashtable();
    	String path = findExternalMountPoint();
    	if( path != null ) {
    		File p = new File(path);
		    boolean exists = p.exists();
		    if( !exists ) {
	    		path = findMountedVolume();
	    		if( path != null ) {
	    			StorageVolume vol = new StorageVolume(path);
	    			StorageLocator.locations.put( vol.path, vol );
	    		}  		
	    	} else {
    			StorageVolume vol;
	    		vol = new StorageVolume(path);
    			StorageLocator.locations.put( vol.path, vol );
	    	}
	    } else {
	     	addVolumesFrom("/storage", false, "/");
	     	if( locations.size() == 0 ) { 
	    		path = findMountedVolume();
	    		if( path != null ) {
	    			StorageVolume vol = new StorageVolume(path);
	    			StorageLocator.locations.put( vol.path, vol );
	    		}
	    	}
	    }
		// Copies the entries out before the table is replaced, then keeps only volumes whose path
		// exists, rebuilding each from its path with a slash appended.
		ArrayList<StorageVolume> tmp = new ArrayList<StorageVolume>();
		for( Enumeration<StorageVolume> vole = locations.elements() ; vole.hasMoreElements() ; ) {
			tmp.add(vole.nextElement());
		}
		locations = new Hashtable<String,StorageVolume>();
		for( StorageVolume vol : tmp ) {
			if( vol != null && vol.path != null && new File(vol.path).exists() ) {
    			vol = new StorageVolume(vol.path + "/");
    			StorageLocator.locations.put( vol.path, vol );
			}
		}
	    if( locations.size() == 0 ) {
    		locations = null;
            return false;
	    }
        return true;
    }
    
    /**
     * Registers the fstab mount point, the scanned roots /storage, /mnt and /storage/removable,
     * and the mount-table volume, then makes sure filename exists under each existing volume path.
     * A volume is marked failed and removed when the file cannot be created. Returns true if any
     * volume remains.
     */
    public static boolean initialize(Context context, String filename) {
	    // Build a list of possible sd cards.
        locations = new Hashtable();

    	String subdir = "/";
	    // android 4.4 requires different subdirectories
        String[] versions = Build.VERSION.RELEASE.split("\\.");
        // Example: release 4.4.2 gives major 4 and minor 4, so app-data mode is on; 4.3 leaves it
        // off; 9 has no minor part, which counts as 0, and turns it on. A non-numeric part makes
        // parseInt throw NumberFormatException.
        int version_major = Integer.parseInt(versions[0]);
        int version_minor = versions.length > 1 ? Integer.parseInt(versions[1]) : 0;
        useAppDataDir = version_major > 4 || (version_major == 4 && version_minor >= 4);
    	if( useAppDataDir ) {
    		// app specific directory on the external storage
    		ContextCompat.getExternalFilesDirs(context, "");
    		// Example: package a.b gives /Android/data/a.b/, which is appended to every sdcard and
    		// ex volume found below.
    		subdir = "/Android/data/"+context.getApplicationInfo().packageName+"/";
    	}
    	String path = findExternalMountPoint();
		StorageVolume vol = new StorageVolume(path+subdir);
		StorageLocator.locations.put( vol.path, vol );
    	addVolumesFrom("/storage", useAppDataDir, subdir);
    	addVolumesFrom("/mnt", useAppDataDir, subdir);
    	addVolumesFrom("/storage/removable", useAppDataDir, subdir);
    	path = findMountedVolume();
		if( path != null  && path != "" ) {
			vol = new StorageVolume(path+subdir);
			StorageLocator.locations.put( vol.path, vol );
		}
	    if( locations != null && locations.size() > 0 ) {
	    	// Create directory if it doesn't exist
	    	for( Enumeration<StorageVolume> vole = locations.elements() ; vole.hasMoreElements() ; ) {
	    		vol = vole.nextElement();
			    if( vol != null && vol.path != null && new File(vol.path).exists() ) {
	    			if( useAppDataDir ) {
	    				File ndir = new File(vol.path);
	    				if( !ndir.exists() )
	    				{
	    					ndir.mkdirs();
	    					File test = new File(vol.path + filename);
	    					test.mkdirs();
	    					if( !test.exists() ) {
	      					  	vol.failed = true;
	    						locations.remove(vol.path);
	    					}
	    				}
	    				// The preallocated file is created only when it is absent; an IOException,
	    				// including the one for too little free space, marks the volume failed and
	    				// removes it from the table.
	    				File testfile = new File(vol.path+filename);
				        if( !testfile.exists() ) {
				        	try {
				        		TempSysIO.createPreallocatedFile(filename, vol.path);
				        	} catch( IOException ioe ) {
			    				vol.failed = true;
					    		locations.remove(vol.path);
				        		ioe.printStackTrace();
				        	}
				        }
	    			} else {
				        if( !new File(vol.path+filename).exists() ) {
				        	try {
				        		TempSysIO.createPreallocatedFile(filename, vol.path);
				        	} catch( IOException ioe ) {
			    				vol.failed = true;
				    			locations.remove(vol.path);
				        		ioe.printStackTrace();
				        	}
				        }
	    			}
	    		}
	    	}
	    	// Every volume may have been removed above, so the size is checked again before
	    	// reporting success.
	    	if( locations.size() == 0 ) {
	    		locations = null;
	            return false;
	    	}
	        return true;
	    } else
	    	locations = null;
	        return false;
    }

    /**
     * Returns the first vfat or sdcardfs mount point, in the order the mount command lists them,
     * that already contains TEMP_SYS.DFI or MPAYSSD0.SYS. It returns an empty string when external
     * storage is not mounted, when the command cannot run or when no mount point matches.
     */
    private static String findMountedVolume( ) {
    	String mountedflashvolume = "";
    	if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
    		return mountedflashvolume;
    	}

    	try {
	    	ArrayList<String> mounted = new ArrayList<String>();
	    	try {
	    		Runtime runtime = Runtime.getRuntime();
	    		Process mountprocess = runtime.exec("mount");
	    		InputStream insysfile = mountprocess.getInputStream();
	    		InputStreamReader inerr = new InputStreamReader(insysfile);
	    		  
				BufferedReader lineref = new BufferedReader(inerr);
				String line;
				try {
					while( (line=lineref.readLine()) != null ) {
					   int sdidx = line.indexOf("vfat");
					   int sdcardfsidx = line.indexOf("sdcardfs");
					   if(sdidx >= 0 || sdcardfsidx >= 0 ) {
						   // Example: a line of the form device /storage/sdcard1 vfat rw splits on
						   // spaces into parts[1] = /storage/sdcard1 and parts[2] = vfat, so that
						   // mount point is collected.
						   String parts[] = line.split(" ");
						   if( parts.length > 2 ) {
							   if( parts[2].equals("vfat") || parts[2].equals("sdcardfs") ) {
								   mounted.add(parts[1]);
							   }
						   }
					   }
					}
		    	} catch (Exception beh) {
		    		// keep the volumes read so far
		    	}
	    	} catch (Exception e) {
				return mountedflashvolume;
	    	}
	    	for( String pt : mounted ) {
				if( new File(pt + "/TEMP_SYS.DFI").exists() || new File(pt + "/MPAYSSD0.SYS").exists() ) {
					mountedflashvolume = pt;
					break;
				}
	    	}
	    } catch (Exception ferr) {
				return "";
	    }
	    return mountedflashvolume;
	}
    
	// Reads /etc/vold.fstab, used to locate the external SD card.
	private static String readVoldFstab() {
		// Reads the whole file into a buffer sized from file.length() and decodes it with the
		// platform default charset. It returns null when the file is missing, unreadable or any
		// error occurs, and also when the final read reports end of stream because the file ended
		// before the buffer was full.
		FileInputStream fstab_input_stream = null;
		String result = null;
		
		try {
			byte[] buffer = null;
			File file = new File("/etc/vold.fstab");
			if ( !file.exists() || !file.canRead() ) {
				return result;
			}
			
			int file_size = (int)file.length();
			fstab_input_stream = new FileInputStream("/etc/vold.fstab");
			
			if ( fstab_input_stream != null ) {
				buffer = new byte[file_size];
				int offset = 0;
				int numRead = 0; 
				
				// read may return fewer bytes than requested, so the loop continues until the
				// buffer is full or the stream ends.
				while ( offset < buffer.length 
		        		&& ( numRead=fstab_input_stream.read(buffer, offset, buffer.length - offset) ) >= 0 ) {
		        	offset += numRead;
				}
				
				if ( numRead != -1 ) {
					result = new String(buffer);
				}
			}			
			
		}
		catch (Exception e) {
			
			e.getMessage();
		}
		finally {
			
			try { 
				
				if ( fstab_input_stream != null ) {
					fstab_input_stream.close();
				}
			}
			catch (Exception e) {
				
			}
		}
		
		return result;	
	}
	
	/**
	 * Returns a mount point from vold.fstab, or null when the file cannot be read or nothing
	 * matches.
	 */
	private static String findExternalMountPoint() {
		/**
		 * Looks up the external sdcard mount point in /etc/vold.fstab, e.g.
		 * 
		 * dev_mount sdcard /mnt/sdcard 1 /devices/platform/s3c_sdhci.0/mmc_host/mmc0
		 */
		
		String dev_mount_marker = null;
		String result = readVoldFstab();
		
		if ( result != null ) {
			
			// Matches a comment line naming an internal or external sdcard, also accepting the
			// spelling externel, followed by text up to a closing brace and then a dev_mount line;
			// group 2 is the token after the label, which is the mount point.
			Pattern p = Pattern.compile("^#\\s*((?:in|ex)tern(?:a|e)l)\\s*sdcard[^}]*\\}\\s*^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(result);
            String type;
			while ( m.find() ) {
                type = m.group(1);
				String.format("Type: %s => MountPoint: %s", type, m.group(2) ); 
				if ( type.compareToIgnoreCase( "external" ) == 0 || ( type.compareToIgnoreCase( "externel" ) == 0 ) ) {
					dev_mount_marker = m.group(2);
					
					break;
				}
            }
                // Fallback pass over every dev_mount line: the first mount point whose last path
                // segment contains ex is taken at once, otherwise the last one containing sdcard
                // is kept. Example: /mnt/sdcard then /mnt/extsd gives /mnt/extsd.
                if ( dev_mount_marker == null ) {
                    Pattern p1 = Pattern.compile("^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
					Matcher m1 = p1.matcher(result);
				
					while ( m1.find() ) {
						String path = m1.group(1);
						// prefer a directory name containing "ex",
						// fall back to one containing "sdcard"
						int indexForSlash = path.lastIndexOf('/');
						int secondIndex = path.length();
						String directoryName = path.substring(indexForSlash + 1, secondIndex);
						directoryName = directoryName.toLowerCase();
						int indexOfEx = directoryName.indexOf("ex");
						if ( indexOfEx >= 0 ) {
							 dev_mount_marker = path;
							 break;
						}
						else {
							int indexOfSd = directoryName.indexOf("sdcard");
							if(indexOfSd >= 0){
								dev_mount_marker = path;
							}
						}
			 
			}
		}
			
	}
		
		return dev_mount_marker;
	}
}
