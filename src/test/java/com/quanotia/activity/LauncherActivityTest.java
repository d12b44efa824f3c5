/*
 * Checks start-up: the global image loader is initialised, the X-IMPF value has its 38-byte layout
 * with a checksum over its first 30 bytes, and LauncherActivity hands over to LoginActivity after
 * two seconds. Robolectric's main looper is paused, so time is advanced by hand in two steps
 * around the two-second mark.
 */
package com.quanotia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.MD5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void appStartsAndSplashHandsOverToLoginAfterTwoSeconds() {
		assertTrue(ApplicationContext.imageLoader.isInited());
		// X-IMPF: "AM", three version words, the uuid, then 8 bytes taken from the MD5 of the first 30
		byte[] impf = Base64.decode(ApplicationContext.getX_IMPF(ApplicationContext.mContext), Base64.DEFAULT);
		assertEquals(38, impf.length);
		assertEquals('A', impf[0]);
		assertEquals('M', impf[1]);
		// The 8 check bytes are rebuilt from the first 30: take the MD5 hex string, keep
		// characters 8 to 23 (16 characters), reverse them, and pass them to getUUIDByte, which
		// must give the bytes at 30 to 37.
		String md5 = MD5Utils.getMD5Str(Arrays.copyOf(impf, 30)).substring(8, 24);
		assertArrayEquals(ApplicationContext.getUUIDByte(new StringBuilder(md5).reverse().toString()),
				Arrays.copyOfRange(impf, 30, 38));

		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity launcher = controller.get();
		// 1900 ms is still short of two seconds, so no screen may have started yet and the splash
		// must still be open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(!launcher.isFinishing());

		// Another 200 ms makes 2100 ms, past the delay, so the login screen must have been started
		// and the splash must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}
}
