/*
 * Exercises Storage: reading raw text resources and byte arrays into lines, its one-entry memory
 * cache, and writing, sizing, appending to and deleting files under its path.
 */
package net.torrario.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final Storage storage = new Storage(RuntimeEnvironment.getApplication());

	@Test
	public void readsRawTextAsShiftJisLines() {
		// Both names give the same lines, so the folder part and the extension don't change which
		// resource is read.
		assertEquals(Arrays.asList("sample.mp4"), storage.loadText("raw/downloadlist.txt"));
		assertEquals(Arrays.asList("sample.mp4"), storage.loadText("a.b/downloadlist"));
		// A resource that isn't there gives null, not an empty list.
		assertNull(storage.loadText("nosuch.txt"));
		// The CRLF ends the first line and is not kept in it.
		assertEquals(Arrays.asList("時計", "b"), storage.loadTextSub(new byte[] {
				(byte) 0x8E, (byte) 0x9E, (byte) 0x8C, (byte) 0x76, '\r', '\n', 'b'}));
	}

	@Test
	public void cacheHoldsTheLastEntryOnly() {
		storage.putCache("a.txt", "a".getBytes());
		assertEquals(Arrays.asList("a"), storage.loadTextCache("a.txt"));
		storage.putCache("b.txt", "b".getBytes());
		// Only the latest put is held: storing b.txt drops a.txt, and loadTextCache then gives
		// null too.
		assertNull(storage.getCache("a.txt"));
		assertNull(storage.loadTextCache("a.txt"));
	}

	@Test
	public void writesChecksAndDeletesFiles() {
		byte[] data = "12345".getBytes();
		assertFalse(storage.checkData("a.dat"));
		// putStorage and getCache take a full path, while checkData and checkDataSize take a name
		// under getPath().
		storage.putStorage(storage.getPath() + "a.dat", data);
		assertTrue(storage.checkData("a.dat"));
		assertEquals(5, storage.checkDataSize("a.dat"));
		assertArrayEquals(data, storage.getCache(storage.getPath() + "a.dat"));
		storage.rm(storage.getPath() + "a.dat");
		assertFalse(storage.checkData("a.dat"));
		// A missing file reports a size of 0.
		assertEquals(0, storage.checkDataSize("a.dat"));

		storage.saveData("b.txt");
		storage.saveData("b.txt");
		storage.loadData("b.txt");
		// Each saveData appends the same text, so two calls leave it twice over; loadData between
		// them changes nothing here.
		assertEquals("write testwrite test".length(), storage.checkDataSize("b.txt"));
		// Only the last part of the path names the file removed from the data folder.
		storage.rmDataFolder("some/folder/b.txt");
		assertFalse(storage.checkData("b.txt"));

		storage.putStorage(storage.getPath() + "c.dat", data);
		storage.putStorage(storage.getPath() + "d.dat", data);
		storage.destroy();
		// destroy leaves the storage folder empty.
		assertEquals(0, new File(storage.getPath()).list().length);
	}
}
