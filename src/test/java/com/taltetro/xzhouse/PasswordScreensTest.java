/*
 * Fills the code screens' fields step by step with confirm(), checking that each screen rejects
 * bad input in a fixed order with a toast before saving the new code to the "code" preferences.
 * Field values carry over between confirm() calls on one activity, so each call changes only the
 * fields that move the check one step further.
 */
package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.taltetro.xzhouse.utils.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The door code is reset (ForgetActivity) or changed (UpdatePasswordActivity) with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest extends BackendTest
{
	private SharedPreferences code;

	@Before
	public void clearCode()
	{
		// Emptied before each test so that a code saved by another test does not change which
		// check fires first.
		code = SharedPreferenceUtil.getSharedPreferences("code", org.robolectric.RuntimeEnvironment.getApplication());
		SharedPreferenceUtil.clear(code);
	}

	@Test
	public void forgetChecksInOrderAndSavesNewCode()
	{
		ForgetActivity a = Robolectric.setupActivity(ForgetActivity.class);
		a.findViewById(R.id.get_code4).performClick();
		// An SMS code must have been sent before any confirm can succeed.
		waitUntil(() -> !backend.sms("13800138000").isEmpty());

		// ForgetActivity checks the 4-digit length first, then that both entries match, then the
		// SMS code: "123" fails on length even though the two entries agree.
		confirm(a, R.id.forget_confirm, "请输入4位数字密码！", R.id.input_psd7, "123", R.id.input_psd8, "123", R.id.input_psd9, "");
		confirm(a, R.id.forget_confirm, "两次输入的密码不一致", R.id.input_psd7, "1234", R.id.input_psd8, "1235");
		confirm(a, R.id.forget_confirm, "验证码不正确", R.id.input_psd8, "1234", R.id.input_psd9, "x");
		// Only the code the backend sent passes, and the new code 1234 is then saved.
		confirm(a, R.id.forget_confirm, "修改完成", R.id.input_psd9, backend.sms("13800138000").get(0));
		assertEquals("1234", SharedPreferenceUtil.query(code, "psd"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateChecksOldCodeFirst()
	{
		SharedPreferenceUtil.save(code, "psd", "1111");
		UpdatePasswordActivity a = Robolectric.setupActivity(UpdatePasswordActivity.class);
		a.findViewById(R.id.get_code3).performClick();
		waitUntil(() -> !backend.sms("13800138000").isEmpty());

		// UpdatePasswordActivity checks the old code before anything else: a wrong old code fails
		// even with matching new ones.
		confirm(a, R.id.updatepsd_confirm, "密码不正确", R.id.old_psd, "2222", R.id.input_psd4, "5678", R.id.input_psd5, "5678");
		confirm(a, R.id.updatepsd_confirm, "验证码不正确", R.id.old_psd, "1111", R.id.input_psd6, "x");
		// With the SMS code still "x", the mismatch is what gets reported, so the match check
		// comes before the SMS check on this screen.
		confirm(a, R.id.updatepsd_confirm, "两次输入的密码不一致", R.id.input_psd5, "5679");
		confirm(a, R.id.updatepsd_confirm, "修改完成", R.id.input_psd5, "5678", R.id.input_psd6, backend.sms("13800138000").get(0));
		assertEquals("5678", SharedPreferenceUtil.query(code, "psd"));
	}

	@Test
	public void tempPasswordAndCreatePsdOpenAndClose()
	{
		Activity temp = Robolectric.setupActivity(TempPassowordActivity.class);
		temp.findViewById(R.id.temp_psd_back).performClick();
		assertTrue(temp.isFinishing());
		Activity create = Robolectric.setupActivity(CreatePsdActivity.class);
		create.findViewById(R.id.createpsd_back).performClick();
		assertTrue(create.isFinishing());
	}

	/** Types the (id, text) pairs, presses the confirm button and checks the toast. */
	static void confirm(Activity a, int button, String toast, Object... fields)
	{
		// fields holds id/text pairs; an odd count throws when the last id has no text.
		for (int i = 0; i < fields.length; i += 2)
		{
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		a.findViewById(button).performClick();
		// The toast is read right after the click, so each screen must show it synchronously.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
