/*
 * Part of the backend stand-in (see StubServer): login, registration, the form metadata the app
 * stores after login, and the update check ({address}/version.xml with the package it names).
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Accounts {

	public static void register(StubServer s) throws Exception {
		Document forms = s.seed("forms.xml");
		String formsVersion = forms.getDocumentElement().getAttribute("version");
		Element update = s.seed("version.xml").getDocumentElement();
		s.store.appVersion = Integer.parseInt(text(update, "version"));
		String apk = "/files/" + text(update, "name") + ".apk";

		s.method("Login", r -> {
			Store.User u = s.store.users.get(r.param("loginId"));
			if (!Store.APP_ID.equals(r.param("appId"))) {
				return result(false, "", "应用标识无效！");
			}
			if (u == null || !u.passwordHash.equals(r.param("passWord"))) {
				return result(false, "", "用户名或密码错误！");
			}
			return result(true, s.store.login(u) + "|" + u.userName + "|" + formsVersion, "");
		});
		s.method("Register", r -> {
			String loginId = r.param("loginId"), userName = r.param("userName"), hash = r.param("passWord");
			if (!Store.APP_ID.equals(r.param("appId")) || loginId.isEmpty() || userName.isEmpty() || hash.isEmpty()) {
				return result(false, "", "注册信息不完整！");
			}
			if (s.store.users.containsKey(loginId)) {
				return result(false, "", "登录名已存在！");
			}
			Store.User u = new Store.User();
			u.loginId = loginId;
			u.userName = userName;
			u.passwordHash = hash;
			s.store.users.put(loginId, u);
			return result(true, "", "");
		});
		s.method("GetFormMetadatas", r -> {
			if (s.store.user(r) == null) {
				return Reply.asmx("<FormMetadatas><Success>false</Success><Msg>令牌无效，请重新登录！</Msg></FormMetadatas>");
			}
			StringBuilder sb = new StringBuilder("<FormMetadatas><Success>true</Success>");
			for (Element f : Store.elements(forms, "Form")) {
				sb.append("<Form>");
				fields(sb, f, "Guid", "FormId", "Title", "Ver", "XmlNodeName");
				sb.append("</Form>");
				for (Element e : Store.elements(f, "Element")) {
					sb.append("<Element>");
					fields(sb, e, "Guid", "ElementId", "Title", "XmlNodeName", "Type", "Description", "Splitchar", "OrderId");
					sb.append("<FormGuid>").append(f.getAttribute("Guid")).append("</FormGuid></Element>");
					for (Element o : Store.elements(e, "Option")) {
						sb.append("<Option>");
						fields(sb, o, "Guid", "Name", "OrderId", "ForeignKey");
						sb.append("<ElementGuid>").append(e.getAttribute("Guid")).append("</ElementGuid></Option>");
					}
				}
			}
			return Reply.asmx(sb.append("</FormMetadatas>").toString());
		});
		s.path("/version.xml", r -> Reply.xml("<update><version>" + s.store.appVersion + "</version><name>" + text(update, "name")
				+ "</name><url>" + s.address() + apk + "</url></update>"));
		s.path(apk, r -> new Reply(200, "application/vnd.android.package-archive",
				Files.readAllBytes(new File(s.seedDir, apk.substring("/files/".length())).toPath())));
	}

	/** The reply MyFunction.Login reads (also for other calls answering success or an error text). */
	public static Reply result(boolean ok, String code, String msg) {
		return Reply.asmx("<Result><Success>" + ok + "</Success><Code>" + code + "</Code><Msg>" + msg + "</Msg></Result>");
	}

	private static void fields(StringBuilder sb, Element e, String... names) {
		for (String n : names) {
			sb.append('<').append(n).append('>').append(e.getAttribute(n)).append("</").append(n).append('>');
		}
	}

	private static String text(Element parent, String tag) {
		return Store.elements(parent, tag).get(0).getTextContent().trim();
	}
}
