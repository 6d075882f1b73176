/*
 * Lists the user's lock-equipped rooms in a side drawer and shows lock details in a
 * LockerFragment, loading data from the web API on a background executor. GetLockListTask posts
 * SUCCESS to the handler, which selects the first room, starts GetEmpowerInfoTask for its lock and
 * refreshes the adapter; GetEmpowerInfoTask fills the empower field and posts SUCCESS2 with the
 * remaining days. Picking a drawer item repeats that lookup for the chosen room. The menu popup
 * enables or dims entries from the selected room's service and tenement types, and the lock button
 * runs OpenLockerTask, which synchronises the Telmerex manager or registers the device first.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltetro.xzhouse.adapter.RoomAdapter;
import com.taltetro.xzhouse.bean.Empower;
import com.taltetro.xzhouse.bean.Room;
import com.taltetro.xzhouse.fragment.LockerFragment;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;
import com.taltetro.xzhouse.utils.PopupUtil;
import com.braveto.telmerex.sdk.TelmerexManager;
import com.braveto.telmerex.sdk.TelmerexManagerFactory;
import com.braveto.telmerex.sdk.listener.RegisterListener;
import com.braveto.telmerex.sdk.listener.SyncListener;
import com.braveto.telmerex.webapi.TelmerexJsonAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockerActivity extends Activity {
	
	private LockerFragment lockerFragment = null;
	private RoomAdapter roomAdapter = null;
	private List<Room> data = null;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private TextView room_value = null;
    /**
     * -1 means no room is selected yet; the menu_button branch of click checks this before
     * indexing data, and the handler and item listener set it.
     */
    private int cur_position = -1;
    private Empower empower = null;
    private TelmerexManager telmerexManager = null;
	
	/**
	 * Created while the activity is constructed on the main thread, so the background tasks post
	 * here to touch views and the adapter on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constants.SUCCESS:
				// An empty list leaves cur_position at -1, so no authorization lookup runs and the
				// menu stays disabled.
				if(data.size() > 0) {
					cur_position = 0;
					room_value.setText(data.get(0).getAddr());
					ExecutorUtil.getInstance().submit(new GetEmpowerInfoTask(data.get(0).getIntelligentLockNo()));
				}
				// GetLockListTask assigns a new list to data, so the adapter must be handed the
				// new reference, not only notified.
				roomAdapter.setData(data);
				roomAdapter.notifyDataSetChanged();
				break;
			case Constants.SUCCESS2:
				// arg1 carries the whole days left computed by GetEmpowerInfoTask, which is 0 when
				// the lock has no authorization or it has expired.
				lockerFragment.setRemainingDays(msg.arg1+"");
				break;
			default:
				break;
			}
		};
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			cur_position = position;
			mDrawerLayout.closeDrawer(mDrawerList);
			// Cleared before the new lookup so authorize_manage can't pass the previous room's
			// authorization; it stays null if the new lock has none.
			empower = null;
			
			ExecutorUtil.getInstance().submit(new GetEmpowerInfoTask(data.get(position).getIntelligentLockNo()));
			
			room_value.setText(data.get(position).getAddr());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker);
		room_value = (TextView) findViewById(R.id.room_value);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		// Starts empty so the drawer has an adapter before the network load replaces the list.
		data = new ArrayList<Room>();
		roomAdapter = new RoomAdapter(this, data);
		mDrawerList.setAdapter(roomAdapter);
		mDrawerList.setOnItemClickListener(itemClickListener);
		FragmentManager fragmentManager = getFragmentManager();
		lockerFragment = new LockerFragment();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, lockerFragment).commit();
		
		// Without a network the list is never requested, so the drawer stays empty and
		// cur_position stays -1.
		if (CommonUtil.checkNet(this)) {
			ExecutorUtil.getInstance().submit(new GetLockListTask(Constants.appid, Constants.username));
		}
		
		// Created once here, while init runs in onResume and so repeats each time the activity
		// returns to the foreground.
		telmerexManager = TelmerexManagerFactory.getTelmerexManager(this, syncListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		telmerexManager.init();
	}
	
	/**
	 * Every callback is empty, so sync progress is not reflected in the UI.
	 */
	private SyncListener syncListener = new SyncListener() {
		
		@Override
		public void started() {
			
		}
		
		@Override
		public void failed() {
			
		}
		
		@Override
		public void complete() {
			
		}
		
		@Override
		public void cardsUpdated() {
			
		}
	};
	
	@SuppressWarnings("deprecation")
	public void click(View view) {
		switch (view.getId()) {
		case R.id.locker_back:
			finish();
			break;
		case R.id.room_button:
			mDrawerLayout.openDrawer(mDrawerList);
			break;
		case R.id.menu_button:
			PopupWindow popup = PopupUtil.getPopup(this);
			if(cur_position < 0) {
				PopupUtil.setEnable(false);
			} else {
				PopupUtil.setEnable(true);
				Room room = data.get(cur_position);
				String intelligentLockService = room.getIntelligentLockService();
				// Service "1" dims authorization management; service "2" with tenement type "1"
				// dims the three password entries, each to 0.4 alpha.
				if("1".equals(intelligentLockService)) {
					PopupUtil.authorize_manage.setEnabled(false);
					PopupUtil.authorize_manage.setAlpha(0.4f);
				} else if("2".equals(intelligentLockService)) {
					String tenementType = room.getTenementType();
					if("1".equals(tenementType)) {
						PopupUtil.temp_password.setEnabled(false);
						PopupUtil.temp_password.setAlpha(0.4f);
						PopupUtil.open_password.setEnabled(false);
						PopupUtil.open_password.setAlpha(0.4f);
						PopupUtil.update_password.setEnabled(false);
						PopupUtil.update_password.setAlpha(0.4f);
					}
				}
			}
			
			popup.showAsDropDown(view, 0, 0);
			break;
		case R.id.lock_button:
			// Constants.username is the value MainActivity copied from the site's cookie.
			ExecutorUtil.getInstance().submit(new OpenLockerTask(Constants.username));
			break;
		case R.id.temp_password:
			PopupUtil.getPopup(this).dismiss();
			Intent intent = new Intent(LockerActivity.this, TempPassowordActivity.class);
			startActivity(intent);
			break;
		case R.id.open_password:		
			PopupUtil.getPopup(this).dismiss();
			intent = new Intent(LockerActivity.this, OpenPasswordActivity.class);
			intent.putExtra("lockId", data.get(cur_position).getIntelligentLockNo());
			startActivity(intent);
			break;
		case R.id.authorize_manage:
			PopupUtil.getPopup(this).dismiss();
			intent = new Intent(LockerActivity.this, AuthorizeActivity.class);
			// May be null if the lookup has not finished or the lock has no authorization.
			intent.putExtra("empower", empower);
			intent.putExtra("intelligentLockId", data.get(cur_position).getIntelligentLockNo());
			startActivity(intent);
			break;
		case R.id.update_password:
			PopupUtil.getPopup(this).dismiss();
			intent = new Intent(LockerActivity.this, UpdatePasswordActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	private class OpenLockerTask implements Runnable {
		
		private String username = null;
		
		public OpenLockerTask(String username) {
			this.username = username;
		}

		@Override
		public void run() {
			// Eligible devices are synchronised directly; otherwise a registration is prepared and
			// its token is used to register the device.
			String response = TelmerexJsonAPI.isMobileDeviceEligible(username);
			if(!CommonUtil.isEmpty(response)) {
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					JSONObject eligibilityResponse = obj.getJSONObject("isMobileDeviceEligibleResponse");
					if(eligibilityResponse.getBoolean("isEligible")) {
						telmerexManager.synchronise();
					} else {
						response = TelmerexJsonAPI.prepareRegistration(username);
						obj = new JSONObject(response);
						JSONObject registrationResponse = obj.getJSONObject("prepareDirectWalletRegistrationResponse");
						// Without a token nothing more happens and the user gets no feedback.
						if(registrationResponse.has("token")) {
							String token = registrationResponse.getString("token");
							telmerexManager.register(username, token, new RegisterListener() {
								
								@Override
								public void success(Object result) {
									// After a successful registration a fixed content entry with
									// id 1 is written for this user.
									int content_id = 1;
									String content_data = "123456789-00123456-1-1658140000-150720150831-000000235959";
									TelmerexJsonAPI.writeDataToDevice(username, content_id, content_data);
								}
								
								@Override
								public void fail(int code, String desc) {
									
								}
							});
						}
					}
				} catch (JSONException e) {
					// JSON errors are only logged, so the lock button silently does nothing.
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	private class GetEmpowerInfoTask implements Runnable {

		private String intelligentLockId = null;
		
		
		public GetEmpowerInfoTask(String intelligentLockId) {
			this.intelligentLockId = intelligentLockId;
		}


		@Override
		public void run() {
			// The sign is the MD5 of exactly the param text, so the parameters in the URL must
			// keep the same order and values as the signed string.
			String basepath = Constants.apipath + "?MType=GetEmpowerInfo";
			String param = "IntelligentLockId="+ intelligentLockId +"&key=test";
			String sign = MD5Util.getMD5(param);
			String url = basepath + "&" + param + "&sign=" + sign;
			String result = HttpRequest.get(url);
			if(!CommonUtil.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					boolean Success = json.getBoolean("Success");
					if(Success) {
						JSONObject obj = new JSONObject(json.getString("Result"));
						long days = 0;
						if(obj.has("Id")) {
							// Written on the worker thread and read on the UI thread when
							// authorize_manage is clicked.
							empower = new Empower();
							empower.setId(obj.getString("Id"));
							empower.setEmpowerFangPhone(obj.getString("EmpowerFangPhone"));
							empower.setEmpowerUeseId(obj.getString("EmpowerUeseId"));
							// Keeps only the text before the first space, dropping any time part
							// before the end date is parsed below.
							empower.setEmpowerStartDate(obj.getString("EmpowerStartDate").split(" ")[0]);
							empower.setEmpowerEndDate(obj.getString("EmpowerEndDate").split(" ")[0]);
							
							long endtime = CommonUtil.dateStrToLong(empower.getEmpowerEndDate());
							long curtime = System.currentTimeMillis();
							if(endtime > curtime) {
								// Integer division truncates: 36 hours left is 129600000 ms,
								// giving 1 day.
								days = (endtime-curtime)/1000/60/60/24;
							} 
						}
						// Sent even when the result has no Id, so the fragment then shows 0.
						Message msg = new Message();
						msg.arg1 = (int)days;
						msg.what = Constants.SUCCESS2;
						handler.sendMessage(msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		  }
		}
	}
	
	private class GetLockListTask implements Runnable{
		
		private String userId = null;
		private String userName = null;
		
		public GetLockListTask(String userId, String userName) {
			this.userId = userId;
			this.userName = userName;
		}

		@Override
		public void run() {
			
			String basepath = Constants.apipath + "?MType=GetLockListByPage";
			String param = "PC=50&PI=1&UserId="+userId+"&UserName="+userName+"&key=test";
			// Signed the same way as GetEmpowerInfoTask, over the param string with the user id
			// and name embedded.
			String sign = MD5Util.getMD5(param);
			String url = basepath + "&" + param + "&sign=" + sign;
			
			String result = HttpRequest.get(url);
			if(!CommonUtil.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					boolean Success = json.getBoolean("Success");
					if(Success) {
						JSONArray arr = new JSONArray(json.getString("Result"));
						// Built and assigned on the worker thread; the SUCCESS message then hands
						// it to the adapter on the UI thread.
						data = new ArrayList<Room>();
						for(int i=0; i<arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							Room room = new Room();
							// getString throws JSONException for a missing key, which ends the
							// loop and skips the SUCCESS message.
							room.setId(obj.getString("Id"));
							room.setStat(obj.getString("stat"));
							room.setIntelligentLockNo(obj.getString("IntelligentLockNo"));
							room.setHouseId(obj.getString("houseId"));
							room.setRoomType(obj.getString("RoomType"));
							room.setLockSTATE(obj.getString("LockSTATE"));
							room.setSupplier(obj.getString("Supplier"));
							room.setIntelligentLockService(obj.getString("IntelligentLockService"));
							room.setOwnerUserId(obj.getString("OwnerUserId"));
							room.setFlow(obj.getString("flow"));
							room.setAddr(obj.getString("addr"));
							room.setTenementType(obj.getString("TenementType"));
							data.add(room);
						}
						
						handler.sendEmptyMessage(Constants.SUCCESS);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}

}
