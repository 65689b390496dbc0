/*
 * Plays a combo from recording to challenge in one game run, and offers the helpers the online
 * combo test reuses. combos reaches the COMBOS list from the main menu, record sets up a recording
 * match, combo performs the inputs and leave returns through the pause menu. Each helper asserts
 * the screen it expects, so a test fails at the step where the game leaves the path. All of them
 * take the shared GameHost, whose game state lives in static fields across calls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.CompressedBlock;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10, combos: a combo recorded against the dummy (COMBOS, RECORD A COMBO) asks to be saved
 * and goes into the fighter's combo file, Select Combo lists it, and the COMBO CHALLENGE asks for
 * it again: a try with fewer hits starts over, one with its hits completes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ComboTest
	{
	@Test
	public void recordedComboIsSavedListedAndDoneAsAChallenge()
		{
		GameHost host = MenuPath.mainMenu();
		record(host);

		// three hits in a row: the combo asks to be saved, YES saves it
		combo(host, 3);
		assertEquals("Save Combo#1?", GameState.message);
		host.frames(20);
		host.key(19);
		host.key(96);
		host.frames(30);
		// The combo file is named after the first player's fighter prefix; it is written at a
		// fixed 4096 bytes, which is asserted even with one combo in it.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "combo_" + GameState.characterPrefixes[MatchState.characters[0]] + ".bin");
		assertEquals(4096, file.length());

		// paused, the combo options list it (Select Combo)
		host.key(4);
		assertTrue(host.waitScreen(8, 100));
		assertTrue(MenuPath.open(host, "Select Combo", 28));
		assertEquals(1, MenuScreen.comboList.size());
		CompressedBlock saved = (CompressedBlock) MenuScreen.comboList.get(0);
		// The saved title reads upper-case "COMBO #1", unlike the prompt's "Combo#1".
		assertEquals("COMBO #1", saved.title);
		assertEquals(3, saved.hitsGoal);

		// the challenge: the fighter's combos, the first one selected
		leave(host);
		assertTrue(host.pick("SINGLE PLAYER"));
		assertTrue(host.until(20, 3000));
		assertTrue(MenuPath.open(host, "COMBO CHALLENGE", 20));
		assertTrue(MenuPath.open(host, "FIGHTER 1", 28));
		assertEquals(1, MenuScreen.comboList.size());
		host.key(96);
		assertTrue(host.waitScreen(0, 100));
		host.frames(60);

		// two hits are too few: the try starts over
		combo(host, 2);
		// Screen 0 stays: a try that is too short restarts the challenge instead of ending it.
		assertEquals(0, MenuScreen.screenState);
		assertFalse(MatchState.completedCombos.contains(saved.id));
		host.frames(60);

		// three hits complete it, the last of the fighter's combos: ALL CLEAR
		combo(host, 3);
		assertTrue(MatchState.completedCombos.contains(saved.id));
		// Screen 4 comes first, then 18, the ALL CLEAR, since this was the fighter's only combo.
		assertTrue(host.waitScreen(4, 300));
		assertTrue(host.waitScreen(18, 300));
		}

	/** From the main menu: SINGLE PLAYER, then its COMBOS list. */
	static void combos(GameHost host)
		{
		assertTrue(host.pick("SINGLE PLAYER"));
		assertTrue(host.until(20, 3000));
		assertTrue(MenuPath.open(host, "COMBOS", 20));
		}

	/** Leaves a combo match by its pause (8): Back to Main Menu. */
	static void leave(GameHost host)
		{
		host.key(4);
		assertTrue(host.waitScreen(8, 100));
		assertTrue(MenuPath.open(host, "Back to Main Menu", 1));
		}

	/** From the main menu to RECORD A COMBO: the fighter and the dummy, each picked and ready. */
	static void record(GameHost host)
		{
		combos(host);
		assertTrue(MenuPath.open(host, "RECORD A COMBO", 2));
		host.frames(20);
		// Four A presses with 30 frames after each pick and ready the fighter and the dummy before
		// the pause (8) is expected.
		for (int i = 0; i < 4; ++i)
			{
			host.key(96);
			host.frames(30);
			}
		assertTrue(host.waitScreen(8, 300));
		assertEquals("COMBO OPTIONS", MenuScreen.activeMenu.title.alias);
		assertTrue(MenuPath.open(host, "RECORD A COMBO", 0));
		assertEquals(24576, MatchState.mode);
		}

	/** Dashes at the dummy and hits it with the light, medium (and heavy) button in a chain. */
	static void combo(GameHost host, int hits)
		{
		// Two DPAD-right presses (22) make the dash, and 20 frames let it close in before the
		// first hit.
		host.key(22);
		host.key(22);
		host.frames(20);
		// X (99) is the light hit and A (96) the medium three frames later, the chain's first two
		// hits.
		host.key(99);
		host.frames(3);
		host.key(96);
		// Any count above two adds the heavy hit Y (100), so combo(host, 5) still gives three
		// hits.
		if (hits > 2)
			{
			host.frames(5);
			host.key(100);
			}
		// Sixty frames let the chain end, so the game judges the combo before the caller asserts
		// on it.
		host.frames(60);
		}
	}
