/*
 * Plays a two-player match to fill the fight log, then shares its first entry once a FighterTag is
 * set through MenuPath.fighterTag. The record listed on the replay channel is then compared with
 * the shared one. SHARE is soft key 3 on the fight log, and WATCH is soft key 0 on the channel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.CompressedBlock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11 online: SHARE uploads a match of the fight log only with a FighterTag (without one the
 * game asks for it first); the upload is listed on the REPLAY CHANNEL and WATCH there plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayUploadTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void sharedMatchIsListedAndWatched()
		{
		GameHost host = MenuPath.mainMenu();
		MenuPath.twoPlayerMatch(host);
		// Allows up to 600 frames for the match to end on screen 2.
		assertTrue(host.waitScreen(2, 600));
		host.key(4);
		assertTrue(host.until(1, 3000));
		MenuPath.fightLog(host);

		// SHARE without a FighterTag: the game asks for one first
		assertTrue(host.softKey(3));
		host.frames(40);
		// SHARE without a tag led into the tag entry. Once the tag is set, the fight log is opened
		// again and SHARE is pressed a second time.
		MenuPath.fighterTag(host, "Alpha_11");
		assertTrue(host.pick("FIGHT LOG"));
		assertTrue(host.waitScreen(28, 600));
		host.frames(60);
		// The first entry of comboList is the match that gets shared; its fields are compared with
		// the listing below.
		CompressedBlock shared = (CompressedBlock) MenuScreen.comboList.get(0);
		assertTrue(host.softKey(3));
		host.sleep(2000);
		assertEquals("Upload Complete!", GameState.message);
		host.key(96);
		host.sleep(1500);
		// A confirms the message and clears it.
		assertEquals(null, GameState.message);

		// the REPLAY CHANNEL lists it (HOT 20); WATCH plays it back
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("REPLAY CHANNEL"));
		assertTrue(host.until(31, 3000));
		host.sleep(1000);
		assertEquals(1, MenuScreen.loadedRecords.size());
		CompressedBlock listed = (CompressedBlock) MenuScreen.loadedRecords.get(0);
		assertEquals(shared.name, listed.name);
		// The shared match's title comes back as the listing's opponent.
		assertEquals(shared.title, listed.opponent);
		assertTrue(host.softKey(0));
		// WATCH ends on screen 0 within five seconds of real time.
		assertTrue(host.until(0, 5000));
		assertEquals(4096, MatchState.mode);
		}
	}
