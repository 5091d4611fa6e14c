/*
 * Keeps one shared location helper that, when the GPS provider is enabled, registers GPS and
 * network listeners on the LocationManager and stores the best fix in a GpsData object. Each
 * incoming fix is compared with currentLocation through isBetterLocation; a kept fix has its
 * coordinates, time, provider code and, for network fixes, a geocoded address copied into gpsData,
 * and IsWork is cleared. Eight seconds after registration a one-shot timer checks hasGPSData and,
 * if nothing usable is stored, starts Locator's second listener, which writes coordinates into the
 * same gpsData. Callers read results through getData and hasGPSData and stop updates with Close,
 * while some static helpers only ask whether providers are enabled.
 */
package com.example.gps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPSInformation {
	/**
	 * Created by the first instance() call and never reset, so later calls reuse it whatever
	 * context they pass.
	 */
	private static GPSInformation GPS;
	private LocationManager lm;
	private Context mContext;
	private GpsData gpsData;
	/**
	 * Best fix kept so far; fixes from both listeners are compared against this one slot.
	 */
	Location currentLocation;
	/**
	 * Thirty seconds in milliseconds; isBetterLocation treats fixes further apart in time than
	 * this as clearly newer or older, whatever their accuracy.
	 */
	private static final int CHECK_INTERVAL = 30 * 1000;
	
	private LocationListener gpsListener = null;
	private LocationListener networkListner = null;
	
	/**
	 * IsStart records whether the last Start found GPS enabled; IsWork is set true when listeners
	 * are registered and cleared once a fix is stored or the timer fallback begins.
	 */
	private boolean IsStart;
	private boolean IsWork;
	public GpsData getData(){
		return gpsData != null ? gpsData:null;
	}
	
	public boolean getIsWork(){
		return IsWork;
	}
	
	public void setIsWork(boolean value){
		IsWork = value;
	}
	
	private GPSInformation(Context context){
		if(context != null)
			this.mContext = context;
	}
	
	private boolean Start(){
		// A fresh GpsData replaces any earlier one, so coordinates stored before a restart are
		// lost.
		gpsData = new GpsData();
		lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		// When GPS is off nothing is registered, even if the network provider could give a fix.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
           this.IsStart = false;
        } else {
        	setIsWork(true);
        	registerLocationListener();
        	this.IsStart = true;
        }
		return this.IsStart; 
	}
	
	/**
	 * The first call creates and starts the helper but ignores Start's result, so a helper made
	 * while GPS was off comes back unstarted and hasGPSData retries Start later.
	 */
	public static GPSInformation instance(Context context){
		if(GPS == null){
			GPS = new GPSInformation(context);
			GPS.Start();
		}		
		return GPS;
	}
	
	public boolean hasGPSData(){
		// Retrying here means the first call after GPS is enabled registers the listeners; until a
		// fix arrives IsWork stays true and the method returns false.
		if(!this.IsStart)
			this.Start();
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Data counts only when no request is pending and the latitude is more than 0.0001
			// from zero, so a latitude such as 0.00005 reads as no fix.
			if(!getIsWork() && Math.abs(gpsData.getLatitude()) > 0.0001)
				return true;
		} 
		return false;
	} 
	
	public static final boolean isOPen(final Context context){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network; 
	}
	
	public static final boolean isGPSOPen(final Context context){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps; 
	}
	
	/**
	 * 强制帮用户打开GPS 
	 */
	public static final void  turnGPSOn(Context context){ 
	    Intent intent = new Intent("Android.location.GPS_ENABLED_CHANGE");  
	    intent.putExtra("enabled", true);  
	    context.sendBroadcast(intent);      
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);  
	    if(!provider.contains("gps")){ //if gps is disabled    
	        Intent poke = new Intent();     
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");     
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);    
	        poke.setData(Uri.parse("3"));     
	        context.sendBroadcast(poke);     
	    }  
	}
	
	public static final void openGPS(Context context) {
		Intent GPSIntent = new Intent();
		GPSIntent.setClassName("com.android.settings",
				"com.android.settings.widget.SettingsAppWidgetProvider");
		GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
		GPSIntent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void registerLocationListener(){
		/** 注册GPS定位 **/
		gpsListener = new MyLocationListner();
		// GPS updates come at most every 5000 ms and network updates every 3000 ms, both with no
		// minimum distance; both listeners share currentLocation and gpsData.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener); 
		
		/** 注册基站定位、WiFi定位 **/
		networkListner = new MyLocationListner();
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListner);
		
		/** 定时检查，看是否定位到，没有进行第三方定位 **/
		Timer timer = new Timer();
		// Runs once, 8000 ms after registration, on the Timer's own thread; if hasGPSData is still
		// false it clears IsWork and starts Locator's monitor, whose callback writes coordinates
		// into gpsData without the isBetterLocation check.
		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				if(!hasGPSData()){
					setIsWork(false);
					Locator.getInstance(mContext).setSecondListener(new Locator.IReceiveLocationListener() { 
						@Override
						public void onReceiveLocation(Locator.MLocation location) {
							if (location != null) {
								gpsData.setLatitude(location.latitude);
								gpsData.setLongitude(location.longitude);
		                    }
						}
					}).startMonitor();
				}
			} 
		}
		, 1000*8);
	}
	
	private class MyLocationListner implements LocationListener {   
        @Override    
        public void onLocationChanged(Location location) {  
        	// The first fix is taken as is; later ones replace it only when isBetterLocation
        	// prefers them.
        	if(currentLocation != null){
        		/** 新位置与已有最佳位置比较 **/
        		if (isBetterLocation(location, currentLocation)) {    
                	currentLocation = location;
                	showLocation(currentLocation);
                }
        	}else{
        		currentLocation = location;
        		showLocation(currentLocation);
        	}
        	/** 如果更新到基站定位后，移除掉注册的基站定位 **/
        	if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
        		lm.removeUpdates(this);
        	}
        }
         
        @Override    
        public void onProviderDisabled(String provider) {}  
  
        @Override    
        public void onProviderEnabled(String provider) {}   
       
        @Override    
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    	
    }
	
	/** 保存位置信息 **/
	private void showLocation(Location location){
		if (location != null) {   
        	gpsData.setLatitude(location.getLatitude());
        	gpsData.setLongitude(location.getLongitude());
        	// Stored time is the fix time plus 8 × 60 × 60 × 1000 = 28,800,000 ms, eight hours
        	// after Location.getTime().
        	gpsData.setTime(location.getTime() + (8 * 60 * 60 * 1000));
        	// Provider code 2 marks a network fix, which also gets a geocoded address; any other
        	// provider is stored as 1 and the address field is left as it was.
        	if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())){
        		gpsData.setProvider(2);
        		gpsData.setAddress(getAddressbyGeoPoint(location));
        	}else{
        		gpsData.setProvider(1);
        	}
        	// Clearing IsWork here is what lets hasGPSData report true.
        	this.setIsWork(false);
        } 
	}
	
	/**
	 * Asks Geocoder for at most one address for the fix; returns null for a null location or when
	 * the lookup throws, since the exception is only printed.
	 */
	public List<Address> getAddressbyGeoPoint(Location location) {
		List<Address> result = null;
		if (location != null) {
			try {
				Geocoder gc = new Geocoder(mContext, Locale.getDefault());
				result = gc.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/** 判断是否更好的位置 **/
	protected boolean isBetterLocation(Location location, Location currentBestLocation) { 
		if (currentBestLocation == null) {    
			// 如果没有位置点就一定当前位置点更好
			return true;
		}   
		// 检查不一定在同一个位置提供基本时间
		long timeDelta = location.getTime() - currentBestLocation.getTime();    
		// Example: a fix 40,000 ms newer is accepted and one 40,000 ms older is rejected before
		// accuracy is looked at; only fixes within 30,000 ms of each other reach the accuracy
		// checks.
		boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
		boolean isNewer = timeDelta > 0;  
		
		// 如果这是一个显著的进步，现在返回正确  
		if (isSignificantlyNewer) {    
			return true;    
		} else if (isSignificantlyOlder) {   
			return false;    
		}
		// 检查准确性
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());   
		boolean isLessAccurate = accuracyDelta > 0;   
		boolean isMoreAccurate = accuracyDelta < 0;   
		boolean isSignificantlyLessAccurate = accuracyDelta > 200; 
		// 检查从同一个提供者那里获取一个位置
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		// 确定当前位置的精度比较更重要
		if (isMoreAccurate) {    
			return true;   
		} else if (isNewer && !isLessAccurate) {    
			return true;    
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;    
		}
		return false;   
	}
	
	/** 检查两位置提供者是否相同  **/
	private boolean isSameProvider(String provider1, String provider2) {
		// Null-safe equality, so two null providers count as the same.
		if (provider1 == null) {   
			return provider2 == null;   
		}    
		return provider1.equals(provider2);
	}
	  
	
	/**
	 * Removes the GPS and network listeners; IsStart stays true, so hasGPSData will not restart them.
	 */
	public void Close(){
		if(gpsListener != null){
			lm.removeUpdates(gpsListener);
			// Nulling the fields lets Close run again without a second removeUpdates call.
			this.gpsListener = null;
		}
		if(networkListner != null){
			lm.removeUpdates(networkListner);
			this.networkListner = null;
		}
	}
}
