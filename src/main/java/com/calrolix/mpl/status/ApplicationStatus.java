/*
 * Decodes an application template from a Get Status response into typed fields, through the
 * TLVParser callback parseTag. The factories create an empty instance and start the inherited
 * parseTLV. parseTag handles each element, and for the group member, CREL and policy-restricted
 * lists it calls parseTLV again on the nested value. While such a list is parsed, the shared
 * currentList field sends AID elements into that list instead of the aid field. Parsing never
 * fills the label; only setApplicationLabel sets it.
 */
package com.calrolix.mpl.status;

import com.calrolix.lokwallet.ApplicationDetails;
import com.calrolix.lokwallet.DisplayControlTemplate;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVParser;

import java.util.Vector;

public class ApplicationStatus extends TLVParser implements ApplicationDetails {

    public final static String AID = "4F9F707F20A2A487";

    final static public int TAG_APPLICATION_TEMPLATE = 0x61;
    final static public int AID_TAG = 0x4F;
    final static public int LIFE_CYCLE_TAG = 0x9F70;
    final static public int DISPLAY_CONTROL_TAG = 0x7F20;
    final static public int PRIORITY_INDICATOR_TAG = 0x80;
    final static public int DISPLAY_INDICATOR_TAG = 0x81;
    final static public int GROUP_HEAD_TAG = 0xA2;
    final static public int GROUP_MEMBERS_TAG = 0xA3;
    final static public int CREL_APPLICATION_TAG = 0xA4;
    final static public int POLICY_RESTRICTED_APP_TAG = 0xA5;
    final static public int DISCRETIONARY_DATA_TAG = 0xA6;
    final static public int APPLICATION_FAMILY_TAG = 0x87;
    final static public int DISPLAY_INDICATOR_VALUE_TAG = 0x88;
    final static public int ASSIGNED_PROTOCOLS_TAG = 0x8C;
    final static public int CONTINUOUS_PROCESSING_TAG = 0x8A;
    final static public int RECOGNITION_ALGO_TAG = 0x8B;

    /* Application family codes. */
    final static public int FAMILY_TRANSPORT = 0x01;
    final static public int FAMILY_PAYMENT = 0x02;
    final static public int FAMILY_IDENTIFICATION = 0x03;
    final static public int FAMILY_TELECOMMUNICATIONS = 0x04;
    final static public int FAMILY_MEDICAL = 0x05;
    final static public int FAMILY_MULTIMEDIA = 0x06;
    final static public int FAMILY_GAMING = 0x07;
    final static public int FAMILY_DATA_STORAGE = 0x08;
    final static public int FAMILY_LOYALTY = 0x09;

    private String aid;
    private String groupHead;
    private Vector groupMembers;
    private Vector crelApplication;
    private Vector policyRestrictedApp;
    private byte[] discretionaryData;
    private byte[] continuousProcessing;
    private byte[] assignedProtocols;
    private byte[] recognitionAlgo;

    /**
     * Non-null only during a nested list parse; it makes AID elements go into that list.
     */
    private Vector currentList;

    /**
     * Whole template size in bytes (tag byte, length field and value), set only by
     * fromGetStatusResponseAt.
     */
    private int templateLength;

    private String applicationLabel = null;
    /**
     * -1 marks an integer field whose tag was not present; object fields stay null in that case.
     */
    private int lifeCycle = -1;
    private DisplayControlTemplate displayControl = null;
    private int updateCounter = -1;
    private int priorityIndicator = -1;
    private int applicationFamily = -1;
    private int displayIndicator = -1;


    ApplicationStatus()
    {

    }

    public static ApplicationStatus fromGetStatusResponse(byte[] status)
    {
        return fromGetStatusResponseAt(status, 0);
    }

    /**
     * Expects tag 0x61 at offset and otherwise throws SeConnectionException, which is unchecked
     * since no throws clause is declared.
     */
    public static ApplicationStatus fromGetStatusResponseAt(byte[] status, int offset)
    {
        ApplicationStatus ret = new ApplicationStatus();

        int location = offset;

        // Verify and skip over the outer template tag.
        if (TAG_APPLICATION_TEMPLATE == status[location]) {
            location += 1;
        } else {
            throw new SeConnectionException(null, "Invalid template returned from Get Status.");
        }

        ret.templateLength = ret.getTLVLength(status, location);
        // Adds the length field's size and the one tag byte to the value length, e.g. a 16-byte
        // value with a one-byte length field gives 18.
        ret.templateLength += (ret.getTLVLengthLength(status, location) + 1);

        ret.parseTLV(status, location);

        return ret;
    }

    /**
     * Parses a bare run of elements without the template tag check, so templateLength stays 0.
     */
    public static ApplicationStatus fromTlvRange(byte []data,int offset, int length) {
        ApplicationStatus ret = new ApplicationStatus();
        ret.parseTLV(data,offset,length);
        return ret;
    }
    
