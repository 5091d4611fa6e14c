/*
 * Shows the positions of the device passed in the starting intent and lets the user submit that
 * device once a position has uploaded photos. onCreate reads the login token and server address
 * from the application object and wires the views. onResume creates a fresh progress dialog and
 * starts GetDevicePositionsThread, so the list reloads every time the screen comes back to the
 * front. Both worker threads report through the shared handler: message 1 fills the list, and
 * message 0 toasts a result and may close the screen. Each row's camera button opens
 * DetectionPhotoListActivity for its position.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.Device;
import com.example.classes.SecurityDevicePosition;
import com.example.database.DataBase;
import com.example.myThread.GetDevicePositionsThread;
import com.example.myThread.ModifyDeviceStateThread;
import com.example.mytools.UtilTool;

import java.util.ArrayList;
import java.util.List;

public class DetectionListActivity extends Activity {

	private ImageButton  Imageback;
	private TextView tvTitle;
	private ListView listView;
	private Context context;
	private AppData ad;
	private DataBase db;
	private String token;
	/**
	 * onActivityResult reloads the list only when this request code comes back with RESULTCODE.
	 */
	public static final int REQUESTCODE = 1000;
	public static final int RESULTCODE = 1001;
	public static final String DEVICE = "Device";
	private Device dev = null;
	private Button submit;
	private ProgressDialog mDialog;
	private String address = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detectionlist);
		context = this;
		ad = (AppData) this.getApplication();
		token = ad.getLoginUser().getCode();
		address = ad.getAddress();
		db = new DataBase(context);
		Intent in = getIntent();
		// The starting intent must carry a Device under DEVICE, because the title and both server
		// requests read it.
		dev = (Device) in.getExtras().getSerializable(DEVICE);
		Imageback = (ImageButton) findViewById(R.id.btn_detectionlistback);
		Imageback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.detectionlisttitle);
		tvTitle.setText(UtilTool.getBrief(String.format("%s(%s)", dev.getPropertyRecord(),dev.getDeviceType()), 14));
		listView = (ListView) findViewById(R.id.detectionlist);
		submit = (Button) findViewById(R.id.bt_detectionlist_submit);
		submit.setOnClickListener(new LocalListener());
		// The button stays hidden until message 1 finds a position with photos. Nothing here hides
		// it again, so once shown it stays visible across reloads.
		submit.setVisibility(View.INVISIBLE);
		Log.i("DetectionListActivity", "DetectionListActivity->onCreate");
	}
	private void getData() {
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		// Skipping show() on a finishing activity avoids opening a dialog window for a screen that
		// is going away.
		if (!isFinishing()&&!mDialog.isShowing()) 
		{
			mDialog.show();
		}
		new Thread(new GetDevicePositionsThread(address,token, dev.getGuid(), handler, db)).start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is made on each resume before fetching, so getData and the handler always
		// have one to show and cancel.
		mDialog = new ProgressDialog(this);
		getData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==REQUESTCODE && RESULTCODE==resultCode) {
			getData();
		}
	}
	
	/**
	 * The handler is created on the main thread with the activity, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case 0:
			{
				mDialog.cancel();
				Bundle bundle = msg.getData();
				Toast.makeText(getApplicationContext(),bundle.getString("result"), Toast.LENGTH_SHORT).show();
				boolean goBack = bundle.getBoolean("goBack",false);
				if (goBack)
				{
					finish();
				}
				break;
			}
			case 1:
			{
				mDialog.cancel();
				Bundle bundle = msg.getData();
				ArrayList<Parcelable> list = bundle.getParcelableArrayList("datalist");
				// The first element of the parcelable list is cast to the whole list of positions.
				List<SecurityDevicePosition> datas = (List<SecurityDevicePosition>) list.get(0);
				// The loop stops at the first position whose photo count is above zero. One such
				// position is enough to show the button.
				for (SecurityDevicePosition devicePosition : datas) {
					if (devicePosition.getPhotoCount()>0)
					{
						submit.setVisibility(View.VISIBLE);
						break;
					}
				}
				listView.setAdapter(new LocationListAdapter(datas));
				break;
			}

			default:
				break;
			}
		}
	};
	private class LocalListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_detectionlist_submit:
				// A network state of 0 is treated as no connection, and nothing is sent.
				if (UtilTool.getNetworkState(DetectionListActivity.this) == 0) {
					Toast.makeText(getApplicationContext(), "没有网络，请检查设置！",Toast.LENGTH_SHORT).show();
				} else
				{
					// This replaces mDialog, so the handler's cancel() closes the submit dialog.
					// The load dialog is not the one closed here.
					mDialog = new ProgressDialog(DetectionListActivity.this);
					mDialog.setTitle("提示");
					mDialog.setMessage("正在提交数据，请稍候...");
					mDialog.show();
					new Thread(new ModifyDeviceStateThread(address,token,
							dev.getGuid(), handler)).start();
				}
				break;
			}
		}
	}
	public class LocationListAdapter extends BaseAdapter
	{
		private List<SecurityDevicePosition> Datas;
		private LayoutInflater mLayoutInflater = LayoutInflater.from(DetectionListActivity.this);
		/**
		 * The adapter keeps the list it is given and does not copy it.
		 */
		public LocationListAdapter(List<SecurityDevicePosition> datas) {
			super();
			Datas = datas;
		}

		@Override
		public int getCount() {
			return Datas.size();
		}

		@Override
		public Object getItem(int position) {
			return Datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view;
			// Each new row view stores its ViewHolder as its tag, so a recycled row skips the
			// findViewById lookups.
			if (convertView == null) 
			{
				convertView = mLayoutInflater.inflate(R.layout.locationlist_item, null);
				convertView.setBackground(getResources().getDrawable(R.drawable.sampletype_bg));
				view = new ViewHolder();
				view.location=(TextView) convertView.findViewById(R.id.tv_locationname2);
				view.pictrueTime=(TextView) convertView.findViewById(R.id.tv_pictruetime2);
				view.pictrueCount=(TextView) convertView.findViewById(R.id.tv_pictruecount2);
				view.takePictrue=(ImageButton) convertView.findViewById(R.id.bt_takepictrue);
				view.uploadCount=(TextView) convertView.findViewById(R.id.tv_uploadcount2);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			SecurityDevicePosition dp = Datas.get(position);
			view.location.setText(UtilTool.getBrief(dp.getPositionName(), 17));
			view.pictrueTime.setText(dp.getPhotoDate());
			view.pictrueCount.setText(""+dp.getPictrueCount());
			view.uploadCount.setText(""+dp.getPhotoCount());
			view.takePictrue.setImageDrawable(getResources().getDrawable(R.drawable.cama));
			// The position is tagged on the button itself, so the click listener reads the row's
			// current data even after the view has been recycled for another position.
			view.takePictrue.setTag(dp);
			view.takePictrue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SecurityDevicePosition tagInfo = (SecurityDevicePosition) v.getTag();
					Bundle bd = new Bundle();
					bd.putSerializable("DevicePosition", tagInfo);
					Intent intent = new Intent();
					intent.putExtras(bd);
					intent.setClass(DetectionListActivity.this, DetectionPhotoListActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	class ViewHolder
	{
		TextView pictrueTime;
		TextView location;
		TextView uploadCount;
		TextView pictrueCount;
		ImageButton takePictrue;
	}
}
