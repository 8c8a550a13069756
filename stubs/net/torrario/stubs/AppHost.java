/*
 * The start: Robolectric stands in for the Android device that runs the app. The device's part is
 * all that is here (starting activities, giving focus, handing a result back, a user's press on a
 * dialog button, running the main looper); the app's own classes do the work.
 * It serves stubs/sample through CgiServer, starts MainActivity, runs the download screen that
 * MainActivity asks for with 実行 pressed, hands its result back, writes a PNG of MainActivity's
 * window to target/mainactivity.png and prints what the server was asked, the files fetched and
 * the result.
 */
package net.torrario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.torrario.clock.yuridokei.MainActivity;
import net.torrario.framework.download.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		CgiServer server = new CgiServer(new File("stubs/sample"));
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		String result = "no download needed";
		if (request != null) {
			DownloadActivity download = openDownloadScreen(request.intent);
			press(AlertDialog.BUTTON_POSITIVE);
			runUntil(download::isFinishing);
			int code = handBack(main, request.intent, download);
			result = "download screen ended with "
					+ (code == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED");
		}
		server.stop();

		View window = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/mainactivity.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("server was asked:");
		for (String line : server.requests) {
			System.out.println("  " + line);
		}
		System.out.println("files folder:");
		for (File file : main.getFilesDir().listFiles()) {
			System.out.println("  " + file.getName() + " " + file.length() + " bytes");
		}
		System.out.println("result: " + result + "; MainActivity "
				+ (main.isFinishing() ? "finished" : "shows the clock")
				+ "; window drawn to target/mainactivity.png");
	}

	/** Starts the download screen as the device does, with the window focus that starts its work. */
	public static DownloadActivity openDownloadScreen(Intent intent) {
		ActivityController<DownloadActivity> controller =
				Robolectric.buildActivity(DownloadActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return controller.get();
	}

	/** A user's press on a button of the dialog on top. */
	public static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		ShadowAlertDialog.reset();
		runUntil(() -> true);
	}

	/** Hands the ended screen's result back to the activity that asked for it; gives the code. */
	public static int handBack(Activity caller, Intent request, Activity ended) {
		ShadowActivity result = shadowOf(ended);
		shadowOf(caller).receiveResult(request, result.getResultCode(), result.getResultIntent());
		return result.getResultCode();
	}

	public static void runUntil(BooleanSupplier done) {
		runUntil(done, 20000);
	}

	/** Runs the main looper, its clock and the background tasks until done or the time is up. */
	public static void runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