    public int getTemplateLength()
    {
        return templateLength;
    }

    @Override
    public String getAid()
    {
        return aid;
    }

    @Override
    public int getApplicationFamily()
    {
        return applicationFamily;
    }

    @Override
    public String getApplicationLabel()
    {
        return applicationLabel;
    }

    @Override
    public byte[] getAssignedProtocols()
    {
        return assignedProtocols;
    }

    @Override
    public byte[] getContinuousProcessing()
    {
        return continuousProcessing;
    }

    @Override
    public Vector getCrelApplication()
    {
        return crelApplication;
    }

    @Override
    public byte[] getDiscretionaryData()
    {
        return discretionaryData;
    }

    @Override
    public DisplayControlTemplate getDisplayControlInformation()
    {
        return displayControl;
    }

    @Override
    public int getDisplayIndicator()
    {
        return displayIndicator;
    }

    @Override
    public String getGroupHead()
    {
        return groupHead;
    }

    @Override
    public Vector getGroupMembers()
    {
        return groupMembers;
    }

    @Override
    public int getLifeCycle()
    {
        return lifeCycle;
    }

    @Override
    public Vector getPolicyRestrictedApp()
    {
        return policyRestrictedApp;
    }

    @Override
    public int getPriorityIndicator()
    {
        return priorityIndicator;
    }

    @Override
    public byte[] getRecognitionAlgo()
    {
        return recognitionAlgo;
    }

    @Override
    public int getUpdateCounter()
    {
        return updateCounter;
    }

    @Override
	public void parseTag(int tag, int length, byte[] value, int offset)
    {
        switch (tag)
        {
        case AID_TAG:
            // Inside a list tag the AID joins that list as hex; otherwise it becomes the
            // application's own AID.
            if (null != currentList) {
                currentList.addElement(ByteArray.bytesToHexString(value, offset, length, ""));
            } else {
                aid = ByteArray.bytesToHexString(value, offset, length, "");
            }
            break;
        case LIFE_CYCLE_TAG:
            // Decoded with getShortBE from the value's start; the element length is not checked.
            lifeCycle = ByteArray.getShortBE(value, offset);
            break;
        case DISPLAY_CONTROL_TAG:
            displayControl = DisplayTemplate.fromBytes(value, offset);
            break;
        case PRIORITY_INDICATOR_TAG:
            // The 0x80 element's value is stored as the update counter.
            updateCounter = ByteArray.getShortBE(value, offset);
            break;
        case DISPLAY_INDICATOR_TAG:
            // The 0x81 element is stored as the priority indicator as a signed byte, so 0x80 and
            // above become negative.
            priorityIndicator = value[offset];
            break;
        // Example: a value 4F 04 A0 00 00 01 yields the group head A0000001.
        case GROUP_HEAD_TAG:
            // Skip 2 byte length and tag.
            groupHead = ByteArray.bytesToHexString(value, offset + 2, length - 2, "");
            break;
        case GROUP_MEMBERS_TAG:
            // Each list tag starts a fresh list, so a repeated tag replaces the earlier one.
            // currentList is cleared after the nested parse so that later AIDs go to aid.
            groupMembers = new Vector();
            currentList = groupMembers;
            parseTLV(value, offset, length);
            currentList = null;
            break;
        case CREL_APPLICATION_TAG:
            crelApplication = new Vector();
            currentList = crelApplication;
            parseTLV(value, offset, length);
            currentList = null;
            break;
        case POLICY_RESTRICTED_APP_TAG:
            policyRestrictedApp = new Vector();
            currentList = policyRestrictedApp;
            parseTLV(value, offset, length);
            currentList = null;
            break;
        case DISCRETIONARY_DATA_TAG:
            // Raw-byte fields copy their slice so they don't share the response buffer.
            discretionaryData = new byte[length];
            System.arraycopy(value, offset, discretionaryData, 0, length);
            break;
        case APPLICATION_FAMILY_TAG:
            // Masked to 0..255, unlike the signed display and priority indicator bytes.
            applicationFamily = value[offset] & 0xff;
            break;
        case DISPLAY_INDICATOR_VALUE_TAG:
            // Signed byte, so values 0x80 and above are negative.
            displayIndicator = value[offset];
            break;
        case CONTINUOUS_PROCESSING_TAG:
            continuousProcessing = new byte[length];
            System.arraycopy(value, offset, continuousProcessing, 0, length);
            break;
        case RECOGNITION_ALGO_TAG:
            recognitionAlgo = new byte[length];
            System.arraycopy(value, offset, recognitionAlgo, 0, length);
            break;
        case ASSIGNED_PROTOCOLS_TAG:
            assignedProtocols = new byte[length];
            System.arraycopy(value, offset, assignedProtocols, 0, length);
            break;
        default:
            // Ignoring unknown tag.
            break;
        }
    }

    @Override
    public void setApplicationLabel(String applicationLabel)
    {
        this.applicationLabel = applicationLabel;
    }
}
