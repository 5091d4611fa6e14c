/*
 * Exercises witness sample delivery against the test server as user zhang: opening the pending
 * list from the menu, matching scanned codes, taking, uploading, deleting and resending photos,
 * and completing a sample. openList and openPhotos build a screen and wait for its list or grid to
 * load. scan answers the code scanner by putting the code in AppData and returning RESULT_OK.
 * takePhoto answers the camera by writing a JPEG where the camera intent asks. images and sent
 * read the grid's adapter, whose last entry is the camera tile. The rule tests call the list
 * parser, the list thread and the photo tables directly.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.classes.GvPictureAdapter;
import com.example.classes.StringResult;
import com.example.classes.WitnessSampleInfoList;
import com.example.database.DataBase;
import com.example.myThread.GetWitnessSampleListThread;
import com.example.proxy.ProxyService;
import com.example.qr_codescan.MipcaActivityCapture;
import com.example.qr_codescan.WitnessSampleActivityCapture;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Tasks;

/** Witness sample delivery: pending list and scan, the sample's photos, completion. */
@Config(qualifiers = "w400dp-h1400dp")
public class DeliveryTest extends AppTest {

	@Before
	public void devices() {
		// Each test here gets WiFi, an enabled GPS and the media provider before any photo screen
		// opens.
		photoDevices();
	}

