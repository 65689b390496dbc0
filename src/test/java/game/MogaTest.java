package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bda.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: a MOGA controller connected at the start drives the menus and a match with its keys;
 * when it goes away the game says so and falls back to the touch controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MogaTest
	{
	@Test
	public void theControllerDrivesTheMenusUntilItIsLost()
		{
		GameHost.runControllerService();
		Controller.connect(Controller.ACTION_VERSION_MOGA);
		GameHost host = new GameHost().start();
		host.frames(5);
		assertEquals("Moga Connected", GameState.message);
		assertEquals("Moga", GameEngine.controllerLabel);

		press(host, 96);
		press(host, 96);
		assertTrue(host.waitScreen(1, 60));
		for (int i = 0; i < 5; ++i)
			{
			press(host, 20);
			}
		press(host, 96);
		assertTrue(host.waitScreen(7, 60));
		press(host, 97);
		assertTrue(host.waitScreen(1, 60));

		// SINGLE PLAYER, ARCADE GAME, a fighter, ready: in the match the stick walks the fighter
		for (int i = 0; i < 4; ++i)
			{
			press(host, 19);
			}
		press(host, 20);
		press(host, 96);
		assertTrue(host.waitScreen(20, 60));
		press(host, 20);
		press(host, 96);
		assertTrue(host.waitScreen(2, 60));
		host.frames(20);
		press(host, 96);
		press(host, 96);
		assertTrue(host.waitScreen(0, 400));
		for (int i = 0; i < 600 && !MatchState.running; ++i)
			{
			host.frames(1);
			}
		float x = BattleEngine.heroes[0].units[0].posX;
		float furthest = x;
		Controller.press(22);
		for (int i = 0; i < 60; ++i)
			{
			host.frames(1);
			furthest = Math.max(furthest, BattleEngine.heroes[0].units[0].posX);
			}
		Controller.release(22);
		assertTrue(furthest > x + 30);

		Controller.disconnect();
		host.frames(5);
		assertEquals("Lost MOGA Connection", GameState.message);
		assertEquals("Gamepad", GameEngine.controllerLabel);
		}

	private static void press(GameHost host, int key)
		{
		Controller.press(key);
		host.frames(2);
		Controller.release(key);
		host.frames(4);
		}
	}
