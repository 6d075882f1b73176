/*
 * Drives a smart-card reader by exchanging fixed 512-byte frames through a file named TEMP_SYS.DFI
 * on a registered storage volume. writeBuffer writes each request, and readFrame finds the reply
 * by matching the request's two header bytes and a 16-byte marker. openAvailableSession picks a
 * volume, and openSession opens and validates a session, starts a 500 ms heartbeat and sets boost
 * mode; closeSession undoes this. Every device command passes through sendRawCommand, which
 * serialises callers with busyLock and leaves the reply in the shared fields errorCode,
 * recvStatus, payloadLength and recvBuffer, so each caller must read them right after its own
 * call. enable7816 must run before transmitApdu: it parses the ATR, which chooses between the T=1
 * block exchange in exchangeBlocks and the reader's own chaining in sendChained.
 */
package com.bralevo.lib;

import android.app.Activity;
import android.util.Log;

import com.bralevo.lib.codec.HexCodec;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callers reach the shared instance through getInstance. The byte constructor only chains to the
 * private one, so every instance starts from the same defaults.
 */
public final class CardSession {
    /**
     * Static across instances: counts the heartbeat timers that openSession has started.
     */
    private static int sessionCount = 0;
    /**
     * For commands whose field1 is 8192, a reply with status high byte 0 is accepted only when its
     * low byte equals this value, which is the request's field2.
     */
    private int expectedCommand;
    private int commandCode;
    private int commandCode2;
    /**
     * Number of header bytes copied into the frame at offset 6. sendRawCommand always sets it to
     * 2, so only frameType and the sequence byte are written there.
     */
    private int dataLength;
    /**
     * Number of payload bytes copied into the frame at offset 16. A value above 480 gives error
     * 300.
     */
    private int dataLength2;
    /**
     * Payload of the last decoded reply, which pollStatus copies from offset 16 of receiveBuf.
     * Every command's result arrives here, so a caller must read it before its next command
     * overwrites it.
     */
    byte[] recvBuffer;
    /**
     * Both are big-endian 16-bit values, taken from bytes 0-1 and 2-3 of the last reply. A
     * recvStatus low byte of 0x60 makes pollStatus keep reading.
     */
    int recvTag;
    int recvStatus;

    /**
     * Byte count in recvBuffer, taken from reply bytes 4-5 and clamped to 0..480. In T=1 exchanges
     * it is the whole block length, including the prologue and the check byte.
     */
    private int payloadLength;

    private int headerLength;

    /**
     * Offset 0x1F0 (496) of the 16-byte marker, so the marker fills the last 16 bytes of a
     * 512-byte frame.
     */
    private int headerOffset;
    /**
     * Number of bytes gathered in chainBuffer from earlier chained I-blocks of the current
     * response.
     */
    private int chainLength;
    /**
     * Set when the APDU is longer than 254 bytes and its remainder must go out in a second
     * I-block.
     */
    private boolean largeChained;
    /**
     * Set once the card sends an I-block with the more-data bit. While it is set, R-blocks from
     * the card are answered as chaining acknowledgements.
     */
    private boolean chainingInProgress;
    /**
     * Sequence bit expected on the card's next I-block. It flips for each accepted I-block and is
     * reset by enable7816.
     */
    private boolean blockToggle;
    /**
     * Sequence bit of the next I-block this side sends. It flips after each send and is reset by
     * parseCardCapabilities.
     */
    private boolean blockSequence;
    /**
     * True from enable7816 until the first block arrives. While it is true, a third empty reply
     * ends the exchange with 408 instead of starting a resync.
     */
    private boolean firstAttempt;
    /**
     * Counts consecutive empty replies answered with a resend request. After two of them,
     * exchangeBlocks moves on to resync requests.
     */
    private int resendCount;

    /**
     * Counts resync requests sent in a row. An empty reply after three of them gives 408.
     */
    private int resyncCount;

    /**
     * Reads since the last rewind. It is kept across readFrame calls, and once it passes
     * pollTimeout it forces a wait and a rewind.
     */
    private int idleCount;

    // frame marker written into every request
    private byte[] sessionKey;
    // frame marker expected in every reply
    private byte[] expectedKey;
    /**
     * Prefixed data handed to both command scripts built in openSession.
     */
    private byte[] apduHeader;
    /**
     * Has ten bytes, but only the first two (frameType and sendSeq) are copied into frames.
     */
    private byte[] headerBuf;
    private byte[] payloadBuf;
    /**
     * Holds bytes 6-15 of the last decoded reply.
     */
    private byte[] recvHeader;
    /**
     * Passed to pollStatus as a count of polls, not as milliseconds: up to 40000 busy replies are
     * read, with 5 ms sleeps between them.
     */
    private int timeoutMs;
    /**
     * Both are set by parseCardCapabilities when a TD byte names protocol T=1 or T=0. atrFlagOne
     * makes transmitApdu use exchangeBlocks.
     */
    private boolean atrFlagOne;
    private boolean atrFlagZero;
    /**
     * Card's maximum block size, taken from TA3 or TA4 of a T=1 ATR. It is 32 when the ATR gives
     * none.
     */
    private int maxFrameSize;
    private byte frameType;
    /**
     * Incremented for every write and wraps as a byte. readFrame accepts only a reply that echoes
     * it at offset 7.
     */
    private byte sendSeq;
    /**
     * Limit on reads per readFrame call and on idleCount before a rewind. It is a count, not
     * milliseconds.
     */
    private long pollTimeout;
    private byte[] sendBuf;
    private byte[] receiveBuf;
    /**
     * Eight bytes copied from recvBuffer[2..9] of the Open Session reply.
     */
    private byte[] sessionId;
    /**
     * Set from the Validate Session result, and cleared by closeSession and by error code 50. Most
     * public methods throw "Invalid session" while it is false.
     */
    boolean sessionOpen;
    /**
     * Set by enable7816 and cleared by disable7816, by closeSession or by a reply with status high
     * byte 5. transmitApdu requires it.
     */
    boolean interface7816Enabled;
    private ProjectList errorReporter;
    /**
     * Command scripts built after validation. cmdSetB has cmdSetA's steps without the
     * emitCommand(9) step, and each of its addHexPattern numbers is one lower.
     */
    private SdkInitializer cmdSetA;
    private SdkInitializer cmdSetB;
    /**
     * Filled by queryFirmwareVersion and zeroed by closeSession. openSession reads the version
     * again while the major number is 0.
     */
    private int firmwareMajor;
    private int firmwareMinor;
    private int firmwareUpgrade;
    /**
     * Status shared by all steps: device codes, disk codes 100-105, 200 for no IO response,
     * 300/301 for length errors and 405-409 from the T=1 exchange. checkError reads it.
     */
    int errorCode;
    private TimerTask keepAliveTask;
    private Timer keepAliveTimer;
    private TempSysIO tempFile;
    boolean ready;
    /**
     * Acquired for the whole of each sendRawCommand exchange.
     */
    private SessionLock busyLock;
    /**
     * Set after a successful payment call and cleared by stopPayment or closeSession. While it is
     * set, enable7816, disable7816 and the boost-mode step refuse to run.
     */
    boolean contactlessEnabled;
    /**
     * Taken from bit 0x02 of recvBuffer[1] in the last status reply. enable7816 refuses while it
     * is set.
     */
    private boolean cardInField;
    /**
     * True while sendRawCommand runs; checkDeviceStatus skips its work while it is set.
     */
    boolean busy;
    /**
     * Defaults to 120 and is raised to 300 by extendTimeout.
     */
    int apduTimeout;
    private int retryLimit;
    private byte[] chainBuffer;

