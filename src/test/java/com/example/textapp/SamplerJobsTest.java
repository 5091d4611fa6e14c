/*
 * Exercises the sampler's screens against the stub server: the project list per user role,
 * creating a sample from a form, and editing, copying and deleting a sample through the sample
 * list's context menu. Helpers open the project list after login, find a form's 提交 button by
 * walking the view tree, fetch the sample tab's fragments by their pager tags, and drive the
 * context menu by long press and item text. Checks go both to the screens and to server.store.
 * last takes whatever the store's sample map iterates last, which the tests treat as the newest
 * sample.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The sampler's jobs through the real screens: project list, new sample, sample list edit/copy/delete. */
public class SamplerJobsTest extends AppTest {

	@Test
	public void projectListOpensSampleOrWitnessScreenByRoleAndRefusesOthers() {
		ProjectsListActivity a = projectList("zhang", "123456");
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.projectslist);
		// zhang sees two top-level projects; the flat positions used below count group rows and
		// child rows of the expanded list together.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("城南安置房工程", list.getExpandableListAdapter().getGroup(0));
		assertEquals("城南安置房工程二标段", list.getExpandableListAdapter().getChild(0, 1));
		assertEquals("滨江大道改造工程", list.getExpandableListAdapter().getChild(1, 0));
		// The send-pictures button is hidden for this user.
		assertEquals(View.GONE, a.findViewById(R.id.btn_sendImage).getVisibility());

		// Position 1 is the first group's first sub-project and position 2 its second; the role
		// there picks SampleTabActivity or WitnessTabActivity.
		Intent sample = clickRow(a, list, 1);
		assertEquals(SampleTabActivity.class.getName(), sample.getComponent().getClassName());
		assertEquals("PRJ-01-1", sample.getStringExtra("projectId"));
		Intent witness = clickRow(a, list, 2);
		assertEquals(WitnessTabActivity.class.getName(), witness.getComponent().getClassName());
		assertEquals("PRJ-01-2", witness.getStringExtra("projectId"));
		// the group button (two sub-projects) opens the group itself, where zhang has no role
		View group = list.getChildAt(0).findViewById(R.id.imgbt_next);
		assertEquals(View.VISIBLE, group.getVisibility());
		group.performClick();
		assertEquals("您不是此工程的试验员或者见证员！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void projectListOfWitnessShowsBadgesAndSendPicturesButton() {
		ProjectsListActivity a = projectList("li", "654321");
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.projectslist);
		// The adapter's own lists are read to check the unwitnessed counts behind the badges.
		ProjectsListActivity.MyExpandableListAdapter adap = (ProjectsListActivity.MyExpandableListAdapter) list
				.getExpandableListAdapter();
		assertEquals(1, adap.getGroupCount());
		assertEquals(6, adap.fList.get(0).getUnWitnessedSamplsCount());
		assertEquals(4, adap.cList.get(0).get(0).getUnWitnessedSamplsCount());
		// The next button of row 1 has a bitmap background, which the test takes as the drawn
		// badge.
		assertTrue(list.getChildAt(1).findViewById(R.id.imgbt_next).getBackground() instanceof BitmapDrawable);
		assertEquals(WitnessTabActivity.class.getName(), clickRow(a, list, 1).getComponent().getClassName());

