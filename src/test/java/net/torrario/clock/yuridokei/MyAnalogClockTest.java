/*
 * Draws the clock into 200 by 200 bitmaps at fixed times and checks pixel colours along each
 * hand's angle, then checks that one second on the main looper redraws it with the second hand
 * moved. The default clock is also checked through both MainView constructors.
 */
package net.torrario.clock.yuridokei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAnalogClockTest {
	/**
	 * Expected ARGB colours of the default dial and hand images, compared channel by channel in
	 * assertColour.
	 */
	private static final int DIAL = 0xFFF5F0DC;
	private static final int HOUR = 0xFF1A237E;
	private static final int MINUTE = 0xFF1B5E20;
	private static final int SECOND = 0xFFD50000;

	@Test
	public void handsShowTheTimeAndMoveEachSecond() throws Exception {
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.MARCH, 1, 15, 40, 15);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
		MyAnalogClock clock = MainActivityTest.startWithData().analogClock;
		// The view's 200 px width matches the bitmap made in draw, so the dial's centre lands at
		// (100, 100).
		assertEquals(200, clock.getWidth());

		Bitmap picture = draw(clock::draw);
		// 3:40:15: hour hand at 110.1 degrees, minute hand at 241.5, second hand at 90.
		assertColour(HOUR, picture, 110.1, 40);
		assertColour(MINUTE, picture, 241.5, 70);
		assertColour(SECOND, picture, 90, 85);
		// At 180 degrees and radius 70 no hand lies at this time, so the dial colour shows.
		assertColour(DIAL, picture, 180, 70);

		shadowOf(clock).clearWasInvalidated();
		// Idling the main looper for one second runs the redraw that onDraw posted; the second
		// hand moves from 15 to 16 seconds, 16 × 6 = 96 degrees.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(clock).wasInvalidated());
		assertColour(SECOND, draw(clock::draw), 96, 85);
	}

	@Test
	public void mainViewDrawsTheDefaultClock() throws Exception {
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.MARCH, 1, 9, 0, 30);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
		MainActivity main = MainActivityTest.startWithData();
		// Built from code, and as a layout inflates it.
		for (MainView view : new MainView[] {new MainView(main), new MainView(main, null)}) {
			Bitmap picture = draw(view::draw);
			// At 9:00:30, minute = 0.5 and hour = 9.0083, so the hour hand is at 270.25 degrees,
			// the minute hand at 3 and the second hand at 180.
			assertColour(HOUR, picture, 270.25, 40);
			assertColour(MINUTE, picture, 3, 70);
			assertColour(SECOND, picture, 180, 85);
		}
	}

	private static Bitmap draw(Consumer<Canvas> drawing) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		drawing.accept(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel at radius from the centre, turned clockwise from 12 by degrees, is near colour. */
	private static void assertColour(int colour, Bitmap picture, double degrees, int radius) {
		double angle = Math.toRadians(degrees);
		// Screen y grows downward, so the point is (100 + r sin, 100 − r cos): 90 degrees at
		// radius 85 gives (185, 100).
		int pixel = picture.getPixel((int) Math.round(100 + radius * Math.sin(angle)),
				(int) Math.round(100 - radius * Math.cos(angle)));
		// Shifts of 0, 8, 16 and 24 take the blue, green, red and alpha bytes; each must lie
		// within 15 of the expected one.
		for (int shift = 0; shift < 32; shift += 8) {
			assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> shift & 0xFF) - (colour >> shift & 0xFF)) < 16);
		}
	}
}
