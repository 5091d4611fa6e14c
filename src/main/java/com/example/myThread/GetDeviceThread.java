package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.Device;
import com.example.classes.StringResult;
import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 根据扫描到的设备编号获取设备：what 1 带 Serializable "result"（Device），what 0 带 "result"（提示信息）。
 */
public class GetDeviceThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String code;

	public GetDeviceThread(String address, String token, String code, Handler m) {
		this.address = address;
		this.token = token;
		this.code = code;
		handler = m;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		Bundle bundle = new Bundle();
		try {
			String xml = call(address, "GetDeviceByCode", token, "code", code);
			StringResult refused = message(xml);
			if (refused != null) {
				bundle.putString("result", refused.getRemark());
			} else {
				Device device = new Device();
				device.Deserialize(xml);
				bundle.putSerializable("result", device);
				msg.what = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("result", "连接服务器失败！" + e.getMessage());
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * GET {address}/Service/MobileDeviceWebSvr.assx/method?token=..&name=value; returns the reply's XML.
	 * A reply other than HTTP 200 throws with its code.
	 */
	static String call(String address, String method, String token, String name, String value) throws Exception {
		// Only a token containing '+' is URL-encoded, since '+' in a query decodes to a space.
		if (token.indexOf("+") != -1)
			token = URLEncoder.encode(token);
		URL url = new URL(address + "/Service/MobileDeviceWebSvr.assx/" + method + "?token=" + token
				+ "&" + name + "=" + URLEncoder.encode(value, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() != 200)
			throw new IOException("错误码：" + conn.getResponseCode());
		InputStream in = conn.getInputStream();
		String xml = DataPacket.ReadString(in);
		in.close();
		return xml;
	}

	/**
	 * The server refuses with a Message (StringResult) instead of the data asked for; null when the reply is data.
	 */
	static StringResult message(String xml) throws Exception {
		if (xml.indexOf("<Message>") == -1)
			return null;
		StringResult data = new StringResult();
		data.Deserialize(xml);
		return data;
	}
}
