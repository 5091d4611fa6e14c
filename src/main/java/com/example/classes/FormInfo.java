/*
 * Holds one form's identity, title, version, XML node name and time stamp, together with its
 * ordered list of ElementInfo fields, which Find searches by title. The constructor starts every
 * string except the time at "" and starts the list empty. As a result, getElementList returns a
 * list unless a caller replaces it with null.
 */
package com.example.classes;

import java.util.ArrayList;

public class FormInfo {
    private String appId = "YOUR_APP_ID";
    private String _guid;

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String Guid) {
        this._guid = Guid;
    }

    private String _formId;

    public String getFormId() {
        return _formId;
    }

    public void setFormId(String FormId) {
        this._formId = FormId;
    }

    private String _title;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String Title) {
        this._title = Title;
    }

    private String _ver;

    public String getVer() {
        return _ver;
    }

    public void setVer(String Ver) {
        this._ver = Ver;
    }

    private String _xmlNodeName;

    public String getXmlNodeName() {
        return _xmlNodeName;
    }

    public void setXmlNodeName(String XmlNodeName) {
        this._xmlNodeName = XmlNodeName;
    }

    private String _CurrTime;

    public String getCurrTime() {
        return _CurrTime;
    }

    public void setCurrTime(String currTime) {
        _CurrTime = currTime;
    }

    private ArrayList<ElementInfo> _ElementList;

    public ArrayList<ElementInfo> getElementList() {
        return _ElementList;
    }

    public void setElementList(ArrayList<ElementInfo> ElementList) {
        this._ElementList = ElementList;
    }

    public String getAppId() {
        return appId;
    }

    public FormInfo() {
        appId = "YOUR_APP_ID";
        _guid = "";
        _formId = "";
        _title = "";
        _ver = "";
        _xmlNodeName = "";
        _ElementList = new ArrayList<ElementInfo>();
    }

    /**
     * Scans the list in order and returns the first element whose title equals the argument, or
     * null when none matches. It calls equals on each element's title, so every title must be
     * non-null.
     */
    public ElementInfo Find(String title) {
        ElementInfo result = null;
        for (ElementInfo e : _ElementList) {
            if (e.getTitle().equals(title)) {
                result = e;
                break;
            }
        }
        return result;
    }

}
