/*
 * Part of the backend stand-in (see StubServer): sample receipt by supervise code. GetSampleFullInfoByCode
 * answers the sample bound to a code (its material category and "title/value" rows read from the sample's data
 * XML through its form in forms.xml); ScanSampleInfo receives the sample, once.
 */
package stubserver;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Receipt {
	public static void register(StubServer s) throws Exception {
		final Map<String, Element> forms = new HashMap<String, Element>();
		for (Element f : Store.elements(s.seed("forms.xml"), "Form")) {
			forms.put(f.getAttribute("FormId"), f);
		}
		s.method("GetSampleFullInfoByCode", r -> {
			if (s.store.user(r) == null) {
				return Reply.message(false, 1, "登录已失效，请重新登录", "");
			}
			Store.Sample sample = sample(s.store, r.param("superviseCode"));
			if (sample == null) {
				return Reply.message(false, 2, "监管码不存在或未绑定样品", "");
			}
			Element form = forms.get(sample.formId);
			Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(sample.data))).getDocumentElement();
			StringBuilder xml = new StringBuilder("<CollectionSample><ProjectSample><Code>")
					.append(r.param("superviseCode")).append("</Code><MatCate>").append(form.getAttribute("Title"))
					.append("</MatCate></ProjectSample><Elements>");
			List<Element> elements = Store.elements(form, "Element");
			elements.sort((a, b) -> Integer.parseInt(a.getAttribute("OrderId")) - Integer.parseInt(b.getAttribute("OrderId")));
			for (Element e : elements) {
				List<Element> value = Store.elements(data, e.getAttribute("XmlNodeName"));
				xml.append("<Element><Title>").append(e.getAttribute("Title")).append("</Title><Value>")
						.append(value.isEmpty() ? "" : value.get(0).getTextContent()).append("</Value></Element>");
			}
			return Reply.asmx(xml.append("</Elements></CollectionSample>").toString());
		});
		s.method("ScanSampleInfo", r -> {
			if (s.store.user(r) == null) {
				return Reply.message(false, 1, "登录已失效，请重新登录", "");
			}
			Store.Sample sample = sample(s.store, r.param("superviseCode"));
			if (sample == null) {
				return Reply.message(false, 1, "监管码不存在或未绑定样品", "");
			}
			if (sample.received) {
				return Reply.message(false, 1, "该样品已收样，不能重复收样", "");
			}
			sample.received = true;
			return Reply.message(true, 0, "收样成功", sample.guid);
		});
	}

	/** The sample bound to the code, or null. */
	static Store.Sample sample(Store store, String code) {
		Store.Code c = store.codes.get(code);
		return c == null ? null : store.samples.get(c.sampleGuid);
	}
}
