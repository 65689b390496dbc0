/*
 * Writes a saved fighter entry under options key "0", opens the journey hub and checks that Bobby
 * at level 2 is the current fighter. It then selects the same fighter from its slot in
 * Create/Change Fighter, returns to the hub and continues into a fight. The entry's fourth field,
 * 2, is the level the test expects back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12, the next start: the fighter JourneyTest saved (its options entry as the game wrote it)
 * is listed in its slot, selected there, and the journey continues with it into its next fight.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyContinueTest
	{
	@Test
	public void theSavedFighterContinuesItsJourney() throws Exception
		{
		SavedOptions.write("0", "A,Bobby,0,2,40,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2");
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "JOURNEY MODE", 23));
		assertTrue(GameHost.items().startsWith("Continue Journey | LEADERBOARDS | UPGRADES | Create/Change Fighter"));
		assertEquals("Bobby", MatchState.fighter.name);
		assertEquals(2, MatchState.fighter.level);

		assertTrue(MenuPath.open(host, "Create/Change Fighter", 32));
		// The written entry fills slot 1 only, so slot 2 is still listed empty.
		assertTrue(GameHost.items().startsWith("Bobby | 2. <EMPTY SLOT>"));
		// the slot's fighter: Select
		MenuPath.select(host, "Bobby");
		host.key(96);
		host.frames(30);
		// Selecting shows the fighter's name as the message, and the second A closes it so hub 23
		// returns.
		assertEquals("Bobby", GameState.message);
		host.key(96);
		assertTrue(host.waitScreen(23, 60));
		host.frames(40);

		assertTrue(MenuPath.open(host, "Continue Journey", 3));
		assertTrue(host.waitScreen(0, 300));
		assertEquals(1041, MatchState.mode);
		assertEquals(0, BattleEngine.heroes[0].fighterId);
		}
	}
