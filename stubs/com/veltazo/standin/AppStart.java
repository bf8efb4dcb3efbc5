/*
 * main runs the one @Test through JUnitCore and exits with 0 or 1. The test starts a local
 * four-channel device, launches the app's launcher activity in Robolectric, prints its title and
 * rows, and saves the screen as a PNG.
 */
package com.veltazo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * STAND-IN for the Android device that hosts the app: starts the stand-in device on 127.0.0.1,
 * launches the manifest's MAIN/LAUNCHER activity in Robolectric as Android would, prints its
 * title and rows and writes a screenshot to target/start.png. Run by the README's start command;
 * it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StandInDevice device = new StandInDevice(0, "admin", "admin", 4).start();
		System.out.println("stand-in device on 127.0.0.1: HTTP port " + device.httpPort() + ", RTSP port "
				+ device.rtspPort() + ", user admin, password admin, 4 channels");

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("launcher: " + launcher.getName());
		System.out.println("title: " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		System.out.println("rows: " + list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + ((Map<?, ?>) list.getItemAtPosition(i)).values());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		device.stop();
	}
}
