/*
 * Uploads one image file and its metadata through Uploader as an AsyncTask, showing a horizontal
 * progress dialog fed by Uploader's progress events. On success onPostExecute marks the image as
 * sent both in memory and in the database, and on failure it shows the response code in a toast.
 * Either way it then passes the image and the success flag to the optional IHandle callback.
 */
package com.example.myThread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.example.classes.AttachmentInfo;
import com.example.classes.ResponseCode;
import com.example.classes.Uploader;
import com.example.classes.UserInfo;
import com.example.database.DataBase;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

public class UpLoadPictrueTask extends AsyncTask<String, Integer, ResponseCode> {
	private Activity activity;
	private UserInfo user;
	private ImageInfo iamge;
	private String picAddress;
	private String token;
	private IHandle handler;
	private ProgressDialog dg = null;
	private DataBase db;

	/**
	 * Callback run on the UI thread after an upload with the image and whether it succeeded; its
	 * return value is ignored.
	 */
	public interface IHandle {
		boolean doWork(ImageInfo image, boolean isOk);
	}

	public UpLoadPictrueTask(Activity activity, UserInfo user, ImageInfo image,
			DataBase myHelper, String pictrueAddress, String token,
			IHandle handle) {
		this.activity = activity;
		this.iamge = image;
		picAddress = pictrueAddress;
		this.token = token;
		this.user = user;
		this.handler = handle;
		this.db = myHelper;
	}

	@Override
	protected void onPreExecute() {
		// With an empty address only a toast is shown and the task is not cancelled, so
		// doInBackground still runs and dg stays null, which the progress and dismiss steps check
		// for.
		if ("".equals(picAddress)) {
			Toast.makeText(activity.getApplicationContext(), "请先设置图片发送地址！",
					Toast.LENGTH_LONG).show();
		} else {
			dg = new ProgressDialog(activity);
			dg.setMessage("正在发送...");
			dg.setIndeterminate(false);
			dg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dg.setProgress(0);
			dg.setCancelable(false);
			dg.show();
		}
	}

	@Override
	protected ResponseCode doInBackground(String... params) {
		// Each progress event from Uploader is republished so onProgressUpdate can move the dialog
		// on the UI thread.
		Uploader ui = new Uploader(token, picAddress, user, true);
		ui.AddProgressListener(new Uploader.ProgressListener() {
			@Override
			public void progressEvent(int progress) {
				publishProgress(progress);
			}
		});
		AttachmentInfo data = new AttachmentInfo();
		data.setSampleGuid(iamge.getDataGuid());
		data.setFileName(iamge.getImagePath());
		data.setLatitude(iamge.getLatitude());
		data.setLongitude(iamge.getLongitude());
		data.setPhotoDate(iamge.getTakeTime());
		data.setMaterialType(iamge.getMaterialType());
		data.setGType(iamge.getType());
		ResponseCode responseCode = ui.upload(data);
		// The unboxing throws NullPointerException when getSuccess() is null, before the result
		// reaches onPostExecute.
		responseCode.getSuccess().booleanValue();
		return responseCode;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (dg != null) {
			dg.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(ResponseCode result) {
		super.onPostExecute(result);
		if (dg != null) {
			dg.dismiss();
		}
		// 修改图片状态码为已发送
		if (result.getSuccess()) {
			iamge.setIsSend(1);
			ImageInfoManager.updateIsSend(this.db, iamge.getGuid(), 1);
		} else {
			Toast.makeText(this.activity.getApplicationContext(),
					result.getCode(), Toast.LENGTH_LONG).show();
		}
		if (this.handler != null) {
			this.handler.doWork(iamge, result.getSuccess());
		}
	}
}
