/*
 * Seeds the options file's ENDINGS value before the game starts, then checks that the ending
 * theatre refuses a fighter without a clear and plays the first fighter's ending. Afterwards the
 * game returns to the single-player menu (20).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6, the ending theatre, once the arcade has been cleared with the first fighter (the
 * options file as the game writes it after that clear: ENDINGS holds the fighter's bit): a
 * fighter that has not cleared it is refused, the one that has plays its ending (screen 6).
 */
@RunWith(RobolectricTestRunner.class)
public class EndingTheatreTest
	{
	@Test
	public void aClearedFighterPlaysItsEnding() throws Exception
		{
		// Written before MenuPath.mainMenu starts the game, so the start already reads it.
		SavedOptions.write("ENDINGS", "1");

		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		assertEquals("", MenuScreen.activeMenu.itemAt(6).caption);
		assertTrue(MenuPath.open(host, "ENDING THEATRE", 2));
		assertEquals(32768, MatchState.mode);

		// the next cell holds a fighter that has not cleared the arcade: refused
		host.key(22);
		host.key(96);
		// The cursor now stands on fighter 7, but the choice stays 0 and the select screen (2)
		// stays: the refusal.
		assertEquals(7, MatchState.characters[0]);
		assertEquals(0, MenuScreen.playerChoices[0]);
		assertEquals(2, MenuScreen.screenState);

		// One more right move returns to fighter 0, the one whose bit ENDINGS holds.
		host.key(22);
		host.key(96);
		assertTrue(host.waitScreen(6, 200));
		assertEquals(0, MatchState.characters[0]);
		assertTrue(host.waitScreen(20, 3000));
		}
	}
