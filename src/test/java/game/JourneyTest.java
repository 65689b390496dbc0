/*
 * Walks the journey hub from screen 20 with MenuPath and GameHost through one long scenario. A
 * fighter is created in slot 1, a fight is won and a reward taken, and an upgrade is refused and
 * then bought with a video's medals and saved. A second fighter is made and deleted. Each step
 * checks MatchState, GameState.message and the SavedOptions text the game wrote. The steps depend
 * on each other: later checks compare against the fighter, stats and save captured earlier.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.data.PlayerState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import videoads.VideoAds;

/**
 * Jobs 12 and 31, journey mode: a new fighter in the first slot (its name typed in the text
 * overlay: a name too short is refused, BACK cancels, a good one is taken), a fight won (the next
 * level) and a reward picked, an upgrade refused for want of medals, then bought with the medals
 * a video earns and kept (saved) when leaving the upgrades; then a fighter made in the second slot
 * is the one the hub shows, and once it is deleted the journey is the first one's again. The first
 * journey is entered from the SINGLE PLAYER menu.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest
	{
	@Test
	public void createFightRewardUpgradeAndSave() throws Exception
		{
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		assertTrue(MenuPath.open(host, "JOURNEY MODE", 23));
		assertEquals("Create a Fighter | LEADERBOARDS | Back to Main Menu | &3Watch Video | &3REMOVE ADS", GameHost.items());
		assertTrue(MenuPath.open(host, "Create a Fighter", 32));
		assertTrue(MenuPath.open(host, "1. <EMPTY SLOT>", 2));

		// the fighter, then its name: too short, cancelled with BACK, so the player leaves
		host.key(96);
		host.frames(20);
		host.type("Bob");
		// A three-letter name is refused, so the text overlay stays open and textField() is still
		// non-null.
		assertTrue(host.textField() != null);
		// BACK closes the overlay and leaves the name empty; a second BACK leaves the journey for
		// screen 1.
		host.key(4);
		host.frames(10);
		assertEquals(null, host.textField());
		assertEquals("", MatchState.fighter.name);
		host.key(4);
		assertTrue(host.waitScreen(1, 60));

		host.frames(30);
		assertTrue(MenuPath.open(host, "JOURNEY MODE", 23));
		assertTrue(MenuPath.open(host, "Create a Fighter", 32));
		assertTrue(MenuPath.open(host, "1. <EMPTY SLOT>", 2));
		host.key(96);
		host.frames(20);
		host.type("Bobby");
		// A five-letter name is accepted and closes the overlay at once.
		assertEquals(null, host.textField());
		host.key(96);
		assertTrue(host.waitScreen(23, 100));
		PlayerState fighter = MatchState.fighter;
		assertEquals("Bobby", fighter.name);
		assertEquals(1, fighter.level);
		assertTrue(GameHost.items().startsWith("Continue Journey | LEADERBOARDS | UPGRADES"));

		// a fight won: the next level and a reward
		assertTrue(MenuPath.open(host, "Continue Journey", 3));
		assertTrue(host.waitScreen(0, 300));
		// Side 0 fights for up to 8000; winner 0 means side 0 won, and the level goes from 1 to 2.
		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(0, MatchState.winner);
		assertEquals(2, fighter.level);
		assertTrue(host.waitScreen(21, 400));
		// the winner is offered its reward, not told it lost: the texts drawn are looked up
		app.data.Label.cache.remove("PICK YOUR REWARD");
		app.data.Label.cache.remove("YOU LOSE");
		host.frames(40);
		assertTrue(app.data.Label.cache.containsKey("PICK YOUR REWARD"));
		assertFalse(app.data.Label.cache.containsKey("YOU LOSE"));
		// the first reward: one of the four stats +1
		int total = statTotal(fighter);
		host.key(96);
		assertTrue(host.waitScreen(23, 100));
		assertEquals(total + 1, statTotal(fighter));
		String saved = SavedOptions.text("0");
		// level 2 and its score, 20 a level
		assertTrue(saved.startsWith("A,Bobby,0,2,40,"));
		// A copy, so the later checks compare against the stats from before any upgrade.
		int[] stats = fighter.values.clone();

		// an upgrade costs medals the player does not have
		assertTrue(MenuPath.open(host, "UPGRADES", 33));
		host.key(96);
		host.frames(30);
		assertEquals("Not Enough Medals!", GameState.message);
		// Key 20 moves down before A; the message clears and values[0] is unchanged.
		host.key(20);
		host.key(96);
		host.frames(20);
		assertEquals(null, GameState.message);
		assertEquals(stats[0], fighter.values[0]);
		exit(host);
		assertTrue(host.waitScreen(23, 60));
		host.frames(40);

		// a video's medals buy it
		MenuPath.select(host, "&3Watch Video");
		host.key(96);
		// Waits in real time, driving frames, until a video is counted or the video's length plus
		// 3000 ms has passed.
		long end = System.currentTimeMillis() + VideoAds.VIDEO_MILLIS + 3000;
		while (VideoAds.getWatchedCount() == 0 && System.currentTimeMillis() < end)
			{
			host.frames(1);
			Thread.sleep(20);
			}
		host.frames(100);
		// The video gives 150 medals; the upgrade then costs 100, leaving 50 and values[0] one
		// higher.
		assertEquals(150f, MatchState.coins, 0f);
		assertTrue(MenuPath.open(host, "UPGRADES", 33));
		host.key(96);
		host.frames(20);
		assertEquals(50f, MatchState.coins, 0f);
		assertEquals(stats[0] + 1, fighter.values[0]);

		// leaving the upgrades asks to confirm them: YES keeps (saves) them
		exit(host);
		assertEquals("Do you confirm all of your upgrades?", GameState.message);
		host.frames(30);
		// Key 19 moves up to YES before A confirms.
		host.key(19);
		host.key(96);
		assertTrue(host.waitScreen(23, 60));
		// The save changed with the upgrade but keeps the name and level 2.
		assertNotEquals(saved, SavedOptions.text("0"));
		assertTrue(SavedOptions.text("0").startsWith("A,Bobby,0,2,"));
		// the medals left are kept with it
		assertEquals("50.0", SavedOptions.text("COINS"));

		assertTrue(MenuPath.open(host, "Create/Change Fighter", 32));
		assertTrue(MenuPath.open(host, "2. <EMPTY SLOT>", 2));
		host.key(96);
		host.frames(20);
		host.type("Adam");
		host.key(96);
		assertTrue(host.waitScreen(23, 100));
		assertEquals("Adam", MatchState.fighter.name);
		// Adam deleted: the journey is the first slot's fighter again
		assertTrue(MenuPath.open(host, "Create/Change Fighter", 32));
		MenuPath.select(host, "Adam");
		host.key(96);
		host.frames(20);
		// A on Adam opens its choices, and 20 then A takes the next one down, which deletes the
		// fighter.
		host.key(20);
		host.key(96);
		host.frames(20);
		assertTrue(MenuPath.open(host, "Back", 1));
		assertTrue(MenuPath.open(host, "JOURNEY MODE", 23));
		assertEquals("Bobby", MatchState.fighter.name);
		}

	/** Taps the upgrade screen's EXIT button. */
	private static void exit(GameHost host)
		{
		// The tap point is left + right/2 and top + bottom/2; for example, left 10 and right 40
		// give x 30.
		Bounds b = Sprite.sprites[41].bounds;
		host.tap(b.left + b.right / 2, b.top + b.bottom / 2);
		}

	private static int statTotal(PlayerState fighter)
		{
		// Only the first four values count as the stats that the reward raises.
		return fighter.values[0] + fighter.values[1] + fighter.values[2] + fighter.values[3];
		}
	}
