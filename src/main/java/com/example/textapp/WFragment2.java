/*
 * Lists the samples that are past the handling stage for one project and opens a view screen for
 * the sample that is tapped. onCreateView reads the project id, login code and server address,
 * then calls getData. getData shows the dialog and starts a worker thread that calls
 * GetSamplelistServer. That method requests the same sample-list endpoint as WFragment1, stores
 * the parsed list in smList and posts message 1, or posts message 0 with an error text. The
 * handler keeps samples whose state is above 3, builds a fresh datalist of row maps with witness
 * data and installs a SimpleAdapter. A click passes the row's id and number suffix to
 * ViewSampleActivity.
 */
package com.example.textapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class WFragment2 extends ListFragment {

	/**
	 * Written by the worker thread just before message 1 is sent; only the handler's case 1 reads
	 * it.
	 */
	private List<Sample> smList;
	private String sampleId = "";
	private String sampleName = "";
	private AppData ad;
	private String address = "";
	private String token;
	private String projectId;
	private ProgressDialog mDialog;
	private SimpleAdapter adap;
	private List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

	/**
	 * Runs on the Looper of the thread that creates the fragment, receiving messages from the
	 * worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> map;
			int count;
			// The reply came after the user left the screen: there is nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				count = smList.size();
				// Replaces the list instead of clearing it. onListItemClick reads the field, so it
				// sees the list built here, which the new adapter also holds.
				datalist = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < count; i++) {
					// Keeps states 4 and above. "3" is skipped, and a null state is skipped before
					// parsing.
					if (smList.get(i).getState() != null && Integer.parseInt(smList.get(i).getState()) > 3) {
						map = new HashMap<String, Object>();

						String num = "";
						if (smList.get(i).getNumber() != null && !"null".equals(smList.get(i).getNumber())) {
							String[] numArr = smList.get(i).getNumber().split("-");
							// "X-12-34" gives "(12-34)", and a number without a dash adds nothing.
							if (numArr.length > 1) {
								num = "(" + numArr[numArr.length - 2] + "-" + numArr[numArr.length - 1] + ")";
							}
						}
						map.put("SampleId", smList.get(i).getSampleId());

						String smpleName = smList.get(i).getSampleName();

						if (smpleName.length() > 9) {
							// Names longer than 9 characters show as 8 characters plus an
							// ellipsis; a name of exactly 9 stays whole.
							smpleName = smpleName.substring(0, 8) + "…";
						}
						map.put("SampleName", smpleName + num);
						// Holds the parenthesized suffix, such as "(12-34)", or "" when there is
						// no number; a click sends it on as sampleName.
						map.put("SampleNum", num);
						map.put("Sampler", smList.get(i).getSampler());
						map.put("Witnesser", smList.get(i).getWitnesser());
						// Exactly one "@split@" splits the work text into label and value.
						// Otherwise both are blank.
						String[] worklist = smList.get(i).getWork().split("@split@");
						if (worklist.length == 2) {
							map.put("WorkName", worklist[0] + "：");
							map.put("Work", worklist[1]);
						} else {
							map.put("WorkName", "");
							map.put("Work", "");
						}

						// A missing witness time shows as an empty cell instead of null.
						map.put("witnessTime", smList.get(i).getWitnessTime() != null ? smList.get(i).getWitnessTime() : "");

						map.put("Time", smList.get(i).getTime());
						// "4" shows witness done and "6" shows change under review. Any other kept
						// state, such as "5", shows the submission form as generated.
						if ("4".equals(smList.get(i).getState())) {
							map.put("State", "见证完成");
						} else if ("6".equals(smList.get(i).getState())) {
							map.put("State", "修改审核中");
						} else {
							map.put("State", "已生成送检单");
						}
						datalist.add(map);
					}
				}

				// 生成适配器的Item和动态数组对应的元素
				adap = new SimpleAdapter(getActivity(), datalist, R.layout.sample_item_w,
						new String[] { "SampleId", "SampleName", "Sampler", "WorkName", "Work","Witnesser", "witnessTime", "Time",
								"State" },
						new int[] { R.id.tv_sampleid_w, R.id.tv_samplename2_w, R.id.tv_sampler2_w, R.id.tv_work_w, R.id.tv_work2_w,R.id.tv_witnesser2_w, R.id.tv_witnestime2_w,R.id.tv_time2_w,
								R.id.tv_state2_w });
				setListAdapter(adap);
				mDialog.cancel();

				break;
			case 0:// 返回错误信息
				mDialog.cancel();
				Bundle data = msg.getData();
				String error = data.getString("error");
				Toast.makeText(getActivity(), "获取数据失败！" + error, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment2, container
		        , false); // returns a View 
		projectId = this.getArguments().getString("projectId", "");
		ad = (AppData) this.getActivity().getApplication();// 获得Application对象
		token = ad.getLoginUser().getCode();
		address = ad.getAddress();
		mDialog = new ProgressDialog(getActivity());
		
		ListView listview = (ListView) v.findViewById(android.R.id.list);
		// 正常情况下会显示ListView。如果ListView为空，则显示空视图
		TextView tv = (TextView) v.findViewById(R.id.f2_empty);
		listview.setEmptyView(tv);
		// Unlike WFragment1, this shows the dialog for the first load.
		getData(true);
		
		return v;
	}
	
	/**
	 * 获取数据
	 * 
	 * @param isShow 是否显示进度对话框
	 * 
	 */
	public void getData(boolean isShow) {
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if(isShow)
		{
			mDialog.show();
		}
		
		Thread getSampleList = new Thread(new getSampleDataThread());
		getSampleList.start();
		
		
	}

	class getSampleDataThread implements Runnable {
		@Override
		public void run() {
			// The encoded token replaces the field, so "a+b" becomes "a%2Bb" and is not encoded
			// again on a later request.
			if (token.indexOf("+") != -1) {
				token = URLEncoder.encode(token);
			}
			GetSamplelistServer(token);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The fields keep the last tap's values, so a position not below datalist's size sends
		// them again.
		if (position < datalist.size()) {
			sampleId = (String) datalist.get(position).get("SampleId");
			sampleName = (String) datalist.get(position).get("SampleNum");
		}

		Bundle bd = new Bundle();
		bd.putString("sampleId", sampleId);
		bd.putString("sampleName", sampleName);

		Intent intent = new Intent();
		intent.putExtras(bd);
		intent.setClass(getActivity(), ViewSampleActivity.class);
		// Opened with startActivity, so no result comes back here.
		getActivity().startActivity(intent);
	}
	
	private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
		    int layoutResourceId){
		 
		    //inflate the layout
		    View layout = inflater.inflate(layoutResourceId
		        , container, false);
		 
		    return layout;  // return the layout so the onCreateView can return it as well
		}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	private void GetSamplelistServer(String token) {

		Message msg = handler.obtainMessage();
		String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/GetSampleInfoList?" + "token=" + token
				+ "&projectTenderGuid=" + this.projectId;
		try {
			URL url = new URL(urlStr);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			// Only status 200 is parsed; other statuses become message 0 carrying the code.
			if (conn.getResponseCode() == 200) {
				// 得到输入流
				InputStream is = conn.getInputStream();

				Object[] rst;
				try {
					// Index 0 of the result is a Boolean success flag, and index 1 is the list or
					// an error message. The finally block closes the stream and the connection
					// even if parsing throws.
					rst = MyFunction.getSampleList(is);
				} finally {
					is.close();
					conn.disconnect();
				}
				if (!(Boolean) rst[0]) {
					Bundle data = new Bundle();
					data.putString("error", rst[1].toString());
					msg.setData(data);
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					// Set before sendMessage so that case 1 reads the new list.
					smList = (List<Sample>) rst[1];
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} else {
				// 连接失败
				Bundle data = new Bundle();
				data.putString("error", "连接失败!错误码：" + conn.getResponseCode());
				msg.setData(data);
				msg.what = 0;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception is reported as message 0 with its message text appended.
			e.printStackTrace();

			Bundle data = new Bundle();
			data.putString("error", "连接服务器异常！" + e.getMessage());
			msg.setData(data);
			msg.what = 0;
			handler.sendMessage(msg);

		}
	}

	@Override
	public void onDestroy() {
		mDialog.dismiss();
		super.onDestroy();
	}
}
