/*
 * Part of the backend stand-in (see StubServer): the sampler's calls. GetProject lists the user's projects
 * (groups with their sub-projects, the user's roles, unwitnessed counts); GetSampleInfoList, GetSampleInfo,
 * SaveSampleInfo (new, edit, copy, or witness) and DeleteSampleInfo keep the samples of Store, whose data is
 * the <样品> XML of a form in forms.xml.
 */
package stubserver;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Samples {
	public static void register(StubServer s) throws Exception {
		final Store st = s.store;
		final Map<String, Element> forms = new HashMap<String, Element>();
		for (Element f : Store.elements(s.seed("forms.xml"), "Form")) {
			forms.put(f.getAttribute("FormId"), f);
		}
		s.method("GetProject", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return refuse("登录已失效，请重新登录");
			}
			StringBuilder xml = new StringBuilder("<Projects>");
			for (Store.Project p : st.projects.values()) {
				if (!p.parentId.isEmpty()) {
					continue;
				}
				// the sub-projects the user has a role on; a project without sub-projects is its own only one
				List<Store.Project> children = new ArrayList<Store.Project>();
				boolean hasSub = false;
				for (Store.Project c : st.projects.values()) {
					if (c.parentId.equals(p.id)) {
						hasSub = true;
						if (c.roles.containsKey(u.loginId)) {
							children.add(c);
						}
					}
				}
				if (!hasSub && p.roles.containsKey(u.loginId)) {
					children.add(p);
				}
				if (children.isEmpty()) {
					continue;
				}
				project(xml, st, p, "", u, children.size());
				for (Store.Project c : children) {
					project(xml, st, c, p.id, u, 0);
				}
			}
			return Reply.asmx(xml.append("</Projects>").toString());
		});
		s.method("GetSampleInfoList", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return refuse("登录已失效，请重新登录");
			}
			Store.Project p = st.projects.get(r.param("projectTenderGuid"));
			if (p == null || !p.roles.containsKey(u.loginId)) {
				return refuse("您不是此工程的试验员或者见证员");
			}
			StringBuilder xml = new StringBuilder("<Samples>");
			List<Store.Sample> list = new ArrayList<Store.Sample>(st.samples.values());
			for (int i = list.size() - 1; i >= 0; i--) {
				Store.Sample x = list.get(i);
				if (!x.projectId.equals(p.id)) {
					continue;
				}
				Element first = elements(forms.get(x.formId)).get(0);
				xml.append("<Sample><SampleId>").append(x.guid).append("</SampleId><SampleName>").append(x.formId)
						.append("</SampleName><Sampler>").append(x.sampler).append("</Sampler><Time>").append(x.time)
						.append("</Time><Witnesser>").append(x.witness).append("</Witnesser><WitnessTime>")
						.append(x.witnessTime).append("</WitnessTime><Work>").append(first.getAttribute("Title"))
						.append("@split@").append(value(data(x.data), first)).append("</Work><State>").append(x.state)
						.append("</State><Number>").append(x.number).append("</Number></Sample>");
			}
			return Reply.asmx(xml.append("</Samples>").toString());
		});
		s.method("GetSampleInfo", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return refuse("登录已失效，请重新登录");
			}
			Store.Sample x = st.samples.get(r.param("sampleGuid"));
			if (x == null) {
				return refuse("样品不存在");
			}
			if (!st.projects.get(x.projectId).roles.containsKey(u.loginId)) {
				return refuse("您不是此工程的试验员或者见证员");
			}
			Element form = forms.get(x.formId);
			Element data = data(x.data);
			StringBuilder xml = new StringBuilder("<SampleInfo>");
			xml.append("<Form Guid=\"").append(form.getAttribute("Guid")).append("\" FormId=\"").append(x.formId)
					.append("\" Title=\"").append(form.getAttribute("Title")).append("\" Ver=\"").append(x.ver)
					.append("\" XmlNodeName=\"").append(form.getAttribute("XmlNodeName")).append("\" CurrTime=\"")
					.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\"/>");
			for (Element e : elements(form)) {
				xml.append("<Element Guid=\"").append(e.getAttribute("Guid")).append("\"><EId>")
						.append(e.getAttribute("ElementId")).append("</EId><Title>").append(e.getAttribute("Title"))
						.append("</Title><Name>").append(e.getAttribute("XmlNodeName")).append("</Name><Type>")
						.append(e.getAttribute("Type")).append("</Type><Desc>").append(e.getAttribute("Description"))
						.append("</Desc><Splitchar>").append(e.getAttribute("Splitchar")).append("</Splitchar><Value>")
						.append(value(data, e)).append("</Value></Element>");
			}
			for (Element e : elements(form)) {
				for (Element o : Store.elements(e, "Option")) {
					xml.append("<Option Guid=\"").append(o.getAttribute("Guid")).append("\" ElementGuid=\"")
							.append(e.getAttribute("Guid")).append("\" ForeignKey=\"").append(o.getAttribute("ForeignKey"))
							.append("\" OrderId=\"").append(o.getAttribute("OrderId")).append("\">")
							.append(o.getAttribute("Name")).append("</Option>");
				}
			}
			return Reply.asmx(xml.append("</SampleInfo>").toString());
		});
		s.method("SaveSampleInfo", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return refuse("登录已失效，请重新登录");
			}
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			Store.Sample x = st.samples.get(r.param("sampleGuid"));
			if ("true".equals(r.param("witness"))) {
				if (x == null) {
					return refuse("样品不存在");
				}
				if (!r.param("projectId").isEmpty() && !r.param("projectId").equals(x.projectId)) {
					return refuse("样品不属于该工程");
				}
				if (!role(st.projects.get(x.projectId), u, "见证员")) {
					return refuse("您不是此工程的见证员");
				}
				if ("1".equals(x.state)) {
					return refuse("样品未绑定监管码，不能见证");
				}
				if (Integer.parseInt(x.state) >= 4) {
					return refuse("样品已见证");
				}
				x.state = "4";
				x.witness = u.userName;
				x.witnessTime = now;
				return Reply.message(true, 0, "见证成功", x.guid);
			}
			String projectId = r.param("projectId");
			if (!role(st.projects.get(projectId), u, "试验员")) {
				return refuse("您不是此工程的试验员");
			}
			String formId = r.param("formId", "GB2312");
			String xml = r.param("data", "GB2312");
			if (!forms.containsKey(formId)) {
				return refuse("材料类型不存在：" + formId);
			}
			try {
				if (!"样品".equals(data(xml).getTagName())) {
					return refuse("样品数据格式错误");
				}
			} catch (Exception e) {
				return refuse("样品数据格式错误");
			}
			if (r.param("sampleGuid").isEmpty()) {
				// new sample, or a copy of one
				x = new Store.Sample();
				x.guid = UUID.randomUUID().toString();
				x.projectId = projectId;
				x.state = "1";
				x.sampler = u.userName;
				x.time = now;
				x.witness = "";
				x.witnessTime = "";
				x.number = number(st, projectId);
				st.samples.put(x.guid, x);
			} else if (x == null || !x.projectId.equals(projectId)) {
				return refuse("样品不存在");
			} else if (!x.sampler.equals(u.userName) || !"1".equals(x.state)) {
				return refuse("只能修改本人未绑定监管码的样品");
			}
			x.formId = formId;
			x.ver = r.param("ver");
			x.data = xml;
			return Reply.message(true, 0, "保存成功", x.guid);
		});
		s.method("DeleteSampleInfo", r -> {
			Store.User u = st.user(r);
			if (u == null) {
				return refuse("登录已失效，请重新登录");
			}
			Store.Sample x = st.samples.get(r.param("sampleGuid"));
			if (x == null) {
				return refuse("样品不存在");
			}
			if (!x.sampler.equals(u.userName) || !"1".equals(x.state)) {
				return refuse("只能删除本人未绑定监管码的样品");
			}
			st.samples.remove(x.guid);
			return Reply.message(true, 0, "删除成功", x.guid);
		});
	}

	static Reply refuse(String text) {
		return Reply.message(false, 1, text, "");
	}

	static boolean role(Store.Project p, Store.User u, String role) {
		return p != null && Arrays.asList(p.roles.getOrDefault(u.loginId, "").split("\\|")).contains(role);
	}

	/** One <Project> row: roles of the user on it, unwitnessed samples of it and of its sub-projects. */
	static void project(StringBuilder xml, Store st, Store.Project p, String parentId, Store.User u, int childCount) {
		int unwitnessed = 0;
		for (Store.Sample x : st.samples.values()) {
			Store.Project sp = st.projects.get(x.projectId);
			if ((sp.id.equals(p.id) || sp.parentId.equals(p.id)) && Integer.parseInt(x.state) < 4) {
				unwitnessed++;
			}
		}
		xml.append("<Project><Id>").append(p.id).append("</Id><ProjectName>").append(p.name)
				.append("</ProjectName><ParentId>").append(parentId).append("</ParentId><Roles>")
				.append(p.roles.getOrDefault(u.loginId, "")).append("</Roles><UnWitnessedSamplsCount>").append(unwitnessed)
				.append("</UnWitnessedSamplsCount><ChildProjectCount>").append(childCount)
				.append("</ChildProjectCount></Project>");
	}

	/** Sample number YP-year-project-serial, e.g. YP-2026-0002-003: the project's next serial this year. */
	static String number(Store st, String projectId) {
		String prefix = String.format("YP-%tY-%04d-", new Date(), new ArrayList<String>(st.projects.keySet()).indexOf(projectId) + 1);
		int n = 0;
		for (Store.Sample x : st.samples.values()) {
			if (x.number.startsWith(prefix)) {
				n = Math.max(n, Integer.parseInt(x.number.substring(prefix.length())));
			}
		}
		return prefix + String.format("%03d", n + 1);
	}

	/** The form's elements by OrderId. */
	static List<Element> elements(Element form) {
		List<Element> list = Store.elements(form, "Element");
		list.sort((a, b) -> Integer.parseInt(a.getAttribute("OrderId")) - Integer.parseInt(b.getAttribute("OrderId")));
		return list;
	}

	static Element data(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	/** The element's value in the sample data, "" when absent. */
	static String value(Element data, Element e) {
		List<Element> v = Store.elements(data, e.getAttribute("XmlNodeName"));
		return v.isEmpty() ? "" : v.get(0).getTextContent();
	}
}
