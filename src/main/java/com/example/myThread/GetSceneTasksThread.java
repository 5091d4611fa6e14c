/*
 * Fetches the current user's on-site inspection tasks and sets each task's count of photos taken
 * on this device before posting the list. A non-null message in the deserialized list marks a
 * refusal and becomes the "error" text with what 0. On success each task's person guid is run
 * through ImageInfoManager.select with a callback that only counts, then the list is posted under
 * "PersonTaskList" with what 1.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.PersonTask;
import com.example.classes.PersonTaskList;
import com.example.database.DataBase;
import com.example.entitybase.DataPacket;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;

import java.net.URLEncoder;

/**
 * 获取当前用户的现场检测任务，并统计每个任务在本机拍摄的照片数。
 * what 1: "PersonTaskList"；what 0: "error"
 */
public class GetSceneTasksThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private DataBase db;

	public GetSceneTasksThread(String address, String token, Handler handler, DataBase db) {
		this.token = token;
		this.address = address;
		this.handler = handler;
		this.db = db;
		// The token is encoded only when it contains '+', as ProxyService does not encode it.
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		Bundle bundle = new Bundle();
		try {
			ProxyService proxy = new ProxyService();
			ServiceResult serviceResult = proxy.GetSceneTasks(address, token);
			if (serviceResult.getOk()) {
				PersonTaskList dataList = new PersonTaskList();
				dataList.Deserialize(DataPacket.ReadString(serviceResult.getStream()));
				serviceResult.getStream().close();
				// The list's message is set when the server refused, and then no tasks are
				// counted.
				if (dataList.getMsg() != null) {
					bundle.putString("error", dataList.getMsg());
				} else {
					for (int i = 0; i < dataList.size(); i++) {
						PersonTask task = dataList.get(i);
						// A one-element array lets the anonymous callback increment a counter that
						// this loop can read afterwards.
						final int[] count = new int[1];
						ImageInfoManager.select(db, task.getPersonGuid(), new ImageInfoManager.IHandle() {
							@Override
							public boolean doWork(ImageInfo image) {
								// Every image is counted and true keeps the select going, so the
								// total is all local photos for the person.
								count[0]++;
								return true;
							}
						});
						task.setPictureCount(count[0]);
					}
					bundle.putSerializable("PersonTaskList", dataList);
					msg.what = 1;
				}
			} else {
				bundle.putString("error", "连接服务器失败！错误码：" + serviceResult.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("error", "出现异常！" + e.getMessage());
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
