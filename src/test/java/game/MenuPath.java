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
		GameHost host = netPlay(new GameHost());
		rankedMatch(host, fighterTag);
		assertTrue(host.until(11, 5000));
		return host;
		}

	/**
	 * From the lobby: BACK, the FighterTag item, its prompt (the dialog given: 3030 the e-mail while
	 * none is registered, 3020 a new password after) answered with the text given; the lobby opens again.
	 */
	public static void fighterTagItem(GameHost host, int dialogId, String text)
		{
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("FighterTag"));
		host.frames(40);
		assertEquals(dialogId, GameState.dialogId);
		host.key(96);
		assertTrue(host.type(text));
		assertTrue(host.until(11, 5000));
		}

	/** Starts the game given, A on the title, then NET PLAY (15). */
	private static GameHost netPlay(GameHost host)
		{
		host.start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		return host;
		}

	/** From the net play menu: RANKED MATCH, its FighterTag prompt answered with the one given (none: no prompt). */
	private static void rankedMatch(GameHost host, String fighterTag)
		{
		assertTrue(host.pick("RANKED MATCH"));
		if (fighterTag != null)
			{
			host.frames(40);
			host.key(96);
			assertTrue(host.type(fighterTag));
			}
		}

	/**
	 * Starts the game with a saved game server that does not answer (SRVADR 127.0.0.1, a port where
	 * nothing listens): RANKED MATCH as a new player ends in "Server Connection Error.". RANKED MATCH
	 * again locates the game server through the server-info file given and logs in to the stand-in
	 * server (file.server) with the FighterTag given; BACK to the main menu.
	 */
	public static void locate(GameHost host, InfoFile file, String fighterTag)
		{
		file.server = new Online();
		fight.util.GameClient.serverPort = Online.freePort();
		host.options = "SRVADR=127.0.0.1";
		netPlay(host);
		rankedMatch(host, fighterTag);
		connectionError(host);
		lookUp(host, file, fighterTag);
		}

	/**
	 * From the main menu, once located: the game server stops answering (the game's port is one
	 * where nothing listens); NET PLAY, RANKED MATCH from the lobby it opens, and the game locates
	 * the server through the file again.
	 */
	public static void locateAgain(GameHost host, InfoFile file)
		{
		file.hold();
		fight.util.GameClient.serverPort = Online.freePort();
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		rankedMatch(host, null);
		connectionError(host);
		host.key(4);
		assertTrue(host.until(15, 3000));
		lookUp(host, file, null);
		}

	private static void connectionError(GameHost host)
		{
		for (int i = 0; i < 300 && GameState.message == null; ++i)
			{
			host.sleep(100);
			}
		assertEquals("Server Connection Error.", GameState.message);
		host.key(96);
		}

	/** RANKED MATCH again: the lookup, then the login to the server found; BACK to the main menu. */
	private static void lookUp(GameHost host, InfoFile file, String fighterTag)
		{
		rankedMatch(host, fighterTag);
		// the lookup's thread reads the file, and no frame runs until it has the server's name; then
		// this run's server port, as Online gives it (the file's port is dropped for the client's 27878)
		file.serve();
		for (int i = 0; i < 1000 && fight.util.GameClient.connectStage != 2; ++i)
			{
			if (fight.util.GameClient.connectStage == 0)
				{
				host.frames(1);
				}
			else
				{
				Online.sleep(10);
				}
			}
		fight.util.GameClient.serverPort = file.server.port;
		assertTrue(host.until(11, 10000));
		host.sleep(500);
		host.key(4);
		assertTrue(host.until(15, 3000));
		host.key(4);
		assertTrue(host.until(1, 3000));
		}

	/**
	 * From the fighter select after a won fight against the CPU: the next opponent, not the one
	 * beaten; the player idles and the CPU wins.
	 */
	public static void loseToTheNext(GameHost host, int beaten)
		{
		assertTrue(host.waitScreen(2, 300));
		host.frames(20);
		host.key(96);
		assertTrue(host.waitScreen(0, 400));
		assertTrue(MatchState.characters[1] != beaten);
		assertTrue(host.waitScreen(4, 8000));
		assertEquals(1, MatchState.winner);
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
