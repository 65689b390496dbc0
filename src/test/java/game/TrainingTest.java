/*
 * Opens training from single player, changes both fighter choices with right presses, and checks
 * BattleEngine.heroes after Continue. PadPlayer then fights from side 0, and the HUD texts in
 * MatchState and the first unit's posX show the effect. Restart Fight is checked through the
 * starting positions 186 and 326, and the command list through its menu text.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, training: the training options pick both fighters, the player hits the CPU dummy and
 * the HUD's training rows show the damage, BACK brings the options back, Restart Fight starts
 * the fight over, and the command list shows a fighter's page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest
	{
	@Test
	public void optionsHudRestartAndCommandList()
		{
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		assertTrue(MenuPath.open(host, "TRAINING", 8));
		assertEquals(32, MatchState.mode);
		assertEquals("TRAINING OPTIONS", MenuScreen.activeMenu.title.alias);

		MenuPath.select(host, "Fighter 1");
		// One right press moves Fighter 1 to FIGHTER 2, and two move Fighter 2 to FIGHTER 3. The
		// menu names run one above fighterId, which becomes 1 and 2.
		host.key(22);
		MenuPath.select(host, "Fighter 2");
		host.key(22);
		host.key(22);
		assertTrue(GameHost.items().contains("Fighter 1: FIGHTER 2 | Fighter 2: FIGHTER 3"));
		assertTrue(MenuPath.open(host, "Continue", 0));
		assertEquals(1, BattleEngine.heroes[0].fighterId);
		assertEquals(2, BattleEngine.heroes[1].fighterId);
		assertTrue(BattleEngine.heroes[1].isAi);

		// the player walks up and hits the dummy: the training rows show the damage
		PadPlayer.side0(host).fight(0, 300);
		assertEquals(0, MenuScreen.screenState);
		assertTrue(MatchState.damageText.length() > 0);
		// The combo total is at least the damage of the last hit.
		assertTrue(Integer.parseInt(MatchState.comboDamageText) >= Integer.parseInt(MatchState.damageText));
		// 186 is the starting position, so a larger posX shows the player walked forward.
		assertTrue(BattleEngine.heroes[0].units[0].posX > 186);

		host.key(4);
		assertEquals(8, MenuScreen.screenState);
		assertTrue(MenuPath.open(host, "Restart Fight", 0));
		// The third argument, 0, is the tolerance for the float comparison, so the positions must
		// be exact.
		assertEquals(186, BattleEngine.heroes[0].units[0].posX, 0);
		assertEquals(326, BattleEngine.heroes[1].units[0].posX, 0);

		host.key(4);
		assertTrue(MenuPath.open(host, "Command List", 9));
		assertTrue(GameHost.items().startsWith("BASICS | FIGHTER 1 | FIGHTER 2"));
		assertTrue(MenuPath.open(host, "FIGHTER 2", 10));
		assertEquals("FIGHTER 2", MenuScreen.mainMenu.title.alias);
		assertTrue(MenuScreen.gridY > 0);
		}
	}
