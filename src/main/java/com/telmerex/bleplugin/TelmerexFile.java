/*
 * Holds one file's key material, payload and request metadata, and converts the key and payload
 * fields to and from a fixed version-1 byte layout. The byte[] constructor parses that layout, and
 * serialize writes it back in the same field order. The String constructor only selects an
 * OperationType. Setters enforce exact lengths (16 bytes for keys, filename and precondition, 4
 * for keyDeriveInfo, n*16 for data) and report a wrong length as BleException -102. Mode, name,
 * filename, precondition and operation exist only in memory.
 */
package com.telmerex.bleplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serialized layout: 4-byte version (1), keyRO 16, keyRW 16, keyDeriveInfo 4, fileSize 2, then
 * data. The header is 42 bytes. Setters store the caller's array without copying it.
 */
public class TelmerexFile {

    private int mode;
    private String name;
    private OperationType operation;
    private byte[] keyRO;
    private byte[] keyRW;
    private byte[] keyDeriveInfo;
    private byte[] data;
    /**
     * A short, so sizes above 32767 are held as negative values; JsonMessages masks with 0xFFFF to
     * report 0-65535.
     */
    private short fileSize;
    private byte[] precondition;
    private byte[] filename;

    public TelmerexFile() {
    }

    /**
     * A null name makes valueOf throw NullPointerException, which is not caught here and so does
     * not become BleException -201. All other fields keep their defaults.
     */
    public TelmerexFile(String operation) {
        try {
            // Exact, case-sensitive enum name, for example "READ".
            this.operation = OperationType.valueOf(operation);
        } catch (IllegalArgumentException e) {
            throw new BleException(-201, "Undefined operation type: " + operation);
        }
    }

    public TelmerexFile(byte[] serializedFile) {
        if (serializedFile == null) {
            throw new BleException(-200, "file is null");
        }
        // Version is checked first. An input shorter than 4 bytes is zero-padded by copyOfRange.
        int version = ByteUtils.bytesToInt(Arrays.copyOfRange(serializedFile, 0, 4));
        if (version != 1) {
            throw new BleException(-200, "file has an unknown version number: " + version);
        }
        // 44 = the 42-byte header plus at least 2 data bytes.
        if (serializedFile.length < 44) {
            throw new BleException(-200, "file is too small");
        }
        // Offsets follow the header: keyRO at 4-19, keyRW at 20-35, keyDeriveInfo at 36-39,
        // fileSize at 40-41, and data from 42 on. Each part is copied, so later changes to
        // serializedFile do not affect this object.
        keyRO = Arrays.copyOfRange(serializedFile, 4, 20);
        keyRW = Arrays.copyOfRange(serializedFile, 20, 36);
        keyDeriveInfo = Arrays.copyOfRange(serializedFile, 36, 40);
        fileSize = ByteUtils.bytesToShort(Arrays.copyOfRange(serializedFile, 40, 42));
        // Data read here skips setData's checks, so a 44-byte input yields 2 data bytes.
        // Operation, name, mode, filename and precondition stay unset.
        data = Arrays.copyOfRange(serializedFile, 42, serializedFile.length);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileSize(short value) {
        fileSize = value;
    }

    public void setFilename(byte[] filename) {
        // A null argument fails on .length with NullPointerException before the length check, as
        // in the other setters.
        if (filename.length != 16) {
            throw new BleException(-102, "'filename' has wrong length");
        }
        this.filename = filename;
    }

    /**
     * Writes fields in the order the byte[] constructor reads them. ByteBuffer writes big-endian.
     * name, mode, operation, filename and precondition are not included.
     */
    public byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // Version 1 is written as 00 00 00 01. With 32 data bytes, the output is 42 + 32 = 74
            // bytes.
            byteArrayOutputStream.write(ByteBuffer.allocate(4).putInt(1).array());
            byteArrayOutputStream.write(getKeyRO());
            byteArrayOutputStream.write(getKeyRW());
            byteArrayOutputStream.write(getKeyDeriveInfo());
            // For example, a fileSize of (short) -1 is written as FF FF.
            byteArrayOutputStream.write(ByteBuffer.allocate(2).putShort(getFileSize()).array());
            byteArrayOutputStream.write(getData());
        } catch (IOException e) {
            throw new BleException(-200, "Unable to create file data: " + e.getMessage());
        }
        return byteArrayOutputStream.toByteArray();
    }

    public OperationType getOperation() {
        return operation;
    }

    public void setKeyRO(byte[] keyRO) {
        if (keyRO.length != 16) {
            throw new BleException(-102, "'keyRO' has wrong length");
        }
        this.keyRO = keyRO;
    }

    public void setKeyRW(byte[] keyRW) {
        if (keyRW.length != 16) {
            throw new BleException(-102, "'keyRW' has wrong length");
        }
        this.keyRW = keyRW;
    }

    public byte[] getFilename() {
        return filename;
    }

    public String getName() {
        return name;
    }

    public void setKeyDeriveInfo(byte[] keyDeriveInfo) {
        if (keyDeriveInfo.length != 4) {
            throw new BleException(-102, "'keyDeriveInfo' has wrong length");
        }
        this.keyDeriveInfo = keyDeriveInfo;
    }

    public void setData(byte[] data) {
        // Length must be a multiple of 16 and at most 65536. For example, 32 passes and 20 is
        // rejected.
        if ((data.length % 16) != 0) {
            throw new BleException(-102, "'data' length is not n*16");
        }
        // The comparison is done in double. 65536 passes, while 65552, a multiple of 16, fails
        // here.
        if (data.length > Math.pow(2, 16)) {
            throw new BleException(-102, "'data' length is larger than 2^16");
        }
        this.data = data;
    }

    public byte[] getKeyRO() {
        return keyRO;
    }

    public void setPrecondition(byte[] precondition) {
        if (precondition.length != 16) {
            throw new BleException(-102, "'precondition' has wrong length");
        }
        this.precondition = precondition;
    }

    public byte[] getKeyRW() {
        return keyRW;
    }

    public byte[] getKeyDeriveInfo() {
        return keyDeriveInfo;
    }

    public byte[] getData() {
        return data;
    }

    public short getFileSize() {
        return fileSize;
    }

    public byte[] getPrecondition() {
        return precondition;
    }

    public int getMode() {
        return mode;
    }
}
