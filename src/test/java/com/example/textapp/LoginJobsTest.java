/*
 * Drives the login area through real activities under Robolectric against the stub backend:
 * start-up with a higher server app version, the settings round trip and its survival across a
 * simulated restart, registration, login with its form-metadata sync, and the back key's confirm
 * dialog. Each test builds activities with Robolectric controllers, clicks real views, then checks
 * toasts, dialogs, started intents and the server store. Steps that depend on a reply wait on a
 * condition instead of asserting at once. count runs plain SQL row counts on the app's database to
 * compare what was stored with the seed files.
 */
package com.example.textapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.example.database.DataBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

import stubserver.StubServer;
import stubserver.Store;

/** The login area's jobs through the real screens: start, settings, registration, login, back key. */
public class LoginJobsTest extends AppTest {

	@Test
	public void startOffersNewerVersionAndRefusesLoginUntilUpdated() throws Exception {
		// Raising the server's app version makes start-up report a newer version, which
		// getHaveNewVersion confirms below.
		server.store.appVersion = 2;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only create() has run, so the welcome layout is still in place and the login views are
		// absent until start, resume and an idled looper.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, launch).create();
		LoginActivity a = c.get();
		assertNull("welcome screen first", a.findViewById(R.id.user));
		c.start().resume().visible();
		idle();
		assertNotNull("then the login screen", a.findViewById(R.id.user));
		// The update offer is a dialog; its positive button starts the download.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(app.getHaveNewVersion());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The install intent appears only after the apk is fetched, so the test polls for it and
		// keeps it in a one-element array because the lambda cannot assign a local.
		waitFor(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the install intent points to must match the seed apk byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(server.seedDir, "textapp.apk").toPath()),
				Files.readAllBytes(new File(Uri.parse(install[0].getDataString()).getPath()).toPath()));

