/*
 * Lists every form in the local FormInfo table by title. Tapping one opens DynamicActivity with
 * this fragment's project arguments plus that form's id. The list is read again from the database
 * on each GetMaterialData call.
 */
package com.example.textapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.database.DataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建样品：列出登录时同步到本地的材料类型（表单），点击一项打开该表单填写新样品。
 */
public class Fragment1 extends ListFragment {
	private String projectId = "";
	private String projectName = "";
	private String workName = "";
	private List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment1, container, false);
		// The host must set the arguments; each missing key defaults to an empty string.
		Bundle bd = getArguments();
		projectId = bd.getString("projectId", "");
		projectName = bd.getString("projectName", "");
		workName = bd.getString("workName", "");
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setEmptyView(v.findViewById(R.id.f1_empty));
		GetMaterialData();
		Log.i("Fragment1", "Fragment1->onCreateView");
		return v;
	}

	/**
	 * 从本地数据库重新读取材料类型
	 */
	public void GetMaterialData() {
		SQLiteDatabase dbr = new DataBase(getActivity()).getReadableDatabase();
		Cursor c = dbr.rawQuery("select FormId,Title from FormInfo", null);
		// Cleared before refilling so repeated calls do not duplicate rows.
		datalist.clear();
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("FormId", c.getString(0));
			map.put("Title", c.getString(1));
			datalist.add(map);
		}
		c.close();
		// The handle is closed after the read, and a new DataBase is opened on each call.
		dbr.close();
		// The adapter wraps datalist itself, so the clicked position indexes datalist directly.
		setListAdapter(new SimpleAdapter(getActivity(), datalist, android.R.layout.simple_list_item_1,
				new String[] { "Title" }, new int[] { android.R.id.text1 }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Bundle bundle = new Bundle();
		bundle.putString("projectId", projectId);
		bundle.putString("projectName", projectName);
		bundle.putString("workName", workName);
		bundle.putString("formId", (String) datalist.get(position).get("FormId"));
		// Request code 100 is sent through the host activity so that the host's onActivityResult
		// receives the result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(getActivity(), DynamicActivity.class);
		// 由宿主启动，保存成功返回 RESULT_OK 时 SampleTabActivity 随之关闭
		getActivity().startActivityForResult(intent, 100);
	}
}
