package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27, the content update: the server says a newer version is out (UPDATE, UPATH: a zip on
 * this machine); the game downloads it into its files, says so, and keeps the new version when
 * it quits, so the next start reads the downloaded content.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
	{
	private static File zip()
		{
		try
			{
			File file = File.createTempFile("update", ".zip");
			file.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
				{
				out.putNextEntry(new ZipEntry("update_note.txt"));
				out.write("new content\n".getBytes("UTF-8"));
				out.closeEntry();
				}
			return file;
			}
		catch (java.io.IOException e)
			{
			throw new IllegalStateException(e);
			}
		}

	private final Online online = new Online("UPDATE=1.291", "UPATH=" + zip().toURI());

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void downloadedSaidAndKept() throws java.io.IOException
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
		assertTrue(host.type("Alpha_27"));
		host.sleep(2000);
		assertEquals("UPDATE SUCCESSFUL!\rPLEASE RESTART THE GAME.", GameState.message);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertEquals("new content\n", new String(Files.readAllBytes(new File(files, "update_note.txt").toPath()), "UTF-8"));
		assertEquals("1.291", GameClient.downloadVersion);

		// quitting keeps the new version for the next start
		host.key(96);
		host.key(4);
		assertTrue(host.until(15, 3000));
		host.key(4);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("QUIT GAME"));
		host.sleep(500);
		String options = new String(Files.readAllBytes(new File(files, "Options.bin").toPath()), "ISO-8859-1");
		assertTrue(options.contains("UPVER\u00051.291"));
		}
	}
