/*
 * Wraps one service call's HTTP status code and response stream; getOk is true only for status
 * 200.
 */
package com.example.proxy;

import java.io.InputStream;

/**
 * 一次服务调用的结果：HTTP状态码，成功（200）时带回应答流
 */
public class ServiceResult {
	private int code;
	private InputStream stream;

	public ServiceResult(int code, InputStream stream) {
		this.code = code;
		this.stream = stream;
	}

	public boolean getOk() {
		return code == 200;
	}

	public int getCode() {
		return code;
	}

	public InputStream getStream() {
		return stream;
	}
}
