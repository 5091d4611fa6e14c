/*
 * Tests the site-inspection tasks end to end: the task list with its counts, the photo screen's
 * four grids, camera capture, upload, delete, resend and task completion. It also checks the
 * ImageInfoManager and UtilTool rules these screens rely on. Photos are either inserted straight
 * into the local DataBase with image, or taken through takePhoto, which answers the camera intent
 * with a JPEG written where the screen asked. The helpers read each grid's GvPictureAdapter for
 * stored photos and sent counts. Tests wait on those counts because uploads finish after the click
 * returns. The tall-screen qualifier gives the list and grids room to lay out their children,
 * which getChildAt needs.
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
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.classes.GvPictureAdapter;
import com.example.classes.PersonTask;
import com.example.database.DataBase;
import com.example.mytools.UtilTool;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Tasks;

/** Site inspection tasks: task list, four photo groups, upload, resend, delete, completion. */
@Config(qualifiers = "w400dp-h1400dp")
public class SceneTaskTest extends AppTest {
	@Before
	public void devices() {
		photoDevices();
	}

	@Test
	public void taskListShowsCountsAndOpensPhotoScreen() {
		// login returns the intent used to open the menu screen.
		ManageActivity menu = Robolectric.buildActivity(ManageActivity.class, login("zhang", "123456")).setup().get();
		DataBase db = new DataBase(app);
		// An unsent local photo for task PT-0001, inserted before the list opens so the row can
		// count it.
		ImageInfoManager.insert(db, image("A", "PT-0001", SceneTaskTakePhotoActivity.BeforeDetect, 0, 0));
		menu.findViewById(R.id.bt_scenetask).performClick();
		ListView list = openList(shadowOf(menu).getNextStartedActivity()).findViewById(R.id.scenetasklist);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("城南安置房二期工程3号楼", text(row, R.id.tv_detectTaskprojectName));
		// The first count includes the unsent local photo, while the second stays 0. In
		// photoWithGpsIsStoredUploadedAndCounted both counts reach 2 once two photos are sent.
		assertEquals("1", text(row, R.id.tv_detectTaskPictureCount2));
		assertEquals("0", text(row, R.id.tv_detectTaskPhotoCount2));
		assertEquals("主体结构", text(row, R.id.tv_detectCategory2));

		row.findViewById(R.id.bt_detectTaskOperate).performClick();
		Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(SceneTaskTakePhotoActivity.class.getName(), next.getComponent().getClassName());
		// The task travels as a serialized PersonTask, whose person guid matches the owner given
		// to the inserted photo.
		assertEquals("PT-0001", ((PersonTask) next.getSerializableExtra(SceneTaskTakePhotoActivity.DetectTaskGuid)).getPersonGuid());
	}

	@Test
	public void photoWithGpsIsStoredUploadedAndCounted() throws Exception {
		login("zhang", "123456");
		final SceneTaskTakePhotoActivity a = openPhotos();
		// fix must come before the first tap. Without it the tile only shows a toast and starts no
		// camera, as noPhotoWithoutGpsFix checks.
		fix();
		takePhoto(a, R.id.gv2);
		waitFor(() -> sent(a, R.id.gv2) == 1);
		// Photos from the second grid are uploaded under the DetectIng material type.
		assertEquals(1, Tasks.uploads(server, "DT-0001", SceneTaskTakePhotoActivity.DetectIng));
		ImageInfo stored = images(a, R.id.gv2).get(0);
		assertEquals(30.5, stored.getLatitude(), 1e-9);
		// The stored path points at a real file, the JPEG that takePhoto wrote.
		assertTrue(new File(stored.getImagePath()).isFile());
		takePhoto(a, R.id.gv2);
		waitFor(() -> sent(a, R.id.gv2) == 2);

		// A freshly opened list reloads the counts, which are now 2 each.
		View row = ((ListView) openList().findViewById(R.id.scenetasklist)).getChildAt(0);
		assertEquals("2", text(row, R.id.tv_detectTaskPictureCount2));
		assertEquals("2", text(row, R.id.tv_detectTaskPhotoCount2));
	}

