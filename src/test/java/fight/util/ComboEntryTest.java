/*
 * Builds server replies with Packet the way GameClient receives them, then checks how ComboEntry
 * reads them. read merges the key/value pairs into the existing properties, and fetchInfo derives
 * role, tag and country from them.
 */
package fight.util;

import static org.junit.Assert.assertEquals;

import app.data.Packet;
import org.junit.Test;

public class ComboEntryTest
{
	// a server message as GameClient holds it: trailer read, op read, offset at the first key
	private static Packet reply(String op, String... keysAndValues)
	{
		Packet p = new Packet(1300);
		p.startPacket(op, 0L);
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.writeKeyString(keysAndValues[i], keysAndValues[i + 1]);
		// An 8-byte trailer of 99 follows the pairs, and size covers it, so readTrailer finds it
		// at the end.
		p.writeLongAt(p.offset, 99L);
		p.size = p.offset + 8;
		p.readTrailer();
		assertEquals(op, p.readString());
		return p;
	}

	@Test
	public void readKeepsEveryPairOfAMessage()
	{
		ComboEntry player = new ComboEntry();
		player.properties.put("OLD", "1");
		player.read(reply("T", "NAME", "Fighter_2", "HASH", "-5", "IP", "127.0.0.1"));
		assertEquals("Fighter_2", player.getString("NAME"));
		assertEquals(-5, player.getInt("HASH"));
		assertEquals("127.0.0.1", player.getString("IP"));
		// read adds to properties without clearing the entries already there.
		assertEquals("1", player.getString("OLD"));
		// getInt gives 0 for a missing key.
		assertEquals(0, player.getInt("MISSING"));
	}

	@Test
	public void theMatchOfferGivesTheOtherPlayersSide()
	{
		ComboEntry remote = new ComboEntry();
		remote.read(reply("C", "NAME", "Fighter_2", "ROLE", "1", "KUNI", "DE"));
		remote.fetchInfo();
		assertEquals(1, remote.role);
		// The name is wrapped in colons and the country code lowered, so DE gives de.
		assertEquals(":Fighter_2:", remote.tag);
		assertEquals("de", remote.country);
	}
}
