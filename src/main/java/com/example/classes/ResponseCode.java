/*
 * Mutable result of a server reply: a success flag that defaults to false, plus a code and an
 * error text that stay empty until set.
 */
package com.example.classes;

/**
 * 服务器应答结果：是否成功、返回码与错误信息
 */
public class ResponseCode {
	/**
	 * Boxed, but set only through a primitive setter, so getSuccess never returns null.
	 */
	private Boolean _success = false;
	private String _code = "";
	private String _error = "";

	public Boolean getSuccess() {
		return _success;
	}

	public void setSuccess(boolean success) {
		_success = success;
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		_code = code;
	}

	public String getError() {
		return _error;
	}

	public void setError(String error) {
		_error = error;
	}
}
