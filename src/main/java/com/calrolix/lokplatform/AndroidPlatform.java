package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.calrolix.emulatedsecureelement.EmulatedSeConnection;
import com.calrolix.lokplatform.connection.Connection;
import com.calrolix.lokplatform.connection.ConnectionImpl;
import com.calrolix.lokplatform.crypto.CryptoFactory;
import com.calrolix.lokplatform.crypto.DefaultCryptoFactory;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.lokplatform.persistence.PersistentStoreImpl;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.seeksecureelement.OpenMobileSeConnection;

/**
 *	Android version of the lokPlatform.
 */
public class AndroidPlatform extends Platform{

	/**
	 * 	A variable to hold a reference to the application context for the platform i.e. application specific stuff.
	 */
	private Context appContext = null;

	private Activity activity = null;

	private PersistentStore persistentStore = null;
	
	private PersistentStore securePersistentStore = null;
		
	/**
	 * 	Network connection object, created on first use.
	 */
	private Connection connection = null;
	
	/**
	 *	Private constructor
	 */
	private AndroidPlatform(Activity activity, Context appContext){
		this.activity = activity;
		this.appContext = appContext;
		if(appContext == null && activity != null)
			this.appContext = activity.getApplicationContext();
	}

	/**
	 *	Singleton constructor, ensures only one instance of a lokPlatform object is ever created.
	 */
	public static Platform createInstance(String licenceFile, Activity activity, Context appContext){

		if(instance != null){
			System.out.println("!!!!!!! The platform has already been initialised !!!!!!!!!!!!");
			return instance;
		}
		else{
			instance = new AndroidPlatform(activity, appContext);
			License.initialise(licenceFile);
			return instance;
		}

	}
	
	/**
	 * Gets the applications context.
	 */
	public Object getAppContext(){
		return appContext;
	}
	
	@Override
	public Connection getConnection(){
		if(connection == null){
			// create the connection object
			ConnectivityManager conn = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);			
			connection = new ConnectionImpl(conn); 						
		}
		return connection;
	}	

	/**
	 * 	Get the persistent storage interface object
	 */
	@Override
	public PersistentStore getPersistentStore() {
		if (persistentStore == null)
			persistentStore = new PersistentStoreImpl(appContext);
		return persistentStore;
	}
		
	@Override
	public PersistentStore getSecurePersistentStore()
			throws PersistentStoreException {
		if (securePersistentStore == null)
			securePersistentStore = new PersistentStoreImpl(appContext);
		return securePersistentStore;
	}

	
	/**
	 *	Gets crypto factory in use by LokPlatform.
	 */
	@Override
	public CryptoFactory getCryptoFactory(){
		return DefaultCryptoFactory.getInstance();
	}	
	
	/**
	 *	Abstract method, implemented for each platform.
	 */
	@Override
	public final SeConnection getSeConnection(int seType){

		if(seType < 0 || seType >= seConnections.length){
			throw new PlatformException("Unsupported SE type.");
		}

		else if(seConnections[seType] != null){
			return seConnections[seType];
		}

		else{
			
			try{
				switch(seType){
					case 0: // UICC secure element
						System.out.println("Featrue: " + FeatureList.UICC_SE_SUPPORT);
						if(License.getInstance().isFeatureEnabled(
								FeatureList.UICC_SE_SUPPORT))
							seConnections[seType] = new OpenMobileSeConnection(
									appContext, seType);
						break;
					case 1: // embedded secure element
						System.out.println("Featrue: " + FeatureList.EMBEDDED_SUPPORT);
						if(License.getInstance().isFeatureEnabled(
								FeatureList.EMBEDDED_SUPPORT))
							seConnections[seType] = new OpenMobileSeConnection(
									appContext, seType);
						break;
					case 2: // SD card secure element
						if(License.getInstance().isFeatureEnabled(
								FeatureList.SD_CARD_SUPPORT))
							; // no connection: the SD card SE driver is out of the build (README)
						break;
					case 3: // emulated secure element
						if(License.getInstance().isFeatureEnabled(
								FeatureList.EMUATED_SE_SUPPORT))
							seConnections[seType] = new EmulatedSeConnection();
						break;
					case 4: // virtual secure element
						if(License.getInstance().isFeatureEnabled(
								FeatureList.VIRTUAL_SE_SUPPORT))
							; // no connection is created for the virtual SE
						break;
					default:
						throw new PlatformException("Unsupported SE type.");
				}
				
			}catch(Exception e){
				throw new PlatformException(
						"Problem obtaining an SE connection: "
								+ e.getMessage());
			}

			if(seConnections[seType] == null)
				throw new PlatformException("Unsupported SE type.");
			else
				return seConnections[seType];
		}
			
	}

}
