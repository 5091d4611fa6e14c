/*
 * Static helpers used across the app: shortening text, reading the network type, launching the
 * camera to a numbered file under external storage, making 200x200 thumbnails, and formatting and
 * comparing dates. Each method is independent; only StartTakingPictures touches shared state,
 * through IdGenerator and the database.
 */
package com.example.mytools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.example.database.DataBase;
import com.example.sqliteDb.IdGenerator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilTool {

	/**
	 * 超过maxLen个字符时截断并加省略号
	 */
	public static String getBrief(String text, int maxLen) {
		// Null comes back as "" so callers can display the result directly.
		if (text == null)
			return "";
		// Only text longer than maxLen is cut, so "abcdef" with 3 gives "abc..." and "abc" with 3
		// stays "abc".
		if (text.length() > maxLen)
			return text.substring(0, maxLen) + "...";
		return text;
	}

	/**
	 * 获取网络状态 0:无网络 1:WIFI 2:GPRS
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return 2;
			}
		}
		// No active network, an unavailable one or any type other than WiFi and mobile all give 0.
		return 0;
	}

	/**
	 * 启动相机，照片保存为<外部存储>/Material/<新编号>.jpg，拍照返回后用IdGenerator.getId取回该编号
	 */
	public static void StartTakingPictures(Activity activity, DataBase db, int requestCode) {
		File photofile = new File(Environment.getExternalStorageDirectory().getPath() + "/Material");
		if (!photofile.exists() || !photofile.isDirectory()) {
			// Creates the folder and any missing parents before the camera is asked to write into
			// it.
			photofile.mkdirs();
		}
		try {
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name comes from a new id in the database, which ties the photo to the id
			// the caller retrieves afterwards.
			File filename = new File(photofile, IdGenerator.newId(db) + ".jpg");
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filename));
			activity.startActivityForResult(in, requestCode);
		} catch (ActivityNotFoundException ae) {
			// Reached only when no app on the device handles the capture intent.
			Toast.makeText(activity.getApplicationContext(), "启动相机失败！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 生成200x200缩略图，文件不存在或无法解码时返回null
	 */
	public static Bitmap generateThumbnail(Context context, String path) {
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), 200, 200);
	}

	public static String getNowDateTime() {
		// 24-hour time with seconds, in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 按日期（yyyy-MM-dd）比较：date1晚于date2返回1，早于返回-1，相同或无法解析返回0
	 */
	public static int compareDate(String date1, String date2) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// parse stops after the date part, so full timestamps compare by day only; signum maps
			// any positive or negative compareTo result onto 1 or -1.
			return Integer.signum(format.parse(date1).compareTo(format.parse(date2)));
		} catch (ParseException e) {
			return 0;
		}
	}
}