    /**
     * Buffer sizes fit the frame: a 16-byte head, 480-byte payload and 16-byte marker make 512.
     * chainBuffer holds the data of chained T=1 blocks, up to 258 bytes. maxFrameSize 32
     * is the T=1 default until an ATR says otherwise.
     */
    private CardSession() {
        this.largeChained = false;
        this.chainingInProgress = false;
        this.blockToggle = false;
        this.blockSequence = false;
        this.firstAttempt = true;
        this.resendCount = 0;
        this.resyncCount = 0;
        this.idleCount = 0;
        this.headerOffset = 0x1F0;
        this.sessionKey = new byte[] { 0x44, (byte) 0x87, 0x1F, (byte) 0xDB, 0x33, 0x46, (byte) 0x98, 0x44, 0x4C, 0x21, 0x54, 0x49, (byte) 0xF3, 0x4E, 0x4B, 0x53 };
        this.expectedKey = new byte[] { (byte) 0xF4, 0x44, 0x46, 0x3D, (byte) 0xC6, 0x5B, (byte) 0xF2, 0x44, (byte) 0xD0, 0x4C, 0x54, 0x52, 0x2F, 0x53, (byte) 0xED, 0x50 };
        this.headerBuf = new byte[10];
        this.payloadBuf = new byte[480];
        this.recvHeader = new byte[10];
        this.recvBuffer = new byte[480];
        this.timeoutMs = 40000;
        this.atrFlagOne = false;
        this.atrFlagZero = false;
        this.maxFrameSize = 32;
        this.frameType = 0x01;
        this.sendSeq = 0;
        this.pollTimeout = 1000L;
        this.sendBuf = new byte[512];
        this.receiveBuf = new byte[512];
        this.sessionId = new byte[8];
        this.sessionOpen = false;
        this.interface7816Enabled = false;
        this.errorReporter = new ProjectList();
        this.firmwareUpgrade = 0;
        this.keepAliveTimer = null;
        this.ready = true;
        this.busyLock = new SessionLock();
        this.contactlessEnabled = false;
        this.busy = false;
        this.apduTimeout = 120;
        this.retryLimit = 5;
        this.chainBuffer = new byte[258];
        this.apduHeader = new byte[] {(byte) 0xA0, 0, 0, 0, (byte) 0x03,(byte) 0x10, (byte) 0x10 };
    }

    CardSession(byte unused) {
        this();
    }

    /**
     * Reads replies until one has a status other than busy, and decodes it into recvTag,
     * recvStatus, payloadLength, recvHeader and recvBuffer. Returns 1 for a decoded reply and 0
     * when readFrame reports 200 (no IO response), which makes sendRawCommand write again. Returns
     * -1 for other read errors, or after pollCount busy replies (low status byte 0x60), in which
     * case errorCode becomes 64.
     */
    private int pollStatus(int pollCount) {
        int result = 0;

        while (pollCount > 0) {
            this.errorCode = this.readFrame();
            int status;
            if (this.errorCode == 0) {
                // The high byte is sign-extended before the OR. Bytes 4-5 of 0x80 0x00 give a
                // negative length, which the clamp below turns into 0.
                this.recvTag = this.receiveBuf[0] << 8 | this.receiveBuf[1] & 255;
                this.recvStatus = this.receiveBuf[2] << 8 | this.receiveBuf[3] & 255;
                this.payloadLength = this.receiveBuf[4] << 8 | this.receiveBuf[5] & 255;
                this.headerLength = this.recvHeader.length;

                for (int i = 0; i < this.headerLength; ++i) {
                    this.recvHeader[i] = this.receiveBuf[i + 6];
                }

                // Keeps the copy inside recvBuffer. Example: bytes 4-5 of 0x01 0xF4 mean 500,
                // which is cut to 480.
                if (this.payloadLength > this.recvBuffer.length) {
                    this.payloadLength = this.recvBuffer.length;
                }

                if (this.payloadLength < 0) {
                    this.payloadLength = 0;
                }

                for (int i = 0; i < this.payloadLength; ++i) {
                    this.recvBuffer[i] = this.receiveBuf[i + 0x10];
                }

                status = 0;
            } else {
                status = this.errorCode;
            }

            this.errorCode = status;
            // checkError is false only for its listed failure codes; here that means readFrame's
            // 103 or 200.
            if (!this.checkError()) {
                if (this.errorCode != 200) {
                    result = -1;
                }
                return result;
            }

            // A busy status means the same request is still outstanding, so only the read is
            // repeated, with no new write.
            if ((this.recvStatus & 255) == 96) {
                --pollCount;

                try {
                    Thread.currentThread();
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.getMessage();
                }
                continue;
            }

            result = 1;
            return result;
        }

        // Reached when pollCount busy replies have been read, or when pollCount was 0 or less from
        // the start.
        this.errorCode = 64;
        return -1;
    }

    /**
     * Opens a session on one volume. It reopens TEMP_SYS.DFI there, lists devices, opens and
     * validates a session, starts the heartbeat, then builds the command scripts and sets boost
     * mode. Returns 0 on success, 999 when Open Session is refused (the file is then deleted), 102
     * when validation fails, and 403 or 100 when file IO throws; openAvailableSession acts on
     * these codes.
     */
    private int openSession(StorageVolume storagePath) throws IOException {
        new File(storagePath.path);
        new StringBuilder("!!!!!!!!!!!!!!!! OpenSession Card Path ").append(storagePath.path);

        // Any earlier session is closed first. Its failures are ignored, so a first open with no
        // timer and no file still goes on.
        try {
            this.closeSession();
        } catch (Exception e) {
        }

        new StringBuilder("OpenSession: sdPath = ").append(storagePath.path);

        boolean validated;
        try {
            if (this.tempFile != null) {
                this.tempFile.closeFile();
            }

            this.tempFile = new TempSysIO();
            new StringBuilder("OpenSession: Open File ").append(storagePath.path).append("TEMP_SYS.DFI");
            TempSysIO.prepare();
            this.tempFile.openFile(storagePath, "TEMP_SYS.DFI");
            this.tempFile.rewind();
            // The List Devices result is not checked; only the Open Session result decides.
            this.sendCommand(0, 240, 0, null, "List Devices");
            if (!this.sendCommand(8192, 32, 0, null, "Open Session ")) {
                TempSysIO.deleteFile("TEMP_SYS.DFI", storagePath.path);
                return 999;
            }

            // the session id follows the first two bytes of the reply
            int source = 2;
            for (int index = 0; index < 8; ++source) {
                this.sessionId[index] = this.recvBuffer[source];
                ++index;
            }

            // license key (placeholder)
            validated = this.sessionOpen = this.sendCommand(8192, 33, 8, HexCodec.fromHex("00 00 00 00 00 00 00 00"), "Validate Session ");
            // Only one heartbeat timer is kept. closeSession nulls keepAliveTimer, so a reopen
            // after a close starts a new timer, first firing after 500 ms and then every 500 ms.
            if (this.keepAliveTimer == null) {
                ++sessionCount;
                new StringBuilder("run tasks ").append(Integer.toString(sessionCount));
                this.keepAliveTask = new HeartbeatTask(this, (byte) 0);
                this.keepAliveTimer = new Timer();
                this.keepAliveTimer.scheduleAtFixedRate(this.keepAliveTask, 500L, 500L);
            }

            new StringBuilder(String.valueOf(storagePath.path)).append("test.text");
            TempSysIO.finish();
        } catch (IOException e) {
            e.getMessage();
            // A disk-full message is reported as 403 and every other IO failure as 100. The file
            // is closed before the code is returned.
            if (ErrorHandler.getNoSpaceMessage().equals(e.getMessage())) {
                this.errorCode = 403;
            } else {
                this.errorCode = 100;
            }

            this.checkError();

            try {
                this.tempFile.closeFile();
            } catch (Exception closeError) {
            }

            return this.errorCode;
        }

        int result;
        if (!validated) {
            result = 102;

            try {
                this.tempFile.closeFile();
                result = 102;
            } catch (Exception e) {
            }
        } else {
            byte[] header = this.apduHeader;
            byte[] selectData = new byte[]{3};
            byte[] readRecord = new byte[]{0, (byte) -128, (byte) -78, 1, -1, 10, 0};
            byte[] statusData = new byte[]{0, -64, 0, 0};
            byte[] getDataP = new byte[]{(byte) -128, (byte) -54, (byte) -97, 80};
            byte[] getDataM = new byte[]{(byte) -128, (byte) -54, (byte) -97, 77};
            this.cmdSetA = new SdkInitializer();
            this.cmdSetA.emitCommand(7, null, 7);
            this.cmdSetA.emitPrefixedData(header);
            this.cmdSetA.addHexPattern("61*", (byte) 10);
            this.cmdSetA.emitCommand(1, null, 1);
            this.cmdSetA.addHexPattern("6C*", (byte) 9);
            this.cmdSetA.emitCommand(11, getDataP, 1);
            this.cmdSetA.addHexPattern("9000", (byte) 8);
            this.cmdSetA.emitCommand(2, null, 2);
            this.cmdSetA.addHexPattern("6C*", (byte) 7);
            this.cmdSetA.emitCommand(11, getDataM, 2);
            this.cmdSetA.addHexPattern("9000", (byte) 6);
            this.cmdSetA.emitCommand(12, selectData, 12);
            this.cmdSetA.emitSelectSlots("03", "00", "F8", "00", "04");
            this.cmdSetA.emitCommand(15, readRecord, 15);
            this.cmdSetA.emitCommand(11, statusData, 3);
            this.cmdSetA.emitCommand(9, null, 9);
            this.cmdSetA.emitCommand(8, null, 8);
            this.cmdSetB = new SdkInitializer();
            this.cmdSetB.emitCommand(7, null, 7);
            this.cmdSetB.emitPrefixedData(header);
            this.cmdSetB.addHexPattern("61*", (byte) 9);
            this.cmdSetB.emitCommand(1, null, 1);
            this.cmdSetB.addHexPattern("6C*", (byte) 8);
            this.cmdSetB.emitCommand(11, getDataP, 1);
            this.cmdSetB.addHexPattern("9000", (byte) 7);
            this.cmdSetB.emitCommand(2, null, 2);
            this.cmdSetB.addHexPattern("6C*", (byte) 6);
            this.cmdSetB.emitCommand(11, getDataM, 2);
            this.cmdSetB.addHexPattern("9000", (byte) 5);
            this.cmdSetB.emitCommand(12, selectData, 12);
            this.cmdSetB.emitSelectSlots("03", "00", "F8", "00", "04");
            this.cmdSetB.emitCommand(15, readRecord, 15);
            this.cmdSetB.emitCommand(11, statusData, 3);
            this.cmdSetB.emitCommand(8, null, 8);
            // getFirmwareVersion does not reopen here, because sessionOpen is already true on this
            // branch, so it goes straight to queryFirmwareVersion.
            this.getFirmwareVersion();
            // Each version part is compared with CodecUtils.minVersion on its own. Below the
            // minimum, the boost-mode step is skipped, but the open still returns 0.
            if (this.firmwareMajor >= CodecUtils.minVersion[0] && this.firmwareMinor >= CodecUtils.minVersion[1] && this.firmwareUpgrade >= CodecUtils.minVersion[2]) {
                try {
                    if (!this.sessionOpen) {
                        throw new InterruptedIOException("Invalid session");
                    }

                    if (this.firmwareMajor == 0) {
                        this.getFirmwareVersion();
                    }

                    if (this.firmwareMajor < 6) {
                        throw new InterruptedIOException("Incompatible Firmware");
                    }

                    if (this.contactlessEnabled) {
                        throw new InterruptedIOException("Contactless Enabled");
                    }

                    // Stays -1 when Get Boost Mode fails, so Set Boost Mode is sent only when the
                    // device reports 0.
                    byte boostMode = -1;
                    if (this.sendCommand(8192, 11, 0, null, "Get Boost Mode ")) {
                        boostMode = this.recvBuffer[0];
                    } else {
                        ErrorHandler.checkError(this.errorCode);
                    }

                    if (boostMode == 0) {
                        if (!this.sessionOpen) {
                            throw new InterruptedIOException("Invalid session");
                        }

                        if (this.firmwareMajor == 0) {
                            this.getFirmwareVersion();
                        }

                        if (this.firmwareMajor < 6) {
                            throw new InterruptedIOException("Incompatible Firmware");
                        }

                        if (this.contactlessEnabled) {
                            throw new InterruptedIOException("Contactless Enabled");
                        }

                        if (!this.sendCommand(8192, 11, 1, new byte[]{1}, "Set Boost Mode ")) {
                            ErrorHandler.checkError(this.errorCode);
                        }
                    }
                } catch (Exception e) {
                    new StringBuilder("getBoostMode exception").append(e.getMessage());
                }
            }

            result = 0;
        }

        return result;
    }

