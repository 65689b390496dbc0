/*
 * Uploads two records from a second online player, then drives the game from a ranked lobby to the
 * replay channel. MenuScreen.loadedRecords is checked after each list, search and download.
 * record() builds each upload the way the game writes one, so the server holds what the game
 * itself would send. Searches go through soft key 3 and typed text, and each list change gets a
 * second of real time because the answers come from the server.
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
 * Jobs 10 and 11, online: another player uploads a match and a combo; the game's REPLAY CHANNEL
 * lists the match (HOT 20, TOP 20), SEARCH finds it by its player's FighterTag and nothing for a
 * FighterTag without records; WATCH downloads it into the fight log.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest
	{
	/**
	 * The online session shared by the test, stopped after each run.
	 */
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	/** A record as the game writes one (CompressedBlock.writeTo): a header of this version, inputs. */
	private static Packet record(char tag, String id, String name, String title)
		{
		// The block and the packet share the same 16384-byte capacity.
		CompressedBlock block = new CompressedBlock(16384);
		// The first header value is 1 for a combo ('M') and 0 for a match ('C'); the other values
		// are passed as they stand.
		block.writeHeader(tag == 'M' ? 1 : 0, 0, 1, 2, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < 120; ++i)
			{
			// 120 inputs cycling through 0 to 6 give the record a body.
			block.writeVarInt(i % 7);
			}
		block.tag = tag;
		block.id = id;
		block.name = name;
		block.title = title;
		Packet packet = new Packet(16384);
		block.writeTo(packet);
		return packet;
		}

	@Test
	public void replayChannelListSearchAndDownload() throws java.io.IOException
		{
		// the other player's records, written by this game version
		Online.Player other = online.player("Bravo_11", Online.token("bravo11"));
		assertTrue(other.login());
		// The match against Charlie_11, sent with kind 'U'. The server answers a stored upload
		// with HINT "UP".
		Packet done = other.upload(record('C', "240101120000", "Bravo_11", "Charlie_11"), 'U');
		assertNotNull(done);
		assertEquals("UP", done.getString("HINT", ""));
		done = other.upload(record('M', "240101120500", "Combo #1", ""), 'U');
		assertNotNull(done);
		assertEquals("UP", done.getString("HINT", ""));

		GameHost host = MenuPath.rankedLobby("Alpha_11");
		// Half a second of real time lets the lobby settle before BACK (key 4) leaves it for
		// screen 15.
		host.sleep(500);
		host.key(4);
		assertTrue(host.until(15, 3000));

		// REPLAY CHANNEL: HOT 20 (newest first), TOP 20 (most liked), SEARCH by FighterTag
		assertTrue(host.pick("REPLAY CHANNEL"));
		assertTrue(host.until(31, 3000));
		host.sleep(1000);
		assertEquals("REPLAY CHANNEL", MenuScreen.activeMenu.title.alias);
		// The channel lists one record: the match and not the combo, with the match's title read
		// back as the opponent.
		assertEquals(1, MenuScreen.loadedRecords.size());
		CompressedBlock listed = (CompressedBlock) MenuScreen.loadedRecords.get(0);
		assertEquals("Bravo_11", listed.name);
		assertEquals("Charlie_11", listed.opponent);
		// Soft key 2 switches to the TOP 20 list, which still holds the one match.
		assertTrue(host.softKey(2));
		host.sleep(1000);
		assertEquals(1, MenuScreen.loadedRecords.size());
		assertTrue(host.softKey(3));
		assertTrue(host.type("Nobody_11"));
		host.sleep(1000);
		// A FighterTag with no records empties the list.
		assertEquals(0, MenuScreen.loadedRecords.size());
		assertTrue(host.softKey(3));
		assertTrue(host.type("Bravo_11"));
		host.sleep(1000);
		assertEquals(1, MenuScreen.loadedRecords.size());

		// WATCH downloads the match into the fight log (replays.bin)
		assertTrue(host.softKey(0));
		host.sleep(1500);
		// WATCH writes the download to replays.bin in the app's files directory. The file is read
		// as ISO-8859-1, so each byte maps to one char and the names can be searched as text.
		java.io.File log = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "replays.bin");
		assertTrue(log.exists());
		String saved = new String(java.nio.file.Files.readAllBytes(log.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(saved.contains(listed.name) && saved.contains(listed.opponent));
		}
	}
