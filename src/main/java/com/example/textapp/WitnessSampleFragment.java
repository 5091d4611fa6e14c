/*
 * Shows the list of witnessed samples and reloads it each time the fragment resumes. onCreateView
 * inflates the layout and reads the login code and server address from AppData. onResume then
 * calls getData, which shows the progress dialog and hands the address, the token, the literal 2
 * and the handler to a GetWitnessSampleListThread. The handler receives either a serialized
 * WitnessSampleInfoList under "result", which it wraps in MyListViewAdapter, or a message text to
 * show in a toast.
 */
package com.example.textapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.WitnessSampleInfo;
import com.example.classes.WitnessSampleInfoList;
import com.example.myThread.GetWitnessSampleListThread;

public class WitnessSampleFragment extends ListFragment {
	private Button bt_scan, bt_photo;
	private TextView tv_count;
	private ListView lv_sample;
	private AppData ad;
	private String token;
	private String address;
	private ProgressDialog mDialog;
	private MyListViewAdapter adapter;
	private View rootView;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The reply came after the user left the screen: there is nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				mDialog.cancel();
				Bundle bundle = msg.getData();
				Toast.makeText(getActivity(), bundle.getString("result"), Toast.LENGTH_SHORT).show();

				// A reply with "goBack" set closes the host activity after the toast; without the
				// flag the activity stays open.
				if (bundle.getBoolean("goBack", false)) {
					getActivity().finish();
				}
				break;

			case 1:
				mDialog.cancel();
				bundle = msg.getData();
				WitnessSampleInfoList Datas = (WitnessSampleInfoList) bundle.getSerializable("result");
				adapter = new MyListViewAdapter(Datas);
				setListAdapter(adapter);
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen always fetches the list again. It
		// relies on onCreateView having set address and token first, which the fragment lifecycle
		// ensures.
		getData();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_witness_sample, container, false);
		lv_sample = (ListView) rootView.findViewById(android.R.id.list);
		// 正常情况下会显示ListView。如果ListView为空，则ListView会显示文字"没有数据"
		TextView tv = (TextView) rootView.findViewById(R.id.w_empty);
		tv.setText("没有数据");
		lv_sample.setEmptyView(tv);

		ad = (AppData) getActivity().getApplication();// 获得Application对象
		token = ad.getLoginUser().getCode();
		address = ad.getAddress();

		return rootView;
	}

	private void getData() {
		// The dialog is built once and reused across resumes, and showing it is skipped while it
		// is already up.
		if (mDialog == null) {
			mDialog = new ProgressDialog(getActivity());
		}
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		new Thread(new GetWitnessSampleListThread(address, token, 2, handler)).start();
	}

	/**
	 * Reads rows straight from the given list by position; getItemId returns the position itself.
	 */
	public class MyListViewAdapter extends BaseAdapter {
		public WitnessSampleInfoList Datas;

		public MyListViewAdapter(WitnessSampleInfoList datas) {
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
			// Inflates a row and sets its background only for a new row. Recycled rows reuse the
			// TextViews cached in their ViewHolder tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_item_witnesssample, null);
				convertView.setBackground(getResources().getDrawable(R.drawable.sampletype_bg));
				view = new ViewHolder();
				view.tv_jcfl = (TextView) convertView.findViewById(R.id.tv_jcfl);
				view.tv_ypmc = (TextView) convertView.findViewById(R.id.tv_ypmc);
				view.tv_gcbw = (TextView) convertView.findViewById(R.id.tv_gcbw);
				view.tv_jzrq = (TextView) convertView.findViewById(R.id.tv_jzrq);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			WitnessSampleInfo data = Datas.get(position);
			view.tv_jcfl.setText(data.getMatCate());
			view.tv_ypmc.setText(data.getSampleName());
			view.tv_gcbw.setText(data.getProjectPart());
			view.tv_jzrq.setText(data.getWitnessDate());
			return convertView;
		}

	}

	class ViewHolder {
		TextView tv_jcfl, tv_ypmc, tv_gcbw, tv_jzrq;
	}
}
