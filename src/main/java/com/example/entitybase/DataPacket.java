/*
 * Base for packets mapped from XML. Deserialize builds a pull parser over the text, and XMLDecode
 * walks its events, handing each start tag to the XMLDecodeProperty hook until the end tag named
 * by the node name. Static helpers read a UTF-8 response stream, strip the string wrapper tags and
 * resolve entities. If reading fails, they return an error XML packet instead of throwing.
 */
package com.example.entitybase;

import com.example.classes.HttpUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataPacket {

	private static final long serialVersionUID = -7060210544600464481L;

	/**
	 * A LinkedHashMap keeps insertion order, so unescapeHtml handles &amp; after &lt; and &gt;;
	 * for example "&amp;lt;" becomes "&lt;" rather than "<".
	 */
	static Map<String,String> ESCAPES=new LinkedHashMap<String,String>();
	static{
		ESCAPES.put("&lt;", "<");
		ESCAPES.put("&gt;", ">");
		ESCAPES.put("&amp;", "&");
	}
	/**
	 * Each entity is replaced across the whole string, one after another, &amp; last. replaceAll
	 * treats the keys as regular expressions.
	 */
	static public String unescapeHtml(String s){
		for(String key:ESCAPES.keySet()){
			String val=ESCAPES.get(key);
			s=s.replaceAll(key,val);
		}
		return s;
	}
	/**
	 * Lines are joined with no separator, so line breaks in the payload are lost; the joined text
	 * is then passed to HttpUtility.htmlDecode.
	 */
	static public String htmlDecode(InputStream xml)
	{
		try
		{
			InputStreamReader reader=new InputStreamReader(xml,"UTF-8");
            BufferedReader inputSource = new BufferedReader(reader);
            String sRst="";
            while(true)
            {
            	String line=inputSource.readLine();
            	if(line==null)
            	{
            		break;
            	}            		
            	sRst+=line;
            }
    		sRst=sRst.replace("<string>", "");
    		sRst=sRst.replace("</string>", "");
			return HttpUtility.htmlDecode(sRst);
		}catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				return "<Error_Result><Msg>处理InputStream时出现异常！</Msg></Error_Result>";
			}catch(Exception e1)
			{
				e=e1;
			}
		}
		return "";
	}
	/**
	 * Reads the stream and strips the wrappers the same way as htmlDecode, but resolves entities
	 * with unescapeHtml.
	 */
	static public String ReadString(InputStream xml)
	{
		try
		{
			InputStreamReader reader=new InputStreamReader(xml,"UTF-8");
            BufferedReader inputSource = new BufferedReader(reader);
            String sRst="";
            while(true)
            {
            	String line=inputSource.readLine();
            	if(line==null)
            	{
            		break;
            	}            		
    			sRst+=line;
            }
    		sRst=sRst.replace("<string>", "");
    		sRst=sRst.replace("</string>", "");
    		return unescapeHtml(sRst);
		}catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				return "<Error_Result><Msg>处理InputStream时出现异常！</Msg></Error_Result>";
			}catch(Exception e1)
			{
				e=e1;
			}
		}
		return "";
	}
	public void Deserialize(String xMLText) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
		XmlPullParser parser=factory.newPullParser();
		parser.setInput(new StringReader(xMLText));
		// Passing the root name stops decoding at the root's end tag; the root start tag itself
		// also reaches XMLDecodeProperty.
		XMLDecode(parser,GetRootName());
	}
	public void XMLDecode(XmlPullParser parser,String nodeName) throws XmlPullParserException,
																				IOException
	{
		for(int type=parser.next();type!=XmlPullParser.END_DOCUMENT;type=parser.next())
		{
			String tagName=parser.getName();
			// Text events carry no name, so only a tag can match nodeName here.
			if(nodeName.equals(tagName)&&type==XmlPullParser.END_TAG)
			{								
				return;
			}
			if(type==XmlPullParser.START_TAG)
			{
				XMLDecodeProperty(parser,tagName);
			}
		}
	}
	
	/**
	 * Element name that identifies this packet type; DataList compares start tags against it to
	 * find items, so subclasses return their own name.
	 */
	public String GetRootName()
	{
		return "DataPacket";
	}
	
	// Hook for subclasses to parse a child element of this packet.
	public void XMLDecodeProperty(XmlPullParser parser,String nodeName) throws XmlPullParserException,
			IOException {
	}
}
