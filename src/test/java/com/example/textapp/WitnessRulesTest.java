/*
 * Drives the witness screens under Robolectric against the test's backend `server` and checks the
 * outcomes it records. Each test logs in through `login` before opening a screen, except the one
 * that checks refusals with a bad token. `scan` feeds one code into `SupervisionCodeActivity` and
 * returns the toast it produced. `textShown` searches a form's view tree for a shown text.
 */
package com.example.textapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.classes.MyFunction;
import com.example.classes.ResponseCode;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the witness's jobs rest on: code validation answers, duplicates, bind count, buttons by state. */
public class WitnessRulesTest extends AppTest {

	@Test
	public void codesAreValidatedCheckedForDuplicatesCountedAndDeleted() {
		// Logs in as li first; the last test shows that an invalid token makes the server refuse
		// with 登录已失效.
		login("li", "654321");
		// Number 2 lets two codes fill the list, which is one more than the sample's count of 1
		// that the server will accept, so the bind below must fail on count.
		Intent intent = new Intent(app, SupervisionCodeActivity.class).putExtra("projectId", "PRJ-01-1")
				.putExtra("MaterialID", "S-0001").putExtra("Number", 2)
				.putExtra("sampleData", "<样品><工程部位>三层梁板</工程部位><数量>1</数量></样品>");
		SupervisionCodeActivity codes = Robolectric.buildActivity(SupervisionCodeActivity.class, intent).setup().get();
		ListView list = (ListView) codes.findViewById(R.id.codelist);
		Button button = (Button) codes.findViewById(R.id.bt_scancode);
		// Each of these four codes hits a different refusal: already used, unknown, other project,
		// expired. A refused code is not listed, so these calls leave the list empty.
		assertEquals("此监管码已被使用，请扫描其他监管码！", scan(codes, "JG-0101-0101"));
		assertEquals("此监管码不存在，请扫描其他监管码！", scan(codes, "NO-SUCH-CODE"));
		assertEquals("此监管码与当前工程信息不匹配，请扫描其他监管码！", scan(codes, "JG-0102-0001"));
		assertEquals("二维码已经超过时效，请使用有效的二维码绑定！", scan(codes, "JG-0101-0009"));
		// A null result means the code was listed; with one of two codes present, the button still
		// offers scanning.
		assertEquals(null, scan(codes, "JG-0101-0001"));
		assertEquals("扫描二维码", button.getText().toString());
		// Rescanning a listed code is refused with a toast, so the list keeps one row for it.
		assertEquals("当前列表已存在此监管码，请重新扫描！", scan(codes, "JG-0101-0001"));
		assertEquals(null, scan(codes, "JG-0101-0002"));
		assertEquals(2, list.getAdapter().getCount());
		// Only once the list holds Number (2) codes does the button switch to binding.
		assertEquals("绑定监管码", button.getText().toString());

		// the server binds as many codes as the sample's 监管码数量 (1 here), no other number
		button.performClick();
		WitnessJobsTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("绑定失败！监管码数量与样品的监管码数量不符！", ShadowToast.getTextOfLatestToast());
		// After the refused bind, the first code is still unattached and the sample keeps state
		// "1".
		assertEquals("", server.store.codes.get("JG-0101-0001").sampleGuid);
		assertEquals("1", server.store.samples.get("S-0001").state);
		// no connection: the bind ends with a message, not a dialog left up
		ReflectionHelpers.setField(codes, "address", "http://127.0.0.1:1");
		// Clears the earlier toast so that the wait below ends only on the new message; only its
		// prefix is fixed.
		ShadowToast.reset();
		button.performClick();
		WitnessJobsTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("绑定失败！连接服务器异常！"));

