/*
 * Drives the game from its main menu into the first tutorial course and follows the lesson's step
 * counter through failed, dropped and finished button chains. Afterwards it reads the course list
 * captions, tries the locked third course and opens the second. The helpers walk and attack step
 * frames until the fighters are close or a hit lands, so each press meets the engine in a known
 * state. The lesson object taken from the first fighter is kept for the whole test, and its fields
 * are read as the engine changes them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8, tutorials: TUTORIAL starts the first course's lesson; a wrong button leaves its step,
 * a chain that drops starts the steps over, the right chain finishes the lesson; the course list
 * marks it complete and opens the next course only, whose lesson starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
	{
	@Test
	public void stepsAdvanceOnTheRightInputAndEachCourseOpensTheNext()
		{
		GameHost host = MenuPath.mainMenu();
		MenuPath.tutorialMatch(host);
		assertEquals(512, MatchState.mode);
		// The reference is read once, so the last assert also relies on the second course reusing
		// this same object: it reads the new moveTag through it.
		ScreenBuffer lesson = BattleEngine.heroes[0].aiState;
		assertEquals("Slash", TrainingHud.slotLabels[0]);
		assertEquals("SL", lesson.moveTag);

		// a big slash first is not the step's slash; a slash alone advances, then the chain drops
		walk(host);
		// The big slash (96) as the opening move is not the step's slash, so stepIndex stays at 0.
		attack(host, 96);
		assertEquals(0, lesson.stepIndex);
		// Sixty idle frames are enough for a chain to drop, as the check further down shows, so
		// the next attempt starts fresh.
		host.frames(60);
		walk(host);
		// The plain slash (99) matches step 0, and the counter moves to 1.
		attack(host, 99);
		assertEquals(1, lesson.stepIndex);
		host.frames(60);
		// With no follow-up within 60 frames the chain drops and the lesson is back at step 0.
		assertEquals(0, lesson.stepIndex);

		// slash, big slash, kick in one chain
		walk(host);
		attack(host, 99);
		attack(host, 96);
		attack(host, 100);
		// Slash, big slash and kick (99, 96, 100) in one chain finish the first course, and the
		// mask then reads 1.
		assertEquals(1, MatchState.tutorialMask);
		// Screen 19 is the course list: its captions are read after this wait, and the refused
		// course below leaves the game on it.
		assertTrue(host.waitScreen(19, 600));
		host.frames(40);
		assertEquals("Complete!", MenuScreen.tutorialsMenu.itemAt(0).caption);
		// The second course, opened by the first, shows an empty caption, while the third stays
		// Locked: finishing one course opens only the next.
		assertEquals("", MenuScreen.tutorialsMenu.itemAt(1).caption);
		assertEquals("Locked", MenuScreen.tutorialsMenu.itemAt(2).caption);

		MenuPath.select(host, "3.SPECIALS AND POWERS");
		host.key(96);
		host.frames(20);
		// The 20 frames pass before the refusal message is read.
		assertEquals("Complete previous course to unlock!", GameState.message);
		host.key(96);
		// A second press does not enter the locked course, and the game stays on screen 19.
		assertEquals(19, MenuScreen.screenState);

		assertTrue(MenuPath.open(host, "2.BASIC DEFENSE", 0));
		// Opening the second course switches the lesson to its first move, a low slash, under the
		// tag D_SL.
		assertEquals(1, MenuScreen.arcadeStage);
		assertEquals("Low slash", TrainingHud.slotLabels[0]);
		assertEquals("D_SL", lesson.moveTag);
		}

	/** Holds forward until the fighters are close. */
	private static void walk(GameHost host)
		{
		// The key goes to the activity directly as a down event and stays held across frames until
		// the matching up event below.
		host.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// The loop steps one frame at a time while the second fighter stands more than 35 units to
		// the right of the first, and gives up after 100 frames if the gap never closes.
		for (int i = 0; i < 100 && BattleEngine.heroes[1].units[0].posX - BattleEngine.heroes[0].units[0].posX > 35; i++)
			{
			host.frames(1);
			}
		host.activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.frames(3);
		}

	/** Presses the button and waits until the attack lands. */
	private static void attack(GameHost host, int key)
		{
		host.key(key);
		// After the press, frames are stepped until landed is nonzero, for at most 30, so a miss
		// costs 30 frames before the caller checks the step.
		for (int i = 0; i < 30 && BattleEngine.heroes[0].landed == 0; i++)
			{
			host.frames(1);
			}
		}
	}
