/*
 * A second online player creates a room with a ROOMC request built from MatchSetup and logs in to
 * it. The game then finds the room by search and joins it, leaves, tries a wrong ID and then the
 * right one, and creates a room of its own. A third player reads that room back with a ROOML
 * request. Screen 15 is the menu every room path starts from, and each path returns to it with
 * BACK.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.Packet;

import fight.util.MatchSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, the rooms: another player's room is found by SEARCH (35) and joined from the list; the
 * room lobby (36) lists both; leaving asks first; a room ID that does not exist is refused; the
 * room is joined by its ID; a room the game creates (37) is listed for the other player.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void searchJoinLeaveJoinByIdAndCreate()
		{
		Online.Player other = online.player("Bravo_37", Online.token("bravo37"));
		MatchSetup setup = new MatchSetup();
		setup.filter = "Bravo_Room";
		setup.regionCode = "zz";
		setup.rounds = 2;
		// encode(false) turns the setup into the text that follows the command and its '|'.
		Packet made = other.request("ROOMC|" + setup.encode(false));
		assertNotNull(made);
		assertEquals("ROOMC", made.getString("HINT", ""));
		// The server's room ID, used by this player's login and later for the join by ID.
		String roomId = made.getString("ROOMID", "");
		// Logging in with ROOM and "ID:" puts this player in the room, so it is listed first in
		// the lobby.
		assertTrue(other.login("ROOM", roomId + ":", "F1", "0"));

		GameHost host = MenuPath.rankedLobby("Alpha_37");
		host.key(4);
		assertTrue(host.until(15, 3000));

		// SEARCH lists the room; JOIN enters it and both players are listed
		assertTrue(host.pick("JOIN A ROOM"));
		assertTrue(host.pick("SEARCH"));
		assertTrue(host.until(35, 3000));
		assertTrue(host.tapRow("Bravo_Room"));
		assertTrue(host.softKey(0));
		assertTrue(host.until(36, 3000));
		// untilItems waits up to 5000 ms for the menu text, since the second member arrives from
		// the server.
		assertTrue(host.untilItems("1. Bravo_37 | 2. Alpha_37", 5000));

		// leaving asks first
		host.key(4);
		host.frames(30);
		// BACK in the room lobby raises dialog 3760 instead of leaving.
		assertEquals(3760, GameState.dialogId);
		// Key 19 (up) moves the dialog's choice before A confirms it; the game is then back on the
		// search list (35).
		host.key(19);
		host.key(96);
		assertTrue(host.until(35, 3000));

		// a room ID that does not exist is refused; the right one is joined
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("JOIN A ROOM"));
		assertTrue(host.pick("Join with Room ID"));
		// 9999 is used as an ID no room has. The refusal shows as a message over screen 35, and A
		// dismisses it.
		assertTrue(host.type("9999"));
		host.sleep(1000);
		assertEquals("Room not found.", GameState.message);
		assertTrue(host.until(35, 3000));
		host.key(96);
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("JOIN A ROOM"));
		assertTrue(host.pick("Join with Room ID"));
		assertTrue(host.type(roomId));
		assertTrue(host.until(36, 3000));
		assertTrue(host.untilItems("1. Bravo_37 | 2. Alpha_37", 5000));

		// a room the game creates is listed for the other player
		host.key(4);
		host.frames(30);
		host.key(19);
		host.key(96);
		assertTrue(host.until(35, 3000));
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("CREATE A ROOM"));
		assertTrue(host.until(37, 3000));
		assertTrue(host.pick("CREATE"));
		assertTrue(host.until(36, 3000));
		assertTrue(host.untilItems("1. Alpha_37", 5000));
		Packet list = online.player("Charlie_37", Online.token("charlie37")).request("ROOML|0");
		assertNotNull(list);
		String rooms = "";
		// Each of the COUNT entries RM0, RM1, ... is parsed back into a MatchSetup and added to
		// the text as filter:first player's name.
		for (int i = 0; i < list.getInt("COUNT", 0, 6); ++i)
			{
			MatchSetup listed = new MatchSetup();
			listed.parse(list.getString("RM" + i, ""));
			rooms += listed.filter + ":" + listed.players[0].name + " ";
			}
		// Only the game's tag as first player is needed. The trailing space keeps a longer name
		// such as Alpha_370 from matching.
		assertTrue(rooms, rooms.contains(":Alpha_37 "));
		}
	}
