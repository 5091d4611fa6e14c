/*
 * Reads and writes photo records in the ImageInfo table and their owner links in ImageInfoOwner.
 * Each select builds its SQL from COLUMNS and hands it to query, which maps each row, oldest
 * TakeTime first, to an ImageInfo and passes it to the caller's IHandle. Two select overloads find
 * photos through ImageInfoOwner links and two through the record's own OwnerGuid column. Updates
 * change one integer column by Guid.
 */
package com.example.sqliteDb;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.database.DataBase;

/**
 * 本地照片表ImageInfo及其归属表ImageInfoOwner的读写
 */
public class ImageInfoManager {

	/**
	 * 逐条处理查询到的照片，返回false时停止查询
	 */
	public interface IHandle {
		/**
		 * Called once per row; returning false stops the loop and makes select return false.
		 */
		boolean doWork(ImageInfo image);
	}

	/**
	 * The column order fixes the indices query reads, with Guid at 0 and Type at 13, so any change
	 * here must be matched there.
	 */
	private static final String COLUMNS = "i.Guid,i.TakePerson,i.MaterialType,i.ImagePath,i.Latitude,i.Longitude,"
			+ "i.TakeTime,i.Sequence,i.IsSend,i.Md5,i.OwnerGuid,i.IsChecked,i.DataGuid,i.Type";

	// 按归属表查询某一数据（如见证样品）某一类别的全部照片
	public static boolean select(DataBase db, String guid, String materialType, IHandle h) {
		return query(db, "select " + COLUMNS + " from ImageInfo i inner join ImageInfoOwner o on o.ImageInfoGuid=i.Guid"
				+ " where o.OwnerGuid=? and i.MaterialType=? order by i.TakeTime", new String[] { guid, materialType }, h);
	}

	// 按归属表查询某一数据某一类别中选中（isChecked）的未发送照片
	public static boolean select(DataBase db, String guid, String materialType, int isChecked, IHandle h) {
		// rawQuery takes only string arguments, so the flag is sent as its decimal text, for
		// example "1".
		return query(db, "select " + COLUMNS + " from ImageInfo i inner join ImageInfoOwner o on o.ImageInfoGuid=i.Guid"
				+ " where o.OwnerGuid=? and i.MaterialType=? and i.IsChecked=? and i.IsSend=0 order by i.TakeTime",
				new String[] { guid, materialType, String.valueOf(isChecked) }, h);
	}

	// 查询某一所有者（如人员任务）的全部照片
	public static boolean select(DataBase db, String ownerGuid, IHandle h) {
		return query(db, "select " + COLUMNS + " from ImageInfo i where i.OwnerGuid=? order by i.TakeTime",
				new String[] { ownerGuid }, h);
	}

	// 查询某一所有者选中（isChecked）的未发送照片
	public static boolean select(DataBase db, String ownerGuid, int isChecked, IHandle h) {
		return query(db, "select " + COLUMNS + " from ImageInfo i where i.OwnerGuid=? and i.IsChecked=? and i.IsSend=0"
				+ " order by i.TakeTime", new String[] { ownerGuid, String.valueOf(isChecked) }, h);
	}

	private static boolean query(DataBase db, String sql, String[] args, IHandle h) {
		Cursor c = db.getWritableDatabase().rawQuery(sql, args);
		// The finally closes the cursor on every exit, including an early stop by the handler or
		// an exception thrown from it.
		try {
			while (c.moveToNext()) {
				ImageInfo image = new ImageInfo();
				image.setGuid(c.getString(0));
				image.setTakePerson(c.getString(1));
				image.setMaterialType(c.getString(2));
				image.setImagePath(c.getString(3));
				image.setLatitude(c.getDouble(4));
				image.setLongitude(c.getDouble(5));
				image.setTakeTime(c.getString(6));
				image.setSequence(c.getInt(7));
				image.setIsSend(c.getInt(8));
				image.setMd5(c.getString(9));
				image.setOwnerGuid(c.getString(10));
				image.setIsChecked(c.getInt(11) == 1);
				image.setDataGuid(c.getString(12));
				image.setType(c.getInt(13));
				if (!h.doWork(image))
					return false;
			}
		} finally {
			c.close();
		}
		// Also true when no row matched, so callers cannot tell an empty result from a full pass.
		return true;
	}

	public static void insert(DataBase db, ImageInfo image) {
		ContentValues values = new ContentValues();
		values.put("Guid", image.getGuid());
		values.put("TakePerson", image.getTakePerson());
		values.put("MaterialType", image.getMaterialType());
		values.put("ImagePath", image.getImagePath());
		values.put("Latitude", image.getLatitude());
		values.put("Longitude", image.getLongitude());
		values.put("TakeTime", image.getTakeTime());
		values.put("Sequence", image.getSequence());
		values.put("IsSend", image.getIsSend());
		values.put("Md5", image.getMd5());
		values.put("OwnerGuid", image.getOwnerGuid());
		// Flag and Thumbnail are not stored. IsChecked is written as 1 or 0 to match query's test
		// for 1.
		values.put("IsChecked", image.getIsChecked() ? 1 : 0);
		values.put("DataGuid", image.getDataGuid());
		values.put("Type", image.getType());
		db.getWritableDatabase().insert("ImageInfo", null, values);
	}

	public static void delete(DataBase db, String guid) {
		// Removes only the ImageInfo row; its ImageInfoOwner links are removed separately by
		// deleteImageInfoOwner.
		db.getWritableDatabase().delete("ImageInfo", "Guid=?", new String[] { guid });
	}

	public static void updateIsChecked(DataBase db, String guid, int isChecked) {
		update(db, guid, "IsChecked", isChecked);
	}

	public static void updateIsSend(DataBase db, String guid, int isSend) {
		update(db, guid, "IsSend", isSend);
	}

	/**
	 * Shared by the two update methods, which are the only places the column name comes from.
	 */
	private static void update(DataBase db, String guid, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.getWritableDatabase().update("ImageInfo", values, "Guid=?", new String[] { guid });
	}

	public static void insertImageInfoOwner(DataBase db, String imageGuid, String ownerGuid) {
		ContentValues values = new ContentValues();
		values.put("ImageInfoGuid", imageGuid);
		values.put("OwnerGuid", ownerGuid);
		db.getWritableDatabase().insert("ImageInfoOwner", null, values);
	}

	public static void deleteImageInfoOwner(DataBase db, String imageGuid) {
		db.getWritableDatabase().delete("ImageInfoOwner", "ImageInfoGuid=?", new String[] { imageGuid });
	}

	public static String selectOwnerGuid(DataBase db, String imageGuid) {
		String result = null;
		Cursor c = db.getWritableDatabase().rawQuery("select OwnerGuid from ImageInfoOwner where ImageInfoGuid=?",
				new String[] { imageGuid });
		// Returns only the first linked owner, or null when the image has none.
		if (c.moveToFirst())
			result = c.getString(0);
		c.close();
		return result;
	}
}
