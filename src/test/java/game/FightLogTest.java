/*
 * Plays a two-player match, then uses the fight log to watch it back, double the playback speed,
 * restart it and delete it. The live match's winner and final energy are kept first, so the end of
 * the restarted replay can be compared with them exactly. The replay's progress is measured
 * through GameClient.replayBlock.frame across a fixed number of host frames.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 11, the fight log: a two players' match is kept in the fight log (replays.bin); WATCH plays
 * it back with the same outcome, the pause's Playback Speed x2 plays it faster, Restart plays it
 * from the start again, and DELETE takes it out of the log.
 */
@RunWith(RobolectricTestRunner.class)
public class FightLogTest
	{
	@Test
	public void matchIsLoggedWatchedFasterRestartedAndDeleted()
		{
		GameHost host = MenuPath.mainMenu();
		MenuPath.twoPlayerMatch(host);
		assertEquals(4, MenuScreen.screenState);
		int winner = MatchState.winner;
		float[] energy = { BattleEngine.heroes[0].energy, BattleEngine.heroes[1].energy };
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replays.bin");
		// replays.bin is written at a fixed 16384 bytes with one match; deleting the match leaves
		// it at 0, as asserted at the end.
		assertEquals(16384, log.length());

		// NET PLAY, FIGHT LOG: the match is its one row
		assertTrue(host.waitScreen(2, 600));
		host.key(4);
		assertTrue(host.until(1, 3000));
		MenuPath.fightLog(host);
		assertEquals(1, MenuScreen.comboList.size());

		// WATCH: the match plays back, both sides from the log
		assertTrue(host.softKey(0));
		assertTrue(host.waitScreen(0, 600));
		assertEquals(4096, MatchState.mode);
		host.frames(300);
		// At normal speed, 60 host frames advance the replay by 60 frames; at x2 the same 60 give
		// 120.
		int played = GameClient.replayBlock.frame;
		host.frames(60);
		assertEquals(60, GameClient.replayBlock.frame - played);

		// the pause: Playback Speed x2 plays two frames of the match a frame
		host.key(4);
		assertTrue(host.waitScreen(13, 100));
		MenuPath.select(host, "Playback Speed");
		// DPAD right (22) on Playback Speed steps it to x2, which the items string then shows.
		host.key(22);
		assertEquals("Continue | Restart | Playback Speed: x2 | Stage | Back", GameHost.items());
		MenuPath.select(host, "Continue");
		host.key(96);
		assertTrue(host.waitScreen(0, 100));
		played = GameClient.replayBlock.frame;
		host.frames(60);
		assertEquals(120, GameClient.replayBlock.frame - played);

		// Restart: the match from its first round, the log from its first frame
		host.key(4);
		assertTrue(host.waitScreen(13, 100));
		MenuPath.select(host, "Restart");
		host.key(96);
		assertTrue(host.waitScreen(0, 100));
		// The second fighter back at energy 100 shows the match restarted from its first round.
		assertEquals(100, BattleEngine.heroes[1].energy, 0);
		// Plays up to 20000 frames while screen 0 lasts, so the replay runs to its end before the
		// outcome is compared.
		for (int i = 0; i < 20000 && MenuScreen.screenState == 0; ++i)
			{
			host.frames(1);
			}
		// Exact equality: the replay from the log must end with the live match's winner and
		// energies.
		assertEquals(winner, MatchState.winner);
		assertEquals(energy[0], BattleEngine.heroes[0].energy, 0);
		assertEquals(energy[1], BattleEngine.heroes[1].energy, 0);

		// DELETE takes it out of the log
		assertTrue(host.waitScreen(1, 1200));
		MenuPath.fightLog(host);
		assertTrue(host.softKey(1));
		host.frames(20);
		// Dialog 1100 confirms the delete; up (19) then A answers YES, as in the combo save.
		assertEquals(1100, GameState.dialogId);
		host.key(19);
		host.key(96);
		assertEquals(0, MenuScreen.comboList.size());
		assertEquals(0, log.length());
		}
	}
