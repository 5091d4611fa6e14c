/*
 * Submits a device inspection through ProxyService.ModifyDeviceState and always posts exactly one
 * what-0 message. The server's remark is the "result" whether or not it accepted; goBack is true
 * only when the reply's result equals StringResult.OK, while HTTP errors and exceptions post a
 * text without goBack.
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
 * 提交设备检测：what 0 带服务器的答复 "result"，提交成功时 "goBack" 为true。
 */
public class ModifyDeviceStateThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String deviceGuid;

	public ModifyDeviceStateThread(String address, String token, String deviceGuid, Handler handler) {
		this.address = address;
		this.token = token;
		this.deviceGuid = deviceGuid;
		this.handler = handler;
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		Bundle bundle = new Bundle();
		try {
			ServiceResult serviceResult = new ProxyService().ModifyDeviceState(address, token, deviceGuid);
			if (serviceResult.getOk()) {
				StringResult data = new StringResult(serviceResult.getStream());
				serviceResult.getStream().close();
				bundle.putString("result", data.getRemark());
				// Comparing from the constant side gives false instead of throwing when the result
				// is null.
				bundle.putBoolean("goBack", StringResult.OK.equals(data.getResult()));
			} else {
				bundle.putString("result", "连接服务器失败！" + serviceResult.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("result", "连接服务器失败！" + e.getMessage());
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
