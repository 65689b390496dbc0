/*
 * Serves a server-info file through InfoFile and a local banner server, then walks through EXTRA
 * CONTENT, the opened link, the one-time info dialog and a second read of the file. The banner
 * server counts its requests in bannerAsked. The test samples that count before and after the
 * second read to show that the broken banner is fetched again. At quit, the entries seen must be
 * in the options file's LINKS value.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 25, the server-info file's content: once the game has located its server through the file,
 * the main menu shows EXTRA CONTENT with the file's entries, the S entry's link is opened at the
 * main menu's idle tick, a pick marks its entry seen (kept in the options file for the next start;
 * the file read again no longer captions it "New") and the P line's info list shows once; a B
 * line's banner picture whose download broke off is fetched again when the file is read again.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraContentTest
	{
	/**
	 * Written by the server thread and read by the test thread, hence volatile; only the server
	 * thread increments it.
	 */
	private static volatile int bannerAsked;

	/** The banner's web server on this machine: it sends a picture's first bytes, then the connection breaks off. */
	private static int cutShort()
		{
		try
			{
			// Port 0 lets the system pick a free port, which is returned for the B line's link.
			java.net.ServerSocket socket = new java.net.ServerSocket(0);
			Thread thread = new Thread(() ->
				{
				// Serves connections one after another until accept fails.
				while (true)
					{
					try (java.net.Socket s = socket.accept())
						{
						java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						// Reads and drops the request headers up to the blank line before
						// answering.
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
							{
							}
						bannerAsked++;
						// Announces a chunked body whose first chunk (hex 400 bytes) is far longer
						// than the four bytes sent; closing the socket then cuts the download
						// short.
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n\u0089PNG".getBytes("ISO-8859-1"));
						}
					catch (java.io.IOException e)
						{
						// Any I/O failure ends the thread; it is a daemon, so it never keeps the
						// JVM running.
						return;
						}
					}
				}, "banner server");
			thread.setDaemon(true);
			thread.start();
			return socket.getLocalPort();
			}
		catch (java.io.IOException e)
			{
			throw new IllegalStateException(e);
			}
		}

	/**
	 * cutShort runs when this field is built, so each test instance gets its own banner server.
	 */
	private final InfoFile file = new InfoFile("x|ZZ|127.0.0.1:27878", "*;V;Fighter Pack;pack1;Two new fighters",
			"*;V;Stage Pack;pack2;Three new stages", "*;S;Weekly Cup;https://events.example/cup;This week's tournament",
			"*;P;offer1;SPECIAL OFFER\\rAll fighters unlocked;2;777;0;OK;Later",
			"*;B;http://127.0.0.1:" + cutShort() + "/banner.png;Banner;0;0;0;0;0");

	@After
	public void stop()
		{
		file.stop();
		}

	@Test
	public void listedPickedAndShownOnce() throws Exception
		{
		GameHost host = new GameHost();
		MenuPath.locate(host, file, "Alpha_25");
		assertEquals(2, fight.util.GameClient.connectStage);
		int asked = bannerAsked;
		assertTrue(asked > 0);
		host.frames(60);
		// Within 60 frames of the main menu's idle tick, the S entry's link must be the next
		// started activity.
		assertEquals("https://events.example/cup", Shadows.shadowOf(host.activity).getNextStartedActivity().getDataString());

		assertTrue(MenuPath.open(host, "EXTRA CONTENT", 30));
		assertEquals("Fighter Pack | Stage Pack | Weekly Cup | Back", GameHost.items());
		assertEquals("New", MenuScreen.activeMenu.itemAt(0).caption);
		// Fighter Pack picked, back to the main menu: the info list
		host.key(96);
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		host.frames(100);
		// The P line's 777 becomes the dialog id of the info list.
		assertEquals(777, GameState.dialogId);
		assertEquals("SPECIAL OFFER\r\rAll fighters unlocked", GameState.message);
		host.key(96);

		// the list again from the options, then the main menu: neither the link nor the info again
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		assertTrue(MenuPath.open(host, "EXTRA CONTENT", 30));
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		host.frames(60);
		// No dialog and no started activity on this return: the info list and the link each show
		// only once.
		assertNull(GameState.message);
		assertNull(Shadows.shadowOf(host.activity).getNextStartedActivity());
		// the file read again: the picked entry is no longer new, the one not picked still is
		MenuPath.locateAgain(host, file);
		// The count rose, since the second read requests the banner again after the earlier
		// download broke off.
		assertTrue(bannerAsked > asked);
		assertTrue(MenuPath.open(host, "EXTRA CONTENT", 30));
		assertNull(MenuScreen.activeMenu.itemAt(0).caption);
		assertEquals("New", MenuScreen.activeMenu.itemAt(1).caption);
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		assertTrue(host.pick("QUIT GAME"));
		host.sleep(500);
		// Quitting writes the options, and LINKS holds each seen entry's key after a bar, in the
		// order they were marked.
		assertEquals("|https://events.example/cup|pack1|offer1", SavedOptions.text("LINKS"));
		}
	}