    public static CardSession getInstance() {
        return SessionHolder.session;
    }

    /**
     * Replaces the whole set of volumes with a fresh table holding only this path, so a second
     * call drops the first path. openAvailableSession later tries the volumes in this table.
     */
    public static void registerPath(String path) {
        StorageVolume volume;
        StorageLocator.locations = new Hashtable<>();
        volume = new StorageVolume(path);
        StorageLocator.locations.put(path, volume);
    }


    /**
     * lengthField equals payloadSize, so bytes 4-5 of the frame carry the payload length.
     */
    private boolean sendCommand(int field1, int field2, int payloadSize, byte[] payload, String label) {
        return this.sendCommandWithLength(field1, field2, payloadSize, payload, label, payloadSize);
    }


    /**
     * Lets checkDeviceStatus send a command with an explicit length field.
     */
    final boolean sendCommandWithLength(int field1, int field2, int payloadSize, byte[] payload, String label, int lengthField) {
        return this.sendRawCommand(field1, field2, payloadSize, payload, label, lengthField);
    }


    public static boolean hasSessionFile(Activity activity) {
        return StorageLocator.initialize(activity, "TEMP_SYS.DFI");
    }

    /**
     * Wraps up to 254 bytes into a T=1 block of NAD 0, control byte, length, data and an XOR check
     * byte, and sends it as command 0/26; the card's reply block then lands in recvBuffer.
     * Example: a null payload with control 0x92 gives 00 92 00 92, since the check byte is the XOR
     * of the first three bytes. A 300-byte payload is cut to 254 bytes, giving LEN 0xFE and a
     * 258-byte block.
     */
    private boolean sendBlock(byte[] payload, String label, byte controlByte) {
        byte[] block;
        if (payload != null && payload.length > 0) {
            int copyLen = payload.length > 254 ? 254 : payload.length;
            block = new byte[copyLen + 4];
            block[0] = 0;
            block[1] = controlByte;
            block[2] = (byte) copyLen;
            System.arraycopy(payload, 0, block, 3, copyLen);
        } else {
            block = new byte[4];
            block[0] = 0;
            block[1] = controlByte;
            block[2] = 0;
        }

        byte checksum = 0;
        for (int i = 0; i < block.length; i++) {
            checksum ^= block[i];
        }
        block[block.length - 1] = checksum;
        return this.sendRawCommand(0, 26, block.length, block, label, block.length);
    }



    /**
     * Turns the last reply into a two-byte status word: 69 82 when bit 0x20 of recvBuffer[0] is
     * set, 69 85 when the command failed with errorCode 0x3C (60), and 90 00 on success. Other
     * failures go to ErrorHandler.checkError, and if that returns, the word stays 00 00. It also
     * updates cardInField from bit 0x02 of recvBuffer[1], and reads recvBuffer even after a
     * failure.
     */
    private byte[] buildStatusResponse(boolean ok) throws IOException {
        byte[] sw = new byte[2];

        int statusByte = recvBuffer[1] & 0x02;
        this.cardInField = (statusByte == 0x02);

        boolean fieldOff = (recvBuffer[0] & 0x20) == 0x20;

        if (fieldOff) {
            sw[0] = 0x69; sw[1] = (byte) 0x82;
        } else if (!ok) {
            if (this.errorCode == 0x3C) {
                sw[0] = 0x69; sw[1] = (byte) 0x85;
            } else {
                ErrorHandler.checkError(this.errorCode);
            }
        } else {
            sw[0] = (byte) 0x90; sw[1] = 0x00;
        }
        return sw;
    }

    /**
     * Returns a new array holding the first length bytes of src. It is zero-filled when src is
     * null or length is 0, and length must not exceed the size of src.
     */
    private static byte[] copyBytes(byte[] src, int length) {
        byte[] dest = new byte[length];
        if (src != null && length != 0) {
            System.arraycopy(src, 0, dest, 0, length);
        }
        return dest;
    }

    public static String getLibVersion() {
        return "2.4.2 RC4";
    }

