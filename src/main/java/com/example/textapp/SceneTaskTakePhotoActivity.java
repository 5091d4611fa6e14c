/*
 * Shows the photos of one person's detection task in four grids, one per material type (entry,
 * in-progress, exit and equipment photos), and lets the user take, upload, resend and delete
 * photos and then mark the detection complete. onCreate reads the PersonTask from the Intent,
 * binds the grids and calls getData, which shows a progress dialog and starts GetImageInfoThread.
 * That thread's results come back through handler, which splits them into the grids. A camera
 * result is checked for GPS, saved as an ImageInfo, inserted into the database and uploaded, and
 * then a photo-count thread reports back through the same handler.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.GvImageInfo;
import com.example.classes.GvPictureAdapter;
import com.example.classes.MyFunction;
import com.example.classes.PersonTask;
import com.example.database.DataBase;
import com.example.gps.GPSInformation;
import com.example.myThread.CompletedDetectThread;
import com.example.myThread.GetImageInfoThread;
import com.example.myThread.UpLoadPictrueTask;
import com.example.myThread.UpdatePhotoCountThread;
import com.example.mytools.UtilTool;
import com.example.proxy.ProxyService;
import com.example.sqliteDb.IdGenerator;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 根据人员GUID查询的照片列表
 * 
 */
public class SceneTaskTakePhotoActivity extends Activity {
	/**
	 * Each grid's take-photo tile stores its code as its sequence, and onActivityResult maps a
	 * returned request code back to the matching material type.
	 */
	private static final int RESULT_CAPTURE_IMAGE_1 = 0x211;
	private static final int RESULT_CAPTURE_IMAGE_2 = 0x212;
	private static final int RESULT_CAPTURE_IMAGE_3 = 0x213;
	private static final int RESULT_CAPTURE_IMAGE_4 = 0x214;
	/**
	 * Intent extra key under which the caller passes the serializable PersonTask that onCreate
	 * reads.
	 */
	public static final String DetectTaskGuid = "DetectTaskGuid";
	/**
	 * Material type labels that getImages compares with equals and onActivityResult writes into
	 * new photos, so stored types must match these strings exactly.
	 */
	public static final String BeforeDetect = "进场照片";
	public static final String DetectIng = "检测中照片";
	public static final String afterDetect = "离场照片";
	public static final String Equipment = "设备照片";
	private ImageButton imageback;
	private TextView headTitle;
	private ImageButton btResend;
	private ImageButton btDelete;
	private ImageButton btEnd;// 完成按钮

	private DataBase db;
	/**
	 * The task passed in; its person GUID keys the image queries, and its own GUID identifies the
	 * task for uploads, photo counts and completion.
	 */
	private PersonTask Data;
	private String token;
	private String address = "";
	private String pictrueAddress = "";
	private AppData app;
	private GvImageInfo gvImageInfo1;
	private GvImageInfo gvImageInfo2;
	private GvImageInfo gvImageInfo3;
	private GvImageInfo gvImageInfo4;

	/**
	 * Shared by getData and the completion confirmation; handler cancels it on every message, so
	 * it must have been created before any message arrives.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detecttask_pictures);
		Log.i("SceneTaskTakePhotoActivity", "SceneTaskTakePhotoActivity->onCreate");
		app = (AppData) getApplication();
		token = app.getLoginUser().getCode();
		address = app.getAddress();
		pictrueAddress = app.getPictrueAddress();
		db = new DataBase(this);
		gvImageInfo1 = new GvImageInfo(BeforeDetect);
		gvImageInfo2 = new GvImageInfo(DetectIng);
		gvImageInfo3 = new GvImageInfo(afterDetect);
		gvImageInfo4 = new GvImageInfo(Equipment);

		// 启动GPS服务
		GPSInformation.instance(getApplicationContext());

		Intent in = getIntent();
		// The extras must be present and hold a PersonTask; otherwise Data is null and the title
		// lookup below fails.
		Data = (PersonTask) in.getExtras().getSerializable(DetectTaskGuid);

		imageback = (ImageButton) findViewById(R.id.btn_detecttaskPiclistback);
		imageback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		headTitle = (TextView) findViewById(R.id.detecttaskPiclisttitle);
		// The project name is shortened by UtilTool.getBrief with a limit of 14 before it is
		// shown.
		headTitle.setText(UtilTool.getBrief(Data.getProjectName(), 14));
		gvImageInfo1.setGridView((GridView) findViewById(R.id.gv1));
		gvImageInfo2.setGridView((GridView) findViewById(R.id.gv2));
		gvImageInfo3.setGridView((GridView) findViewById(R.id.gv3));
		gvImageInfo4.setGridView((GridView) findViewById(R.id.gv4));

		// 初始化操作按钮
		btResend = (ImageButton) findViewById(R.id.bt_resend);
		btResend.setOnClickListener(new ButtonClickListener());
		btDelete = (ImageButton) findViewById(R.id.bt_delete);
		btDelete.setOnClickListener(new ButtonClickListener());
		btEnd = (ImageButton) findViewById(R.id.bt_end);
		btEnd.setOnClickListener(new ButtonClickListener());

		getData();
	}

	/**
	 * Gathers every ImageInfo that ImageInfoManager.select yields for this person with the
	 * argument 1; the callback returns true for each one, and the list feeds both delete and
	 * resend.
	 */
	private ArrayList<ImageInfo> getNoCheckedImages() {
		final ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		ImageInfoManager.select(db, Data.getPersonGuid(), 1,
				new ImageInfoManager.IHandle() {
					@Override
					public boolean doWork(ImageInfo imageInfo) {
						result.add(imageInfo);
						return true;
					}
				});
		return result;
	}

