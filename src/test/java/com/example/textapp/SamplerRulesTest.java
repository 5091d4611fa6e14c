/*
 * Exercises the sampler's new-sample form and sample-list screens under Robolectric, checking
 * cascading options, required-field messages, list labels and empty-list text against the stub
 * server reached through AppTest. Each test logs in first, then builds its screens from intents.
 * form opens DynamicActivity for project PRJ-01-1 and returns its decor view, so inputs can be
 * found by tag. Changes to a control go through select or drop, which idle the main looper so the
 * screen's listeners have run before anything is asserted. List tests wait until the fragment's
 * adapter is set, because the rows arrive from the server later.
 */
package com.example.textapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.customControls.DropEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The rules the sampler's jobs rest on: cascades, required fields, list labels, witnessing on the server. */
public class SamplerRulesTest extends AppTest {

	@Test
	public void cascadesRefillChildrenAndFallBackToDefaultOptions() {
		login("zhang", "123456");
		View f = form("混凝土试块");
		Spinner parent = (Spinner) f.findViewWithTag("养护方式!@#0");
		Spinner child = (Spinner) f.findViewWithTag("养护龄期!@#1");
		// Before any choice the child already holds the options for the parent's first entry.
		assertArrayEquals(new String[] { "28天", "56天" }, items(child.getAdapter()));
		// Choosing position 1 replaces the child's whole list rather than appending to it.
		select(parent, 1);
		assertArrayEquals(new String[] { "600度日" }, items(child.getAdapter()));
		select(parent, 2); // 自然养护 has no options of its own: the Default ones
		assertArrayEquals(new String[] { "按设计要求" }, items(child.getAdapter()));

		View g = form("钢筋原材");
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
				((EditText) g.findViewWithTag("直径(mm)")).getInputType());
		DropEditText maker = (DropEditText) g.findViewWithTag("生产厂家!@#0");
		DropEditText grade = (DropEditText) g.findViewWithTag("牌号!@#1");
		EditText standard = (EditText) g.findViewWithTag("执行标准");
		assertArrayEquals(new String[] { "HPB300" }, items(drop(grade)));
		drop(maker);
		// Robolectric draws no popup, so the test reads the popup's private item-click listener
		// and calls it with position 1, which acts as a tap on the list's second row.
		ReflectionHelpers.<AdapterView.OnItemClickListener>getField(ShadowListPopupWindow.getLatestListPopupWindow(),
				"mItemClickListener").onItemClick(null, null, 1, 1); // the popup list's 马钢 tapped
		assertEquals("马钢", maker.getText());
		// Picking a maker refills the grade options and also writes the 执行标准 box.
		assertArrayEquals(new String[] { "HRB500" }, items(drop(grade)));
		assertEquals("GB/T1499.1", standard.getText().toString());
	}

	@Test
	public void dateTimeBoxStartsFromItsTextAndWritesThePickedDateTime() {
		login("zhang", "123456");
		EditText box = (EditText) form("钢筋原材").findViewWithTag("取样时间");
		// The picker starts from this text, so the day it shows is 1.
		box.setText("2026-12-01 08:30");
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker picker = (DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class);
		assertEquals(1, picker.getDayOfMonth());
		// DatePicker months count from zero, so 11 is December. After OK only the date part is
		// replaced, and the box keeps its 08:30.
		picker.updateDate(2026, 11, 3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler must run before the box text is read.
		idle();
		assertEquals("2026-12-03 08:30", box.getText().toString());
	}

	@Test
	public void requiredFieldsFollowSplitcharRules() {
		login("zhang", "123456");
		View f = form("混凝土试块");
		((EditText) f.findViewWithTag("工程部位")).setText("六层");
		// "Spinner|委托类型|自检|NotRequired": required while 委托类型 is 见证取样
		SamplerJobsTest.submit(f).performClick();
		assertEquals("见证人证书号不能为空！", ShadowToast.getTextOfLatestToast());
		// Once position 1 is chosen, the certificate-number check no longer fires, so the next
		// message names the date field instead.
		select((Spinner) f.findViewWithTag("委托类型"), 1);
		// DateTime is always required; 备注 (NotRequired) may stay empty
		SamplerJobsTest.submit(f).performClick();
		assertEquals("取样日期不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewWithTag("取样日期")).setText("2026-12-15");
		((EditText) f.findViewWithTag("监管码数量")).setText("0");
		SamplerJobsTest.submit(f).performClick();
		// A count of 0 passes the empty-field checks but is refused by its own rule that at least
		// one code is needed.
		assertEquals("监管码数量不能少于1个!", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewWithTag("监管码数量")).setText("2");
		// The store's size before submitting. A successful save adds exactly one sample, and
		// waitFor polls because the reply comes back after the click returns.
		int count = server.store.samples.size();
		SamplerJobsTest.submit(f).performClick();
		waitFor(() -> server.store.samples.size() == count + 1);
	}

	@Test
	public void sampleListShowsStateLabelsNumbersAndWork() {
		login("zhang", "123456");
		server.store.samples.get("S-0003").number = "0003"; // no dash: no number shown
		Intent intent = new Intent(app, SampleTabActivity.class);
		intent.putExtra("projectName", "城南安置房工程一标段");
		intent.putExtra("projectId", "PRJ-01-1");
		SampleTabActivity tab = Robolectric.buildActivity(SampleTabActivity.class, intent).setup().get();
		ListFragment list = SamplerJobsTest.fragment(tab, 1);
		waitFor(() -> list.getListAdapter() != null);
		String[] states = new String[6];
		for (int i = 0; i < 6; i++) {
			states[i] = (String) SamplerJobsTest.row(list, i).get("State");
		}
		// S-0009 (5), S-0005 (1), S-0004 (4), S-0003 (3), S-0002 (2), S-0001 (1)
		assertArrayEquals(new String[] { "已生成送检单", "绑定监管码", "见证完成", "拍照", "拍照或见证", "绑定监管码" }, states);
		// A dashed number is appended in parentheses. Row 3 is S-0003, whose dashless number
		// leaves the bare name.
		assertEquals("钢筋原材(0002-002)", SamplerJobsTest.row(list, 4).get("SampleName"));
		assertEquals("混凝土试块", SamplerJobsTest.row(list, 3).get("SampleName"));
		// The work label and its value come as two separate map entries.
		assertEquals("工程部位：", SamplerJobsTest.row(list, 4).get("WorkName"));
		assertEquals("基础底板", SamplerJobsTest.row(list, 4).get("Work"));

		// the screen left before the list arrives: the late answer is dropped
		ActivityController<SampleTabActivity> left = Robolectric.buildActivity(SampleTabActivity.class, intent);
		// The second screen is built, its list fragment created and the activity torn down, all
		// inside one block synchronized on the store. All of these steps finish before the test
		// lets go of the store.
		synchronized (server.store) {
			SamplerJobsTest.fragment(left.setup().get(), 1);
			left.pause().stop().destroy();
			idle();
		}
		// Spins for up to 5 seconds while the main looper has nothing queued, giving the late list
		// reply time to be posted. The idle after it runs that reply against the destroyed screen,
		// which must not throw.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;) {
			Thread.yield();
		}
		idle();
	}

	@Test
	public void emptySampleListsShowTheirNoDataText() {
		login("zhang", "123456");
		Intent intent = new Intent(app, SampleTabActivity.class);
		intent.putExtra("projectName", "滨江大道改造工程");
		intent.putExtra("projectId", "PRJ-02");
		ListFragment samples = SamplerJobsTest.fragment(Robolectric.buildActivity(SampleTabActivity.class, intent)
				.setup().get(), 1);
		waitFor(() -> samples.getListAdapter() != null);
		// The list for PRJ-02 comes back empty, so the list's empty view is shown.
		assertEquals(View.VISIBLE, samples.getView().findViewById(R.id.empty).getVisibility());

		// The same extras are reused, and only the target class changes.
		intent.setClass(app, WitnessTabActivity.class);
		WitnessTabActivity w = Robolectric.buildActivity(WitnessTabActivity.class, intent).setup().get();
		idle();
		for (int i = 0; i < 2; i++) {
			ListFragment f = (ListFragment) w.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager_witness + ":" + i);
			waitFor(() -> f.getListAdapter() != null);
			// The two witness pages use different empty-view ids, w_empty for page 0 and f2_empty
			// for page 1.
			View empty = f.getView().findViewById(i == 0 ? R.id.w_empty : R.id.f2_empty);
			assertEquals(View.VISIBLE, empty.getVisibility());
			assertEquals("没有数据", ((TextView) empty).getText().toString());
		}
	}

	// ---- helpers ----

	/** The new-sample form of PRJ-01-1 as Fragment1 opens it. */
	private View form(String formId) {
		Intent intent = new Intent(app, DynamicActivity.class);
		intent.putExtra("projectId", "PRJ-01-1");
		intent.putExtra("projectName", "城南安置房工程一标段");
		// An empty work name, as passed for a new sample.
		intent.putExtra("workName", "");
		intent.putExtra("formId", formId);
		return Robolectric.buildActivity(DynamicActivity.class, intent).setup().get().getWindow().getDecorView();
	}

	private static void select(Spinner sp, int position) {
		// The Spinner's selection listener runs through the main looper, so idling lets the
		// cascade refill the child before the caller reads it.
		sp.setSelection(position);
		idle();
	}

	/** Taps the box's drop button; returns the options of the list it pops up (Robolectric draws no popup). */
	private static Adapter drop(DropEditText d) {
		// Child 1 of the box is its drop button, and clicking it builds the popup list.
		d.getChildAt(1).performClick();
		// The popup's adapter is read from a private field, since no popup is shown to query.
		return ReflectionHelpers.getField(ShadowListPopupWindow.getLatestListPopupWindow(), "mAdapter");
	}

	private static String[] items(Adapter a) {
		// Each item's toString, in adapter order, for comparing with expected arrays.
		String[] s = new String[a.getCount()];
		for (int i = 0; i < s.length; i++) {
			s[i] = a.getItem(i).toString();
		}
		return s;
	}

	/**
	 * Depth-first search in child order. It returns the first view of the type, including the root
	 * itself, or null when none matches.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
