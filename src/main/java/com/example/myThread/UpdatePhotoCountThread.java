/*
 * Asks the server to refresh the uploaded-photo count of one person's detection task and always
 * posts exactly one message. An OK reply posts what 2 with no "result", telling the caller to
 * reload; a refusal, an HTTP error or an exception posts what 0 with a "result" text. goBack is
 * set to false before the request and never changed, so it is false on every path.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.StringResult;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

/**
 * 通知服务器更新检测任务的已上传照片数。
 * what 2: 成功，重新加载；what 0: "result" + "goBack"(false)
 */
public class UpdatePhotoCountThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String taskGuid;
	private String personGuid;

	public UpdatePhotoCountThread(String address, String token, String taskGuid, String personGuid, Handler handler) {
		this.token = token;
		this.address = address;
		this.taskGuid = taskGuid;
		this.personGuid = personGuid;
		this.handler = handler;
		// The token is encoded only when it contains '+', as ProxyService does not encode it.
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putBoolean("goBack", false);
		try {
			ProxyService proxy = new ProxyService();
			ServiceResult serviceResult = proxy.UpdatePhotoCount(address, token, taskGuid, personGuid);
			if (serviceResult.getOk()) {
				StringResult data = new StringResult(serviceResult.getStream());
				serviceResult.getStream().close();
				// A null result throws here and ends in the catch, which reports it as an
				// exception.
				if (data.getResult().equals(StringResult.OK)) {
					// Success carries no text; the Bundle only has goBack false.
					msg.what = 2;
				} else {
					bundle.putString("result", data.getRemark());
				}
			} else {
				bundle.putString("result", "连接服务器失败！错误码：" + serviceResult.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("result", "连接服务器异常！" + e.getMessage());
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
