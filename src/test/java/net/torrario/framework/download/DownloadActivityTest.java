/*
 * Runs DownloadActivity against CgiServer, serving a folder of two files, and checks the local
 * files and result code after each path: a full fetch with resume of a partial file, a cancel at
 * the first dialog, a failed list with retry or exit, an oversize local file, a cancelled
 * progress, a hand-ticked list wait and a size mismatch during fetch.
 */
package net.torrario.framework.download;

import static net.torrario.stubs.AppHost.openDownloadScreen;
import static net.torrario.stubs.AppHost.press;
import static net.torrario.stubs.AppHost.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.torrario.stubs.CgiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Not made until serve(), so until then the server answers the list request with 404.
	 */
	private File served;
	/**
	 * The app's files folder, where downloaded files land.
	 */
	private File local;
	private CgiServer server;
	/**
	 * Different seeds give the two files different bytes, so a mix-up fails the comparison.
	 */
	private final byte[] movie = bytes(5000, 1);
	private final byte[] sound = bytes(3000, 2);

	@Before
	public void setUp() throws Exception {
		served = new File(temp.getRoot(), "served");
		server = new CgiServer(served);
		local = RuntimeEnvironment.getApplication().getFilesDir();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fetchesWhatDiffersAndResumesPartFiles() throws Exception {
		serve();
		// The local movie holds only its first 1200 bytes, to be resumed; the sound is absent and
		// fetched whole.
		Files.write(new File(local, "movie.mp4").toPath(), Arrays.copyOf(movie, 1200));
		DownloadActivity screen = openDownloadScreen(new Intent());
		assertEquals("実行", button(AlertDialog.BUTTON_POSITIVE));
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(screen::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertArrayEquals(movie, Files.readAllBytes(new File(local, "movie.mp4").toPath()));
		assertArrayEquals(sound, Files.readAllBytes(new File(local, "sound.ogg").toPath()));
		// The resume shows in the server's log as a get request with offset=1200.
		assertTrue(server.requests.toString(), server.requests.stream()
				.anyMatch(r -> r.endsWith("mode=get&file=movie.mp4&offset=1200")));
	}

	@Test
	public void cancelAtFirstDialogEndsCanceled() {
		DownloadActivity screen = openDownloadScreen(new Intent());
		assertEquals("取消", button(AlertDialog.BUTTON_NEGATIVE));
		press(AlertDialog.BUTTON_NEGATIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void failedListAsksAgainOrEnds() throws Exception {
		// The served folder is missing: the list is answered 404.
		DownloadActivity screen = openDownloadScreen(new Intent());
		// The list request fails, so the retry dialog appears with 再実行 and 終了.
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("再実行", button(AlertDialog.BUTTON_POSITIVE));
		assertEquals("終了", button(AlertDialog.BUTTON_NEGATIVE));
		// Once the folder is served, pressing 再実行 completes the download.
		serve();
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertArrayEquals(sound, Files.readAllBytes(new File(local, "sound.ogg").toPath()));

		// With the server stopped the request fails again, and 終了 ends the screen with
		// RESULT_CANCELED.
		server.stop();
		screen = openDownloadScreen(new Intent());
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		press(AlertDialog.BUTTON_NEGATIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void localFileLargerThanServersIsFetchedWhole() throws Exception {
		serve();
		// A 4000 byte local file is longer than the 3000 the list gives, so it is replaced by the
		// whole served file rather than resumed.
		Files.write(new File(local, "sound.ogg").toPath(), bytes(4000, 3));
		DownloadActivity screen = openDownloadScreen(new Intent());
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertArrayEquals(sound, Files.readAllBytes(new File(local, "sound.ogg").toPath()));
	}

	@Test
	public void cancellingTheProgressStopsTheScreen() throws Exception {
		serve();
		DownloadActivity screen = openDownloadScreen(new Intent());
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Cancelling the progress dialog leads to an interruption message; its button then ends
		// the screen with RESULT_CANCELED.
		ShadowDialog.getLatestDialog().cancel();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("処理を中断しました", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void listWaitHoldsWhileTheListIsFetched() throws Exception {
		serve();
		// Built without the window focus that openDownloadScreen gives, so the work is driven by
		// calling tick by hand; the first tick brings up the dialog pressed below.
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		screen.downloadfiles.tick();
		press(AlertDialog.BUTTON_POSITIVE);
		// Ticked by hand: the list is asked for, then the wait goes on while it is fetched.
		for (int tick = 0; tick < 3; tick++) {
			screen.downloadfiles.tick();
		}
		// Runs until checkhttp's tick reports no more work, then one more tick moves on to the
		// progress dialog.
		runUntil(() -> !screen.checkhttp.tick());
		screen.downloadfiles.tick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void sizeThatStaysWrongEndsInTheErrorDialog() throws Exception {
		serve();
		DownloadActivity screen = openDownloadScreen(new Intent());
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The server now holds less than its list gave.
		Files.write(new File(served, "sound.ogg").toPath(), Arrays.copyOf(sound, 2000));
		// ProgressDialog is an AlertDialog, so this waits for the next dialog that isn't the
		// progress one.
		runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("再実行", button(AlertDialog.BUTTON_POSITIVE));
		press(AlertDialog.BUTTON_NEGATIVE);
		runUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	private void serve() throws Exception {
		served.mkdirs();
		Files.write(new File(served, "movie.mp4").toPath(), movie);
		Files.write(new File(served, "sound.ogg").toPath(), sound);
	}

	/**
	 * Label of the given button on the latest alert dialog.
	 */
	private static String button(int which) {
		return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).getText().toString();
	}

	/**
	 * Each byte is i × 31 + seed kept to its low 8 bits: seed 1 gives 1, 32, 63 and so on,
	 * repeating every 256 bytes.
	 */
	private static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + seed);
		}
		return data;
	}
}
