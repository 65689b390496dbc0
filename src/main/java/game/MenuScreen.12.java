package game;

import app.data.Choice;
import app.data.Label;
import app.data.Packet;
import app.data.PlayerState;
import app.data.Product;
import fight.util.GameBase;
import fight.util.GameClient;
import fight.util.MatchSetup;
import fight.util.RoomEntry;
import java.util.StringTokenizer;
import java.util.Vector;

public class MenuScreen extends ScriptLoader 
{
	public static MatchSetup fontData;
  static int cooldown;
	
	static String infoText;

	private static int hotspotCount, countdown;

	private static boolean awaitingResult, dataReady;

	private static int lineCount, lineX, lineY;
	
	public static int screenState = 0; // current menu state
	public static int actionId = -1; // holds ID of the selected player's animation
	public static int[] playerChoices = new int[2]; // 0 for player left, 1 for player right, state of the left and right side selections
  public static int[] cursorY = {0,0};	
	public static int loginMode;
  public static int flagBonus;
  public static int ignoreIcon;
	
	public static String userName = ""; // FighterTag username
	public static String authToken = ""; // FighterTag token
  public static String email = ""; // account e-mail address
  public static boolean mergeSave = false; // when logging in to an existing account, this indicates whether we should merge the local data with the new data
  public static boolean hasEmail = false; // indicates whether we have registered an account or not
	
	
	static MatchView mainMenu = new MatchView (null, 25, 50,270,150, 25, 0.5f, 3);
	static MatchView backMenu = new MatchView (null, 25, 25, 135, 200, 20, 0.3f, 2);
	static MatchView controllerSetupMenu = new MatchView (makeText("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27f, 2);
	static MatchView playerStatsMenu = new MatchView (makeText("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32f, 2);
	static MatchView extraContentMenu = new MatchView (makeText("EXTRA CONTENT"), 25, 25, 190, 200, 25, 0.32f, 2);
	
	public static Vector gameModes;
	
	private static Slot[] hotspots;
	
	private static StringBuffer keysBuffer;
	
	public static int activePlayer;
	public static int[] bonusValues;
	private static Label[] presetItems;
	
	private static Choice[] fighterSlotButtons;	
	private static Choice blankButton;
	protected static Choice backButton,optionButtonB;
	private static Choice listButton;
	private static Choice flagButton;
	private static Choice classButton;
	
	static String[] filterTags,dialogOptions;
	public static String filterString;
	private static String pendingUpload;
	
	static Choice[] continueButtons;
	private static String[] infoLinesText;
	
	public static boolean coinsAwarded;



	
	/**
	 * Rebuilds the room list from fontData, parsing a fresh "RM" string first when a packet is
	 * given. Slots are reused, and a selection outside the new count falls back to the first
	 * entry.
	 */
	private static void loadRooms (Packet _pack)
	{
		if (fontData == null)
			fontData = new MatchSetup();
		if (_pack != null)
			fontData.parse(_pack.getString("RM", ""));
		backMenu.itemCount = 0;

		for (int i = 0; i < fontData.count; i++)
		{
			RoomEntry ch = fontData.entries[i];
			Choice eb = fighterSlotButtons[i];
			if (eb == null)
				eb = fighterSlotButtons[i] = new Choice (makeText("__ROOMER__"+i), choiceType, 0, 0);
			// A null entry shows as "<n>. <EMPTY>" with no flags or caption, but it still takes up
			// a slot so the numbering stays continuous.
			if (ch == null)
			{
				eb.value.alias = (1+i)+". "+localize(("<EMPTY>"));
				eb.padding = 1;
				eb.width = 0;
				eb.caption = null;
			}
			else
			{
				eb.value.alias = (1+i)+". "+ch.name;
				// Kind 2 is shown with the same padding as kind 0.
				eb.padding = (ch.kind == 2 ? 0 : ch.kind);
				String flag = ":"+ch.name+":";
				// Width packs three team markers into one int: gold in the low byte, silver
				// shifted 8 bits and blue shifted 16. Each is set only when ":name:" appears in
				// that team list.
				eb.width = GameClient.localPlayer.goldTeams.contains(flag) ? bonusValues[1] : 0;
				eb.width |= GameClient.localPlayer.silverTeams.contains(flag) ? flagBonus << 8 : 0;
				eb.width |= GameClient.localPlayer.blueTeams.contains(flag) ? ignoreIcon<< 16 : 0;
				eb.caption = ch.caption;
			}
			eb.height = GameClient.frameInputs[i];
			// Item ids start at 20, so slot 0 is 20 and slot 3 is 23.
			eb.selected = i+20;
		}
		backMenu.setItems (11, fighterSlotButtons, fontData.count);
		if (backMenu.selectedIndex < 0 || backMenu.selectedIndex >= fontData.count)
			backMenu.selectedIndex = 0;
	}
	
	/**
	 * Applies the server lines. With init true it builds the extra-content list, news and hotspots
	 * and resets them first. With init false it only handles 'P' info lines.
	 */
	private static void loadConfig (boolean init)
	{
		if (GameClient.versionChanged)
		{
			// Pushes only when the stored credentials have the expected shape: a name of at least
			// 4 characters and a 16-character token. The flag is cleared either way, so this runs
			// once per change.
			if (hasEmail && userName.length()>=4 && authToken.length()==16)
				GameClient.startConnect (userName, authToken, "PUSH|0");
			GameClient.versionChanged = false;
		}
			
		if (init)
		{
			pendingUpload = "";
			hotspotCount = 0;
			infoText = null;
		}
		int nextChoice = 0;
		
		int line = 0;
		while (line < GameClient.serverLineCount)
		{
			try
			{
				// Each line is split on ';'. Field 0 is checked as an option and field 1 is the
				// filter character. Lines with 3 fields or fewer are ignored.
				int count = MenuScreen.splitOnChar(dialogOptions, dialogOptions.length, GameClient.serverLines[line], ';');
				if (count > 3 && GameEngine.hasOption (dialogOptions[0]))
				{
					char filter = dialogOptions[1].charAt(0);
					if (init && (filter == 'V' || filter == 'S' || filter == 'L'))
					{
						filterTags[nextChoice] = dialogOptions[3];
						String caption = null;
						if (filterString.contains(dialogOptions[3]))
							caption = localize(("New"));
						// Ids count down from -700, one per entry: -700, -701, and so on.
						continueButtons[nextChoice] = new Choice(makeText(dialogOptions[2]), choiceType, 0,-700-nextChoice);
						continueButtons[nextChoice].caption = caption;
						// Without a description the button is dropped, but nextChoice still
						// advances, so that slot stays null.
						if (count > 4)
							continueButtons[nextChoice].description = dialogOptions[4];
						else
							continueButtons[nextChoice] = null;
						nextChoice++;
						
						// An 'S' entry whose tag is not yet in filterString becomes the pending
						// upload. The last such line wins.
						if (dialogOptions[1].equals("S") && !filterString.contains(dialogOptions[3]))
							pendingUpload = dialogOptions[3];
					}
					else if (!init && filter == 'P' && count > 7)
					{
						lineCount = Integer.parseInt(dialogOptions[4]);
						lineX = Integer.parseInt(dialogOptions[5]);
						lineY = Integer.parseInt(dialogOptions[6]);
						int k = 0;
						while (k < lineCount)
						{
							infoLinesText[k] = "&"+(k+1)+localize(dialogOptions[(k+7)]);
							k++;
						}
						// The server sends "\r" as two literal characters. They are turned into
						// real carriage returns before splitting into title (fd[0]) and body
						// (fd[1]).
						String html = dialogOptions[3].replace("\\r", "\r");

						String[] fd = new String[8];
						MenuScreen.splitOnChar(fd,8,html, '\r');
						for (int j = 0; j < Product.count; j++)
						{
							final Product pr = Product.products[j];
							// "$id" becomes the product title and "#id" becomes its price, for
							// every known product.
							fd[1] = fd[1].replace("$"+pr.id, localize(pr.title));
							fd[1] = fd[1].replace("#"+pr.id, localize(pr.price));
						}
						fd[0] = MenuScreen.localize(fd[0]);
						infoText = fd[0] + "\r\r" + fd[1];
						// show the info only once, then remember it as seen
						if (!filterString.contains(dialogOptions[2]))
						{
							MenuScreen.drawInfoLines(infoText, infoLinesText, lineCount, lineX, lineY, 30);
							filterString = filterString + "|" + dialogOptions[2];
						}
					}
					else if (init && filter == 'N' && count > 3)
					{
						MatchState.news = MenuScreen.makeText(dialogOptions[3]);
						// The fields from index 2 onward are read as pairs of language code and
						// text. The pair that matches the current language overrides the news
						// text.
						for (int i = 2; i < count; i += 2)
							if (dialogOptions[i].equals(GameEngine.languageCode))
								MatchState.news.alias = dialogOptions[i+1];
					}
					else if (init && (filter == 'B' || filter =='C') && count > 8)
					{
						// Hotspots beyond the array size are silently dropped.
						if (hotspotCount < hotspots.length)
						{
							Slot slot = new Slot();
							// The downloaded file name is used with ".png" removed.
							slot.image = Renderer.loadImage(GameClient.cacheDownload(dialogOptions[2]).replace(".png", ""), true, 0);
							slot.name = dialogOptions[3];
							slot.value = Integer.parseInt(dialogOptions[4]);
							slot.bounds[0] = Float.parseFloat(dialogOptions[5]);
							slot.bounds[1] = Float.parseFloat(dialogOptions[6]);
							slot.bounds[2] = Float.parseFloat(dialogOptions[7]);
							slot.bounds[3] = Float.parseFloat(dialogOptions[8]);
							hotspots[hotspotCount++] = slot;
						}
					}
				}
			}
			catch (Exception exception)
			{
				// A malformed line is only logged. Parsing continues with the next line.
				exception.printStackTrace();
			}
			line++;
		}
		if (nextChoice > 0)
		{
			// The blank button is appended after the last entry, so continueButtons needs room for
			// nextChoice+1 items.
			continueButtons[nextChoice] = blankButton;
			extraContentMenu.setItems (30, continueButtons, nextChoice+1);
		}
		return;
	}
	
	
	// set up the option menu values
	public static void readInt()
	{
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 3; j++)
				MatchState.costs[i][j][j] = 100;

		// update the content scale bar according to the screen
		int cq = ((int) (108.0f*GameEngine.screenHeight*100.0f/(240.0f*GameEngine.dpiY)));
		int contentScale = 100;
		GameEngine.scaleX = 1;
		// Above 125 the scale shrinks proportionally: 12500/135 = 92, which is then rounded down
		// to a multiple of 5, giving 90.
		if (cq > 125)
			contentScale = 12500/cq;
		int i = contentScale/5;
		contentScale = i*5;
		String sq = String.valueOf(contentScale);
	  for (i = 0; i < presetItems.length; i++)
		{
			// The scale is applied only if that value is one of the preset names. Otherwise scaleX
			// stays 1.
			if (presetItems[i].name.equals(sq))
				GameEngine.scaleX = contentScale*0.01f;
		}
		handleMessage(GameClient.localPlayer);
		if (resetTimer)
			sessionState.timer = 0;
		
		// fill the resolution list from the game engine
		int p = 0;
		i = 0;
		while (i < countOf(GameEngine.resolutionNames))
		{
			String resolution = GameEngine.resolutionNames[i];
			// The first empty name ends the resolution list.
			if (resolution.length() == 0)
				break;
			optionLabels [p] = Label.intern (resolution);
			i++;
			p++;
		}
		
		// A trailing "f" on the fighter code sets this toggle. The "f" is removed before the code
		// is looked up in the list.
		flagButton.selected = (MatchState.fighterCode.endsWith ("f") ? 1 : 0);
		listButton.options = optionLabels;
		listButton.first = p;
		listButton.visibleCount = p;
		listButton.select (MatchState.fighterCode.endsWith ("f") ? MatchState.fighterCode.substring (0,MatchState.fighterCode.length()-1) : MatchState.fighterCode);
		classButton.selected = indexOfString (MatchState.stageCode, GameEngine.stageNames, 4);

		backButton.selected = GameClient.localPlayer.backIndex;
		optionButtonB.selected = GameClient.localPlayer.optionIndex;
		GameClient.localPlayer.properties.put ("ONLINE",String.valueOf(0));
	}
	
	private static void activateSlot (int i, int j)
	{
		Sprite.select(i*2+40);
		Sprite.select(44+i);
		playerChoices[i] = 1;
		// Each player gets a block of ten ids. For example, player 1 with position 2 gives 22.
		actionId = i*10+10+j;
		Sprite sprite = Sprite.setLabel (actionId, "X0 A"+MenuScreen.positions[j][0]+" Y"+MenuScreen.positions[j][1]+"SetAlpha(1) SetColor2(FFFFFFFF) SetBlend(2) (SetBlendFac(-0.025) Q)40"+
			" SetBlend(0) :L1 Q If state(1) >>L1 (A-6 Q)50 ...");
		sprite.drawMode = MenuScreen.buildLabel (i, fighterSlots[i].actionLabels);
		sprite.colorOverride = MatchState.colors[i];
		MenuScreen.playSound(25);
		cooldown = -1;
		return;
	}
	
	// refresh our list of remote rooms to join
	private static void loadRoomList (Packet pack)
	{
		int count = pack.getInt ("COUNT", 0, 6);
		backMenu.itemCount = 0;
		backMenu.selectedIndex = 0;
		// The id of the current room is remembered. fontData becomes non-null again only if a room
		// with the same id comes back.
		int id = fontData != null ? fontData.id : 0;
		fontData = null;
		for (int i = 0; i < count; i++)
		{
			MatchSetup mat;
			// Existing MatchSetup objects are reused. Extra ones are trimmed by setSize below.
			if (gameModes.size() > i)
				mat = (MatchSetup) gameModes.get(i);
			else
			{
				mat =  new MatchSetup();
				gameModes.add(mat);
			}
			mat.parse (pack.getString ("RM"+i, ""));
			Choice eb = fighterSlotButtons[i];
			if (eb == null)
				eb = fighterSlotButtons[i] = new Choice (makeText("ROOM_NAME_"+i), choiceType, 0, 120+i);
			eb.value.alias = mat.alias;
			eb.padding = 0;
			eb.width = 255;
			eb.hint = "flags/"+mat.country.toLowerCase();
			eb.caption = null;
			eb.height = 0;
			// Rooms with a tag longer than one character get padding 6.
			if (mat.tag.length() > 1)
				eb.padding = 6;
			// try and see if we have this as our selected room
			backMenu.itemCount++;
			if (mat.id == id)
			{
				backMenu.selectedIndex = i;
				fontData = mat;
			}
		}
		gameModes.setSize(count);
		backMenu.setItems (11, fighterSlotButtons, count);
	}

	/**
	 * Returns the first hotspot name containing the filter, or "" when none matches.
	 */
	public static String findDecal (String filter)
	{
		for (int i = 0; i < hotspotCount; i++)
		{
			Slot slot = hotspots[i];
			if (slot.name.contains(filter))
				return slot.name;
		}
		return "";
	}

	protected static void readByte()
	{
		if (canStart())
		{
			countdown = 60;
			awaitingResult = false;
		}
	}
	
	
	// when account data arrives, unpack it into the match state
	private static boolean loadAccount (Packet pack)
	{
		boolean changed = false;
		PlayerState playerStates = null;

		// The first account packet marks the account as registered and switches to menu 11.
		if (hasEmail == false)
		{
			hasEmail = true;
			GameClient.localPlayer.properties.put("REG",String.valueOf(1));
			email = pack.getString("EMAIL", email);
			changeMenu(11);
			changed = true;
		}
		if (loginMode != 0)
		{
			GameClient.localPlayer.properties.put("PRESET",String.valueOf(0));
			if (loginMode == 1)
			{
				startFade (500, true, true);
				playSound(14);
			}
			loginMode = 0;
			changed = true;
		}
		String tmp = pack.getString("NEWS",null);
		MatchState.news = (tmp != null ? makeText(tmp) : MatchState.news);
		tmp = pack.getString("BUY","");
		// Product ids are comma-separated. Unknown ids are skipped.
		if (tmp.length() > 1)
		{
			StringTokenizer t = new StringTokenizer(tmp, ",");
			for (;t.hasMoreTokens();)
			{
				final Product p = Product.findById(t.nextToken());
				if (p != null)
				{
					p.purchased = true;
					grantProduct (p, p.consumable);
					changed = true;
				}
			}
		}
		
		int coins = pack.getInt("COINS",-1, 6);
		// A COINS value of -1 means the packet holds no save data, so all fields below are left
		// untouched.
		if (coins != -1)
		{
			for (byte i = 0; i < 5; ++i)
			{
				tmp = pack.getString("J"+i, null);
				if (tmp != null)
				{
					// "*" restores whatever backup was set aside earlier in this loop, or null if
					// there is none. The backup is cleared afterwards.
					if (tmp.equals("*"))
					{
						MatchState.playerStates[i] = playerStates;
						playerStates = null;
					}
					else if (MatchState.playerStates[i] == null)
					{
						MatchState.playerStates[i] = new PlayerState();
						MatchState.playerStates[i].deserialize(tmp, false);
					}
					else
					{
						// optionally backup
						if (mergeSave)
						{
							// if the level is 0 we don't bother keeping a backup
							if (MatchState.playerStates[i].fighterLevel > 0)
							{
								playerStates = MatchState.playerStates[i];
								MatchState.playerStates[i] = new PlayerState();
							}
							MatchState.playerStates[i].deserialize(tmp, false);
						}
						else
							MatchState.playerStates[i].deserialize(tmp, false);
					}
				}
				// The first slot with lives of 0 or more becomes active, but only if no slot is
				// active yet.
				if (MatchState.activeState == null && MatchState.playerStates[i] != null && MatchState.playerStates[i].lives >= 0)
					MatchState.activeState = MatchState.playerStates[i];
			}
			tmp = pack.getString("ATIME", null);
			String tmp2 = pack.getString("JTIME", null);
			if (tmp != null)
				attemptTime = Long.parseLong(tmp);
			if (tmp2 != null)
				joinTime = Long.parseLong(tmp2);
			tmp = pack.getString("PLAYC",null);
			if (tmp != null)
				MenuScreen.parseIntCsv(tmp, MatchState.playCounts, 10);
			// When merging, server coins are added to the local coins. Otherwise they replace
			// them.
			if (mergeSave)
				MatchState.coins += (float) coins;
			else
				MatchState.coins = coins;
			MatchState.arcadeCredits = pack.getInt("ACADE", MatchState.arcadeCredits, 6);
			MatchState.endings = pack.getInt("ENDI", MatchState.endings, 6);
			MatchState.insertEndings = pack.getInt("IENDI", MatchState.insertEndings, 6);
			tmp = pack.getString("GTIME", null);
			if (tmp != null)
				MenuScreen.gameTime = (long) (Double.parseDouble(tmp)*60*60*60);
			tmp = pack.getString("CUSTCL", "");
			if (tmp.length() > 0)
				MenuScreen.loadCustomChars(tmp);
			tmp = pack.getString("UNF", null);
			if (tmp != null)
			{
				MenuScreen.parseIntCsv(tmp, unlockFlags, 10);
				MenuScreen.readShort();
			}
			if (screenState == 23)
				MenuScreen.setupFighterMenu();
			email = pack.getString("EMAIL",email);
			coinsAwarded = true;
			dataReady = true;
		}
		return changed;

	}
	
	
	static void readTokens()
	{
		if (hasEmail && userName.length()>=4 && authToken.length()==16)
		{
			// Account data is sent only while not connected. It goes out as the payload of the
			// connect request.
			if (GameClient.isConnected() == false)
			{
				keysBuffer.setLength (0);
				keysBuffer.append ("DATA|COINS;").append((int)MatchState.coins);
				for (int i = 0; i < 5; i++)
				{
					PlayerState plData = MatchState.playerStates[i];
					keysBuffer.append (";J").append(i).append(";");
					if (plData == null)
						keysBuffer.append("*");
					else
					{
						keysBuffer.append (plData.serialize(false, ""));
						// highExp is updated inside this loop, before HIGHEXP is appended, so the
						// value sent already includes these slots.
						if (plData.xp > MatchState.highExp)
							MatchState.highExp = (int) plData.xp;
					}
				}
				String s = GameClient.localPlayer.getString("CUSTCL","");
				if (s.length () > 0)
					keysBuffer.append (";CUSTCL;").append(s);
				keysBuffer.append (";JTIME;").append(joinTime)
					.append (";ATIME;").append(attemptTime)
					.append (";HIGHEXP;").append(MatchState.highExp)
					.append (";GTIME;").append (gameTime/216000.0)
					.append (";PLAYC;").append (MenuScreen.joinInts(MatchState.playCounts, 10))
					.append (";UNF;").append (MenuScreen.joinInts(unlockFlags,10))
					.append (";ACADE;").append(MatchState.arcadeCredits)
					.append (";ENDI;").append(MatchState.endings)
					.append (";IENDI;").append(MatchState.insertEndings);

				String buy = "";
				for (int i = 0; i < Product.count; i++)
				{
					Product p = Product.products[i];
					// Only enabled, non-consumable products are listed as owned.
					if (p.consumable || !p.enabled) continue;
					if (buy.length() > 0)
						buy = buy + "," + p.id;
					else
						buy = buy + p.id;
				}
				if (buy.length() > 0)
					keysBuffer.append (";BUY;").append(buy);
				GameClient.localPlayer.backIndex = backButton.selected;
				GameClient.roomMode = 0;
				GameClient.startConnect (userName, authToken, keysBuffer.toString());
			}
		}
		// offer an account for saving your data
		else if (MatchState.matchPoints > 0 && pendingMessage == null && dialogState == 0)
			showPrompt(localize("You need to create a FighterTag to play online and save your progress.\rYou also need it to access your unlocked content from different devices.\rDo you wish to create one?"), 3010, 0, 30);
	}
	
	public static boolean setFighterName (String name)
	{
		boolean result = false;
		
		// A name that is already taken reopens text entry. In that case the method returns false
		// and no stats are changed.
		if (GameBase.findFighter(name) != null)
			startTextEntry (applyPingTokens("Enter Your Fighter's Name:", fighterNames[MatchState.matchSlots[activePlayer]]), userName, 4, 15);
		else
		{
			MatchState.activeState.name = name;
			MatchState.activeState.fighterLevel = 1;
			MatchState.activeState.xp = 20;
			MatchState.activeState.strength = 20;
			MatchState.activeState.maxHealth = 100;
			MatchState.activeState.gold = 2;
			MatchState.activeState.snapshot();
			MatchState.levelText = String.format(localize("LEVEL %d"),MatchState.activeState.fighterLevel);
			refreshFighterSlot(activePlayer, false);
			cursorY[activePlayer] = 0;
			playerChoices[0] = 1;
			playerChoices[1] = 1;
			Sprite.sprites[34].lines[0] = localize("POWER SELECT");
			Sprite.sprites[34].offsets[1] = 0;
			buildFighterButton(activePlayer*2+40, false);
			buildFighterButton(activePlayer*2+41, false);
			updateUnlockButton(activePlayer, false);

			result = true;
		}
		return result;
	}

	public static String getComboText (int k)
	{
		// Bits are checked in a fixed priority, so only one text is shown. For example,
		// 0x8000|0x10000 gives "Nice Combo!". With none of these bits set, the result is "".
		return (k & 0x4000) != 0 ? localize(("Blockmaster here!")) : ((k&0x2000) != 0?
						localize(("What a Comeback!")) : (0x8000 & k) != 0 ? localize(("Nice Combo!")) : (0x80000 & k) != 0 ? localize(("Classy Finish!")) : (0x40000 & k) != 0 ? localize(("Pro Fight!")) :
						(0x20000 & k) != 0 ? localize(("A Hard Fight!")) : (0x10000 & k) != 0 ? localize(("A Quicky!")) : "");
	}
}