    /**
     * Walks the ATR in recvBuffer by the interface-byte rules of ISO 7816-3; capBytes only guards
     * against an empty ATR. T0 is at [1], and each round reads TA, TB, TC and TD as flagged by
     * bits 0x10-0x80 of the current format byte. Each TD sets the protocol for the next round and
     * sets atrFlagZero or atrFlagOne; TA3 or TA4 after a T=1 TD sets maxFrameSize. Example: 3B 80
     * 81 31 FE 45 reads TD1 81 and TD2 31 (both T=1), then TA3 FE gives maxFrameSize 254 and TB3
     * is skipped.
     */
    private void parseCardCapabilities(byte[] capBytes) {
        if (capBytes.length > 0) {
            byte formatByte = this.recvBuffer[1];
            this.atrFlagOne = false;
            this.atrFlagZero = false;
            int protocol = -1;
            this.maxFrameSize = 32;
            this.blockSequence = false;
            int position = 2;
            byte tdByte = 0;
            boolean done = false;
            int interfaceIndex = 1;

            while (!done) {
                boolean hasTa = (formatByte & 16) > 0;
                boolean hasTb = (formatByte & 32) > 0;
                boolean hasTc = (formatByte & 64) > 0;
                boolean hasTd = (formatByte & 128) > 0;
                if (hasTa) {
                    byte ta = this.recvBuffer[position];
                    ++position;
                    if ((interfaceIndex == 3 || interfaceIndex == 4) && protocol == 1) {
                        this.maxFrameSize = ta;
                        // The byte is signed, so 0xFE reads as -2, and adding 256 restores 254.
                        if (this.maxFrameSize < 0) {
                            this.maxFrameSize += 256;
                        }
                    }
                }

                if (hasTb) {
                    ++position;
                }

                if (hasTc) {
                    ++position;
                }

                if (hasTd) {
                    tdByte = this.recvBuffer[position];
                    ++position;
                }

                if (hasTd) {
                    protocol = tdByte & 15;
                    ++interfaceIndex;
                    if ((tdByte & 15) == 0) {
                        this.atrFlagZero = true;
                    }

                    if ((tdByte & 15) == 1) {
                        this.atrFlagOne = true;
                    }

                    // The upper nibble of TD tells whether more interface bytes follow; 0 ends the
                    // walk.
                    if ((tdByte & 240) != 0) {
                        formatByte = tdByte;
                        continue;
                    }
                }

                done = true;
            }
        }
    }

    /**
     * Sends one frame and waits for its reply, holding busyLock for the whole exchange;
     * checkDeviceStatus tests busy and stays out meanwhile. There are at most two writes, and only
     * a poll result of 0 (no IO response) triggers the second. Each write takes a fresh sequence
     * number. payloadSize is the number of payload bytes copied; lengthField is what goes into
     * bytes 4-5.
     */
    private boolean sendRawCommand(int field1, int field2, int payloadSize, byte[] payload, String label, int lengthField) {
        this.ready = false;
        new StringBuilder("Block sent ").append(HexCodec.toHex(payload, payloadSize));
        int attempt = 0;

        try {
            boolean success = false;
            try {
                this.busy = true;
                this.busyLock.acquire();

                while (true) {
                    int nextAttempt = attempt + 1;
                    if (attempt >= 2) {
                        return success;
                    }

                    this.commandCode = field1;
                    this.commandCode2 = field2;
                    this.expectedCommand = field2;
                    this.dataLength = 2;
                    this.dataLength2 = payloadSize;
                    this.headerBuf[0] = this.frameType;
                    // The sequence byte goes out at offset 7, with frameType at offset 6.
                    // readFrame accepts only a reply with the same two bytes, so older replies in
                    // the file are passed over.
                    this.headerBuf[1] = this.sendSeq++;
                    if (payload != null && this.dataLength2 != 0) {
                        System.arraycopy(payload, 0, this.payloadBuf, 0, this.dataLength2);
                    }

                    int writeStatus;
                    if (this.dataLength2 > 480) {
                        writeStatus = 300;
                    } else if (this.dataLength > this.headerBuf.length) {
                        writeStatus = 301;
                    } else {
                        // The 16-byte request marker is written at 496-511 on every attempt, then
                        // the big-endian head at 0-5. Example: field1 8192, field2 32 and
                        // lengthField 0 give 20 00 00 20 00 00.
                        this.sendBuf[this.headerOffset] = this.sessionKey[0];
                        this.sendBuf[this.headerOffset + 1] = this.sessionKey[1];
                        this.sendBuf[this.headerOffset + 2] = this.sessionKey[2];
                        this.sendBuf[this.headerOffset + 3] = this.sessionKey[3];
                        this.sendBuf[this.headerOffset + 4] = this.sessionKey[4];
                        this.sendBuf[this.headerOffset + 5] = this.sessionKey[5];
                        this.sendBuf[this.headerOffset + 6] = this.sessionKey[6];
                        this.sendBuf[this.headerOffset + 7] = this.sessionKey[7];
                        this.sendBuf[this.headerOffset + 8] = this.sessionKey[8];
                        this.sendBuf[this.headerOffset + 9] = this.sessionKey[9];
                        this.sendBuf[this.headerOffset + 10] = this.sessionKey[10];
                        this.sendBuf[this.headerOffset + 11] = this.sessionKey[11];
                        this.sendBuf[this.headerOffset + 12] = this.sessionKey[12];
                        this.sendBuf[this.headerOffset + 13] = this.sessionKey[13];
                        this.sendBuf[this.headerOffset + 14] = this.sessionKey[14];
                        this.sendBuf[this.headerOffset + 15] = this.sessionKey[15];
                        this.sendBuf[0] = (byte)(this.commandCode >>> 8);
                        this.sendBuf[1] = (byte)this.commandCode;
                        this.sendBuf[2] = (byte)(this.commandCode2 >>> 8);
                        this.sendBuf[3] = (byte)this.commandCode2;
                        this.sendBuf[4] = (byte)(lengthField >>> 8);
                        this.sendBuf[5] = (byte)lengthField;
                        if (this.headerBuf != null && this.dataLength != 0) {
                            System.arraycopy(this.headerBuf, 0, this.sendBuf, 6, this.dataLength);
                        }

                        if (this.payloadBuf != null && this.dataLength2 != 0) {
                            System.arraycopy(this.payloadBuf, 0, this.sendBuf, 16, this.dataLength2);
                        }

                        // The whole 512-byte sendBuf is written on every attempt.
                        this.errorCode = this.writeBuffer();
                        writeStatus = this.errorCode != 0 ? this.errorCode : 0;
                    }

                    this.errorCode = writeStatus;
                    if (!this.checkError()) {
                        new StringBuilder(String.valueOf(label)).append(" write failed");
                        return false;
                    }

                    // Commands 8192/128 and 8192/144 get a 300 ms pause before polling starts.
                    if (field1 == 8192 && field2 == 128) {
                        Thread.sleep(300L);
                    }

                    if (field1 == 8192 && field2 == 144) {
                        Thread.sleep(300L);
                    }

                    // A result of 1 means a reply was decoded, 0 means no IO response and leads to
                    // a rewrite with a new sequence number, and -1 stops the loop.
                    int pollResult = this.pollStatus(this.timeoutMs);
                    if (pollResult == -1) {
                        success = false;
                        break;
                    }

                    if (pollResult == 0) {
                        new StringBuilder(String.valueOf(label)).append(" write retry");
                        attempt = nextAttempt;
                        continue;
                    }

                    if (pollResult == 1) {
                        success = true;
                    }
                    break;
                }

                // This check also runs when polling failed. It then uses whatever recvStatus last
                // held and may replace errorCode.
                int statusLow = this.recvStatus & 255;
                int statusHigh = this.recvStatus >> 8 & 255;
                boolean accepted;
                evaluation:
                {
                    // High byte 5 ends 7816 mode and sets 50, which checkError treats as an
                    // invalid session.
                    if (statusHigh == 5) {
                        this.errorCode = 50;
                        this.interface7816Enabled = false;
                        accepted = false;
                    } else {
                        // For field1 0xFF00, only high byte 0 is accepted here. High byte 1 sets
                        // 404, and the reply then goes through the low-byte checks below.
                        if (this.commandCode == 0xFF00) {
                            if (statusHigh == 0) {
                                accepted = true;
                                break evaluation;
                            }

                            if (statusHigh == 1) {
                                this.errorCode = 404;
                            }
                        }

                        if (this.commandCode == 8192) {
                            // Example for Open Session (field2 32): status 0x0020 is accepted,
                            // 0x0021 gives 60, 0x0121 gives 51 (invalid licence key in
                            // checkError), and 0x010B gives 176.
                            if (statusHigh == 1 && statusLow == 33) {
                                this.errorCode = 51;
                                accepted = false;
                            } else if (statusHigh == 0 && statusLow != this.expectedCommand) {
                                this.errorCode = 60;
                                accepted = false;
                            } else if (statusHigh == 1) {
                                if (statusLow == 11) {
                                    this.errorCode = 176;
                                } else {
                                    this.errorCode = 60;
                                }
                                accepted = false;
                            } else if (statusHigh == 2) {
                                this.errorCode = 61;
                                accepted = false;
                            } else if (statusHigh == 3) {
                                this.errorCode = 62;
                                accepted = false;
                            } else if (statusHigh == 4) {
                                if (statusLow == 11) {
                                    this.errorCode = 404;
                                } else {
                                    this.errorCode = 63;
                                }
                                accepted = false;
                            } else {
                                accepted = true;
                            }
                        } else if (statusLow == 96) {
                            accepted = false;
                        } else if (statusLow == 176) {
                            this.errorCode = 176;
                            accepted = false;
                        } else if (statusLow == 192) {
                            accepted = false;
                        } else if (statusLow == 193) {
                            accepted = false;
                        } else if (statusLow == 194) {
                            accepted = false;
                        } else if (statusLow == 195) {
                            accepted = false;
                        } else if (statusLow == 196) {
                            accepted = false;
                        } else if (statusLow == 224) {
                            this.errorCode = 224;
                            accepted = false;
                        } else if (statusLow == 225) {
                            this.errorCode = 225;
                            accepted = false;
                        } else if (statusLow == 226) {
                            this.errorCode = 226;
                            accepted = false;
                        } else if (statusLow == 227) {
                            this.errorCode = 227;
                            accepted = false;
                        } else if (statusLow == 228) {
                            this.errorCode = 228;
                            accepted = false;
                        } else if (statusLow == 229) {
                            this.errorCode = 229;
                            accepted = false;
                        } else if (statusLow == 230) {
                            this.errorCode = 230;
                            accepted = false;
                        } else if (statusLow != 0) {
                            accepted = false;
                        } else {
                            accepted = true;
                        }
                    }
                }

                // accepted can only turn a poll success into a failure, never the reverse.
                if (!accepted) {
                    new StringBuilder(String.valueOf(label)).append(" poll failed");
                    success = false;
                }
                return success;
            } catch (Exception e) {
                new StringBuilder("Exception SendIO").append(e.getMessage());
                e.getMessage();
                return success;
            }
        } finally {
            // Runs for every return above, so release is called and busy is cleared on every path.
            this.busyLock.release();
            this.busy = false;
        }
    }

