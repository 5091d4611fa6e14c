/*
 * Parses the server's XML replies into result objects and makes the HTTP calls that save samples
 * and witness them in batches. Each reply parser first reads the whole stream into a string with
 * DataPacket.ReadString, then walks it with a pull parser, acting only on start tags and taking
 * values with nextText or attributes. The reply parsers never throw: on failure they print the
 * stack trace and return null, a false flag or a message prefixed with an error text. Several
 * methods return untyped arrays whose slot 0 is the success flag, so callers must check that slot
 * before casting the others by position.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 服务器应答的解析与公共方法
 */
public class MyFunction {

	// ===== 登录、元数据、文件 =====

	/**
	 * 登录应答：<Result><Success>true|false</Success><Code>令牌|用户名|数据库版本</Code><Msg>错误信息</Msg></Result>
	 * 审核状态等同样格式的应答也由此解析；解析失败返回null
	 */
	public static ResponseCode Login(InputStream in) {
		// The new ResponseCode's defaults (false, empty code, empty error) stay in place for any
		// tag the reply omits.
		ResponseCode rc = new ResponseCode();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(DataPacket.ReadString(in)));
			// Walks the document flatly, so Success, Code and Msg are picked up at any depth; if
			// one of them repeats, the last value wins.
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				// Only the exact text "true" counts as success; "True" or text with surrounding
				// whitespace gives false.
				if ("Success".equals(name))
					rc.setSuccess("true".equals(parser.nextText()));
				else if ("Code".equals(name))
					rc.setCode(parser.nextText());
				else if ("Msg".equals(name))
					rc.setError(parser.nextText());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null return means the reply could not be read or parsed, which differs from a
			// parsed reply whose Success is false.
			return null;
		}
		return rc;
	}

	/**
	 * 表单元数据：<FormMetadatas><Success>true</Success><Form>…</Form><Element>…<FormGuid/></Element>
	 * <Option>…<ElementGuid/></Option></FormMetadatas>，返回{是否成功, 表单, 元素, 选项}
	 */
	public static Object[] readXmlWhenUpdateDB(InputStream in) {
		// Stays false unless a Success tag with the text true is seen. Any exception forces it
		// back to false, even when the lists are already partly filled.
		Boolean success = false;
		List<FormInfo> forms = new ArrayList<FormInfo>();
		List<ElementInfo> elements = new ArrayList<ElementInfo>();
		List<OptionInfo> options = new ArrayList<OptionInfo>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(DataPacket.ReadString(in)));
			// The record currently being filled. A Form, Element or Option start tag replaces it,
			// and every later tag is routed to it by its runtime type; tags seen before the first
			// record, such as the root, fall through every branch.
			Object item = null;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if ("Success".equals(name)) {
					success = "true".equals(parser.nextText());
				} else if ("Form".equals(name)) {
					forms.add((FormInfo) (item = new FormInfo()));
				} else if ("Element".equals(name)) {
					elements.add((ElementInfo) (item = new ElementInfo()));
				} else if ("Option".equals(name)) {
					options.add((OptionInfo) (item = new OptionInfo()));
				} else if (item instanceof FormInfo) {
					FormInfo f = (FormInfo) item;
					// The text is read before the name is checked, so an unknown leaf tag is
					// consumed and skipped; a child with nested tags makes nextText throw, which
					// ends parsing with success false.
					String v = parser.nextText();
					if ("Guid".equals(name)) f.setGuid(v);
					else if ("FormId".equals(name)) f.setFormId(v);
					else if ("Title".equals(name)) f.setTitle(v);
					else if ("Ver".equals(name)) f.setVer(v);
					else if ("XmlNodeName".equals(name)) f.setXmlNodeName(v);
				} else if (item instanceof ElementInfo) {
					ElementInfo e = (ElementInfo) item;
					String v = parser.nextText();
					if ("Guid".equals(name)) e.setGuid(v);
					else if ("ElementId".equals(name)) e.setElementId(v);
					else if ("Title".equals(name)) e.setTitle(v);
					else if ("XmlNodeName".equals(name)) e.setXmlNodeName(v);
					else if ("Type".equals(name)) e.setType(v);
					else if ("Description".equals(name)) e.setDescription(v);
					else if ("Splitchar".equals(name)) e.setSplitchar(v);
					else if ("FormGuid".equals(name)) e.setFormGuid(v);
					else if ("OrderId".equals(name)) e.setOrderId(Integer.parseInt(v));
				} else if (item instanceof OptionInfo) {
					OptionInfo o = (OptionInfo) item;
					String v = parser.nextText();
					if ("Guid".equals(name)) o.setGuid(v);
					else if ("Name".equals(name)) o.setName(v);
					else if ("OrderId".equals(name)) o.setOederId(v);
					else if ("ElementGuid".equals(name)) o.setElementGuid(v);
					else if ("ForeignKey".equals(name)) o.setForeignKey(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		// The lists are returned even on failure and may be partly filled. Slot 0 is a Boolean and
		// slots 1 to 3 are the form, element and option lists.
		return new Object[] { success, forms, elements, options };
	}

	/**
	 * 文件的MD5（十六进制小写），与PictureActivity上传时的算法相同
	 */
	public static String getFileMd5(File file) throws IOException {
		// The stream is opened outside the try, so the finally block runs only once the stream
		// exists and always closes it.
		FileInputStream is = new FileInputStream(file);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			// read returns -1 at end of file, which ends the loop; each chunk of up to 8192 bytes
			// is fed into the digest.
			for (int n; (n = is.read(buf)) > 0;)
				md5.update(buf, 0, n);
			// toString(16) drops leading zeros: a digest whose first byte is 0x0f yields 31 hex
			// digits, not 32, so any side that compares hashes must format them the same way.
			return new BigInteger(1, md5.digest()).toString(16);
		} catch (java.security.NoSuchAlgorithmException e) {
			// Wraps the checked exception so callers only have to handle IOException.
			throw new IOException(e);
		} finally {
			is.close();
		}
	}

	/**
	 * 照片文件名：yyyyMMddHHmmss.jpg
	 */
	public static String getPictrueFileName() {
		// Resolution is one second in the device's default time zone, so two calls within the same
		// second return the same name.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
	}

	// ===== 样品 =====

	/**
	 * 样品列表：<Samples><Sample><SampleId/><SampleName/><Sampler/><Time/><Witnesser/><WitnessTime/><Work/>
	 * <State/><Number/></Sample>…</Samples>，失败时为 Message（Remark 为原因）；返回 {是否成功, 样品列表或错误信息}
	 */
	public static Object[] getSampleList(InputStream in) {
		try {
			String xml = DataPacket.ReadString(in);
			// Any reply that does not begin exactly with "<Samples>", including one with an XML
			// declaration or leading whitespace, is treated as an error Message, and only its
			// Remark is returned.
			if (!xml.startsWith("<Samples>")) {
				StringResult sr = new StringResult();
				sr.Deserialize(xml);
				return new Object[] { false, sr.getRemark() };
			}
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			List<Sample> list = new ArrayList<Sample>();
			// Field tags are applied to the most recent Sample. A field tag before any Sample tag
			// meets a null sample and throws, and the catch reports this as a parse error.
			Sample sample = null;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if ("Sample".equals(name)) {
					sample = new Sample();
					list.add(sample);
				} else if ("SampleId".equals(name))
					sample.setSampleId(parser.nextText());
				else if ("SampleName".equals(name))
					sample.setSampleName(parser.nextText());
				else if ("Sampler".equals(name))
					sample.setSampler(parser.nextText());
				else if ("Time".equals(name))
					sample.setTime(parser.nextText());
				else if ("Witnesser".equals(name))
					sample.setWitnesser(parser.nextText());
				else if ("WitnessTime".equals(name))
					sample.setWitnessTime(parser.nextText());
				else if ("Work".equals(name))
					sample.setWork(parser.nextText());
				else if ("State".equals(name))
					sample.setState(parser.nextText());
				else if ("Number".equals(name))
					sample.setNumber(parser.nextText());
			}
			// On success slot 1 is a List<Sample>; on failure it is a String, so check slot 0
			// before casting.
			return new Object[] { true, list };
		} catch (Exception e) {
			e.printStackTrace();
			return new Object[] { false, "解析服务器数据出错！" + e.getMessage() };
		}
	}

	/**
	 * 删除样品的应答(Message)；返回 {"true"|"false", 错误信息}
	 */
	public static String[] DeleteSample(InputStream in) {
		try {
			// StringResult reads the stream itself, and success means its Result equals
			// StringResult.OK.
			StringResult sr = new StringResult(in);
			// The flag is returned as the text "true" or "false", not as a Boolean.
			return new String[] { String.valueOf(StringResult.OK.equals(sr.getResult())), sr.getRemark() };
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "false", "解析服务器数据出错！" + e.getMessage() };
		}
	}

	/**
	 * 样品详情：<SampleInfo><Form Guid FormId Title Ver XmlNodeName CurrTime/><Element Guid>…</Element>…
	 * <Option Guid ElementGuid ForeignKey OrderId>选项</Option>…</SampleInfo>，失败时为 Message；
	 * 返回 {是否成功, 表单, 元素(含样品值), 选项}，失败时 {false, 错误信息}
	 */
	public static Object[] getData(InputStream in) {
		try {
			String xml = DataPacket.ReadString(in);
			// As in getSampleList, only a reply that begins exactly with the root tag is parsed;
			// anything else is read as an error Message.
			if (!xml.startsWith("<SampleInfo>")) {
				StringResult sr = new StringResult();
				sr.Deserialize(xml);
				return new Object[] { false, sr.getRemark() };
			}
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			// There is a single form. If the reply has several Form tags, the last one's
			// attributes win, and a missing attribute sets that field to null, since
			// getAttributeValue returns null when the attribute is absent.
			FormInfo form = new FormInfo();
			ArrayList<ElementInfo> elements = new ArrayList<ElementInfo>();
			ArrayList<OptionInfo> options = new ArrayList<OptionInfo>();
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if ("Form".equals(name)) {
					form.setGuid(parser.getAttributeValue(null, "Guid"));
					form.setFormId(parser.getAttributeValue(null, "FormId"));
					form.setTitle(parser.getAttributeValue(null, "Title"));
					form.setVer(parser.getAttributeValue(null, "Ver"));
					form.setXmlNodeName(parser.getAttributeValue(null, "XmlNodeName"));
					form.setCurrTime(parser.getAttributeValue(null, "CurrTime"));
				} else if ("Element".equals(name)) {
					ElementInfo e = new ElementInfo();
					e.setGuid(parser.getAttributeValue(null, "Guid"));
					// Guid comes from the attribute; ElementInfo's own XMLDecode then decodes the
					// rest of the Element subtree.
					e.XMLDecode(parser, name);
					elements.add(e);
				} else if ("Option".equals(name)) {
					OptionInfo o = new OptionInfo();
					o.setGuid(parser.getAttributeValue(null, "Guid"));
					o.setElementGuid(parser.getAttributeValue(null, "ElementGuid"));
					o.setForeignKey(parser.getAttributeValue(null, "ForeignKey"));
					o.setOederId(parser.getAttributeValue(null, "OrderId"));
					// The option's visible name is its text content; it is read after the
					// attributes because nextText moves past the start tag.
					o.setName(parser.nextText());
					options.add(o);
				}
			}
			form.setElementList(elements);
			// Slot 1 is the FormInfo, slot 2 the element list also passed to setElementList, and
			// slot 3 the options.
			return new Object[] { true, form, elements, options };
		} catch (Exception e) {
			e.printStackTrace();
			return new Object[] { false, "解析服务器数据出错！" + e.getMessage() };
		}
	}

	/**
	 * 保存样品（POST SaveSampleInfo）：sampleGuid 为空时新建（含复制），否则修改；type、formId、data 已由调用方
	 * 按 GB2312 编码。witness 为 true 时只将该样品见证（其余参数为空）。返回 {"true"|"false", 错误信息}
	 */
	public static String[] SavaDataServer(String address, String token, String projectId, String sampleGuid,
			String type, String formId, String ver, boolean witness, String data) {
		try {
			// Only token, projectId, sampleGuid and ver are URL-encoded here: for example a token
			// "a b" becomes token=a+b. type, formId and data are inserted as given, and witness is
			// appended as true or false. A null among the encoded values throws and is reported as
			// a connection exception, so pass empty strings instead.
			String body = "token=" + java.net.URLEncoder.encode(token, "UTF-8") + "&projectId="
					+ java.net.URLEncoder.encode(projectId, "UTF-8") + "&sampleGuid="
					+ java.net.URLEncoder.encode(sampleGuid, "UTF-8") + "&type=" + type + "&formId=" + formId
					+ "&ver=" + java.net.URLEncoder.encode(ver, "UTF-8") + "&witness=" + witness + "&data=" + data;
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
					address + "/Service/MobileDeviceWebSvr.asmx/SaveSampleInfo").openConnection();
			// The connect timeout is 5000 ms, that is 5 seconds.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			java.io.OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, is reported with its code, and
			// the body is not read.
			if (conn.getResponseCode() != 200) {
				return new String[] { "false", "连接服务器失败！错误码：" + conn.getResponseCode() };
			}
			InputStream in = conn.getInputStream();
			StringResult sr = new StringResult(in);
			in.close();
			return new String[] { String.valueOf(StringResult.OK.equals(sr.getResult())), sr.getRemark() };
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "false", "连接服务器异常！" + e.getMessage() };
		}
	}

	// ===== 见证 =====

	/**
	 * 监管码验证应答(Message)：成功时 Error 为验证结果 "0"~"4"
	 * (0 有效，1 已使用，2 不存在，3 与工程不匹配，4 已过期)，失败时为服务器说明
	 */
	public static ResponseCode ValidSuperviseCode(InputStream in) {
		ResponseCode rc = new ResponseCode();
		try {
			StringResult sr = new StringResult(in);
			rc.setSuccess(StringResult.OK.equals(sr.getResult()));
			// Code stays empty in both outcomes; only the success flag and the error text are
			// filled.
			rc.setError(rc.getSuccess() ? String.valueOf(sr.getErrorCode()) : sr.getRemark());
		} catch (Exception e) {
			e.printStackTrace();
			// Success keeps its default of false here, so a parse error reads as a failed check.
			rc.setError("解析服务器数据出错！" + e.getMessage());
		}
		return rc;
	}

	/**
	 * 批量见证，sampleGuids 为以“|”分隔的样品标识；返回 {"true"|"false", 错误信息}
	 */
	public static String[] BatchWitness(String address, String token, String sampleGuids) {
		try {
			// A GET request with both values URL-encoded, so each '|' separator travels as %7C.
			String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/BatchWitness?token="
					+ java.net.URLEncoder.encode(token, "UTF-8") + "&sampleGuids="
					+ java.net.URLEncoder.encode(sampleGuids, "UTF-8");
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != 200) {
				return new String[] { "false", "连接服务器失败！错误码：" + conn.getResponseCode() };
			}
			InputStream in = conn.getInputStream();
			StringResult sr = new StringResult(in);
			in.close();
			// On success the message is emptied, whereas SavaDataServer passes the remark through.
			if (StringResult.OK.equals(sr.getResult())) {
				return new String[] { "true", "" };
			}
			return new String[] { "false", sr.getRemark() };
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "false", "连接服务器异常！" + e.getMessage() };
		}
	}
}
