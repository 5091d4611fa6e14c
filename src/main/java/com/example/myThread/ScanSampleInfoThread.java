/*
 * Sends a scanned supervise code to the server through ProxyService on a background thread and
 * answers with one Message to the handler. The what code is 0 on every path, so the receiver tells
 * the outcomes apart by the "result" text and the goBack flag. goBack is true for both server
 * answers, OK and rejection, and is absent when the connection fails or an exception is thrown.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.StringResult;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

public class ScanSampleInfoThread implements Runnable {
	private String superviseCode;
	private String address = "";
	private Handler handler;
	private String token;

	public ScanSampleInfoThread(String address, String token,
			String superviseCode, Handler handler) {
		this.token = token;
		this.address = address;
		this.superviseCode = superviseCode;
		this.handler = handler;
		// Only tokens containing '+' are URL-encoded, so "a+b" becomes "a%2Bb" and other tokens
		// are passed unchanged.
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		try {
			ProxyService proxy = new ProxyService();
			ServiceResult serviceResult = proxy.ScanSampleInfo(address, token, superviseCode);
			if (serviceResult.getOk()) {
				StringResult data;
				try {
					data = new StringResult(serviceResult.getStream());
				} finally {
					// Closed even if parsing throws; that exception is then reported through the
					// catch below.
					serviceResult.getStream().close();
				}
				// Any result other than OK is passed on as the server's message; OK becomes a
				// fixed success text.
				if (!data.getResult().equals(StringResult.OK)) {
					Bundle bundle = new Bundle();
					bundle.putString("result", data.getResult());
					bundle.putBoolean("goBack", true);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("result", "收样成功");
					bundle.putBoolean("goBack", true);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("result",
						"连接服务器失败！" + serviceResult.getCode());
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("result", "出现异常！" + e.getMessage());
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

}
