/*
 * Opens the single-player menu and chooses the video entry. Frames are stepped in real time until
 * VideoAds reports the video watched, and then the medal total is checked. A second request must
 * show no new video and leave the coins as they were.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import videoads.VideoAds;

/**
 * Job 24: watch a video for medals. The video watched to its end earns 150 medals; the timer lock
 * then refuses a second video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest
	{
	@Test
	public void aWatchedVideoEarnsMedalsOnceUntilTheTimerRunsOut() throws InterruptedException
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.waitScreen(1, 60));
		StoreTest.choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));

		StoreTest.choose(host, "&3Watch Video");
		assertEquals(1, VideoAds.getShownCount());
		// the video's length passes while the game runs
		long end = System.currentTimeMillis() + VideoAds.VIDEO_MILLIS + 3000;
		while (VideoAds.getWatchedCount() == 0 && System.currentTimeMillis() < end)
			{
			host.frames(1);
			Thread.sleep(20);
			}
		// The 100 further frames pass before the coins are read.
		host.frames(100);
		assertEquals(150f, MatchState.coins, 0f);

		// a second video within ten minutes is refused
		host.key(96);
		// The shown count still at 1 proves the second request started no video.
		assertEquals(1, VideoAds.getShownCount());
		assertEquals(150f, MatchState.coins, 0f);
		}
	}
