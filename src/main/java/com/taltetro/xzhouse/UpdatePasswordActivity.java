/*
 * Lets the user change a four-character password stored under "psd" in the "code" preferences,
 * guarded by the old password and a code sent by SMS. Tapping get_code3 stores a random code from
 * CommonUtil in smsCode, sends it to Constants.username on the executor, disables the button and
 * starts a countdown whose ticks come back through the handler. Confirm checks these in order: the
 * old password, two matching four-character new entries, then input_psd6 against smsCode. Only the
 * first failing check shows its toast.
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

public class UpdatePasswordActivity extends Activity
{
	private EditText old_psd = null;
	private EditText input_psd4 = null;
	private EditText input_psd5 = null;
	private EditText input_psd6 = null;
	private Button get_code3 = null;
	
	private String smsCode = null;
	
	/**
	 * msg.what is the number of seconds left, so 45 shows "剩余45秒". A value of 0 restores the label
	 * and enables the button again.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				get_code3.setText(R.string.get_code);
				get_code3.setEnabled(true);
			}
			else
			{
				get_code3.setText("剩余" + msg.what + "秒");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		
		get_code3 = (Button)findViewById(R.id.get_code3);
		old_psd = (EditText)findViewById(R.id.old_psd);
		input_psd4 = (EditText)findViewById(R.id.input_psd4);
		input_psd5 = (EditText)findViewById(R.id.input_psd5);
		input_psd6 = (EditText)findViewById(R.id.input_psd6);
	}
	
	/**
	 * Dispatches on view id to back, request code and confirm.
	 */
	public void click(View v)
	{
		switch (v.getId())
		{
			case R.id.updatepsd_back:
				finish();
				break;
			
			case R.id.get_code3:
				if (CommonUtil.checkNet(this))
				{
					// The button stays disabled until the handler receives 0, so no further codes
					// can be requested during the countdown.
					get_code3.setEnabled(false);
					TimerUtil.startTimer(handler);
					
					// The code sent by SMS. Until it is requested, smsCode is null, so equals() is
					// false and confirmation fails with the wrong-code toast.
					smsCode = CommonUtil.getRandomData();
					ExecutorUtil.getInstance().submit(new SendSms(Constants.username, smsCode));
				}
				else
				{
					Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
				}
				break;
			
			case R.id.updatepsd_confirm:
				SharedPreferences sharedPreferences = SharedPreferenceUtil.getSharedPreferences("code", this);
				String data = old_psd.getText().toString();
				// The old entry must be non-empty, exactly 4 characters long and equal to the
				// stored "psd" value.
				if (!CommonUtil.isEmpty(data) && data.length() == 4
						&& data.equals(SharedPreferenceUtil.query(sharedPreferences, "psd")))
				{
					data = input_psd4.getText().toString();
					String data2 = input_psd5.getText().toString();
					// Only the lengths of the two new entries are checked here. Their contents are
					// compared in the next step.
					if (!CommonUtil.isEmpty(data) && !CommonUtil.isEmpty(data2)
							&& data.length() == 4 && data2.length() == 4)
					{
						if (data.equals(data2))
						{
							// data2 is reused here to hold the code typed into input_psd6.
							data2 = input_psd6.getText().toString();
							if (!CommonUtil.isEmpty(data2) && data2.equals(smsCode))
							{
								// Only the new password is stored. The code is checked locally
								// against smsCode.
								SharedPreferenceUtil.save(sharedPreferences, "psd", data);
								Toast.makeText(this, "修改完成", Toast.LENGTH_SHORT).show();
								finish();
							}
							else
							{
								Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(this, "请输入4位数字密码！", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(this, "密码不正确", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
}
