package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.xzhouse.bean.UserInfo;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The lock's users are listed, added, renamed, given a card and deleted against the backend. */
@RunWith(RobolectricTestRunner.class)
public class LockUsersTest extends BackendTest
{
	@Test
	public void addEditCardAndDeleteUser()
	{
		OpenPasswordActivity list = Robolectric.buildActivity(OpenPasswordActivity.class,
				new Intent().putExtra("lockId", "L1001")).setup().get();
		ListView users = list.findViewById(R.id.user_list);
		waitUntil(() -> users.getAdapter().getCount() == 1);

		list.findViewById(R.id.add_user).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertTrue(!"1".equals(add.getStringExtra("lockuserno")));
		save(list, add, "李四", "增加成功");
		waitUntil(() -> users.getAdapter().getCount() == 2);

		// a name with '&' reaches the backend whole (the card step below sends it too)
		// the intent hands AddUserActivity the row's own UserInfo: the list's reload is what is waited for
		Object added = users.getAdapter().getItem(1);
		row(users, 1, R.id.userinfo_edit).performClick();
		save(list, shadowOf(list).getNextStartedActivity(), "李小四&王五", "修改成功");
		waitUntil(() -> users.getAdapter().getItem(1) != added);
		assertEquals("李小四&王五", ((TextView) row(users, 1, R.id.userinfo_name)).getText().toString());

		Object before = users.getAdapter().getItem(1);
		row(users, 1, R.id.userinfo_card).performClick();
		Activity step = Robolectric.buildActivity(InductionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		step.findViewById(R.id.induction_next).performClick();
		step = Robolectric.buildActivity(InductionActivity1.class, shadowOf(step).getNextStartedActivity()).setup().get();
		step.findViewById(R.id.induction1_next).performClick();
		Activity last = Robolectric.buildActivity(InductionActivity2.class, shadowOf(step).getNextStartedActivity()).setup().get();
		// the list reloads on InductionActivity2's broadcast
		waitUntil(() -> last.isFinishing() && users.getAdapter().getItem(1) != before);
		assertEquals("卡片1", ((TextView) row(users, 1, R.id.userinfo_card)).getText().toString());

		row(users, 1, R.id.userinfo_psd).performClick();
		assertEquals(CreatePsdActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		row(users, 0, R.id.userinfo_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> users.getAdapter().getCount() == 1);
		assertEquals("李小四&王五", ((TextView) row(users, 0, R.id.userinfo_name)).getText().toString());
	}

	@Test
	public void deleteTakesTheClickedUserAfterTheListReloads()
	{
		OpenPasswordActivity list = Robolectric.buildActivity(OpenPasswordActivity.class,
				new Intent().putExtra("lockId", "L1001")).setup().get();
		ListView users = list.findViewById(R.id.user_list);
		waitUntil(() -> users.getAdapter().getCount() == 1);
		list.findViewById(R.id.add_user).performClick();
		save(list, shadowOf(list).getNextStartedActivity(), "李四", "增加成功");
		waitUntil(() -> users.getAdapter().getCount() == 2);

		// the second row's delete is asked; before it is confirmed another phone deletes the first user
		row(users, 1, R.id.userinfo_del).performClick();
		request("DelLockUser", "LockUserId=" + ((UserInfo) users.getAdapter().getItem(0)).getId() + "&key=test");
		list.sendBroadcast(new Intent("flushbroadcast"));
		waitUntil(() -> users.getAdapter().getCount() == 1);

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the list reloads once the backend has the delete
		waitUntil(() -> request("GetLockUser", "IntelligentLockId=L1001&key=test").contains("\"Result\":\"[]\""));
		list.sendBroadcast(new Intent("flushbroadcast"));
		waitUntil(() -> users.getAdapter().getCount() == 0);
	}

	/** AddUserActivity started with this intent: the name typed and confirmed; the list gets its result. */
	private static void save(OpenPasswordActivity list, Intent intent, String name, String toast)
	{
		AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, intent).setup().get();
		((EditText) add.findViewById(R.id.input_username)).setText(name);
		add.findViewById(R.id.adduser_confirm).performClick();
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(add.isFinishing());
		shadowOf(list).receiveResult(intent, shadowOf(add).getResultCode(), null);
	}

	/** The backend's answer to this request, signed as the app signs it. */
	private static String request(String type, String param)
	{
		return HttpRequest.get(Constants.apipath + "?MType=" + type + "&" + param + "&sign=" + MD5Util.getMD5(param));
	}

	private static View row(ListView users, int position, int id)
	{
		return users.getAdapter().getView(position, null, users).findViewById(id);
	}
}
