/*
 * Lets the user edit the login address and the picture address, both kept as rows of the
 * ConfigInfo table under fixed ids. onCreate fills the two fields through getConfigValue. The save
 * button writes both trimmed values back, returns them to the caller as extras of a RESULT_OK
 * intent and closes. The DataBase helper opened in onCreate serves the reads and the writes and is
 * closed in onDestroy.
 */
package com.example.textapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.database.DataBase;

/**
 * 设置登录地址和图片地址，保存在ConfigInfo中
 */
public class SettingActivity extends Activity {
	/**
	 * Row ids of the two settings in ConfigInfo; saving runs an update against these ids and never
	 * inserts a row.
	 */
	private static final String ADDRESS_ID = "0FE253B3-FD5C-4A1A-AC60-CEA46FE67270";
	private static final String PICADDRESS_ID = "B1A63452-671B-47F9-A250-4E103CE415E6";
	private EditText et_loginaddress;
	private EditText et_pictrueaddress;
	private DataBase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		et_loginaddress = (EditText) findViewById(R.id.et_loginaddress);
		et_pictrueaddress = (EditText) findViewById(R.id.et_pictrueaddress);
		db = new DataBase(this);
		et_loginaddress.setText(getConfigValue(ADDRESS_ID));
		et_pictrueaddress.setText(getConfigValue(PICADDRESS_ID));
		findViewById(R.id.bt_savesetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the table and the result intent get the trimmed text, so a field of only
				// spaces is saved as an empty string.
				String loginAddress = et_loginaddress.getText().toString().trim();
				String pictrueAddress = et_pictrueaddress.getText().toString().trim();
				SQLiteDatabase dbw = db.getWritableDatabase();
				String sql = "update ConfigInfo set ConfigValue=? where id=?";
				// One statement text serves both rows; the bind order is value then id, matching
				// the two placeholders.
				dbw.execSQL(sql, new String[] { loginAddress, ADDRESS_ID });
				dbw.execSQL(sql, new String[] { pictrueAddress, PICADDRESS_ID });
				Toast.makeText(getApplicationContext(), "设置已保存！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("loginAddress", loginAddress);
				intent.putExtra("pictrueAddress", pictrueAddress);
				// setResult has to come before finish for the caller to receive these extras.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Returns the ConfigValue of the first matching row, or an empty string when no row has this
	 * id, which then shows as an empty field.
	 */
	private String getConfigValue(String id) {
		String value = "";
		Cursor c = db.getReadableDatabase().rawQuery("select ConfigValue from ConfigInfo where id=?", new String[] { id });
		if (c.moveToFirst())
			value = c.getString(0);
		c.close();
		return value;
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
