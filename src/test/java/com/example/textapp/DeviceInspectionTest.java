/*
 * Checks device inspection against the test server as user zhang. A device code scanned from the
 * menu opens DetectionListActivity, whose rows show each position's name, photo count and upload
 * count. Photos taken for a position in DetectionPhotoListActivity are uploaded under the
 * position's guid. Submit appears once a position has an uploaded photo and shows the server's
 * answer. Menu and scan steps come from ManageActivityTest; open builds the list and waits for
 * rows, and run executes a thread's job so that handler stores its answer in reply.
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

import com.example.classes.AttachmentInfo;
import com.example.classes.GvPictureAdapter;
import com.example.classes.SecurityDevicePosition;
import com.example.classes.Uploader;
import com.example.database.DataBase;
import com.example.myThread.GetDevicePositionsThread;
import com.example.myThread.ModifyDeviceStateThread;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Tasks;

/** Device inspection: a scanned device's positions with counts, photos per position, submit. */
@Config(qualifiers = "w400dp-h1400dp")
public class DeviceInspectionTest extends AppTest {
	/**
	 * Last message a worker thread sent to handler(); run clears it before each job.
	 */
	private Message reply;

	@Before
	public void devices() {
		photoDevices();
	}

	/** Positions: the menu's scan opens the device's positions; local photos count as taken only, Submit stays hidden. */
	@Test
	public void scannedDeviceListsPositionsWithCounts() {
		ManageActivity menu = ManageActivityTest.menu(login("zhang", "123456"));
		// An unknown device code opens nothing and only shows a toast.
		assertNull(ManageActivityTest.scan(menu, R.id.bt_device, "SB-XX-9999"));
		assertEquals("设备编号不存在", ShadowToast.getTextOfLatestToast());

		// A photo stored locally for the second position, never uploaded, raises only that row's
		// taken count, giving 标准节连接螺栓|1|0.
		ImageInfo local = new ImageInfo();
		local.setGuid("L1");
		local.setDataGuid("DP-TC-0001-2");
		ImageInfoManager.insert(new DataBase(app), local);
		DetectionListActivity a = open(ManageActivityTest.scan(menu, R.id.bt_device, "SB-TC-0001")).get();
		ListView list = a.findViewById(R.id.detectionlist);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("基础及地脚螺栓|0|0", row(list, 0));
		assertEquals("标准节连接螺栓|1|0", row(list, 1));
		// No position has an uploaded photo yet, so Submit is invisible rather than gone.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bt_detectionlist_submit).getVisibility());
	}