		// Clearing the shadow's dialogs makes the wait below see only a dialog raised by the login
		// click.
		ShadowAlertDialog.reset();
		((EditText) a.findViewById(R.id.user)).setText("zhang");
		((EditText) a.findViewById(R.id.pswd)).setText("123456");
		a.findViewById(R.id.bt_login).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// No token was issued and nothing was started, so login stays blocked while the update is
		// pending.
		assertTrue("no login while a newer version is known", server.store.tokens.isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void settingsAreSavedReturnedAndFoundAfterRestart() throws Exception {
		// A second stub server on a free port is the new address the settings screen switches to;
		// it is stopped in finally.
		StubServer other = StubServer.start(0);
		try {
			LoginActivity a = startApp();
			long t = SystemClock.uptimeMillis();
			// A raw ACTION_DOWN event goes to the settings link, which then starts the settings
			// screen for a result.
			a.findViewById(R.id.tv_setting).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
			SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
			EditText login = (EditText) s.findViewById(R.id.et_loginaddress);
			EditText pictrue = (EditText) s.findViewById(R.id.et_pictrueaddress);
			// The field starts with the address the app currently uses.
			assertEquals(server.address(), login.getText().toString());
			login.setText(other.address());
			pictrue.setText(other.address() + "/pic");
			s.findViewById(R.id.bt_savesetting).performClick();
			assertTrue(s.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
			Intent result = shadowOf(s).getResultIntent();
			assertEquals(other.address(), result.getStringExtra("loginAddress"));
			// Feeding the result back to the login screen applies the new picture address to the
			// app data.
			shadowOf(a).receiveResult(intent, Activity.RESULT_OK, result);
			assertEquals(other.address() + "/pic", app.getPictrueAddress());

			// The values checked after the next startApp must therefore come from storage, not
			// from memory.
			app.onCreate(); // a new process: AppData starts blank, LoginActivity reads ConfigInfo
			startApp();
			assertEquals(other.address(), app.getAddress());
			assertEquals(other.address() + "/pic", app.getPictrueAddress());
		} finally {
			other.stop();
		}
	}

	@Test
	public void registrationRefusesEmptyFieldsThenNewAccountLogsIn() {
		LoginActivity a = startApp();
		a.findViewById(R.id.bt_regist).performClick();
		RegistActivity r = Robolectric.buildActivity(RegistActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((EditText) r.findViewById(R.id.et_registloginid)).setText("wang");
		((EditText) r.findViewById(R.id.et_registpswd)).setText("abc123");
		((EditText) r.findViewById(R.id.et_registconfirm)).setText("abc123");
		r.findViewById(R.id.bt_registsubmit).performClick(); // 姓名 alone empty
		assertEquals("登录名、姓名和密码不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.et_registusername)).setText("王五");
		// The user does not exist before the valid submit, so the account used below was made by
		// this registration.
		assertFalse(server.store.users.containsKey("wang"));
		r.findViewById(R.id.bt_registsubmit).performClick();
		// The screen finishes only once the server has answered, so the test waits for it.
		waitFor(r::isFinishing);
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		// Logging in with the new credentials proves the account works.
		login("wang", "abc123");
	}

	@Test
	public void loginRefusesEmptyAndWrongThenSyncsFormsAndOpensMenu() throws Exception {
		LoginActivity a = startApp();
		((EditText) a.findViewById(R.id.user)).setText("");
		a.findViewById(R.id.bt_login).performClick();
		assertEquals("用户名或密码不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.user)).setText("zhang");
		((EditText) a.findViewById(R.id.pswd)).setText("wrong");
		a.findViewById(R.id.bt_login).performClick();
		// A wrong password is refused by the server, so the test waits for its message and then
		// checks no token was issued.
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.store.tokens.isEmpty());

		// The stub's registered handlers are read by reflection so the existing GetFormMetadatas
		// handler can be wrapped.
		Map<String, StubServer.Method> methods = ReflectionHelpers.getField(server, "methods");
		StubServer.Method metadatas = methods.get("GetFormMetadatas");
		server.method("GetFormMetadatas", r -> {
			// Delaying the reply checks that the menu opens only after the forms are stored, not
			// as soon as login succeeds.
			Thread.sleep(300); // a slow form update
			return metadatas.handle(r);
		});
		((EditText) a.findViewById(R.id.pswd)).setText("123456");
		a.findViewById(R.id.bt_login).performClick();
		waitFor(() -> shadowOf(a).getNextStartedActivity() != null);
		Document forms = server.seed("forms.xml");
		// The stored form version equals the seed's version attribute.
		assertEquals("the menu opens once the forms are stored", forms.getDocumentElement().getAttribute("version"), app.getVersion());
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		// Each element type in forms.xml maps to one table, so the row counts must match one to
		// one.
		assertEquals(Store.elements(forms, "Form").size(), count(db, "FormInfo"));
		assertEquals(Store.elements(forms, "Element").size(), count(db, "ElementInfo"));
		assertEquals(Store.elements(forms, "Option").size(), count(db, "OptionInfo"));
		// Exactly one Version row means the config row is written once, not appended on each sync.
		assertEquals(1, count(db, "ConfigInfo where ConfigName='Version'"));
		db.close();

		SharedPreferences sp = app.getSharedPreferences("Application", Context.MODE_PRIVATE);
		// No stored preference value equals the typed password.
		assertFalse("no plain password kept", sp.getAll().containsValue("123456"));
		LoginActivity again = startApp(); // the saved password is filled in and logs in
		again.findViewById(R.id.bt_login).performClick();
		waitFor(() -> shadowOf(again).getNextStartedActivity() != null);
		// Two tokens: one from the first login, one from the login with the filled-in password.
		assertEquals(2, server.store.tokens.size());
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		LoginActivity a = startApp();
		// Both down and up are sent, as a real key press would.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse("the key alone quits nothing", a.isFinishing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(d).getMessage());
		// The negative button cancels: the dialog closes and the screen stays.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
	}

	/**
	 * Counts the rows of a table, or of a table with a where clause appended as in the Version
	 * check; the argument is pasted into the SQL, so callers pass fixed text.
	 */
	private static int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		// count(*) without grouping always yields exactly one row, so moveToFirst is not checked.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
