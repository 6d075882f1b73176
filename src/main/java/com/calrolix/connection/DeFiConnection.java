package com.calrolix.connection;

import android.app.Activity;
import android.util.Log;

import com.bralevo.lib.f;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeConnectionTypes;
import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SeConnection backed by the f instance in device; at most one AID is open at a time, kept
 * upper-cased in selectedAid.
 */
public class DeFiConnection implements SeConnection {
	
	private f device;
	private String selectedAid;
	private boolean appletSelected;
	private byte[] selectResponse;
	private boolean contactlessEnabled;
	/**
	 * Static, so every instance shares these listeners; keys are upper-cased AIDs, one listener
	 * per AID.
	 */
	private static Map<String, SeListener> listeners = new HashMap<String, SeListener>();
	private static String cardLabel = "";
	
	public f getDevice() {
	    return device;
	}

	public DeFiConnection(Activity cardActivity, int nfcAppMode) throws SeConnectionException {
	    device = f.a();
	    System.out.println("SeConnection DeFi API version: " + device.b());

	    System.out.println("SD FW version: " + device.c());
	    // The fixed path is registered only when both checks return false; device.f() runs only if
	    // the first check fails, and device.d() runs in every case.
	    if (device.a(cardActivity) || device.f()) {
			// nothing to register
		}
		else {
			// fall back to the default external SD card path
			device.a("/storage/extSdCard/");
		}
	    
		device.d();
	}
	
	// handles contactless field events
	public void onFieldEvent(int event) {
		 switch (event) {
     		case 1:
     			System.out.println("DeFe SeConnection: ENTER field event occured.");
     			break;
     		
     		case 4:
     			System.out.println("DeFe SeConnection: EXIT field event occured.");
     			break;
     			
     		case 2:
     			System.out.println("DeFe SeConnection: FIELD TIMEOUT event occured.");
     			break;

     		default:
     			System.out.println("DeFe SeConnection: UNKNOWN event (" + event + "_.");
     	}
	}
	
	/**
	 * Every listener receives the same array whatever AID it was registered for, so a listener
	 * that changes it affects the ones after it.
	 */
	public void notifyReaderDetected (byte[] aid, byte[] uid) {
		//after reader notification is received it goes to all the listeners registered
		//they need to be able to comprehend the information depending on NFC appliation mode
		byte[] detectionData = buildDetectionData(uid, aid);
		for (String registeredAid : listeners.keySet()) {
			listeners.get(registeredAid).contactlessReaderDetected(detectionData);
		}
	}
	
	/**
	 * Example: a 7-byte uid and 5-byte aid give 7 + 3 + 5 = 15 bytes. A uid shorter than 7 bytes
	 * makes arraycopy throw; only the first 7 bytes of a longer one are kept.
	 */
	public byte[] buildDetectionData(byte[] uid, byte[] aid) {
		//format of the detection info
		//	byte 0..6 - UID
		//	then tag 00 A1, the length of the AID and the AID itself
		int detectionDataLength = 0;
		int pos = 0;
		byte[] detectionData = null;
		if (null != uid) {
			detectionDataLength += 7;
		}
		if (null != aid) {
			detectionDataLength += aid.length + 3;
		}
		// With both inputs null the length stays 0 and null is returned, not an empty array.
		if (detectionDataLength > 0) {
			detectionData = new byte[detectionDataLength];
			if (null != uid) {
				System.arraycopy(uid, 0, detectionData, 0, 7);
				pos += 7;
			} 
			if (null != aid) {
				detectionData[pos++] = 0; //TAG for AID
				detectionData[pos++] = (byte) 0xA1; //TAG for AID
				detectionData[pos++] = (byte) aid.length; //The length of AID
				System.arraycopy(aid, 0, detectionData, pos, aid.length);
			} 
		}
		return detectionData;
	}
	
	// SeConnection interface methods
	@Override
	public boolean isCallingBackSupported() {
		//this implementation does support callback with contactlessReaderDetected function
		return true; 
	}
	
