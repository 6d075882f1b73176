/*
 * Shows the users of one lock in a list and lets them be added, edited, deleted or sent to card
 * and password screens. GetLockUserTask runs on ExecutorUtil's executor, fetches the users over
 * HTTP, parses the JSON and posts the list to handler, which swaps it into the adapter on the UI
 * thread. Deleting goes from a confirm dialog through YesOnClickListener to DelLockUserTask, whose
 * success message makes handler drop that user. The list reloads in onCreate, on a
 * "flushbroadcast" broadcast and on result code 101. The receiver registered in onCreate must be
 * unregistered in onDestroy.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.taltetro.xzhouse.adapter.UserInfoAdapter;
import com.taltetro.xzhouse.bean.UserInfo;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;
import com.taltetro.xzhouse.utils.NormalDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPasswordActivity extends Activity {
	private ListView user_list = null;
	private UserInfoAdapter userinfoAdapter = null;
	private List<UserInfo> data = null;
	/**
	 * Read from the "lockId" extra; while it is null no fetch is ever submitted, so the list stays
	 * empty.
	 */
	private String lockId = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_password);
	
		user_list = (ListView) findViewById(R.id.user_list);
		data = new ArrayList<UserInfo>();
		userinfoAdapter = new UserInfoAdapter(this, data);
		user_list.setAdapter(userinfoAdapter);
		lockId = getIntent().getStringExtra("lockId");
		if (lockId != null) {
			ExecutorUtil.getInstance().submit(new GetLockUserTask(lockId));
		}
		
		IntentFilter filter = new IntentFilter("flushbroadcast");
		// Any "flushbroadcast" broadcast triggers a reload while the activity lives.
		registerReceiver(receiver, filter);

	}
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * is the only place that changes data or the adapter.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.SUCCESS:
				// Replaces the list reference and hands the same list to the adapter, so positions
				// from row tags index the list being shown.
				data = (List<UserInfo>) msg.obj;
				userinfoAdapter.setData(data);
				userinfoAdapter.notifyDataSetChanged();
				break;
			case Constants.SUCCESS2:
				// remove(Object) drops the user posted by DelLockUserTask; if nothing in the list
				// matches it, the list is left unchanged.
				data.remove(msg.obj);
				userinfoAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (lockId != null) {
				ExecutorUtil.getInstance().submit(new GetLockUserTask(lockId));
			}
			
		}
	};
	public void click(View view) {

		switch (view.getId()) {
		case R.id.open_psd_back:
			finish();
			break;
		case R.id.add_user:
			//添加用户
			String lockuserno = CommonUtil.getRandomLockUserNo();
			// Redraws until no loaded user has the same UserNo; with an empty list the first
			// number is kept.
			while(userExist(lockuserno)){
				lockuserno = CommonUtil.getRandomLockUserNo();
			}
			Intent intent = new Intent(this, AddUserActivity.class);
			intent.putExtra("type", "add");
			intent.putExtra("lockId", lockId);
			intent.putExtra("lockuserno", lockuserno);
			// onActivityResult switches on the result code, not on this request code.
			startActivityForResult(intent, 100);
			break;
		// 设置用户卡片
		case R.id.userinfo_card:
			int position = (Integer) view.getTag();
			intent = new Intent(this, InductionActivity.class);
			intent.putExtra("userinfo", data.get(position));
			startActivity(intent);
			break;
		// 设置用户密码
		case R.id.userinfo_psd:
			intent = new Intent(this, CreatePsdActivity.class);
			startActivity(intent);
			break;
		case R.id.userinfo_del:
			// 删除用户
			position = (Integer) view.getTag();
			// The UserInfo is captured now, so the delete request uses this row's user even if the
			// list reloads before the user confirms.
			NormalDialogUtil.createAlertDialog(this,
					R.string.delhint, new YesOnClickListener(data.get(position)), null).show();
			break;
		case R.id.userinfo_edit:
			position = (Integer) view.getTag();
			intent = new Intent(this, AddUserActivity.class);
			intent.putExtra("type", "edit");
			intent.putExtra("userinfo", data.get(position));
			startActivityForResult(intent, 200);
			break;
		}

	}
	/**
	 * Linear scan over the loaded users; returns false when data is null or empty.
	 */
	private boolean userExist(String lockuserno){
		if(data != null){
			for (UserInfo userInfo : data) {
				if(lockuserno.equals(userInfo.getUserNo())){
					return true;
				}
			}
		}
		return false;
	}
	private class GetLockUserTask implements Runnable{
		private String intelligentLockId = null;
		public GetLockUserTask(String intelligentLockId){
			this.intelligentLockId = intelligentLockId;
		}
		@Override
		public void run() {
			String	url = Constants.apipath + "?MType=GetLockUser";
			// The sign is the MD5 of exactly this string, e.g. id 7 gives
			// "IntelligentLockId=7&key=test&sign=" followed by the MD5 of
			// "IntelligentLockId=7&key=test".
			String param = "IntelligentLockId="+intelligentLockId+"&key=test";
			String sign = MD5Util.getMD5(param);
			url = url + "&" + param + "&sign=" + sign;
			String jsonStr = HttpRequest.get(url);
			// An empty response, Success false or any JSONException posts nothing, so the list
			// shown stays as it was.
			if(!CommonUtil.isEmpty(jsonStr)){
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					boolean success = jsonObject.getBoolean("Success");
					if(success){
						// Result is read as a string and parsed again as an array.
						JSONArray jsonArray = new JSONArray(jsonObject.getString("Result"));
						// the list is built here and handed to the UI thread, which alone uses data
						List<UserInfo> users = new ArrayList<UserInfo>();
						for(int i=0;i<jsonArray.length();i++){
							jsonObject = jsonArray.getJSONObject(i);
							UserInfo userInfo = new UserInfo();
							userInfo.setId(jsonObject.getString("Id"));
							userInfo.setLockKeyCount(jsonObject.getString("LockKeyCount"));
							userInfo.setPwdCount(jsonObject.getString("PwdCount"));
							userInfo.setUserDesc(jsonObject.getString("UserDesc"));
							userInfo.setUserNo(jsonObject.getString("UserNo"));
							users.add(userInfo);
						}
						handler.obtainMessage(Constants.SUCCESS, users).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Sends the delete request for one user and reports success to handler.
	 */
	private class DelLockUserTask implements Runnable{
		// the user of the row that was clicked, whatever the list holds when the task runs
		private UserInfo userInfo = null;
		public DelLockUserTask(UserInfo userInfo){
			this.userInfo = userInfo;
		}
		@Override
		public void run() {
			if(userInfo != null){
				String	url = Constants.apipath + "?MType=DelLockUser";
				String param = "LockUserId="+userInfo.getId()+"&key=test";
				String sign = MD5Util.getMD5(param);
				url = url + "&" + param + "&sign=" + sign;
				String jsonStr = HttpRequest.get(url);
				if(!CommonUtil.isEmpty(jsonStr)){
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						boolean success = jsonObject.getBoolean("Success");
						if(success){
							// Posts the same instance it was given so handler can remove it from
							// data.
							handler.obtainMessage(Constants.SUCCESS2, userInfo).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	private class YesOnClickListener implements
			android.content.DialogInterface.OnClickListener {
		private UserInfo userInfo = null;

		public YesOnClickListener(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			 ExecutorUtil.getInstance().submit(new DelLockUserTask(userInfo));
		}

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 reloads the users and 301 shows a toast; the request code is passed on without being
		// checked.
		switch (resultCode) {
		case 101:
			if (lockId != null) {
				ExecutorUtil.getInstance().submit(new GetLockUserTask(lockId));
			}
			break;
		case 301:
			Toast.makeText(this, "301", Toast.LENGTH_SHORT).show();
			
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
