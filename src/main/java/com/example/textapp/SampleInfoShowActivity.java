/*
 * Shows one sample's details as a column of "title：value" lines. The caller passes a ProjectSample
 * under SUPERVISECODE; onCreate reads its category for the header, and each resume starts
 * GetSampleFullInfoByCodeThread with the address, token and the sample's code. The receive button
 * starts ScanSampleInfoThread with the same arguments, and both workers report through the one
 * handler: what 1 rebuilds the lines from the returned element list, and what 0 shows a message
 * and may close the screen.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.CollectionSample;
import com.example.classes.ElementInfo;
import com.example.classes.ElementInfoList;
import com.example.classes.ProjectSample;
import com.example.myThread.GetSampleFullInfoByCodeThread;
import com.example.myThread.ScanSampleInfoThread;

public class SampleInfoShowActivity extends Activity {

	/**
	 * Intent extra key; onCreate reads a ProjectSample under it and calls getMatCate at once, so
	 * the extra must be present.
	 */
	public static String SUPERVISECODE = "superviseCode";
	private ProgressDialog mDialog;
	private LinearLayout sampleRoot;
	private TextView tv_title;
	private TextView sampleTitle;
	private ImageButton back;
	private String token;
	private ProjectSample projectSample;

	private int textSize = 18;
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sample_show1);
		Intent in = getIntent();
		projectSample=in.getParcelableExtra(SUPERVISECODE);
		sampleRoot = (LinearLayout) findViewById(R.id.sampleInfo);
		tv_title = (TextView) findViewById(R.id.tabtitle);
		tv_title.setText(R.string.wtdj);		
		sampleTitle = (TextView) findViewById(R.id.sampleTitle);
		sampleTitle.setText(projectSample.getMatCate());
		back = (ImageButton) findViewById(R.id.img_tabback);
		back.setOnClickListener(new MyListener());
		findViewById(R.id.bt_receive).setOnClickListener(new MyListener());
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Example: 480 px wide gives 15, 720 keeps 18, 1440 gives 20.
		if (width <= 540) {
			textSize = 15;
		} else if (width > 1280) {
			textSize = 20;
		}
		AppData ad = (AppData) getApplication();
		address=ad.getAddress();
		token = ad.getLoginUser().getCode();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}
	private void getData() {
		// The dialog from the previous resume is dismissed before a new one replaces it; on the
		// first resume none exists yet.
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if (!this.isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}
		new Thread(new GetSampleFullInfoByCodeThread(address, token,
				projectSample.getCode(), handler)).start();
	}
	/**
	 * Reuses the dialog made by getData, which onResume always runs before the button can be
	 * tapped.
	 */
	private void scanSampleInfo() {
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if (!this.isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}
		new Thread(new ScanSampleInfoThread(address, token,
				projectSample.getCode(), handler)).start();
	}
	/**
	 * One listener class serves both buttons and dispatches on the clicked view's id.
	 */
	private class MyListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.img_tabback) {
				SampleInfoShowActivity.this.finish();
			} else if (v.getId() == R.id.bt_receive) {
				scanSampleInfo();
			}
		}
	}
	/**
	 * Both workers share this handler. what 1 carries a Serializable CollectionSample under
	 * "result"; what 0 carries message text under the same key plus an optional "goBack" flag,
	 * false when absent.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mDialog.cancel();
				Bundle data = msg.getData();
				CollectionSample sample= (CollectionSample) data.getSerializable("result");
				ConstructionView(sample.getElementList());
				break;
			case 0:
				mDialog.cancel();
				Bundle datas = msg.getData();
				Toast.makeText(getApplicationContext(),
						datas.getString("result"), Toast.LENGTH_SHORT).show();
				if (datas.getBoolean("goBack", false)) {
					SampleInfoShowActivity.this.finish();
				}				
				break;
			}
		}
	};
	// 按元素信息逐行显示“标题：值”
	public void ConstructionView(ElementInfoList elementList) {
		// An empty element list returns before clearing, so rows from an earlier fetch stay on
		// screen.
		if (elementList.size()==0)
			return;
		sampleRoot.removeAllViews();

		// One LayoutParams object is shared by every line, giving each a 10 px top and left
		// margin.
		LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_title.topMargin = 10;
		lp_title.leftMargin = 10;
		for (int i = 0; i < elementList.size(); i++) {
			ElementInfo data=elementList.get(i);
			TextView title = new TextView(this);
			title.setTextSize(textSize);
			title.setTextColor(getResources().getColor(R.color.grey));
			// Joins title and value with a full-width colon, one line per element, in list order.
			title.setText(data.getTitle()+"："+ data.getValue());
			title.setLayoutParams(lp_title);
			sampleRoot.addView(title);
		}
	}
}
