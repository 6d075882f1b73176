/*
 * Static helpers for empty checks, network state, the app version code, random codes, phone number
 * checks, date parsing and the download directory. Both random helpers draw from one shared Random
 * instance.
 */
package com.taltetro.xzhouse.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;

public class CommonUtil 
{
	private static Random random = new Random();
	
	public static boolean isEmpty(String str)
	{
		// Only null and the empty string count as empty; a string of spaces does not.
		return str == null || "".equals(str);
	}
	
	public static boolean checkNet(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both read as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	public static int getAPPVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package yields 0.
			return 0;
		}
	}
	
	//短信验证码，6位数字
	public static String getRandomData()
	{
		// nextInt(1000000) gives 0 to 999999, and %06d pads with zeros, so 42 becomes 000042.
		return String.format("%06d", random.nextInt(1000000));
	}
	
	//锁用户编号，1-999
	public static String getRandomLockUserNo()
	{
		// nextInt(999) gives 0 to 998, and adding one shifts that to 1 to 999.
		return String.valueOf(random.nextInt(999) + 1);
	}
	
	public static boolean isMobileNO(String mobiles)
	{
		// Matches exactly eleven digits: a leading 1, a second digit from 3 to 9, then nine more.
		// null gives false.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}
	
	//y-M-d日期转{年, 月(1-12), 日}
	public static int[] parseDate(String date)
	{
		// Nothing checks the format: fewer than three parts throws ArrayIndexOutOfBoundsException,
		// and non-digits throw NumberFormatException. For example, "10-3-5" gives {10, 3, 5}.
		String[] parts = date.split("-");
		return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
	}
	
	//yyyy-MM-dd转毫秒，格式不对时为0
	public static long dateStrToLong(String date)
	{
		try
		{
			// Parsed in the default time zone. SimpleDateFormat is lenient by default, so an
			// out-of-range month rolls over instead of failing.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
		}
		catch (ParseException e)
		{
			return 0;
		}
	}
	
	//下载目录
	public static File getSDBaseDir()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}
}
