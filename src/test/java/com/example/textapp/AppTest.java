package com.example.textapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.example.classes.AppData;
import com.example.database.DataBase;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the app's tests: the backend stand-in of stubs/server on a free loopback port, the app's two
 * addresses pointed at it in ConfigInfo as SettingActivity saves them, the app started from its launcher.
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
