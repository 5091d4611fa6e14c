/*
 * Loads a device's inspection positions from the server and fills in each position's local picture
 * count, then posts what 1 with the list or what 0 with a "result" text. A server refusal is
 * recognised through GetDeviceThread.message and also sets goBack to true; HTTP errors and
 * exceptions post only the text. Each count is a count(*) over the local ImageInfo table with
 * DataGuid equal to the position's guid.
 */
package com.example.myThread;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.SecurityDevicePosition;
import com.example.classes.StringResult;
import com.example.database.DataBase;
import com.example.entitybase.DataList;
import com.example.entitybase.DataPacket;
import com.example.proxy.ProxyService;
import com.example.proxy.ServiceResult;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 获取设备的检测部位：服务器给出部位、最后拍照时间和已上传数，本机已拍数取自本地ImageInfo（DataGuid = 部位guid）。
 */
public class GetDevicePositionsThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;
	private String deviceGuid;
	private DataBase db;

	public GetDevicePositionsThread(String address, String token, String deviceGuid, Handler handler, DataBase db) {
		this.address = address;
		this.token = token;
		this.deviceGuid = deviceGuid;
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
			ServiceResult serviceResult = new ProxyService().GetDevicePositions(address, token, deviceGuid);
			if (serviceResult.getOk()) {
				// The whole body is read into a string so it can be tested for a refusal first and
				// deserialized afterwards.
				String xml = DataPacket.ReadString(serviceResult.getStream());
				serviceResult.getStream().close();
				StringResult refused = GetDeviceThread.message(xml);
				if (refused != null) {
					bundle.putString("result", refused.getRemark());
					bundle.putBoolean("goBack", true);
				} else {
					// The anonymous subclass tells DataList how to create each element while
					// deserializing.
					DataList<SecurityDevicePosition> positions = new DataList<SecurityDevicePosition>() {
						@Override
						public SecurityDevicePosition newInstance() {
							return new SecurityDevicePosition();
						}
					};
					positions.Deserialize(xml);
					SQLiteDatabase sd = db.getReadableDatabase();
					for (SecurityDevicePosition position : positions.GetDats()) {
						// count(*) always yields exactly one row, so moveToFirst succeeds and a
						// position with no local photos gets 0.
						Cursor c = sd.rawQuery("select count(*) from ImageInfo where DataGuid=?",
								new String[] { position.getGuid() });
						c.moveToFirst();
						position.setPictrueCount(c.getInt(0));
						c.close();
					}
					// The receiver reads the list as the first element under "datalist".
					ArrayList list = new ArrayList();
					list.add(positions.GetDats());
					bundle.putParcelableArrayList("datalist", list);
					// Set only on success; every other path keeps what 0.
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
