/*
 * Runs the app once end to end for viewing: it starts a stub server, saves its address through the
 * settings screen, launches the manifest's launcher activity, logs in and opens the main menu.
 * show prints each screen's visible text views and draws the screen to a PNG; print walks the view
 * tree for that listing. The run uses native graphics mode so the drawn screens are real images. A
 * login that does not reach the menu prints the latest toast and ends the run without failing it.
 */
package com.example.textapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=RunApp [-Dapp.user=.. -Dapp.password=..].
 * The backend stand-in runs on loopback and the app's settings screen points the app at it; then the app starts from
 * the manifest's launcher activity, logs in and opens the main menu. Each screen is printed and saved as a PNG under
 * target/run-app/. (Its name keeps it out of the plain test run.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	/**
	 * Output goes under the build.dir property, or target when it is unset.
	 */
	private final File out = new File(System.getProperty("build.dir", "target"), "run-app");

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Saving settings first points both the login and picture addresses at the stub server
			// before the app launches.
			SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
			((EditText) settings.findViewById(R.id.et_loginaddress)).setText(server.address());
			((EditText) settings.findViewById(R.id.et_pictrueaddress)).setText(server.address());
			show("settings", settings);
			settings.findViewById(R.id.bt_savesetting).performClick();

			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// the welcome screen stands until the main looper runs the login screen's set-up
			final RunApp run = this;
			// The welcome screen shows only right after onCreate, so a post-create callback
			// captures it; show is called without idling there, because idling would run the login
			// screen's set-up first.
			app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityPostCreated(Activity a, Bundle b) {
					if (a instanceof LoginActivity) {
						try {
							run.show("welcome", a, false);
						} catch (Exception e) {
							// Lifecycle callbacks cannot throw checked exceptions, so failures are
							// wrapped.
							throw new RuntimeException(e);
						}
					}
				}
				public void onActivityCreated(Activity a, Bundle b) {}
				public void onActivityStarted(Activity a) {}
				public void onActivityResumed(Activity a) {}
				public void onActivityPaused(Activity a) {}
				public void onActivityStopped(Activity a) {}
				public void onActivitySaveInstanceState(Activity a, Bundle b) {}
				public void onActivityDestroyed(Activity a) {}
			});
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
			((EditText) login.findViewById(R.id.user)).setText(System.getProperty("app.user", "zhang"));
			((EditText) login.findViewById(R.id.pswd)).setText(System.getProperty("app.password", "123456"));
			show("login", login);
			login.findViewById(R.id.bt_login).performClick();
			Intent next = null;
			// Polls for up to 15 seconds, idling the main looper each round so posted work runs,
			// until login starts the menu.
			for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(login).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("login did not open the main menu; toast: "
						+ org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
				return;
			}
			// A further pause and idle let pending work settle before the menu is built.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			show("menu", Robolectric.buildActivity(ManageActivity.class, next).setup().get());
		} finally {
			server.stop();
		}
	}

	private void show(String name, Activity a) throws Exception {
		show(name, a, true);
	}

	private void show(String name, Activity a, boolean idle) throws Exception {
		// Idling first lets posted set-up finish, so the screen is drawn in its settled state.
		if (idle) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = a.getWindow().getDecorView();
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ")");
		print(decor, "  ");
		// A screen not attached to a window has no size, so its content view is measured and laid
		// out at the display size before drawing.
		if (!decor.isAttachedToWindow()) {
			decor = a.findViewById(android.R.id.content);
			android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, m.widthPixels, m.heightPixels);
		}
		{
			// The bitmap takes the view's laid-out size; a view still at zero width or height
			// would make createBitmap throw.
			Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(b));
			out.mkdirs();
			FileOutputStream f = new FileOutputStream(new File(out, name + ".png"));
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
			f.close();
		}
	}

	private static void print(View v, String indent) {
		// Hidden or gone views and everything under them are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text view shows its hint instead, so empty input fields still appear in the
			// listing.
			String text = t.getText().length() > 0 ? t.getText().toString() : "hint: " + t.getHint();
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + text + "\"");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children get the same indent, so the output is a flat list in drawing order.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
