package com.calrolix.lokplatform;

import com.calrolix.core.card.SmartCard;
import com.calrolix.core.reader.ext.ExtendedSession;
import com.calrolix.core.reader.CardReader;
import com.calrolix.lokplatform.connection.Connection;
import com.calrolix.lokplatform.crypto.CryptoFactory;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.license.LicenseException;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.lokwallet.Wallet;
import com.calrolix.lokwallet.WalletListener;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionTypes;
import com.calrolix.wallet.WalletFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	An interface to the lokPlatform; used for initialisation and cleanup.
 */
public abstract class Platform{

	/**
	 * 	Singleton instance of the platform.
	 */
	protected static Platform instance = null;
	
	/* 
	 * A place to store instances of the secure elements
	 */
	protected SeConnection[] seConnections = new SeConnection[SeConnectionTypes.NumberOfSupportedSeTypes];
	
	/*
	 *	Where instances of a PAL/platform card are stored.
	 */
	private Hashtable palInstances = new Hashtable();

	/**
	 * 	Gets the instantiated object of this class that has either already been instantiated, 
	 * 	or has just been created by one of the derived platform classes. 
	 */
	public static Platform getInstance(){
		if(instance == null){
			throw new PlatformException("Platform has not been initialised.");
		}

		return instance;
	}

	/**
	 *	Creates a mobile wallet.
	 */
	public final Wallet createWallet(int seType){
		if(!License.getInstance().isFeatureEnabled(FeatureList.LOK_WALLET)){
			throw new LicenseException("The Wallet feature is not active, contact Acme Systems for an upgrade.");
		}

		return WalletFactory.create(seType, null);
	}

	/**
	 *	Creates a mobile wallet.
	 */
	public final Wallet createWallet(int seType, WalletListener wallet){
		if(!License.getInstance().isFeatureEnabled(FeatureList.LOK_WALLET)){
			throw new LicenseException("The Wallet feature is not active, contact Acme Systems for an upgrade.");
		}

		return WalletFactory.create(seType, wallet);
	}

	/**
	 *	Gets the connection object.
	 */
	public abstract Connection getConnection();

	/**
	 *	Retrieves copyright string.
	 */
	public String getCopyright(){
		return "(c) Acme Systems 2012-2014. Used under license.";
	}

	/**
	 *	Gets the crypto factory in use by the platform.
	 */
	public abstract CryptoFactory getCryptoFactory();

	/**
	 *	Gets the MasterCard PAL based on application AID.
	 *
	 *	@param aid the AID of the MasterCard application
	 *
	 *	@return the MasterCard PAL extended session
	 */
	public final ExtendedSession getMasterCardPal(String aid){
		if(aid == null){
			throw new IllegalArgumentException("Must specify the AID of the PAL instance.");
		}

		// Check the format of AID.
		aid = aid.toUpperCase();

		if(!aid.startsWith("A000000004")){
			throw new IllegalArgumentException("MasterCard AIDs must start with A000000004.");
		}

		// Make sure the AID exists within the platform.
		if(!palInstances.containsKey(aid)){
			throw new PlatformException("The MasterCard PAL instance for AID:" + aid + " has not been initialised.");
		}

		return(ExtendedSession) palInstances.get(aid);
	}

	/**
	 *	Gets the persistent storage interface object
	 */
	public abstract PersistentStore getPersistentStore()
			throws PersistentStoreException;

	/**
	 *	Gets the Secure Element interface of the specified type.
	 */
	public SeConnection getSeInterface(int seType){
		if(!License.getInstance().isFeatureEnabled(FeatureList.DIRECT_SE_CONNECTION_ENABLED)){
			throw new LicenseException("The direct SE connection feature is not active, contact Acme Systems for an upgrade.");
		}

		return getSeConnection(seType);
	}

	/**
	 *	Implemented in derived classes.
	 */
	public abstract SeConnection getSeConnection(int seType);

	/**
	 * Gets an implementation of the Secure persistent storage
	 */
	public abstract PersistentStore getSecurePersistentStore()
			throws PersistentStoreException;

	
	/**
	 *	Gets version string.
	 */
	public String getVersion(){
		return VersionInfo.VERSION;
	}

	/**
	 *	Gets the Visa PAL card based on application AID.
	 *
	 *	@param aid the AID of the Visa application
	 *
	 *	@return the Visa PAL card
	 */
	public final SmartCard getVisaPal(String aid){
		if(aid == null){
			throw new IllegalArgumentException("Must specify the AID of the PAL instance.");
		}

		// Check the format of AID.
		aid = aid.toUpperCase();

		if(!aid.startsWith("A000000003")){
			throw new IllegalArgumentException("Visa AIDs must start with A000000003.");
		}

		// Make sure the AID exists within the platform.
		if(!palInstances.containsKey(aid)){
			throw new PlatformException("The Visa PAL instance for AID:" + aid + " has not been initialised.");
		}

		return(SmartCard) palInstances.get(aid);
	}

	/**
	 *	Gets the Wallet interface object.
	 */
	public final Wallet getWallet(){
		throw new PlatformException("The Wallet instance has not been initialised.");
	}

	/**
	 *	Releases all PAL instances, SE connections and the licence.
	 */
	public void release(){
		/* Release every registered PAL instance. */
		Enumeration palInstanceKeys;
		palInstanceKeys = palInstances.keys();

		/* Iterate through and close them. */
		while(palInstanceKeys.hasMoreElements()){
			String key = (String) palInstanceKeys.nextElement();
			((CardReader) palInstances.get(key)).close();
			palInstances.remove(key);
		}
		
		for(int i = 0; i < instance.seConnections.length; i++){
			if(instance.seConnections[i] != null)
				instance.seConnections[i].release();
		}
		
		License.clear();
		instance = null;
	}

	/**
	 *	Releases a PAL based on application AID.
	 */
	public final void releasePal(String aid){
		if(aid == null){
			throw new IllegalArgumentException("Must specify the AID of the PAL instance.");
		}

		aid = aid.toUpperCase();

		if(!palInstances.containsKey(aid)){
			throw new IllegalArgumentException("PAL instance not found.");
		}

		((CardReader) palInstances.get(aid)).close();
		palInstances.remove(aid);
	}

}