	@Test
	public void noPhotoWithoutGpsFix() {
		login("zhang", "123456");
		SceneTaskTakePhotoActivity a = openPhotos();
		tile(a, R.id.gv1).performClick();
		assertEquals("获取定位数据失败，不能拍照！", ShadowToast.getTextOfLatestToast());
		// No camera intent was started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void selectedUnsentPhotosAreDeletedOrResent() throws Exception {
		login("zhang", "123456");
		final SceneTaskTakePhotoActivity a = openPhotos();
		fix();
		// With no network the photos are kept but never uploaded, so both stay unsent.
		network(-1);
		takePhoto(a, R.id.gv1);
		waitFor(() -> images(a, R.id.gv1).size() == 1);
		takePhoto(a, R.id.gv1);
		waitFor(() -> images(a, R.id.gv1).size() == 2);
		assertEquals(0, sent(a, R.id.gv1));
		final File first = new File(images(a, R.id.gv1).get(0).getImagePath());

		// Tapping a thumbnail selects it for the delete and resend buttons.
		thumbnail(a, R.id.gv1, 0).performClick();
		a.findViewById(R.id.bt_delete).performClick();
		waitFor(() -> images(a, R.id.gv1).size() == 1);
		// Deleting removes the photo file as well as the grid entry.
		assertFalse(first.exists());

		network(ConnectivityManager.TYPE_MOBILE);
		thumbnail(a, R.id.gv1, 0).performClick();
		a.findViewById(R.id.bt_resend).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// On mobile data a resend asks first, and nothing is uploaded until the user agrees.
		assertEquals("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？", shadowOf(ask).getMessage().toString());
		assertEquals(0, Tasks.uploads(server, "DT-0001"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> sent(a, R.id.gv1) == 1);
		assertEquals(1, Tasks.uploads(server, "DT-0001"));
	}

	@Test
	public void completionRefusedUntilEveryGroupHasASentPhoto() throws Exception {
		login("zhang", "123456");
		final SceneTaskTakePhotoActivity a = openPhotos();
		fix();
		// Only three of the four groups get a photo, so completion must still be refused.
		final int[] groups = { R.id.gv1, R.id.gv2, R.id.gv3 };
		for (final int gv : groups) {
			takePhoto(a, gv);
			waitFor(() -> sent(a, gv) == 1);
		}
		a.findViewById(R.id.bt_end).performClick();
		assertEquals("进场照片、设备照片、检测中照片、离场照片必须都要上传", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		takePhoto(a, R.id.gv4);
		waitFor(() -> sent(a, R.id.gv4) == 1);
		a.findViewById(R.id.bt_end).performClick();
		// The positive button of the end confirmation submits the task and closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The completed task no longer appears, leaving one of the two tasks.
		assertEquals(1, ((ListView) openList().findViewById(R.id.scenetasklist)).getAdapter().getCount());
	}

	/** Rules: the photo screen groups the local photos by material type, and counts the sent ones per group. */
	@Test
	public void photosGroupedByMaterialTypeWithSentCounts() {
		login("zhang", "123456");
		DataBase db = new DataBase(app);
		ImageInfoManager.insert(db, image("A", "PT-0001", SceneTaskTakePhotoActivity.Equipment, 1, 0));
		ImageInfoManager.insert(db, image("B", "PT-0001", SceneTaskTakePhotoActivity.Equipment, 0, 0));
		ImageInfoManager.insert(db, image("C", "PT-0001", SceneTaskTakePhotoActivity.afterDetect, 1, 0));
		ImageInfoManager.insert(db, image("D", "PT-0002", SceneTaskTakePhotoActivity.BeforeDetect, 1, 0));
		SceneTaskTakePhotoActivity a = openPhotos();
		// D belongs to PT-0002, so gv1 stays empty. C, an afterDetect photo, lands in gv3, and the
		// two Equipment photos land in gv4.
		assertEquals(0, images(a, R.id.gv1).size());
		assertEquals(0, images(a, R.id.gv2).size());
		assertEquals(1, images(a, R.id.gv3).size());
		assertEquals(2, images(a, R.id.gv4).size());
		assertEquals(1, sent(a, R.id.gv4));
		// Cell 0 is A, stored as sent, and cell 1 is B, stored as unsent.
		assertEquals("已上传", text(((GridView) a.findViewById(R.id.gv4)).getChildAt(0), R.id.grid_name));
		assertEquals("未上传", text(((GridView) a.findViewById(R.id.gv4)).getChildAt(1), R.id.grid_name));
		// A cell recycled from the camera tile to the sent photo shows it as itself.
		GridView gv4 = (GridView) a.findViewById(R.id.gv4);
		// Position 2 is the camera tile after the two photos. That view is handed back as the
		// convertView for position 0, so the adapter must rebind it fully as photo A.
		View cell = gv4.getAdapter().getView(0, gv4.getAdapter().getView(2, null, gv4), gv4);
		fix();
		// With a fix present, tapping the rebound cell selects it instead of starting the camera.
		cell.findViewById(R.id.grid_icon).performClick();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.grid_check).getVisibility());
	}

