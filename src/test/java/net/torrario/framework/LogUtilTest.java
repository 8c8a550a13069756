/*
 * Calls each LogUtil method once and checks that none leaves a log entry under the app's tag or
 * shows a toast.
 */
package net.torrario.framework;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
	@Test
	public void staysSilentWhileNotDebugging() {
		LogUtil.e("e");
		LogUtil.v("v");
		LogUtil.methodStart("a", "b");
		LogUtil.toast(RuntimeEnvironment.getApplication(), "a", "b");
		assertTrue(ShadowLog.getLogsForTag("[yuridokei]").isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}
}
