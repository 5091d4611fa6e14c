/*
 * Part of the backend stand-in (see StubServer): the state shared by its calls, seeded from
 * stubs/server/seed/seed.xml: accounts and their tokens, projects with the users' roles, samples
 * and supervise codes. Each area's own data (forms, tasks, devices, ...) is kept by its class.
 */
package stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Store {
	/** The app's constants of LoginActivity: appId and the salt of the password hash. */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String SALT = "YOUR_PASSWORD_SALT";

	public static class User {
		public String loginId, passwordHash, userName;
	}

	public static class Project {
		public String id, name, parentId;
		/** loginId → roles joined by "|", e.g. "试验员|见证员". */
		public final Map<String, String> roles = new LinkedHashMap<String, String>();
	}

	public static class Sample {
		public String guid, projectId, formId, ver, data, state, number, sampler, witness, time, witnessTime;
		public final List<String> codes = new ArrayList<String>();
		public boolean received;
	}

	public static class Code {
		public String code, projectId, expires, sampleGuid;
	}

	/** The app version that version.xml announces (seed/version.xml, the app's own); a test may raise it. */
	public int appVersion;
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, User> tokens = new LinkedHashMap<String, User>();
	public final Map<String, Project> projects = new LinkedHashMap<String, Project>();
	public final Map<String, Sample> samples = new LinkedHashMap<String, Sample>();
	public final Map<String, Code> codes = new LinkedHashMap<String, Code>();

	public Store(Document seed) throws Exception {
		for (Element e : elements(seed, "User")) {
			User u = new User();
			u.loginId = e.getAttribute("loginId");
			u.passwordHash = hash(e.getAttribute("password"));
			u.userName = e.getAttribute("userName");
			users.put(u.loginId, u);
		}
		for (Element e : elements(seed, "Project")) {
			Project p = new Project();
			p.id = e.getAttribute("id");
			p.name = e.getAttribute("name");
			p.parentId = e.getAttribute("parentId");
			for (Element r : elements(e, "Role")) {
				p.roles.put(r.getAttribute("loginId"), r.getAttribute("roles"));
			}
			projects.put(p.id, p);
		}
		for (Element e : elements(seed, "Sample")) {
			Sample s = new Sample();
			s.guid = e.getAttribute("guid");
			s.projectId = e.getAttribute("projectId");
			s.formId = e.getAttribute("formId");
			s.ver = e.getAttribute("ver");
			s.state = e.getAttribute("state");
			s.number = e.getAttribute("number");
			s.sampler = e.getAttribute("sampler");
			s.witness = e.getAttribute("witness");
			s.time = e.getAttribute("time");
			s.witnessTime = e.getAttribute("witnessTime");
			s.data = e.getTextContent().trim();
			samples.put(s.guid, s);
		}
		for (Element e : elements(seed, "Code")) {
			Code c = new Code();
			c.code = e.getAttribute("code");
			c.projectId = e.getAttribute("projectId");
			c.expires = e.getAttribute("expires");
			c.sampleGuid = e.getAttribute("sampleGuid");
			if (!c.sampleGuid.isEmpty() && samples.containsKey(c.sampleGuid)) {
				samples.get(c.sampleGuid).codes.add(c.code);
			}
			codes.put(c.code, c);
		}
	}

	/** The password hash as LoginActivity computes it: Base64(MD5(salt + password)). */
	public static String hash(String password) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((SALT + password).getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(md5);
	}

	/** Issues a token for the user. */
	public String login(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		return token;
	}

	/** The user of the request's token ("token" or "Token"), or null when it is not valid. */
	public User user(Request r) {
		String t = r.param("token");
		if (t.isEmpty()) {
			t = r.param("Token");
		}
		return tokens.get(t);
	}

	public static List<Element> elements(Object parent, String tag) {
		NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
				: ((Element) parent).getElementsByTagName(tag);
		List<Element> out = new ArrayList<Element>();
		for (int i = 0; i < list.getLength(); i++) {
			out.add((Element) list.item(i));
		}
		return out;
	}
}