	@Override
	public boolean isWakeupOnEventSupported() {
		//this implementation does not support android WakeupOnEvent API
		return false;
	}
	
	public void onEventReceived(int event) {
		//currently this implementation does not support android WakeupOnEvent API
	}
	
	@Override
	public byte[] exchange(String aid, byte[] apdu) throws SeConnectionException {
		//exchange APDU with the SE applet identified by the aid
		aid = aid.toUpperCase();
		// Compared against the upper-cased aid, so hex case alone never forces a reselect.
		if ((null != selectedAid) && (! aid.equals(selectedAid))){
			//exchange called on other aid than selected earlier
			this.close(selectedAid);
		}
		if (null == selectedAid) {
			//connection is not opened, need to open it first
			this.open(aid);
		}
		byte[] response = new byte[0];
		try {
			response = device.a(apdu);
			// The response must hold at least the two status bytes; a shorter one throws an index
			// exception that is not caught here.
			byte sw1 = response[response.length-2];
			if (0x6C == sw1) {
			    //wrong Le field - resending with the Le returned in SW2
				apdu[4] = response[response.length - 1];
				// Retried once only; a second 6C is returned to the caller as is.
				response = device.a(apdu);

			} else if (0x61 == sw1) {
			    //bytes remaining - requesting them with GET RESPONSE
			    byte[] getResponseApdu = new byte[] {0, (byte) 0xC0, 0, 0,  response[response.length - 1]};
			    // Only one GET RESPONSE is sent, so a further 61 reaches the caller unchanged.
			    response = device.a(getResponseApdu);
			} 
		} catch (IOException ex) {
			throw new SeConnectionException(apdu, "Failed to exchange APDU with the card.", SeConnectionException.REASON_UNEXPECTED);
		} 
		
		return response;
	}

	@Override
	public void close(String aid) throws SeConnectionException {
		//Closes an application session with the SE
		if (null != aid) {
			try {
				aid = aid.toUpperCase();
				// Acts only when aid matches the selected one; a null or other AID is ignored.
				// selectedAid is cleared last because the contactless branch still reads it.
				if (null != selectedAid && (aid.equals(selectedAid))) {
					// If device.h() throws, appletSelected and selectResponse keep their values.
					device.h();
					appletSelected = false;
					selectResponse = null;
					if (contactlessEnabled) { // restore the contactless state that open() switched off
						device.j();
						ByteArray.hexStrToBytes(selectedAid);
						device.n();
					}
					selectedAid = null;
				}
			} catch (IOException ex) {
				throw new SeConnectionException(null, "Failed to close the connection to the card.", SeConnectionException.REASON_UNEXPECTED);
			}
		}
	}

	/**
	 * The aid argument is ignored; gives the last SELECT response, or null after close.
	 */
	@Override
	public byte[] getSelectResponse(String aid) {
		//responds with the SELECT response retrieved from the SE with Select Applet APDU 
		return selectResponse;
	}

