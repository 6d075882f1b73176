/*
 * Holds request result codes, server addresses and two mutable environment values, all shared
 * app-wide through static fields.
 */
package com.taltetro.xzhouse.utils;

public class Constants 
{
	public static final int SUCCESS = 10000;	//请求成功
	public static final int SUCCESS2 = 20000;
	public static final int FAIL = 10001;	//请求失败
	
	public static String basepath = "http://m.lockhost.example";
	public static String apipath = "http://203.0.113.57:81/_IntenFace1/Lock_API2.aspx";	//基本请求地址
	
	//环境参数
	public static String appid = null;
	/**
	 * username starts null and stays null until some code assigns it, so readers must check for
	 * null.
	 */
	public static String username = null;
}