	@Test
	public void pendingListAndScan() {
		ManageActivity menu = Robolectric.buildActivity(ManageActivity.class, login("zhang", "123456")).setup().get();
		menu.findViewById(R.id.bt_witnesssample).performClick();
		// The menu button starts the list screen; openList first checks that the intent names it.
		WitnessSampleActivityCapture c = openList(shadowOf(menu).getNextStartedActivity());
		ListView list = c.findViewById(android.R.id.list);
		// zhang has two pending samples; the first row's sample name fixes the order the list
		// shows them in.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("普通硅酸盐水泥P.O42.5", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ypmc)).getText().toString());

		scan(c, "JZ20240003"); // li's sample
		assertEquals("待见证送样列表中没有此样品：JZ20240003", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());
		// A listed code opens the photo screen with that sample's guid, not with the scanned code.
		scan(c, "JZ20240002");
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(WitnessTakePhotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("WS-0002", next.getStringExtra(WitnessTakePhotoActivity.SAMPLEGUID));
	}

	@Test
	public void photosTakenUploadedResentDeleted() throws Exception {
		login("zhang", "123456");
		final WitnessTakePhotoActivity a = openPhotos("WS-0001");
		// A location is simulated before the first photo. Taken over WiFi, the photo is sent at
		// once and counted both by sent and by the server under the sample and the witness
		// material type.
		fix();
		takePhoto(a);
		waitFor(() -> sent(a) == 1);
		assertEquals(1, Tasks.uploads(server, "WS-0001", WitnessTakePhotoActivity.JZSY));

		// With no network the next two photos are stored but not sent, so only the grid size is
		// awaited.
		network(-1);
		takePhoto(a);
		waitFor(() -> images(a).size() == 2);
		takePhoto(a);
		waitFor(() -> images(a).size() == 3);
		// Index 1 is the first unsent photo; deleting it must remove both the file and its owner
		// link.
		ImageInfo deleted = images(a).get(1);
		thumbnail(a, 1).performClick();
		a.findViewById(R.id.bt_delete).performClick();
		waitFor(() -> images(a).size() == 2);
		assertFalse(new File(deleted.getImagePath()).exists());
		assertNull(ImageInfoManager.selectOwnerGuid(new DataBase(app), deleted.getGuid()));

		// Back on WiFi, resending the remaining unsent photo, now at index 1, raises the sent
		// count to 2; the deleted photo never reaches the server.
		network(ConnectivityManager.TYPE_WIFI);
		thumbnail(a, 1).performClick();
		a.findViewById(R.id.bt_resend).performClick();
		waitFor(() -> sent(a) == 2);
		assertEquals(2, Tasks.uploads(server, "WS-0001"));
	}

	@Test
	public void completionNeedsASentPhotoThenLeavesTheList() throws Exception {
		login("zhang", "123456");
		final WitnessTakePhotoActivity a = openPhotos("WS-0001");
		// Completion without a sent photo is refused with a toast and no dialog.
		a.findViewById(R.id.bt_end).performClick();
		assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
		fix();
		takePhoto(a);
		waitFor(() -> sent(a) == 1);
		a.findViewById(R.id.bt_end).performClick();
		// The positive button of the confirmation sends the completion; the screen then finishes
		// and starts the list again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		WitnessSampleActivityCapture c = openList(shadowOf(a).getNextStartedActivity());
		ListView list = c.findViewById(android.R.id.list);
		// The completed sample has left the list, so one row remains, and the server answers
		// another completion of it with an already-delivered remark.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("热轧带肋钢筋HRB400", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ypmc)).getText().toString());
		assertEquals("该样品已送样", complete(app.getLoginUser().getCode(), "WS-0001"));
	}

	/** Rules: a scanned code matches a listed sample by its Code only. */
	@Test
	public void scannedCodeMatching() throws Exception {
		// Each sample carries a Code and a Guid; findByCode compares Code exactly, so neither the
		// guid nor a different letter case finds a sample.
		WitnessSampleInfoList list = new WitnessSampleInfoList();
		list.Deserialize("<WitnessSamples><WitnessSample><Code>A-1</Code><Guid>G1</Guid></WitnessSample>"
				+ "<WitnessSample><Code>B-2</Code><Guid>G2</Guid></WitnessSample></WitnessSamples>");
		assertEquals("G2", list.findByCode("B-2").getGuid());
		assertNull(list.findByCode("G2"));
		assertNull(list.findByCode("b-2"));
	}

	/** Rules: the list thread hands on the server's refusal of a bad token, going back. */
	@Test
	public void serverRefusals() throws Exception {
		// Message.obtain copies each message, because the original is recycled once handleMessage
		// returns.
		final List<Message> got = new ArrayList<Message>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(Message.obtain(m));
			}
		};
		// run is called on the test thread instead of start, so the reply is already queued when
		// idle drains the main looper.
		new GetWitnessSampleListThread(server.address(), "bad", 2, h).run();
		idle();
		assertEquals("登录已失效，请重新登录", got.get(0).getData().getString("result"));
		assertTrue(got.get(0).getData().getBoolean("goBack"));
	}

	/** Rules: the photo screen shows only the photos linked to its sample through the owner table. */
	@Test
	public void photosSelectedThroughOwnerLink() {
		login("zhang", "123456");
		DataBase db = new DataBase(app);
		link(db, "A", "WS-0001", WitnessTakePhotoActivity.JZSY);
		link(db, "B", "WS-0002", WitnessTakePhotoActivity.JZSY);
		link(db, "C", "WS-0001", "进场照片");
		WitnessTakePhotoActivity a = openPhotos("WS-0001");
		// Of the three linked photos only A has both this sample and the witness material type.
		assertEquals(1, images(a).size());
		assertEquals("A", images(a).get(0).getGuid());
	}

	private String complete(String token, String guid) throws Exception {
		// Sends the completion request directly with the given token and returns the remark of the
		// reply.
		return new StringResult(new ProxyService().JzSampleCompleted(server.address(), token, guid).getStream()).getRemark();
	}

	/**
	 * Stores a photo row plus its owner link to the sample; the image path points at no file, so
	 * the listing relies on the database rows alone.
	 */
	private static void link(DataBase db, String guid, String sample, String materialType) {
		ImageInfo i = new ImageInfo();
		i.setGuid(guid);
		i.setMaterialType(materialType);
		i.setImagePath("/nonexistent/" + guid + ".jpg");
		i.setDataGuid("张三");
		ImageInfoManager.insert(db, i);
		ImageInfoManager.insertImageInfoOwner(db, guid, sample);
	}

	private WitnessSampleActivityCapture openList(Intent intent) {
		assertEquals(WitnessSampleActivityCapture.class.getName(), intent.getComponent().getClassName());
		final WitnessSampleActivityCapture c = Robolectric.buildActivity(WitnessSampleActivityCapture.class, intent)
				.setup().get();
		// Waits, up to waitFor's 10 seconds, until the list has an adapter.
		waitFor(() -> ((ListView) c.findViewById(android.R.id.list)).getAdapter() != null);
		return c;
	}

	/** Scans as MipcaActivityCapture answers: the code in AppData, RESULT_OK. */
	private void scan(WitnessSampleActivityCapture c, String code) {
		c.findViewById(R.id.bt_scansample).performClick();
		Intent scanner = shadowOf(c).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
		// The code goes into AppData before the result is delivered, as the scanner would; the
		// result intent itself is null.
		app.setSuperviseCode(code);
		shadowOf(c).receiveResult(scanner, Activity.RESULT_OK, null);
		idle();
	}

	private WitnessTakePhotoActivity openPhotos(String sampleGuid) {
		Intent in = new Intent(app, WitnessTakePhotoActivity.class).putExtra(WitnessTakePhotoActivity.SAMPLEGUID, sampleGuid);
		final WitnessTakePhotoActivity a = Robolectric.buildActivity(WitnessTakePhotoActivity.class, in).setup().get();
		// The first child, at least the camera tile, marks the grid as loaded.
		waitFor(() -> ((GridView) a.findViewById(R.id.gv1)).getChildCount() > 0);
		return a;
	}

	/** Taps the camera tile and answers the camera: a JPEG written at EXTRA_OUTPUT, RESULT_OK. */
	private void takePhoto(WitnessTakePhotoActivity a) throws Exception {
		GridView gv = a.findViewById(R.id.gv1);
		// The camera tile is the grid's last child.
		thumbnail(a, gv.getChildCount() - 1).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG is written at the EXTRA_OUTPUT path before RESULT_OK is returned, as a camera
		// app would.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The stored photos (the grid without the camera tile). */
	private static List<ImageInfo> images(WitnessTakePhotoActivity a) {
		List<ImageInfo> images = new ArrayList<ImageInfo>(adapter(a).getInfo().getImages());
		// Drops the last entry, the camera tile: with three stored photos the adapter has four
		// entries and this list three.
		images.remove(images.size() - 1);
		return images;
	}

	private static int sent(WitnessTakePhotoActivity a) {
		// Number of photos already uploaded, as the adapter's info counts them.
		return adapter(a).getInfo().getSendCount();
	}

	private static GvPictureAdapter adapter(WitnessTakePhotoActivity a) {
		return (GvPictureAdapter) ((GridView) a.findViewById(R.id.gv1)).getAdapter();
	}

	private static View thumbnail(WitnessTakePhotoActivity a, int i) {
		return ((GridView) a.findViewById(R.id.gv1)).getChildAt(i).findViewById(R.id.grid_icon);
	}
}
