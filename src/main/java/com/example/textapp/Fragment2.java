/*
 * Lists the samples of the project named in the fragment arguments and lets the user edit, delete
 * or copy one through a context menu. getData shows a dialog and runs getSamplelistThread, which
 * calls GetSampleServer; that method sends message 0 on failure, or stores smList and sends
 * message 1. The handler turns smList into datalist, one display map per row, and binds a
 * SimpleAdapter. Context menu actions then index datalist by row position. Delete runs
 * deleteSampleThread, which sends message 2 or 3, while edit and copy open DynamicActivity through
 * the host activity.
 */
package com.example.textapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.MyFunction;
import com.example.classes.Sample;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment2 extends ListFragment {

	private AppData ad;
	private TextView tv;
	private ListView lv2;
	private String projectName;
	private String projectId;
	private String token;
	private String address = "";
	private String click_item_id = "";
	private String click_item_name = "";
	private SimpleAdapter adap;
	/**
	 * Each map holds the keys bound by the SimpleAdapter, and a row's list position is its index
	 * here.
	 */
	private List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
	/**
	 * This is written on a worker thread and read on the UI thread only after message 1 arrives.
	 */
	private List<Sample> smList;
	/**
	 * This stays -1 until a delete is chosen; message 3 removes the row at this index.
	 */
	private int delete_item = -1;
	private ProgressDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View v =  inflater.inflate(R.layout.fragment2, container, false);
		 Bundle bd = getArguments();
     // getArguments() must not be null; a missing key yields an empty string.
     projectId = bd.getString("projectId","");
     projectName = bd.getString("projectName","");
     ad = (AppData)this.getActivity().getApplication();
     token = ad.getLoginUser().getCode();
     address = ad.getAddress();
		ListView  list = (ListView) v.findViewById(android.R.id.list);
		tv = (TextView) v.findViewById(R.id.empty);
		TextView emptyView = (TextView) v.findViewById(R.id.f2_empty);
		emptyView.setText("没有数据");
		// This empty view is used until the first successful load, when InitialListView switches
		// to tv.
		list.setEmptyView(emptyView);
		getData();
		Log.i("Fragment2", "Fragment2->onCreateView");
		return v;
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The check reads the display label in datalist, not the raw state code. Item ids 0, 1 and
		// 2 match the cases in onContextItemSelected, and copy (2) is offered on every branch.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Only the sampler may edit or delete a sample that is still binding its code
		if ("绑定监管码".equals((String) datalist.get(adapterInfo.position).get(
				"State"))) {
			if (ad.getLoginUser().getUserName()
					.equals(datalist.get(adapterInfo.position).get("Sampler"))) {
				menu.setHeaderTitle("请选择操作");
				menu.add(0, 0, 0, "编辑");
				menu.add(0, 1, 0, "删除");
				menu.add(0, 2, 0, "复制");
			}else {
				menu.setHeaderTitle("请选择操作");
				menu.add(0, 2, 0, "复制");
			}
		} else {
			menu.setHeaderTitle("请选择操作");
			menu.add(0, 2, 0, "复制");
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Each call creates a new dialog and drops the reference to the old one.
	 */
	public void getData() {
		mDialog = new ProgressDialog(getActivity());
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		mDialog.show();

		Thread getSampleList = new Thread(new getSamplelistThread());

		getSampleList.start();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// A position outside datalist leaves the id and name from the previous selection in place.
		if (info.position < datalist.size()) {
			click_item_id = (String) datalist.get(info.position)
					.get("SampleId");
			click_item_name = (String) datalist.get(info.position).get(
					"SampleName");
		}

		switch (item.getItemId()) {
		case 0: {

			Bundle bundle = new Bundle();
			bundle.putString("MaterialID", click_item_id);
			bundle.putString("projectName", projectName);
			bundle.putString("projectId", projectId);
			// formId receives the display name from datalist, including any truncation and number
			// suffix.
			bundle.putString("formId", click_item_name);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(getActivity(), DynamicActivity.class);
			// The request goes through the host activity, so result code 100 reaches the
			// activity's onActivityResult and not this fragment's.
			getActivity().startActivityForResult(intent, 100);
		}
			break;

		case 1: {

			// The row index is saved so that message 3 can remove the same row later.
			delete_item = info.position;
			mDialog = new ProgressDialog(getActivity());
			mDialog.setTitle("删除");
			mDialog.setMessage("正在删除数据，请稍候...");
			mDialog.show();
			Thread DeleteSample = new Thread(new deleteSampleThread(
					click_item_id));
			DeleteSample.start();
		}
			break;
		case 2: {
			Bundle bundle = new Bundle();
			bundle.putString("MaterialID", click_item_id);
			bundle.putString("projectName", projectName);
			bundle.putString("projectId", projectId);
			bundle.putString("formId", click_item_name);
			// The copy flag is the only difference from the edit request.
			bundle.putBoolean("copy", true);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(getActivity(), DynamicActivity.class);
			getActivity().startActivityForResult(intent, 100);
		}
			break;
		}

		return super.onContextItemSelected(item);

	}

	private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState, int layoutResourceId) {

	    View layout = inflater.inflate(layoutResourceId, container, false);
	    return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	/**
	 * This runs on the worker thread with a token already encoded by the caller. It obtains the
	 * message once up front, and each path sends it exactly once: 0 with an error string, or 1
	 * with the result stored in smList.
	 */
	private void GetSampleServer(String address, String token) {

		Message msg = handler.obtainMessage();

		String urlStr = address
				+ "/Service/MobileDeviceWebSvr.asmx/GetSampleInfoList?token="
				+ token + "&projectTenderGuid=" + projectId;

		try {

			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == 200) {

				InputStream in = conn.getInputStream();

				// rst[0] is a Boolean success flag. rst[1] holds the error text on failure, or the
				// List of samples on success.
				Object[] rst = MyFunction.getSampleList(in);

				in.close();

				if (!(Boolean) rst[0]) {
					Bundle bundle = new Bundle();
					bundle.putString("error", rst[1].toString());
					msg.setData(bundle);
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					smList = (List<Sample>) rst[1];
					msg.what = 1;
					handler.sendMessage(msg);

				}
			} else {

				Bundle bundle = new Bundle();
				bundle.putString("error",
						"连接失败!错误码：" + conn.getResponseCode());
				msg.setData(bundle);
				msg.what = 0;
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("error", "连接服务器出现异常！");
			msg.setData(bundle);
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An answer that arrives after the screen is left has nothing to show.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 0: {
				mDialog.cancel();
				Bundle bd = msg.getData();
				String error = bd.getString("error");

				Toast.makeText(getActivity(), "获取数据失败！" + error,
						Toast.LENGTH_LONG).show();
			}
				break;

			case 1: {
				mDialog.cancel();
				int count = smList.size();
				datalist.clear();

				for (int i = 0; i < count; i++) {
					String status = "已生成送检单";
					if ("1".equals(smList.get(i).getState())) {
						status = "绑定监管码";
					}

					else if ("2".equals(smList.get(i).getState())) {
						status = "拍照或见证";
					}

					else if ("3".equals(smList.get(i).getState())) {
						status = "拍照";
					} else if ("4".equals(smList.get(i).getState())) {
						status = "见证完成";
					}

					Map<String, Object> map = new HashMap<String, Object>();
					String num = "";
					// A null or literal "null" number, or one without a dash, adds nothing.
					// Otherwise the last two dash-separated parts are appended, so "A-B-12-3"
					// gives "(12-3)".
					if (smList.get(i).getNumber() != null
							&& !"null".equals(smList.get(i).getNumber())) {
						String[] numArr = smList.get(i).getNumber()
								.split("-");
						if (numArr.length > 1)
							num = "(" + numArr[numArr.length - 2] + "-"
									+ numArr[numArr.length - 1] + ")";
					}

					map.put("SampleId", smList.get(i).getSampleId());
					String smpleName = smList.get(i).getSampleName();
					// Names longer than 9 characters are cut to the first 8 plus an ellipsis, so a
					// 12-character name shows 8 characters and "…". A 9-character name is left
					// whole.
					if (smpleName.length()>9) {
						smpleName = smpleName.substring(0,8) + "…";
					}
					map.put("SampleName", smpleName + num);
					map.put("Sampler", smList.get(i).getSampler());

					// Exactly two parts are needed: "Mix@split@C30" gives WorkName "Mix：" and Work
					// "C30". Any other count blanks both fields.
					String[] worklist = smList.get(i).getWork()
							.split("@split@");
					if (worklist.length == 2) {
						map.put("WorkName", worklist[0] + "：");
						map.put("Work", worklist[1]);
					} else {
						map.put("WorkName", "");
						map.put("Work", "");
					}
					map.put("Time", smList.get(i).getTime());
					map.put("State", status);
					datalist.add(map);
				}
				// The key order must match the view id order, because SimpleAdapter pairs them by
				// index.
				adap = new SimpleAdapter(getActivity(), datalist,
						R.layout.sample_item, new String[] { "SampleId",
								"SampleName", "Sampler", "WorkName", "Work",
								"Time", "State" }, new int[] {
								R.id.tv_sampleid, R.id.tv_samplename2,
								R.id.tv_sampler2,R.id.tv_work,R.id.tv_work2, R.id.tv_time2,
								R.id.tv_state2 });
				setListAdapter(adap);
				 // The context menu is registered only after the first successful load, so there
				 // is no menu before the list has data.
				 InitialListView();
			}
			break;
			
			case 2 :
			{
				mDialog.cancel();
				Bundle bd = msg.getData();
				String error = bd.getString("error");
				Toast.makeText(getActivity(), "删除数据失败！"+error, Toast.LENGTH_SHORT).show();
			}
			break;
			
			case 3:{
				
				mDialog.cancel();
				Toast.makeText(getActivity(), "删除数据成功！", Toast.LENGTH_SHORT).show();
				// Only datalist changes here; smList still holds the deleted sample until the next
				// load rebuilds the rows.
				datalist.remove(delete_item);
				adap.notifyDataSetChanged();
			}break;

			
			}
		}
		private void InitialListView()
		{
			lv2 = getListView();
			registerForContextMenu(lv2);
			lv2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					// Returning false leaves the long click unconsumed, so the registered context
					// menu still opens.
					return false;
				}
			});
			lv2.setEmptyView(tv);
		}
	};
	@Override
	public void onDestroy() {
		// mDialog is created by getData during onCreateView, so it is set whenever the view was
		// built.
		mDialog.dismiss();
		super.onDestroy();
	}
	class getSamplelistThread implements Runnable {

		public getSamplelistThread() {

		}

		@Override
		public void run() {
			// The encoded token is written back to the shared field, so "a+b" becomes "a%2Bb"
			// once. Later runs find no "+" and do not encode it again.
			if (token.indexOf("+") != -1) {
				token = URLEncoder.encode(token);
			}
			GetSampleServer(address, token);
		}

	}

	class deleteSampleThread implements Runnable {
		private String guid;

		public deleteSampleThread(String guid) {
			this.guid = guid;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			
			if (token.indexOf("+") != -1) {
				token = URLEncoder.encode(token);
			}
			String urlStr = address
					+ "/Service/MobileDeviceWebSvr.asmx/DeleteSampleInfo?token="
					+ token + "&sampleGuid=" + guid;

			try {
				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");

				if (conn.getResponseCode() == 200) {
					InputStream in = conn.getInputStream();
					String[] gr = MyFunction.DeleteSample(in);
					in.close();
					// gr[0] equal to "true" means the delete succeeded. Otherwise gr[1] carries
					// the server's error text into message 2.
					if (!"true".equals(gr[0])) {
						Bundle bundle = new Bundle();
						msg.what = 2;
						bundle.putString("error", gr[1]);
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else {
						msg.what = 3;
						handler.sendMessage(msg);
					}

				} else {

					Bundle bundle = new Bundle();
					msg.what = 2;
					bundle.putString("error", "连接服务器失败！"+conn.getResponseCode());
					msg.setData(bundle);
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();

				Bundle bundle = new Bundle();
				msg.what = 2;
				bundle.putString("error", "连接服务器异常！" + e.getMessage());
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

	}
}
