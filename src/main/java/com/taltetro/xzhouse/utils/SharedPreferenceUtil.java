/*
 * Caches one SharedPreferences instance per known file name and offers null-tolerant save, query
 * and clear helpers on top of them. getSharedPreferences recognizes five names: setting,
 * statistics, guide, code and user. Each one is opened in private mode on first request and reused
 * after that. The helpers accept whatever that method returned, so an unknown name leads to saves
 * and clears that do nothing and queries that return null.
 */
package com.taltetro.xzhouse.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class SharedPreferenceUtil
{
	private static SharedPreferences settingShared = null; 
	private static SharedPreferences statisticsShared = null; 
	private static SharedPreferences guideShared = null; 
	private static SharedPreferences codeShared = null;
	private static SharedPreferences userShared = null;
	
	/**
	 * Any other name, or null, matches no branch and returns null. The context is used only the
	 * first time a given name is opened.
	 */
	public static SharedPreferences getSharedPreferences(String name, Context context)
	{
		SharedPreferences shared = null;
		if("setting".equals(name))
		{
			if(settingShared == null)
			{
				settingShared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}
			shared = settingShared;
		}
		else if("statistics".equals(name))
		{
			if(statisticsShared == null)
			{
				statisticsShared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}
			shared = statisticsShared;
		}
		else if("guide".equals(name))
		{
			if(guideShared == null)
			{
				guideShared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}
			shared = guideShared;
		}
		else if("code".equals(name))
		{
			if(codeShared == null)
			{
				codeShared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}
			shared = codeShared;
		}
		else if("user".equals(name))
		{
			if(userShared == null)
			{
				userShared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}
			shared = userShared;
		}
		return shared;
	}
	
	public static void save(SharedPreferences shared, String key, String value)
	{
		if(shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(key, value);
			
			// commit writes synchronously, so the calling thread waits for the file write.
			editor.commit();
		}
	}
	
	/**
	 * Writes every entry through one editor and one commit instead of committing once per key. The
	 * map must not be null when shared is non-null.
	 */
	public static void save(SharedPreferences shared, Map<String, String> map)
	{
		if(shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			Set<String> keys = map.keySet();
			
			for (String key: keys) 
			{ 
				String value =  map.get(key); 
				editor.putString(key, value);
			} 
			
			editor.commit();
		}
	}
	
	public static String query(SharedPreferences shared, String key)
	{
		if(shared != null)
		{
			// A missing key also yields null, the same as a null preferences object, so callers
			// cannot tell the two cases apart.
			return shared.getString(key, null);
		}
		
		return null;
	}
	
	public static void clear(SharedPreferences shared)
	{
		if(shared !=null)
		{
			SharedPreferences.Editor editor = shared.edit();
			// Removes every key in this one file only; the other cached files are left untouched.
			editor.clear();
			editor.commit();
		}
	}
}
