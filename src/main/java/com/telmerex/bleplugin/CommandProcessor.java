/*
 * Serves a card-style command protocol in which each command is a byte array whose first byte
 * counts the bytes after it and whose second byte selects the command; each reply uses the same
 * length-then-command layout with a status byte after the command byte. processCommand checks that
 * framing and dispatches to one handler per command. The handlers share a state machine: select
 * file moves from ready to file selected, and get challenge followed by authenticate key moves to
 * read-only or read-write authenticated, which read, write and encrypted messaging need.
 * Authenticated commands end in an 8-byte CMAC and their replies get one too, while any handler
 * failure throws a CommandException whose data processCommand returns after falling back to ready.
 */
package com.telmerex.bleplugin;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CommandProcessor {
    /**
     * Identifies the file whose key select file loads and which read, write and get challenge
     * check with matchesKey; set through setSessionKey, by select file in all-files mode or by any
     * other caller.
     */
    private byte[] sessionKey;

    /**
     * Only getDeviceInfo, select file, authenticate key and the error path in processCommand
     * change it.
     */
    private CardState state = CardState.eIDC_State_ready;
    /**
     * Set by the most recent get challenge and read by authenticate key to pick between the two
     * authenticated states.
     */
    private boolean readOnly = false;
    /**
     * Card data for the selected file: key loading and matching, key flags and version, key name,
     * counter, reads and writes all go through it.
     */
    private PluginStorageCache card = new PluginStorageCache();
    /**
     * Runs the challenge-response handshake and supplies CMAC, encryption and decryption; reset on
     * every handler error.
     */
    private AuthSession crypto = new AuthSession();
    /**
     * Used here only by reset, to drop pending data.
     */
    private SessionCache transport = null;

    public CommandProcessor(SessionCache transport)
    {
        this.transport = transport;
    }

    /**
     * Tag byte, one length byte, then the value; the length is cast to a byte, so values are
     * expected to stay within 255 bytes. E.g. tag 1 with 16 bytes gives an 18-byte TLV.
     */
    private static final byte[] buildTlv(int tag, byte[] value) {
        byte[] tlv = new byte[value.length + 2];
        tlv[0] = (byte) tag;
        tlv[1] = (byte) value.length;
        System.arraycopy(value, 0, tlv, 2, value.length);
        return tlv;
    }

    /**
     * MAC over everything written to the reply so far, length byte and command byte included.
     */
    private final byte[] computeMac(ByteArrayOutputStream stream) {
        return crypto.computeCmac(stream.toByteArray(), stream.size());
    }

    /**
     * Treats the last 8 bytes as the MAC and compares them with a CMAC over all bytes before them;
     * commands of 8 bytes or fewer always fail. For a 13-byte read command the CMAC covers bytes 0
     * to 4 and is compared with bytes 5 to 12.
     */
    private boolean verifyMac(byte[] command) {
        boolean valid = false;
        ByteBuffer buffer = ByteBuffer.wrap(command);
        byte[] mac = new byte[8];
        int macOffset = command.length - 8;

        if (macOffset > 0) {
            byte[] expectedMac = crypto.computeCmac(command, macOffset);
            ((Buffer) buffer).position(macOffset);
            buffer.get(mac, 0, 8);

            if (Arrays.equals(expectedMac, mac)) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Clears the cached card data and the transport's pending data; state and the authentication
     * session are left as they are.
     */
    public void reset() {
        card.clear();
        transport.clearPending();
    }

    public byte[] processCommand(byte[] command)
    {
        byte[] result;

        try {
            if (command == null) {
                LogManager.getInstance().writeToLog("processCommand(): command == null", "Acme-BLE-Plugin");
                throw new CommandException((byte) 1);
            } else {
                if (command.length < 2) {
                    LogManager.getInstance().writeToLog("processCommand(): command < 2", "Acme-BLE-Plugin");
                    throw new CommandException((byte) 1);
                } else {
                    // The first byte must count the remaining bytes, e.g. get state {0x01, 0x00}
                    // is two bytes long.
                    if ((command[0] & 0xff) + 1 != command.length) {
                        LogManager.getInstance().writeToLog("processCommand(): command[0] + 1 != command.length", "Acme-BLE-Plugin");
                        throw new CommandException((byte) 1);
                    } else {
                        // command[1] is a signed byte, so command bytes 0xF1 and 0xF0 are
                        // sign-extended and match the cases 0xFFFFFFF1 and 0xFFFFFFF0.
                        switch (command[1]) {
                            case 0:
                                result = getState(command);
                                break;
                            case 1:
                                result = getDeviceInfo(command);
                                break;
                            case 2:
                                result = handleSelectFile(command);
                                break;
                            case 3:
                                result = handleReadFile(command);
                                break;
                            case 4:
                                result = handleWriteFile(command);
                                break;
                            case 5:
                                result = handleGetMessage(command);
                                break;
                            case 0xfffffff1:
                                result = authenticateKey(command);
                                break;
                            case 0xfffffff0:
                                result = handleGetChallenge(command);
                                break;
                            default:
                                result = errorResponse(command);
                        }
                    }
                }
            }
        } catch (CommandException ce) {
            // Any handler failure drops a selection or authentication in progress: the state falls
            // back to ready and the session is reset before the error bytes are returned.
            state = CardState.eIDC_State_ready;
            crypto.reset();
            result = ce.getData();
        }

        return result;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Unknown command codes get {2, command, 5}; it is returned rather than thrown, so state and
     * session survive.
     */
    public final byte[] errorResponse(byte[] command) {
        return new byte[]{(byte) 2, command[1], (byte) 5};
    }

    /**
     Command 0x00 - Get State.
     The last response byte holds the card state: 0 ready, 1 file selected,
     2 read-write authenticated, 3 read-only authenticated.
     */
    public final byte[] getState(byte[] command) {

        byte[] response = new byte[4];
        try {
            // Get state is exactly two bytes: length 1 and the command code.
            if (command[0] != 1) {
                throw new CommandException((byte) 2);
            }

            if (command[0] + 1 != command.length) {
                throw new CommandException((byte) 2);
            }

            byte state = 0;
            switch (this.state) {
                case eIDC_State_ready:
                    state = 0;
                    break;
                case eIDC_State_file_selected:
                    state = 1;
                    break;
                case eIDC_State_file_rw_authenticated:
                    state = 2;
                    break;

                case eIDC_State_file_ro_authenticated:
                    state = 3;
                    break;
                default:
                    throw new CommandException((byte) 1);
            }

            response[0] = 3;
            response[1] = 0;
            response[2] = 0;
            response[3] = state;
        } catch (Exception e) {
            // Exceptions other than CommandException report code 1; the error reply {3, 0, code,
            // 0} travels inside the thrown exception, as in every handler below.
            byte code = 1;
            if (e instanceof CommandException)
                code = ((CommandException) e).getCode();
            response[0] = 3;
            response[1] = 0;
            response[2] = code;
            response[3] = 0;
            throw new CommandException(code, response);
        }
        return response;

    }

    /**
     Command 0x01 - Get Device Information.
     Responds with TLV 0 (SDK version number) and TLV 1 (unique device id).
     */
   public final byte[] getDeviceInfo(byte[] command) {

        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        try {
            // Eight bytes in all: length 7, command 1 and six payload bytes, of which only the
            // first two are checked.
            if (command[0] != 7) {
                throw new CommandException((byte) 2);
            }

            if (command[0] + 1 != command.length) {
                throw new CommandException((byte) 2);
            }

            // Runs before the payload bytes are checked, so a request rejected for its payload
            // still clears the cache and pending data.
            reset();

           state = CardState.eIDC_State_ready;
            if (command[2] != 0) {
                throw new CommandException((byte) 1);
            }

            if (command[3] != 4) {
                throw new CommandException((byte) 2);

            }

            byte[] sdkVersion = buildTlv(0, SettingsManager.getInstance().getVersionNumber());
            byte[] serial = buildTlv(1, SettingsManager.getInstance().getUniqueDeviceID());


            // The length byte counts the command and status bytes (the +2) plus both TLVs: a
            // 4-byte version and a 16-byte device id would give 6 + 2 + 18 = 26, in a 27-byte
            // reply.
            response.write((byte)(sdkVersion.length + 2 + serial.length));
            response.write(1);
            response.write(0);
            response.write(sdkVersion);
            response.write(serial);

        } catch (Exception e) {
            byte code = 1;

            if (e instanceof CommandException)
                code = ((CommandException) e).getCode();
            response.write(2);
            response.write(1);

            response.write(code);
            throw new CommandException(code, response.toByteArray());
        }
        return response.toByteArray();
    }

    /**
     Command 0x02 - Select File.
     The payload carries the 16 byte file id; responds with TLV 0 (key flags)
     and TLV 1 (key version).
     */
    public final byte[] handleSelectFile(byte[] command) {
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        try {
            // 18 bytes: length 17, command 2 and the 16-byte file id.
            if (command[0] != 17) {
                throw new CommandException((byte) 2);
            }

            if (command[0] + 1 != command.length) {
                throw new CommandException((byte) 2);
            }


            // State is set before the key is loaded. If loadKey fails, processCommand falls back
            // to ready.
            state = CardState.eIDC_State_file_selected;

            byte[] uuid = new byte[16];
            System.arraycopy(command, 2, uuid, 0, 16);

            // In all-files mode the id from the command becomes the session key; in other modes
            // the key already set through setSessionKey is used as is.
            if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BleCommunicationMode.BLECommunicationModeAllFiles)
                setSessionKey(uuid);

            if (!card.loadKey(getSessionKey())) {
                throw new CommandException((byte) -128);
            }

            byte[] keyFlags = buildTlv(0, card.getKeyFlags());
            short keyVersion = card.getKeyVersion();
            // Key version as a 2-byte big-endian TLV, e.g. version 0x0102 gives {1, 2, 0x01,
            // 0x02}.
            byte[] keyVersionTlv = {1, 2, (byte) (keyVersion >> 8), (byte) keyVersion};
            // Length byte: key flags TLV, the command and status bytes, and the 4-byte version
            // TLV.
            response.write((byte) (keyFlags.length + 2 + keyVersionTlv.length));
            response.write(2);
            response.write(0);
            response.write(keyFlags);
            response.write(keyVersionTlv);

        } catch (Exception e) {
            byte code = 1;

            if (e instanceof CommandException) {
                code = ((CommandException) e).getCode();
            }

            response.write(2);
            response.write(2);
            response.write(code);
            throw new CommandException(code,response.toByteArray());
        }
        return response.toByteArray();
    }

    
    public final byte[] handleReadFile(byte[] command) {
        // Masked so a length byte above 127 is compared as unsigned.
        int length = (command[0] & 0xff);
        ByteArrayOutputStream response = new ByteArrayOutputStream(201);
        try {
            // 13 bytes: length 12, command 3, 2-byte offset, 1-byte length and the 8-byte MAC.
            if (length != 12) {
                throw new CommandException((byte) 2);
            }

            length++;
            if (length != command.length) {
                throw new CommandException((byte) 2);
            }

            // Either authenticated state may read; a merely selected file gets code 4.
            if (this.state != CardState.eIDC_State_file_ro_authenticated && this.state != CardState.eIDC_State_file_rw_authenticated) {
                throw new CommandException((byte) 4);
            }

            boolean integrityOk = this.verifyMac(command);
            if (!integrityOk) {
                throw new CommandException((byte) -128);
            }

            // The MAC is checked first; after it, a null session key and one the card does not
            // match both give code -127.
            if (this.getSessionKey() == null) {
                throw new CommandException((byte) -127);
            }

            if (!card.matchesKey(this.getSessionKey())) {
                throw new CommandException((byte) -127);
            }

            // Offset is big-endian in bytes 2 and 3 and the length is byte 4; both must be
            // multiples of 16, the length at most 208, and the range must lie inside the card
            // data. E.g. offset 0x0020 with length 48 needs at least 80 bytes of data.
            int offset = ((command[2] & 0xff) << 8) | (command[3] & 0xff);
            int reqLength = command[4] & 0xff;
            if (offset % 16 != 0) {
                throw new CommandException((byte) 3);
            }

            if (reqLength % 16 != 0) {
                throw new CommandException((byte) 3);
            }

            if (reqLength > 208) {
                throw new CommandException((byte) 3);
            }

            if (offset + reqLength > card.getDataLength()) {
                throw new CommandException((byte) 3);
            }

            // A missing or short read is reported as code 1 rather than returned.
            byte[] buffer = card.readBytes(reqLength, offset);
            if (buffer == null) {
                throw new CommandException((byte) 1);
            }

            int responseLength = buffer.length;
            if (responseLength != reqLength) {
                throw new CommandException((byte) 1);
            } else {
                ByteArrayOutputStream tlvStream = new ByteArrayOutputStream();

                // Before replying, the UI is sent the key name and counter as TLVs with tags 0 and
                // 1.
                byte[] name = buildTlv(0,card.getKeyNameUtf8());
                byte[] counter = buildTlv(1, card.getCounterBytes());

                tlvStream.write(name);
                tlvStream.write(counter);
                byte[] data = tlvStream.toByteArray();
                SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcFileWasRead, data);

                // Length byte = data + 3 (command, status, data length) + 8 MAC bytes: 48 data
                // bytes give 59 and a 60-byte reply.
                response.write((byte) (responseLength + 3 + 8));
                response.write(3);
                response.write(0);

                response.write(responseLength);
                response.write(buffer);
                byte[] cmac = this.computeMac(response);
                response.write(cmac);
            }
        } catch (Exception e) {
            byte errno = 1;

            if (e instanceof CommandException) {
                errno = ((CommandException) e).getCode();
            }

            // The error reply {3, 3, code, 0} keeps a data length byte, set to zero.
            response.write(3);
            response.write(3);
            response.write(errno);
            response.write(0);
            throw new CommandException(errno, response.toByteArray());
        }
        return response.toByteArray();
    }

    /**
     Command 0x04 - Write File.
     Payload: offset (2 bytes), length (1 byte), data (up to 208 bytes), MAC (8 bytes).
     */
    public final byte[] handleWriteFile(byte[] command) {
        ByteArrayOutputStream response = new ByteArrayOutputStream(10);
        int length = (command[0] & 0xff);
        try {
            // Length byte 13 to 220 means 1 to 208 data bytes between the 3-byte offset and length
            // header and the 8-byte MAC.
            if (!(length < 13 || length > 220)) {
                length++;
                if (length != command.length) {
                    throw new CommandException((byte) 2);
                }

                // Only read-write authentication may write: read-only gets -128, any other state
                // 4.
                if (this.state != CardState.eIDC_State_file_rw_authenticated) {
                    if (this.state == CardState.eIDC_State_file_ro_authenticated) {
                        throw new CommandException((byte) -128);
                    }

                    throw new CommandException((byte) 4);
                }

                boolean integrityOk = this.verifyMac(command);
                if (!integrityOk) {
                    throw new CommandException((byte) -128);
                }

                if (this.getSessionKey() == null) {
                    throw new CommandException((byte) -127);
                }

                if (!card.matchesKey(this.getSessionKey())) {
                    throw new CommandException((byte) -127);
                }


                int offset = ((command[2] & 0xff) << 8) | (command[3] & 0xff);
                int reqLength = command[4] & 0xff;

                // Same limits as read but with the range checked first: 1 to 208 bytes, a multiple
                // of 16, at an offset that is a multiple of 16 and fits the card data; any failure
                // gives code 3.
                if (reqLength > 0 && reqLength <= 208) {
                    if (offset + reqLength > card.getDataLength()) {
                        throw new CommandException((byte) 3);
                    } else if (offset % 16 != 0) {
                        throw new CommandException((byte) 3);
                    } else if (reqLength % 16 != 0) {
                        throw new CommandException((byte) 3);
                    } else {
                        byte[] tmp = new byte[reqLength];
                        // Data starts at byte 5, right after the offset and length.
                        System.arraycopy(command, 5, tmp, 0, reqLength);

                        card.write(tmp, offset);

                        // Success reply is {10, 4, 0} followed by an 8-byte MAC over those three
                        // bytes, 11 bytes in all.
                        response.write(10);
                        response.write(4);
                        response.write(0);

                        byte[] cmac = this.computeMac(response);
                        response.write(cmac);

                        return response.toByteArray();
                    }
                } else {
                    throw new CommandException((byte) 3);
                }

            } else {
                throw new CommandException((byte) 2);
            }
        } catch (Exception e) {

            byte code = 1;

            if (e instanceof CommandException) {
                code = ((CommandException) e).getCode();

            }

            response.write(2);
            response.write(4);
            response.write(code);
            throw new CommandException(code,response.toByteArray());
        }
    }

    /**
     * Carries messages both ways: the command holds a message for the UI, or none as a poll, and
     * the reply holds the next queued message. Outside authentication both are plain; when
     * authenticated, the incoming part is decrypted and MAC-checked, and the outgoing part is
     * padded, encrypted and followed by a MAC.
     */
    public final byte[] handleGetMessage(byte[] command) {
        ByteArrayOutputStream response = new ByteArrayOutputStream(219);

        try {
            boolean requiresAuthentication;
            int minLength;
            int maxLength;
            // When authenticated the command also holds an 8-byte MAC and up to 208 encrypted
            // bytes, so the length byte may range from 10 to 218 instead of 2 to 202.
            if (this.state != CardState.eIDC_State_file_rw_authenticated && this.state != CardState.eIDC_State_file_ro_authenticated) {
                requiresAuthentication = false;
                minLength = 2;
                maxLength = 202;
            } else {
                requiresAuthentication = true;
                minLength = 10;
                maxLength = 218;
            }

            if ((command[0] & 0xff) < minLength || (command[0] & 0xff) > maxLength) {
                throw new CommandException((byte) 2);
            }

            if ((command[0] & 0xff) + 1 != command.length) {
                throw new CommandException((byte) 2);
            }

            // Byte 2 gives the real message length, at most 200.
            int reqLength = (command[2] & 0xff);
            if (reqLength > 200) {
                throw new CommandException((byte) 3);
            }

            byte[] plainData = new byte[reqLength];
            if (requiresAuthentication) {
                // Encrypted bytes lie between the 3-byte header and the trailing 8-byte MAC; with
                // exactly 11 bytes there are none, decryption is skipped and plainData stays all
                // zeros.
                int encLength = command.length - 11;
                byte[] encData = new byte[encLength];
                System.arraycopy(command, 3, encData, 0, encLength);
                if (command.length < 11) {
                    throw new CommandException((byte) 2);
                }

                if (command.length != 11) {
                    // Only the first reqLength decrypted bytes are kept, dropping block padding.
                    System.arraycopy(crypto.decrypt(encData), 0, plainData, 0, reqLength);
                }

                // Unlike read and write, a bad MAC here gives code 1, and the check runs after
                // decryption.
                if (!verifyMac(command)) {
                    throw new CommandException((byte) 1);
                }
            } else {
                System.arraycopy(command, 3, plainData, 0, reqLength);
            }

            // An empty message counts as a poll and passes null to the UI.
            if (plainData.length > 0) {
                SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcMessage, plainData);
            } else {
                SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcPolling, null);
            }

            // returnMsgLength keeps the unpadded length of the outgoing message for the reply.
            byte[] nextMessage = SettingsManager.getInstance().getNextMessageFromQueue();
            short nextMsgLength = (short) nextMessage.length;
            short returnMsgLength = nextMsgLength;
            if (requiresAuthentication) {
                ByteArrayOutputStream fitMessage = new ByteArrayOutputStream(nextMsgLength);
                fitMessage.write(nextMessage);
                // pad to a multiple of the 16 byte block size before encrypting
                if (nextMsgLength % 16 != 0) {
                    // E.g. a 20-byte message gets 12 zero bytes to reach 32; returnMsgLength stays
                    // 20 so the receiver can strip the padding.
                    nextMsgLength = (short)(nextMsgLength + 16 - (nextMsgLength % 16));
                    for (int i = 0; i < nextMsgLength - returnMsgLength; i++) {
                        fitMessage.write(0);
                    }
                }

                // An empty queued message is sent as is, without encryption.
                if (fitMessage.size() > 0) {
                    nextMessage = crypto.encrypt(fitMessage.toByteArray());
                }
            }

            // Counts command, status and length bytes plus the message, and 8 MAC bytes when
            // authenticated: a plain 20-byte message gives 23.
            if(requiresAuthentication)
                response.write(nextMessage.length+3+8);
            else
                response.write(nextMessage.length+3);
            response.write(5);
            response.write(0);
            response.write(returnMsgLength);
            response.write(nextMessage);
            if (requiresAuthentication) {
                byte[] cmac = computeMac(response);
                response.write(cmac);
            }

        } catch (Exception e) {

            byte code = 1;
            if (e instanceof CommandException)
                code = ((CommandException) e).getCode();

            // Error reply {3, 5, code, 0}.
            response.write(3);
            response.write(5);
            response.write(code);
            response.write(0);

            throw new CommandException(code, response.toByteArray());
        }
        return response.toByteArray();
    }

    /**
     Command 0xF0 - Get Challenge.
     Mode 0 requests read-only access, mode 1 read-write access.
     */
    public final byte[] handleGetChallenge(byte[] command) {
        ByteArrayOutputStream response = new ByteArrayOutputStream(3);
        try {
            // 3 bytes: length 2, command 0xF0 and the access mode.
            if (command[0] != 2) {
                throw new CommandException((byte) 2);
            }

            if (command[0] + 1 != command.length) {
                throw new CommandException((byte) 2);
            }

            // Needs a selected file; an already authenticated file may start a new challenge.
            if ((state != CardState.eIDC_State_file_selected) && (state != CardState.eIDC_State_file_ro_authenticated) && state != CardState.eIDC_State_file_rw_authenticated) {
                throw new CommandException((byte) 1);
            }

            byte protectedMode = command[2];
            // protectedMode is signed, so bytes 0x80 to 0xFF pass as negatives and, like mode 2,
            // end in the default case with code 1; only 3 to 127 give code 3.
            if (protectedMode > 2) {
                throw new CommandException((byte) 3);
            }

            if (!card.matchesKey(getSessionKey())) {
                throw new CommandException((byte) 1);
            }

            byte[] data;
            switch (protectedMode) {
                case 0:
						/*read-only access*/
                    readOnly = true;
                    data = card.getKeyRO();
                    break;

                case 1:
						/*read-write access*/
                    readOnly = false;
                    data = card.getKeyRW();
                    break;

                default:
                    throw new CommandException((byte) 1);
            }
            // The chosen key starts the handshake and its result is sent as the challenge;
            // readOnly stays set for authenticateKey.
            data = crypto.beginAuthentication(data);
            // Length counts the command and status bytes plus the challenge data; 240 is command
            // byte 0xF0.
            response.write(data.length + 2);
            response.write(240);
            response.write(0);
            response.write(data);
        } catch (Exception e) {
            byte code = 1;

            if (e instanceof CommandException)
                code = ((CommandException) e).getCode();

            response.write(2);
            response.write(240);
            response.write(code);

            throw new CommandException(code,response.toByteArray());
        }
        return response.toByteArray();
    }

    /**
     Command 0xF1 - Authenticate Key.
     The payload carries 32 bytes of authentication data.
     */
    public final byte[] authenticateKey(byte[] command) {
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        try {
            // 34 bytes: length 33, command 0xF1 and 32 bytes answering the challenge.
            if (command[0] != 33) {
                throw new CommandException((byte) 2);
            }

            if (command[0] + 1 != command.length) {
                throw new CommandException((byte) 2);
            }

            if ((state != CardState.eIDC_State_file_selected) && (state != CardState.eIDC_State_file_ro_authenticated) && state != CardState.eIDC_State_file_rw_authenticated) {
                throw new CommandException((byte) 1);
            }

            byte[] challengeResponse = new byte[32];
            System.arraycopy(command, 2, challengeResponse, 0, 32);

            // Completes the session begun by get challenge; if it throws, processCommand resets
            // the session and returns to ready.
            byte[] data = crypto.completeAuthentication(challengeResponse);
            response.write(data.length + 2);
            // 241 is command byte 0xF1.
            response.write(241);
            response.write(0);
            response.write(data);

            // The access level follows the mode requested in the last get challenge.
            if (readOnly) {
                state = CardState.eIDC_State_file_ro_authenticated;
            } else {
                state = CardState.eIDC_State_file_rw_authenticated;

            }

        } catch (Exception e) {
            byte code = 1;

            if (e instanceof CommandException)
                code = ((CommandException) e).getCode();

            response.write(2);
            response.write(241);

            response.write(code);
            throw new CommandException(code, response.toByteArray());
        }
        return response.toByteArray();
    }

    /**
     * Stored as given; select file loads the card key for it, and read, write and get challenge
     * check the card against it.
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }


    /**
     * Ready, then file selected after select file, then one of the two authenticated states after
     * authenticate key.
     */
    public enum CardState {
        eIDC_State_ready, eIDC_State_file_selected, eIDC_State_file_rw_authenticated, eIDC_State_file_ro_authenticated
    }

}
