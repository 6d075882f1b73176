/*
 * Resets the 4-digit password kept in local preferences after an SMS code check. The get-code
 * button disables itself, starts a TimerUtil countdown that drives the handler, and sends a random
 * code by SendSms to Constants.username. Confirm needs two matching 4-character entries and a
 * typed code equal to the latest one sent. It then saves the password under "psd" in the "code"
 * preferences and finishes; no network request is made on confirm.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.SendSms;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.SharedPreferenceUtil;
import com.taltetro.xzhouse.utils.TimerUtil;

public class ForgetActivity extends Activity {
	
	private EditText input_psd7 = null;
	private EditText input_psd8 = null;
	private EditText input_psd9 = null;
	private Button get_code4 = null;
	
	/**
	 * Null until get-code is tapped, so confirm fails the code check until then; each tap replaces
	 * it.
	 */
	private String smsCode = null;
	
	/**
	 * Only receives countdown ticks. A what of 0 re-enables the button, and any other value is
	 * shown as seconds left.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				get_code4.setText(R.string.get_code);
				get_code4.setEnabled(true);
			} else {
				get_code4.setText("剩余" + msg.what + "秒");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		
		input_psd7 = (EditText) findViewById(R.id.input_psd7);
		input_psd8 = (EditText) findViewById(R.id.input_psd8);
		input_psd9 = (EditText) findViewById(R.id.input_psd9);
		get_code4 = (Button) findViewById(R.id.get_code4);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.forget_back:
			finish();
			break;
		case R.id.get_code4:
			if (CommonUtil.checkNet(this)) {
				get_code4.setEnabled(false);
				TimerUtil.startTimer(handler);
				smsCode = CommonUtil.getRandomData();
				ExecutorUtil.getInstance().submit(new SendSms(Constants.username, smsCode));
			} else {
				Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.forget_confirm:
			String password = input_psd7.getText().toString();
			String repeatedPassword = input_psd8.getText().toString();
			// Both entries must be exactly 4 characters long. This test counts characters only and
			// does not check that they are digits.
			if (CommonUtil.isEmpty(password) || CommonUtil.isEmpty(repeatedPassword) || password.length() != 4 
					|| repeatedPassword.length() != 4) {
				Toast.makeText(this, "请输入4位数字密码！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (!password.equals(repeatedPassword)) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				break;
			}
			
			String code = input_psd9.getText().toString();
			// Checked last, so format and mismatch errors are reported before a wrong code.
			if (CommonUtil.isEmpty(code) || !code.equals(smsCode)) {
				Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			SharedPreferences preferences = SharedPreferenceUtil.getSharedPreferences("code", this);
			SharedPreferenceUtil.save(preferences, "psd", password);
			Toast.makeText(this, "修改完成", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}
	
	/**
	 * Stops the countdown started from get-code when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		TimerUtil.stopTimer();
		super.onDestroy();
	}
}
