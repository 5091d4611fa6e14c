/*
 * Checks the parsers and helpers the login flow rests on, without starting a server: login
 * replies, form metadata replies, sample XML escaping, the version comparison and the picture file
 * name. asmx builds each reply the way an .asmx web service returns a string, the XML escaped
 * inside a <string> element, and the static parsers read it as a stream.
 */
package com.example.textapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.classes.ElementInfo;
import com.example.classes.FormInfo;
import com.example.classes.MyFunction;
import com.example.classes.OptionInfo;
import com.example.classes.ResponseCode;
import com.example.entitybase.DataPacket;
import com.example.manage.UpdateManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the login area's jobs rest on: its reply parsers and the version comparison. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	/** An .asmx string reply: the XML escaped inside <string>. */
	private static InputStream asmx(String xml) throws Exception {
		// Ampersands are escaped first; doing it after < and > would turn the &lt; and &gt; just
		// produced into &amp;lt; and &amp;gt;.
		String body = "<string>" + xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
		// UTF-8 bytes keep the Chinese values intact.
		return new ByteArrayInputStream(body.getBytes("UTF-8"));
	}

	@Test
	public void loginReplyGivesCodeOnSuccessAndErrorOnFailure() throws Exception {
		// The Code value comes back as one string; its pipes are not split.
		ResponseCode ok = MyFunction.Login(asmx("<Result><Success>true</Success><Code>T1|zhang|2</Code><Msg></Msg></Result>"));
		assertTrue(ok.getSuccess());
		assertEquals("T1|zhang|2", ok.getCode());
		ResponseCode refused = MyFunction.Login(asmx("<Result><Success>false</Success><Code></Code><Msg>用户名或密码错误！</Msg></Result>"));
		assertFalse(refused.getSuccess());
		assertEquals("用户名或密码错误！", refused.getError());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void formMetadataReplyGivesTheRowsOrFails() throws Exception {
		// The reply holds one Form, one Element and one Option; rst is read as success flag,
		// forms, elements, options in that order.
		Object[] rst = MyFunction.readXmlWhenUpdateDB(asmx("<FormMetadatas><Success>true</Success>"
				+ "<Form><Guid>F1</Guid><FormId>HNT</FormId><Title>混凝土</Title><Ver>3</Ver><XmlNodeName>混凝土</XmlNodeName></Form>"
				+ "<Element><Guid>E1</Guid><ElementId>1</ElementId><Title>强度</Title><XmlNodeName>强度</XmlNodeName><Type>Spinner|0</Type>"
				+ "<Description></Description><Splitchar>NotRequired</Splitchar><OrderId>2</OrderId><FormGuid>F1</FormGuid></Element>"
				+ "<Option><Guid>O1</Guid><Name>C30</Name><OrderId>1</OrderId><ForeignKey>Default</ForeignKey><ElementGuid>E1</ElementGuid></Option>"
				+ "</FormMetadatas>"));
		assertTrue((Boolean) rst[0]);
		FormInfo f = ((List<FormInfo>) rst[1]).get(0);
		assertEquals("F1|HNT|混凝土|3|混凝土", f.getGuid() + "|" + f.getFormId() + "|" + f.getTitle() + "|" + f.getVer() + "|" + f.getXmlNodeName());
		ElementInfo e = ((List<ElementInfo>) rst[2]).get(0);
		// The empty Description comes back as an empty string, shown by the double pipe in the
		// expected text.
		assertEquals("E1|1|强度|强度|Spinner|0||NotRequired|F1|2", e.getGuid() + "|" + e.getElementId() + "|" + e.getTitle() + "|"
				+ e.getXmlNodeName() + "|" + e.getType() + "|" + e.getDescription() + "|" + e.getSplitchar() + "|" + e.getFormGuid() + "|" + e.getOrderId());
		OptionInfo o = ((List<OptionInfo>) rst[3]).get(0);
		assertEquals("O1|C30|1|E1|Default", o.getGuid() + "|" + o.getName() + "|" + o.getOederId() + "|" + o.getElementGuid() + "|" + o.getForeignKey());

		// A refused reply yields an empty form list, not null, since isEmpty is called on it.
		Object[] refused = MyFunction.readXmlWhenUpdateDB(asmx("<FormMetadatas><Success>false</Success><Msg>令牌无效，请重新登录！</Msg></FormMetadatas>"));
		assertFalse((Boolean) refused[0]);
		assertTrue(((List<FormInfo>) refused[1]).isEmpty());
	}

	@Test
	public void sampleXmlEscapesValuesAndRepliesAreUnescapedOnce() throws Exception {
		ElementInfo e = new ElementInfo();
		e.setXmlNodeName("备注");
		e.setValue("A&B<C>");
		// Values are escaped once when written into the sample XML under its fixed root.
		assertEquals("<样品><备注>A&amp;B&lt;C&gt;</备注></样品>", ElementInfo.getXMLText(Arrays.asList(e)));
		// ReadString undoes the <string> wrapping only once, so the inner &gt; stays escaped.
		assertEquals("<Msg>&gt; 5</Msg>", DataPacket.ReadString(asmx("<Msg>&gt; 5</Msg>")));
	}

	@Test
	public void onlyAHigherServerVersionIsNewer() {
		// The first argument is the server's version as text, the second the installed one; only a
		// strictly greater value counts, so 1 against 1 is not newer.
		assertTrue(UpdateManager.isNewer("2", 1));
		assertFalse(UpdateManager.isNewer("1", 1));
		assertFalse(UpdateManager.isNewer("0", 1));
	}

	@Test
	public void pictureFileNameIsTheTimeToTheSecond() {
		// Fourteen digits match a year-to-second timestamp followed by .jpg.
		assertTrue(MyFunction.getPictrueFileName().matches("\\d{14}\\.jpg"));
	}
}
