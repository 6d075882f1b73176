/*
 * Runs a card purse transaction against a remote server and applies the server's reply to the
 * card. start picks a limit code and loops over executeTransaction, which runs local permission
 * checks, opens the connection, fetches an 8-byte challenge, sends an authentication request and
 * then a transaction request, and parses the reply into an IssuerProfile. Every request and reply
 * is a frame: STX 0x02, a big-endian length at bytes 1-2, a two-byte command at offset 3, a
 * version byte 1, the payload, and ETX 0x03. fetchChallenge stores sessionKey, which the
 * authentication step then consumes, so it must run first. abort may run from another thread,
 * which is why listener calls are null-checked each time.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.card.PurseListener;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.connection.Connection;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.mpl.applet.CommandHeader;
import com.calrolix.mpl.common.FeatureFlags;
import com.calrolix.mpl.errors.ProtocolException;
import com.calrolix.mpl.pal.PalConnection;
import com.calrolix.mpl.pal.PalInstanceData;
import com.calrolix.mpl.pal.VmaConfig;
import com.calrolix.mpl.ppse.Ppse;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class CardTransaction {
	
	/**
	 * REQ_ codes are written at OFFSET in outgoing frames, and checkResponseHeader requires the
	 * matching RES_ code in each reply.
	 */
	private static final int REQ_GET_CHALLENGE = 0x0101;
	private static final int REQ_EXTAUTH = 0x0201;
	private static final int REQ_TRANSACT = 0x0301;
	private static final int RES_GET_CHALLENGE = 0x0104;
	private static final int RES_EXTAUTH = 0x0204;
	private static final int RES_TRANSACT = 0x0302;
	
	/**
	 * Type bytes passed to start; they select the permission checks, the flags byte, the value
	 * given to setPan and how the reply status is read.
	 */
	public static final byte TYPE_PREAUTH = (byte) 0xE2;
	public static final byte TYPE_REFUND = (byte) 0xE3;
	public static final byte TYPE_CASHBACK = (byte) 0xE5;
	public static final byte TYPE_REFUND2 = (byte) 0xE9;
	
	/**
	 * Index of the two-byte command code, after STX and the length field; adding it to the length
	 * field gives the ETX index.
	 */
	private static final int OFFSET = 3;
	
	private final PalConnection palConnection;
	private final CardSession seCard;
	private final Connection connection;
	/**
	 * Left null if IssuerConfig.load fails in the constructor.
	 */
	private IssuerConfig serverSelector;
	
	private PalInstanceData config = null;
	private VmaConfig capabilities = null;
	private IuroData limits = null;
	
	private byte[] extraData = null;
	private boolean offlineAllowed;
	private byte transactionType;
	/**
	 * First 8 payload bytes of the challenge reply, handed to initializeUpdate when the
	 * authentication request is built.
	 */
	private byte[] sessionKey = null;
	/**
	 * Set when a permission is granted and cleared just before the transaction request is built;
	 * if still set when start finishes, its finally block calls clearLock.
	 */
	private boolean rollbackNeeded;
	/**
	 * Set only by abort; it stops the challenge retry and ends start's loop.
	 */
	private boolean aborted = false;
	
	private long amount = 0;
	private Currency currency;
	
	public CardTransaction(final PalConnection app, final CardSession session, final PalInstanceData configuration) {
		
		this.palConnection = app;
		this.seCard = session;
		this.config = configuration;
		this.connection = Platform.getInstance().getConnection();
		
		this.capabilities = configuration.getVmaConfig();
		this.limits = configuration.getAppInfo();
		
		try {
			// A load failure is only printed, leaving serverSelector null.
			this.serverSelector = IssuerConfig.load(configuration);
		} catch (SeConnectionException ex) { ex.printStackTrace(); }
	}

	
	/**
	 * Tests offset > buf.length - length instead of offset + length > buf.length, so a large
	 * length cannot overflow int; with a 10-byte buffer, offset 8 and length 2 pass but length 3
	 * throws.
	 */
	private static void checkBounds(final byte[] buf, final int offset, final int length, final int errorCode) throws ProtocolException {
		if (offset < 0 || length < 0 || offset > buf.length - length) {
			throw new ProtocolException(errorCode);
		}
	}
	
	/**
	 * Returns 7, the payload start after STX, length, command, version and status bytes. A length
	 * field of 0x0010 puts ETX at index 19, so the reply needs at least 20 bytes. Status 0 passes,
	 * 1 throws code 7, 2 throws code 6, and any other value throws code 1.
	 */
	private static int checkResponseHeader(final byte[] rsp, final int expectedCommand) throws ProtocolException {
		int idx = 7;
		
		if (null == rsp || rsp.length <= idx) {
			throw new ProtocolException(1);
		}
		
		// STX
		if (0x02 != rsp[0]) {
			throw new ProtocolException(3);
		}
		
		// The length field counts from the command code up to the byte before ETX, so adding
		// OFFSET lands on ETX.
		int y = ByteArray.getShortBE(rsp, 1) + OFFSET;
		
		if (y < idx || y >= rsp.length) {
			throw new ProtocolException(1);
		}
		
		// ETX
		if (0x03 != rsp[y]) {
			throw new ProtocolException(3);
		}
		
		if (expectedCommand != ByteArray.getShortBE(rsp, OFFSET)) {
			throw new ProtocolException(3);
		}
		
		if (1 != rsp[5]) {
			throw new ProtocolException(3);
		}
		
		switch (rsp[6]) {
		case 0:
			break;
		case 1:
			throw new ProtocolException(7);
		case 2:
			throw new ProtocolException(6);
		default:
			throw new ProtocolException(1);
		}
		
		return idx;
	}
	
	/**
	 * Walks TLVs in [byteIndex, byteIndex + length). A first tag byte with all low five bits set
	 * takes a second tag byte, and each length is one byte. Tags 0x71 and 0x72 carry nested 0x86
	 * entries, each sent to the card as an APDU, and only one such template is allowed. Tag 0x91
	 * writes up to 16 bytes to the card, and other tags are skipped. Card failures become
	 * ProtocolException(2).
	 */
	private void processResponseTlv(final byte[] parent, int byteIndex, int length) throws ProtocolException{
		
		final int endIdx = byteIndex + length;
		int tag;
		boolean processingResponse = false;
		
		checkBounds(parent, byteIndex, length, 2);
		
		try {
			while (byteIndex < endIdx) {
				
				tag = parent[byteIndex++] & 0xFF;
				if (0x1F == (tag & 0x1F)) {
					if (byteIndex >= endIdx) {
						throw new ProtocolException(2);
					}
					tag = (tag << 8) + (parent[byteIndex++] & 0xFF);
				}
				if (byteIndex >= endIdx) {
					throw new ProtocolException(2);
				}
				length = parent[byteIndex++] & 0xFF;
				final int newEndIdx = byteIndex + length;
				
				switch (tag) {
				case 0x71:
				case 0x72:
					//Multiple responses not allowed
					if (processingResponse) {
						throw new ProtocolException(2);
					}
					processingResponse = true;
					
					if (newEndIdx > endIdx) {
						throw new ProtocolException(2);
					}
					
					int scriptIdx = byteIndex;
					// skip a leading 0x9F18 script identifier
					if (scriptIdx + 2 <= newEndIdx && 0x9F18 == ByteArray.getShortBE(parent, scriptIdx)) {
						scriptIdx += 7;
					}
					
					while (scriptIdx < newEndIdx) {
						
						if (scriptIdx + 2 > newEndIdx) {
							throw new ProtocolException(2);
						}
						// Nested entries use a one-byte tag and a one-byte length; any tag other
						// than 0x86 aborts with code 2.
						int tag2 = parent[scriptIdx++] & 0xFF;
						int length2 = parent[scriptIdx++] & 0xFF;
						if (scriptIdx + length2 > newEndIdx) {
							throw new ProtocolException(2);
						}
						
						switch (tag2) {
						case 0x86:
							this.seCard.exchangeApdu(parent, scriptIdx, length2);
							break;
						default:
							throw new ProtocolException(2);
						}
						
						scriptIdx += length2;
					}
					break;
				case 0x91:
					if (newEndIdx > endIdx || 16 < length) {
						throw new ProtocolException(2);
					}
					this.seCard.writeData(parent, byteIndex, length);
					break;
				default:
					break;
				}
				
				// Unknown tags are skipped by their declared length; a length reaching past endIdx
				// simply ends the loop.
				byteIndex = newEndIdx;
			}
		} catch (SeConnectionException ex) {
			throw new ProtocolException(2);
		}
	}
	
	/**
	 * Payload from byteIndex: a two-byte status word, six more bytes when the status is 0x3030, a
	 * count byte, 20-byte account records, a length byte and a TLV block. The frame from the
	 * command code up to the byte before ETX is appended to the card first.
	 */
	private void parseCardResponse(byte[] rsp, int byteIndex, final IssuerProfile profile) throws ProtocolException {
		// -1 means no error. A recorded error is thrown only after the records and TLVs are
		// processed, so the profile is filled even on failure.
		int errorCode = -1;
		int y = ByteArray.getShortBE(rsp, 1);
		
		try {
			this.seCard.appendData(rsp, OFFSET, y);
		} catch (SeConnectionException ex) {
			throw new ProtocolException(5);
		}
		
		checkBounds(rsp, byteIndex, 2, 1);
		int statusWord = ByteArray.getShortBE(rsp, byteIndex);
		byteIndex += 2;
		
		if (0x3030 == statusWord) {
			checkBounds(rsp, byteIndex, 6, 1);
		}
		
		if (TYPE_CASHBACK == this.transactionType) {
			
			if (0x3030 == statusWord) {
				
				// Index 9 is the first byte after the status word; values other than 0x30 or 0x31
				// leave the count unchanged.
				if (0x30 == rsp[9]) {
					profile.setCount(0);
				} else if (0x31 == rsp[9]) {
					profile.setCount(1);
				}
			} else {
				switch (statusWord) {
				case 0x3035:
					profile.setCount(3);
					break;
				case 0x3531:
					profile.setCount(2);
					break;
				case 0x3537:
					profile.setCount(5);
					break;
				default:
					// Any status word not listed gives count 7 and error code 1.
					profile.setCount(7);
					errorCode = 1;
					break;
				}
			}
		} else if (TYPE_REFUND2 == this.transactionType) {
			if (0x3030 == statusWord) {
				if (null == profile.getLabel()) {
					try {
						// The three bytes after the status word become the label, and only when no
						// label is set yet.
						profile.setLabel(new String(rsp, 9, 3, "UTF-8"));
					} catch (UnsupportedEncodingException ex) {}
				}
			} else {
				errorCode = 1;
			}
		}
		
		if (0x3030 == statusWord) {
			byteIndex += 6;
		}
		
		checkBounds(rsp, byteIndex, 1, 1);
		int numEntries = rsp[byteIndex++] & 0xFF;
		if (numEntries > 0) {
			// The byte is divided by 20 to get the record count: 40 gives two records, and a
			// nonzero value under 20 gives an empty array.
			numEntries /= 20;
			checkBounds(rsp, byteIndex, numEntries * 20, 1);
			final AccountRecord[] entries = new AccountRecord[numEntries];
			
			for (int i = 0; i < numEntries; ++i) {
				entries[i] = AccountRecord.parse(rsp, byteIndex);
				byteIndex += 20;
			}
			profile.setEntries(entries);
		} else if ((TYPE_REFUND == this.transactionType) && (0x3030 == statusWord)) {
			// A successful refund reply with a zero count byte is reported as code 11.
			errorCode = 11;
		}
		
		checkBounds(rsp, byteIndex, 1, 1);
		int length = rsp[byteIndex++] & 0xFF;
		if (length > 0) {
			try {
				this.processResponseTlv(rsp, byteIndex, length);
			} catch (ProtocolException ex) {
				// refund transactions tolerate errors in the trailing data
				if (TYPE_REFUND != this.transactionType) {
					throw ex;
				}
			}
		}

		if (-1 != errorCode) {
			throw new ProtocolException(errorCode);
		}
	}
	
	/**
	 * Returns false when a required permission is refused, and true once the transaction reply is
	 * parsed; network, card and protocol failures propagate as exceptions.
	 */
	private boolean executeTransaction(IssuerProfile profile) throws Exception {
		
		if (TYPE_PREAUTH == this.transactionType) {
			if (!this.offlineAllowed) {
				
				IuroData iuroData = this.config.getAppInfo();
				Currency transactionCurrency = this.config.getCurrency();
				
				final byte[] validFromDate = this.seCard.readBlock(0x9F50);
				CommandHeader command = CommandHeader.wrap(validFromDate);
				
				boolean launchServer = false;
				
				// The first matching branch wins. Only the final else may demand checkPermission,
				// and only when palConnection is not connected; the channel bit marks a rollback
				// without asking.
				if (command.hasBit20() || command.hasBit40()) {
					// no permission check needed
				} else if (command.hasChannelBit()) {
					this.rollbackNeeded = true;
				} else if (command.hasFlag1x10() && this.currency == transactionCurrency) {
					// no permission check needed
				} else if (command.hasBit04() && iuroData.isBit5Set() && !iuroData.isBit4Set()) {
					// no permission check needed
				} else if (command.hasBit10() && iuroData.isBit6Set() && !iuroData.isBit4Set()) {
					// no permission check needed
				} else if (command.hasFlag1x20()) {
					// no permission check needed
				} else if (command.hasBit02() && !this.capabilities.isByte2Bit3Clear() && !this.palConnection.isSessionActive()) {
					// no permission check needed
				} else {
					launchServer = !this.palConnection.isConnected();
				}
				
				if (launchServer) {
					// The last argument differs per path: 8 here, 7 for refund, 4 or 5 for
					// cashback, 11 for the second refund type.
					if (this.palConnection.checkPermission(this.seCard, (byte) 0x40, 8)) {
						this.rollbackNeeded = true;
					} else {
						return false;
					}
				}
			}
		}
		
		if (TYPE_REFUND == this.transactionType && this.capabilities.isByte1Bit5Clear()) {
			final byte[] csnBlock = this.seCard.readBlock(0x9F50);
			final CommandHeader command2 = CommandHeader.wrap(csnBlock);
			
			if (command2.hasChannelBit() || this.palConnection.checkPermission(this.seCard, (byte) 0x40, 7)) {
				this.rollbackNeeded = true;
			}
			else {
				return false;
			}
		}
		
		if (TYPE_CASHBACK == this.transactionType) {
			// A positive amount needs permission only when allowsUpdate holds; zero or negative
			// needs it only when isByte1Bit0Clear holds.
			if (this.amount > 0L) {
				if (this.capabilities.allowsUpdate()) {
					if (this.palConnection.checkPermission(this.seCard, (byte) 0x40, 4)) {
						this.rollbackNeeded = true;
					} else {
						return false;
					}
				}
			} else if (this.capabilities.isByte1Bit0Clear()) {
				if (this.palConnection.checkPermission(this.seCard, (byte) 0x40, 5)) {
					this.rollbackNeeded = true;
				} else {
					return false;
				}
			}
		}
		
		if (TYPE_REFUND2 == this.transactionType) {
			if (this.palConnection.checkPermission(this.seCard, (byte) 0x40, 11)) {
				this.rollbackNeeded = true;
			} else {
				return false;
			}
		}
		
		if (this.purseListener != null) {
			// Listener states: 0 before connecting, 5 on a challenge retry, 2 before
			// authentication, 3 before the transaction, 4 before a follow-up pre-authorisation.
			this.purseListener.onStateChanged(0);
		}
		
		final String hostname;
		// With the debug server flag, a fixed socket host is used with the configured port, or
		// 9300 when the port is 0.
		if (FeatureFlags.isDebugServerEnabled()) {
			final int debugPort = FeatureFlags.getDebugPort();
			hostname = "socket://203.0.113.10:" + ((0 != debugPort) ? Integer.toString(debugPort) : "9300");
		} else {
			hostname = this.serverSelector.getUrl();
		}
		
		try {
			// One retry on open failure; a second failure propagates.
			this.connection.openConnection(hostname);
		} catch (Exception ex) {
			this.connection.openConnection(hostname);
		}
		
		try {
			try {
				this.fetchChallenge();
			} catch (Exception ex) {
				// After an abort the failure propagates; otherwise the connection is closed,
				// reopened, and the challenge is fetched once more.
				if (this.aborted) {
					throw ex;
				}
				
				if (this.purseListener != null) {
					this.purseListener.onStateChanged(5);
				}
				
				this.connection.closeConnection();
				this.connection.openConnection(hostname);
				this.fetchChallenge();
			}
			
			final CommandBuilder builder = new CommandBuilder();
			if (this.purseListener != null) {
				this.purseListener.onStateChanged(2);
			}
			//AUTHENTICATION
			final TimedExchange exchange1 = new TimedExchange(this.connection, 10000L); //10s
			final byte[] configBytes = this.config.getConfigBytes();
			final int configLength = configBytes.length;
			final byte[] challenge = this.config.getChallenge();
			final int challengeLength = challenge.length;
			final byte[] signature = this.seCard.initializeUpdate(this.sessionKey);
			final int signatureLength = signature.length;
			// The 7 extra bytes are STX, two length bytes, two command bytes, the version byte and
			// ETX.
			final byte[] out1 = new byte[7 + configLength + challengeLength + signatureLength];
			out1[0] = 0x02; // STX
			int i = ByteArray.putShortBE(REQ_EXTAUTH, out1, OFFSET);
			out1[i++] = 1;
			
			System.arraycopy(configBytes, 0, out1, i, configLength);
			i += configLength;
			
			System.arraycopy(challenge, 0, out1, i, challengeLength);
			i += challengeLength;
			
			System.arraycopy(signature, 0, out1, i, signatureLength);
			i += signatureLength;
			out1[i] = 0x03; // ETX
			// Length is the ETX index minus 3: config 4, challenge 8 and signature 16 bytes put
			// ETX at 34 and store 31.
			ByteArray.putShortBE(i - 4 + 1, out1, 1);
			final byte[] authResponse = exchange1.exchange(out1);
			checkResponseHeader(authResponse, RES_EXTAUTH);
			int offset = OFFSET + 4;
			
			// Needs 82 payload bytes: 21- and 53-byte APDUs, a 4-byte auth code, a 3-byte sequence
			// number and the address length byte.
			checkBounds(authResponse, offset, 21 + 53 + 4 + 3 + 1, 1);
			
			try {
				this.seCard.exchangeApdu(authResponse, offset, 21);
				offset += 21;
				this.seCard.exchangeApdu(authResponse, offset, 53);
				offset += 53;
				
				builder.setAuthCode(authResponse, offset);
				offset += 4;
				
				builder.setSequenceNumber(authResponse, offset);
				offset += 3;
				
				final int addressLength = authResponse[offset++] & 0xFF;
				if (addressLength > 0) {
					// A present address must be exactly 6 bytes and replaces the selector's URL.
					if (6 != addressLength) {
						throw new ProtocolException(1);
					}
					checkBounds(authResponse, offset, addressLength, 1);
					
					this.serverSelector.setUrl(authResponse, offset);
				}
				
				final int contentLength = ByteArray.getShortBE(authResponse, 1);
				this.seCard.appendData(authResponse, OFFSET, contentLength);
			} catch (SeConnectionException ex0) {
				throw new ProtocolException(5);
			}
			
			if (this.purseListener != null) {
				this.purseListener.onStateChanged(3);
			}
			
			//TRANSACTION
			final TimedExchange exchange2 = new TimedExchange(this.connection, 45000L); //45s
			byte lastAction;
			final int primaryReceipt;
			final byte[] cAlias, cCode, cSign, params, out2;
			
			lastAction = this.transactionType; 
			builder.setCurrency(this.config.getCurrency());
			builder.setCode(this.config.getCurrencyBytes());
			// Flags byte per type; any other type throws before anything is sent.
			switch(this.transactionType) {
			case TYPE_PREAUTH: primaryReceipt = 0x00; break;
			case TYPE_REFUND: primaryReceipt = 0x30; break;
			case TYPE_CASHBACK: primaryReceipt = 0x28; break;
			case TYPE_REFUND2: primaryReceipt = 0x00; break;
			default: throw new IllegalArgumentException("Unknown transaction type");
			}
			builder.setFlags((byte) primaryReceipt);
			
			switch(this.transactionType) {
			case TYPE_PREAUTH:
				// In standard mode the value is 0. With the limit bit, it is the BCD minimum minus
				// the BCD actual value, with 0x9F54 as a fallback block and unreadable blocks
				// counted as 0, so 5000 and 1200 give 3800. Otherwise the card number is used.
				if (this.capabilities.isStandardMode()) {
					builder.setPan(0L);
				} else if (this.limits.isBit2Set()) {
					byte[] minLimitBlock = null;
					try {
						minLimitBlock = this.seCard.readBlock(0x9F5C);
					} catch (SeConnectionException ex1) {
						try {
							minLimitBlock = this.seCard.readBlock(0x9F54);
						} catch (SeConnectionException ex) { }
					}
					final long minLimit = (minLimitBlock != null) ? Bcd.bcdToLong(minLimitBlock, 0, 6) : 0L;
					
					long realLimit = 0L;
					try {
						final byte[] actLimitData = this.seCard.readBlock(0x9F5D);
						realLimit = Bcd.bcdToLong(actLimitData, 0, 6);
					} catch (SeConnectionException ex) { }
					
					builder.setPan(minLimit - realLimit);
				} else {
					builder.setPan(this.limits.getCardNumber());
				}
				break;
			case TYPE_REFUND: builder.setPan(0L); break;
			case TYPE_CASHBACK:
			case TYPE_REFUND2:
				// The absolute amount is sent, and for zero or negative amounts setAmount(1) is
				// also called.
				builder.setPan(Math.abs(this.amount));
				if (this.amount <= 0L) {
					builder.setAmount(1L);
				}
				break;
			default: throw new IllegalArgumentException("Unknown transaction type");
			}
			
			cAlias = this.config.getConfigBytes();
			cCode = this.config.getChallenge();
			cSign = this.config.getCurrencyBytes();
			params = this.seCard.exchangeMessage(builder);
			
			// 9 is the 7 framing bytes plus the mode byte and the extra-data length byte.
			final int baseLength = 9 + cAlias.length + cCode.length + cSign.length + params.length;
			final int extraLength = (this.extraData != null) ? this.extraData.length : 0;
			
			out2 = new byte[baseLength + extraLength];
			
			// From here on, a failure no longer makes start call clearLock.
			this.rollbackNeeded = false;
			
			out2[0] = 0x02; // STX
			int idx = ByteArray.putShortBE(REQ_TRANSACT, out2, OFFSET);
			out2[idx++] = 1;
			
			System.arraycopy(cAlias, 0, out2, idx, cAlias.length);
			idx += cAlias.length;
			
			//MODE - transaction type, with 0x10 set when the mode flag is set
			final byte mode = this.limits.hasModeFlag() ? (byte) (lastAction | 0x10) : lastAction;
			out2[idx++] = mode;
			//END OF MODE
			System.arraycopy(cCode, 0, out2, idx, cCode.length);
			idx += cCode.length;
			
			System.arraycopy(cSign, 0, out2, idx, cSign.length);
			idx += cSign.length;
			
			if (this.extraData != null) {
				// The extra data is preceded by its length as one byte, or by a 0 byte when none
				// is set.
				out2[idx++] = (byte) this.extraData.length;
				System.arraycopy(this.extraData, 0, out2, idx, this.extraData.length);
				idx += this.extraData.length;
			} else {
				out2[idx++] = 0;
			}
			
			System.arraycopy(params, 0, out2, idx, params.length);
			idx += params.length;
			
			out2[idx] = 0x03; // ETX
			ByteArray.putShortBE(idx - 4 + 1, out2, 1);
			
			final byte[] transactResponse = exchange2.exchange(out2);
			//END OF TRANSACTION
			checkResponseHeader(transactResponse, RES_TRANSACT);
			this.parseCardResponse(transactResponse, OFFSET + 4, profile);
		} finally {
			// Closed whether the exchange succeeded or threw.
			this.connection.closeConnection();
		}
		
		return true;
	}

	/**
	 * Sends the configured challenge bytes and keeps the first 8 payload bytes of the reply as
	 * sessionKey.
	 */
	private void fetchChallenge() throws ProtocolException, IOException {

		final TimedExchange exchange = new TimedExchange(this.connection, 10000L); // 10s
		final byte[] ver = this.config.getChallenge();

		final byte[] out = new byte[7 + ver.length];
		out[0] = 0x02; // STX
		int i = ByteArray.putShortBE(REQ_GET_CHALLENGE, out, OFFSET);
		out[i++] = 1;

		System.arraycopy(ver, 0, out, i, ver.length);
		i += ver.length;
		out[i] = 0x03; // ETX
		ByteArray.putShortBE(i - 4 + 1, out, 1);

		final byte[] rsp = exchange.exchange(out);
		checkResponseHeader(rsp, RES_GET_CHALLENGE);
		
		int offset = OFFSET + 4;

		checkBounds(rsp, offset, 8, 1);
		this.sessionKey = new byte[8];
		System.arraycopy(rsp, offset, this.sessionKey, 0, this.sessionKey.length);
	}

	/**
	 * Clearing the listener stops further callbacks, and closing the connection makes an exchange
	 * in progress fail so start can unwind.
	 */
	public final void abort() {

		this.purseListener = null;
		this.aborted = true;
		this.connection.closeConnection();
	}
	
	
	/**
	 * Volatile because abort clears it from another thread; every call site reads it and checks
	 * for null first.
	 */
	private volatile PurseListener purseListener;
	
	/**
	 * Throws IllegalStateException only for a null listener; every other failure is reported
	 * through onError, and the card session is always closed on exit.
	 */
	public final void start(final byte type, final PurseListener callback, final boolean extAuth, final long val, final Currency currency) throws CardRuntimeException, IllegalStateException {
		
		if (callback == null) {
			throw new IllegalStateException("Must supply a listener.");
		}
		
		this.transactionType = type;
		this.purseListener = callback;
		this.offlineAllowed = extAuth;
		this.amount = val;
		this.currency = currency;
		
		IssuerProfile profile = new IssuerProfile();
		
		int code;
		// The code equals the type byte as an unsigned value (0xE3 is 227, 0xE5 is 229, 0xE9 is
		// 233), except that negative cashback uses 230 and every other type uses 226.
		switch(type) {
		case TYPE_REFUND: code = 227; break;
		case TYPE_CASHBACK:
			code = (val >= 0L) ? 229 : 230; break;
		case TYPE_REFUND2: code = 233; break;
		default: code = 226; break;
		}
		
		profile.setLimit(code);
		
		try {

			if (FeatureFlags.isPpseEnabled()) {
				Ppse.getInstance().deleteApplet();
			}
			
			byte[] authBytes = this.seCard.readBlock(0x9F50);
			CommandHeader command = CommandHeader.wrap(authBytes);
			
			// Read once before the loop; when true the loop makes a single pass.
			boolean noChallenge = command.hasBit02() || command.hasFlag1x20();
			
			while (!this.aborted) {
				
				if (!this.executeTransaction(profile)) {
					// A refused permission ends the run, and a null profile is passed to
					// onProfileUpdated.
					profile = null;
					break;
				}
				
				this.serverSelector.recordUpdate();
				this.palConnection.setPolling(false);
				
				final byte[] authBytes2 = this.seCard.readBlock(0x9F50);
				command = CommandHeader.wrap(authBytes2);
				
				profile.setAppId(this.palConnection.register(command));
				
				if (command.hasFlag2x01()) {
					profile.activate();
				}
				
				if (noChallenge) {
					break;
				}
				
				// The loop repeats as a pre-authorisation only when register returns 7 or 4;
				// noChallenge is then set, so at most one follow-up runs.
				final int code2 = this.palConnection.register(command);
				if (7 != code2 && 4 != code2) {
					break;
				}
				
				// run a follow-up pre-authorisation
				this.transactionType = TYPE_PREAUTH;
				if (this.purseListener != null) {
					this.purseListener.onStateChanged(4);
				}
				
				if (this.aborted) {
					break;
				}
				noChallenge = true;
			}
			
			// Uses the latest header read; if the loop never ran, that is the header read before
			// it.
			if (!command.hasFlag1x40()) {
				this.seCard.writeHeader(command);
				this.palConnection.sendAsync(command, false, null);
			}
			
			if(this.purseListener != null) {
				this.purseListener.onProfileUpdated(profile);
			}
		}
		catch (final ProtocolException ex) {
			// ProtocolException passes its own code, an IOException maps to 3 when online or 9
			// when offline, an SeConnectionException to 4, and anything else to 3.
			if (this.purseListener != null) {
				this.purseListener.onError(ex.getCode());
			}
		}
		catch (final IOException ex) {
			if (this.purseListener != null) {
				if (this.connection.isOnline()) {
					this.purseListener.onError(3);
				} else {
					this.purseListener.onError(9);
				}
			}
		}
		catch (final SeConnectionException ex) {
			if (this.purseListener != null) {
				this.purseListener.onError(4);
			}
		}
		catch (final Exception ex) {
			if (this.purseListener != null) {
				this.purseListener.onError(3);
			}
		}
		finally {
			// Releases a lock left by a granted permission, ignores any failure of
			// getCardChallenge, closes the session and, with PPSE enabled, registers the card's
			// AID as primary again.
			if (this.rollbackNeeded) {
				this.seCard.clearLock();
				this.rollbackNeeded = false;
			}
			
			try {
				this.seCard.getCardChallenge();
			} catch (final Exception ex) {}
			this.seCard.close();
			
			if (FeatureFlags.isPpseEnabled()) {
				Ppse.getInstance().registerPrimary(this.seCard.getAid());
			}
		}
	}
	
	/**
	 * Stores a copy, used by later transaction requests, so the caller's array can change
	 * afterwards without effect.
	 */
	public final void setExtraData(final byte[] bytes) {
		this.extraData = new byte[bytes.length];
		System.arraycopy(bytes, 0, this.extraData, 0, bytes.length);
	}
	
}
