/*
 * Part of the backend stand-in (see StubServer): one HTTP request, its query and form fields.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Request {
	public final String method;
	public final String contentType;
	public final byte[] body;
	private final Map<String, String> raw = new HashMap<String, String>();

	public Request(String method, String rawQuery, String contentType, byte[] body) throws Exception {
		this.method = method;
		this.contentType = contentType == null ? "" : contentType;
		this.body = body;
		fields(rawQuery);
		if (this.contentType.startsWith("application/x-www-form-urlencoded")) {
			fields(new String(body, "ISO-8859-1"));
		}
	}

	private void fields(String s) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			raw.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
		}
	}

	/** The field as sent, still URL-encoded; null when absent. */
	public String raw(String name) {
		return raw.get(name);
	}

	/** The field URL-decoded as UTF-8; "" when absent. */
	public String param(String name) {
		return param(name, "UTF-8");
	}

	public String param(String name, String charset) {
		String v = raw.get(name);
		return v == null ? "" : decode(v, charset);
	}

	public static String decode(String v, String charset) {
		try {
			return URLDecoder.decode(v, charset);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
