/*
 * Talks to a fixed secure-element applet, addressed by CRS_AID, through a single shared
 * connection. Queries build a TLV filter and send it with sendAndParseStatus; transceive repeats
 * the exchange while the card answers status word 0x6310 and concatenates the data. StatusParser
 * then refills the shared entries vector, which the caller reads at once. Enable and
 * default-selection changes go through sendCommand. The applet version and info come from the
 * select response and are cached in static fields. create() must run before getInstance().
 */
package com.calrolix.mpl.status;

import com.calrolix.lokplatform.license.License;
import com.calrolix.lokwallet.ApplicationDetails;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVBuilder;
import com.calrolix.utilities.TLVParser;

import java.util.Enumeration;
import java.util.Vector;

public class CrsManager {
	public final SeConnection connection;  
	
	private static final String CRS_AID = "A00000015143525300";

	public static final byte ALL_BITS = (byte) 0xFF;
	/**
	 * These caches are static, so they survive clearInstance and are reused by any later instance.
	 */
	private static int appletVersion = -1;
	private static String appletInfo = null;
	private static CrsManager instance = null;

	public static final int LIFE_CYCLE_TAG = 0x9F70;

	/**
	 * Shared by every query. Each query's results must be read right after sendAndParseStatus,
	 * before another query overwrites the vector.
	 */
	Vector entries = null;

	private CrsManager(SeConnection connection) {
		this.connection = connection;
    entries = new Vector();
	}