	/** Photos: camera (GPS fix) → stored, uploaded with the position's guid; back on the list the counts are new. */
	@Test
	public void positionPhotoIsUploadedAndCounted() throws Exception {
		ActivityController<DetectionListActivity> c = open(ManageActivityTest.scan(
				ManageActivityTest.menu(login("zhang", "123456")), R.id.bt_device, "SB-TC-0001"));
		final ListView list = c.get().findViewById(R.id.detectionlist);
		// A row's take-picture button opens the photo screen with that row's position as a
		// serializable extra.
		list.getChildAt(0).findViewById(R.id.bt_takepictrue).performClick();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("DP-TC-0001-1", ((SecurityDevicePosition) next.getSerializableExtra("DevicePosition")).getGuid());
		final DetectionPhotoListActivity p = Robolectric.buildActivity(DetectionPhotoListActivity.class, next).setup().get();
		final GridView grid = p.findViewById(R.id.gv_detectionphoto);
		// The empty grid holds a single child, the camera tile.
		waitFor(() -> grid.getChildCount() == 1);
		fix();

		grid.getChildAt(0).findViewById(R.id.grid_icon).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// A mobile network is set only now, so sending the new photo first asks for confirmation
		// over mobile data.
		network(ConnectivityManager.TYPE_MOBILE);
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The upload is counted under the position guid and the device photo material type; the
		// grid then shows the photo plus the tile.
		waitFor(() -> Tasks.uploads(server, "DP-TC-0001-1", DetectionPhotoListActivity.DEVICEPHOTO) == 1);
		waitFor(() -> grid.getChildCount() == 2);
		ImageInfo stored = ((GvPictureAdapter) grid.getAdapter()).getInfo().getImages().get(0);
		// The stored photo carries the simulated latitude, 30.5.
		assertEquals(30.5, stored.getLatitude(), 1e-9);

		p.findViewById(R.id.btn_detectionphotoback).performClick();
		assertTrue(p.isFinishing());
		// After the list is paused and resumed, the first row is awaited until it reads one taken
		// and one uploaded.
		c.pause().resume();
		waitFor(() -> row(list, 0).endsWith("|1|1"));
		assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.tv_pictruetime2)).getText().toString().isEmpty());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.bt_detectionlist_submit).getVisibility());
	}

	/** Submit: shown once a position has an uploaded photo; the server's answer is shown, accepted closes the screen. */
	@Test
	public void submitShowsServerAnswer() throws Exception {
		ManageActivity menu = ManageActivityTest.menu(login("zhang", "123456"));
		// A photo is uploaded for the second position before the list opens, so Submit is visible
		// at once.
		upload("DP-SL-0002-2");
		DetectionListActivity a = open(ManageActivityTest.scan(menu, R.id.bt_device, "SB-SL-0002")).get();
		View submit = a.findViewById(R.id.bt_detectionlist_submit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		// An accepted submit closes the screen and shows the server's answer as a toast.
		waitFor(a::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		DetectionListActivity again = open(ManageActivityTest.scan(menu, R.id.bt_device, "SB-SL-0002")).get();
		// Earlier toasts are cleared so the wait below sees only the answer to this second submit.
		ShadowToast.reset();
		again.findViewById(R.id.bt_detectionlist_submit).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A second submit for the same device is refused: the answer is shown and the screen stays
		// open.
		assertEquals("该设备的检测已提交", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	/** Rules: the threads' failures: a refused token goes back, a server out of reach is reported. */
	@Test
	public void refusalsAndFailuresOfTheThreads() {
		// The server refuses bad-token; the thread reports the expired-login text and sets goBack.
		run(new GetDevicePositionsThread(server.address(), "bad-token", "D-TC-0001", handler(), new DataBase(app)));
		assertEquals("登录已失效，请重新登录", reply.getData().getString("result"));
		assertTrue(reply.getData().getBoolean("goBack"));
		// Port 1 on loopback has no listener, so the connection fails; the result starts with the
		// connect-failure text and goBack stays false.
		run(new ModifyDeviceStateThread("http://127.0.0.1:1", "t", "D-TC-0001", handler()));
		assertTrue(reply.getData().getString("result").startsWith("连接服务器失败！"));
		assertFalse(reply.getData().getBoolean("goBack"));
	}

	private ActivityController<DetectionListActivity> open(Intent intent) {
		final ActivityController<DetectionListActivity> c = Robolectric.buildActivity(DetectionListActivity.class,
				intent).setup();
		// Waits until the positions thread has answered and rows exist, at most waitFor's 10
		// seconds.
		waitFor(() -> ((ListView) c.get().findViewById(R.id.detectionlist)).getChildCount() > 0);
		return c;
	}

	/** A row as "name|taken|uploaded". */
	private static String row(ListView list, int i) {
		View row = list.getChildAt(i);
		// A position without photos reads, for example, 基础及地脚螺栓|0|0.
		return text(row, R.id.tv_locationname2) + "|" + text(row, R.id.tv_pictruecount2) + "|"
				+ text(row, R.id.tv_uploadcount2);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A photo received by the picture service for the position, sent as the app's Uploader sends it. */
	private void upload(String positionGuid) throws Exception {
		File f = File.createTempFile("position", ".jpg");
		jpeg(f);
		AttachmentInfo info = new AttachmentInfo();
		info.setSampleGuid(positionGuid);
		info.setFileName(f.getPath());
		info.setMaterialType(DetectionPhotoListActivity.DEVICEPHOTO);
		// The count taken before the upload makes the check hold whatever uploads the server
		// already has for this guid.
		int before = Tasks.uploads(server, positionGuid);
		// upload runs on the test thread, so the server's count can be checked right after it
		// returns.
		new Uploader(app.getLoginUser().getCode(), server.address(), app.getLoginUser(), false).upload(info);
		assertEquals(before + 1, Tasks.uploads(server, positionGuid));
	}

	private Handler handler() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, since the original is recycled once handleMessage returns.
				reply = Message.obtain(msg);
			}
		};
	}

	/** Runs a worker thread's job and delivers its reply. */
	private void run(Runnable job) {
		reply = null;
		// The job runs on the test thread; idle then delivers the message it posted to the main
		// looper.
		job.run();
		idle();
	}
}
