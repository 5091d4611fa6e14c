/*
 * Part of the backend stand-in (see StubServer): site inspection tasks (seed/tasks.xml) and the picture
 * service {P}/RemoteSvrWebsite/Service/RemoteUpload.Remote, which keeps every uploaded photo (in a temp
 * dir) counted per dataGuid and MaterialType.
 */
package stubserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

public class Tasks {
	/** The four photo groups a task needs before it can be completed (SceneTaskTakePhotoActivity). */
	static final List<String> GROUPS = Arrays.asList("进场照片", "检测中照片", "离场照片", "设备照片");
	private static final Map<StubServer, Tasks> ALL = Collections.synchronizedMap(new WeakHashMap<StubServer, Tasks>());

	static class Task {
		String guid, personGuid, loginId, projectName, projectAddress, reportUnitName, linkMan, linkMobile,
				detectCategory, detectPosition;
		int stepId, photoCount;
	}

	/** One received photo: its upload's dataGuid and MaterialType, the saved file. */
	static class Upload {
		String dataGuid, materialType;
		File file;
	}

	private final StubServer s;
	private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private File dir;

	private Tasks(StubServer s) throws Exception {
		this.s = s;
		for (Element e : Store.elements(s.seed("tasks.xml"), "Task")) {
			Task t = new Task();
			t.guid = e.getAttribute("guid");
			t.personGuid = e.getAttribute("personGuid");
			t.loginId = e.getAttribute("loginId");
			t.stepId = Integer.parseInt(e.getAttribute("stepId"));
			t.projectName = e.getAttribute("projectName");
			t.projectAddress = e.getAttribute("projectAddress");
			t.reportUnitName = e.getAttribute("reportUnitName");
			t.linkMan = e.getAttribute("linkMan");
			t.linkMobile = e.getAttribute("linkMobile");
			t.detectCategory = e.getAttribute("detectCategory");
			t.detectPosition = e.getAttribute("detectPosition");
			tasks.put(t.guid, t);
		}
	}

	public static void register(StubServer s) throws Exception {
		final Tasks t = new Tasks(s);
		ALL.put(s, t);
		s.method("GetSceneTasks", t::getSceneTasks);
		s.method("UpdatePhotoCount", t::updatePhotoCount);
		s.method("CompletedDetect", t::completedDetect);
		s.path("/RemoteSvrWebsite/Service/RemoteUpload.Remote", t::upload);
	}

	/** Number of photos the picture service has received for dataGuid. */
	public static int uploads(StubServer s, String dataGuid) {
		return uploads(s, dataGuid, null);
	}

	/** Number of photos received for dataGuid in one MaterialType (null = any). */
	public static int uploads(StubServer s, String dataGuid, String materialType) {
		synchronized (s.store) {
			int n = 0;
			for (Upload u : ALL.get(s).uploads) {
				if (u.dataGuid.equals(dataGuid) && (materialType == null || materialType.equals(u.materialType))) {
					n++;
				}
			}
			return n;
		}
	}

	/** The user's tasks still being inspected (step 4), with the photo counts last stored by UpdatePhotoCount. */
	private Reply getSceneTasks(Request r) {
		Store.User u = s.store.user(r);
		if (u == null) {
			return Reply.asmx("<Error_Result><Msg>登录已过期，请重新登录</Msg></Error_Result>");
		}
		StringBuilder xml = new StringBuilder("<PersonTaskList>");
		for (Task t : tasks.values()) {
			if (t.loginId.equals(u.loginId) && t.stepId == 4) {
				xml.append("<PersonTask><Guid>").append(t.guid).append("</Guid><PersonGuid>").append(t.personGuid)
						.append("</PersonGuid><ProjectName>").append(t.projectName)
						.append("</ProjectName><ProjectAddress>").append(t.projectAddress)
						.append("</ProjectAddress><ReportUnitName>").append(t.reportUnitName)
						.append("</ReportUnitName><ProjectLinkMan>").append(t.linkMan)
						.append("</ProjectLinkMan><ProjectLinkMobile>").append(t.linkMobile)
						.append("</ProjectLinkMobile><DetectCategory>").append(t.detectCategory)
						.append("</DetectCategory><DetectPosition>").append(t.detectPosition)
						.append("</DetectPosition><StepId>").append(t.stepId).append("</StepId><PhotoCount>")
						.append(t.photoCount).append("</PhotoCount></PersonTask>");
			}
		}
		return Reply.asmx(xml.append("</PersonTaskList>").toString());
	}

