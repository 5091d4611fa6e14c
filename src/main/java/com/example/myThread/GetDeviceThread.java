/*
 * Fetches the device matching a scanned code and posts what 1 with the deserialized Device, or
 * what 0 with a text when the server refuses, the status is not 200 or an exception occurs. It
 * also holds the refusal test shared by GetDevicePositionsThread and
 * GetSampleFullInfoByCodeThread. Unlike those two, a refusal here does not set goBack.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.Device;
import com.example.classes.StringResult;
import com.example.entitybase.DataPacket;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

/**
 * 根据扫描到的设备编号获取设备：what 1 带 Serializable "result"（Device），what 0 带 "result"（提示信息）。
 */
public class GetDeviceThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String code;

	public GetDeviceThread(String address, String token, String code, Handler handler) {
		this.address = address;
		this.token = token;
		this.code = code;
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
			ServiceResult serviceResult = new ProxyService().GetDeviceByCode(address, token, code);
			if (serviceResult.getOk()) {
				String xml = DataPacket.ReadString(serviceResult.getStream());
				serviceResult.getStream().close();
				// A non-null result means the server returned a Message instead of device data.
				StringResult refused = message(xml);
				if (refused != null) {
					bundle.putString("result", refused.getRemark());
				} else {
					Device device = new Device();
					device.Deserialize(xml);
					bundle.putSerializable("result", device);
					msg.what = 1;
				}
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

	/**
	 * The server refuses with a Message (StringResult) instead of the data asked for; null when the reply is data.
	 */
	static StringResult message(String xml) throws Exception {
		// The test is a plain substring search for the tag anywhere in the reply; replies without
		// it are treated as data.
		if (xml.indexOf("<Message>") == -1)
			return null;
		StringResult data = new StringResult();
		data.Deserialize(xml);
		return data;
	}
}
