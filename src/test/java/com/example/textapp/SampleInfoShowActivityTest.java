/*
 * Covers the sample details screen opened after scanning a supervise code: it shows the rows
 * fetched from the server, closes on an unknown code, and receives a sample only once. scanned
 * goes through login, the menu and the scanner to get the intent the app really builds. parse
 * sends a reply through the same wrapping and ReadString decoding the app uses, so
 * CollectionSample can be checked on its own.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.classes.CollectionSample;
import com.example.classes.ElementInfoList;
import com.example.classes.ProjectSample;
import com.example.entitybase.DataPacket;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Reply;

/** Sample receipt: the details of a scanned sample from the server, then 收样. */
public class SampleInfoShowActivityTest extends AppTest {
	/**
	 * The seeded code whose receipt marks sample SAMPLE_GUID received, as the receipt test checks.
	 */
	static final String CODE = "JG-0101-0104";
	static final String SAMPLE_GUID = "S-0004";

	/** The intent the main menu opens the screen with after scanning the code. */
	private Intent scanned() {
		return ManageActivityTest.scan(ManageActivityTest.menu(login("zhang", "123456")), R.id.bt_receivesample, CODE);
	}

	private SampleInfoShowActivity open(Intent intent) {
		return Robolectric.buildActivity(SampleInfoShowActivity.class, intent).setup().get();
	}

	@Test
	public void detailsShowTheServersRows() {
		Intent intent = scanned();
		final SampleInfoShowActivity a;
		// The lock on the store is held across setup, pause and resume, so the fetches are
		// answered only afterwards, to a resumed screen.
		synchronized (server.store) { // both fetches answer after a pause and resume: no dialog may stay
			a = Robolectric.buildActivity(SampleInfoShowActivity.class, intent).setup().pause().resume().get();
		}
		final LinearLayout rows = (LinearLayout) a.findViewById(R.id.sampleInfo);
		// Rows appear only once the reply is handled, so the test waits for the first child.
		waitFor(() -> rows.getChildCount() > 0);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		assertEquals("混凝土试块", ((TextView) a.findViewById(R.id.sampleTitle)).getText().toString());
		// Each row is one TextView joining the title and the value with a full-width colon.
		assertEquals("工程部位：二层梁板", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("委托类型：见证取样", ((TextView) rows.getChildAt(1)).getText().toString());
	}

	@Test
	public void unknownCodeShowsTheMessageAndCloses() throws Exception {
		login("zhang", "123456");
		ProjectSample unknown = new ProjectSample();
		// A sample built from XML with a code the server does not know, passed as a Parcelable as
		// the menu passes it.
		unknown.Deserialize("<ProjectSample><Code>NO-SUCH-CODE</Code><MatCate>混凝土试块</MatCate></ProjectSample>");
		Intent intent = new Intent(app, SampleInfoShowActivity.class).putExtra(SampleInfoShowActivity.SUPERVISECODE, (Parcelable) unknown);
		final SampleInfoShowActivity a = open(intent);
		// The screen closes itself after showing the server's message.
		waitFor(() -> a.isFinishing());
		assertEquals("监管码不存在或未绑定样品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiptReceivesOnceThenRefuses() {
		Intent intent = scanned();
		// The same intent is opened twice: the first press receives, the second is refused, and
		// the sample stays received both times.
		for (String expected : new String[] { "收样成功", "该样品已收样，不能重复收样" }) {
			final SampleInfoShowActivity a = open(intent);
			final LinearLayout rows = (LinearLayout) a.findViewById(R.id.sampleInfo);
			waitFor(() -> rows.getChildCount() > 0);
			a.findViewById(R.id.bt_receive).performClick();
			waitFor(() -> a.isFinishing());
			assertEquals(expected, ShadowToast.getTextOfLatestToast());
			assertTrue(server.store.samples.get(SAMPLE_GUID).received);
		}
	}

	/** The server's reply as the app reads it: escaped inside <string>, decoded by ReadString, then parsed. */
	private static CollectionSample parse(String xml) throws Exception {
		CollectionSample sample = new CollectionSample();
		// Reply.asmx wraps the XML as the server does; ReadString removes that wrapping before
		// Deserialize parses it.
		sample.Deserialize(DataPacket.ReadString(new ByteArrayInputStream(Reply.asmx(xml).body)));
		return sample;
	}

	@Test
	public void collectionSampleParsing() throws Exception {
		CollectionSample full = parse("<CollectionSample><ProjectSample><Code>JZ-1</Code><MatCate>钢筋</MatCate></ProjectSample>"
				+ "<Elements><Element><Title>牌号</Title><Value>HRB400</Value></Element>"
				+ "<Element><Title>炉批号</Title><Value></Value></Element></Elements></CollectionSample>");
		assertEquals("JZ-1", full.getProjectSample().getCode());
		assertEquals("钢筋", full.getProjectSample().getMatCate());
		ElementInfoList list = full.getElementList();
		assertEquals(2, list.size());
		assertEquals("牌号", list.get(0).getTitle());
		assertEquals("HRB400", list.get(0).getValue());
		// An empty Value element gives an empty string, not null.
		assertEquals("", list.get(1).getValue());

		CollectionSample empty = parse("<CollectionSample><ProjectSample><Code>JZ-2</Code><MatCate>钢筋</MatCate></ProjectSample>"
				+ "<Elements></Elements></CollectionSample>");
		// An empty Elements block gives an empty list while the sample itself still parses.
		assertEquals(0, empty.getElementList().size());
		assertEquals("JZ-2", empty.getProjectSample().getCode());
	}
}