	/** The task of the request's taskGuid if it belongs to the token's user, else null. */
	private Task task(Request r) {
		Store.User u = s.store.user(r);
		Task t = tasks.get(r.param("taskGuid"));
		return u != null && t != null && t.loginId.equals(u.loginId) ? t : null;
	}

	/** Stores the number of photos received for the task (checked against the person's assignment). */
	private Reply updatePhotoCount(Request r) {
		Task t = task(r);
		if (t == null || !t.personGuid.equals(r.param("personGuid"))) {
			return Reply.message(false, 1, "检测任务不存在", "");
		}
		t.photoCount = uploads(s, t.guid);
		return Reply.message(true, 0, "", String.valueOf(t.photoCount));
	}

	/** Completes the task once every photo group has a received photo; it then leaves the task list. */
	private Reply completedDetect(Request r) {
		Task t = task(r);
		if (t == null || t.stepId != 4) {
			return Reply.message(false, 1, "检测任务不存在或已完成", "");
		}
		List<String> missing = new ArrayList<String>();
		for (String group : GROUPS) {
			if (uploads(s, t.guid, group) == 0) {
				missing.add(group);
			}
		}
		if (!missing.isEmpty()) {
			return Reply.message(false, 2, String.join("、", missing) + "未上传", "");
		}
		t.stepId = 5;
		return Reply.message(true, 0, "", "");
	}

	/**
	 * The multipart body Uploader and PictureActivity write: "--boundary", the file part (name = the file's
	 * MD5 hex, filename = its path), the file, CRLF; then the form fields as "--boundary" parts in UTF-8;
	 * then "--boundary--", as a multipart parser reads it.
	 */
	private Reply upload(Request r) throws Exception {
		byte[] b = r.body;
		byte[] delim = ("--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9))
				.getBytes(StandardCharsets.ISO_8859_1);
		int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int d = indexOf(b, delim, headEnd);
		if (indexOf(b, delim, 0) != 0 || headEnd < 0 || d < 2 || b[d - 2] != '\r' || b[d - 1] != '\n') {
			return Reply.status(400, "bad multipart body");
		}
		String head = new String(b, 0, headEnd, StandardCharsets.UTF_8);
		int n = head.indexOf("name=\"") + 6;
		String md5 = head.substring(n, head.indexOf('"', n));
		byte[] file = Arrays.copyOfRange(b, headEnd + 4, d - 2);
		byte[] end = (new String(delim, StandardCharsets.ISO_8859_1) + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		int e = indexOf(b, end, d);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : new String(b, d, Math.max(e - d, 0), StandardCharsets.UTF_8).split(new String(delim, StandardCharsets.ISO_8859_1) + "\r\n")) {
			int name = part.indexOf("name=\"") + 6;
			int value = part.indexOf("\r\n\r\n") + 4;
			if (name > 5 && value > 3 && part.endsWith("\r\n")) {
				fields.put(part.substring(name, part.indexOf('"', name)), part.substring(value, part.length() - 2));
			}
		}
		if (e < 0 || e + end.length != b.length) {
			return Reply.status(400, "bad multipart end");
		}
		if (s.store.tokens.get(fields.get("Token")) == null) {
			return Reply.status(401, "invalid token");
		}
		BigInteger digest = new BigInteger(1, MessageDigest.getInstance("MD5").digest(file));
		if (!md5.matches("[0-9a-fA-F]+") || !digest.equals(new BigInteger(md5, 16))) {
			return Reply.status(400, "MD5 mismatch");
		}
		if (dir == null) {
			dir = Files.createTempDirectory("stub-uploads").toFile();
			dir.deleteOnExit();
		}
		Upload u = new Upload();
		u.dataGuid = fields.containsKey("dataGuid") ? fields.get("dataGuid") : "";
		u.materialType = fields.get("MaterialType");
		u.file = File.createTempFile("photo", ".jpg", dir);
		u.file.deleteOnExit();
		Files.write(u.file.toPath(), file);
		uploads.add(u);
		return Reply.text("OK");
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			int j = 0;
			while (j < what.length && b[i + j] == what[j]) {
				j++;
			}
			if (j == what.length) {
				return i;
			}
		}
		return -1;
	}
}
