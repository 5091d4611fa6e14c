/*
 * Requests the current user's projects directly over HTTP and splits them into top-level groups
 * and their child projects. A reply starting with "<Projects>" is deserialized and grouped; any
 * other reply is read as a StringResult whose remark becomes the "error". Success posts what 1
 * with "datalist" holding the groups list and a parallel list of child lists; every failure posts
 * what 0 with "error".
 */
package com.example.myThread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.classes.ProjectInfo;
import com.example.classes.StringResult;
import com.example.entitybase.DataList;
import com.example.entitybase.DataPacket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取当前用户的工程列表：工程分组及其标段（子工程）。
 * what 1："datalist" 的 [0] 为分组列表，[1] 为与之平行的子工程列表；what 0："error"。
 */
public class GetProjectThread implements Runnable {
	private String address = "";
	private Handler handler;
	private String token;

	public GetProjectThread(String address, String token, Handler handler) {
		this.address = address;
		this.token = token;
		this.handler = handler;
		if (this.token.indexOf("+") != -1)
			this.token = URLEncoder.encode(this.token);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		msg.what = 0;
		try {
			// Builds the service URL itself rather than going through ProxyService; the token is
			// appended as stored after the '+' encoding.
			URL url = new URL(address + "/Service/MobileDeviceWebSvr.asmx/GetProject?token=" + token);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				String xml = DataPacket.ReadString(in);
				in.close();
				// Only a reply that begins exactly with the tag is treated as project data.
				if (xml.startsWith("<Projects>")) {
					DataList<ProjectInfo> all = new DataList<ProjectInfo>() {
						@Override
						public ProjectInfo newInstance() {
							return new ProjectInfo();
						}
					};
					all.Deserialize(xml);
					// 没有上级的为工程分组，其余按上级Id归入对应分组
					List<ProjectInfo> groups = new ArrayList<ProjectInfo>();
					List<List<ProjectInfo>> children = new ArrayList<List<ProjectInfo>>();
					for (ProjectInfo p : all.GetDats()) {
						// A project with an empty parent id is a group; each group gets an empty
						// child list at the same index, keeping the two lists parallel.
						if ("".equals(p.getParentId())) {
							groups.add(p);
							children.add(new ArrayList<ProjectInfo>());
						}
					}
					// Each project joins the child list of every group whose id equals its parent
					// id. For example A(id 1, parent ""), B(id 2, parent "1") and C(id 3, parent
					// "9") give groups [A] and children [[B]]; C has no matching group and is left
					// out.
					for (ProjectInfo p : all.GetDats()) {
						for (int i = 0; i < groups.size(); i++) {
							if (groups.get(i).getId().equals(p.getParentId()))
								children.get(i).add(p);
						}
					}
					ArrayList list = new ArrayList();
					list.add(groups);
					list.add(children);
					bundle.putParcelableArrayList("datalist", list);
					msg.what = 1;
				} else {
					StringResult rst = new StringResult();
					rst.Deserialize(xml);
					bundle.putString("error", "获取工程失败！" + rst.getRemark());
				}
			} else {
				// Reads the status again only to put it into the message.
				bundle.putString("error", "连接服务器失败！错误码：" + conn.getResponseCode());
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions get a fixed message with no detail from the exception.
			bundle.putString("error", "连接服务器出现异常！");
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
