/*
 * A four-digit PIN entry screen: digit buttons fill four indicator images, one button deletes the
 * last digit and one confirms. On confirm the entry is checked against the value stored under
 * "psd" in the "code" preferences; if none is stored, a four-digit entry is saved as the new code.
 * A matching or newly saved entry opens LockerActivity and closes this screen. index and result
 * change together in inputPassword.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltetro.xzhouse.utils.SharedPreferenceUtil;

public class OpendoorActivity extends Activity {
	private ImageView[] passwords = null;
	private Button forget_password = null;
	/**
	 * Digits entered so far, 0 to 4; it always equals result's length and the number of enabled
	 * indicators.
	 */
	private int index = 0;
	private StringBuffer result = new StringBuffer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opendoor);
		
		ImageView password_one = (ImageView) findViewById(R.id.password_one);
		// Indicators start disabled; enabling one marks a filled slot.
		password_one.setEnabled(false);
		ImageView password_two = (ImageView) findViewById(R.id.password_two);
		password_two.setEnabled(false);
		ImageView password_three = (ImageView) findViewById(R.id.password_three);
		password_three.setEnabled(false);
		ImageView password_four = (ImageView) findViewById(R.id.password_four);
		password_four.setEnabled(false);
		passwords = new ImageView[]{password_one,password_two,password_three,password_four};
		forget_password = (Button) findViewById(R.id.forget_password);
		
	}
	public void click(View view){
		switch (view.getId()) {
		case R.id.opendoor_back:
			finish();
			break;
		case R.id.button1:
			inputPassword(1);
			break;
		case R.id.button2:
			inputPassword(2);
			break;
		case R.id.button3:
			inputPassword(3);
			break;
		case R.id.button4:
			inputPassword(4);
			break;
		case R.id.button5:
			inputPassword(5);
			break;
		case R.id.button6:
			inputPassword(6);
			break;
		case R.id.button7:
			inputPassword(7);
			break;
		case R.id.button8:
			inputPassword(8);
			break;
		case R.id.button9:
			inputPassword(9);
			break;
		case R.id.button10:
			// -1 means delete the last digit, not a digit.
			inputPassword(-1);
			break;
		case R.id.button11:
			inputPassword(0);
			break;
		case R.id.button12:
			String psd = result.toString();
			SharedPreferences sharedPreferences = SharedPreferenceUtil.getSharedPreferences("code", this);
			String code = SharedPreferenceUtil.query(sharedPreferences, "psd");
			// With no stored code, "1234" is saved and accepted, while a shorter entry only shows
			// the toast and stays on this screen.
			if(code == null){
				if(psd.length() == 4){
					SharedPreferenceUtil.save(sharedPreferences, "psd", psd);
				}else{
					Toast.makeText(this, "密码至少4位", Toast.LENGTH_SHORT).show();
					break;
				}
			}else if(!code.equals(psd)){
				Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this,LockerActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.forget_password:
			intent = new Intent(this, ForgetActivity.class);
			startActivity(intent);
			break;
		}
	}
	private void inputPassword(int digit){
		
		// Digits are ignored once four are entered and deletes at zero; e.g. with "57" and index
		// 2, a delete disables passwords[1], leaves "5" and sets index to 1.
		if (digit >= 0 && index < 4) {
			passwords[index].setEnabled(true);
			this.result.append(digit);
			index++;
		}else if(digit < 0 && index > 0){
			passwords[index-1].setEnabled(false);
			this.result.deleteCharAt(this.result.length()-1);
			index--;
		} 
	}
}
