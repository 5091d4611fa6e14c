/*
 * Drives the witness's screens under Robolectric against the stub server. It covers the two
 * witness tabs, the sample form opened from a pending row, supervise-code binding by QR scan and
 * by NFC tag, witness photos that are taken, resent and sent in a batch, and screens torn down
 * before their replies arrive. Most tests open WitnessTabActivity for PRJ-01-1, pick a pending row
 * through fragment, row and click, and open the resulting form with form. Server effects are
 * checked in server.store and uploads through Tasks. Dialogs are answered through clickDialog,
 * which idles the looper so their handlers run.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.database.DataBase;
import com.example.qr_codescan.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Map;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;
import stubserver.Tasks;

/** The witness's jobs through the real screens: witness tabs, supervise codes by QR and IC card, witness photos. */
public class WitnessJobsTest extends AppTest {

	@Test
	public void tabsOpenPendingSampleFormAndWitnessedSampleDetails() {
		login("li", "654321");
		server.store.samples.get("S-0005").number = "0005"; // a number without a dash adds nothing
		server.store.samples.get("S-0009").number = "0006";
		WitnessTabActivity tab = witnessTab(app, "PRJ-01-1");
		ListFragment pending = fragment(tab, 0);
		waitFor(() -> pending.getListAdapter() != null);
		// Four samples wait for witnessing in this project.
		assertEquals(4, pending.getListAdapter().getCount());
		assertEquals("钢筋原材", row(pending, 0).get("SampleName"));
		assertEquals("绑定监管码", row(pending, 3).get("State"));
		// Row 3 is the sample waiting for a code, so 绑定监管码 is the only enabled action button on
		// its form.
		WDynamicActivity form = form(click(tab, pending, 3));
		View root = form.getWindow().getDecorView();
		assertEquals("三层梁板", ((TextView) root.findViewWithTag("工程部位")).getText().toString());
		assertEquals("混凝土试块", ((TextView) form.findViewById(R.id.tabtitle)).getText().toString());
		assertTrue(button(root, "绑定监管码").isEnabled());
		assertFalse(button(root, "拍照").isEnabled());
		assertFalse(button(root, "见证完成").isEnabled());

		// The second page lists the samples already witnessed.
		ListFragment witnessed = fragment(tab, 1);
		waitFor(() -> witnessed.getListAdapter() != null);
		assertEquals(2, witnessed.getListAdapter().getCount());
		assertEquals("混凝土试块", row(witnessed, 0).get("SampleName"));
		ListView lv = witnessed.getListView();
		// Tapping row 1 starts the details screen for S-0004 with a plain start, not for a result.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent details = shadowOf(tab).getNextStartedActivity();
		assertEquals("S-0004", details.getStringExtra("sampleId"));
		ViewSampleActivity view = Robolectric.buildActivity(ViewSampleActivity.class, details).setup().get();
		LinearLayout rows = (LinearLayout) view.findViewById(R.id.viewsampleinfo);
		waitFor(() -> rows.getChildCount() > 0);
		// The title appends the sample's dashed number in parentheses.
		assertEquals("混凝土试块(0002-004)", ((TextView) view.findViewById(R.id.viewsampletitle)).getText().toString());
		// Each detail row joins its label and value with a full-width colon.
		assertEquals("工程部位：二层梁板", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("是否抗渗：是", ((TextView) rows.getChildAt(8)).getText().toString());
	}

	@Test
	public void qrCodeScannedFromCameraIsValidatedAndBound() {
		login("li", "654321");
		SupervisionCodeActivity codes = Robolectric.buildActivity(SupervisionCodeActivity.class,
				codeIntent("S-0001", 3, "扫描二维码", SupervisionCodeActivity.class)).setup().get();
		// The scan button starts the capture screen for a result.
		codes.findViewById(R.id.bt_scancode).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(codes).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
		// The surface callback is invoked by hand so the capture screen opens its camera and
		// starts previewing.
		capture.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An all-zero NV21 frame of the preview size decodes to nothing, so the screen stays open.
		// The frame holds width times height luminance bytes plus half that again for chroma.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		// A frame carrying the QR code is decoded, and the screen finishes with RESULT_OK.
		shadowOf(camera).invokePreviewCallback(qrFrame("JG-0101-0001", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// The scan result reaches the code screen with no data intent.
		shadowOf(codes).receiveResult(scan.intent, Activity.RESULT_OK, null);
		bind(codes, "JG-0101-0001");
		assertEquals("S-0001", server.store.codes.get("JG-0101-0001").sampleGuid);
		// Binding records the sample on the code and moves the sample to state 2.
		assertEquals("2", server.store.samples.get("S-0001").state);
		// The negative button leaves for the witness tabs and returns RESULT_OK to the form.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(WitnessTabActivity.class.getName(), shadowOf(codes).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(codes).getResultCode());
	}

	@Test
	public void icCardCodeIsReadFromTagAndBound() {
		login("li", "654321");
		// NFC must be reported both as present hardware and as a system feature before the screen
		// is built.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<SupervisionICCodeActivity> ic = Robolectric.buildActivity(SupervisionICCodeActivity.class,
				codeIntent("S-0005", 0, "读取IC卡", SupervisionICCodeActivity.class));
		SupervisionICCodeActivity codes = ic.setup().get();
		// The resumed screen has registered itself for foreground dispatch.
		assertEquals(codes, shadowOf(NfcAdapter.getDefaultAdapter(codes)).getEnabledActivity());
		assertEquals(View.GONE, codes.findViewById(R.id.bt_scancode).getVisibility());
		// The tag's id bytes become the code as uppercase hex, so 04 A2 3B FF gives 04A23BFF.
		ic.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID,
				new byte[] { 0x04, (byte) 0xA2, 0x3B, (byte) 0xFF }));
		waitFor(() -> ((ListView) codes.findViewById(R.id.codelist)).getAdapter() != null);
		// A second tag is refused once the sample has the codes it needs, which here is the one
		// already listed.
		ic.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x04, 0x01 }));
		assertEquals("监管码数量已够，请绑定监管码", ShadowToast.getTextOfLatestToast());
		bind(codes, "04A23BFF");
		Store.Sample sample = server.store.samples.get("S-0005");
		assertEquals("[04A23BFF]", sample.codes.toString());
		assertEquals("2", sample.state);
	}

	@Test
	public void photoIsTakenWithGpsUploadedAndSampleWitnessed() throws Exception {
		login("li", "654321");
		photoDevices();
		WitnessTabActivity tab = witnessTab(app, "PRJ-01-1");
		ListFragment pending = fragment(tab, 0);
		waitFor(() -> pending.getListAdapter() != null);
		// Row 1 of the pending page is S-0003.
		assertEquals("S-0003", row(pending, 1).get("SampleId"));
		WDynamicActivity form = form(click(tab, pending, 1));
		// Without a location fix the photo button only shows a toast.
		button(form.getWindow().getDecorView(), "拍照").performClick();
		assertEquals("获取定位数据失败，不能拍照！", ShadowToast.getTextOfLatestToast());
		fix();
		button(form.getWindow().getDecorView(), "拍照").performClick();
		// The form starts PictureActivity with a plain start, and the test builds that screen from
		// the started intent.
		PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class,
				shadowOf(form).getNextStartedActivity()).setup().get();
		waitFor(() -> ((GridView) pictures.findViewById(R.id.grid_view)).getAdapter() != null);

		pictures.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(pictures).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera returns a non-null but empty data intent.
		shadowOf(pictures).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// The upload moves S-0003 to state 2, and the test waits because this happens after the
		// result is delivered.
		waitFor(() -> "2".equals(server.store.samples.get("S-0003").state));
		assertEquals(1, Tasks.uploads(server, "S-0003"));
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		// The local row keeps the fix's latitude.
		Cursor c = db.rawQuery("select Latitude from ImageInfo where MaterialGuiD = ?", new String[] { "S-0003" });
		assertTrue(c.moveToFirst());
		assertEquals(30.5, c.getDouble(0), 0);
		c.close();
		db.close();
		assertEquals("已发送照片，请选择操作：", message());
		clickDialog(AlertDialog.BUTTON_POSITIVE); // 完成见证
		waitFor(() -> pictures.isFinishing());
		// Completing the witness sets state 4 and records the logged-in account as the witness.
		assertEquals("4", server.store.samples.get("S-0003").state);
		assertEquals("li", server.store.samples.get("S-0003").witness);
	}

	/** A capture whose file can't be read adds nothing; one kept on mobile data is sent later as its one row. */
	@Test
	public void photoKeptOnMobileDataIsSentLaterAsOneRow() throws Exception {
		login("li", "654321");
		photoDevices();
		PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class,
				new Intent(app, PictureActivity.class).putExtra("MaterialID", "S-0003")).setup().get();
		GridView grid = (GridView) pictures.findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter() != null);
		fix();
		pictures.findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(pictures).getNextStartedActivityForResult().intent;
		// With invalid image data refused, the capture whose file was never written yields no
		// bitmap, so nothing is added.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(pictures).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(0, grid.getAdapter().getCount());
		// On mobile data the screen asks before sending.
		network(ConnectivityManager.TYPE_MOBILE);
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(pictures).receiveResult(camera, Activity.RESULT_OK, new Intent());
		clickDialog(AlertDialog.BUTTON_NEGATIVE); // 取消: kept unsent
		network(ConnectivityManager.TYPE_WIFI);
		// After switching to Wi-Fi, the kept photo is selected and sent by hand.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		pictures.findViewById(R.id.btsend).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> message().startsWith("已发送照片"));
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		Cursor c = db.rawQuery("select IsSend from ImageInfo where MaterialGuiD = ?", new String[] { "S-0003" });
		// There is still one row for the sample, now sent, so the later send updated the kept row
		// rather than adding another.
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void historySendsSelectedPhotosBatchWitnessesAndDeletes() throws Exception {
		login("li", "654321");
		photoDevices();
		SQLiteDatabase db = new DataBase(app).getWritableDatabase();
		String[] samples = { "S-0002", "S-0007" };
		for (String s : samples) {
			// Each file is a real JPEG under external storage, named after its sample.
			String path = Environment.getExternalStorageDirectory() + "/Material/M_" + s + ".jpg";
			jpeg(new File(path));
			// Rows are inserted unsent so the history screen has two photos to offer.
			db.execSQL("insert into ImageInfo(Guid,TakePerson,MaterialGuiD,Work,ImagePath,IsSend,Latitude,Longitude,TakeTime,Sequence)"
					+ " values(?,'li',?,?,?,0,'31.23','121.47','2026-12-16 09:00:00',1)", new Object[] { "I-" + s, s, s, path });
		}
		db.close();
		PictureActivity history = Robolectric.buildActivity(PictureActivity.class,
				new Intent(app, PictureActivity.class).putExtra("IsOnlySend", true)).setup().get();
		GridView grid = (GridView) history.findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, history.findViewById(R.id.btnCamera).getVisibility());

		// Sending asks for confirmation first. On success, a second dialog offers batch
		// witnessing.
		history.findViewById(R.id.btsend).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE); // 确定要发送选中的图片吗？
		waitFor(() -> message().startsWith("图片发送成功"));
		clickDialog(AlertDialog.BUTTON_POSITIVE); // 批量见证
		waitFor(() -> "批量见证成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Each sample got exactly one upload and reached state 4.
		for (String s : samples) {
			assertEquals(1, Tasks.uploads(server, s));
			assertEquals("4", server.store.samples.get(s).state);
		}

		// After the first photo is selected, delete asks to confirm, removes its file and shrinks
		// the grid to one.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		history.findViewById(R.id.btdelete).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("删除完成！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/Material/M_S-0002.jpg").exists());
	}

	@Test
	public void screensRecreatedOrLeftBeforeTheReplyStayUsable() throws Exception {
		login("li", "654321");
		Intent intent = new Intent(app, WitnessTabActivity.class).putExtra("projectId", "PRJ-01-1");
		ActivityController<WitnessTabActivity> tab = Robolectric.buildActivity(WitnessTabActivity.class, intent).setup();
		tab.recreate(); // e.g. a rotation: the refresh button reloads the restored tab
		ListFragment pending = fragment(tab.get(), 0);
		waitFor(() -> pending.getListAdapter() != null);
		Object before = pending.getListAdapter();
		// The refresh button sits in the action bar's custom view. A new adapter instance shows
		// that it reloaded the restored page.
		tab.get().getActionBar().getCustomView().findViewById(R.id.btnListRefresh).performClick();
		waitFor(() -> pending.getListAdapter() != before);

		// the user leaves the screens while their lists are still loading, and the login has expired meanwhile
		ActivityController<WitnessTabActivity> left = Robolectric.buildActivity(WitnessTabActivity.class, intent);
		// A bare FragmentActivity hosts WitnessSampleFragment, so that fragment's own load can be
		// torn down the same way.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
		WitnessSampleFragment delivery = new WitnessSampleFragment();
		WFragment1 f1;
		WFragment2 f2;
		// The screens are built, loaded and destroyed, and the tokens cleared, all inside one
		// block synchronized on the store, finishing before the test lets go of it.
		synchronized (server.store) {
			left.setup();
			f1 = (WFragment1) fragment(left.get(), 0);
			f2 = (WFragment2) fragment(left.get(), 1);
			host.setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, delivery).commit();
			idle();
			left.pause().stop().destroy();
			host.pause().stop().destroy();
			server.store.tokens.clear();
		}
		// Polls every 20 ms for up to 10 seconds, until all three fragments have message 0 queued
		// on their handlers. This means each late reply arrived after its screen was gone.
		for (long end = System.currentTimeMillis() + 10000; !(f1.handler.hasMessages(0) && f2.handler.hasMessages(0)
				&& delivery.handler.hasMessages(0)); Thread.sleep(20)) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
		}
		// Running the queued messages on destroyed screens with an expired login must not throw.
		idle();
	}

	// ---- helpers ----

	static String message() {
		// The message of the most recently shown dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The witness screen of the project as the project list opens it. */
	static WitnessTabActivity witnessTab(Context app, String projectId) {
		Intent intent = new Intent(app, WitnessTabActivity.class);
		intent.putExtra("projectName", "城南安置房工程一标段");
		intent.putExtra("projectId", projectId);
		return Robolectric.buildActivity(WitnessTabActivity.class, intent).setup().get();
	}

	static ListFragment fragment(WitnessTabActivity tab, int position) {
		// Idling first lets the pager attach its page fragments before they are looked up.
		idle();
		return (ListFragment) tab.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager_witness + ":" + position);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListFragment f, int position) {
		// Each row is a map from column name to value.
		return (Map<String, Object>) f.getListAdapter().getItem(position);
	}

	/** Taps the row of the pending tab; returns the form intent it starts. */
	static Intent click(WitnessTabActivity tab, ListFragment f, int position) {
		ListView lv = f.getListView();
		// The row click starts the form for a result, and the form's formId must equal the row's
		// Type.
		lv.performItemClick(lv.getChildAt(position), position, position);
		Intent intent = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(row(f, position).get("Type"), intent.getStringExtra("formId"));
		return intent;
	}

	static WDynamicActivity form(Intent intent) {
		WDynamicActivity form = Robolectric.buildActivity(WDynamicActivity.class, intent).setup().get();
		// The form's buttons appear only after it has loaded, so the wait is on 见证完成 being
		// present.
		waitFor(() -> button(form.getWindow().getDecorView(), "见证完成") != null);
		return form;
	}

	/** Opens the pending sample at the row, taps 绑定监管码 and chooses the way; returns the code screen's intent. */
	Intent codeIntent(String sampleGuid, int row, String way, Class<?> screen) {
		WitnessTabActivity tab = witnessTab(app, "PRJ-01-1");
		ListFragment pending = fragment(tab, 0);
		waitFor(() -> pending.getListAdapter() != null);
		assertEquals(sampleGuid, row(pending, row).get("SampleId"));
		WDynamicActivity form = form(click(tab, pending, row));
		button(form.getWindow().getDecorView(), "绑定监管码").performClick();
		AlertDialog ways = ShadowAlertDialog.getLatestAlertDialog();
		// Walks the chooser's items and clicks the one whose text equals way. If none matches,
		// nothing is clicked and the intent lookup below finds nothing.
		for (int i = 0; i < ways.getListView().getAdapter().getCount(); i++) {
			if (way.equals(ways.getListView().getAdapter().getItem(i))) {
				shadowOf(ways).clickOnItem(i);
			}
		}
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(sampleGuid, intent.getStringExtra("MaterialID"));
		return intent;
	}

	/** Waits for the code to be validated and listed, then binds the list. */
	static void bind(Activity codes, String code) {
		ListView list = (ListView) codes.findViewById(R.id.codelist);
		// Waits until exactly one validated code is listed, then checks that it is the expected
		// one.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(code, ((Map<?, ?>) list.getAdapter().getItem(0)).get("code"));
		Button bind = (Button) codes.findViewById(R.id.bt_scancode);
		assertEquals("绑定监管码", bind.getText().toString());
		assertEquals(View.VISIBLE, bind.getVisibility());
		bind.performClick();
		// The positive button confirms binding, and the wait ends when a showing dialog reports
		// 监管码绑定成功.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("监管码绑定成功"));
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs the button's handler before the caller continues.
		idle();
	}

	/**
	 * Depth-first search for the first Button whose text equals the given text exactly, or null if
	 * there is none.
	 */
	static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((TextView) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** An NV21 preview frame whose luminance plane shows the text as a QR code. */
	static byte[] qrFrame(String text, int width, int height) {
		try {
			// The QR code is encoded as a square as wide as the frame's shorter side.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
			// NV21 holds width times height luminance bytes followed by half as many chroma bytes,
			// which are left at zero here.
			byte[] frame = new byte[width * height * 3 / 2];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Dark modules become luminance 0, and everything else, including the area
					// past the square, becomes 255.
					frame[y * width + x] = (byte) (x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : 255);
				}
			}
			return frame;
		} catch (Exception e) {
			// Checked encoding errors are rethrown unchecked so the helper can be called inside
			// expressions.
			throw new RuntimeException(e);
		}
	}
}
