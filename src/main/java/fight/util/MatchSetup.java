package fight.util;

import java.util.StringTokenizer;

/**
 * Comma-separated header fields, then ten fields for each player slot.
 */
public class MatchSetup {
	public int total;
	public int page;	
	public int pageSize;
	public int count;
	public int serial;
	public int checksum;
	public int flags;
	public String filter = "*";
	public String regionCode = "us";
	public String key = "";
	public ComboEntry [] players;
	public MatchSetup() {
		// At most 8 slots. A larger count is capped by both loops.
		players = new ComboEntry[8];
	}
	private int readInt(StringTokenizer p) {
		int re = 0;
		try {
			re = Integer.parseInt(p.nextToken()); 
		} catch (Exception ex) {}
		return re;
	}
	/**
	 * Gives "*" once tokens run out, as readInt gives 0.
	 */
	private String readToken(StringTokenizer p) {
		String re = "*";
		try {
			re = p.nextToken(); 
		} catch (Exception ex) {}
		return re;
	}
	public String encode(boolean isPack) {
		StringBuffer buf = new StringBuffer();
		buf.append(this.serial).append(",");
		buf.append(filter).append(",");
		// The key is sent only when exactly 16 chars, and is masked as "***" in pack form.
		String s = key != null && key.length() == 16 ? (isPack ? "***" : key) : "*";
		buf.append(s).append(",");
		buf.append(this.count).append(",");
		buf.append(this.regionCode).append(",");
		buf.append(this.total).append(",");
		buf.append(this.page).append(",");
		buf.append(this.pageSize).append(",");
		buf.append(this.flags).append(",");
		buf.append(this.rounds).append(",").append(this.roundsIndex).append(",").append(this.mode).append(",");
		buf.append(this.time).append(",").append(this.speed).append(",").append(this.rule).append(",");
		buf.append(this.beginnerMode).append(",").append(this.bossPowers).append(",");

		// Pack form adds the checksum and the player slots. The plain form ends with 0, which
		// parse reads as the checksum.
		if (isPack) {
			buf.append(this.checksum).append(",");
			for (int i = 0; i < count && i < players.length; i++) {
				if (players[i] == null) {
					buf.append("*").append(",");
				} else {
					// ten fields per player
					ComboEntry e = players[i];
					buf.append(e.name.replace(',', '_')).append(",");
					buf.append(e.flagOne).append(",");
					buf.append(e.country).append(",");
					buf.append(e.extraStat).append(",");
					buf.append(e.score).append(",");
					buf.append(e.wins).append(",");
					buf.append(e.matches).append(",");
					buf.append(e.playedMatches).append(",");
					// Commas would split the field, since the comma is the separator.
					buf.append(e.platform.replace(',', '_')).append(",");
					buf.append(e.separator).append(",");
				}
			}
		} else {
			buf.append(0);
		}
		return buf.toString();
	}
	public void parse(String str) {
		// StringTokenizer skips empty fields, so an empty value shifts every later field.
		StringTokenizer p = new StringTokenizer(str, ",");
		this.serial = readInt(p);
		filter = readToken(p);
		key = readToken(p);
		count = readInt(p);
		regionCode = readToken(p);
		total = readInt(p);
		page = readInt(p);
		pageSize = readInt(p);
		flags = readInt(p);
		rounds = readInt(p);
		roundsIndex = readInt(p);
		mode = readInt(p);
		time = readInt(p);
		speed = readInt(p);
		rule = readInt(p);
		beginnerMode = readInt(p);
		bossPowers = readInt(p);
		checksum = readInt(p);

		for (int i = 0; i < count && i < players.length; i++) {
			String s = readToken(p);
			// An empty slot is written as "*", so no further
			// fields are read for it.
			if (s.equals("*")) {
				players[i] = null;
			} else {
				// Existing entries are reused, so fields outside this format keep their old
				// values.
				if (players[i] == null) {
					players[i] = new ComboEntry();
				}
				ComboEntry e = players[i];
				e.name = s;
				e.flagOne = readInt(p);
				e.country = readToken(p);
				e.extraStat = readInt(p);
				e.score = readInt(p);
				
				e.wins = readInt(p);
				e.matches = readInt(p);
				e.playedMatches = readInt(p);
				e.platform = readToken(p);
				e.separator = readToken(p);
			}
		}
	}
	// the room's match settings, sent after flags: rounds (the value and its option index), mode,
	// time, speed, rule, beginner mode and boss powers (0 off, 1 on)
	public int rounds;
	public int roundsIndex;
	public int mode;
	public int time;
	public int speed;
	public int rule;
	public int beginnerMode;
	public int bossPowers;
	// MenuScreen sets it next to time when it creates a room; nothing else reads it
	public int timeLimit;
}
