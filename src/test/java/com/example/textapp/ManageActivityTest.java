/*
 * Checks the main menu reached after login: three entries start their screens directly, while the
 * receive-sample and device entries start the scanner first and act on the scanned code. scan is
 * shared with SampleInfoShowActivityTest: it plays the scanner by putting the code into AppData
 * and returning RESULT_OK, then waits for either a started screen or a toast.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.classes.AppData;
import com.example.classes.Device;
import com.example.classes.ProjectSample;
import com.example.qr_codescan.MipcaActivityCapture;
import com.example.qr_codescan.WitnessSampleActivityCapture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main menu after login: each entry opens its screen; the two scan entries ask the server first. */
public class ManageActivityTest extends AppTest {
	/**
	 * Shares the seeded supervise code with the sample screen tests.
	 */
	static final String CODE = SampleInfoShowActivityTest.CODE;

	/** Clicks the entry, answers the scanner with the code and returns what the menu opens then (null: nothing). */
	static Intent scan(ManageActivity menu, int entry, String code) {
		final ShadowActivity shadow = shadowOf(menu);
		menu.findViewById(entry).performClick();
		Intent scanner = shadow.getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
		((AppData) menu.getApplication()).setSuperviseCode(code);
		// Resetting toasts lets the wait tell a new refusal from an older toast.
		ShadowToast.reset();
		shadow.receiveResult(scanner, Activity.RESULT_OK, null);
		final Intent[] next = new Intent[1];
		// Stops on a started screen or a toast; with only a toast next stays null, which is how an
		// unknown code shows up to callers.
		waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
		return next[0];
	}

	static ManageActivity menu(Intent intent) {
		return Robolectric.buildActivity(ManageActivity.class, intent).setup().get();
	}

	@Test
	public void eachEntryStartsItsScreen() {
		ManageActivity menu = menu(login("zhang", "123456"));
		ShadowActivity shadow = shadowOf(menu);
		// Entries and expected screen classes are paired by index.
		int[] entries = { R.id.bt_projects, R.id.bt_scenetask, R.id.bt_witnesssample };
		Class<?>[] screens = { ProjectsListActivity.class, SceneTaskListActivity.class, WitnessSampleActivityCapture.class };
		for (int i = 0; i < entries.length; i++) {
			menu.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}

		Intent details = scan(menu, R.id.bt_receivesample, CODE);
		assertEquals(SampleInfoShowActivity.class.getName(), details.getComponent().getClassName());
		ProjectSample sample = details.getParcelableExtra(SampleInfoShowActivity.SUPERVISECODE);
		assertEquals(CODE, sample.getCode());
		assertEquals("混凝土试块", sample.getMatCate());

		// An unknown code starts nothing and shows the server's message instead.
		assertNull(scan(menu, R.id.bt_receivesample, "NO-SUCH-CODE"));
		assertEquals("监管码不存在或未绑定样品", ShadowToast.getTextOfLatestToast());

		// A device code leads to the detection list carrying the device the server matched to it.
		Intent detection = scan(menu, R.id.bt_device, "SB-TC-0001");
		assertEquals(DetectionListActivity.class.getName(), detection.getComponent().getClassName());
		assertEquals("D-TC-0001", ((Device) detection.getSerializableExtra(DetectionListActivity.DEVICE)).getGuid());
	}
}
