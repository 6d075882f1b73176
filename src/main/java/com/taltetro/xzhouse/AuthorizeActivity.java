/*
 * Grants a phone number access to a lock over a date range. It prefills from an optional "empower"
 * parcelable and reads the lock id from the intent. The date fields open pickers that write
 * "year-month-day" text back. The get-code button disables itself, starts a TimerUtil countdown
 * that drives the handler, makes a random code and sends it by SendSms to Constants.username.
 * Confirm checks the phone format and that the typed code equals the last generated one. It then
 * submits SetEmpowerInfoTask, whose Success reply finishes the screen.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.xzhouse.bean.Empower;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.net.SendSms;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;
import com.taltetro.xzhouse.utils.TimerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeActivity extends Activity {

	private TextView start_date = null;
	private TextView stop_date = null;
	private EditText phone_edit1 = null;
	private EditText code_edit2 = null;
	private Button get_code2 = null;
	
	/**
	 * Null until get-code is tapped, so confirm's code check fails until then. Each tap replaces
	 * it, so only the latest code matches.
	 */
	private String smsCode = null;
	
	/**
	 * Sent as IntelligentLockId; read from the activity when the task runs.
	 */
	private String intelligentLockId = null;
	
	/**
	 * Receives both the task's SUCCESS and countdown ticks whose what is the seconds left. SUCCESS
	 * is tested first, so that value is taken as success, not as a count.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.SUCCESS) {
				Toast.makeText(AuthorizeActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 0) {
				// A what of 0 restores the button label and enables it again.
				get_code2.setText(R.string.get_code);
				get_code2.setEnabled(true);
			} else {
				get_code2.setText("剩余" + msg.what + "秒");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize);
		
		start_date = (TextView) findViewById(R.id.start_date);
		stop_date = (TextView) findViewById(R.id.stop_date);
		phone_edit1 = (EditText) findViewById(R.id.phone_edit1);
		code_edit2 = (EditText) findViewById(R.id.code_edit2);
		get_code2 = (Button) findViewById(R.id.get_code2);
		
		intelligentLockId = getIntent().getStringExtra("intelligentLockId");
		
		Empower empower = getIntent().getParcelableExtra("empower");
		if (empower != null) {
			start_date.setText(empower.getEmpowerStartDate());
			stop_date.setText(empower.getEmpowerEndDate());
			phone_edit1.setText(empower.getEmpowerFangPhone());
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.authorize_back:
			finish();
			break;
		case R.id.start_date:
			// The text is parsed into year, month and day with a 1-based month, while
			// DatePickerDialog wants a 0-based month. For example, month 3 opens the picker on
			// index 2.
			int[] date = CommonUtil.parseDate(start_date.getText().toString());
			DatePickerDialog pickerDialog = new DatePickerDialog(this, startListener, 
					date[0], date[1] - 1, date[2]);
			pickerDialog.show();
			break;
		case R.id.stop_date:
			date = CommonUtil.parseDate(stop_date.getText().toString());
			pickerDialog = new DatePickerDialog(this, stopListener, 
					date[0], date[1] - 1, date[2]);
			pickerDialog.show();
			break;
		case R.id.get_code2:
			// The button stays disabled until the handler receives 0, which prevents repeat
			// requests during the countdown.
			if (CommonUtil.checkNet(this)) {
				get_code2.setEnabled(false);
				TimerUtil.startTimer(handler);
				smsCode = CommonUtil.getRandomData();
				ExecutorUtil.getInstance().submit(new SendSms(Constants.username, smsCode));
			} else {
				Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.authorize_confirm:
			String phone = phone_edit1.getText().toString();
			// The phone must be non-empty and pass isMobileNO before the code is checked.
			if (CommonUtil.isEmpty(phone) || !CommonUtil.isMobileNO(phone)) {
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			
			String code = code_edit2.getText().toString();
			if (CommonUtil.isEmpty(code) || !code.equals(smsCode)) {
				Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// A new Empower is built from what is on screen; the parcelled one only supplied the
			// initial text.
			Empower empower = new Empower();
			empower.setEmpowerFangPhone(phone);  
			empower.setEmpowerStartDate(start_date.getText().toString());
			empower.setEmpowerEndDate(stop_date.getText().toString());
			ExecutorUtil.getInstance().submit(new SetEmpowerInfoTask(empower));
			break;
		}
	}
	
	private OnDateSetListener startListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Adds 1 back to the picker's 0-based month, without zero padding. This is the same
			// text the next tap passes to parseDate.
			start_date.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
		}
	};
	
	private OnDateSetListener stopListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			stop_date.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
		}
	};
	
	/**
	 * Posts SUCCESS only for a reply whose Success is true; empty replies and JSON errors leave
	 * the screen open.
	 */
	private class SetEmpowerInfoTask implements Runnable {
		
		private Empower empower = null;
		
		public SetEmpowerInfoTask(Empower empower) {
			this.empower = empower;
		}

		@Override
		public void run() {
			String basepath = Constants.apipath + "?MType=SetEmpowerInfo";
			// The parameter order is fixed, because the sign is computed over this exact string.
			String param = "EmpowerEndDate=" + empower.getEmpowerEndDate()
					+ "&EmpowerFangPhone=" + empower.getEmpowerFangPhone()
					+ "&EmpowerStartDate=" + empower.getEmpowerStartDate()
					+ "&IntelligentLockId=" + intelligentLockId + "&key=test";
			String sign = MD5Util.getMD5(param);
			String url = basepath + "&" + param + "&sign=" + sign;
			String result = HttpRequest.get(url);
			if (!CommonUtil.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("Success")) {
						handler.sendEmptyMessage(Constants.SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
