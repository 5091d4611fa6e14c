/*
 * Wraps the inspection web service: each public method names one service method and its query
 * parameters, and get() assembles a GET URL, opens it with a 5-second connect timeout and wraps
 * the status and body stream in a ServiceResult. The body stream is attached only for status 200,
 * so callers check getOk before reading it and must close it themselves. The token is appended as
 * given, which is why the request threads encode a token containing '+' before calling in.
 */
package com.example.proxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 服务调用：GET {address}/Service/MobileDeviceWebSvr.asmx/<方法>?token=..&参数。
 * token由调用者编码，其余参数按UTF-8编码；连接失败时抛出RuntimeException
 */
public class ProxyService {
	/**
	 * Path prefix shared by every call; the method name is appended after it.
	 */
	private static final String SERVICE = "/Service/MobileDeviceWebSvr.asmx/";

	// 扫描样品监管码收样
	public ServiceResult ScanSampleInfo(String address, String token, String superviseCode) {
		return get(address, "ScanSampleInfo", token, "superviseCode", superviseCode);
	}

	// 见证送样完成
	public ServiceResult JzSampleCompleted(String address, String token, String sampleGuid) {
		return get(address, "JzSampleCompleted", token, "sampleGuid", sampleGuid);
	}

	// 现场检测任务列表
	public ServiceResult GetSceneTasks(String address, String token) {
		return get(address, "GetSceneTasks", token);
	}

	// 更新检测任务的已上传照片数
	public ServiceResult UpdatePhotoCount(String address, String token, String taskGuid, String personGuid) {
		return get(address, "UpdatePhotoCount", token, "taskGuid", taskGuid, "personGuid", personGuid);
	}

	// 检测完成
	public ServiceResult CompletedDetect(String address, String token, String taskGuid) {
		return get(address, "CompletedDetect", token, "taskGuid", taskGuid);
	}

	// 按设备编号获取设备
	public ServiceResult GetDeviceByCode(String address, String token, String code) {
		return get(address, "GetDeviceByCode", token, "code", code);
	}

	// 设备的检测部位
	public ServiceResult GetDevicePositions(String address, String token, String deviceGuid) {
		return get(address, "GetDevicePositions", token, "deviceGuid", deviceGuid);
	}

	// 提交设备检测
	public ServiceResult ModifyDeviceState(String address, String token, String deviceGuid) {
		return get(address, "ModifyDeviceState", token, "deviceGuid", deviceGuid);
	}

	// 按监管码获取样品全部信息
	public ServiceResult GetSampleFullInfoByCode(String address, String token, String superviseCode) {
		return get(address, "GetSampleFullInfoByCode", token, "superviseCode", superviseCode);
	}

	// 见证送样的样品列表
	public ServiceResult GetWitnessSampleList(String address, String token, int type) {
		// The int type is turned into its decimal string before encoding.
		return get(address, "GetWitnessSampleList", token, "type", String.valueOf(type));
	}

	private ServiceResult get(String address, String method, String token, String... params) {
		try {
			// Appended as given; only the values in params are encoded below.
			StringBuilder url = new StringBuilder(address + SERVICE + method + "?token=" + token);
			// params must alternate name and value, so i steps by 2 and params[i + 1] is the value
			// for params[i]; no extra params gives a URL with only the token.
			for (int i = 0; i < params.length; i += 2) {
				url.append("&").append(params[i]).append("=").append(encode(params[i + 1]));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			// A non-200 status gives a result with no stream, so callers report the code instead
			// of reading a body.
			return new ServiceResult(code, code == 200 ? conn.getInputStream() : null);
		} catch (IOException e) {
			// I/O failures become unchecked so the public methods need no throws clause; every
			// request thread catches Exception around the call.
			throw new RuntimeException(e);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// UTF-8 form encoding turns spaces into '+' and escapes '&' and '=' so a value cannot
		// break the query.
		return URLEncoder.encode(value, "UTF-8");
	}
}
