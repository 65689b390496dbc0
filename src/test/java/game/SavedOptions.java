/*
 * Reads and writes Options.bin through ComboEntry and Packet, the types the game uses for its
 * options. Tests can then seed options before a start and check what the game saved. write must
 * run before the game reads the file; read and text parse the whole file again on every call.
 */
package game;

import android.content.Context;
import app.data.Packet;
import fight.util.ComboEntry;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;

/** The game's options file (Options.bin), read and written as the game does (key/value pairs). */
public class SavedOptions
	{
	/** Writes the options file before the game starts, with the pairs given (key, value, ...). */
	public static void write(String... pairs) throws Exception
		{
		ComboEntry options = new ComboEntry();
		// Pairs are taken two at a time; an odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2)
			{
			options.properties.put(pairs[i], pairs[i + 1]);
			}
		Packet packet = new Packet();
		options.write(packet);
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Options.bin", Context.MODE_PRIVATE);
		out.write(packet.data, 0, packet.offset + 1);
		out.close();
		}

	/** The value the game wrote under key into its options file. */
	public static int read(String key) throws Exception
		{
		return options().getIntValue(key);
		}

	/** The text the game wrote under key into its options file. */
	public static String text(String key) throws Exception
		{
		// Null when the key was never written; the cast throws if the stored value is not a
		// String.
		return (String) options().properties.get(key);
		}

	private static ComboEntry options() throws Exception
		{
		byte[] bytes = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Options.bin").toPath());
		// size is set to the file length, so reading stops at the bytes copied in.
		Packet packet = new Packet(bytes.length + 1);
		System.arraycopy(bytes, 0, packet.data, 0, bytes.length);
		packet.size = bytes.length;
		ComboEntry options = new ComboEntry();
		options.read(packet);
		return options;
		}
	}
