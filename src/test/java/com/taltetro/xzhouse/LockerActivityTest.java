package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.xzhouse.bean.Empower;
import com.taltetro.xzhouse.utils.PopupUtil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user's locks fill the drawer; a room's grant gives the remaining days; the menu follows the room. */
@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest extends BackendTest
{
	@Test
	public void roomsGrantAndMenu()
	{
		LockerActivity a = Robolectric.setupActivity(LockerActivity.class);
		ListView rooms = a.findViewById(R.id.left_drawer);
		TextView room = a.findViewById(R.id.room_value);
		TextView days = a.findViewById(R.id.remaining_days);
		// Waits until the drawer holds two rooms and the day count shows 0.
		waitUntil(() -> rooms.getAdapter().getCount() == 2 && "有效使用天数0天".equals(days.getText().toString()));
		assertEquals("东城小区1栋101室", room.getText().toString());

		a.findViewById(R.id.menu_button).performClick();
		// First room: authorisation management is off and the door-code list is on, opened for
		// lock L1001.
		assertFalse(PopupUtil.authorize_manage.isEnabled());
		assertTrue(PopupUtil.open_password.isEnabled());
		PopupUtil.open_password.performClick();
		assertEquals("L1001", shadowOf(a).getNextStartedActivity().getStringExtra("lockId"));

		a.findViewById(R.id.room_button).performClick();
		// Selects position 1, the second room.
		rooms.performItemClick(null, 1, 1);
		// The expected count is the whole days from today to the grant's end, less one: an end two
		// days ahead gives 1.
		long left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31)) - 1;
		waitUntil(() -> ("有效使用天数" + left + "天").equals(days.getText().toString()));
		assertEquals("东城小区2栋202室", room.getText().toString());

		a.findViewById(R.id.menu_button).performClick();
		// The second room turns the password items off and authorisation management on; that
		// screen receives the lock id and an Empower.
		assertFalse(PopupUtil.temp_password.isEnabled());
		assertFalse(PopupUtil.update_password.isEnabled());
		assertTrue(PopupUtil.authorize_manage.isEnabled());
		PopupUtil.authorize_manage.performClick();
		Intent authorize = shadowOf(a).getNextStartedActivity();
		assertEquals("L1002", authorize.getStringExtra("intelligentLockId"));
		assertEquals("13900139000", ((Empower) authorize.getParcelableExtra("empower")).getEmpowerFangPhone());
	}
}
