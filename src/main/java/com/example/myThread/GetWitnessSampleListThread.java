/*
 * Fetches a witness-sample list of the requested type and posts what 1 with a deserialized
 * WitnessSampleInfoList, or what 0 with a "result" text. A refusal is recognised by a Msg element
 * in the reply, whose inner text is taken out by string offsets and which also sets goBack to
 * true. HTTP errors and exceptions post only the text.
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.WitnessSampleInfoList;
import com.example.entitybase.DataPacket;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;

/**
 * 获取见证送样的样品列表，type为列表类别（2：待送样）。
 * what 1带回"result"（WitnessSampleInfoList），what 0带回提示"result"和"goBack"。
 */
public class GetWitnessSampleListThread implements Runnable {
	private String address = "";
	private String token;
	private int type;
	private Handler handler;

	public GetWitnessSampleListThread(String address, String token, int type, Handler handler) {
		this.address = address;
		this.token = token;
		this.type = type;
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
			// The int type is sent as its decimal string.
			ServiceResult serviceResult = new ProxyService().GetWitnessSampleList(address, token, type);
			if (serviceResult.getOk()) {
				String xml = DataPacket.ReadString(serviceResult.getStream());
				serviceResult.getStream().close();
				// 服务器拒绝时返回<Msg>错误信息</Msg>，回到上一页
				int start = xml.indexOf("<Msg>");
				if (start != -1) {
					// start + 5 skips the five characters of "<Msg>", so "<Msg>abc</Msg>" yields
					// "abc"; without a closing tag substring throws and the catch reports the
					// exception instead.
					bundle.putString("result", xml.substring(start + 5, xml.indexOf("</Msg>")));
					bundle.putBoolean("goBack", true);
				} else {
					WitnessSampleInfoList list = new WitnessSampleInfoList();
					list.Deserialize(xml);
					bundle.putSerializable("result", list);
					msg.what = 1;
				}
			} else {
				bundle.putString("result", "连接服务器失败！" + serviceResult.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("result", "连接服务器异常！" + e.getMessage());
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
