/*
 * Part of the backend stand-in (see StubServer): an HTTP reply.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

public class Reply {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** As an .asmx service answers a string: the XML escaped inside <string>…</string>. */
	public static Reply asmx(String xml) {
		return xml("<string>" + escape(xml) + "</string>");
	}

	public static Reply xml(String xml) {
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply status(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A StringResult reply (root Message); text without < > &amp;. A refusal carries its text in Result too, where
	 * ScanSampleInfoThread and JzSampleCompletedThread read it.
	 */
	public static Reply message(boolean ok, int errorCode, String remark, String data) {
		return asmx("<Message><Result>" + (ok ? "OK" : remark) + "</Result><ErrorCode>" + errorCode
				+ "</ErrorCode><Remark>" + remark + "</Remark><Data>" + (data == null ? "" : data)
				+ "</Data></Message>");
	}
}
