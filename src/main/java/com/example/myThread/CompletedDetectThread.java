/*
 * Submits completion of a detection task through ProxyService.CompletedDetect and always posts
 * exactly one what-0 message whose Bundle holds a "result" text and a "goBack" flag. Only an OK
 * StringResult reply sets goBack to true; other replies, HTTP errors and exceptions leave it false
 * with a message describing why.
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
 * 提交检测完成。what 0: "result"，成功时"goBack"为true（关闭页面）
 */
public class CompletedDetectThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String taskGuid;

	public CompletedDetectThread(String address, String token, String taskGuid, Handler handler) {
		this.token = token;
		this.address = address;
		this.taskGuid = taskGuid;
		this.handler = handler;
		// ProxyService appends the token to the query unencoded, so a '+' is encoded here to keep
		// it from being read as a space.
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		Bundle bundle = new Bundle();
		// Defaults to false so every failure path keeps the page open; only an OK reply overrides
		// it.
		bundle.putBoolean("goBack", false);
		try {
			ProxyService proxy = new ProxyService();
			ServiceResult serviceResult = proxy.CompletedDetect(address, token, taskGuid);
			if (serviceResult.getOk()) {
				StringResult data = new StringResult(serviceResult.getStream());
				// The StringResult has consumed the stream by now, so it can be closed.
				serviceResult.getStream().close();
				if (data.getResult().equals(StringResult.OK)) {
					bundle.putString("result", "提交成功");
					bundle.putBoolean("goBack", true);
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