	/** Rules: ImageInfoManager's selections by owner column, by owner table and material type, by check state. */
	@Test
	public void imageInfoManagerSelections() {
		DataBase db = new DataBase(app);
		ImageInfoManager.insert(db, image("A", "O1", "进场照片", 0, 1));
		ImageInfoManager.insert(db, image("B", "O1", "进场照片", 1, 1));
		ImageInfoManager.insert(db, image("C", "O1", "离场照片", 0, 0));
		ImageInfoManager.insert(db, image("D", "O2", "见证送样", 0, 1));
		ImageInfoManager.insertImageInfoOwner(db, "D", "S1");
		ImageInfoManager.insertImageInfoOwner(db, "C", "S1");
		// Selecting by owner alone returns all three O1 photos, whatever their flags.
		assertEquals("[A, B, C]", guids(db, "O1", null, -1));
		// The check-state selection returns checked photos that are not yet sent. B is checked but
		// already sent, so only A is returned.
		assertEquals("[A]", guids(db, "O1", null, 1));
		ImageInfoManager.updateIsChecked(db, "C", 1);
		ImageInfoManager.updateIsSend(db, "A", 1);
		// After C is checked and A is marked sent, C is the only checked unsent photo.
		assertEquals("[C]", guids(db, "O1", null, 1));
		// With a material type, the owner is looked up through the owner table, so S1 finds D but
		// not C, whose type differs.
		assertEquals("[D]", guids(db, "S1", "见证送样", -1));
		assertEquals("[D]", guids(db, "S1", "见证送样", 1));
		assertEquals("S1", ImageInfoManager.selectOwnerGuid(db, "D"));
		// Both the photo row and its owner row are deleted, after which neither lookup finds D.
		ImageInfoManager.delete(db, "D");
		ImageInfoManager.deleteImageInfoOwner(db, "D");
		assertEquals("[]", guids(db, "S1", "见证送样", -1));
		assertNull(ImageInfoManager.selectOwnerGuid(db, "D"));
		// A handler that answers false makes select return false.
		assertFalse(ImageInfoManager.select(db, "O1", new ImageInfoManager.IHandle() {
			public boolean doWork(ImageInfo image) {
				return false;
			}
		}));
	}

