/*
 * Seeds three Insane clears, checks that COLOR EDIT is refused with dialog 1500, then checks that
 * leaving the dialog changes nothing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13 while locked: COLOR EDIT shows the Insane clears still missing, answers with its reason
 * and the complete unlock offer (dialog 1500); its default answer, Back, leaves the main menu as
 * it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorEditLockedTest
	{
	@Test
	public void refusedWhileLocked() throws Exception
		{
		// three fighters' arcade cleared on Insane, as the game saves it
		SavedOptions.write("HARDENDS", "7");
		GameHost host = MenuPath.mainMenu();
		// HARDENDS is a bit mask: 7 sets bits 0 to 2, three fighters of ten, so the caption reads
		// 10 − 3 = 7 endings left.
		assertEquals("7 Insane Endings Left", MenuScreen.activeMenu.itemAt(6).caption);
		MenuPath.select(host, "COLOR EDIT");
		host.key(96);
		host.frames(20);
		assertEquals(1500, GameState.dialogId);
		assertTrue(GameState.message.startsWith("Complete &1Arcade Mode&7 on &2'Insane'&7"));
		assertEquals("Complete Unlock!", MenuScreen.dialogOptions[0]);
		host.frames(40);
		host.key(96);
		host.frames(20);
		// No message, the main menu (1) and mode 0 show that the refusal left no state behind.
		assertEquals(null, GameState.message);
		assertEquals(1, MenuScreen.screenState);
		assertEquals(0, MatchState.mode);
		}
	}
