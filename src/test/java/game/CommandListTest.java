/*
 * Opens the command lists from a tutorial match's pause and checks the first row of the basics
 * page and of a fighter's page. It then returns to the match through Back and Continue, with BACK
 * (4) and a 40-frame settle between the pages.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9: Command List in the pause menu opens the command lists (9); BASICS and a fighter row open
 * their command page (10) with the rows of local.txt's lists; BACK steps back to the lists and
 * their Back to the pause menu, and the match goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandListTest
	{
	private static String row(int i)
		{
		// Each row takes three cells of moveTexts starting at gridX, and the row text joins its
		// first two; with gridX 0, row 1 reads cells 3 and 4.
		return MenuScreen.moveTexts[MenuScreen.gridX + i * 3] + " " + MenuScreen.moveTexts[MenuScreen.gridX + i * 3 + 1];
		}

	@Test
	public void pageOfBasicsAndOfAFighterThenBackToTheMatch()
		{
		GameHost host = MenuPath.mainMenu();
		MenuPath.tutorialMatch(host);
		host.key(4);
		assertTrue(host.waitScreen(13, 60));
		host.frames(40);
		assertTrue(MenuPath.open(host, "Command List", 9));
		assertTrue(GameHost.items().startsWith("BASICS | FIGHTER 1 | FIGHTER 2"));

		assertTrue(MenuPath.open(host, "BASICS", 10));
		assertEquals("BASIC COMMANDS", MenuScreen.activeMenu.title.alias);
		assertEquals(7, MenuScreen.gridY);
		assertEquals("Walk 46", row(0));
		host.key(4);
		assertTrue(host.waitScreen(9, 60));
		host.frames(40);

		assertTrue(MenuPath.open(host, "FIGHTER 2", 10));
		assertEquals("FIGHTER 2", MenuScreen.activeMenu.title.alias);
		assertEquals("Slash A", row(0));
		host.key(4);
		assertTrue(host.waitScreen(9, 60));
		host.frames(40);

		assertTrue(MenuPath.open(host, "Back", 13));
		assertTrue(MenuPath.open(host, "Continue", 0));
		}
	}
