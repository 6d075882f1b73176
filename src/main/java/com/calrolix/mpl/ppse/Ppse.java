package com.calrolix.mpl.ppse;

import com.calrolix.lokplatform.license.License;
import com.calrolix.lokwallet.ApplicationDetails;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVBuilder;
import com.calrolix.utilities.TLVParser;

import java.util.Vector;

/**
 * Action codes go into the third header byte of every store command that sendCommand builds.
 */
public class Ppse {
	public static final byte ACTION_PUT_PRIMARY = 0x01;
	public static final byte ACTION_CODE_2 = 0x02;
	public static final byte ACTION_PUT_SECONDARY = 0x03;
	public static final byte ACTION_CLEAR_SECONDARY = 0x04;
	public static final byte ACTION_DELETE = 0x05;
	public static final byte ACTION_CODE_6 = 0x06;
	public static final byte ACTION_CODE_MINUS_1 = (byte) 0xFF;

	public static final byte STATUS_CODE_0 = 0x00;

	public static final byte STATE_ACTIVE = 0x01;
	public static final byte STATE_LOCKED = 0x02;

	/**
	 * These are static, so release() does not reset them and the version is read at most once per
	 * process; -1 means not loaded yet.
	 */
	private static int lifecycleState = -1;
	private static String appVersion = null;

	private static Ppse instance = null;

//	inner class for the response parsing
	final class ResponseParser extends TLVParser {

		ResponseParser(final byte[] buffer) {
			parseTLV(buffer, 2, buffer.length - 2);
		}

		@Override
		public final void parseTag(final int tag, final int length,
				final byte[] buffer, final int index) {
			switch (tag) {
			case 0x9f08: // App Version
				appVersion = ByteArray.bytesToHexString(buffer, index, length,
						"");
				break;
			case 0x89: // LifeCycle Status
				// The byte is signed, so a stored 0xFF reads as -1 and loadVersion will treat the
				// state as still unloaded.
				lifecycleState = buffer[index];
				break;
			case 0xa5:
				// Recurses into the A5 template so that tags nested inside it are reached.
				parseTLV(buffer, index, length);
				break;
			default:
			}
		}
	}

	/** Connection with the card */
	private SeConnection connection = null;

	/** Optional additional data sent with the payload */
	private byte[] extraData = null;

	/** TLV entry of the secondary AID */
	private byte[] secondaryEntry = null;

	/** TLV entry of the primary AID */
	private byte[] primaryEntry = null;

	private Ppse(SeConnection conn) {
		connection = conn;
	}

	public static Ppse getInstance() {
		if (instance == null) {
			throw new RuntimeException("PPSE not instantiated.");
		}
		return instance;
	}

	/**
	 * If an instance already exists, conn is ignored and the existing instance is returned.
	 */
	public static Ppse createInstance(SeConnection conn) {
		if (instance == null) {
			instance = new Ppse(conn);
		}
		return instance;
	}

	/**
	 * Send a PPSE store command with the given action and data
	 */
	private void sendCommand(final int action, final byte[] data)
			throws SeConnectionException {
		byte[] result;
		byte[] command;

		try {
			// setup command
			command = new byte[data != null ? (6 + data.length - 1) : 6];

			// setup header
			command[0] = (byte) 0x80;
			command[1] = (byte) 0xd2;
			command[2] = (byte) action;
			command[3] = (byte) 0x00;

			// setup length
			if (data != null && data.length > 0) {
				// The length is one byte, so data must not exceed 255 bytes.
				command[4] = (byte) data.length;
				System.arraycopy(data, 0, command, 5, data.length);
			} else {
				command[4] = (byte) 0x01;
				command[5] = (byte) 0x00;
			}
			log("APDU command: ".concat(ByteArray.bytesToHexString(command)));

			result = connection.exchange("325041592E5359532E4444463031", command);

			log("APDU response: ".concat(ByteArray.bytesToHexString(result)));

			// check status codes
			int status = ByteArray.getShortBE(result, result.length - 2);

			if (0x9000 != status) {
				throw new SeConnectionException(command,
						"Error reported by the Applet", status);
			}
		} finally {
			try {
				// The close always runs; close errors are swallowed so they cannot hide an
				// exchange failure.
				connection.close("325041592E5359532E4444463031");
			} catch (Exception e) {
			}
		}
	}

	public void registerPrimary(final ApplicationDetails details) {
		primaryEntry = buildAidRequest(details.getAid(),
				details.getApplicationLabel());
		sendCommand(ACTION_PUT_PRIMARY, buildPayload());
	}

