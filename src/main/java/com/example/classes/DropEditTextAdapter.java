/*
 * Array adapter that shows each string of the given list in the platform's single-text
 * simple_list_item_1 row.
 */
package com.example.classes;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * DropEditText 下拉列表的适配器，每行显示一个字符串。
 */
public class DropEditTextAdapter extends ArrayAdapter<String> {

	public DropEditTextAdapter(Context context, List<String> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}
}