	@Override
	public void open(String aid) throws SeConnectionException {
		// Does nothing while an applet is selected, even for a different AID; exchange() closes
		// the old AID first for that reason.
		if (!appletSelected) {
		    try {
		        device.e(); 
		    } catch (IOException ex) {
		        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
		    } catch (Exception ex) {
		        String message = ex.getMessage();
		        // Only a message exactly equal to "Invalid session" earns a second attempt; a null
		        // message or any other text fails at once.
		        if (message != null ? 0 != message.compareTo("Invalid session") : true) {
		            throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
		        } else {
		            try {
		                device.e(); // second attempt
		            } catch (Exception ex2) {
		                throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
		            }		                
		        }
			}
	        try {
				//get the AID and create the command
				byte[] baid = ByteArray.hexStrToBytes(aid);
				// Example: a 7-byte AID gives a 12-byte command with no Le byte.
				int cmdLen = 5 + baid.length; //CLA-INS-P1-P2-Lc
				byte[] cmd = new byte[cmdLen]; // APDU for Select command
				cmd[0] = (byte) 0x00; // CLA
				cmd[1] = (byte) 0xA4; // INS, SELECT
				cmd[2] = (byte) 0x04; // P1, select by name
				cmd[3] = (byte) 0x00; // P2, first or only occurrence   
				cmd[4] = (byte) baid.length; // The length of the AID                   
				System.arraycopy(baid, 0, cmd, 5, baid.length);
				// Contactless is switched off before the SELECT and switched back only in close().
				if (contactlessEnabled) {
					device.l(); // leave contactless mode while the applet is selected
				}
				// select the applet
				device.g();
				appletSelected = true;
				selectResponse = device.a(cmd);
				// Example: trailing bytes 90 00 give 0x9000; the 0xFF mask stops 0x90 from
				// sign-extending.
				int sw = ((selectResponse[selectResponse.length - 2] & 0x000000FF) << 8) + (selectResponse[selectResponse.length - 1] & 0x000000FF);
				if (0x9000 != sw) {
					//select failed
					throw new SeConnectionException(cmd, "Failed to select the Applet.", sw, SeConnectionException.REASON_APPLET_NOT_PRESENT);
				}
				// Stored only after 9000, so selectedAid stays null when the select fails.
				selectedAid = aid.toUpperCase();
	        } catch (Exception ex) {
	        	//release Smart Card connection and the data stored by it
	        	release();
	        	throw new SeConnectionException(null, "Failed to connect to the card.", SeConnectionException.REASON_UNEXPECTED);
	        }

		}
	}
	
	@Override
	public void registerListener(String aid, SeListener listener) {
		//registers listener that will be notified on a detection event
		Log.d("NfcEvent", "Looking for a listener associated with AID: " + aid);
		// The first listener registered for an AID wins; later ones for the same AID are ignored.
		aid = aid.toUpperCase();
		if (!listeners.containsKey(aid)) {
			//only if there is no listener associated with the AID, create one
			Log.d("NfcEvent", "Didn't find one so add this one.");
			listeners.put(aid, listener);
		}
		else {
			Log.d("NfcEvent", "A listener is already registered for this AID.");
		}
	}

	/**
	 * The aid is upper-cased, as the stored keys are.
	 */
	@Override
	public void deregisterListener(String aid) {
		//de-registers the listener
		listeners.remove(aid.toUpperCase());
	}

	@Override
	public int getType() {
		//type of this implementation
		return SeConnectionTypes.SD_CARD; 
	}

	@Override
	public void enableContactlessInterface(boolean enable) throws SeConnectionException {
		try {
		   	//keeping requested setting
        	if (! appletSelected && (contactlessEnabled != enable) ){
        		if (enable) {
        			//we need to switch contactless support ON
						device.e(); 
						device.k();
					if (null != selectedAid) {
						ByteArray.hexStrToBytes(selectedAid);
						device.n();
					}
        		} else {
        			//we need to switch contactless support OFF
						device.e(); 
						device.m();
        		}
        	}
        	// Reached only if the device calls succeeded; on failure the old value is kept.
        	contactlessEnabled = enable;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SeConnectionException(null, "Failed to enable/disable contactless interface.", SeConnectionException.REASON_UNEXPECTED);	
		} 
	}
	
	@Override
	public String toString() {
		//String representation of the connection
		return "Device Fidelity In2Pay " + cardLabel;
	}
	
	@Override
	public void release() {
	    // Each later step runs even if an earlier one fails; device ends up null, so nothing else
	    // can use this instance afterwards.
	    close(selectedAid);
		if (null != device) {
			try {device.h();} catch (IOException ex) {};
			try {device.l();} catch (IOException ex) {};
			try {
				device.i();
			} catch (IOException ex) {} finally {
				device = null;
			}
			
		}
	}

}