	/** Rules: network state 0/1/2, date comparison, brief text. */
	@Test
	public void utilToolRules() {
		network(-1);
		// No active network gives 0, Wi-Fi gives 1 and mobile gives 2.
		assertEquals(0, UtilTool.getNetworkState(app));
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, UtilTool.getNetworkState(app));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(2, UtilTool.getNetworkState(app));
		assertEquals(1, UtilTool.compareDate("2024-05-02", "2024-05-01 23:59:59"));
		// Only the date part is compared, so the same day gives 0 whatever the time.
		assertEquals(0, UtilTool.compareDate("2024-05-01", "2024-05-01 08:00:00"));
		assertEquals(-1, UtilTool.compareDate("2024-04-30", "2024-05-01"));
		// Text longer than 4 characters is cut to 4 followed by "...", and shorter text is
		// returned unchanged.
		assertEquals("城南安置...", UtilTool.getBrief("城南安置房二期", 4));
		assertEquals("城南", UtilTool.getBrief("城南", 4));
	}

	private SceneTaskListActivity openList() {
		return openList(new Intent(app, SceneTaskListActivity.class));
	}

	private SceneTaskListActivity openList(Intent intent) {
		final SceneTaskListActivity list = Robolectric.buildActivity(SceneTaskListActivity.class, intent).setup().get();
		// The list's adapter is set only once the tasks arrive, so callers must not read rows
		// before this wait.
		waitFor(() -> ((ListView) list.findViewById(R.id.scenetasklist)).getAdapter() != null);
		return list;
	}

	/** Opens the first task's photo screen from the task list's camera button. */
	private SceneTaskTakePhotoActivity openPhotos() {
		SceneTaskListActivity list = openList();
		((ListView) list.findViewById(R.id.scenetasklist)).getChildAt(0).findViewById(R.id.bt_detectTaskOperate)
				.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		// Clearing the recorded start keeps later getNextStartedActivity calls on this list from
		// returning the photo-screen intent.
		shadowOf(list).clearNextStartedActivities();
		final SceneTaskTakePhotoActivity a = Robolectric.buildActivity(SceneTaskTakePhotoActivity.class, next).setup()
				.get();
		// Children in the fourth grid show that the photo screen has loaded and laid out its
		// groups.
		waitFor(() -> ((GridView) a.findViewById(R.id.gv4)).getChildCount() > 0);
		return a;
	}

	/** Taps a group's camera tile and answers the camera: a JPEG written at EXTRA_OUTPUT, RESULT_OK. */
	private void takePhoto(SceneTaskTakePhotoActivity a, int gridId) throws Exception {
		tile(a, gridId).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A JPEG is written to the file URI the screen passed as EXTRA_OUTPUT before RESULT_OK is
		// delivered with no data.
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** The stored photos of a group (its grid without the camera tile). */
	private static List<ImageInfo> images(SceneTaskTakePhotoActivity a, int gridId) {
		GvPictureAdapter adapter = (GvPictureAdapter) ((GridView) a.findViewById(gridId)).getAdapter();
		// Removing from this copy leaves the adapter's own list untouched.
		List<ImageInfo> images = new ArrayList<ImageInfo>(adapter.getInfo().getImages());
		images.remove(images.size() - 1);
		return images;
	}

	private static int sent(SceneTaskTakePhotoActivity a, int gridId) {
		return ((GvPictureAdapter) ((GridView) a.findViewById(gridId)).getAdapter()).getInfo().getSendCount();
	}

	private static View tile(SceneTaskTakePhotoActivity a, int gridId) {
		GridView gv = a.findViewById(gridId);
		// The camera tile is the grid's last child.
		return thumbnail(a, gridId, gv.getChildCount() - 1);
	}

	private static View thumbnail(SceneTaskTakePhotoActivity a, int gridId, int i) {
		return ((GridView) a.findViewById(gridId)).getChildAt(i).findViewById(R.id.grid_icon);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ImageInfo image(String guid, String owner, String materialType, int isSend, int isChecked) {
		ImageInfo i = new ImageInfo();
		i.setGuid(guid);
		i.setOwnerGuid(owner);
		i.setMaterialType(materialType);
		i.setIsSend(isSend);
		i.setIsChecked(isChecked == 1);
		// The path points at no file, so these rows exercise only the database and grid logic.
		i.setImagePath("/nonexistent/" + guid + ".jpg");
		// The last digit of the seconds comes from the guid's letter, so A gives 08:00:00 and D
		// gives 08:00:03.
		i.setTakeTime("2024-05-01 08:00:0" + (guid.charAt(0) - 'A'));
		return i;
	}

	/** Guids selected by owner (and material type via the owner table when given), all or by check state. */
	private static String guids(DataBase db, String owner, String materialType, int checked) {
		final List<String> out = new ArrayList<String>();
		ImageInfoManager.IHandle h = new ImageInfoManager.IHandle() {
			public boolean doWork(ImageInfo image) {
				// ArrayList.add returns true, so the handler never stops the walk early.
				return out.add(image.getGuid());
			}
		};
		// A checked value below 0 means any check state, and a null type means no owner-table
		// lookup. Together they choose among the four select overloads.
		if (materialType == null && checked < 0) {
			ImageInfoManager.select(db, owner, h);
		} else if (materialType == null) {
			ImageInfoManager.select(db, owner, checked, h);
		} else if (checked < 0) {
			ImageInfoManager.select(db, owner, materialType, h);
		} else {
			ImageInfoManager.select(db, owner, materialType, checked, h);
		}
		return out.toString();
	}
}
