/*
 * Part of the backend stand-in (see StubServer): device inspection, seeded from stubs/server/seed/devices.xml.
 * A device is found by the code on its label; its positions report the photos the picture service received
 * for them (Tasks.uploads, dataGuid = position guid) and when the last one came in; the inspection is
 * submitted once any position has a photo.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Devices {
	static class Device {
		String guid, code, propertyRecord, deviceType, state;
		final List<Position> positions = new ArrayList<Position>();
	}

	static class Position {
		String guid, name, photoDate = "";
		int received;
	}

	public static void register(StubServer s) throws Exception {
		final Map<String, Device> devices = new LinkedHashMap<String, Device>();
		for (Element e : Store.elements(s.seed("devices.xml"), "Device")) {
			Device d = new Device();
			d.guid = e.getAttribute("guid");
			d.code = e.getAttribute("code");
			d.propertyRecord = e.getAttribute("propertyRecord");
			d.deviceType = e.getAttribute("deviceType");
			d.state = e.getAttribute("state");
			for (Element pe : Store.elements(e, "Position")) {
				Position p = new Position();
				p.guid = pe.getAttribute("guid");
				p.name = pe.getAttribute("name");
				d.positions.add(p);
			}
			devices.put(d.guid, d);
		}
		s.method("GetDeviceByCode", r -> {
			if (s.store.user(r) == null) {
				return Reply.message(false, 1, "登录已失效，请重新登录", "");
			}
			for (Device d : devices.values()) {
				if (d.code.equals(r.param("code"))) {
					return Reply.asmx("<Device><Guid>" + d.guid + "</Guid><PropertyRecord>" + d.propertyRecord
							+ "</PropertyRecord><DeviceType>" + d.deviceType + "</DeviceType></Device>");
				}
			}
			return Reply.message(false, 2, "设备编号不存在", "");
		});
		s.method("GetDevicePositions", r -> {
			Device d = devices.get(r.param("deviceGuid"));
			if (s.store.user(r) == null || d == null) {
				return Reply.message(false, 1, s.store.user(r) == null ? "登录已失效，请重新登录" : "设备不存在", "");
			}
			StringBuilder xml = new StringBuilder("<DevicePositions>");
			for (Position p : received(s, d)) {
				xml.append("<DevicePosition><Guid>" + p.guid + "</Guid><PositionName>" + p.name
						+ "</PositionName><PhotoDate>" + p.photoDate + "</PhotoDate><PhotoCount>" + p.received
						+ "</PhotoCount></DevicePosition>");
			}
			return Reply.asmx(xml.append("</DevicePositions>").toString());
		});
		s.method("ModifyDeviceState", r -> {
			Device d = devices.get(r.param("deviceGuid"));
			if (s.store.user(r) == null || d == null) {
				return Reply.message(false, 1, s.store.user(r) == null ? "登录已失效，请重新登录" : "设备不存在", "");
			}
			if ("1".equals(d.state)) {
				return Reply.message(false, 3, "该设备的检测已提交", "");
			}
			for (Position p : received(s, d)) {
				if (p.received > 0) {
					d.state = "1";
					return Reply.message(true, 0, "提交成功", "");
				}
			}
			return Reply.message(false, 4, "尚无检测部位上传照片，不能提交", "");
		});
	}

	/** The device's positions with the photos received for each; a new photo sets the position's last photo date. */
	static List<Position> received(StubServer s, Device d) {
		for (Position p : d.positions) {
			int n = Tasks.uploads(s, p.guid);
			if (n > p.received) {
				p.photoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			}
			p.received = n;
		}
		return d.positions;
	}
}
