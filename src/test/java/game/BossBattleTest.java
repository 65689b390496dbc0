/*
 * Forces the boss gate open by filling shadowBossesBeaten before the main menu is reached, then
 * plays one won and one lost boss fight. It checks that bossMode survives the loss and that the
 * game returns to the select (2) rather than the continue screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5, the boss battle, behind its gate (the ten shadow bosses beaten, which nothing in the
 * game sets yet): BOSS BATTLE opens the fighter select in boss mode, a won fight goes on to the
 * next opponent, and a lost one goes back to the fighter select, not to the continue screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BossBattleTest
	{
	@Test
	public void aLostBossFightGoesBackToTheSelect() throws Exception
		{
		Arrays.fill(MenuScreen.shadowBossesBeaten, 1);

		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		assertEquals("", MenuScreen.activeMenu.itemAt(4).caption);
		assertTrue(MenuPath.open(host, "BOSS BATTLE", 2));
		assertTrue(MenuScreen.bossMode);
		assertEquals(17, MatchState.mode);

		host.key(96);
		host.key(96);
		assertTrue(host.waitScreen(0, 400));
		int opponent = MatchState.characters[1];
		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(0, MatchState.winner);
		// The win is kept like an arcade win: beating fighter 6, for example, would leave 1 << 6 =
		// 64.
		assertEquals(1 << opponent, MatchState.arcadeWins);

		// the next opponent; the player idles and the CPU wins: the select again, no continue (21)
		MenuPath.loseToTheNext(host, opponent);
		assertTrue(host.waitScreen(2, 300));
		assertTrue(MenuScreen.bossMode);
		}
	}
