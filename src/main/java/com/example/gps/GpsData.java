/*
 * Mutable holder for the latest fix: coordinates, provider code, time and address list. Time and
 * address have setters but no getters here, so only the coordinates and provider can be read from
 * this class.
 */
package com.example.gps;

import android.location.Address;

import java.util.List;

/**
 * 最近一次定位数据：经纬度、定位方式(1 GPS，2 网络)、时间与地址
 */
public class GpsData {
	private double latitude;
	private double longitude;
	private int provider;
	private long time;
	private List<Address> address;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getProvider() {
		return provider;
	}

	public void setProvider(int provider) {
		// Stores any int without checking that it is 1 or 2.
		this.provider = provider;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setAddress(List<Address> address) {
		this.address = address;
	}
}
