package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player's way through the menus with the pad: to the main menu, and to an item by its name. */
public class MenuPath
	{
	/** Starts the game and presses A on the title: the main menu, ready for input. */
	public static GameHost mainMenu()
		{
		GameHost host = new GameHost().start();
		host.waitScreen(17, 20);
		host.frames(10);
		host.key(96);
		host.waitScreen(1, 60);
		host.frames(60);
		return host;
		}

	/** Starts the game and enters the ranked lobby (11) as a new player with the FighterTag given. */
	public static GameHost rankedLobby(String fighterTag)
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("RANKED MATCH"));
		host.frames(40);
		host.key(96);
		assertTrue(host.type(fighterTag));
		assertTrue(host.until(11, 5000));
		return host;
		}

	/**
	 * Starts the game with a saved game server that does not answer (SRVADR 127.0.0.1, nothing on
	 * the client's port 27878 yet): RANKED MATCH as a new player ends in "Server Connection Error.".
	 * The stand-in game server then starts on 27878, where the server line of the server-info file
	 * given points; RANKED MATCH again locates it through the file and logs in with the FighterTag
	 * given; BACK to the main menu.
	 */
	public static void locate(GameHost host, InfoFile file, String fighterTag)
		{
		host.options = "SRVADR=127.0.0.1";
		host.start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		for (int attempt = 0; attempt < 2; ++attempt)
			{
			assertTrue(host.pick("RANKED MATCH"));
			host.frames(40);
			host.key(96);
			assertTrue(host.type(fighterTag));
			for (long end = System.currentTimeMillis() + 30000; file.server == null && GameState.message == null && System.currentTimeMillis() < end;)
				{
				host.sleep(100);
				}
			if (file.server == null)
				{
				assertEquals("Server Connection Error.", GameState.message);
				host.key(96);
				file.server = new Online(27878);
				}
			}
		assertTrue(host.until(11, 10000));
		host.sleep(500);
		host.key(4);
		assertTrue(host.until(15, 3000));
		host.key(4);
		assertTrue(host.until(1, 3000));
		}

	/** From the main menu: NET PLAY, then its FIGHT LOG (28), the list shown. */
	public static void fightLog(GameHost host)
		{
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.waitScreen(15, 1200));
		assertTrue(host.pick("FIGHT LOG"));
		assertTrue(host.waitScreen(28, 600));
		host.frames(60);
		}

	/**
	 * From the main menu: MULTI PLAYER, 2 PLAYERS; the first side picks the fighter below its
	 * cursor, the second (device 1) the one right of its own, both ready; side 0 fights the match
	 * to its end.
	 */
	public static void twoPlayerMatch(GameHost host)
		{
		assertTrue(open(host, "MULTI PLAYER", 20));
		assertTrue(open(host, "2 PLAYERS", 2));
		host.key(20);
		host.key(96);
		PadPlayer.key(host, 22, 1);
		PadPlayer.key(host, 96, 1);
		host.key(96);
		PadPlayer.key(host, 96, 1);
		host.key(96);
		assertTrue(host.waitScreen(0, 500));
		PadPlayer.side0(host).fight(0, 8000);
		}

	/**
	 * The FighterTag prompt (dialog 3010) answered with the name given: the game signs up and opens
	 * the ranked lobby (11); BACK leaves it for the net play menu (15).
	 */
	public static void fighterTag(GameHost host, String name)
		{
		assertEquals(3010, GameState.dialogId);
		host.key(96);
		assertTrue(host.type(name));
		assertTrue(host.until(11, 5000));
		host.sleep(500);
		host.key(4);
		assertTrue(host.until(15, 3000));
		}

	/** Moves the cursor of the open menu to the item named, with the pad's up and down. */
	public static void select(GameHost host, String name)
		{
		MatchView menu = MenuScreen.activeMenu;
		int target = -1;
		for (int i = 0; i < menu.itemCount; ++i)
			{
			if (menu.itemAt(i).value.alias.equals(name))
				{
				target = i;
				}
			}
		if (target < 0)
			{
			throw new AssertionError(name + " is not in " + GameHost.items());
			}
		while (menu.selectedIndex != target)
			{
			host.key(menu.selectedIndex < target ? 20 : 19);
			}
		}

	/**
	 * From the main menu: TUTORIAL, the shortest way into a match (its first lesson starts at once),
	 * with the lesson's messages pressed away.
	 */
	public static void tutorialMatch(GameHost host)
		{
		open(host, "TUTORIAL", 0);
		for (int i = 0; i < 10 && GameState.message != null; ++i)
			{
			host.key(96);
			host.frames(20);
			}
		}

	/** Selects the item named, presses A and waits for the screen given. */
	public static boolean open(GameHost host, String name, int screen)
		{
		select(host, name);
		host.key(96);
		boolean reached = host.waitScreen(screen, 60);
		host.frames(40);
		return reached;
		}
	}
