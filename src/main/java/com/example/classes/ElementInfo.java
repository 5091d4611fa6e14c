/*
 * Represents one field of a form: its id, title, XML node name, type, description, separator and
 * current value. It is filled from XML through XMLDecodeProperty, which receives each child tag
 * name under the "Element" root. It writes its value back out as XML through getXMLText, and the
 * static overloads join a list of elements into one "样品" document. It also travels between Android
 * components as a Parcelable, which carries only seven of its fields.
 */
package com.example.classes;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElementInfo extends DataPacket implements Serializable, Parcelable {
    /**
     * Android rebuilds parcelled instances through this static CREATOR field, which passes the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<ElementInfo> CREATOR = new Parcelable.Creator<ElementInfo>() {
        @Override
        public ElementInfo createFromParcel(Parcel in) {
            return new ElementInfo(in);
        }

        @Override
        public ElementInfo[] newArray(int size) {
            return new ElementInfo[size];
        }
    };
    private static final long serialVersionUID = -6289222410198922451L;
    private String _guid;

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String Guid) {
        this._guid = Guid;
    }

    private String _elementId;

    public String getElementId() {
        return _elementId;
    }

    public void setElementId(String ElementId) {
        this._elementId = ElementId;
    }

    private String _title;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String Title) {
        this._title = Title;
    }

    private String _xmlNodeName;

    public String getXmlNodeName() {
        return _xmlNodeName;
    }

    public void setXmlNodeName(String XmlNodeName) {
        this._xmlNodeName = XmlNodeName;
    }

    private int _orderId;

    public int getOrderId() {
        return _orderId;
    }

    public void setOrderId(int OrderId) {
        this._orderId = OrderId;
    }

    private String _type;

    public String getType() {
        return _type;
    }

    public void setType(String Type) {
        this._type = Type;
    }

    private String _description;

    public String getDescription() {
        return _description;
    }

    public void setDescription(String Description) {
        this._description = Description;
    }

    private String _splitchar;

    public String getSplitchar() {
        return _splitchar;
    }

    public void setSplitchar(String Splitchar) {
        this._splitchar = Splitchar;
    }

    private String _formGuid;

    public String getFormGuid() {
        return _formGuid;
    }

    public void setFormGuid(String FormGuid) {
        this._formGuid = FormGuid;
    }

    private String _value;

    public String getValue() {
        return _value;
    }

    public void setValue(String Value) {
        this._value = Value;
    }

    private String _tag;

    public String getTag() {
        return _tag;
    }

    public void setTag(String tag) {
        this._tag = tag;
    }

    public String getXMLText() {
        // Wraps the value, escaped, in an element named after _xmlNodeName. For name "A" and value "1" the
        // result is "<A>1</A>".
        return String.format("<%1$s>%2$s</%1$s>", _xmlNodeName, TextUtils.htmlEncode(_value));
    }

    /**
     * Wraps a caller-supplied value the same way getXMLText wraps _value, leaving _value
     * untouched. htmlEncode escapes markup characters, so node "A" with value "x<y" gives
     * "<A>x&lt;y</A>".
     */
    public String getXMLNode(String value) {
        return String.format("<%1$s>%2$s</%1$s>", _xmlNodeName, TextUtils.htmlEncode(value));
    }

    /**
     * Appends each element whose type is non-null inside one root element. For elements A=1 and
     * B=2 the result is "<样品><A>1</A><B>2</B></样品>". The public constructor sets type to "", so
     * only elements whose type became null, such as one read from a parcel that held null, are
     * skipped.
     */
    public static String getXMLText(List<ElementInfo> dataList) {
        StringBuffer sb = new StringBuffer();
        sb.append("<样品>");
        for (ElementInfo data : dataList) {
            if (data.getType() != null)
                sb.append(data.getXMLText());
        }
        sb.append("</样品>");
        return sb.toString();
    }

    /**
     * Works like the one-argument version, but appendText is added raw, without escaping, just
     * before the closing root tag.
     */
    public static String getXMLText(List<ElementInfo> dataList, String appendText) {
        StringBuffer sb = new StringBuffer();
        sb.append("<样品>");
        for (ElementInfo data : dataList) {
            if (data.getType() != null)
                sb.append(data.getXMLText());
        }
        sb.append(appendText);
        sb.append("</样品>");
        return sb.toString();
    }

    /**
     * Every string starts as "" so that unset fields format as empty text in getXMLText and the
     * list builders.
     */
    public ElementInfo() {
        _guid = "";
        _elementId = "";
        _title = "";
        _xmlNodeName = "";
        _type = "";
        _description = "";
        _splitchar = "";
        _formGuid = "";
        _orderId = 0;
        _value = "";
        _tag = "";
    }

    @Override
    public String GetRootName() {
        return "Element";
    }

    @Override
    public void XMLDecodeProperty(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        // Matches tag names exactly and ignores any other name. Each match reads the element's
        // text with nextText. Guid, form guid, order id and tag are never set here.
        if ("EId".equals(name)) {
            _elementId = xpp.nextText();
        } else if ("Title".equals(name)) {
            _title = xpp.nextText();
        } else if ("Name".equals(name)) {
            _xmlNodeName = xpp.nextText();
        } else if ("Type".equals(name)) {
            _type = xpp.nextText();
        } else if ("Desc".equals(name)) {
            _description = xpp.nextText();
        } else if ("Splitchar".equals(name)) {
            _splitchar = xpp.nextText();
        } else if ("Value".equals(name)) {
            _value = xpp.nextText();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must equal the read order in the private constructor. Guid, form guid,
        // order id and tag are not written.
        dest.writeString(_elementId);
        dest.writeString(_title);
        dest.writeString(_xmlNodeName);
        dest.writeString(_type);
        dest.writeString(_description);
        dest.writeString(_splitchar);
        dest.writeString(_value);
    }

    /**
     * Does not run the public constructor, so guid, form guid and tag come back null and order id
     * comes back 0.
     */
    private ElementInfo(Parcel in) {
        _elementId = in.readString();
        _title = in.readString();
        _xmlNodeName = in.readString();
        _type = in.readString();
        _description = in.readString();
        _splitchar = in.readString();
        _value = in.readString();
    }


}