	public void registerPrimary(final String aid) {
		primaryEntry = buildAidRequest(aid, null);
		sendCommand(ACTION_PUT_PRIMARY, buildPayload());
	}

	public void registerSecondary(final ApplicationDetails details) {
		secondaryEntry = buildAidRequest(details.getAid(),
				details.getApplicationLabel());
		sendCommand(ACTION_PUT_SECONDARY, buildPayload());
	}

	public void registerSecondary(final String aid) {
		secondaryEntry = buildAidRequest(aid, null);
		sendCommand(ACTION_PUT_SECONDARY, buildPayload());
	}

	public void setExtraData(final byte[] ed) {
		extraData = ed;
	}

	public byte[] getExtraData() {
		return extraData;
	}

	public void release() {
		instance = null;
	}

	/**
	 * TLV builder for a single AID entry
	 */
	private static byte[] buildAidRequest(final String aid, String label) {
		int offset = 0;

		// The whole entry must fit in 256 bytes, and each length is written as one byte.
		byte[] buffer = new byte[256];

		// 0x4f: Application Identifier (Mandatory)
		offset = TLVBuilder.putTag(0x4f, buffer, offset);

		byte[] aidData = ByteArray.hexStrToBytes(aid);
		int length = aidData.length;

		// AIDs whose tenth hex digit is '4' are cut to 7 bytes
		if (aid.charAt(9) == '4') {
			length = 7;
		}

		buffer[offset++] = (byte) length;
		System.arraycopy(aidData, 0, buffer, offset, length);
		offset += length;

		// 0x50: Application Label (Optional) default: none
		if (label != null) {
			offset = TLVBuilder.putTag(0x50, buffer, offset);
			// Uses the platform default charset.
			aidData = label.getBytes();
			buffer[offset++] = (byte) aidData.length;
			System.arraycopy(aidData, 0, buffer, offset, aidData.length);
			offset += aidData.length;
		}


		// 0x87: App priority
		offset = TLVBuilder.putTag(0x87, buffer, offset);
		// Priority is always 1 length byte holding 0.
		buffer[offset++] = (byte) 0x01;
		buffer[offset++] = (byte) 0x00;



		// trim buffer
		return ByteArray.trimBuffer(buffer, offset);
	}

	public void sendApplicationList(final Vector aidDetailsVector) {

		byte[] buffer = new byte[256];

		// TLV-Wrapper for all tags
		int wrapperLengthOffset = TLVBuilder.putTag(0xa5, buffer, 0);

		// 0xBF0C template holding the application entries
		int directoryLengthOffset = TLVBuilder.putTag(0xbf0c, buffer,
				wrapperLengthOffset + 1);
		int offset = directoryLengthOffset + 1;

		for (int i = 0; i < aidDetailsVector.size(); i++) {
			int entryLengthOffset = TLVBuilder.putTag(0x61, buffer, offset);

			ApplicationDetails appDetails = (ApplicationDetails) aidDetailsVector
					.elementAt(i);

			// 0x4f: Application Identifier (Mandatory)
			offset = TLVBuilder.putTag(0x4f, buffer, entryLengthOffset + 1);

			byte[] aidData = ByteArray.hexStrToBytes(appDetails.getAid());
			buffer[offset++] = (byte) aidData.length;
			System.arraycopy(aidData, 0, buffer, offset, aidData.length);
			offset += aidData.length;

			// 0x50: Application Label (Optional) default: none
			if (appDetails.getApplicationLabel() != null) {
				offset = TLVBuilder.putTag(0x50, buffer, offset);
				aidData = appDetails.getApplicationLabel().getBytes();
				buffer[offset++] = (byte) aidData.length;
				System.arraycopy(aidData, 0, buffer, offset, aidData.length);
				offset += aidData.length;
			}

			// 0x87: App priority (Mandatory)
			offset = TLVBuilder.putTag(0x87, buffer, offset);
			buffer[offset++] = (byte) 0x01;
			// The priority is the list position, so the vector order sets priority 0, 1, 2...
			buffer[offset++] = (byte) i;

			buffer[entryLengthOffset] = (byte) (offset - entryLengthOffset - 1);
		}

		// add extra data
		if (extraData != null) {
			offset = TLVBuilder.putTLV(0x61, extraData, buffer, offset);
		}

		buffer[directoryLengthOffset] = (byte) (offset - directoryLengthOffset - 1);
		buffer[wrapperLengthOffset] = (byte) (offset - wrapperLengthOffset - 1);
		// This does not touch the stored primary or secondary entry, so a later syncPayload
		// rebuilds from those, not from this list.
		sendCommand(Ppse.ACTION_PUT_PRIMARY, ByteArray.trimBuffer(buffer,
				offset));
	}

