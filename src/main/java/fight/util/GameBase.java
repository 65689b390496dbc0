package fight.util;

public class GameBase {
	public static String serverHost = "game-server.example";
	public static String defaultName = "";
	public static int serverPort = 27878;
	public static final String [] statusNames = new String [] {"OFFLINE","CONNECTING","ONLINE","CHALLENGED","READY","MATCH","BUSY","SPECTATING"};

	// Joins every decimal digit of s into one number; -1 when s is null or shorter than 3 chars.
	public static final int parseVersion(String s) 
	{
		if (s == null || s.length() < 3)
			return -1;
		char [] chars = s.toCharArray();
		int p = 1;
		int r = 0;
		// Scans from the end so each digit found gets the next power of ten. Non-digits are
		// skipped, not treated as separators: "v1.2.3" gives 123.
		for (int i = chars.length-1; i >= 0; i--)
		{
			int code = chars[i]; 
			if (code >= '0' && code <= '9') {
				int k = code-48;
				r += k*p;
				p *= 10;
			}
		}
		return r;
	}
	private static String localize(String cmd) {
		return cmd;
	}
	/**
	 * Returns null when valid, otherwise a message using '\r' line breaks. Length is checked
	 * before characters.
	 */
	public static String validateUsername(String s0) {
        if (s0.length() < 4 || s0.length() > 15)
        {    return String.format(localize("USERNAME MUST BE\rBETWEEN %d-%d CHARS"), 4, 15);  }

        for (int i = 0; i < s0.length(); i++)
		{
			char ch = s0.charAt(i);
			if
			(
				(ch < 'a' || ch > 'z')
				&&
				(ch < 'A' || ch > 'Z')
				&&
				(ch < '0' || ch > '9')
				&&
				(ch != '_')
			)
            { return localize("INVALID USERNAME\rUSE A-Z LETTERS,DIGITS AND '_' ONLY"); }
		}
		return null;
	}
	public static void release(Object o)
	{ }
	/** The built-in game server host, used when no saved address or server line names another. */
	public static String defaultHost = serverHost;
	/** A server host that wins over the looked-up one; empty for none. */
	public static String localServer = "";
}
