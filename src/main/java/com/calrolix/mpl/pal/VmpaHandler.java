/*
 * Drives one payment applet instance on a secure element: pairing with it, reporting its status,
 * changing its passcode, and handing out payment, DPA and gateway sessions. The public request
 * methods check that pairing has happened, set requestType and pass this object to
 * getRequestHandler. start then switches on requestType, runs the matching card exchange over the
 * CardSession, reports to the WalletCardListener, and closes the channel on every path. Pairing
 * (requestType 0) has to come first, because it loads the instance data that getConfig returns and
 * sets paired. Pairing state is kept as a PairingRecord in the persistent store under VMPA_TABLE
 * and the instance AID, and register turns each command header read from block 40784 into a
 * numeric response code.
 */
package com.calrolix.mpl.pal;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.core.card.CardConfiguration;
import com.calrolix.core.card.WalletChannel;
import com.calrolix.core.card.DpaListener;
import com.calrolix.core.card.DpaSession;
import com.calrolix.core.card.PurseController;
import com.calrolix.core.card.SmartCard;
import com.calrolix.core.card.TransactionInfo;
import com.calrolix.core.card.WalletCardListener;
import com.calrolix.core.card.WalletFile;
import com.calrolix.core.reader.EventSink;
import com.calrolix.core.reader.SessionTimer;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.mpl.common.CardDetails;
import com.calrolix.mpl.common.FeatureFlags;
import com.calrolix.mpl.common.KeyInfo;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.errors.CodedException;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.mpl.applet.CommandHeader;
import com.calrolix.mpl.pal.dpa.DpaRequestTask;
import com.calrolix.mpl.payment.PaymentSession;
import com.calrolix.mpl.pal.transaction.GatewaySession;
import com.calrolix.mpl.transaction.IssuerConfig;
import com.calrolix.mpl.transaction.IuroData;
import com.calrolix.mpl.ppse.Ppse;
import com.calrolix.mpl.status.CrsManager;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;
import com.calrolix.utilities.async.AsyncRequestTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The fields flags, aid, paired, requestType, actionPending and connection used below are not
 * declared here and come from FeatureFlags.
 */
