package fight.util;

import app.data.Packet;
import app.data.PlayerState;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Player record backed by the string properties table. fetchInfo() copies that table into the typed
 * fields.
 */
public class ComboEntry
{
	public int ping;
	public InetSocketAddress address;
	public String platform = "Unknown";
	public String name = "";
	public String email = "";
	public String password = "";
	public String country = "";
	public String uuid = "";
	public int rating;
	public int kills;
	public int deaths;
	public String device = "PC";
	public String deviceFlag = "MTS";
	public int version;
	public int region;

	public String tag = "";
	public String separator = " ";


	public int wins;
	public int losses;
	public int draws;
	public int matches;
	public int playedMatches;
	public int extraStat;
	public int playerId;
	public int score;
	public int lastOpponentId;
	public int lastResult;
	public int extraCount;
	public int flagOne;
	public Hashtable properties = new Hashtable();

	public boolean banned = false;
	public int disconnects;
	public int errors;
	public long lastLogin;
	public int points;
	public int level;
	public int streak;
	public int maxStreak;
	public int unlockedCount;
	public String ignored = "";
	public int freeSlot;
	public String favorites = "";
	public boolean ready;
	public PlayerState fighter;
	public String note = "";
	public int defaultPort = 9999;
	public int rank;

	/**
	 * A missing or unparsable value yields defaultValue. The String cast sits outside the try, so
	 * properties values must be Strings.
	 */
	public int	getInt(String k, int defaultValue)
	{
		String o = (String)properties.get(k);
		if (o != null) try {
			defaultValue = Integer.parseInt(o);
		} catch (Exception f) {}
		return defaultValue;
	}
	public long	getLong(String name, long defaultValue)
	{
		String o = (String)properties.get(name);
		if (o != null) try {
			defaultValue = Long.parseLong(o);
		} catch (Exception f) {}
		return defaultValue;
	}
	public String get(String name)
	{
		return (String)properties.get(name);
	}
	public String getString(String k, String deflt)
	{
		Object o = properties.get(k);
		return (o == null) ? deflt : (String)o;
	}
	public float getFloat(String s, float defaultValue)
	{
		String o = (String)properties.get(s);
		if (o != null) try {
			defaultValue = Float.parseFloat(o);
		} catch (Exception f) {}
		return defaultValue;
	}
	/**
	 * Missing keys give 0 or the stated defaults. tag is built from the resolved name,
	 * so the name must be set first.
	 */
	public void fetchInfo()
	{
		name = getString("NAME", name);
		tag = ":" + name + ":";
		region = getIntValue("REGION");
		password = getString("PWD", "");
		uuid = getString("UUID", "");
		playerId = getIntValue("ID");
		flagOne = getIntValue("F1");
		score = getIntValue("SCORE");
		wins = getIntValue("WINS");
		losses = getIntValue("LOSES");
		draws = getIntValue("DRAWS");
		matches = getIntValue("MATCHES");
		playedMatches = getIntValue("PLMATCH");
		disconnects = getIntValue("DISCON");
		errors = getIntValue("ERRORS");
		// the side this player plays in the match (0 or 1), sent with the match offer C
		role = getIntValue("ROLE");
		// Locale.US keeps the lower-casing independent of the default locale.
		country = getString("KUNI", "ZZ").toLowerCase(Locale.US);
		freeSlot = 0;
		ping = getIntValue("PING");
		banned = getIntValue("BANNED") != 0;
		device = getString("DEV", "PC");
		deviceFlag = getString("DEVFLG", "MTS");
		// Gives -1 when VER is missing or shorter than 3 chars.
		version = GameBase.parseVersion(get("VER"));
		lastLogin = getLong("LSTLGN", 0L);
		ignored = getString("IGNORELST", "");
		favorites = getString("FAVLST", "");

		// Only "PC" is renamed. Any other device string becomes the platform as is.
		if (device.equals("PC"))
			platform = "Windows"; 
		else
			platform = device;
	}
	/**
	 * Reads key/value pairs until a null key. A pair with a null value is skipped. Keys already
	 * present are overwritten and others are kept.
	 */
	public void read(Packet reader)
	{
		while (true)
		{
			String key = reader.readString();
			if (key == null)
				break;
			String value = reader.readString();
			if (value != null)
				properties.put(key, value);
		}
	}

	/**
	 * Gives 0 for a missing or non-numeric value.
	 */
	public int getIntValue(String k)
	{
		String i = (String)properties.get(k);
		if (i == null) return 0;
		try {
			return Integer.parseInt(i);
		} catch (Exception e) { return 0; }
	}
	/**
	 * Writes key then value for each String entry, in the layout read expects. Order follows
	 * Hashtable enumeration and is not fixed.
	 */
	public void write(Packet writer)
	{
		Enumeration e = properties.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			Object v = properties.get(k);
			if (v != null && (v instanceof String)) {
				writer.writeString(k);
				writer.writeString((String)v);
			}
		}
	}

	/** Connection state code, an index into GameBase.statusNames (0 OFFLINE .. 7 SPECTATING). */
	public int state;
	/** Match side: 0 or 1 for a player, below 0 for a spectator. */
	public int role;
	// as a room: how many players are in it, and their tags as ":tag:"
	public int playerCount;
	public String members = "";
	/** The player's id on the server; bytes 0-3 of every packet the player sends. */
	public int hash;
	public int joinState;
	/** Smoothed ping in ms sent straight to the player (A) and through the server (B); 9999 until measured. */
	public int pingA;
	public int pingB;
	public int flags;
	public int tier;
	public int resetCounter;
	public String accessKey = "";
	public int sys;
	public int uploadRetries;
	/** ":tag:" entries of the muted players. */
	public String muted = "";
	public int regionVariant;
	public int fighterId = -1;
	public int characterIndex;
	public int savedChoice;
	public int savedLevel;
	public int stage;
	public int boost;
	public int sideKey;
	public int selection;
	public int backIndex;
	public int optionIndex;
	public int flagGroup = -1;
	public int vote;
	public int userId;
	public int rounds;
	public int mode;
	public int syncValue;
	public int unreadCount;
	public String replayId = "";
	public String goldTeams = "";
	public String silverTeams = "";
	public String blueTeams = "";
	/** List rows (leaderboard, lobby): fighter icon (below 0 for none), flag texture, row text. */
	public int fighterIcon = -1;
	public int flagTexture;
	public String displayText = "";
	public int percent;
	public int scrollOffset;
	public int casualMatches;
	public int kind;
	public String label = "";
	public String caption;
	public String debugKey = "";
	public int debugValue;

	/** Gives 0 for a missing or non-numeric value. */
	public int getInt(String k)
	{
		return getInt(k, 0);
	}
	/** Gives "" for a missing value. */
	public String getString(String k)
	{
		return getString(k, "");
	}
	/** A leaderboard row's player name; the leaderboard rows read and write only this. */
	public String playerName = "";
}
