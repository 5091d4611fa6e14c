/*
 * Shows the photos for one witness sample and lets the user take, upload, re-send, delete or
 * complete them. The sample guid comes from the intent extras. Images are read from the local
 * DataBase on a GetImageInfoExThread, which reports through handler; handler fills the grid with
 * those images plus a take-photo entry. A returned capture is stored as an ImageInfo row linked to
 * the sample, then uploaded by UpLoadPictrueTask according to network state. The end button sends
 * completion through JzSampleCompletedThread, whose reply also arrives at handler.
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
import com.example.database.DataBase;
import com.example.gps.GPSInformation;
import com.example.myThread.GetImageInfoExThread;
import com.example.myThread.JzSampleCompletedThread;
import com.example.myThread.UpLoadPictrueTask;
import com.example.mytools.UtilTool;
import com.example.qr_codescan.WitnessSampleActivityCapture;
import com.example.sqliteDb.IdGenerator;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class WitnessTakePhotoActivity extends Activity {
	/**
	 * Request code that becomes the sequence of the take-photo grid entry built in
	 * AddTakePhotoImage.
	 */
	private static final int RESULT_CAPTURE_IMAGE_1 = 600;
	private String SampleGuids; // 到此的主键
	public static final String SAMPLEGUID = "SampleGuid";
	public static final String JZSY = "见证送样";
	private ImageButton imageback;
	private TextView headTitle;
	private GvImageInfo gvImageInfo1; // 见证送样图片
	private ImageButton btResend;
	private ImageButton btDelete;
	private ImageButton btEnd;
	private AppData app;
	private String address = "";
	private String pictrueAddress = "";
	private String token ="";
	/**
	 * A single DataBase, opened in onCreate, serves every query, insert, delete and upload task
	 * here; onDestroy closes it.
	 */
	private DataBase db;
	/**
	 * One progress dialog is reused for loading and for completion, and handler cancels it on
	 * every message.
	 */
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_witnesssample_taskpictures);
		Log.i("WitnessTakePhotoActivity","WitnessTakePhotoActivity->onCreate");
		app = (AppData) this.getApplication();
		// Needs a logged-in user in AppData, whose code is passed as the token to the upload and
		// completion calls.
		token = app.getLoginUser().getCode();
		address = app.getAddress(); //服务器地址
		pictrueAddress = app.getPictrueAddress(); //上传和获取图片的地址
		db = new DataBase(this);
		gvImageInfo1 = new GvImageInfo(JZSY);
		GPSInformation.instance(getApplicationContext());
		// 获取到此的ID 以此为 DATAGUID
		Intent in = this.getIntent();
		Bundle bd = in.getExtras();
		// The sample guid keys every image query, owner link and completion request below.
		SampleGuids = bd.getString(SAMPLEGUID);
		Log.i("SampleGuids", SampleGuids);

		imageback = (ImageButton) findViewById(R.id.btn_detecttaskPiclistback);
		// 返回
		imageback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		this.headTitle = (TextView) findViewById(R.id.detecttaskPiclisttitle);
		this.headTitle.setText(getResources().getText(R.string.jzsy));

		gvImageInfo1.setGridView((GridView)findViewById(R.id.gv1));

		this.btResend = (ImageButton)findViewById(R.id.bt_resend);
		this.btResend.setOnClickListener(new WitnessTakePhotoActivity.ButtonClickListener());
		this.btDelete = (ImageButton)findViewById(R.id.bt_delete);
		this.btDelete.setOnClickListener(new WitnessTakePhotoActivity.ButtonClickListener());
		this.btEnd = (ImageButton)findViewById(R.id.bt_end);
		this.btEnd.setOnClickListener(new WitnessTakePhotoActivity.ButtonClickListener());

		getData();
	}   

	// 加载图片数据
	private void getData() {
		// Creates the dialog once and shows it only while the activity is not finishing and the
		// dialog is not already up, so repeated reloads do not stack dialogs.
		if(this.mDialog == null){
			this.mDialog = new ProgressDialog(this);
		}
		this.mDialog.setTitle("获取数据");
		this.mDialog.setMessage("正在请求服务器数据，请稍候...");
		if(!this.isFinishing() && !this.mDialog.isShowing()){
			this.mDialog.show();
		}
		
		// Loading runs off the UI thread and reports back through handler.
		new Thread(
				new GetImageInfoExThread(db, SampleGuids, JZSY, handler))
				.start();
	}
	
	//删除、重传时需要用
	private ArrayList<ImageInfo> getNoCheckedImages() {
		// Collects each row that ImageInfoManager.select returns for this sample and material type
		// with argument 1; doWork returns true for every row.
		final ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		ImageInfoManager.select(db, SampleGuids, JZSY, 1,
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
	 * Runs on the UI thread. Message 1 carries the loaded images, 3 opens
	 * WitnessSampleActivityCapture and closes this page, and 0 shows a text and may close the
	 * page.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mDialog.cancel();
			switch(msg.what){
				case 1:
					Bundle data = msg.getData();
					ArrayList<ImageInfo> attlist = data.getParcelableArrayList("AttachFileInfo");
					// The take-photo entry is appended before the list reaches the grid, so it
					// comes after every loaded image.
					AddTakePhotoImage(attlist, JZSY, RESULT_CAPTURE_IMAGE_1);
					//保存图片数据
					gvImageInfo1.setImages(attlist);
					gvImageInfo1.setAdapter(new GvPictureAdapter(WitnessTakePhotoActivity.this, db));
						
					break;		
				case 3: //返回到待见证送样列表页面
					Intent intent = new Intent();
					intent.setClass(WitnessTakePhotoActivity.this, WitnessSampleActivityCapture.class);
					startActivity(intent);
					finish();
					break;	
				case 0:
					Bundle bundle = msg.getData();
					Toast.makeText(getApplicationContext(), bundle.getString("result"), Toast.LENGTH_LONG).show();
					
					// goBack defaults to false, so only messages that set it close the database
					// and leave.
					if(bundle.getBoolean("goBack", false)){
						db.close();
						finish();
					}
					break;	
			}
		}
	};	

	private void AddTakePhotoImage(ArrayList<ImageInfo> list,
			String materialtype, int requestcode) {
		// Builds a grid entry that is not a stored image. It carries the material type, sequence
		// 600, flag 1 and the takephoto drawable, with no guid or path.
		ImageInfo data = new ImageInfo();
		data.setMaterialType(materialtype);
		data.setSequence(requestcode);
		data.setFlag(1);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
				R.drawable.takephoto);
		data.setThumbnail(bitmap);
		list.add(data);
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

	// 拍照返回后
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK result counts as a finished capture, whatever its request code. Without a
		// GPS fix nothing is recorded.
		if (resultCode == Activity.RESULT_OK) {
			if (!GPSInformation.instance(getApplicationContext()).hasGPSData()) {
				Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！",
						Toast.LENGTH_LONG).show();
			} else {
				// The file name comes from IdGenerator, so an id of 42 gives <external
				// storage>/Material/42.jpg. The thumbnail and MD5 are read from that file.
				String picName = String.valueOf(IdGenerator.getId(db)) + ".jpg";
				String Path = Environment.getExternalStorageDirectory()
						.getPath();
				Path += "/Material/";
				final String picturePath = Path + picName;

				final ImageInfo attinfo = Create(JZSY);
				attinfo.setImagePath(picturePath);

				Bitmap btmp = UtilTool.generateThumbnail(this, picturePath);
				if (btmp != null)
					attinfo.setThumbnail(btmp);

				// If the file cannot be read, the MD5 stays unset and the row is still inserted.
				try {
					File filePath = new File(picturePath);
					attinfo.setMd5(MyFunction.getFileMd5(filePath));
				} catch (IOException e) {
					e.printStackTrace();

				}

				// The row and its link to the sample are written before uploading, so the photo
				// stays in the local database even when no upload happens.
				ImageInfoManager.insert(db, attinfo);
				ImageInfoManager.insertImageInfoOwner(db, attinfo.getGuid(),
						SampleGuids);

				// Create set dataGuid to the user's full name. After the insert it is replaced by
				// the sample guid for the upload.
				attinfo.setDataGuid(SampleGuids);

				UploadImage(attinfo, new UpLoadPictrueTask.IHandle() {
					@Override
					public boolean doWork(ImageInfo imageInfo, boolean isOK) {
						getData();
						return false;
					}
				});
			}
		}
	}
	/**
	 * Needs a current GPS fix, since the latitude, longitude and provider are read from
	 * GPSInformation's data; callers check hasGPSData first.
	 */
	private ImageInfo Create(String materialType) {
		ImageInfo attinfo = new ImageInfo();
		attinfo.setGuid(UUID.randomUUID().toString());
		attinfo.setTakeTime(UtilTool.getNowDateTime());
		attinfo.setTakePerson(this.app.getLoginUser().getUserName());
		attinfo.setIsSend(0);
		attinfo.setDataGuid(this.app.getLoginUser().getFullName());
		attinfo.setMaterialType(materialType);

		attinfo.setLatitude(GPSInformation.instance(getApplicationContext())
				.getData().getLatitude());
		attinfo.setLongitude(GPSInformation.instance(getApplicationContext())
				.getData().getLongitude());
		attinfo.setType(GPSInformation.instance(getApplicationContext())
				.getData().getProvider());

		return attinfo;
	}
	
	private void UploadImage(final ImageInfo attinfo, final UpLoadPictrueTask.IHandle h){
		// State 1 uploads at once. State 2 asks first, and its dialog warns of non-WiFi data use.
		// Any other state leaves the image stored locally. The cancel and no-network paths call h
		// with null and false, and the upload paths pass h on to the task's callback.
		int networkstate = UtilTool.getNetworkState(this);
		switch (networkstate) {
			case 1:
			new UpLoadPictrueTask(this, this.app.getLoginUser(), attinfo, db, pictrueAddress, token,new UpLoadPictrueTask.IHandle() {
				@Override
				public boolean doWork(ImageInfo imageInfo, boolean isOK) {
					if (h != null)
						h.doWork(imageInfo, isOK);
					return false;
				}
			}).execute();
			break;
			case 2:
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new UpLoadPictrueTask(WitnessTakePhotoActivity.this,
									app.getLoginUser(), attinfo, db, pictrueAddress, token,
									new UpLoadPictrueTask.IHandle() {
										@Override
										public boolean doWork(ImageInfo imageInfo, boolean isOK) {
											if (h != null)
												h.doWork(imageInfo, isOK);
											return false;
										}
									}).execute();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							if (h != null)
								h.doWork(null, false);
						}
					})
					.setCancelable(false)
					.show();
				break;
			default:
				Toast.makeText(getApplicationContext(), "没有网络，图片已保存在本地，请稍后发送！", Toast.LENGTH_LONG).show();
				if (h != null)
					h.doWork(null, false);
				break;
		}
	}
	
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bt_end) {
				// Completion needs at least one sent photo, as counted by the grid, and a network
				// state other than 0.
				if (gvImageInfo1.getSendCount() == 0) {
					Toast.makeText(getApplicationContext(), "请上传照片",
							Toast.LENGTH_LONG).show();
				} else { // 完成按钮检查网络 不需要其他
					if (UtilTool
							.getNetworkState(WitnessTakePhotoActivity.this) == 0) {
						Toast.makeText(getApplicationContext(),
								"没有网络，请检查设置！", Toast.LENGTH_SHORT).show();
					} else {
						new AlertDialog.Builder(WitnessTakePhotoActivity.this)
								.setTitle("提示")
								.setMessage("您确定要见证完成吗？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (mDialog == null) {
													mDialog = new ProgressDialog(
															WitnessTakePhotoActivity.this);
												}

												mDialog.setTitle("提示");
												mDialog.setMessage("正在提交数据，请稍候...");
												mDialog.show();
												// The completion thread replies through handler,
												// which cancels this dialog.
												Thread thread = new Thread(
														new JzSampleCompletedThread(
																address,
																token,
																SampleGuids,
																handler));
												thread.start();
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).setCancelable(false).show();
					}
				}
			} else if (v.getId() == R.id.bt_delete) {
				// For each listed image, removes the row, the owner link and the file, then
				// reloads once; an empty list only reloads.
				ArrayList<ImageInfo> datalist = getNoCheckedImages();
				for (ImageInfo info : datalist) {
					ImageInfoManager.delete(db, info.getGuid());
					ImageInfoManager.deleteImageInfoOwner(db, info.getGuid());
					File fl = new File(info.getImagePath());
					if (fl.isFile() && fl.exists())
						fl.delete();
				}
				getData();
			} else if (v.getId() == R.id.bt_resend) {
				ArrayList<ImageInfo> datalist = getNoCheckedImages();
				// Only the last upload gets a callback, so the grid reloads once instead of after
				// each image. An empty list sends nothing and does not reload.
				for (int i = 0; i < datalist.size(); i++) {
					ImageInfo info = datalist.get(i);

					UpLoadPictrueTask.IHandle h = null;
					if (i == datalist.size() - 1) {
						h = new UpLoadPictrueTask.IHandle() {
							@Override
							public boolean doWork(ImageInfo imageInfo, boolean isOK) {
								getData();
								return false;
							}
						};
					}

					// The owner guid recorded at capture time becomes dataGuid again before the
					// re-upload.
					String guid = ImageInfoManager.selectOwnerGuid(db,
							info.getGuid());
					info.setDataGuid(guid);
					UploadImage(info, h);
				}
			}
		}
	}
	

}
