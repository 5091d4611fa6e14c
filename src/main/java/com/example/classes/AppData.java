/*
 * Keeps session-wide state as the app's Application object: the logged-in user, two address
 * strings, a version string with a new-version flag, a supervise code and a text size, all read
 * and written through plain getters and setters. The constructor and onCreate both install a fresh
 * UserInfo. onCreate also resets the strings to empty and the flag to false, so once the app has
 * started, callers see "" rather than null for those fields.
 */
package com.example.classes;

import android.app.Application;

public class AppData extends Application {
    private UserInfo _loginuser;
    private String _address;
    private String _pictrueAddress;
    private String _version;
    private String _superviseCode;
    private boolean _haveNewVersion;

    public String compareCode;
    /**
     * Static, so one value is shared across the whole process, whichever AppData reference is used
     * to reach it.
     */
    public static int TabIndex;

    public AppData() {
        _loginuser = new UserInfo();
    }

    public UserInfo getLoginUser() {
        return _loginuser;
    }

    public void setLoginUser(UserInfo user) {
        _loginuser = user;
    }

    /**
     * onCreate does not reset this field, so it stays 0 until setTextSize is called.
     */
    private int _textSize;

    public void setTextSize(int size) {
        _textSize = size;
    }

    public int getTextSize() {
        return _textSize;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public String getAddress() {
        return _address;
    }

    public void setPictrueAddress(String address) {
        _pictrueAddress = address;
    }

    public String getPictrueAddress() {
        return _pictrueAddress;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String Version) {
        _version = Version;
    }

    public String getSuperviseCode() {
        return _superviseCode;
    }

    public void setSuperviseCode(String superviseCode) {
        _superviseCode = superviseCode;
    }

    public boolean getHaveNewVersion() {
        return _haveNewVersion;
    }

    public void setHaveNewVersion(boolean ver) {
        _haveNewVersion = ver;
    }

    @Override
    public void onCreate() {
        _loginuser = new UserInfo();
        _address = "";
        _pictrueAddress = "";
        _version = "";
        _superviseCode = "";
        _haveNewVersion = false;
    }
}
