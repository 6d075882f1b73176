/*
 * Runnable that builds a signed GET URL for the SendSms API call and sends it through
 * HttpRequest.get, discarding the result.
 */
package com.taltetro.xzhouse.net;

import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;

public class SendSms implements Runnable
{
	private String phone = null;
	private String content = null;
	
	public SendSms(String phone,String content)
	{
		this.phone = phone;
		this.content = content;
	}

	@Override
	public void run() 
	{
		String basepath = Constants.apipath+"?MType=SendSms";
		String param = "content="+this.content+"&phone="+this.phone+"&key=test";
		// The sign is the MD5 of the whole parameter string, key included, and is appended after
		// it. Content and phone go in exactly as given, so the same text is both signed and sent.
		String sign = MD5Util.getMD5(param);
		String url = basepath+"&"+param+"&sign="+sign;
		HttpRequest.get(url);
	}
}
