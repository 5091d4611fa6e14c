/*
 * Main menu. Two buttons open list screens directly, one opens the witness page, and two open the
 * QR scanner and then fetch data for the scanned code. The request code given to the scanner
 * decides which fetch thread runs in onActivityResult. Both threads report to one handler, which
 * closes the progress dialog and opens a screen chosen by the type of the result object.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.CollectionSample;
import com.example.classes.Device;
import com.example.myThread.GetDeviceThread;
import com.example.myThread.GetSampleFullInfoByCodeThread;
import com.example.qr_codescan.MipcaActivityCapture;
import com.example.qr_codescan.WitnessSampleActivityCapture;

//主菜单：登录后进入，每项打开一个功能页面
public class ManageActivity extends Activity {

	/**
	 * Request codes for the scanner; any code other than SCANSAMPLE takes the device branch.
	 */
	private static final int SCANSAMPLE = 1;
	private static final int SCANDEVICE = 2;
	private AppData ad;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manage);
		ad = (AppData) getApplication();
		View.OnClickListener listener = new MenuListener();
		findViewById(R.id.bt_projects).setOnClickListener(listener);
		findViewById(R.id.bt_scenetask).setOnClickListener(listener);
		findViewById(R.id.bt_witnesssample).setOnClickListener(listener);
		findViewById(R.id.bt_receivesample).setOnClickListener(listener);
		findViewById(R.id.bt_device).setOnClickListener(listener);
	}

	private class MenuListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_projects:
				startActivity(new Intent(ManageActivity.this, ProjectsListActivity.class));
				break;
			case R.id.bt_scenetask:
				startActivity(new Intent(ManageActivity.this, SceneTaskListActivity.class));
				break;
			case R.id.bt_witnesssample:
				// The witness page runs its own scan, so no request code is used here.
				startActivity(new Intent(ManageActivity.this, WitnessSampleActivityCapture.class));
				break;
			case R.id.bt_receivesample:
				scan(SCANSAMPLE);
				break;
			case R.id.bt_device:
				scan(SCANDEVICE);
				break;
			}
		}
	}

	private void scan(int requestCode) {
		startActivityForResult(new Intent(this, MipcaActivityCapture.class), requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner sets RESULT_OK only after decoding, so a back press or a camera failure ends
		// here.
		if (resultCode != RESULT_OK)
			return;
		String code = ad.getSuperviseCode();
		// An empty scanned text shows a toast and starts no request.
		if (code.length() == 0) {
			Toast.makeText(this, "未扫描到有效数据或数据为空", Toast.LENGTH_LONG).show();
			return;
		}
		// A new dialog is created for each request, and the handler cancels it when the thread
		// reports back.
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		mDialog.show();
		// The login user's code is sent as the token for both requests.
		String token = ad.getLoginUser().getCode();
		// 收样先按监管码向服务器取样品（材料类别），设备检查按扫到的编码取设备
		if (requestCode == SCANSAMPLE)
			new Thread(new GetSampleFullInfoByCodeThread(ad.getAddress(), token, code, handler)).start();
		else
			new Thread(new GetDeviceThread(ad.getAddress(), token, code, handler)).start();
	}

	/**
	 * what 1: "result" 为 CollectionSample（打开样品信息页）或 Device（打开设备检查位置列表）；
	 * what 0: "result" 提示文字。
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialog.cancel();
			Bundle data = msg.getData();
			if (msg.what == 1) {
				Object result = data.getSerializable("result");
				Intent intent = new Intent();
				// A Device opens DetectionListActivity. Any other result object is cast to
				// CollectionSample, and its project sample is passed on as a Parcelable.
				if (result instanceof Device) {
					intent.setClass(ManageActivity.this, DetectionListActivity.class);
					intent.putExtra(DetectionListActivity.DEVICE, (Device) result);
				} else {
					intent.setClass(ManageActivity.this, SampleInfoShowActivity.class);
					intent.putExtra(SampleInfoShowActivity.SUPERVISECODE,
							(Parcelable) ((CollectionSample) result).getProjectSample());
				}
				startActivity(intent);
			} else {
				// The failure text from the thread is shown unchanged.
				Toast.makeText(getApplicationContext(), data.getString("result"),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