	/**
	 * Send the current payload to the secure element, or the delete action
	 * when there is nothing to send.
	 */
	public void syncPayload() {
		if (secondaryEntry != null || primaryEntry != null
				|| extraData != null) {
			// The action matches the entry buildPayload picks, since secondary takes precedence.
			sendCommand(secondaryEntry != null ? ACTION_PUT_SECONDARY
					: ACTION_PUT_PRIMARY, buildPayload());
		} else {
			sendCommand(Ppse.ACTION_DELETE, null);
		}
	}

	/**
	 * Send the delete action without data.
	 */
	public void deleteApplet() throws SeConnectionException {
		sendCommand(ACTION_DELETE, null);
	}

	/**
	 * Build the A5 template holding the primary or secondary entry and the
	 * extra data
	 */
	private byte[] buildPayload() {

		byte[] pl = new byte[256];

		// TLV-Wrapper for all tags
		int wrapperLengthOffset = TLVBuilder.putTag(0xa5, pl, 0);

		// 0xBF0C template holding the application entries
		int directoryLengthOffset = TLVBuilder.putTag(0xbf0c, pl,
				wrapperLengthOffset + 1);
		int offset = directoryLengthOffset + 1;

		// Only one entry is sent, and a secondary entry hides the primary one.
		if (secondaryEntry != null) {
			offset = TLVBuilder.putTLV(0x61, secondaryEntry, pl, offset);
		} else if (primaryEntry != null) {
			offset = TLVBuilder.putTLV(0x61, primaryEntry, pl, offset);
		}

		// add extra data
		if (extraData != null) {
			// The extra data is wrapped as its own 61 entry after the AID entry.
			offset = TLVBuilder.putTLV(0x61, extraData, pl, offset);
		}

		// fill in the template lengths
		pl[directoryLengthOffset] = (byte) (offset - directoryLengthOffset - 1);
		pl[wrapperLengthOffset] = (byte) (offset - wrapperLengthOffset - 1);
		// trim buffer
		return ByteArray.trimBuffer(pl, offset);
	}

	/**
	 * @return the payload built from the current entries, or null when there
	 *         are none
	 */
	public byte[] getPayload() {
		return (secondaryEntry == null && primaryEntry == null && extraData == null) ? null
				: buildPayload();
	}

	/**
	 * Clear the secondary entry and send the clear action.
	 */
	public void clearSecondary() throws SeConnectionException {
		// Cleared before sending, so it stays cleared even if the command fails.
		secondaryEntry = null;
		sendCommand(ACTION_CLEAR_SECONDARY, null);
	}

	/**
	 * log some trace message to the console only if license feature 41 is
	 * enabled
	 */
	private static void log(final String message) {
		if (License.getInstance().isFeatureEnabled(41)) {
			System.out.println(message);
		}
	}

	/**
	 * Read the lifecycle state and the applet version from the select
	 * response, once.
	 * 
	 * @return always true
	 */
	public boolean loadVersion() {
		// If the response had no 89 tag, the state stays -1 and every call reopens the connection
		// without reading again.
		if (-1 == lifecycleState) {
			try {
				try {
					connection.open("325041592E5359532E4444463031");
					if (appVersion == null) {
						byte[] response = connection
								.getSelectResponse("325041592E5359532E4444463031");
						if (response != null) {
							new ResponseParser(response);
						} else {
							// With no select response, the state becomes 0 so later calls skip
							// loading.
							appVersion = "unknown";
							lifecycleState = 0;
						}
					}
				} finally {
					try {
						connection.close("325041592E5359532E4444463031");
					} catch (Exception e) {
					}
				}
			} finally {
				try {
					connection.close("325041592E5359532E4444463031");
				} catch (Exception e) {
				}
			}
		}

		if (STATE_ACTIVE == lifecycleState) {
		}
		return true;
	}

	/**
	 * Retrieve the applet version
	 * 
	 * @return the version string
	 */
	public String getAppVersion() {
		loadVersion();
		// This may be null when the response carried no 9F08 tag.
		return appVersion;
	}

}
