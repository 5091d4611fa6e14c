package com.example.textapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.example.classes.AppData;
import com.example.database.DataBase;
import com.example.gps.GPSInformation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Base of the app's tests: the backend stand-in of stubs/server on a free loopback port, the app's two
 * addresses pointed at it in ConfigInfo as SettingActivity saves them (the settings job has its own test), the app
 * started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ADDRESS_ID = "0FE253B3-FD5C-4A1A-AC60-CEA46FE67270";
	static final String PIC_ADDRESS_ID = "B1A63452-671B-47F9-A250-4E103CE415E6";

	protected StubServer server;
	protected AppData app;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		app = (AppData) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DataBase(app).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("ConfigValue", server.address());
		db.update("ConfigInfo", v, "id in (?,?)", new String[] { ADDRESS_ID, PIC_ADDRESS_ID });
		db.close();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the launcher activity as the system does and lets the welcome screen give way to the login screen. */
	protected LoginActivity startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		idle();
		return a;
	}

	/** Logs in through the login screen; returns the intent that opens the main menu. */
	protected Intent login(String user, String password) {
		final LoginActivity a = startApp();
		((EditText) a.findViewById(R.id.user)).setText(user);
		((EditText) a.findViewById(R.id.pswd)).setText(password);
		a.findViewById(R.id.bt_login).performClick();
		final Intent[] started = new Intent[1];
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				if (started[0] == null) {
					started[0] = shadowOf(a).getNextStartedActivity();
				}
				return started[0] != null && !"".equals(app.getVersion());
			}
		});
		assertTrue(started[0].getComponent().getClassName().endsWith("ManageActivity"));
		return started[0];
	}

	/**
	 * The device as the photo screens need it: WiFi, GPS on, the media provider that the camera intent asks; the
	 * app's GPS singleton of an earlier test is dropped (Robolectric keeps statics between tests).
	 */
	protected void photoDevices() {
		ReflectionHelpers.setStaticField(GPSInformation.class, "GPS", null);
		shadowOf(locationManager()).setLocationEnabled(true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** A GPS fix. */
	protected void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(30.5);
		l.setLongitude(114.3);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(l);
		idle();
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Active network of the given type (with its type name, which PictureActivity reads), none for -1. */
	protected void network(int type) {
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		if (info != null) {
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** What the camera app writes at EXTRA_OUTPUT: a JPEG, of its own colour each time. */
	protected static void jpeg(File out) throws Exception {
		out.getParentFile().mkdirs();
		BufferedImage jpeg = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics g = jpeg.getGraphics();
		g.setColor(new Color(++photos * 40 % 256, 90, 160));
		g.fillRect(0, 0, 64, 48);
		ImageIO.write(jpeg, "jpg", out);
	}

	private static int photos;

	/**
	 * The device's media provider, as far as the camera intent needs it: for a file:// EXTRA_OUTPUT the platform
	 * (targetSdk < 30) runs MediaStore.scanFile first; this scanner hands the file's URI back.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app's worker threads answer), at most 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
