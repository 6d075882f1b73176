/*
 * Final step of the flow, which needs no user action. On creation, if a UserInfo arrived, it sets
 * LockKeyCount "1" and PwdCount "0" and submits a signed ModLockUseer request. A reply with
 * Success true reaches the handler one second later, which broadcasts "flushbroadcast" and
 * finishes. Back closes the screen early.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.taltetro.xzhouse.bean.UserInfo;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

public class InductionActivity2 extends Activity {

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.SUCCESS:
				// An implicit broadcast for any receiver registered for the "flushbroadcast"
				// action.
				Intent intent = new Intent("flushbroadcast");
				sendBroadcast(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_induction_activity2);
		
		UserInfo userInfo = getIntent().getParcelableExtra("userinfo");
		if (userInfo != null) {
			// Sends LockKeyCount=1, unlike AddUserActivity's edit mode, which sends 0. Both counts
			// are set on the parcelled copy before the task reads them.
			userInfo.setLockKeyCount("1");
			userInfo.setPwdCount("0");
			ExecutorUtil.getInstance().submit(new ModLockUserTask(userInfo));
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.induction2_back:
			finish();
			break;
		}
	}
	
	private class ModLockUserTask implements Runnable {
		
		private UserInfo userInfo = null;
		
		public ModLockUserTask(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		@Override
		public void run() {
			String basepath = Constants.apipath  
					+ "?MType=" + "ModLockUseer";
			
			// The same parameter string and signing as the edit task in AddUserActivity, so the
			// order must stay fixed.
			String param = "LockKeyCount=" + userInfo.getLockKeyCount()
					+ "&LockUserId=" + userInfo.getId()  
					+ "&PwdCount=" + userInfo.getPwdCount() 
					+ "&UserDesc=" + userInfo.getUserDesc() 
					+ "&key="+ "test";
			String sign = MD5Util.getMD5(param);
			
			String url = basepath + "&" + param + "&sign=" + sign;
			
			String result = HttpRequest.get(url);
			
			if (!CommonUtil.isEmpty(result)) {
				JSONObject object;
				
				try {
					object = new JSONObject(result);
					boolean success = object.getBoolean("Success");
					if (success) {
						// The 1000 ms delay keeps this screen up for a second before the broadcast
						// and finish; empty replies, JSON errors or Success false leave it open.
						handler.sendEmptyMessageDelayed(Constants.SUCCESS, 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
