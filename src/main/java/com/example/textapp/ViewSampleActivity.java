/*
 * Shows a read-only detail page for one sample whose id and name arrive as intent extras. onCreate
 * opens a progress dialog and starts GetSampleThread. The thread calls the server's GetSampleInfo
 * with the logged-in user's code as token and parses the reply with MyFunction.getData. It fills
 * forminfo and elementList and posts what 1, or posts what 0 with an error text. handler runs on
 * the main thread, closes the dialog, then either adds one text row per element or shows the error
 * as a toast.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.ElementInfo;
import com.example.classes.FormInfo;
import com.example.classes.MyFunction;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

//已见证样品详情（只读）
public class ViewSampleActivity extends Activity {
	private LinearLayout sampleRoot;
	private TextView tv_title;
	private ProgressDialog mDialog;
	private AppData ad;
	private String sampleId = "";
	private String sampleName = "";
	private FormInfo forminfo;
	private ArrayList<ElementInfo> elementList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_viewsample);
		Log.i("ViewSampleActivity", "ViewSampleActivity->onCreate");
		Bundle bd = getIntent().getExtras();
		// Missing extras fall back to empty strings; an empty sample id is still sent, as an empty
		// sampleGuid.
		sampleId = bd.getString("sampleId", "");
		sampleName = bd.getString("sampleName", "");
		ad = (AppData) getApplication();
		sampleRoot = (LinearLayout) findViewById(R.id.viewsampleinfo);
		tv_title = (TextView) findViewById(R.id.viewsampletitle);
		// Provisional title, replaced by the form id plus the name once the data arrives.
		tv_title.setText("样品详情" + sampleName);
		ImageButton back = (ImageButton) findViewById(R.id.img_viewsampleback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在连接服务器获取数据，请稍候...");
		mDialog.show();
		new Thread(new GetSampleThread()).start();
	}

	/**
	 * what 1：forminfo、elementList 已取得；what 0：bundle "error"
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialog.cancel();
			switch (msg.what) {
			case 1:
				tv_title.setText(forminfo.getFormId() + sampleName);
				LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// All rows share this single LayoutParams object, so each row gets the same
				// 20-pixel top and left margins.
				lp_title.topMargin = 20;
				lp_title.leftMargin = 20;
				for (ElementInfo data : elementList) {
					TextView row = new TextView(ViewSampleActivity.this);
					row.setTextSize(18);
					// Each element becomes one line of the form title：value, appended after any
					// children sampleRoot already holds.
					row.setText(data.getTitle() + "：" + data.getValue());
					row.setLayoutParams(lp_title);
					sampleRoot.addView(row);
				}
				break;
			case 0:
				Toast.makeText(getApplicationContext(), msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	class GetSampleThread implements Runnable {
		@Override
		public void run() {
			String token = ad.getLoginUser().getCode();
			// Only a token that contains a plus is URL-encoded, because an unencoded plus in a
			// query string is read as a space.
			if (token.indexOf("+") != -1) {
				token = URLEncoder.encode(token);
			}
			// The server address comes from AppData; sampleId goes into the query without
			// encoding.
			String urlStr = String.format("%s/Service/MobileDeviceWebSvr.asmx/GetSampleInfo?token=%s&sampleGuid=%s",
					ad.getAddress(), token, sampleId);
			Message msg = handler.obtainMessage();
			String error;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == 200) {
					InputStream in = conn.getInputStream();
					// Element 0 of the result is the success flag; on success elements 1 and 2
					// hold the form and the element list, otherwise element 1 holds the error
					// text.
					Object[] rst = MyFunction.getData(in);
					in.close();
					if ((Boolean) rst[0]) {
						// Both fields are set before sendMessage, so the handler reads them only
						// after they are written.
						forminfo = (FormInfo) rst[1];
						elementList = (ArrayList<ElementInfo>) rst[2];
						msg.what = 1;
						handler.sendMessage(msg);
						return;
					}
					error = rst[1].toString();
				} else {
					// For a non-200 reply such as 500, the toast shows this text followed by 500.
					error = "连接服务器失败!错误码：" + conn.getResponseCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = "连接服务器获取出现异常！" + e.getMessage();
			}
			Bundle bd = new Bundle();
			bd.putString("error", error);
			msg.setData(bd);
			// Both failure paths reach this point and send the same message object, with what 0
			// and the error text.
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog so it does not stay attached to the window being destroyed.
		mDialog.dismiss();
		super.onDestroy();
	}
}