	public static CrsManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("CRS not instantiated.");
		}
		return instance;
	}

	/**
	 * Once an instance exists, later calls return it and ignore their connection argument until
	 * clearInstance resets it.
	 */
	public static CrsManager create(SeConnection connection) {
		if (instance == null)
			instance = new CrsManager(connection);
		return instance;
	}

	/**
	 * Builds a header-plus-data command with P1/P2 from the arguments. A null or empty body sends
	 * a zero length byte and no data.
	 */
	private void sendCommand(int p1, int p2, byte[] data, int len)
	throws SeConnectionException
	{		
    byte[] cmd = new byte[len + 5];
	  cmd[0] = (byte) 0x80;
	  cmd[1] = (byte) 0xf0;
	  cmd[2] = (byte) p1;
	  cmd[3] = (byte) p2;
    if (data == null || len <= 0) {
      cmd[4] = 0;
    } else {
      cmd[4] = (byte) len;
      System.arraycopy(data, 0, cmd, 5, len);
    }
    transceive(cmd, true);
	} 

  /**
   * Same layout as sendCommand, with fixed P1 0x40 and P2 0. The array has one extra trailing
   * byte, which stays zero.
   */
  private void sendAndParseStatus(byte[] data, int len)
  throws SeConnectionException
  {
    byte[] cmd = new byte[len + 6];
    cmd[0] = (byte) 0x80;
    cmd[1] = (byte) 0xf2;
    cmd[2] = 0x40;
    cmd[3] = 0;
    if (data == null || len <= 0) {
      cmd[4] = 0;
    } else {
      cmd[4] = (byte) len;
      System.arraycopy(data, 0, cmd, 5, len);
    }    
    byte[] rsp = transceive(cmd, false);

    if (rsp == null) {
      throw new SeConnectionException(null, "No response data returned.");
    }

    // The parser is built only to run its constructor, which clears entries and fills it from rsp.
    new StatusParser(rsp);
  }

	/**
	 * Each response ends in a two-byte big-endian status word, and the bytes before it are
	 * appended to buff. While the status is 0x6310, the same command is sent again with P1 set to
	 * 0x80 (incremental) or P2 set to 1. The connection is closed even if the exchange throws. Any
	 * final status other than 0x9000 throws, carrying the last command sent. The method returns
	 * null when no data bytes arrived.
	 */
	private byte[] transceive(byte[] cmd, boolean incremental)
	throws SeConnectionException
	{
    byte[] buff = new byte[4096];
    int resp = 0x6310;
    int offset = 0;

		try {
			while (resp == 0x6310) {
        log("APDU command: " + ByteArray.bytesToHexString(cmd));

        byte[] rsp = connection.exchange(CRS_AID, cmd);
        log("APDU response: " + ByteArray.bytesToHexString(rsp));

        resp = ByteArray.getShortBE(rsp, rsp.length - 2);

        if (rsp.length > 2) {
          System.arraycopy(rsp, 0, buff, offset, rsp.length - 2);
          offset += rsp.length - 2;
        }

        if (resp == 0x6310) {
          if (incremental) {
            cmd[2] = (byte) 0x80;
          } else {
            cmd[3] = 1;
          }
        }
      }

    } finally {
      // Failures while closing are swallowed so they can't replace an exception from the exchange
      // loop.
      try {
        connection.close(CRS_AID);
      }
      catch (Exception ioeEx) { 
        // Ignore
      }
    }

    if (0x9000 != resp) {
      throw new SeConnectionException(cmd, "Error reported by the Applet", resp);
    }

    byte[] data = null;
    if (offset > 0) {
      data = new byte[offset];
      System.arraycopy(buff, 0, data, 0, offset);
    }

		return data;
	}
  
  private static void log(String message) {
    // Output is printed only when license feature 41 is enabled.
    if (License.getInstance().isFeatureEnabled(41)) {
      System.out.println(message);
    }
  }

  private void readSelectResponse() 
  throws SeConnectionException
  {
    try {
      connection.open(CRS_AID);

      // A select response is parsed only while appletInfo is null. With no select response,
      // appletInfo becomes "unknown", appletVersion stays -1, and getAppletVersion returns -1.
      if (appletInfo == null) {
        byte[] rsp = connection.getSelectResponse(CRS_AID);
        if (rsp != null) {
          new SelectParser(rsp);
        }
        else {
          appletInfo = "unknown";
        }
      }
    }
    finally {
      try {
        connection.close(CRS_AID);
      }
      catch (Exception ioeEx) {
        // Ignore
      }
    }
  }

  public Enumeration getAidsByFamily(int family) 
  throws SeConnectionException
  {
    byte[] data = new byte[256];
    
    // putTag returns the offset just past the tag, where the length byte goes. An empty AID tag
    // and a one-byte family value form the filter.
    int e = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, 0);
    int f = e + 1;
    data[e] = (byte) 0; // Len

    e = TLVBuilder.putTag(ApplicationStatus.APPLICATION_FAMILY_TAG, data, f);
    f = e + 1;
    data[e] = (byte) 1; // Len
    data[f++] = (byte) family;
    
    // The 0x5C list length is written after the nested tag is placed: e - f is the count of tag
    // bytes putTag wrote, for example 2 for a two-byte tag.
    e = TLVBuilder.putTag(0x5c, data, f);
    f = e + 1;
    e = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, f);
    data[f - 1] = (byte) (e - f);

    entries.removeAllElements();

    sendAndParseStatus(data, e);

    Vector stat = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      ApplicationStatus status = (ApplicationStatus) entries.elementAt(i);
      stat.addElement(status.getAid());
    }
    return stat.elements();
  }
    
	public void setEnabled(String aid, boolean enable)
	throws SeConnectionException
	{
		// A null aid sends nothing and returns normally. P2 is 0x01 to enable and 0x00 to disable.
		if (aid != null) {
			byte[] aid_bytes  = ByteArray.hexStrToBytes(aid);
			byte[] data = new byte[256];
			int len = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, 0);
			data[len++] = (byte) aid_bytes.length;
			System.arraycopy(aid_bytes, 0, data, len, aid_bytes.length);
			len += aid_bytes.length;
      sendCommand(0x01, enable ? 0x01 : 0x00, data, len);
		}
	}

	public void setDefaultSelected(boolean selectable)
	throws SeConnectionException
	{
		byte[] data = new byte[5];
		// The body is tag 0x80, length 1, value 0x40, so 3 of the 5 bytes are used. P2 is 0x80
		// when selectable and 0 otherwise.
		int len = TLVBuilder.putTag((byte) 0x80, data, 0);
		data[len++] = (byte) 1;
		data[len++] = (byte) 0x40;
		
    sendCommand(0x04, selectable ? 0x80 : 0, data, len);
	} 

	public boolean accepts(ApplicationDetails appl)
    throws SeConnectionException
	{
		// Always accepts; the Applet is not consulted.
		return true;
	}

  public ApplicationStatus findApplet(String aid) 
  throws SeConnectionException
  {
    ApplicationStatus stat = null;
    if (aid == null) {
      return null;
    }

    // The filter holds the full AID, but the reply can list several entries, so the loop below
    // still picks the exact match.
    byte[] aid_bytes  = ByteArray.hexStrToBytes(aid);
    byte[] data = new byte[256];
    
    int e = 0; // Offset into outbound data

    int f = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, 0);
    data[f] = (byte) aid_bytes.length;
    e = f + 1;
    System.arraycopy(aid_bytes, 0, data, e, aid_bytes.length);
    e += aid_bytes.length;

    entries.removeAllElements();

    sendAndParseStatus(data, e);

    if (!entries.isEmpty()) {
      for (int i = 0; i < entries.size(); i++) {
        stat = (ApplicationStatus) entries.elementAt(i);
        // Matching uses String.equals, so the given aid must match the string form returned by
        // getAid exactly.
        if (aid.equals(stat.getAid())) {
          return stat;
        }
      }
    }
    
    return null;
  }

  // Communication return value indicating whether the CRS is enabled or not
	public boolean isEnabled(String aid) 
	{
		if (aid == null) {
      throw new SeConnectionException(null, "No AID specified.");
		}

    boolean enabled;
		byte[] aid_bytes  = ByteArray.hexStrToBytes(aid);
		byte[] data = new byte[256];

		int e = 0;
		int f = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, e);
    data[f] = (byte) aid_bytes.length;
		e = f +1;
		System.arraycopy(aid_bytes, 0, data, e, aid_bytes.length);
		e += aid_bytes.length;

    // Relative to Life Cycle Data
    f = TLVBuilder.putTag(0x5c, data, e);
    // The 0x5C list asks for the life-cycle tag; its length byte at f is back-filled once putTag
    // has returned the end offset.
    e = TLVBuilder.putTag(LIFE_CYCLE_TAG, data, f + 1);
    data[f] = (byte) (e - f - 1);

    sendAndParseStatus(data, e);

    if (entries.size() == 0) {
      enabled = false;
    }
		else {
      ApplicationDetails appl = (ApplicationDetails) entries.elementAt(0);
      // Only bit 0x01 of the first entry's life-cycle value is tested; an empty reply counts as
      // disabled.
      if ((appl.getLifeCycle() & 0x01) != 0x00) {
        log("GET STATUS: CRS is enabled");
        enabled = true;
      }
			else {
        log("GET STATUS: CRS is disabled");
        enabled = false;
      }
    }

    return enabled;
	}

  public void clearInstance() {
    instance = null;
  }

  /**
   * A select response with no 0x80 tag leaves the value at -1, so every such call reads the select
   * response again.
   */
  public int getAppletVersion() {
    if (-1 == appletVersion) {
      readSelectResponse();
    }
    return appletVersion;
  }

	public String getAppletInfo() {
      if (appletInfo == null) {
          readSelectResponse();
      }
      return appletInfo;
  }

  public Enumeration getApplicationFamilies()
  throws SeConnectionException
  {
    byte[] data = new byte[256];
    
    int e = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, 0);
    data[e] = 0; // Len

    // The AID tag is empty, and the 0x5C list asks for the application family tag; the list length
    // is back-filled as in isEnabled.
    int f = TLVBuilder.putTag(0x5c, data, e + 1);
    e = TLVBuilder.putTag(ApplicationStatus.APPLICATION_FAMILY_TAG, data, f + 1);
    data[f] = (byte) (e - f - 1);

    entries.removeAllElements();

    sendAndParseStatus(data, e);

    Vector afs = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      ApplicationStatus stat = (ApplicationStatus) entries.elementAt(i);
      afs.addElement(new Integer(stat.getApplicationFamily()));
    }
    return afs.elements();
  }

  public Enumeration getAids() 
  throws SeConnectionException
  {
    byte[] data = new byte[256];

    int e = 0; // Offset into data   

    int f = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, e);
    data[f] = 0; // Len
    e = f + 1;
    f = TLVBuilder.putTag(0x5c, data, e);
    // An empty AID tag matches every entry, and the 0x5C list asks only for the AID tag in each
    // reply.
    e = TLVBuilder.putTag(ApplicationStatus.AID_TAG, data, f + 1);
    data[f] = (byte) (e - f - 1);

    entries.removeAllElements();

    sendAndParseStatus(data, e);

    Vector aids = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      ApplicationStatus stat = (ApplicationStatus) entries.elementAt(i);
      aids.addElement(stat.getAid());
    }
    return aids.elements();
  }

  /**
   * Clears entries and parses the reply at once. Each application template is added as an
   * ApplicationStatus, and any other top-level tag throws, which aborts the whole query.
   */
  final class StatusParser extends TLVParser {

    private CrsManager manager = CrsManager.this;

    StatusParser(byte[] data) {
      manager.entries.removeAllElements();
      parseTLV(data, 0, data.length);
    }

    @Override
    public final void parseTag(int tag, int len, byte[] data, int sx) {
      switch (tag) {
        case ApplicationStatus.TAG_APPLICATION_TEMPLATE:
          ApplicationStatus info = ApplicationStatus.fromTlvRange(data, sx, len);
          manager.entries.addElement(info);
          break;
        default:
          throw new SeConnectionException(null, "Invalid response from the Get Status APDU.");
        }
      }
    }

  /**
   * Parsing starts two bytes into the response and fills the outer class's static appletVersion
   * and appletInfo fields.
   */
  final class SelectParser extends TLVParser {

    SelectParser(byte[] data) {
      // Skip the first 2 bytes of the response
      parseTLV(data, 2, data.length - 2);
    }

    @Override
    public final void parseTag(int tag, int len, byte[] data, int sx) {
      switch (tag) {
        case 0x80:
          // The version is read as a big-endian two-byte value from the start of the tag's data.
          appletVersion = ByteArray.getShortBE(data, sx);
          break;
        case 0xA5:
          // The 0xA5 template is parsed recursively, so tags nested inside it reach this same
          // switch.
          parseTLV(data, sx, len);
          break;
        case 0x9f08:
          appletInfo = ByteArray.bytesToHexString(data, sx, len, "");
          break;
        default:
          break;
      }
    }
  }
}