public final class VmpaHandler extends FeatureFlags
	implements SmartCard, PalConnection, AsyncRequestTask {
	private WalletCardListener listener;
	/**
	 * Security level of the header read during pairing; -1 means nothing is waiting to be
	 * reported.
	 */
	private int lastStatus;
	private CardSession channel;
	/**
	 * Instance data built by initialisePairing from the channel; it stays null until then, and
	 * also after a pairing whose header is level A, in which case getConfig throws.
	 */
	private PalInstanceData config;
	/**
	 * In-memory copy of this instance's stored pairing record; setState and savePairingRecord
	 * rewrite it to the store and both assume pairing has already set it.
	 */
	private PairingRecord tableRecord;
	/**
	 * Passcodes held only between authenticate and applyPasscodeChange, which clears both in its
	 * finally block whatever the outcome.
	 */
	private Passcode oldPasscode;
	private Passcode newPasscode;
	

	/**
	 * Payment session built lazily by getPairingHandler and shared by pairing and openSession;
	 * open disposes it so the next request builds a new one from the current config.
	 */
	private PaymentSession pairingHandler;
	/**
	 * Gateway and DPA sessions are built on their first request and then reused; each is given the
	 * config current at that first request.
	 */
	private PurseController accountSession;
	private DpaRequestTask dpaHandler;
	
	@Override
	public final boolean isBusy() {
		// Any nonzero inherited flag means busy; register clears bit 0 when it reaches its
		// unlocked branch, and setState clears bit 1.
		return flags != 0;
	}
	
	@Override
	public final boolean isConnected() {
		PalInstanceData config = getConfig();
		IuroData appInfo = config.getAppInfo();
		// Without app info, or with its bit 5 clear, the answer is false before the issuer config
		// is even loaded.
		if (appInfo == null || !appInfo.isBit5Set())
			return false;
		IssuerConfig issConfig = IssuerConfig.load(config);
		// Expiry is the last update time plus getCountField days in milliseconds; a count of 30
		// adds 30 × 86,400,000 = 2,592,000,000 ms, and true comes back only once the current time
		// is past that point.
		long expiry = issConfig.getLastUpdate()
				+ 1000L * 60L * 60L * 24L * appInfo.getCountField();
		return expiry < System.currentTimeMillis();
	}

	@Override
	public final WalletCardListener getSecureElement() {
		return listener;
	}
		
	@Override
	public final int getState() {
		// Read-once: the value is returned and the field reset to -1, so a second call without a
		// new pairing returns -1.
		int temp = lastStatus;
		lastStatus = -1;
		return temp;
	}

	@Override
	public final void cancelCommand(CommandHeader cmd) {
		// Runs only when the feature flag is on: headers that need action (see isActionRequired)
		// make the PPSE delete the applet, and any other header registers this instance's AID as
		// primary.
		if (FeatureFlags.isFeatureOn())
			if (isActionRequired(cmd))
				Ppse.getInstance().deleteApplet();
			else
				Ppse.getInstance().registerPrimary(aid);
	}
	
	@Override
	public final int register(CommandHeader cmd) {
		// The checks below run in priority order and the first match wins; 4 is kept when the
		// header has bit 02 or isConnected is true, and when nothing matches and the card is
		// locked. Example: a header that is not level A, lacks flag 1x20 and has bit 40 gives 5.
		int response = 4;
		// Level A splits on the channel's encryption setting: 8 when enabled, 9 when not.
		if (cmd.isLevelA()) {			
			if (channel.isEncryptionEnabled())
				response = 8;
			else
				response = 9;
		} else if (cmd.hasFlag1x20())
			response = 7;
		else if (cmd.hasBit40())
			response = 5;
		else if (cmd.hasBit02() || isConnected()) {
			// no status to report
		} else if (cmd.hasFlag1x80())
			response = 3;
		else if (cmd.hasBit20())
			response = 2;
		else if (cmd.hasBit08() || cmd.hasFlag0x80())
			response = 1;
		else if (!isLocked()) {
			// Only an unlocked header with none of the flags above reaches here: flag 2x02 is
			// cleared and the header written back to its block, then bit 0 of flags is cleared and
			// applied, giving 0.
			if (cmd.hasFlag2x02()) {
				cmd.clearFlag2x02();
				channel.writeBlock(40784, cmd.getBytes());
			} 
			flags &= ~1;
			applyFlags(flags);			
			response = 0;
		}
		// actionPending is recomputed from the header on each call, whichever response was chosen.
		if (cmd.isLevelA() || cmd.hasFlag1x20() || cmd.hasBit40() || cmd.hasFlag1x80() || cmd.hasBit20())
			actionPending = true;
		else
			actionPending = false;
		return response;
	}
	
	
	@Override
	public final void open() {
		// After the base open, any earlier payment session is disposed so openSession creates a
		// fresh one.
		super.open();
		if (pairingHandler != null) {
			pairingHandler.dispose();
			pairingHandler = null;
		}
	}

	
	@Override
	public final void close() {
		// A live payment session has its pending work aborted before the base resources are
		// released.
		if (pairingHandler != null)
			pairingHandler.abortPending();
		
		releaseResources();
	}
		
	@Override
	public final void setState(int newState) {		
		// Store and serialisation failures are swallowed, so the stored mode can lag the in-memory
		// one; bit 1 of flags is cleared either way.
		tableRecord.mode = newState;
		try {
			Platform.getInstance().getPersistentStore().saveRecord(
					"VMPA_TABLE", aid, tableRecord.serialize());
		} catch (PersistentStoreException ex) {
		} catch (IOException ex) {
		}
		flags &= ~2;
		applyFlags(flags);
	}

	public final void savePairingRecord(boolean clearFirstFlag) {
		// Optionally clears bit 0 of the record's own flags, then persists the whole record,
		// ignoring failures.
		if (clearFirstFlag)
			tableRecord.flags &= ~1;
		PairingRecord record = tableRecord;
		try {
			// Saved under the instance AID, as setState and pairing do.
			Platform.getInstance().getPersistentStore().saveRecord(
					"VMPA_TABLE", aid, record.serialize());
		} catch (PersistentStoreException ex) {
		} catch (IOException ex) {
		}
	}
	
	@Override
	public final boolean isActive() {
		// Exact complement of isBusy.
		return flags == 0;
	}
	
	@Override
	public final SessionTimer connect(EventSink sink)
			throws ProtocolRuntimeException, CardRuntimeException {
		// Wallet channels get the payment session from openSession; every other sink goes to the
		// base class.
		if (sink instanceof WalletChannel)
			return openSession((WalletChannel) sink);
		else
			return super.connect(sink);
	}
	
	@Override
	public final void beginSession()
			throws SessionException, ProtocolRuntimeException {
		// Pairing may run only once per handler; requestType must be set before getRequestHandler,
		// because start reads it to pick the work.
		if (paired)
			throw new ProtocolRuntimeException("VMA already paired with VMPA");
		
		requestType = 0;
		getRequestHandler(this);
	}

	
	@Override
	public final void start() {
		// cmd stays null when a branch yields no header (an unknown requestType, or a passcode
		// change that failed with a positive code), and then no follow-up is sent.
		CommandHeader cmd = null; 
		
		try {
			try {
				// Values are set by the public methods: 0 beginSession, 1 refreshStatus, 2
				// formatStore, 3 authenticate, 4 endTransaction.
				switch (requestType) {
				case 0:
					cmd = initialisePairing();
					break;
				case 1:
					cmd = CommandHeader.wrap(channel.readBlock(40784));
					final int response1 = register(cmd);
					listener.onEvent(response1);
					break;
				case 2:
					// Key info is parsed and reported only when checkAction succeeds; the header
					// is read in both branches, so the follow-up below runs either way.
					if (checkAction(channel, (byte)0x40, 1)) {
						KeyInfo kiResult = KeyInfo.parse(channel.getKeyInfo());
						cmd = CommandHeader.wrap(channel.readBlock(40784));
						listener.onWalletFieldsChanged(kiResult);
					} else {
						cmd = CommandHeader.wrap(channel.readBlock(40784));
					}
					break;
				case 3:
					cmd = applyPasscodeChange();
					break;
				case 4:
					// The header is read before the passcode prompt, so if the prompt returns null
					// this first header still gets the follow-up after the switch; with a passcode
					// the header is reread, sent with it and registered, and the result goes to
					// onError.
					cmd = CommandHeader.wrap(channel.readBlock(40784));
					Passcode passcode = requestPasscode(channel, (byte)0, 3);
					if (passcode != null) {
						cmd = CommandHeader.wrap(channel.readBlock(40784));
						this.sendAsync(cmd, false, passcode);
						final int response2 = register(cmd);
						listener.onError(response2);
					}
					break;
				default:				
				}
			} catch (Exception ex) {
				System.out.println("Start error: " + ex.getMessage());
				ex.printStackTrace();
				handleError(ex);
				return;
			}
			
			// The follow-up always sends without a passcode and not deferred, then applies
			// cancelCommand's PPSE change for the same header.
			if (cmd != null)
				sendAsync(cmd, false, null);		
			if (cmd != null)
				cancelCommand(cmd);									
		} finally {	
			// The channel is closed after every request, whether it succeeded or failed.
			channel.close();
		}
	}
	
	@Override
	public final void terminate() {
		// no actions to perform
	}

	
	@Override
	public final boolean hasPendingData()
			throws ProtocolRuntimeException {
		// Every remaining public query shares this guard and throws until pairing has set paired.
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		try {
			// Any failure, a null VmaConfig included, becomes a ProtocolRuntimeException.
			return getConfig().getVmaConfig().isBit5Set();
		} catch (Exception ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
	}

	@Override
	public final void refreshStatus()
			throws SessionException, ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");

		// Makes start reread the header, register it and report the response through onEvent.
		requestType = 1;
		getRequestHandler(this);
	}

	@Override
	public final void endTransaction()
			throws SessionException, ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");

		// Makes start prompt for a passcode before sending the header.
		requestType = 4;
		getRequestHandler(this);
	}

	
	@Override
	public final void authenticate(String oldPasscode, String newPasscode)
			throws IllegalArgumentException, CardRuntimeException, ProtocolRuntimeException, SessionException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		if (newPasscode == null)
			throw new IllegalArgumentException("Missing passcode");

		// With no old passcode, Passcode.NONE is used and the VmaConfig check is skipped; with
		// one, VmaConfig must exist and have bit 5 set, or the change is refused before anything
		// is queued.
		if (oldPasscode == null)
			this.oldPasscode = Passcode.NONE;
		else {
			PalInstanceData config;
			try {
				config = getConfig();
			} catch (SeConnectionException ex) {
				throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
			}
			final VmaConfig vmaConfig = config.getVmaConfig();
			if (vmaConfig == null)
				throw new ProtocolRuntimeException("VMA Configuration can't be retrieved from the VMPA");
			if (!vmaConfig.isBit5Set())
				throw new CardRuntimeException("Change passcode not supported");
			this.oldPasscode = new Passcode(oldPasscode);
		}
		// Both passcodes are stored for applyPasscodeChange, which start runs under requestType 3.
		this.newPasscode = new Passcode(newPasscode);
		requestType = 3;
		getRequestHandler(this);
	}


	@Override
	public final void sendAsync(CommandHeader cmd, boolean deferred, Passcode lockCode) {
		boolean actionRequired = isActionRequired(cmd);
		boolean contactless = channel.isContactlessEnabled();
		
		// isActionRequired is also true for level A headers, so level A is tested first and takes
		// neither branch below.
		if (cmd.isLevelA()) {
			// no actions to perform for this command
		} else if (actionRequired)	{		
			// For action headers, licence features 36 and 42 together call activateTerminal with
			// mode 0 and no passcode, ignoring errors; with 36 alone the CRS entry for the AID is
			// disabled if it is enabled.
			if (License.getInstance().isFeatureEnabled(36) && License.getInstance().isFeatureEnabled(42)) {
				try {
					channel.activateTerminal(0, (Passcode)null);
				} catch (CodedException ignored) {
				}
			} else if (License.getInstance().isFeatureEnabled(36) && CrsManager.getInstance().isEnabled(channel.getAid())) {
				CrsManager.getInstance().setEnabled(channel.getAid(), false);
			}
		} else if (!actionRequired && contactless) {			
			// establish whether the touch will require a passcode
			boolean deviceLocking = cmd.hasFlag3x80() && 
					getConfig().getVmaConfig().isByte2Bit5Set();			
			// Reached only for non-action headers on a contactless channel. A passcode is needed
			// when the header has flag 3x80 and VmaConfig byte 2 bit 5 is set, unless the send is
			// deferred, or when feature 36 is on and the channel is not yet activated.
			deviceLocking = deviceLocking && !deferred;			
			boolean touchActivation = false;
			if (License.getInstance().isFeatureEnabled(36))				
				touchActivation = !channel.isActivated();
				
			if (deviceLocking || touchActivation) {
				// A fresh passcode replaces the lockCode argument; a null prompt result stops
				// here, before the header, activation or CRS is touched.
				lockCode = requestPasscode(channel, (byte)0, 10);
				if (lockCode == null)
					return;
			}

			// For flag 3x80, the header's extended mode is cleared and written back to its block.
			if (cmd.hasFlag3x80()) {
				cmd.setExtended(false);
				channel.writeBlock(40784, cmd.getBytes());
			}
			// Activation failures are only printed, so the CRS step below still runs.
			if (touchActivation) {
				try {
					channel.activateTerminal(1, lockCode);					
				} catch (CodedException ex) {
					ex.printStackTrace();
				}
			}
			
			// With feature 36 on, the CRS entry for the AID is enabled if it is not already.
			if (License.getInstance().isFeatureEnabled(36) && !CrsManager.getInstance().isEnabled(channel.getAid())) {
				CrsManager.getInstance().setEnabled(channel.getAid(), true);
			}
		}
	}
	
	@Override
	public final void formatStore()
			throws SessionException, ProtocolRuntimeException, CardRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		PalInstanceData config;
		try {
			config = getConfig();
		} catch (SeConnectionException ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
		final VmaConfig vmaConfig = config.getVmaConfig();
		if (vmaConfig == null)
			throw new ProtocolRuntimeException("VMA Configuration can't be retrieved from the VMPA");
		// The same byte 3 bit 6 test as isAccountDetailsSupported; requestType 2 then runs the
		// key-info exchange in start.
		if (!vmaConfig.isByte3Bit6Clear())
			throw new CardRuntimeException("Account details not supported by personalisation");

		requestType = 2;
		getRequestHandler(this);
	}

	@Override
	public final WalletFile openSession(WalletChannel callback)
			throws ProtocolRuntimeException, CardRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		// The callback is replaced on every call, while the payment session itself is reused until
		// open disposes it.
		if (pairingHandler == null)
			getPairingHandler();
		pairingHandler.setCallback(callback);
		return pairingHandler;
	}

	@Override
	public final DpaSession openDpa(DpaListener dpaListener)
			throws CardRuntimeException, ProtocolRuntimeException, IllegalArgumentException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		if (dpaListener == null)
			throw new IllegalArgumentException("DPA listenber not specified");
		
		PalInstanceData config;
		try {
			config = getConfig();
		} catch (SeConnectionException ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
		// isDpaSupported repeats the pairing check and reads VmaConfig; a terminal country code
		// must also be present before a DPA task is built.
		if (!isDpaSupported())
			throw new CardRuntimeException("DPA functionality not supported.");
		if (config.getTerminalCountryCode() == null)
			throw new CardRuntimeException("Terminal Country Code has not been retrieved from the VMPA");
		
		// The DPA task is created once and reused; only its listener changes per call.
		if (dpaHandler == null)
			dpaHandler = new DpaRequestTask(this, channel, config);
		dpaHandler.setListener(dpaListener);
		return dpaHandler;
	}

	@Override
	public final PurseController getGateway()
			throws CardRuntimeException, ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		PalInstanceData config;
		try {
			config = getConfig();
		} catch (SeConnectionException ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
		// The gateway needs gateway support plus app info, challenge and terminal country code in
		// the instance data.
		if (!isGatewaySupported())
			throw new CardRuntimeException("Mobile Gateway functionality not supported");
		if (config.getAppInfo() == null)
			throw new CardRuntimeException("IURO has not been retrieved from the VMPA");
		if (config.getChallenge() == null)
			throw new CardRuntimeException("MAID has not been retrieved from the VMPA");
		if (config.getTerminalCountryCode() == null)
			throw new CardRuntimeException("Terminal Country Code has not been retrieved from the VMPA");
		
		if (accountSession == null)
			accountSession = new GatewaySession(this, channel, config);
		return accountSession;
	}
	
	@Override
	public final TransactionInfo getTimer()
			throws ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		// Any failure in building the details, a null VmaConfig included, is reported with the
		// same ProtocolRuntimeException.
		try {
			PalInstanceData config = getConfig();
			String maskedPan = config.getCardNumber();
			Currency currency = config.getCurrency();
			// 2 when VmaConfig reports extended mode, else 1 when locked, else 0; extended wins
			// when both hold.
			int lockType = 0;
			if (config.getVmaConfig().isExtendedMode())
				lockType = 2;
			else if (config.getVmaConfig().isLocked())
				lockType = 1;
			// Extra data and config bytes become hex with no separator and stay null when absent.
			byte[] extra = config.getExtraData();
			String extraData = null;
			if (extra != null)
				extraData = ByteArray.bytesToHexString(extra, "");
			byte[] capsCurr = config.getConfigBytes();
			String terminalCapsCurr = null;
			if (capsCurr != null)
				terminalCapsCurr = ByteArray.bytesToHexString(capsCurr, "");
			return new CardDetails(maskedPan, currency, lockType, config.getCardholderName(), extraData, terminalCapsCurr, config.getChallenge());
		} catch (Exception ex) {
			throw new ProtocolRuntimeException("Unable to read partial pan from the VMPA");
		}
	}

	@Override
	public final CardConfiguration getCardConfiguration()
			throws ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		try {
			return getConfig().getCardConfiguration();
		} catch (SeConnectionException ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
	}

	@Override
	public final boolean isAccountDetailsSupported()
			throws ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		try {
			return getConfig().getVmaConfig().isByte3Bit6Clear();
		} catch (Exception ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
	}

	@Override
	public final boolean isGatewaySupported()
			throws ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		try {
			return getConfig().getVmaConfig().isGatewayEnabled();
		} catch (Exception ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
	}

	@Override
	public final boolean isDpaSupported()
			throws ProtocolRuntimeException {
		if (!paired)
			throw new ProtocolRuntimeException("VMA not paired with VMPA");
		
		try {
			return getConfig().getVmaConfig().isDpaEnabled();
		} catch (Exception ex) {
			throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
		}
	}


	private VmpaHandler(WalletCardListener listener, int architecture, String aid) {
		super(listener, architecture, aid);
		this.listener = listener;
		config = null;
		tableRecord = null;
		lastStatus = -1;
		// The channel wraps the inherited connection for this AID, and lastStatus starts at -1 so
		// getState reports nothing until pairing reads a header.
		channel = new CardSession(connection, aid);
	}
	
	
	private PaymentSession getPairingHandler()
			throws ProtocolRuntimeException {
		// Built once from the current config; a getConfig failure becomes a
		// ProtocolRuntimeException.
		if (pairingHandler == null) {
			PalInstanceData config;
			try {
				config = getConfig();
			} catch (SeConnectionException ex) {
				throw new ProtocolRuntimeException("Unable to read configuarion data from the VMPA");
			}
			pairingHandler = new PaymentSession(null, this, channel, config);
		}		
		return pairingHandler;
	}

	private PalInstanceData getConfig()
			throws SeConnectionException {
		// Instance data exists only after a non-level-A pairing; until then callers get
		// SeConnectionException, which the public methods turn into ProtocolRuntimeException.
		if (config == null)
			throw new SeConnectionException(null, "No VMPA instance data");
		return config;
	}
	

	private CommandHeader initialisePairing()
			throws SeConnectionException, IOException, ClassNotFoundException {
		// This first header fixes the security level that getState will report.
		CommandHeader cmd = CommandHeader.wrap(channel.readBlock(40784));
		lastStatus = cmd.getSecurityLevel();
		int stateUsed;
		// Level A headers skip all config and record handling and count as a restored state (1).
		if (!cmd.isLevelA()) {
			// The lock is cleared and instance data built before the challenge is read, since
			// getConfig would throw otherwise.
			channel.clearLock();
			config = PalInstanceData.create(channel);
			byte[] challenge = getConfig().getChallenge();
			String aid = channel.getAid();
			tableRecord = null;
			try {
				// The stored record uses the layout PairingRecord.serialize writes: flags byte,
				// mode int, length int, then that many data bytes.
				byte[] bytes = Platform.getInstance().getPersistentStore().loadRecord(
						"VMPA_TABLE", aid);
				if (bytes != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					DataInputStream dis = new DataInputStream(bais);
					PairingRecord temp = new PairingRecord();
					temp.flags = dis.readByte();
					temp.mode = dis.readInt();
					int len = dis.readInt();
					// Zero or negative lengths and short reads raise IOException, which ends
					// pairing; a store error only leaves tableRecord null, so a new record is
					// created.
					if (len <= 0)
						throw new IOException("Invalid length read from stream.");
					temp.data = new byte[len];
					final int actualLen = dis.read(temp.data);
					if (len != actualLen)
						throw new IOException("Invalid length failed to read enough.");
					tableRecord = temp;
				}
			} catch (PersistentStoreException ignored) {
			}
			
			// Three outcomes set stateUsed. It is 0 when no record exists and one is added (kept in
			// memory only when there is no challenge), and 2 when the stored data differs from the
			// card challenge and the record is reset. It is 1 when the data matches or the
			// challenge is null, and saved state is restored.
			if (tableRecord != null) {
				if (challenge != null && !ByteArray.arrayCompare(challenge, tableRecord.data)) {
					// On a mismatch, setPairingFlags gets 3, and the record takes the card
					// challenge and mode -1, so the state below is derived afresh.
					setPairingFlags((byte)3);
					tableRecord.data = challenge;
					tableRecord.mode = -1;
					stateUsed = 2;
					try {
						Platform.getInstance().getPersistentStore().saveRecord(
								"VMPA_TABLE", aid, tableRecord.serialize());
					} catch (PersistentStoreException ignored) {
					}
				}
				else {
					restoreState();
					stateUsed = 1;
				}
			}
			else {
				setPairingFlags((byte)3);
				tableRecord = challenge != null ? new PairingRecord(challenge) : new PairingRecord();
				stateUsed = 0;
				try {
					Platform.getInstance().getPersistentStore().addRecord(
							"VMPA_TABLE", aid, tableRecord.serialize());
				} catch (PersistentStoreException ignored) {
				} catch (IOException ignored) {
				}
			}

			register(cmd);
			PaymentSession paymentSession = null;
			try {
				paymentSession = getPairingHandler();
			} catch (ProtocolRuntimeException ex) {
				ex.printStackTrace();
			}
			// Mode -1 means nothing is stored, so the state is derived: 1 for a failed session, 0
			// for a completed one, otherwise 2. Then 0 or 1 becomes 2 when the header has flag
			// 0x80, or has flag 3x80 while VmaConfig byte 2 bit 5 is set (&& binds before ||).
			// Example: completed session, no 0x80, 3x80 and the bit set gives 0, then 2.
			int finalState = tableRecord.mode;
			// no stored state: derive it from the payment session and command flags
			if (finalState == -1) {
				final boolean forced = cmd.hasFlag0x80();
				final boolean locked = cmd.hasFlag3x80();
				final boolean power = getConfig().getVmaConfig().isByte2Bit5Set();
				if (paymentSession.isFailed())
					finalState = 1;
				else if (paymentSession.isCompleted())
					finalState = 0;
				else 
					finalState = 2;				
				if ((finalState == 1 ||
						finalState == 0) &&
						(forced || locked && power))
					finalState = 2;
			}
			paymentSession.changeState(finalState);
			// The header is read again so the registration and return value below use the block's
			// current contents, which the earlier register call may have rewritten.
			cmd = CommandHeader.wrap(channel.readBlock(40784));
			// Only new or reset records decide selection: with feature 38 off and extended flags
			// in VmaConfig, a big-endian short above 1 at the start of block 40758 selects;
			// otherwise setSelected gets false.
			if (stateUsed == 0 ||
					stateUsed == 2) {
				boolean selected = false;
				if (!License.getInstance().isFeatureEnabled(38) &&
								getConfig().getVmaConfig().hasExtendedFlags()) {
					int flags = ByteArray.getShortBE(channel.readBlock(40758), 0);
					if (flags > 1)
						selected = true;
				}
				setSelected(selected);
			}
		} else {
			stateUsed = 1;
		}
		// paired is set for level A and other headers alike, which unblocks every other public
		// method.
		paired = true;
		final int response = register(cmd);
		// The listener gets stateUsed (0 new, 1 restored or level A, 2 reset) together with the
		// response for the freshly read header.
		listener.onStatusChanged(stateUsed, response);
		return cmd;
	}
	
	
	private CommandHeader applyPasscodeChange()
			throws SeConnectionException {
		CommandHeader cmd = null;
		try {
			// On success the header is reread, sent with the new passcode, and the register
			// response is reported through onWarning.
			channel.changePasscode(oldPasscode, newPasscode);
			cmd = CommandHeader.wrap(channel.readBlock(40784));
			sendAsync(cmd, false, newPasscode);
			final int response = register(cmd);
			listener.onWarning(response);
		} catch (CodedException ex) {
			// A positive code is reported as a failure and leaves cmd null, so start sends no
			// follow-up; zero or negative codes reread and register the header and report through
			// onFieldChange.
			final int errorCode = ex.getCode();
			if (errorCode > 0)
				listener.onFailure(this, errorCode);
			else {										
				cmd = CommandHeader.wrap(channel.readBlock(40784));
				final int response = register(cmd);
				listener.onFieldChange(response);
			}
		} finally {
			// Both passcodes are dropped whatever the outcome, so a retry needs a new authenticate
			// call.
			oldPasscode = null;
			newPasscode = null;
		}
		return cmd;
	}	
	
	
	
	private static boolean isActionRequired(CommandHeader cmd) {
		// Level A, bit 40, flag 1x80, bit 20 or flag 0x80 count as needing action; cancelCommand
		// and sendAsync branch on this.
		return cmd.isLevelA() || cmd.hasBit40() || cmd.hasFlag1x80() ||
				cmd.hasBit20() || cmd.hasFlag0x80();
	}


	public static SmartCard create(WalletCardListener listener,
			int architecture, String aid) {
		// The only way to build a handler; a null listener or AID is rejected before construction.
		if (listener == null)
			throw new IllegalArgumentException("Listener must be provided");
		if (aid == null)
			throw new IllegalArgumentException("VMPA AID must be provided");
		return new VmpaHandler(listener, architecture, aid);
	}
	
	/**
	 * Persisted per-instance pairing state; mode -1 means no state stored yet, and data holds the
	 * challenge it was paired against.
	 */
	static final class PairingRecord {
		public byte flags;
		public int mode;
		public byte[] data;
		
		public PairingRecord(byte[] challenge) {
			flags = 3;
			mode = -1;
			data = new byte[challenge.length];
			// The challenge is copied, so later changes to the caller's array leave the record
			// unchanged.
			System.arraycopy(challenge, 0, data, 0, challenge.length);
		}
		
		public PairingRecord() {
			flags = 3;
			mode = -1;
			// A record with no data cannot be serialised, so it never reaches the store.
			data = null;
		}
		
		public final byte[] serialize() throws IOException {
			if (data == null || data.length == 0)
				throw new IOException("Invalid or undefined instance Id.");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Big-endian layout: 1 flag byte, 4-byte mode, 4-byte length, then the data; a 16-byte
			// challenge gives 1 + 4 + 4 + 16 = 25 bytes, read back in this order during pairing.
			dos.writeByte(flags);
			dos.writeInt(mode);
			dos.writeInt(data.length);
			dos.write(data);
			
			return baos.toByteArray();

		}
	}

}
