/*
 * Reports one sample as completed to the server through ProxyService on a background thread and
 * answers with one Message to the handler. Every bundle holds a "result" text and goBack false.
 * The what code stays 0 for a server-side rejection, a failed connection or an exception, and is 3
 * only when the returned StringResult equals StringResult.OK.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.StringResult;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

public class JzSampleCompletedThread implements Runnable{
	private String address = "";
	private Handler handler;
	private String token;
	private String sampleGuid;

	public JzSampleCompletedThread(String address, String token, String sampleGuid, Handler mHandler) {
		this.token = token;
		this.address = address;
		this.sampleGuid = sampleGuid;
		this.handler = mHandler;
		// Only tokens containing '+' are URL-encoded, so "a+b" is sent as "a%2Bb" and any other
		// token is passed as given.
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}
	
	@Override
	public void run() {
		// One message is prepared up front and each path ends by sending it, so the handler gets
		// exactly one reply.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		try {
			ProxyService proxy = new ProxyService();
			ServiceResult serviceResult = proxy.JzSampleCompleted(address, token, sampleGuid);
			if (serviceResult.getOk()) {
				StringResult data;
				try {
					data = new StringResult(serviceResult.getStream());
				} finally {
					// The stream is closed even if parsing throws, and that exception then goes to
					// the outer catch as a what=0 reply.
					serviceResult.getStream().close();
				}
				// A result other than OK is the server's own message and is shown as the reply
				// text.
				if (!data.getResult().equals(StringResult.OK)) {
					Bundle bundle = new Bundle();
					bundle.putString("result", data.getResult());
					bundle.putBoolean("goBack", false);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("result", "提交成功");
					bundle.putBoolean("goBack", false);
					msg.what = 3;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("result",
						"连接服务器失败！" + "错误码：" + serviceResult.getCode());
				bundle.putBoolean("goBack", false);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("result", "连接服务器异常！" + e.getMessage());
			bundle.putBoolean("goBack", false);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

}
