/*
 * Fetches all information for a sample by its supervision code and posts what 1 with a
 * deserialized CollectionSample, or what 0 with a "result" text. A server refusal, detected by
 * GetDeviceThread.message, also sets goBack to true so the caller can leave the page; HTTP errors
 * and exceptions post only the text.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.CollectionSample;
import com.example.classes.StringResult;
import com.example.entitybase.DataPacket;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

/**
 * 按监管码获取样品全部信息：what 1 带 Serializable "result"（CollectionSample）；what 0 带 "result"（提示信息），
 * 服务器拒绝时（如监管码不存在）另带 goBack = true。
 */
public class GetSampleFullInfoByCodeThread implements Runnable {
	private String code;
	private String address = "";
	private Handler handler;
	private String token;

	public GetSampleFullInfoByCodeThread(String address, String token,
			String code, Handler handler) {
		this.token = token;
		this.address = address;
		this.code = code;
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
		try {
			// ProxyService encodes the code itself, so it is passed as scanned.
			ServiceResult serviceResult = new ProxyService().GetSampleFullInfoByCode(address, token, code);
			if (serviceResult.getOk()) {
				String xml = DataPacket.ReadString(serviceResult.getStream());
				serviceResult.getStream().close();
				// A reply holding a Message element means the server refused, for example an
				// unknown code; anything else is parsed as a sample.
				StringResult refused = GetDeviceThread.message(xml);
				if (refused != null) {
					bundle.putString("result", refused.getRemark());
					// Only a refusal asks the caller to go back; connection failures leave goBack
					// unset.
					bundle.putBoolean("goBack", true);
				} else {
					CollectionSample sample = new CollectionSample();
					sample.Deserialize(xml);
					bundle.putSerializable("result", sample);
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
}
