/*
 * Part of the backend stand-in (see StubServer): witness-sample delivery (见证送样). Each user's
 * witnessed samples awaiting delivery, seeded from seed/delivery.xml; a sample completed by
 * JzSampleCompleted (after at least one photo was uploaded for it) leaves the pending list.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Delivery {
	static final String[] FIELDS = { "Code", "Guid", "CodeType", "MatCate", "SampleName", "ProjectPart", "WitnessDate" };

	static class Item {
		String witness;
		Element fields;
		boolean completed;
	}

	public static void register(final StubServer s) throws Exception {
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		for (Element e : Store.elements(s.seed("delivery.xml"), "WitnessSample")) {
			Item it = new Item();
			it.witness = e.getAttribute("witness");
			it.fields = e;
			items.put(e.getAttribute("Guid"), it);
		}

		// type 2 = the user's samples awaiting delivery; refusals as <Msg>, as the service reports errors
		s.method("GetWitnessSampleList", r -> {
			Store.User u = s.store.user(r);
			if (u == null) {
				return Reply.asmx("<Error_Result><Msg>登录已失效，请重新登录</Msg></Error_Result>");
			}
			if (!"2".equals(r.param("type"))) {
				return Reply.asmx("<Error_Result><Msg>不支持的列表类型：" + r.param("type") + "</Msg></Error_Result>");
			}
			StringBuilder xml = new StringBuilder("<WitnessSamples>");
			for (Item it : items.values()) {
				if (it.completed || !it.witness.equals(u.loginId)) {
					continue;
				}
				xml.append("<WitnessSample>");
				for (String f : FIELDS) {
					xml.append('<').append(f).append('>').append(it.fields.getAttribute(f)).append("</").append(f).append('>');
				}
				xml.append("</WitnessSample>");
			}
			return Reply.asmx(xml.append("</WitnessSamples>").toString());
		});

		s.method("JzSampleCompleted", r -> {
			Store.User u = s.store.user(r);
			if (u == null) {
				return Reply.message(false, 1, "登录已失效，请重新登录", "");
			}
			Item it = items.get(r.param("sampleGuid"));
			if (it == null || !it.witness.equals(u.loginId)) {
				return Reply.message(false, 2, "样品不存在", "");
			}
			if (it.completed) {
				return Reply.message(false, 3, "该样品已送样", "");
			}
			if (Tasks.uploads(s, r.param("sampleGuid")) == 0) {
				return Reply.message(false, 4, "请上传照片", "");
			}
			it.completed = true;
			return Reply.message(true, 0, "送样完成", "");
		});
	}
}