    /**
     * Sends Get Status unless a command is in flight; while busy is set it returns without doing
     * anything. Only a side effect of buildStatusResponse is kept: cardInField is refreshed from
     * the reply, and the status word is dropped. A failed send goes to ErrorHandler.checkError
     * first.
     */
    static void checkDeviceStatus(CardSession session) throws IOException {
        if (!session.busy) {
            if (!session.sessionOpen) {
                throw new InterruptedIOException("Invalid session");
            }

            boolean ok = session.sendCommandWithLength(8192, 2, 0, null, " Get Status ", 0);
            new StringBuilder("get status success = ").append(String.valueOf(ok)).append(" ret value =")
                    .append(Integer.toString(session.errorCode)).append("StatusR = ").append(Integer.toString(session.recvStatus))
                    .append("TagR = ").append(Integer.toString(session.recvTag)).append(" Pay state = ")
                    .append(String.valueOf(session.recvBuffer[1])).append("7816 enabled ").append(String.valueOf(session.interface7816Enabled))
                    .append("Pay enabled ").append(String.valueOf(session.contactlessEnabled));
            if (!ok) {
                ErrorHandler.checkError(session.errorCode);
            }
            session.buildStatusResponse(ok);
        }
    }

    /**
     * Sends an APDU through the reader's own transport: command 0/20 for APDUs under 6 bytes and
     * 0/19 otherwise. It then sends command 0/20 packets for as long as StorageVolume.buildPacket,
     * given the last reply, returns one. The result is the status of the last send, and a failed
     * follow-up does not stop the loop; on success the response is left in recvBuffer.
     */
    private boolean sendChained(byte[] payload) {
        boolean transferred = false;
        int field2 = payload.length < 6 ? 20 : 19;
        String commandName = StorageVolume.commandName((byte) field2);
        boolean status = this.sendCommand(0, field2, payload.length, payload, commandName);

        if (status) {
            byte[] packet = StorageVolume.buildPacket(this.recvBuffer, this.payloadLength, payload);
            while (packet != null) {
                status = this.sendCommand(0, 20, packet.length, packet, StorageVolume.commandName((byte) 20));
                packet = StorageVolume.buildPacket(this.recvBuffer, this.payloadLength, packet);
            }
            return status;
        }
        return transferred;
    }

