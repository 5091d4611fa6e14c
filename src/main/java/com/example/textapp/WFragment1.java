/*
 * Lists the samples still awaiting handling for one project and opens a form screen for the sample
 * that is tapped. onCreateView reads the project from the fragment's arguments, and the login code
 * and server address from AppData. getData then starts a worker thread that calls GetsampleServer.
 * That method stores the parsed list in smList and posts message 1, or posts message 0 with an
 * error text. The handler keeps samples whose state is below 4, turns each one into a row map in
 * datalist and installs a SimpleAdapter. onListItemClick reads the row back out of datalist by
 * position, so datalist and the adapter must stay in the same order.
 */
package com.example.textapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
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

//待处理 检验列表
public class WFragment1 extends ListFragment {

	/**
	 * Written by the worker thread in GetsampleServer just before message 1 is sent, and read only
	 * by the handler's case 1.
	 */
	private List<Sample> smList;
	private AppData ad;
	private String address = "";
	private String token;
	private String projectId;
	private String projectName;
	private Bundle bd;
	private ProgressDialog mDialog;
	private SimpleAdapter adap;

	/**
	 * Values of the last tapped row. They stay set between clicks, so a tap whose position is not
	 * below datalist's size sends the previous row's values.
	 */
	private String click_item_id = "";
	private String click_item_name = "";
	private String click_item_uniqueName = "";
	private String click_item_work = "";
	private String click_item_state = "";

	/**
	 * A single list instance that the handler clears and refills in place; the adapter and
	 * onListItemClick both index it.
	 */
	private List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment; messages from the worker thread are handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> map;
			Sample sample;
			int count;
			// The reply came after the user left the screen: there is nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1: // 成功获取结果

				count = smList.size();
				datalist.clear();

				for (int i = 0; i < count; i++) {
					sample = smList.get(i);
					sample.getState();
					// 未办理 或 未完成检验的 样品
					if (sample.getState() != null && Integer.parseInt(sample.getState()) < 4) {
						map = new HashMap<String, Object>();
						String num = "";
						if (sample.getNumber() != null && !"null".equals(sample.getNumber())) {
							String[] numarr = sample.getNumber().split("-");
							// Keeps the last two dash-separated parts of the number, so "X-12-34"
							// gives "(12-34)". A number without a dash adds nothing.
							if (numarr.length > 1) {
								num = "(" + numarr[numarr.length - 2] + "-" + numarr[numarr.length - 1] + ")";
							}
						}
						map.put("SampleId", sample.getSampleId());
						String smpleName = sample.getSampleName();
						map.put("Type", smpleName);
						if (num.length() > 0) {
							// Strips the parentheses, so "(12-34)" is stored as "12-34". Without a
							// number the key is absent, and a click reads null for it.
							map.put("UniqueName", num.substring(1, num.length() - 1));
						}

						// Only names longer than 9 characters are cut, to 8 characters plus an
						// ellipsis. A 10-character name shows as 8 + "…", while a 9-character name
						// is kept whole.
						if (smpleName.length() > 9) {
							smpleName = smpleName.substring(0, 8) + "…";
						}
						map.put("SampleName", smpleName + num);
						map.put("Sampler", sample.getSampler());

						// The work text must hold exactly one "@split@". "Part@split@Wall 3" gives
						// WorkName "Part：" and Work "Wall 3"; no separator, or more than one,
						// leaves both blank.
						String[] worklist = sample.getWork().split("@split@");
						if (worklist.length == 2) {
							map.put("WorkName", worklist[0] + "：");
							map.put("Work", worklist[1]);
						} else {
							map.put("WorkName", "");
							map.put("Work", "");
						}
						map.put("Time", sample.getTime());

						// State "1" becomes the bind-code label and "2" the photo-or-witness
						// label. Any other kept state, such as "3", becomes the photo label;
						// onListItemClick decodes the label, not the state.
						if ("1".equals(sample.getState())) {
							map.put("State", "绑定监管码");
						} else if ("2".equals(sample.getState())) {
							map.put("State", "拍照或见证");
						} else {
							map.put("State", "拍照");
						}

						datalist.add(map);
					}
				}

