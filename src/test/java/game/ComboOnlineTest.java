/*
 * Drives one game through the online combo flow against the Online test server. A second player
 * uploads a five-hit combo directly. The game's own player then gets a FighterTag, records and
 * uploads a three-hit combo, lists both online, downloads the other one and finds it in the combo
 * log. The server and its players exist only for this test, and the steps lean on the ComboTest
 * and MenuPath helpers, which assert each screen on the way.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.CompressedBlock;
import app.data.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10, online: ONLINE COMBOS asks for a FighterTag first (dialog 3010); with one, a saved
 * combo goes up from Select Combo, ONLINE COMBOS lists it beside another player's (newest and
 * most liked), and the other player's combo comes down into the combo log.
 */
@RunWith(RobolectricTestRunner.class)
public class ComboOnlineTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void savedComboGoesUpAndAnotherPlayersComesDown() throws java.io.IOException
		{
		// the other player's combo, as the game writes one: five hits
		Online.Player other = online.player("Bravo_10", Online.token("bravo10"));
		assertTrue(other.login());
		// The other player's recorded input is a header followed by 90 varints cycling 0 to 4; the
		// combo's goal of 5 hits is carried separately in hitsGoal.
		CompressedBlock theirs = new CompressedBlock(4096);
		theirs.writeHeader(0, 0, 1, 1, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < 90; ++i)
			{
			theirs.writeVarInt(i % 5);
			}
		theirs.tag = 'M';
		theirs.id = "240101120500";
		theirs.name = "Combo #1";
		theirs.hitsGoal = 5;
		Packet packet = new Packet(4096);
		theirs.writeTo(packet);
		// The upload must be accepted (HINT "UP") before the game lists online combos, otherwise
		// the list further down would hold one record instead of two.
		assertEquals("UP", other.upload(packet, 'U').getString("HINT", ""));

		// no FighterTag yet: ONLINE COMBOS asks for one
		GameHost host = MenuPath.mainMenu();
		ComboTest.combos(host);
		MenuPath.select(host, "ONLINE COMBOS");
		host.key(96);
		host.frames(30);
		// With no FighterTag saved, the dialog that A opens takes one before the list can load.
		MenuPath.fighterTag(host, "Alpha_10");
		host.key(4);
		// BACK after the FighterTag has to reach screen 1 again, the main menu the recording
		// starts from.
		assertTrue(host.until(1, 3000));

		// a combo recorded and saved, then sent up from Select Combo
		ComboTest.record(host);
		ComboTest.combo(host, 3);
		assertEquals("Save Combo#1?", GameState.message);
		host.frames(20);
		host.key(19);
		host.key(96);
		host.frames(30);
		host.key(4);
		assertTrue(host.waitScreen(8, 100));
		assertTrue(MenuPath.open(host, "Select Combo", 28));
		assertTrue(host.softKey(3));
		host.sleep(1500);
		assertEquals("Upload Complete!", GameState.message);
		host.key(96);
		host.frames(30);

		// ONLINE COMBOS: the newest first, then the most liked
		ComboTest.leave(host);
		ComboTest.combos(host);
		assertTrue(host.pick("ONLINE COMBOS"));
		assertTrue(host.until(31, 3000));
		host.sleep(1000);
		assertEquals("ONLINE COMBOS", MenuScreen.activeMenu.title.alias);
		// Exactly two records: the game's own three-hit combo first, the newer one, then the other
		// player's five-hit one.
		assertEquals(2, MenuScreen.loadedRecords.size());
		assertEquals(3, ((CompressedBlock) MenuScreen.loadedRecords.get(0)).hits);
		assertEquals(5, ((CompressedBlock) MenuScreen.loadedRecords.get(1)).hits);
		// The listing behind soft key 2 must hold the same two records.
		assertTrue(host.softKey(2));
		host.sleep(1000);
		assertEquals(2, MenuScreen.loadedRecords.size());

		// the other player's combo comes down and plays; the combo log keeps it
		host.key(20);
		// DPAD down (20) has already moved to the second row, the other player's combo, so A
		// downloads and plays that one.
		host.key(96);
		host.sleep(1500);
		assertTrue(host.until(0, 3000));
		// The same mode RECORD A COMBO sets, so the downloaded combo plays in a combo match.
		assertEquals(24576, MatchState.mode);
		ComboTest.leave(host);
		ComboTest.combos(host);
		assertTrue(MenuPath.open(host, "COMBO LOG", 28));
		CompressedBlock logged = null;
		// Searched by id, so the test passes wherever the downloaded combo sits in the log.
		for (Object record : MenuScreen.comboList)
			{
			if (((CompressedBlock) record).id.equals(theirs.id))
				{
				logged = (CompressedBlock) record;
				}
			}
		assertNotNull(logged);
		assertEquals('M', logged.tag);
		assertEquals(5, logged.hitsGoal);
		}
	}
