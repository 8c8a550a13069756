/*
 * Tests Http and Http2 against CgiServer: Http's fetches into the cache or to a file, with or
 * without a response length, its retry and cancel dialog, and its I/O error; both helpers
 * destroyed before their work runs; and Http2's append from the local size, with the statuses it
 * reports for a missing remote file and an unwritable local one.
 */
package net.torrario.framework.download;

import static net.torrario.stubs.AppHost.press;
import static net.torrario.stubs.AppHost.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.torrario.framework.Storage;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private CgiServer server;
	private Storage storage;
	private Http http;
	/**
	 * The first line is non-ASCII, so data.length is a byte count, which is what the server's list
	 * reports as the size.
	 */
	private final byte[] data = "一行目\nline 2\n".getBytes();

	@Before
	public void setUp() throws Exception {
		server = new CgiServer(served.getRoot());
		Files.write(served.newFile("a.txt").toPath(), data);
		storage = new Storage(RuntimeEnvironment.getApplication());
		http = new Http(RuntimeEnvironment.getApplication(), new LinearLayout(RuntimeEnvironment.getApplication()), storage);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void httpFetchesIntoCacheOrFile() throws Exception {
		http.executeCgi("list.txt", "listbuy", "", false);
		// tick gives true while the request is still in progress, so the loop runs until it gives
		// false.
		runUntil(() -> !http.tick());
		// The listbuy answer is kept in the cache under list.txt as one "local,server,size" line
		// per served file.
		assertEquals(Arrays.asList("a.txt,a.txt," + data.length), storage.loadTextCache("list.txt"));

		// With an empty mode the fetched bytes go into the cache under the given name.
		http.execute("a.txt", "");
		runUntil(() -> !http.tick());
		assertArrayEquals(data, storage.getCache("a.txt"));

		// Both modes write to the file at the full path; its folder is made first.
		for (String mode : new String[] {"save", "direct"}) {
			String path = storage.getPath() + mode + "/a.txt";
			new File(path).getParentFile().mkdirs();
			http.execute(path, mode);
			runUntil(() -> !http.tick());
			assertEquals(Http.StatusNoError, http.getErrorStatus());
			assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		}
	}

	@Test
	public void httpAcceptsAnswersWithoutLength() throws Exception {
		// Chunked answers carry no length, and both the list and the direct fetch must still
		// complete.
		server.chunked = true;
		http.executeCgi("list.txt", "listbuy", "", false);
		runUntil(() -> !http.tick());
		assertEquals(Arrays.asList("a.txt,a.txt," + data.length), storage.loadTextCache("list.txt"));
		String path = storage.getPath() + "a.txt";
		http.execute(path, "direct", false);
		runUntil(() -> !http.tick());
		assertEquals(Http.StatusNoError, http.getErrorStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void httpErrorAsksToRetryOrCancel() throws Exception {
		http.execute("b.txt", "");
		// b.txt isn't served yet, so the fetch gets 404 and puts up a dialog; the file is then
		// created so pressing retry fetches it.
		runUntil(() -> http.tick() && ShadowAlertDialog.getLatestAlertDialog() != null);
		Files.write(served.newFile("b.txt").toPath(), data);
		press(AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> !http.tick() && !http.isBusy());
		assertArrayEquals(data, storage.getCache("b.txt"));

		http.execute("c.txt", "");
		runUntil(() -> http.tick() && ShadowAlertDialog.getLatestAlertDialog() != null);
		press(AlertDialog.BUTTON_NEGATIVE);
		// After the negative button the work is over at once and the status is StatusCancel.
		assertFalse(http.tick());
		assertEquals(Http.StatusCancel, http.getErrorStatus());

		new File(storage.getPath(), "dir").mkdirs();
		// The target path is a folder, so writing fails with StatusIOError.
		http.execute(storage.getPath() + "dir", "direct", false);
		runUntil(() -> !http.tick());
		assertEquals(Http.StatusIOError, http.getErrorStatus());
	}

	@Test
	public void helpersDestroyedBeforeTheirWorkStartsEnd() {
		// A no-op executor means no AsyncTask ever runs, so both helpers are destroyed before
		// their work starts and must still end with StatusCancel.
		ShadowPausedAsyncTask.overrideExecutor(work -> { });
		// The Http2 helper is taken from a running DownloadActivity.
		Http2 http2 = Robolectric.buildActivity(DownloadActivity.class).setup().get().http;
		http.execute("a.txt", "", false);
		http2.execute("a.txt", "a.txt");
		http.destroy();
		http2.destroy();
		runUntil(() -> !http.tick() && !http2.tick());
		assertEquals(Http.StatusCancel, http.getErrorStatus());
		assertEquals(Http2.StatusCancel, http2.getErrorStatus());
	}

	@Test
	public void http2AppendsFromTheLocalSizeAndReportsWhatFails() throws Exception {
		Http2 http2 = Robolectric.buildActivity(DownloadActivity.class).setup().get().http;
		// The local copy holds the first 5 bytes; the first argument to execute names the local
		// file and the second the served one.
		Files.write(new File(storage.getPath(), "a.txt").toPath(), Arrays.copyOf(data, 5));
		http2.execute("a.txt", "a.txt");
		runUntil(() -> !http2.tick());
		assertEquals(Http2.StatusNoError, http2.getErrorStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(storage.getPath(), "a.txt").toPath()));

		http2.execute("b.txt", "b.txt");
		runUntil(() -> !http2.tick());
		// A file the server doesn't have gives StatusError, not StatusIOError.
		assertEquals(Http2.StatusError, http2.getErrorStatus());

		// The local target d.txt is a folder, so writing fails with StatusIOError.
		new File(storage.getPath(), "d.txt").mkdirs();
		http2.execute("d.txt", "a.txt");
		runUntil(() -> !http2.tick());
		assertEquals(Http2.StatusIOError, http2.getErrorStatus());
	}
}
