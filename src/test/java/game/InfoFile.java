/*
 * Writes the given lines to a temporary file and has a WebServer serve it, then points the JVM's
 * HTTP and HTTPS proxy properties at that server's port so the game's requests reach it. The
 * constructor already calls hold(), so serve() must follow before any request is answered. hold()
 * can later swap in a fresh server that is not yet answering. stop() ends the web server and any
 * game server, then clears all four proxy properties.
 */
package game;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.WebServer;

/**
 * The server-info file on the web, which GameClient.fetchServerInfo reads from its fixed address:
 * the lines given, served by the stand-in web server on a free port of this machine (from serve()
 * on), which the game reaches as its HTTP and HTTPS proxy until stop(); and the stand-in game
 * server the game is to find through it.
 */
public class InfoFile
	{
	/**
	 * Each host key is followed by its port key, and hold() walks this array two at a time, so the
	 * order matters.
	 */
	private static final String[] PROXY = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };
	private final File file;
	private WebServer web;
	/** The stand-in game server, on a port of its own (MenuPath.locate starts it). */
	public Online server;

	public InfoFile(String... lines)
		{
		try
			{
			file = File.createTempFile("serverinfo", ".txt");
			file.deleteOnExit();
			// The lines are joined with \n and a last \n is added; ISO-8859-1 writes one byte per
			// char.
			Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		catch (java.io.IOException e)
			{
			throw new IllegalStateException(e);
			}
		hold();
		}

	/** A new web server in place of the one before: the next request waits for serve(). */
	public void hold()
		{
		// The old server is stopped first, so only one listens and the properties always name the
		// current port.
		if (web != null)
			{
			web.stop();
			}
		try
			{
			// Port 0 lets the server take a port, and web.port() reports the one it took.
			web = new WebServer(file, 0);
			}
		catch (java.io.IOException e)
			{
			throw new IllegalStateException(e);
			}
		for (int i = 0; i < PROXY.length; i += 2)
			{
			System.setProperty(PROXY[i], "localhost");
			System.setProperty(PROXY[i + 1], String.valueOf(web.port()));
			}
		}

	/** The web server answers from now on; until then a request waits for it. */
	public void serve()
		{
		Thread thread = new Thread(web, "stand-in web server");
		thread.setDaemon(true);
		thread.start();
		}

	public void stop()
		{
		web.stop();
		// server stays null unless it is assigned from outside, hence the check.
		if (server != null)
			{
			server.stop();
			}
		// All four keys are cleared, so later requests in the same JVM no longer go through the
		// proxy.
		for (String key : PROXY)
			{
			System.clearProperty(key);
			}
		}
	}