		View send = a.findViewById(R.id.btn_sendImage);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		Intent pictures = shadowOf(a).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), pictures.getComponent().getClassName());
		// The pictures screen opens in send-only mode.
		assertTrue(pictures.getBooleanExtra("IsOnlySend", false));
	}

	@Test
	public void newSampleFromFormIsRefusedWhileRequiredEmptyThenSavedAndListed() {
		login("zhang", "123456");
		SampleTabActivity tab = sampleTab();
		ListFragment forms = fragment(tab, 0);
		assertEquals(2, forms.getListAdapter().getCount());
		ListView lv = forms.getListView();
		// The first form row opens the form screen with no MaterialID, as for a new sample.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent form = shadowOf(tab).getNextStartedActivity();
		assertEquals("混凝土试块", form.getStringExtra("formId"));
		assertFalse(form.hasExtra("MaterialID"));

		DynamicActivity d = Robolectric.buildActivity(DynamicActivity.class, form).setup().get();
		View root = d.getWindow().getDecorView();
		Button submit = submit(root);
		submit.performClick();
		// Submitting with the fields empty is refused with a toast naming 工程部位.
		assertEquals("工程部位不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) root.findViewWithTag("工程部位")).setText("五层梁板");
		((EditText) root.findViewWithTag("见证人证书号")).setText("JZ-0099");
		((EditText) root.findViewWithTag("取样日期")).setText("2026-12-15");
		submit.performClick();
		Intent[] next = new Intent[1];
		// Saving starts the next screen once the server accepts it; that intent is kept to rebuild
		// the sample tab.
		waitFor(() -> (next[0] = shadowOf(d).getNextStartedActivity()) != null);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Store.Sample saved = last();
		assertEquals("PRJ-01-1", saved.projectId);
		assertEquals("zhang", saved.sampler);
		assertTrue(saved.data, saved.data.contains("<工程部位>五层梁板</工程部位>"));

		SampleTabActivity again = Robolectric.buildActivity(SampleTabActivity.class, next[0]).setup().get();
		ListFragment samples = fragment(again, 1);
		waitFor(() -> samples.getListAdapter() != null);
		// Seven samples now, newest first: the new one tops the list with its generated name and
		// its work site.
		assertEquals(7, samples.getListAdapter().getCount());
		assertEquals("混凝土试块(0002-007)", row(samples, 0).get("SampleName"));
		assertEquals("五层梁板", row(samples, 0).get("Work"));
	}

	@Test
	public void sampleListEditsCopiesAndDeletesOwnSample() {
		login("zhang", "123456");
		SampleTabActivity tab = sampleTab();
		ListFragment samples = fragment(tab, 1);
		waitFor(() -> samples.getListAdapter() != null);
		int s1 = 5; // newest first: S-0009, S-0005, S-0004, S-0003, S-0002, S-0001
		assertEquals("S-0001", row(samples, s1).get("SampleId"));

		// edit: loaded from the server, changed, saved back
		DynamicActivity edit = openFromMenu(tab, samples, s1, "编辑");
		EditText part = (EditText) edit.getWindow().getDecorView().findViewWithTag("工程部位");
		assertEquals("三层梁板", part.getText().toString());
		part.setText("三层梁板B");
		submit(edit.getWindow().getDecorView()).performClick();
		waitFor(() -> shadowOf(edit).getNextStartedActivity() != null);
		assertTrue(server.store.samples.get("S-0001").data.contains("<工程部位>三层梁板B</工程部位>"));
		// Editing replaces the data in place, so the store still holds nine samples.
		assertEquals(9, server.store.samples.size());

		// copy: saved as a new sample with the same data
		DynamicActivity copy = openFromMenu(tab, samples, s1, "复制");
		submit(copy.getWindow().getDecorView()).performClick();
		waitFor(() -> shadowOf(copy).getNextStartedActivity() != null);
		assertEquals(10, server.store.samples.size());
		// The copy gets a new guid but the same data as the sample it came from.
		assertNotEquals("S-0001", last().guid);
		assertEquals(server.store.samples.get("S-0001").data, last().data);

		// delete: refused once the server no longer lets it go (codes bound meanwhile), then the row goes away
		server.store.samples.get("S-0001").state = "2";
		// State 2 makes the server refuse; setting it back to 1 lets the second delete through.
		choose(samples, s1, "删除");
		waitFor(() -> "删除数据失败！只能删除本人未绑定监管码的样品".equals(ShadowToast.getTextOfLatestToast()));
		server.store.samples.get("S-0001").state = "1";
		// The count is taken before deleting to check that exactly one row goes.
		int before = samples.getListAdapter().getCount();
		choose(samples, s1, "删除");
		waitFor(() -> "删除数据成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before - 1, samples.getListAdapter().getCount());
		assertFalse(server.store.samples.containsKey("S-0001"));
	}

	// ---- helpers ----

	private ProjectsListActivity projectList(String user, String password) {
		// Logs in, opens the menu, taps projects and builds the list screen from the started
		// intent; it waits until the adapter is set and rows are laid out, since callers read rows
		// by index.
		Activity menu = Robolectric.buildActivity(ManageActivity.class, login(user, password)).setup().get();
		menu.findViewById(R.id.bt_projects).performClick();
		ProjectsListActivity a = Robolectric
				.buildActivity(ProjectsListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.projectslist);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 0);
		return a;
	}

	/** Taps the row at the flat position of the expanded list, returns what it started. */
	private static Intent clickRow(Activity a, ExpandableListView list, int position) {
		// The flat position of the expanded list serves as both position and id.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The sample screen of PRJ-01-1 as the project list opens it. */
	private SampleTabActivity sampleTab() {
		// The extras match what the project list passes for PRJ-01-1.
		Intent intent = new Intent(app, SampleTabActivity.class);
		intent.putExtra("projectName", "城南安置房工程一标段");
		intent.putExtra("projectId", "PRJ-01-1");
		return Robolectric.buildActivity(SampleTabActivity.class, intent).setup().get();
	}

	static ListFragment fragment(SampleTabActivity tab, int position) {
		// Idling first lets the pager attach its fragments before they are looked up.
		idle();
		// The tag follows the android:switcher:<pager id>:<position> pattern that
		// FragmentPagerAdapter gives its fragments.
		return (ListFragment) tab.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager_sample + ":" + position);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListFragment f, int position) {
		// Each row is a map keyed by column name, such as SampleName, Work and SampleId.
		return (Map<String, Object>) f.getListAdapter().getItem(position);
	}

	private Store.Sample last() {
		Store.Sample x = null;
		for (Store.Sample s : server.store.samples.values()) {
			x = s;
		}
		return x;
	}

	static Button submit(View v) {
		// Depth-first search for the first Button whose text is 提交; returns null when there is
		// none.
		if (v instanceof Button && "提交".equals(((TextView) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = submit(((ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Long-presses the row, which opens the fragment's context menu as a dialog. */
	private static void longClick(ListFragment f, int position) {
		ListView lv = f.getListView();
		// Selecting first scrolls the row into view; the child index is then offset by the first
		// visible position, because ListView children are only the visible rows.
		lv.setSelection(position);
		idle();
		lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
		idle();
	}

	/** Long-presses the row and chooses the item of the context menu it opens. */
	private static void choose(ListFragment f, int position, String item) {
		longClick(f, position);
		// The context menu shows as an AlertDialog whose list items are matched by their text.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// A missing item fails the test instead of silently clicking nothing.
		throw new AssertionError("no menu item " + item);
	}

	/** Chooses the item of the row's context menu and opens the form it starts. */
	private static DynamicActivity openFromMenu(SampleTabActivity tab, ListFragment f, int position, String item) {
		choose(f, position, item);
		Intent intent = shadowOf(tab).getNextStartedActivity();
		DynamicActivity d = Robolectric.buildActivity(DynamicActivity.class, intent).setup().get();
		// Edit and copy load the sample first, so the form is usable only once its 工程部位 field
		// exists.
		waitFor(() -> d.getWindow().getDecorView().findViewWithTag("工程部位") != null);
		return d;
	}
}
