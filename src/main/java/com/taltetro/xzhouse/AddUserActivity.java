/*
 * Lets the user add a lock user or rename an existing one. The intent extra "type" picks the mode.
 * "add" reads a lock id and a user number. "edit" reads a UserInfo parcelable and prefills the
 * name field. On confirm, a non-empty name makes the activity submit a background task to
 * ExecutorUtil, which sends a signed GET request to Constants.apipath. Only a JSON reply with
 * Success true posts to the handler, which shows a toast, sets result 101 and finishes; any other
 * reply leaves the screen open and silent.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.xzhouse.bean.UserInfo;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserActivity extends Activity {
	
	/**
	 * Set in onCreate and used by the handler for its toasts.
	 */
	private Context context = null;
	
	private EditText input_username = null;
	private TextView lockuserno = null;
	
	/**
	 * Only "add" and "edit" have behaviour; any other value makes the confirm button do nothing
	 * after the name check.
	 */
	private String type = null;
	private String lockId = null;
	private String userno = null;
	
	private UserInfo userInfo = null;
	
	/**
	 * Built on the thread that creates the activity, so the worker tasks post here to touch the
	 * UI. SUCCESS comes from the add task and SUCCESS2 from the edit task, and both return result
	 * code 101 to the caller.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.SUCCESS:
				Toast.makeText(context, "增加成功", Toast.LENGTH_SHORT).show();
				setResult(101);
				finish();
				break;
			case Constants.SUCCESS2:
				Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
				setResult(101);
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
		setContentView(R.layout.activity_add_user);
		
		context = this;
		
		input_username = (EditText) findViewById(R.id.input_username);
		lockuserno = (TextView) findViewById(R.id.lockuserno);
		
		Intent intent = getIntent();
		
		type = intent.getStringExtra("type");
		
		// Add mode needs lockId and the user number from the intent; the number is only shown here
		// and sent later.
		if ("add".equals(type)) {
			lockId = intent.getStringExtra("lockId");
			userno = intent.getStringExtra("lockuserno");
			lockuserno.setText("用户编号：" + userno);
		} else if ("edit".equals(type)) {
			userInfo = getIntent().getParcelableExtra("userinfo");
			if (userInfo != null) {
				input_username.setText(userInfo.getUserDesc());
				lockuserno.setText("用户编号：" + userInfo.getUserNo());
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.adduser_back:
			finish();
			break;
		case R.id.adduser_confirm:
			String userName = input_username.getText().toString();
			// An empty name stops at the toast; break leaves the switch without sending.
			if (CommonUtil.isEmpty(userName)) {
				Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if ("add".equals(type)) {
				// Without a lock id no request is made and no message is shown.
				if (lockId != null) {
					ExecutorUtil.getInstance().submit(new AddLockUserTask(userno
							, lockId, userName));
				}
			} else if ("edit".equals(type)) {
				if (userInfo != null) {
					userInfo.setUserDesc(userName);
					// Both counts are overwritten with "0" on the same object the task reads, so
					// they are sent as LockKeyCount=0 and PwdCount=0 whatever the intent carried.
					userInfo.setLockKeyCount("0");
					userInfo.setPwdCount("0");
					ExecutorUtil.getInstance().submit(new ModLockUserTask(userInfo));
				}
			}
			
			break;
		}
	}
	
	/**
	 * Holds the values as they were at submit time, so later edits on screen do not change the
	 * request.
	 */
	private class AddLockUserTask implements Runnable {
		
		private String lockUserNo = null;
		private String lockId = null;
		private String userDesc = null;
		
		public AddLockUserTask(String lockUserNo, String lockId, String userDesc) {
			this.lockUserNo = lockUserNo;
			this.lockId = lockId;
			this.userDesc = userDesc;
		}

		@Override
		public void run() {
			String basepath = Constants.apipath  
					+ "?MType=" + "AddLockUseer";
			
			// The fields are joined in a fixed order ending with key=test, and that exact string
			// is what gets signed. For example, "LockId=7&LockUserNo=3&UserDesc=Tom&key=test" is
			// hashed, and the hash is appended as sign.
			String param = "LockId=" + lockId + "&LockUserNo=" + lockUserNo 
					+ "&UserDesc=" + userDesc + "&key="
					+ "test";
			// the request is signed with the MD5 of its parameter string
			String sign = MD5Util.getMD5(param);
			
			String url = basepath + "&" + param + "&sign=" + sign;
			
			String result = HttpRequest.get(url);
			
			// A null or empty response is ignored. A missing "Success" field throws JSONException,
			// which is only printed, and Success false posts nothing.
			if (!CommonUtil.isEmpty(result)) {
				JSONObject object;
				
				try {
					object = new JSONObject(result);
					boolean success = object.getBoolean("Success");
					if (success) {
						handler.sendEmptyMessage(Constants.SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same request pattern as AddLockUserTask, but it reads every field from the UserInfo at run
	 * time and reports SUCCESS2.
	 */
	private class ModLockUserTask implements Runnable {
		
		private UserInfo userInfo = null;
		
		public ModLockUserTask(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		@Override
		public void run() {
			String basepath = Constants.apipath  
					+ "?MType=" + "ModLockUseer";
			
			// The parameter order is fixed, because the sign is computed over this exact string.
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
						handler.sendEmptyMessage(Constants.SUCCESS2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
