/*
 * Holds a text entry with a normal form and two alternative forms, and builds a list of variants
 * for each alternative by matching it against a static table. getText and getTable both select by
 * the low two bits of mode and give the plain form when mode is below 4, or the table list
 * otherwise. For the plain cases getTable hands back one shared single-item list.
 */
package game;

import app.data.StringList;

class Label {

	private static StringList fontCache = new StringList(1);
	private static final String[][] suffixTable = {{"2624","23214","3614","361","","","",""},{"","","","3131","","","",""},{"","","","1313","","","",""},{"6246","","3146","316","","","",""},{"4264","","1364","134","","","",""},{"2626","","36236","23626","2623","3626","2626","-",""},{"2424","","14214","21424","2421","1424","2424","-",""},{"6248","","6247","6248","6249","3179","",""},{"426","41236","136","413","13","","",""},{"624","63214","314","631","31","","",""},{"626","633","336","623","-","","",""},{"424","411","114","421","-","","",""},{"26","236","23","36","3","","",""},{"24","214","21","14","1","","",""},{"62","632","63","32","-","","",""},{"46","46","-","","","","",""},{"64","64","-","","","","",""},{"222","222","-","","","","",""},{"22","22","-","","","","",""},{"28","28","-","","","","",""},{"=","=","-","","","","",""},};
	boolean hasDot;
	boolean hasDash;
	boolean hasSlash;
	boolean hasStar;
	boolean hasHash;
	boolean hasBang;
	String text;
	private String normalText;
	private String altText;
	private String altText2;
	private StringList tableA;
	private StringList tableB;
	int index;
	float scale;
	// a move that spends meter when it starts
	boolean usesMeter;

	public Label(String text, String normalText, String altText, String altText2, String fallbackText, int index) {
		this.text = text;
		this.normalText = normalText;
		this.altText = altText;
		this.altText2 = altText2;
		// tableA falls back to altText itself, while tableB falls back to fallbackText.
		this.tableA = this.buildTable(altText, altText);
		this.tableB = this.buildTable(altText2, fallbackText);
		this.index = index;
		this.scale = -1.0F;
	}

	/**
	 * base must not be empty: its last character is split off, and the rest must equal the first
	 * cell of a row. When a row matches and its cells after the first are two non-empty strings
	 * and then an empty one, the list holds those two strings, each followed by that character. A
	 * row whose second cell is empty never matches.
	 */
	private StringList buildTable(String base, String fallback) {
		int len = base.length();
		char suffix = base.charAt(len - 1);
		String stem = base.substring(0, len - 1);
		StringList result = new StringList();
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < suffixTable.length; i++) {
			String[] row = suffixTable[i];
			if (stem.equals(row[0]) && row[1].length() > 0) {
				// Count non-empty entries
				result.count = 0;
				// Counting stops at the first empty cell after the first column, so any cells
				// after it are ignored.
				while (row[result.count + 1].length() > 0) {
					result.count++;
				}
				result.items = new String[result.count];
				for (int j = 0; j < result.count; j++) {
					buf.setLength(0);
					buf.append(row[j + 1]).append(suffix);
					result.items[j] = buf.toString();
				}
				return result;
			}
		}
		
		// Fallback: the fallback text followed by "-"
		result.items = new String[2];
		result.items[0] = fallback;
		result.items[1] = "-";
		result.count = 2;
		return result;
	}

	public String getText(int mode) {
		switch (mode & 3) {
			case 0:
				return this.normalText;
			case 1:
				// Mode 5 gives the first variant in tableA, while mode 1 gives the raw altText.
				return mode < 4 ? this.altText : this.tableA.items[0];
			case 2:
				return mode < 4 ? this.altText2 : this.tableB.items[0];
			default:
				return "";
		}
	}

	public void setFlags(String flagString) {
		this.hasDot = flagString.contains("");
		this.hasDash = flagString.contains("");
		this.hasSlash = flagString.contains("");
		this.hasStar = flagString.contains("");
		this.hasHash = flagString.contains("");
		this.hasBang = flagString.contains("");
	}

	/**
	 * The plain cases write into the static fontCache and return it, so a list returned by an
	 * earlier call changes when getTable is called again.
	 */
	public StringList getTable(int mode) {
		switch (mode & 3) {
			case 0:
				fontCache.items[0] = this.normalText;
				return fontCache;
			case 1:
				if (mode < 4) {
					fontCache.items[0] = this.altText;
					return fontCache;
				}
				return this.tableA;
			case 2:
				if (mode < 4) {
					fontCache.items[0] = this.altText2;
					return fontCache;
				}
				return this.tableB;
			default:
				fontCache.items[0] = "";
				return fontCache;
		}
	}
}
