/*
 * Checks DrawableHelper's loading of a drawable by name at full and half scale, and the null it
 * gives for a name or file it can't load.
 */
package net.torrario.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawableHelperTest {
	private final DrawableHelper helper = new DrawableHelper(RuntimeEnvironment.getApplication());

	@Test
	public void loadsDrawablesByNameAndScale() {
		Bitmap dial = helper.getDrawableImage("clock_dial3");
		assertEquals(200, dial.getWidth());
		assertEquals(0xFFF5F0DC, dial.getPixel(100, 100));
		// A scale of 0.5 halves the 200 px dial to 100.
		assertEquals(100, helper.getDrawableImage("clock_dial3", 0.5f).getHeight());
		// A name with no drawable gives null, with or without a scale.
		assertNull(helper.getDrawableImage("clock_dial"));
		assertNull(helper.getDrawableImage("clock_dial", 0.5f));
		assertNull(helper.getFileImageRect("clock.png", null));
	}
}
