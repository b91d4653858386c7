/*
 * Checks the blinker's ticking against the main looper's fake clock, and the minutes-and-seconds
 * text of playback positions.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElapsedTimeTest {

	@Test
	public void ticksOnceAnIntervalUntilStoppedEvenWhenStartedTwice() {
		final AtomicInteger ticks = new AtomicInteger();
		final Blinker blinker = new Blinker(ticks::incrementAndGet);
		blinker.start();
		// A second start must not add a second tick chain: three intervals must give three ticks,
		// not six.
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MILLIS));
		assertEquals(3, ticks.get());
		blinker.stop();
		// After stop, another three intervals of fake time must add no tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MILLIS));
		assertEquals(3, ticks.get());
	}

	@Test
	public void formatsPositionsAsMinutesAndSeconds() {
		// 999 ms rounds down to 0:00, 65000 ms is 1:05 and 4500000 ms is 75:00, so minutes do not
		// roll over into hours.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("75:00", TimeFormatter.format(4500000));
	}
}