	/**
	 * Keeps only the images of one material type and then appends the take-photo tile, so the tile
	 * is always last. For example, three entry photos give a list of four, and an empty input
	 * gives a list holding only the tile.
	 */
	private ArrayList<ImageInfo> getImages(ArrayList<ImageInfo> images,
			String materialType, int reqCode) {
		ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		for (ImageInfo info : images) {
			if (info.getMaterialType().equals(materialType)) {
				result.add(info);
			}
		}
		AddTakePhotoImage(result, materialType, reqCode);
		return result;
	}

	/**
	 * The tile has only a material type, sequence = request code, flag 1 and the takephoto
	 * drawable as its thumbnail; it has no GUID or image path.
	 */
	private void AddTakePhotoImage(ArrayList<ImageInfo> images,
			String materialType, int reqCode) {
		ImageInfo data;
			data = new ImageInfo();
			data.setMaterialType(materialType);
			data.setSequence(reqCode);
			data.setFlag(1);
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.takephoto);
			data.setThumbnail(bitmap);
			images.add(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	/**
	 * Created during activity construction, so its messages run on the UI thread, where touching
	 * the grids and the dialog is allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mDialog.cancel();
			switch (msg.what) {
			// Worker result: the "result" text is shown as a toast, and when "goBack" is true the
			// database is closed and the screen finishes.
			case 0:
				Bundle bundle = msg.getData();
				Toast.makeText(getApplicationContext(),
						bundle.getString("result"), Toast.LENGTH_SHORT).show();
				if (bundle.getBoolean("goBack", false)) {
					db.close();
					finish();
				}

				break;
			// The loaded list under "AttachFileInfo" is split into the four grids, and each grid
			// gets a fresh adapter sharing the same database.
			case 1:
				Bundle data = msg.getData();
				ArrayList<ImageInfo> images = data
						.getParcelableArrayList("AttachFileInfo");
				gvImageInfo1.setImages(getImages(images, BeforeDetect, RESULT_CAPTURE_IMAGE_1));
				gvImageInfo2.setImages(getImages(images, DetectIng, RESULT_CAPTURE_IMAGE_2));
				gvImageInfo3.setImages(getImages(images, afterDetect, RESULT_CAPTURE_IMAGE_3));
				gvImageInfo4.setImages(getImages(images, Equipment, RESULT_CAPTURE_IMAGE_4));

				gvImageInfo1.setAdapter(new GvPictureAdapter(
						SceneTaskTakePhotoActivity.this,db));
				gvImageInfo2.setAdapter(new GvPictureAdapter(
						SceneTaskTakePhotoActivity.this,db));
				gvImageInfo3.setAdapter(new GvPictureAdapter(
						SceneTaskTakePhotoActivity.this,db));
				gvImageInfo4.setAdapter(new GvPictureAdapter(
						SceneTaskTakePhotoActivity.this,db));
				break;
			// Reload request, which restarts the whole load and shows the progress dialog again.
			case 2:
				getData();
				break;
			}
		}
	};

	/**
	 * Reuses one dialog and shows it only when the activity is not finishing and the dialog is not
	 * already up, so repeated reloads don't stack dialogs. The worker thread answers through
	 * handler.
	 */
	private void getData() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if (!this.isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}

		new Thread(new GetImageInfoThread(db, Data.getPersonGuid(), handler))
				.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 点击相机回来
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture is ignored, and without a GPS fix nothing is saved at all, because
		// Create reads the location unconditionally.
		if (resultCode == RESULT_OK) {
			if (GPSInformation.instance(getApplicationContext()).hasGPSData()) {
				// The file name comes from the next IdGenerator id; an id of 42, for example,
				// gives <external storage>/Material/42.jpg.
				String picName = String
						.valueOf(IdGenerator.getId(db)) + ".jpg";
				String picturePath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ "Material/" + picName;

				ImageInfo attinfo = Create(Data.getPersonGuid());
				attinfo.setImagePath(picturePath);
				// If thumbnail generation returns null, the record keeps no thumbnail but is still
				// saved.
				Bitmap btmp = UtilTool.generateThumbnail(this, picturePath);// 生成缩略图
				if (btmp != null) {
					attinfo.setThumbnail(btmp);// 设置缩略图
				}
				// An unreadable file only logs the IOException; the record is still inserted and
				// uploaded without an MD5.
				try {
					File filePath = new File(picturePath);
					attinfo.setMd5(MyFunction.getFileMd5(filePath));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A request code outside the four constants leaves the material type unset.
				if (requestCode == RESULT_CAPTURE_IMAGE_1) {
					attinfo.setMaterialType(BeforeDetect);
				} else if (requestCode == RESULT_CAPTURE_IMAGE_2) {
					attinfo.setMaterialType(DetectIng);
				} else if (requestCode == RESULT_CAPTURE_IMAGE_3) {
					attinfo.setMaterialType(afterDetect);
				} else if (requestCode == RESULT_CAPTURE_IMAGE_4) {
					attinfo.setMaterialType(Equipment);
				}
				// Insertion happens before the upload so the photo stays in the local database
				// even when the upload is declined or there is no network.
				ImageInfoManager.insert(db, attinfo);

				// UploadImage calls this callback on every path, including cancel and no network,
				// so the photo count is always refreshed and the result arrives through handler.
				UploadImage(attinfo, new UpLoadPictrueTask.IHandle() {
					@Override
					public boolean doWork(ImageInfo imageInfo, boolean isOK) {
						new Thread(new UpdatePhotoCountThread(address, token,
								Data.getGuid(), Data.getPersonGuid(), handler))
								.start();
						return false;
					}
				});

			} else {
				Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds an unsent record (isSend 0) with a random UUID, the current time, the login user's
	 * name and the task GUID, and copies latitude, longitude and provider from the current GPS
	 * data, which the caller must have checked exists.
	 */
	private ImageInfo Create(String ownerGuid) {
		ImageInfo attinfo = new ImageInfo();
		attinfo.setGuid(UUID.randomUUID().toString());
		attinfo.setOwnerGuid(ownerGuid);
		attinfo.setTakeTime(UtilTool.getNowDateTime());
		attinfo.setTakePerson(app.getLoginUser().getUserName());
		attinfo.setIsSend(0);// 未发送
		attinfo.setDataGuid(Data.getGuid());// 检测任务

		// 设置经纬度等定位信息
		attinfo.setLatitude(GPSInformation
				.instance(getApplicationContext()).getData().getLatitude());
		attinfo.setLongitude(GPSInformation
				.instance(getApplicationContext()).getData().getLongitude());
		attinfo.setType(GPSInformation
				.instance(getApplicationContext()).getData().getProvider());
		return attinfo;
	}

	/**
	 * Uploads the list one item at a time: each callback removes the head and recurses. Once the
	 * list is empty, it updates the photo count directly through ProxyService and reloads the
	 * grids.
	 */
	private void UploadImage(final ArrayList<ImageInfo> dataList) {
		if (dataList.size() > 0) {
			UploadImage(dataList.get(0), new UpLoadPictrueTask.IHandle() {
				@Override
				public boolean doWork(ImageInfo imageInfo, boolean isOK) {
					dataList.remove(0);
					UploadImage(dataList);
					return false;
				}
			});
		} else {
			ProxyService proxy = new ProxyService();
			proxy.UpdatePhotoCount(
					address, token,
					Data.getGuid(), Data.getPersonGuid());
			getData();
		}
	}

	//三种情况调用 本地图片发送，重新发送，拍照
	private void UploadImage(final ImageInfo attinfo,
							 final UpLoadPictrueTask.IHandle h) {
		// Network state 1 uploads at once, state 2 asks first because mobile data is in use, and
		// any other value keeps the photo local. In the upload cases h receives the task's own
		// result, otherwise it gets (null, false); h may be null.
		switch (UtilTool.getNetworkState(this)) {
			case 1: // wifi联网情况
				new UpLoadPictrueTask(this, app.getLoginUser(),
						attinfo, db, pictrueAddress, token,
						new UpLoadPictrueTask.IHandle() {
							@Override
							public boolean doWork(ImageInfo imageInfo,
												  boolean isOK) {
								if (h != null) {
									h.doWork(imageInfo, isOK);
								}
								return false;
							}
						}).execute();
				break;
			case 2: // 手机流量联网情况
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new UpLoadPictrueTask(SceneTaskTakePhotoActivity.this, app
										.getLoginUser(), attinfo, db, pictrueAddress,
										token, new UpLoadPictrueTask.IHandle() {
									@Override
									public boolean doWork(ImageInfo imageInfo,
														  boolean isOK) {
										if (h != null) {
											h.doWork(imageInfo, isOK);
										}
										return false;
									}
								}).execute();
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (h != null) {
											h.doWork(null, false);
										}
									}
								}).setCancelable(false).show();
				break;
			default: // 无联网情况的处理
				Toast.makeText(getApplicationContext(), "没有网络，图片已保存在本地，请稍后发送！", Toast.LENGTH_LONG)
						.show();
				if (h != null) {
					h.doWork(null, false);
				}
				break;
		}
	}

	/**
	 * One listener serves the completion, delete and resend buttons and tells them apart by view
	 * id.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.bt_end) {
				// 完成判断
				if (gvImageInfo1.getSendCount() == 0
						|| gvImageInfo2.getSendCount() == 0
						|| gvImageInfo3.getSendCount() == 0
						|| gvImageInfo4.getSendCount() == 0) {
					Toast.makeText(getApplicationContext(),
							String.format("%s、%s、%s、%s必须都要上传",
									BeforeDetect, Equipment, DetectIng,
									afterDetect), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// 网络判断
				if (UtilTool.getNetworkState(SceneTaskTakePhotoActivity.this) == 0) {
					Toast.makeText(getApplicationContext(), "没有网络，请检查设置！",
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(SceneTaskTakePhotoActivity.this)
							.setTitle("提示").setMessage("您确定要检测完成吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// CompletedDetectThread reports through handler case 0, which
									// closes this dialog and, if "goBack" is set, finishes the
									// screen.
									if (mDialog == null) {
										mDialog = new ProgressDialog(
												SceneTaskTakePhotoActivity.this);
									}
									mDialog.setTitle("提示");
									mDialog.setMessage("正在提交数据，请稍候...");
									mDialog.show();
									new Thread(new CompletedDetectThread(
											address, token, Data.getGuid(),
											handler)).start();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
							.setCancelable(false).show();
				}
			} else if (v.getId() == R.id.bt_delete) {
				// Each listed image loses both its database row and its local file (a missing file
				// is skipped), and then the grids reload.
				final ArrayList<ImageInfo> dataList = getNoCheckedImages();
				for (ImageInfo image:dataList) {
					ImageInfoManager.delete(db, image.getGuid());
					File file = new File(image.getImagePath());
					if(file.isFile() && file.exists()) {
						file.delete();
					}
				}
				getData();
			} else if (v.getId() == R.id.bt_resend) {
				// Uploads start one after another without waiting, and only the last one carries
				// the count-update callback. For three images, index 2 gets the callback, so the
				// count may refresh before earlier uploads finish. On mobile data each image opens
				// its own dialog, and an empty list does nothing.
				final ArrayList<ImageInfo> dataList = getNoCheckedImages();
				for (int i =0; i< dataList.size(); i++) {
					final ImageInfo image = dataList.get(i);
					UpLoadPictrueTask.IHandle h = null;
					if (i == dataList.size()-1) {
						h = new UpLoadPictrueTask.IHandle() {
							@Override
							public boolean doWork(ImageInfo imageInfo, boolean isOK) {
								new Thread(new UpdatePhotoCountThread(address, token,
										Data.getGuid(), Data.getPersonGuid(), handler))
										.start();
								return false;
							}
						};
					}
					UploadImage(image, h);
				}
			}
		}
	}
}
