/*
 * Reads the local photos recorded for one person's task and attaches a 200x200 thumbnail to each,
 * collecting them in a list. ImageInfoManager.select drives the loop by calling doWork per image;
 * an OutOfMemoryError while decoding posts a what-0 message and returns false from doWork. The
 * what-1 message with "AttachFileInfo" is sent only when select returns true.
 */
package com.example.myThread;

import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.database.DataBase;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.util.ArrayList;

/**
 * 读取某一人员任务在本机的照片并生成缩略图。
 * what 1: "AttachFileInfo"；what 0: "result"（内存不足）
 */
public class GetImageInfoThread implements Runnable {
	private String personGuid;
	private DataBase db;
	/**
	 * Filled from the select callback; the thread owns it until it is handed to the Bundle.
	 */
	private ArrayList<ImageInfo> Images;
	private Handler handler;

	public GetImageInfoThread(DataBase myHelper, String personGuid, Handler handler) {
		this.handler = handler;
		this.personGuid = personGuid;
		this.db = myHelper;
		Images = new ArrayList<ImageInfo>();
	}

	@Override
	public void run() {
		boolean ok = ImageInfoManager.select(this.db, this.personGuid, new ImageInfoManager.IHandle() {
			@Override
			public boolean doWork(ImageInfo image) {
				try {
					// Decodes the full image and scales it to 200x200, which is where memory can
					// run out on large photos.
					image.setThumbnail(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(image.getImagePath()), 200, 200));
				} catch (OutOfMemoryError e) {
					Log.e("GetImageInfoThread", e.getMessage());
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("result", "出现异常！" + e.getMessage());
					msg.what = 0;
					msg.setData(bundle);
					handler.sendMessage(msg);
					// Returning false tells select that this image failed, after the error message
					// has been posted.
					return false;
				}
				// An image is added only once its thumbnail is set.
				Images.add(image);
				return true;
			}
		});
		if (ok) {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("AttachFileInfo", Images);
			msg.what = 1;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
