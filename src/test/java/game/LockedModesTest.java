/*
 * Opens SINGLE PLAYER from the main menu and selects its two locked items. Each one must raise its
 * message while screen 20 and bossMode stay unchanged, and A must clear the message. ARCADE GAME
 * must still open afterwards.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 5 and 6 while locked: BOSS BATTLE (until the journey's shadow bosses are beaten) and
 * ENDING THEATRE (until the arcade is cleared) are refused with their messages and the menu
 * stays; the message closes on A and the menu goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class LockedModesTest
	{
	@Test
	public void bossBattleAndEndingTheatreAreRefusedWhileLocked()
		{
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		// Items 4 and 6 of screen 20 are captioned Locked before anything is chosen.
		assertEquals("Locked", MenuScreen.activeMenu.itemAt(4).caption);
		assertEquals("Locked", MenuScreen.activeMenu.itemAt(6).caption);

		MenuPath.select(host, "BOSS BATTLE");
		host.key(96);
		host.frames(20);
		assertEquals("Beat all 'Shadow Boses'\rin Journey Mode", GameState.message);
		// screenState stays 20 and bossMode stays false: the refusal leaves the menu as it was.
		assertEquals(20, MenuScreen.screenState);
		assertFalse(MenuScreen.bossMode);
		host.key(96);
		assertEquals(null, GameState.message);

		MenuPath.select(host, "ENDING THEATRE");
		host.key(96);
		host.frames(20);
		assertEquals("Finish Arcade Mode to Unlock", GameState.message);
		assertEquals(20, MenuScreen.screenState);
		host.key(96);
		assertEquals(null, GameState.message);

		assertTrue(MenuPath.open(host, "ARCADE GAME", 2));
		// ARCADE GAME still opens, in mode 17, after both refusals.
		assertEquals(17, MatchState.mode);
		assertFalse(MenuScreen.bossMode);
		}
	}
