/*
 * Fallback location source, kept as a single instance built on the application context.
 * startMonitor picks the newest last-known fix among the enabled providers; if there is none, it
 * asks the network provider for one update, and if that provider is off, it reports null. Every
 * outcome goes through report to the second listener, reduced to latitude and longitude.
 * setSecondListener must be called before startMonitor, because report calls the listener
 * directly.
 */
package com.example.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 备用定位：GPS 未定位时，取各定位源中最新的已知位置；没有则请求一次网络定位
 */
public class Locator {
	private static Locator locator;
	private LocationManager lm;
	private IReceiveLocationListener secondListener;

	public interface IReceiveLocationListener {
		void onReceiveLocation(Locator.MLocation location);
	}

	public static class MLocation {
		public double latitude;
		public double longitude;
	}

	private Locator(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized Locator getInstance(Context context) {
		if (locator == null) {
			// The application context is stored, so the singleton does not keep the first caller's
			// activity alive.
			locator = new Locator(context.getApplicationContext());
		}
		return locator;
	}

	public Locator setSecondListener(IReceiveLocationListener listener) {
		secondListener = listener;
		return this;
	}

	/**
	 * 可在任意线程调用；网络定位的结果在主线程回调，得不到位置时回调 null
	 */
	public void startMonitor() {
		Location last = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			// Only fix times are compared, in milliseconds; accuracy is not considered, so a
			// network fix newer than a GPS fix wins.
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
		}
		if (last != null) {
			report(last);
		} else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// The main looper delivers the single update on the main thread, so the calling thread
			// needs no looper of its own.
			lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					report(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} else {
			report(null);
		}
	}

	private void report(Location location) {
		// A null location gives a null MLocation, so the listener must handle null.
		MLocation ml = null;
		if (location != null) {
			ml = new MLocation();
			ml.latitude = location.getLatitude();
			ml.longitude = location.getLongitude();
		}
		secondListener.onReceiveLocation(ml);
	}
}
