/*
 * Loads the image records for one guid and material type through ImageInfoManager.select, gives
 * each a 200×200 thumbnail and collects them in Images, then posts the list to the handler. The
 * per-record callback returns false and sends a what=0 error message when decoding runs out of
 * memory. The what=1 message carrying the list under "AttachFileInfo" is sent only when select
 * returns true, and how select combines per-record results is up to ImageInfoManager.
 */
package com.example.myThread;

import android.graphics.Bitmap;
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

public class GetImageInfoExThread implements Runnable {
	private String guid;
	private String materialType;
	private DataBase db;
	private ArrayList<ImageInfo> Images;
	private Handler handler;
	public GetImageInfoExThread(DataBase myHelper, String guid, String materialType, Handler handler) {
		this.handler = handler;
		this.guid = guid;
		this.materialType = materialType;
		this.db = myHelper;
		Images = new ArrayList<ImageInfo>();
	}

	@Override
	public void run() {
		boolean ok = ImageInfoManager.select(this.db, this.guid, this.materialType, new ImageInfoManager.IHandle(){
			@Override
			public boolean doWork(ImageInfo image) {
				boolean ok = false;
				// The record is added before decoding, so it stays in the list even when its
				// thumbnail fails.
				Images.add(image);
				try{ 
					// Decodes the full image file, then scales and centre-crops it to 200×200
					// pixels.
					Bitmap btmp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(image.getImagePath()), 200, 200);
					image.setThumbnail(btmp);					
					ok = true;
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					Log.e("GetImageInfoThread", e.getMessage());
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("result", "出现异常！" + e.getMessage());
					msg.what = 0;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				return ok;
			}
		});
		if(ok){
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("AttachFileInfo", Images);
			msg.what = 1;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
