/*
 * Robolectric tests of MainActivity's start-up with and without its data file, of its layout and
 * window flags, of the result from the download screen, and of the movie surface shown and hidden
 * around playback.
 */
package net.torrario.clock.yuridokei;

import static net.torrario.stubs.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;

import net.torrario.framework.download.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * An empty sample.mp4 is made in the files folder before setup, which the tests treat as data
	 * being present; MyAnalogClockTest starts the activity this way too.
	 */
	static MainActivity startWithData() throws Exception {
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.mp4").createNewFile();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void showsClockAndHiddenSurfaceWhenDataIsPresent() throws Exception {
		MainActivity main = startWithData();
		RelativeLayout layout = main.findViewById(R.id.mainview);
		assertSame(layout, main.analogClock.getParent());
		assertSame(layout, main.surfaceview.getParent());
		assertEquals(View.INVISIBLE, main.surfaceview.getVisibility());
		int width = main.getWindowManager().getDefaultDisplay().getWidth();
		// Integer division comes first, so the ratio is truncated: a width of 480 gives 480 / 9 =
		// 53, times 16 = 848, not 853.
		assertEquals(width / 9 * 16, main.surfaceview.getLayoutParams().height);
		assertTrue((main.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void missingDataOpensDownloadScreenAndItsCancelCloses() {
		// With no data file, setup starts DownloadActivity for a result with request code 0.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DownloadActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(0, request.requestCode);

		// RESULT_OK leaves MainActivity running; only RESULT_CANCELED finishes it.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void movieShowsPlaysAndHides() throws Exception {
		MainActivity main = startWithData();
		String path = main.getFilesDir().getPath() + "/sample.mp4";
		// Registers a 2000 ms duration for the file's URI, with no preparation delay, so
		// ShadowMediaPlayer can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(path)),
				new ShadowMediaPlayer.MediaInfo(2000, 0));

		main.movieStart("sample.mp4");
		assertEquals(View.VISIBLE, main.surfaceview.getVisibility());
		assertEquals(path, main.surfaceview.moviefile);
		SurfaceHolder holder = main.surfaceview.getHolder();
		// The fake holder's callbacks are invoked by hand, to stand for the surface being created,
		// which lets playback begin.
		for (SurfaceHolder.Callback callback : shadowOf(main.surfaceview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The end of playback hides the surface.
		runUntil(() -> main.surfaceview.getVisibility() == View.INVISIBLE, 3000);
		assertEquals(View.INVISIBLE, main.surfaceview.getVisibility());

		main.movieStart("sample.mp4");
		// A click during playback hides the surface at once, without waiting for the end.
		main.surfaceview.performClick();
		assertEquals(View.INVISIBLE, main.surfaceview.getVisibility());
	}
}
