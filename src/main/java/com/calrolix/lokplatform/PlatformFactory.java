/*
 * Hands the licence and either an Activity or an application Context to
 * AndroidPlatform.createInstance, which returns any already created platform instead of a new one.
 */
package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;

/**
 *	Factory for the platform singleton.
 */
public class PlatformFactory{

	public static Platform createPlatform(String licence, Activity activity){
		return AndroidPlatform.createInstance(licence, activity, null);
	}

	public static Platform createPlatform(String licence, Context appContext){
		return AndroidPlatform.createInstance(licence, null, appContext);
	}

}
