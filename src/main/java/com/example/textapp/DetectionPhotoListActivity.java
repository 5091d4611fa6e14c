/*
 * Shows the photos stored on this device for one inspection position in a grid that ends with a
 * take-photo cell. getData loads the records on a GetImageInfoExThread, and its message handler
 * fills the grid and closes the progress dialog. When the camera returns, a record with the
 * current GPS fix is inserted together with an owner link to the position. It is then uploaded at
 * once on WiFi, after confirmation on mobile data, or kept locally when there is no network, and
 * each path reloads the grid.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.GvImageInfo;
import com.example.classes.GvPictureAdapter;
import com.example.classes.MyFunction;
import com.example.classes.SecurityDevicePosition;
import com.example.database.DataBase;
import com.example.gps.GPSInformation;
import com.example.gps.GpsData;
import com.example.myThread.GetImageInfoExThread;
import com.example.myThread.UpLoadPictrueTask;
import com.example.mytools.UtilTool;
import com.example.sqliteDb.IdGenerator;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 设备检测部位的照片：列出本机为该部位拍的照片，拍照（需定位）后保存并上传，照片的DataGuid为部位guid。
 */
public class DetectionPhotoListActivity extends Activity {
	private static final int RESULT_CAPTURE_IMAGE = 0x311;
	/**
	 * Material type that tags both the saved records and the query, so only this screen's photos
	 * are listed.
	 */
	public static final String DEVICEPHOTO = "设备检测照片";
	private SecurityDevicePosition position;
	private GvImageInfo gvImageInfo;
	private AppData app;
	private DataBase db;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detectionphotolist);
		app = (AppData) getApplication();
		db = new DataBase(this);
		// 启动GPS服务
		GPSInformation.instance(getApplicationContext());
		// The extras must hold a SecurityDevicePosition under this key; its guid keys both the
		// photo query and new records.
		position = (SecurityDevicePosition) getIntent().getExtras().getSerializable("DevicePosition");
		findViewById(R.id.btn_detectionphotoback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.detectionphototitle)).setText(UtilTool.getBrief(position.getPositionName(), 14));
		gvImageInfo = new GvImageInfo(DEVICEPHOTO);
		gvImageInfo.setGridView((GridView) findViewById(R.id.gv_detectionphoto));
		getData();
	}

	private void getData() {
		// One dialog is reused across reloads, and the isFinishing check keeps it from showing on
		// a closing activity.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在读取照片，请稍候...");
		if (!isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}
		// The thread's reply arrives at handler: what 1 carries the records under
		// "AttachFileInfo", and anything else carries a message under "result".
		new Thread(new GetImageInfoExThread(db, position.getGuid(), DEVICEPHOTO, handler)).start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cancelled first so the dialog closes on failure as well as on success.
			mDialog.cancel();
			if (msg.what == 1) {
				ArrayList<ImageInfo> images = msg.getData().getParcelableArrayList("AttachFileInfo");
				// 最后一格为拍照按钮
				ImageInfo take = new ImageInfo();
				take.setMaterialType(DEVICEPHOTO);
				// The cell carries the capture request code as its Sequence.
				take.setSequence(RESULT_CAPTURE_IMAGE);
				take.setFlag(1);
				take.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.takephoto));
				// Appended last, so the take-photo cell always comes after the stored photos.
				images.add(take);
				gvImageInfo.setImages(images);
				gvImageInfo.setAdapter(new GvPictureAdapter(DetectionPhotoListActivity.this, db));
			} else {
				Toast.makeText(getApplicationContext(), msg.getData().getString("result"), Toast.LENGTH_LONG).show();
			}
		}
	};

	// 拍照返回后：保存照片记录并上传
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, such as a cancelled camera, saves nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// With no GPS fix, nothing is recorded, so every saved record has coordinates.
		if (!GPSInformation.instance(getApplicationContext()).hasGPSData()) {
			Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！", Toast.LENGTH_LONG).show();
			return;
		}
		// The camera wrote <external storage>/Material/<id>.jpg, the id StartTakingPictures handed it.
		String picturePath = Environment.getExternalStorageDirectory().getPath() + "/Material/"
				+ String.valueOf(IdGenerator.getId(db)) + ".jpg";
		GpsData gps = GPSInformation.instance(getApplicationContext()).getData();
		final ImageInfo attinfo = new ImageInfo();
		attinfo.setGuid(UUID.randomUUID().toString());
		attinfo.setImagePath(picturePath);
		attinfo.setTakeTime(UtilTool.getNowDateTime());
		attinfo.setTakePerson(app.getLoginUser().getUserName());
		attinfo.setIsSend(0);// 未发送
		attinfo.setMaterialType(DEVICEPHOTO);
		attinfo.setDataGuid(position.getGuid());// 检测部位
		attinfo.setLatitude(gps.getLatitude());
		attinfo.setLongitude(gps.getLongitude());
		attinfo.setType(gps.getProvider());
		// An unreadable file leaves Md5 null, but the record is still inserted.
		try {
			attinfo.setMd5(MyFunction.getFileMd5(new File(picturePath)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageInfoManager.insert(db, attinfo);
		// Links the photo to the position in ImageInfoOwner in addition to setting DataGuid.
		ImageInfoManager.insertImageInfoOwner(db, attinfo.getGuid(), position.getGuid());
		switch (UtilTool.getNetworkState(this)) {
			case 1: // wifi联网情况
				// No reload here, because the upload callback reloads when the task ends.
				upload(attinfo);
				break;
			case 2: // 手机流量联网情况：先列出本地保存的照片，确定后再发送
				// Reloading first lets the saved photo appear while the dialog waits; choosing
				// cancel keeps it stored locally and unsent.
				getData();
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								upload(attinfo);
							}
						})
						.setNegativeButton("取消", null)
						.setCancelable(false)
						.show();
				break;
			default:
				Toast.makeText(getApplicationContext(), "没有网络，图片已保存在本地，请稍后发送！", Toast.LENGTH_LONG).show();
				getData();
				break;
		}
	}

	// 上传后（成功与否）重新加载照片
	private void upload(ImageInfo attinfo) {
		new UpLoadPictrueTask(this, app.getLoginUser(), attinfo, db, app.getPictrueAddress(),
				app.getLoginUser().getCode(), new UpLoadPictrueTask.IHandle() {
					@Override
					public boolean doWork(ImageInfo imageInfo, boolean isOK) {
						getData();
						return false;
					}
				}).execute();
	}
}
