/*
 * Holds a list of packets decoded from XML, plus a cursor over that list kept in Index. Each
 * element whose name matches the item type's root name becomes a new item, and other elements go
 * to XMLDecodeProperty. Subclasses supply item instances through newInstance.
 */
package com.example.entitybase;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataList<T extends DataPacket> extends DataPacket implements Serializable{

	private static final long serialVersionUID = 345L;
	protected ArrayList<T> Datas=new ArrayList<T>();
	public ArrayList<T> GetDats()
	{
		return Datas;
	}
	protected int Index;
	public int getIndex()
	{
		return Index;
	}
	@Override
	public void Deserialize(String xMLText) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xMLText));
		// An empty node name means no end tag stops the loop, so parsing runs to the end of the
		// document.
		XMLDecode(parser, "");
	}
	@Override
	public void XMLDecode(XmlPullParser parser, String nodeName)
			throws XmlPullParserException, IOException {
		// This first instance only supplies the root name that marks item elements; each match
		// then gets a fresh instance, whose XMLDecode consumes the item's subtree before the item
		// is appended.
		T t=newInstance();
		for(int type=parser.next();type!=XmlPullParser.END_DOCUMENT;type=parser.next())
		{
			String tagName=parser.getName();
			if(type==XmlPullParser.START_TAG)
			{				
				if(t.GetRootName().equals(tagName))
				{
					t=newInstance();
					t.XMLDecode(parser,tagName);
					Datas.add(t);
				}else{
					XMLDecodeProperty(parser, tagName);
				}
			}else if(type==XmlPullParser.END_TAG){
				if(!"".equals(nodeName)&&
						tagName.equals(nodeName))
				{
					return;
				}
			}
		}
	}
	public T newInstance()
	{
		return null;
	}
	public int size()
	{
		return Datas.size();
	}
	public T get(int position)
	{
		if(position>=0&&position<Datas.size())
		{
			return Datas.get(position);
		}
		return null;
	}
	/**
	 * Index moves between -1 and size(), and get returns null outside the list; with three items
	 * and Index 2, getNext sets Index to 3 and returns null, and further calls leave it at 3.
	 */
	public T getPrevious()
	{
		if(Index!=-1)
		{
			Index--;
		}
		return get(Index);
	}
	public T getNext()
	{
		if(Index!=size())
		{
			Index++;
		}
		return get(Index);
	}
	public boolean hasPrevious()
	{
		if(Index>0&&!(size()<=0))
		{
			return true;
		}else{
			return false;
		}
	}
	public boolean hasNext()
	{
		if(Index<(size()-1))
		{
			return true;
		}else{
			return false;
		}
	}
	public T getFirst()
	{
		if(size()>0)
		{
			Index=0;
			return get(Index);
		}
		return null;
	}
}
