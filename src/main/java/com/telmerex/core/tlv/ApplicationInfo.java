package com.telmerex.core.tlv;

import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVParser;

/**
 * The application a push message names: its TLV payload is parsed for the AID (tag 0x4F).
 */
public final class ApplicationInfo extends TLVParser {

    private static final int AID_TAG = 0x4F;

    private String aid = null;

    public ApplicationInfo(byte[] data) {
        parseTLV(data, 0, data.length);
    }

    /**
     * The AID as a hex string, or null when the payload carries none.
     */
    public String getAid() {
        return aid;
    }

    @Override
    public void parseTag(int tag, int length, byte[] bytes, int offset) {
        if (tag == AID_TAG) {
            aid = ByteArray.bytesToHexString(bytes, offset, length, "");
        }
    }
}
