/*
 * Hosts WitnessSampleFragment's list of samples awaiting witnessed delivery, with a scan button
 * that runs MipcaActivityCapture. The scanned code is looked up in the fragment adapter's data. A
 * match opens WitnessTakePhotoActivity with that sample's guid and closes this page; otherwise a
 * toast says why nothing happened.
 */
package com.example.qr_codescan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.WitnessSampleInfo;
import com.example.textapp.R;
import com.example.textapp.WitnessSampleFragment;
import com.example.textapp.WitnessTakePhotoActivity;

/**
 * 待见证送样列表页面：列出待送样的样品，扫描样品的见证编号后进入该样品的拍照页面
 */
public class WitnessSampleActivityCapture extends FragmentActivity {
	/**
	 * Request code for the scan; onActivityResult ignores results for any other code.
	 */
	private static final int SCANCODE = 1;
	private WitnessSampleFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_witness_sample_capture);
		fragment = new WitnessSampleFragment();
		// The fragment is added once here, and the field keeps it so onActivityResult can reach
		// its adapter.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.witnesssample_container, fragment).commit();

		findViewById(R.id.btn_witnesssampleback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 扫描样品二维码
		findViewById(R.id.bt_scansample).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WitnessSampleActivityCapture.this, MipcaActivityCapture.class);
				intent.putExtra("type", "SuperviseCode");
				startActivityForResult(intent, SCANCODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCANCODE || resultCode != RESULT_OK)
			return;
		// 扫描结果由扫描页面保存在AppData中
		String code = ((AppData) getApplication()).getSuperviseCode();
		// An empty scan leaves the list open so the user can scan again.
		if (code.length() == 0) {
			Toast.makeText(this, "未扫描到有效数据或数据为空", Toast.LENGTH_LONG).show();
			return;
		}
		WitnessSampleFragment.MyListViewAdapter adapter = (WitnessSampleFragment.MyListViewAdapter) fragment.getListAdapter();
		// A null adapter, as before the fragment has loaded its list, is treated the same as a
		// code missing from the list.
		WitnessSampleInfo sample = adapter == null ? null : adapter.Datas.findByCode(code);
		if (sample == null) {
			Toast.makeText(this, "待见证送样列表中没有此样品：" + code, Toast.LENGTH_LONG).show();
			return;
		}
		// 进入样品拍照页面，完成后由拍照页面重新打开本页面
		Intent intent = new Intent(this, WitnessTakePhotoActivity.class);
		intent.putExtra(WitnessTakePhotoActivity.SAMPLEGUID, sample.getGuid());
		startActivity(intent);
		finish();
	}
}
