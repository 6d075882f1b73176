package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A grant of a lock to a phone number, confirmed with the SMS code, is stored by SetEmpowerInfo. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeActivityTest extends BackendTest
{
	@Test
	public void badInputRefusedGoodInputStoresGrant() throws Exception
	{
		// The lock id comes in the intent and is the key the grant is stored under.
		AuthorizeActivity a = Robolectric.buildActivity(AuthorizeActivity.class,
				new Intent().putExtra("intelligentLockId", "L1001")).setup().get();
		pick(a, R.id.start_date, 2026, 0, 5);
		// Month 11 is December, stored as 2027-12-31.
		pick(a, R.id.stop_date, 2027, 11, 31);
		a.findViewById(R.id.get_code2).performClick();
		// The code goes to the user BackendTest signs in and arrives through a background call,
		// hence the wait.
		waitUntil(() -> !backend.sms("13800138000").isEmpty());

		// The refused number has ten digits; the accepted one has eleven.
		PasswordScreensTest.confirm(a, R.id.authorize_confirm, "请输入正确的手机号", R.id.phone_edit1, "1390013900");
		PasswordScreensTest.confirm(a, R.id.authorize_confirm, "验证码不正确", R.id.phone_edit1, "13900139000", R.id.code_edit2, "x");
		((EditText) a.findViewById(R.id.code_edit2)).setText(backend.sms("13800138000").get(0));
		a.findViewById(R.id.authorize_confirm).performClick();
		waitUntil(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));
		// Success shows its toast and finishes the activity.
		assertTrue(a.isFinishing());
		assertEquals("13900139000", backend.empower("L1001").getString("EmpowerFangPhone"));
		// Each date is stored with midnight as its time.
		assertEquals("2026-01-05 00:00:00", backend.empower("L1001").getString("EmpowerStartDate"));
		assertEquals("2027-12-31 00:00:00", backend.empower("L1001").getString("EmpowerEndDate"));
	}

	/** Opens the date field's picker and sets this date (month 0-based, as the picker has it). */
	private static void pick(AuthorizeActivity a, int field, int year, int month, int day)
	{
		a.findViewById(field).performClick();
		// The click opened the picker as the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the listener that writes the picked date into the field.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
