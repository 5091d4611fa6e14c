/*
 * Mutable login user record with token, user name, success flag and error text. Person guid and
 * full name have no setters in this class, so they stay null.
 */
package com.example.classes;

/**
 * 登录用户：令牌、用户名
 */
public class UserInfo {
	private String _code = "";
	private String _userName = "";
	private String _personGuid;
	private String _fullName;
	/**
	 * Defaults to false, but the setter takes a boxed value, so null can be stored.
	 */
	private Boolean _success = false;
	private String _error = "";

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		_code = code;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPersonGuid() {
		return _personGuid;
	}

	public String getFullName() {
		return _fullName;
	}

	public void setSuccess(Boolean success) {
		_success = success;
	}

	public void setError(String error) {
		_error = error;
	}
}