    /**
     * Runs a T=1 exchange for one APDU. Returns 1 when the card's final I-block is in recvBuffer,
     * with any earlier chained blocks in chainBuffer. Otherwise it returns an error code: 405 if
     * the first block cannot be sent, 406 to 409 for protocol errors, and 200 when the rounds run
     * out without an outcome.
     */
    private int exchangeBlocks(byte[] cmdBytes){
        // N(S) of the first I-block is taken from blockSequence.
        byte blockControl = StorageVolume.sequenceBit(this.blockSequence);
        this.chainLength = 0;

        // blockData has the APDU's full length, but only its first 254 bytes are filled; sendBlock
        // sends at most 254 bytes anyway.
        byte[] blockData = new byte[cmdBytes.length];
        System.arraycopy(cmdBytes, 0, blockData, 0, cmdBytes.length > 254 ? 254 : cmdBytes.length);  //复制数据到blockData
        // Example: a 261-byte APDU leaves 7 bytes, so the M bit is set and the 7 bytes go out once
        // the card acknowledges with an R-block. The value is zero or negative for APDUs of 254
        // bytes or fewer.
        int largeApduRemaining  = cmdBytes.length - 254;
        if (largeApduRemaining > 0) {
            // more data follows in a chained block
            blockControl |= 0x20;
            this.largeChained = true;
        }

        // After this call the reply to the first block is in recvBuffer. Each round reads the
        // block there, answers it with sendBlock (which replaces recvBuffer) and records a result.
        if (this.sendBlock(blockData, "", blockControl)) {
            this.blockSequence = !this.blockSequence;
            int result = 0;
            int round = 0;

            // Any nonzero result sets round to 50, so the next pass returns it. Result 0 keeps
            // looping for up to 49 rounds and then gives 200. Every exit here clears largeChained
            // and chainingInProgress.
            while (true) {
                int nextRound = round + 1;
                if (nextRound >= 50) {
                    this.largeChained = false;
                    this.chainingInProgress = false;
                    return result == 0 ? 200 : result;
                }

                exchange:
                {
                    byte lastControl;
                    // A payloadLength of 0 or 1 means no block came back. The first two empty
                    // replies get an R-block resend request; later ones get a RESYNCH request
                    // (0xC0), at most three in a row, but firstAttempt gives 408 at once instead.
                    if (this.payloadLength <= 1) {
                        boolean resendOk;
                        if (this.resendCount > 1) {
                            if (this.firstAttempt || this.resyncCount > 2) {
                                result = 408;
                                break exchange;
                            }

                            ++this.resyncCount;
                            byte[] nextBlock;
                            if (this.recvBuffer[2] > 0) {
                                int length = this.recvBuffer[2];
                                if (length < 0) { length += 256; }
                                nextBlock = new byte[length];
                                System.arraycopy(this.recvBuffer, 3, nextBlock, 0, length);
                            } else {
                                nextBlock = null;
                            }
                            resendOk = this.sendBlock(nextBlock, "resync request", (byte) -64);
                            lastControl = (byte) -64;
                        } else {
                            ++this.resendCount;
                            resendOk = this.sendBlock(null, "request resend", StorageVolume.rBlockControl(this.blockToggle));
                            lastControl = blockControl;
                        }

                        // Still empty: result 0 takes another round, with the counters kept.
                        if (this.payloadLength <= 1) {
                            result = 0;
                            break exchange;
                        }

                        if (!resendOk) {
                            result = 61;
                            break exchange;
                        }
                    } else {
                        lastControl = blockControl;
                    }

                    // A block arrived, so the counters are reset and firstAttempt is cleared for
                    // later exchanges.
                    this.resendCount = 0;
                    this.resyncCount = 0;
                    this.firstAttempt = false;
                    // recvBuffer[0] is the NAD and recvBuffer[1] the control byte.
                    byte responseControl = this.recvBuffer[1];
                    if (StorageVolume.isIBlock(responseControl)) {
                        boolean moreBlocks = (responseControl & 0x20) == 32;
                        // A sequence bit other than the expected one ends the exchange with 407,
                        // unless the card is chaining. In that case an R-block is sent and its
                        // reply is handled as the awaited block.
                        if (StorageVolume.hasSequenceFlag(responseControl) != this.blockToggle) {
                            if (!this.chainingInProgress) {
                                result = 407;
                                break exchange;
                            }
                            boolean ok = this.sendBlock(null, "card chaining", StorageVolume.rBlockControl(this.blockToggle));
                            if (this.payloadLength <= 1) {
                                result = 0;
                                break exchange;
                            }
                            if (!ok) {
                                result = 61;
                                break exchange;
                            }
                        }
                        this.blockToggle = !this.blockToggle;
                        // On the last block, result 1 tells transmitApdu to take the data from
                        // recvBuffer.
                        if (!moreBlocks) {
                            result = 1;
                        } else {
                            this.chainingInProgress = true;
                            // INF length is payloadLength minus the NAD, control, length and check
                            // bytes. Example: a payloadLength of 9 gives 5 data bytes from offset
                            // 3. Each chained block is appended in chainBuffer, up to 258 bytes in
                            // all.
                            int blockLength = this.payloadLength - 4;
                            if (blockLength > 0 && this.chainLength + blockLength <= this.chainBuffer.length) {
                                System.arraycopy(this.recvBuffer, 3, this.chainBuffer, this.chainLength, blockLength);
                                this.chainLength += blockLength;
                            } else {
                                this.chainLength = 0;
                            }
                            // The acknowledgement asks for the next chained block, and its reply
                            // is handled in the next round.
                            boolean ok = this.sendBlock(null, "card chaining", StorageVolume.rBlockControl(this.blockToggle));
                            if (this.payloadLength > 1 && !ok) {
                                result = 61;
                            } else {
                                result = 0;
                            }
                        }
                    }
                    else if (StorageVolume.isRBlock(responseControl)) {
                        // Low two bits of an R-block: 0 means no error, 1 a check-byte error
                        // (406), 2 another error, and 3 an abort with 200.
                        switch ((byte) (responseControl & 3)) {
                            case 0: {
                                boolean respBlock = StorageVolume.hasSequenceFlag(responseControl);
                                // While the card is chaining, an R-block is answered with another
                                // acknowledgement.
                                if (this.chainingInProgress) {
                                    boolean ok = this.sendBlock(null, "r block resend", StorageVolume.rBlockControl(this.blockToggle));
                                    if (this.payloadLength > 1) {
                                        if (!ok) {
                                            result = 61;
                                            break;
                                        }
                                        result = 0;
                                        break;
                                    }
                                    result = 0;
                                    break;
                                }
                                // An R-block naming a sequence other than the next one to send
                                // asks for the last I-block again, so cmdBytes goes out with the
                                // same control byte.
                                if (respBlock != this.blockSequence) {
                                    if (!this.sendBlock(cmdBytes, "", lastControl)) {
                                        result = this.errorCode;
                                        this.abortBlock();
                                        break;
                                    }
                                } else if (!this.largeChained) {
                                    boolean ok = this.sendBlock(null, "r block resend", StorageVolume.rBlockControl(!this.blockSequence));
                                    if (this.payloadLength <= 1) {
                                        result = 0;
                                        break;
                                    }
                                    if (!ok) {
                                        result = 61;
                                        break;
                                    }
                                } else {
                                    // Outgoing chaining: the card has acknowledged the first 254
                                    // bytes, so the rest of the APDU goes out as the next I-block,
                                    // using the sequence bit from the card's R-block.
                                    if (largeApduRemaining == 0) {
                                        result = 1;
                                        break;
                                    }
                                    byte[] blockData2 = new byte[largeApduRemaining];
                                    System.arraycopy(cmdBytes, 254, blockData2, 0, largeApduRemaining);
                                    boolean ok = this.sendBlock(blockData2, "next", StorageVolume.sequenceBit(respBlock));
                                    this.blockSequence = !this.blockSequence;
                                    if (!ok) {
                                        result = this.errorCode;
                                        this.abortBlock();
                                        break;
                                    }
                                }
                                result = 0;
                                break;
                            }
                            case 1:
                                result = 406;
                                break;
                            case 2: {
                                // When an error R-block names the sequence of the last I-block,
                                // the command is sent once more with that bit in 0x40, and the
                                // exchange ends with 1. Otherwise the exchange is aborted with
                                // 200.
                                if (StorageVolume.isIBlock(lastControl)) {
                                    boolean sentSequenceFlag = StorageVolume.hasSequenceFlag(lastControl);
                                    boolean respSequenceFlag = StorageVolume.hasSequenceFlag(responseControl);
                                    if (sentSequenceFlag == respSequenceFlag) {
                                        if (!this.sendBlock(cmdBytes, "2nd try", respSequenceFlag ? (byte) (lastControl | 0x40) : (byte) (lastControl & ~0x40))) {
                                            result = this.errorCode;
                                            this.abortBlock();
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    }
                                }
                                this.abortBlock();
                                result = 200;
                                break;
                            }
                            default:
                                this.abortBlock();
                                result = 200;
                                break;
                        }
                    }
                    else if ((responseControl & 192) == 192) {
                        boolean ok;
                        byte[] rspByte;
                        if (responseControl == -61) {
                            if (this.recvBuffer[2] > 0) {
                                int length = this.recvBuffer[2];
                                if (length < 0) {
                                    length += 256;
                                }

                                rspByte = new byte[length];
                                System.arraycopy(this.recvBuffer, 3, rspByte, 0, length);
                            } else {
                                rspByte = null;
                            }

                            ok = this.sendBlock(rspByte, "", (byte)-29);
                            if (this.payloadLength > 1 && !ok) {
                                result = 2;
                            } else {
                                result = 0;
                            }
                        }
                        else if (responseControl == -63) {
                            if (this.recvBuffer[2] > 0) {
                                int length = this.recvBuffer[2];
                                if (length < 0) {
                                    length += 256;
                                }
                                rspByte = new byte[length];
                                System.arraycopy(this.recvBuffer, 3, rspByte, 0, length);
                            } else {
                                rspByte = null;
                            }
                            ok = this.sendBlock(rspByte, "", (byte)-31);
                            if (this.payloadLength > 1 && !ok) {
                                result = 2;
                            } else {
                                result = 0;
                            }
                        } else if (responseControl == -32) {
                            // After a RESYNCH response the first block is sent again. Success
                            // flips blockToggle and ends with 1, so transmitApdu reads the reply
                            // to this resend.
                            ok = this.sendBlock(blockData, "", blockControl);
                            if (this.payloadLength > 1) {
                                if (!ok) {
                                    result = this.errorCode;
                                } else {
                                    this.blockToggle = !this.blockToggle;
                                    result = 1;
                                }
                            } else {
                                result = 0;
                            }
                        }
                        else if (responseControl != -62) {
                            // For any other S-block, an ABORT response (0xE2) ends the exchange with
                            // 409; the rest are aborted first and end with 407.
                            if (responseControl == -30) {
                                result = 409;
                            } else {
                                this.abortBlock();
                                result = 407;
                            }
                        }
                        else {
                            // An ABORT request from the card is answered with an ABORT response,
                            // and the exchange ends with 409.
                            byte[] abortControlByte;
                            if (this.recvBuffer[2] > 0) {
                                int length = this.recvBuffer[2];
                                if (length < 0) {
                                    length += 256;
                                }

                                abortControlByte = new byte[length];
                                System.arraycopy(this.recvBuffer, 3, abortControlByte, 0, length);
                            } else {
                                abortControlByte = null;
                            }
                            ok = this.sendBlock(abortControlByte, "", (byte)-30);
                            if (this.payloadLength > 1) {
                                if (!ok) {
                                    result = this.errorCode;
                                } else {
                                    result = 409;
                                }
                            } else {
                                result = 0;
                            }
                        }
                    }
                    else{
                        // For any other control byte recvBuffer stays unchanged, so the same block
                        // is read again each round until the 49-round limit returns 200.
                        result = 0;
                    }
                }

                round = result != 0 ? 50 : nextRound;
            }
        }

        // The first block could not be sent, so an abort is sent and 405 is returned.
        this.abortBlock();
        this.errorCode = 405;
        return this.errorCode;
    }


    public static boolean hasCardPath() {
        Log.d("#################################", "setCardPath!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

       return StorageLocator.discover();
    }
    /**
     * Reads three version bytes with command 8192/1, stores them unsigned and returns them as
     * major.minor.upgrade; for example, reply bytes 06 01 0A give "6.1.10". On failure errorCode
     * goes to ErrorHandler.checkError, and null is returned if that returns. An IOException with
     * the message "Invalid session" gives null; any other gives its message in place of a version.
     */
    private String queryFirmwareVersion() {
        try {
            boolean ok = this.sendCommand(8192, 1, 0, null, "Read Firmware Version ");
            new StringBuilder("get fw int ").append(String.valueOf(ok));
            String version;
            if (ok) {
                int major = this.recvBuffer[0];
                if (major < 0) {
                    major += 256;
                }

                this.firmwareMajor = major;
                new StringBuilder("major ").append(String.valueOf(this.firmwareMajor));
                int minor = this.recvBuffer[1];
                if (minor < 0) {
                    minor += 256;
                }

                this.firmwareMinor = minor;
                new StringBuilder("minor ").append(String.valueOf(this.firmwareMinor));
                int upgrade = this.recvBuffer[2];
                if (upgrade < 0) {
                    upgrade += 256;
                }

                this.firmwareUpgrade = upgrade;
                new StringBuilder("upgrade ").append(String.valueOf(this.firmwareUpgrade));
                version = (new StringBuilder(String.valueOf(major))).append(".").append(minor).append(".").append(upgrade).toString();
            } else {
                ErrorHandler.checkError(this.errorCode);
                version = null;
            }
            return version;
        } catch (IOException e) {
            if (e.getMessage().compareTo("Invalid session") == 0) {
                return null;
            }
            return e.getMessage();
        }
    }

    /**
     * Waits 500 ms, then sends an ABORT request block (control 0xC2) with no data; its reply
     * replaces recvBuffer.
     */
    private boolean abortBlock() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.sendBlock(null, "Abort", (byte)-62);
    }

    /**
     * Returns false for the failure codes listed here (50-52, 60-63, 100-105, 200, 300, 301, 400
     * and 401) and true for all others, 0 included. Codes such as 64, 176, 403 or 404 therefore
     * pass as success to callers that test only this result. Code 50 also clears sessionOpen and
     * interface7816Enabled. The prefix shows the code in hex, so 60 gives "Error code 3c : ".
     */
    private boolean checkError() {
        StringBuilder builder = new StringBuilder("Error code ");
        int code = this.errorCode;
        String padding = "";
        if (code < 0) {
            code += 256;
        }

        String zeroPad = code < 16 ? "0" : padding;
        String prefix = builder.append((new StringBuilder(String.valueOf(zeroPad))).append(Integer.toHexString(code)).append(" ").toString()).append(": ").toString();
        boolean ok;
        if (this.errorCode == 50) {
            this.sessionOpen = false;
            this.interface7816Enabled = false;
            (new StringBuilder(String.valueOf(prefix))).append("Invalid session");
            ok = false;
        } else if (this.errorCode == 51) {
            (new StringBuilder(String.valueOf(prefix))).append("Invalid licenseKey");
            ok = false;
        } else if (this.errorCode == 52) {
            (new StringBuilder(String.valueOf(prefix))).append("Incompatible firmware v").append(this.firmwareMajor).append(".").append(this.firmwareMinor).append(".").append(this.firmwareUpgrade);
            ok = false;
        } else if (this.errorCode == 60) {
            (new StringBuilder(String.valueOf(prefix))).append("Function Failed");
            ok = false;
        } else if (this.errorCode == 61) {
            (new StringBuilder(String.valueOf(prefix))).append("Illegal Instruction");
            ok = false;
        } else if (this.errorCode == 62) {
            (new StringBuilder(String.valueOf(prefix))).append("Bad Instruction Param");
            ok = false;
        } else if (this.errorCode == 63) {
            (new StringBuilder(String.valueOf(prefix))).append("Error occcurred during processing");
            ok = false;
        } else if (this.errorCode == 100) {
            (new StringBuilder(String.valueOf(prefix))).append("Open disk failure!!!");
            ok = false;
        } else if (this.errorCode == 101) {
            (new StringBuilder(String.valueOf(prefix))).append("Close disk failure!!!");
            ok = false;
        } else if (this.errorCode == 102) {
            (new StringBuilder(String.valueOf(prefix))).append("Write disk failure!!!");
            ok = false;
        } else if (this.errorCode == 103) {
            (new StringBuilder(String.valueOf(prefix))).append("Read disk failure!!!").append(this.errorReporter.lastError.toString());
            ok = false;
        } else if (this.errorCode == 104) {
            (new StringBuilder(String.valueOf(prefix))).append("No data transmission!!!");
            ok = false;
        } else if (this.errorCode == 105) {
            (new StringBuilder(String.valueOf(prefix))).append("No data reception!!!");
            ok = false;
        } else if (this.errorCode == 200) {
            (new StringBuilder(String.valueOf(prefix))).append("No IO response!!!");
            ok = false;
        } else if (this.errorCode == 300) {
            (new StringBuilder(String.valueOf(prefix))).append("Data payload length error!!!");
            ok = false;
        } else if (this.errorCode == 301) {
            (new StringBuilder(String.valueOf(prefix))).append("Customer length error!!!");
            ok = false;
        } else if (this.errorCode == 400) {
            (new StringBuilder(String.valueOf(prefix))).append("No appilcation device!!!");
            ok = false;
        } else if (this.errorCode == 401) {
            (new StringBuilder(String.valueOf(prefix))).append("No \"TEMP_SYS.DFI\" file!!!");
            ok = false;
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * Writes the whole 512-byte frame to the temp file. Any IOException becomes 102, which
     * checkError labels a write disk failure.
     */
    private int writeBuffer() {
        int status;
        try {
            this.tempFile.writeBytes(this.sendBuf);
            status = 0;
        } catch (IOException e) {
            e.getMessage();
            status = 102;
        }
        return status;
    }

    /**
     * Reads 512-byte frames from the temp file until one echoes bytes 6-7 of the request and
     * carries expectedKey at 0x1F0. Returns 0 on a match, 103 when readBytes gives -1 or throws,
     * and 200 after more than pollTimeout (1000) reads without a match. An empty read, or
     * idleCount passing pollTimeout, waits on TempSysIO and rewinds the file before the next read.
     */
    private int readFrame() {
        try {
            int attempts = 0;
            while (true) {
                ++attempts;
                ++this.idleCount;
                int byteCount = this.tempFile.readBytes(this.receiveBuf);
                if (byteCount == -1) {
                    return 103;
                }

                if (byteCount == 0 || this.idleCount > this.pollTimeout) {
                    TempSysIO.awaitReady();
                    this.tempFile.rewind();
                    this.idleCount = 0;
                }

                if (attempts > this.pollTimeout) {
                    return 200;
                }

                // a reply to this request must also carry the expected marker
                if (this.sendBuf[6] == this.receiveBuf[6] && this.sendBuf[7] == this.receiveBuf[7]) {
                    boolean matches = true;
                    for (int index = 0; index < this.expectedKey.length; ++index) {
                        if (this.expectedKey[index] != this.receiveBuf[this.headerOffset + index]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return 0;
                    }
                }
            }
        } catch (IOException e) {
            e.getMessage();
            new StringBuilder("read fail: ").append(e.getMessage());
        }

        return 103;
    }

    /**
     * Sends one command APDU and returns the card's response bytes. It requires an open session
     * with 7816 enabled. Cards whose ATR set atrFlagOne go through exchangeBlocks; all others go
     * through sendChained.
     */
    public final byte[] transmitApdu(byte[] commandAPDU) throws IOException {
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");
        if (!this.interface7816Enabled)
            throw new InterruptedIOException("7816 Interface is not enabled, please call enable7816Interface()");
        if (commandAPDU == null)
            throw new IllegalArgumentException("commandAPDU is null");
        // 261 is the longest accepted APDU: 4 header bytes, Lc, 255 data bytes and Le.
        if (commandAPDU.length > 261)
            throw new IllegalArgumentException("commandAPDU payload is longer than 255 bytes");
        if (commandAPDU.length < 4)
            throw new IllegalArgumentException("commandAPDU length is less than 4 bytes");
        // A 4-byte APDU gets Le 00 appended, so CLA INS P1 P2 becomes CLA INS P1 P2 00.
        if (commandAPDU.length == 4) {
            byte[] padded = new byte[commandAPDU.length + 1];
            System.arraycopy(commandAPDU, 0, padded, 0, commandAPDU.length);
            padded[commandAPDU.length] = 0;
            commandAPDU = padded;
        }
        byte[] response;
        if (this.atrFlagOne) {
            int exchangeResult = this.exchangeBlocks(commandAPDU);
            if (exchangeResult != 1)
               ErrorHandler.checkError(exchangeResult);

            // The T=1 response is the data of the final block, preceded by any chained blocks from
            // chainBuffer. Both copies skip the 3-byte prologue and the check byte.
            if (this.payloadLength < 4 || this.chainLength < 0 || this.chainLength > this.chainBuffer.length)
               throw new IOException("Invalid response length");

            // Example: chainLength 5 and a final block with payloadLength 9 give a 10-byte
            // response, 5 bytes from chainBuffer followed by 5 from recvBuffer[3..7].
            if (this.chainLength == 0) {
               response = new byte[this.payloadLength - 4];
               System.arraycopy(this.recvBuffer, 3, response, 0, this.payloadLength - 4);
               } else {
               response = new byte[this.chainLength + this.payloadLength - 4];
               System.arraycopy(this.chainBuffer, 0, response, 0, this.chainLength);
               System.arraycopy(this.recvBuffer, 3, response, this.chainLength, this.payloadLength - 4);
             }
            }

        else{
            if(!this.sendChained(commandAPDU))
            ErrorHandler.checkError(this.errorCode);

            // Outside T=1, the response is the payload of the last reply as it stands.
            response = copyBytes(this.recvBuffer, this.payloadLength);
        }

        return response;
    }

    /**
     * Opens a session first when none is open, then returns the string from queryFirmwareVersion.
     * An open failure with the message "Invalid session" gives null; other open failures return
     * their message instead of a version.
     */
    public final String getFirmwareVersion(){
        try {
            if (!this.sessionOpen) {
                this.openAvailableSession();
            }
        } catch (IOException e) {
                if (e.getMessage().compareTo("Invalid session") == 0){
                    return null;
                }
                return e.getMessage();
        }
        return this.queryFirmwareVersion();
    }

    /**
     * Sets retryLimit to -1 and calls TempSysIO.prepare when a temp file is open; the session
     * itself stays open.
     */
    public final void cancelSession() {
        this.retryLimit = -1;
        if (this.tempFile != null) {
            TempSysIO.prepare();
        }

    }

    /**
     * Tries each registered volume in table order until openSession returns 0. Volumes with an
     * empty path or already marked failed are skipped. A volume whose open fails is marked failed
     * and removed from the table, so later calls do not try it again. When no volume opens,
     * ErrorHandler.checkError(100) is called; with no table, the method does nothing.
     */
    public final void openAvailableSession() throws IOException {
        if (StorageLocator.locations != null) {
            Enumeration<StorageVolume> enumeration = StorageLocator.locations.elements();

            boolean opened;
            while (true) {
                if (!enumeration.hasMoreElements()) {
                    opened = false;
                    break;
                }

                StorageVolume storageVolume = enumeration.nextElement();
                new StringBuilder("open session path ").append(storageVolume.path);

                if (storageVolume == null || storageVolume.path.equals("") || storageVolume.failed) {
                    continue;
                }

                new StringBuilder("open session path 2 ").append(storageVolume.path);
                int result = this.openSession(storageVolume);
                new StringBuilder("retValue np").append(String.valueOf(result));

                // 999 means Open Session was refused. One retry follows, and the volume is marked
                // failed and removed if the retry fails too.
                if (result == 999) {
                    // 重新尝试打开会话
                    result = this.openSession(storageVolume);

                    // 标记路径失败并移除
                    if (result != 0) {
                        storageVolume.failed = true;
                        StorageLocator.locations.remove(storageVolume.path);
                        new StringBuilder("remove path ").append(storageVolume.path);
                    }
                }

                // Code 998 is passed to ErrorHandler.checkError after the volume is removed.
                if (result == 998) {
                    // 标记路径失败并移除
                    storageVolume.failed = true;
                    StorageLocator.locations.remove(storageVolume.path);
                    new StringBuilder("ex remove path ").append(storageVolume.path);
                    ErrorHandler.checkError(result);
                }

                if (result == 0) {
                    opened = true;
                    break;
                }

                // 标记路径失败并移除
                storageVolume.failed = true;
                StorageLocator.locations.remove(storageVolume.path);
                new StringBuilder("ex remove path ").append(storageVolume.path);
            }

            if (!opened) {
                ErrorHandler.checkError(100);
            }

        }
    }

    /**
     * Cold-resets the card with command 0/17 and returns its ATR from recvBuffer. Parsing the ATR
     * sets the protocol flags, maxFrameSize and blockSequence that transmitApdu depends on, and
     * blockToggle is reset to false for the first exchange.
     */
    public final byte[] enable7816() throws IOException {// 获得复位信息
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        if(this.contactlessEnabled)
            throw new IOException("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Enable7816");

        if (this.cardInField)
            throw new IOException("Error: Card in Reader Field");

        // Makes the first exchange end with 408 instead of resyncing if the card keeps returning
        // no block.
        this.firstAttempt = true;

        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        boolean reset = this.sendCommand(0, 17, 0, null, "Cold Reset SC Device (Power Off/On) ");

        new StringBuilder("enable 7816 result ").append(String.valueOf(reset));
        if (!reset)
            ErrorHandler.checkError(this.errorCode);

        this.interface7816Enabled = true;

        byte[] atr = copyBytes(this.recvBuffer, this.payloadLength);
        this.parseCardCapabilities(atr);
        this.blockToggle = false;

        return atr;
    }

    /**
     * Powers the card off with command 0/255 and clears interface7816Enabled, which transmitApdu
     * requires.
     */
    public final void disable7816() throws IOException {
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        if(this.contactlessEnabled)
            throw new IOException("Error: Power Up Contactless Enabled, Disable Power Up Contactless before Disable7816");

        boolean ok = this.sendCommand(0, 255, 0, null, " Power Off SC Device & Reset SC Controller ");
        new StringBuilder("disable 7816 result ").append(String.valueOf(ok));
        if (!ok)
            ErrorHandler.checkError(this.errorCode);

        this.interface7816Enabled = false;
    }

    /**
     * Stops the heartbeat, clears the 7816 and contactless flags, sends Close Session (8192/34)
     * and closes the temp file. sessionOpen and tempFile are cleared whatever the device replies.
     * Only a failed close with a nonzero errorCode reaches ErrorHandler.checkError.
     */
    public final void closeSession() throws IOException {
        // Zeroing makes the firmwareMajor == 0 checks in openSession read the version again.
        this.firmwareMajor = 0;
        this.firmwareMinor = 0;
        this.firmwareUpgrade = 0;

        boolean closed;
        try {
            // Without a timer this throws, and the catch skips the rest of the block.
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
            this.keepAliveTask.cancel();
        }
        catch (Exception e) {
            new StringBuilder("Exception").append(e.getMessage());
        }

        if (this.interface7816Enabled) {
            this.interface7816Enabled = false;
        }

        if (this.contactlessEnabled) {
            this.contactlessEnabled = false;
        }
        closed = this.sendCommand(8192, 34, 0, null, " Close Session ");
        this.sessionOpen = false;

        try {
            TempSysIO.awaitReady();
        }
        catch (Exception e) {}

        try {
            this.tempFile.closeFile();
        }
        catch (Exception e) {}

        this.tempFile = null;
        System.gc();
        if (!closed && this.errorCode != 0) {
            ErrorHandler.checkError(this.errorCode);
        }

    }

    /**
     * Same as paymentWithoutPasscode.
     */
    public final byte[] payment() throws IOException {
        return paymentWithoutPasscode();
    }

    /**
     * Turns on contactless mode with command 8192/9 and data 01, and returns the status word from
     * buildStatusResponse, which is 90 00 on success. It requires 7816 to be off. On success,
     * contactlessEnabled blocks enable7816 until stopPayment runs.
     */
    public final byte[] paymentWithoutPasscode() throws IOException {
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        if(this.interface7816Enabled)
            throw new IOException("7816 Interface is enabled, please call disable7816interface()");

        byte[] mode = new byte[]{1};
        boolean ok = this.sendCommand(8192, 9, mode.length, mode, "Payment without Passcode");
        if (ok)
            this.contactlessEnabled = true;

        return buildStatusResponse(ok);
    }

    public final byte[] cancelPayment() throws IOException {
        return stopPayment();
    }

    /**
     * contactlessEnabled is cleared before the checks, so it is false even when the method then
     * throws. It sends command 8192/10 and returns the status word from buildStatusResponse.
     */
    public final byte[] stopPayment() throws IOException {
        this.contactlessEnabled = false;
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        if (this.interface7816Enabled)
            throw new IOException("7816 Interface is enabled, please call disable7816interface()");
        boolean ok = this.sendCommand(8192, 10, 0, null, "Stop Payment");

        return buildStatusResponse(ok);
    }

    /**
     * Raises apduTimeout from its default of 120 to 300, and only for an open session.
     */
    public final void extendTimeout() throws IOException {
        if (!this.sessionOpen)
            throw new InterruptedIOException("Invalid session");

        this.apduTimeout = 300;
    }
}
