package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25, what the server sends beside the play: its news line comes with the account and the
 * game keeps it (MatchState.news). The extra-content list, banners and info lines come only from
 * the server-info file on the web, which no run fetches here.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
	{
	private final Online online = new Online("NEWS=Tournament on Sunday");

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void newsComesWithTheAccount()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("RANKED MATCH"));
		host.frames(40);
		host.key(96);
		assertTrue(host.type("Alpha_25"));
		assertTrue(host.until(11, 5000));
		host.sleep(500);
		assertEquals("Tournament on Sunday", MatchState.news.alias);
		assertEquals(0, fight.util.GameClient.serverLineCount);
		}
	}
