/*
 * Opens CREDITS twice from the main menu and checks that each visit starts the scroll low again
 * and ends back on the main menu, so the scroll position is not kept between visits.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: CREDITS on the main menu shows the credits text (local.txt's first list) scrolling up
 * from the bottom, then returns to the main menu; a second visit scrolls the whole text again.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest
	{
	@Test
	public void creditsScrollFromTheBottomOnEveryVisit()
		{
		GameHost host = MenuPath.mainMenu();
		assertEquals("CREDITS", GameState.credits.items[0]);
		for (int visit = 0; visit < 2; ++visit)
			{
			assertTrue(MenuPath.open(host, "CREDITS", 25));
			// Above 300 means the text starts below the screen's bottom; passing on the second
			// visit shows the scroll was reset.
			assertTrue(MenuScreen.creditsScroll > 300.0F);
			// After 1000 frames screen 25 still shows, so the full scroll takes longer than that.
			host.frames(1000);
			assertEquals(25, MenuScreen.screenState);
			assertTrue(host.waitScreen(1, 400));
			host.frames(60);
			}
		}
	}
