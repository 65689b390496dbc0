/*
 * Checks chat in both directions between the game in the ranked lobby and Online.Player clients on
 * the local server. Outgoing lines are taken by the other client with await("A") and their fields
 * checked, and incoming lines are sent with chat() and looked for in the panel through lines().
 * The steps build on each other: the mute applies in the lobby before the room is created, and a
 * third client joins that room through its listed id.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.Packet;

import fight.util.GameClient;

import game.data.MenuEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20, chat: a line typed in the lobby (MENU opens the chat) reaches the other player and the
 * other player's line is shown; a muted player's lines are no longer shown; in a room the lines
 * go to the room's channel both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	/** The lines the chat panel shows on a channel, "" when there are none. */
	private static String lines(String channel)
		{
		// Scans the panel's entries for the one labelled with the channel and joins its first
		// count lines, each followed by a newline; a channel with no entry gives "".
		for (Object o : GameState.entries)
			{
			MenuEntry entry = (MenuEntry) o;
			if (entry.label.equals(channel))
				{
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < entry.count; ++i)
					{
					b.append(entry.lines[i]).append('\n');
					}
				return b.toString();
				}
			}
		return "";
		}

	@Test
	public void lobbyChatMuteAndRoomChat()
		{
		Online.Player other = online.player("Bravo_20", Online.token("bravo20"));
		assertTrue(other.login());

		GameHost host = MenuPath.rankedLobby("Alpha_20");
		assertTrue(host.untilItems("Bravo_20", 5000));

		// the lobby: a line out, a line in
		host.key(82);
		assertTrue(host.type("hello lobby"));
		Packet line = other.await("A");
		assertNotNull(line);
		assertEquals("Alpha_20", line.getString("MSGID", ""));
		assertEquals("Common", line.getString("ROOM", ""));
		// The CHAT value is read as UTF-8 at the offset findKey returns, for Packet.valueLength
		// bytes.
		assertEquals("hello lobby", Packet.readUtf8(line.data, line.findKey("CHAT", 6), Packet.valueLength));
		other.chat("Common", "hi from bravo");
		host.sleep(500);
		assertTrue(lines("Common").contains("Bravo_20: hi from bravo"));

		// MUTE in the player's menu: the player's lines are no longer shown
		assertTrue(host.tapRow("Bravo_20"));
		assertTrue(host.softKey(3));
		host.frames(20);
		assertEquals(7500, GameState.dialogId);
		host.key(20);
		host.key(20);
		host.key(96);
		// The muted list is one string holding the name between colons, so the check looks for
		// ":Bravo_20:" rather than the bare name.
		assertTrue(GameClient.localPlayer.muted.contains(":Bravo_20:"));
		other.chat("Common", "can you hear me");
		host.sleep(500);
		assertFalse(lines("Common").contains("can you hear me"));

		// a room: its lines go to the room's channel both ways
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("CREATE A ROOM"));
		assertTrue(host.until(37, 3000));
		assertTrue(host.pick("CREATE"));
		assertTrue(host.until(36, 3000));
		Online.Player guest = online.player("Charlie_20", Online.token("charlie20"));
		Packet rooms = guest.request("ROOML|0");
		assertNotNull(rooms);
		// The room list reply's RM0 entry is comma-separated with the room id first; the guest
		// logs in with that id plus a colon to join it.
		String roomId = rooms.getString("RM0", "").split(",")[0];
		assertTrue(guest.login("ROOM", roomId + ":", "F1", "0"));
		assertTrue(host.untilItems("1. Alpha_20 | 2. Charlie_20", 5000));
		host.key(82);
		assertTrue(host.type("hello room"));
		line = guest.await("A");
		assertNotNull(line);
		assertEquals("Room", line.getString("ROOM", ""));
		assertEquals("hello room", Packet.readUtf8(line.data, line.findKey("CHAT", 6), Packet.valueLength));
		guest.chat("Room", "hi room");
		host.sleep(500);
		assertTrue(lines("Room").contains("Charlie_20: hi room"));
		}
	}
