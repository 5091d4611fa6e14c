/*
 * Keeps one photo file id in the PhotoImageId row of the IdGenerator table, so the id chosen
 * before the camera starts is still there when its result arrives.
 */
package com.example.sqliteDb;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.database.DataBase;

import java.util.UUID;

/**
 * 照片文件名编号，保存在表IdGenerator的PhotoImageId行：拍照前newId生成新编号，拍照返回后getId取回同一编号
 */
public class IdGenerator {
	private static final String PHOTOIMAGEID = "PhotoImageId";

	// 当前编号（最近一次newId生成的编号）
	public static String getId(DataBase db) {
		String id = null;
		Cursor c = db.getWritableDatabase().rawQuery("select Id from IdGenerator where Name=?",
				new String[] { PHOTOIMAGEID });
		// Returns null when the PhotoImageId row is missing.
		if (c.moveToFirst())
			id = c.getString(0);
		c.close();
		return id;
	}

	// 生成并保存新编号
	public static String newId(DataBase db) {
		String id = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put("Id", id);
		// update only rewrites an existing row. If PhotoImageId is absent, nothing is stored and
		// getId keeps returning null.
		db.getWritableDatabase().update("IdGenerator", values, "Name=?", new String[] { PHOTOIMAGEID });
		return id;
	}
}