		// Deletes the first row (JG-0101-0001) after confirming; the remaining code moves up with
		// sequence 1, and the button returns to scanning because the list is below Number again.
		list.getChildAt(0).findViewById(R.id.bt_deletecode).performClick();
		WitnessJobsTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> left = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("JG-0101-0002", left.get("code"));
		assertEquals(1, left.get("sequenceNum"));
		assertEquals("扫描二维码", button.getText().toString());
	}

	@Test
	public void sampleStateDecidesFormButtonsAndWitnessDoneWitnesses() {
		login("li", "654321");
		WitnessTabActivity tab = WitnessJobsTest.witnessTab(app, "PRJ-01-1");
		ListFragment pending = WitnessJobsTest.fragment(tab, 0);
		// The pending list loads asynchronously, so its rows are read only after the adapter
		// exists.
		waitFor(() -> pending.getListAdapter() != null);

		// A sample in state 拍照 enables only the photo button.
		assertEquals("拍照", WitnessJobsTest.row(pending, 1).get("State"));
		View photoOnly = WitnessJobsTest.form(WitnessJobsTest.click(tab, pending, 1)).getWindow().getDecorView();
		assertFalse(WitnessJobsTest.button(photoOnly, "绑定监管码").isEnabled());
		assertTrue(WitnessJobsTest.button(photoOnly, "拍照").isEnabled());
		assertFalse(WitnessJobsTest.button(photoOnly, "见证完成").isEnabled());

		assertEquals("拍照或见证", WitnessJobsTest.row(pending, 2).get("State"));
		WDynamicActivity form = WitnessJobsTest.form(WitnessJobsTest.click(tab, pending, 2));
		View root = form.getWindow().getDecorView();
		// 工程部位 appears as a plain text line rather than as a tagged input view.
		assertTrue(root.findViewWithTag("工程部位") == null);
		assertTrue(textShown(root, "工程部位：基础底板"));
		assertFalse(WitnessJobsTest.button(root, "绑定监管码").isEnabled());
		assertTrue(WitnessJobsTest.button(root, "拍照").isEnabled());
		WitnessJobsTest.button(root, "见证完成").performClick();
		WitnessJobsTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The witness call finishes the form asynchronously; the form then returns RESULT_OK and
		// the server moves S-0002 to state "4".
		waitFor(() -> form.isFinishing());
		assertEquals("见证成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("4", server.store.samples.get("S-0002").state);
	}

	@Test
	public void serverRefusalsReachTheParsers() throws Exception {
		// Calls the service directly with token "x" to check that `MyFunction` turns the server's
		// refusal into an error: a failed `ResponseCode`, and `{"false", message}` from
		// `BatchWitness`.
		ResponseCode invalid = MyFunction.ValidSuperviseCode(get("ValidSuperviseCode?token=x&ProjectGuid=PRJ-01-1&FringeCode=JG-0101-0001"));
		assertFalse(invalid.getSuccess());
		assertEquals("登录已失效，请重新登录", invalid.getError());
		assertArrayEquals(new String[] { "false", "登录已失效，请重新登录" }, MyFunction.BatchWitness(server.address(), "x", "S-0002"));
	}

	/** Answers the scanner with the code; returns the toast it brings (null: the code was listed). */
	private String scan(SupervisionCodeActivity codes, String code) {
		// Rows are counted before the scan so the wait can end on either outcome: a toast, or a
		// count above this value (for example 1 becoming 2).
		ListView list = (ListView) codes.findViewById(R.id.codelist);
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		codes.findViewById(R.id.bt_scancode).performClick();
		// The scanner is never run. The test takes its intent, stores the code in `app`, and
		// delivers an OK result with null data.
		Intent scanner = shadowOf(codes).getNextStartedActivityForResult().intent;
		app.setSuperviseCode(code);
		// Reset before delivering the result, so a toast from an earlier scan cannot end the wait.
		ShadowToast.reset();
		shadowOf(codes).receiveResult(scanner, Activity.RESULT_OK, null);
		// `&&` binds tighter than `||`, so the row count is read only when the adapter exists.
		waitFor(() -> ShadowToast.getLatestToast() != null || list.getAdapter() != null && list.getAdapter().getCount() > rows);
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	private InputStream get(String call) throws Exception {
		// Builds the same GET path the app calls, so a reply can be parsed without any screen.
		return new URL(server.address() + "/Service/MobileDeviceWebSvr.asmx/" + call).openStream();
	}

	/**
	 * Depth-first search of the tree for a `TextView` whose whole text equals `text`. The loop
	 * condition checks for `ViewGroup` first, so leaf views are never cast.
	 */
	private static boolean textShown(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			if (textShown(((android.view.ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