				// 生成适配器的Item和动态数组对应的元素
				adap = new SimpleAdapter(getActivity(), datalist, R.layout.sample_item,
						new String[] { "SampleId", "SampleName", "Sampler", "WorkName", "Work", "Time", "State" },
						new int[] { R.id.tv_sampleid, R.id.tv_samplename2, R.id.tv_sampler2, R.id.tv_work, R.id.tv_work2,
								R.id.tv_time2, R.id.tv_state2 });

				mDialog.cancel();
				setListAdapter(adap);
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
	
		View v = inflater.inflate(R.layout.wfragment, container
	        , false); // returns a View 
	    // getArguments must return a bundle here; onListItemClick later writes into this same
	    // bundle.
	    bd = this.getArguments();
	    projectId = bd.getString("projectId", "");
		projectName = bd.getString("projectName", "");
		ad = (AppData) this.getActivity().getApplication();// 获得Application对象
		token = ad.getLoginUser().getCode();
		address = ad.getAddress();
		mDialog = new ProgressDialog(getActivity());
		
		ListView listview = (ListView) v.findViewById(android.R.id.list);
		// 正常情况下会显示ListView。如果ListView为空，则ListView会显示文字"没有数据"
		TextView tv = (TextView) v.findViewById(R.id.w_empty);
		tv.setText("没有数据");
		listview.setEmptyView(tv);
		
		getData(false);
		Log.i("WFragment1", "WFragment1->onCreateView");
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
		// Only showing the dialog is conditional. The request always starts on a new thread, and
		// its result comes back through the handler.
		if(isShow)
		{
			mDialog.show();
		}
		
		Thread getwSampleList = new Thread(new getSamplelistThread());
		getwSampleList.start();
		
		
	}
	
	class getSamplelistThread implements Runnable {
		@Override
		public void run() {
			// Only a token containing '+' is encoded, and the encoded value replaces the field. So
			// "a+b" becomes "a%2Bb", and a later request, finding no '+', sends it unchanged.
			if (token.indexOf("+") != -1) {
				token = URLEncoder.encode(token);
			}
			GetsampleServer(token);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (position < datalist.size()) {
			click_item_id = (String) datalist.get(position).get("SampleId");
			click_item_name = (String) datalist.get(position).get("Type");
			click_item_work = (String) datalist.get(position).get("Work");
			click_item_uniqueName = (String) datalist.get(position).get("UniqueName");

			// Turns the label back into a code that differs from the sample state. A row from
			// state 3 gives "1", state 2 gives "2", and state 1 gives "0".
			if ("拍照".equals(datalist.get(position).get("State").toString())) {
				click_item_state = "1";
			} else if ("拍照或见证".equals(datalist.get(position).get("State").toString())) {
				click_item_state = "2";
			} else {
				click_item_state = "0";
			}

		}
		// These keys are written into the fragment's own arguments bundle, so they stay there
		// across clicks. "formId" also receives the sample name.
		bd.putString("projectId", projectId);
		bd.putString("projectName", projectName);
		bd.putString("type", click_item_name);
		bd.putString("formId", click_item_name);
		bd.putString("workName", click_item_work);
		bd.putString("uniqueName", click_item_uniqueName);
		bd.putString("MaterialID", click_item_id);
		bd.putString("SampleState", click_item_state);

		bd.putBoolean("witnessuser", true);
		
		Intent intent = new Intent();
		intent.putExtras(bd);
		intent.setClass(getActivity(), WDynamicActivity.class);
		// Started through the host activity with request code 100, so the result goes to that
		// activity's onActivityResult.
		getActivity().startActivityForResult(intent, 100);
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

	private void GetsampleServer(String token) {

		Message msg = handler.obtainMessage();
		String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/GetSampleInfoList?" + "token=" + token
				+ "&projectTenderGuid=" + this.projectId;
		Log.i("WFragment1->GetsampleServer", urlStr);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// Only status 200 is parsed; any other status becomes message 0 with the code in its
			// text.
			if (conn.getResponseCode() == 200) {
				// 得到输入流
				InputStream is = conn.getInputStream();
				Object[] rst;
				try {
					// Index 0 of the result holds a Boolean success flag, and index 1 holds either
					// the sample list or an error message. The finally block closes the stream and
					// the connection even when parsing throws, and that exception then lands in
					// the catch below.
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
					// Assigned before sendMessage, so the handler's case 1 finds the new list.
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
