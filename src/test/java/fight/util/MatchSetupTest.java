/*
 * Round-trips a MatchSetup through encode and parse. encode(false) carries the room's settings and
 * its key. encode(true), the listed form, shows the key as "***" and adds the count and the
 * players. room() builds one filled room with its host in players[0], and each check parses into a
 * fresh MatchSetup, so every value read back must have come through the string.
 */
package fight.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchSetupTest {
	/**
	 * Builds a one-player room as a new object on each call, so a test may change it without
	 * touching another test's room.
	 */
	private static MatchSetup room() {
		MatchSetup room = new MatchSetup();
		room.serial = 7;
		room.filter = "Room_1";
		room.key = "0123456789abcdef";
		room.regionCode = "de";
		room.rounds = 3;
		room.roundsIndex = 1;
		room.speed = 2;
		room.beginnerMode = 1;
		room.bossPowers = 1;
		room.count = 1;
		ComboEntry host = new ComboEntry();
		host.name = "Fighter_1";
		host.country = "de";
		host.wins = 4;
		room.players[0] = host;
		return room;
	}

	@Test
	public void aRoomSurvivesItsStringInBothForms() {
		MatchSetup plain = new MatchSetup();
		plain.parse(room().encode(false));
		assertEquals(7, plain.serial);
		assertEquals("Room_1", plain.filter);
		assertEquals("0123456789abcdef", plain.key);
		assertEquals("de", plain.regionCode);
		assertEquals(3, plain.rounds);
		assertEquals(1, plain.roundsIndex);
		assertEquals(2, plain.speed);
		assertEquals(1, plain.beginnerMode);
		assertEquals(1, plain.bossPowers);

		MatchSetup listed = new MatchSetup();
		listed.parse(room().encode(true));
		assertEquals("***", listed.key);
		assertEquals(1, listed.bossPowers);
		assertEquals(1, listed.count);
		assertEquals("Fighter_1", listed.players[0].name);
		assertEquals(4, listed.players[0].wins);
	}

	@Test
	public void listedNamesKeepTheFieldsAfterThem() {
		MatchSetup room = room();
		room.count = 2;
		room.players[0].name = "Bo";
		room.players[1] = new ComboEntry();
		// A comma in a name must not shift the fields after it: the round trip gives "Fighter_2",
		// and that player's 5 wins still land in place.
		room.players[1].name = "Fighter,2";
		room.players[1].country = "us";
		room.players[1].wins = 5;
		MatchSetup listed = new MatchSetup();
		listed.parse(room.encode(true));
		assertEquals("Bo", listed.players[0].name);
		assertEquals(4, listed.players[0].wins);
		assertEquals("Fighter_2", listed.players[1].name);
		assertEquals(5, listed.players[1].wins);
	}
}
