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
 * the server-info file on the web, which this run does not fetch (see ExtraContentTest).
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
		GameHost host = MenuPath.rankedLobby("Alpha_25");
		host.sleep(500);
		assertEquals("Tournament on Sunday", MatchState.news.alias);
		assertEquals(0, fight.util.GameClient.serverLineCount);
		}
	}
