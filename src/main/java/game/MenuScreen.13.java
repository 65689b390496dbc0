package game;

import app.data.CompressedBlock;
import app.data.Choice;
import game.data.Label;
import app.data.PlayerState;
import fight.util.GameBase;
import fight.util.GameClient;
import java.util.Vector;

public class MenuScreen extends Painter {

	public static MatchView activeMenu;

	static int fallbackSelection, selectedIndex2;
	static int cooldown;
	static boolean bossMode;
	public static long startTimeMillis;
	static float bonusPoints;
	private static int hotspotCount, countdown;
	private static boolean awaitingResult;

	public static int menuCursor;
	static MatchView largeMenuButton = new MatchView( null, 120, 90, 80, 145, 20, 0.32f, 3 );
	static MatchView mainMenu = new MatchView( null, 25, 50, 270, 150, 25, 0.50f, 3 );
	static MatchView backMenu = new MatchView( null, 25, 25, 135, 200, 20, 0.30f, 2 );
	static MatchView controllerSetupMenu = new MatchView( localizeTitle( "CONTROLLER SETUP" ), 25, 25, 180, 200, 20, 0.27f, 2 );
	static MatchView controllerMenu = new MatchView( localizeTitle( "CONTROLLER" ), 25, 180, 270, 60, 20, 0.27f, 2 );
	static MatchView tutorialsMenu = new MatchView( localizeTitle( "TUTORIALS" ), 25, 25, 200, 200, 25, 0.32f, 2 );
	static MatchView creditsMenu = new MatchView( localizeTitle( "CREDITS" ), 0, 0, 320, 240, 25, 0.32f, 2 );
	static MatchView bannerPanel = new MatchView( null, 25, 60, 200, 150, 24, 0.32f, 2 );
	static MatchView playerStatsMenu = new MatchView( localizeTitle( "PLAYER STATS" ), 25, 25, 190, 200, 25, 0.32f, 2 );
	static MatchView extraContentMenu = new MatchView( localizeTitle( "EXTRA CONTENT" ), 25, 25, 190, 200, 25, 0.32f, 2 );
	static MatchView mainMenu2 = new MatchView( localizeTitle( "MENU" ), 25, 25, 160, 200, 24, 0.30f, 2 );

	public static int screenState = 0, nextScreen = -1, actionId = -1;
	public static int[] playerChoices = new int[ 2 ];
	public static int lastIndex = -1;


	public static String userName = "", authToken = "";

	public static boolean hasEmail = false;

	public static Vector comboList;

	private static Slot[] hotspots;

	public static int activePlayer;
	public static int opponentIndex;

	static final Label[] nameLabels;
	private static Choice backButton3, playbackSpeedItem;
	protected static Choice backButton, optionButtonB;
	static final int[] menuOrderMap, menuIndexMap;
	static Choice[] controlMenuItems, arcadeItems;
	private static int[][] keyBindingTable;
	static String[] dialogOptions;

	public static void setUserName( String n ) {
		userName = n;
		// An empty name shows a placeholder instead of a blank label.
		nameLabels[0].alias = ( n.length() == 0 ? translate( "<Not Set>" ) : n );
	}

	static void rollRewardItems() {
		// Reward tier is points / 200, capped at the last tier. For example, 950 points gives tier
		// 4, or tier 2 if only three tiers exist.
		int t = Math.min( effectRewards.length - 1, match.state.points / 200 );

		bannerPanel.setItems( 21, arcadeItems, arcadeItems.length );
		bannerPanel.selection = 0;

		int c;

		// c is how many items get stat rewards; the rest get effects. Usually there are two effect
		// slots, and one time in three there is only one.
		if ( randomBetween( 0, 2 ) == 2 ) {
			c = arcadeItems.length - 1;
		} else {
			c = arcadeItems.length - 2;
		}

		int pp;
		// Finds the first player state on the opponent's slot whose extra effect is not 107 or
		// 108. If none matches, pp ends as -1.
		for ( pp = 0; pp < 5; pp++ ) {
			final PlayerState ps = match.playerStates[ pp ];
			if ( ps != null && ps.slot == match.matchSlots[ opponentIndex ] && ps.params[ 5 ] != 108 && ps.params[ 5 ] != 107 ) {
				break;
			}
		}
		if ( pp == 5 ) {
			pp = -1;
		}

		int eff = 0;

		// A forced effect always leaves two effect slots, and it goes into the last one.
		if ( match.state.points > 1200 && pp >= 0 ) {
			eff = 115;
			c = arcadeItems.length - 2;
		} else if ( match.state.mode == 2 ) {
			eff = 113;
			c = arcadeItems.length - 2;
		} else if ( match.state.points > 800 && match.state.points % 100 == 1 ) {

			eff = specialEffects[ randomInRange( 0, specialEffects.length - 1 ) ];

			// if current extra slot has the same effect, don't allow another one
			for ( int i = 0; i < specialEffects.length; i++ ) {
				if ( specialEffects[ i ] == match.state.params[ 5 ] ) {
					eff = 0;
				}
			}

			c = arcadeItems.length - 2;
		}

		// Counts stat entries up to the first one whose value is 0, so each tier's row must end
		// with such an entry.
		int n = 0;
		for ( ; statRewards[ t ][ n ][ 1 ] != 0; n++ ) {
			;
		}
		int usedTypes = 0, randpw = 0;

		// Keeps drawing until c stat rewards are filled, each a different entry and a different
		// stat type. The entries must hold at least c distinct types, or this loop never ends.
		for ( int k = 0; k < c; ) {
			final int rk = randomBetween( 0, n - 1 );

			// check if the entry has already been used
			if ( ( ( 1 << rk ) & randpw ) != 0 ) {
				continue;
			}

			// check if the selected type has already been selected
			if ( ( ( 1 << statRewards[ t ][ rk ][ 0 ] ) & usedTypes ) != 0 ) {
				continue;
			}

			randpw |= 1 << rk;
			usedTypes |= 1 << statRewards[ t ][ rk ][ 0 ];

			keyBindingTable[ k ][ 0 ] = statRewards[ t ][ rk ][ 0 ];
			keyBindingTable[ k ][ 1 ] = statRewards[ t ][ rk ][ 1 ];

			k++;
		}

		n = 0;
		// Effect entries end at the first entry whose code is 0.
		for ( ; effectRewards[ t ][ n ][ 0 ] != 0; n++ ) {
			;
		}

		int maxXe = n;

		randpw = 0;
		for ( int i = c; i < arcadeItems.length; i++ ) {
			if ( eff != 0 && i == arcadeItems.length - 1 ) {
				keyBindingTable[ i ][ 0 ] = eff;
				keyBindingTable[ i ][ 1 ] = 0;
			} else {
				int rk;
				int part, wx;

				do {
					rk = randomBetween( 0, maxXe - 1 );
					part = effectRewards[ t ][ rk ][ 0 ];
					// Effects 101 to 103 share bit 1, so at most one of them is offered. Any other
					// effect gets its own bit, so 105 uses 1 << 5 = 32.
					wx = 1 << ( ( part < 101 || part > 103 ) ? ( part - 100 ) : 1 );
				} while ( part == match.state.params[ 5 ] || ( randpw & wx ) != 0 );

				randpw |= wx;

				keyBindingTable[ i ][ 0 ] = effectRewards[ t ][ rk ][ 0 ];
				keyBindingTable[ i ][ 1 ] = effectRewards[ t ][ rk ][ 1 ];
			}
		}

		for ( int i = 0; i < arcadeItems.length; i++ ) {
			final Choice t2 = arcadeItems[ i ];
			// Codes of 100 and above are effects, indexed by code - 100. Lower codes are stat
			// types.
			if ( keyBindingTable[ i ][ 0 ] >= 100 ) {
				final int j = keyBindingTable[ i ][ 0 ] - 100;
				t2.value.alias = effectNames[ j ].alias;

				// Reads the bonus of the player state found by the search above.
				if ( j == 15 ) {
					// append the value of the matching player
					t2.value.alias += " &7[" + match.playerStates[ pp ].bonus + "]";
				}

				// The forced effect gets padding 6, so it stands out from the other effects.
				t2.padding = keyBindingTable[ i ][ 0 ] == eff ? 6 : 3;
				t2.description = effectDescriptions[ j ].alias;
			} else {
				t2.value.alias = statNames[ keyBindingTable[ i ][ 0 ] ].alias + " +" + keyBindingTable[ i ][ 1 ];
				t2.padding = 0;
				t2.description = statDescriptions[ keyBindingTable[ i ][ 0 ] ].alias;
			}
			t2.caption = "";
		}
	}

	static void connectOnline( final int mode ) {
		if ( canGoOnline() ) {
			GameClient.roomMode = mode;
			if ( mode == 1 ) {
				GameClient.connect( userName, authToken, false );
			} else {
				GameClient.connect( userName, authToken, false );
			}
		}
	}

	public static int valueAtOrigin( int msg ) {
		return valueAt( 0.0F, 0.0F, msg );
	}

	static void pickOpponentSlot() {
		// check slot unlock state
		final int us = countBits( match.unlockMask );
		int r = randomBetween( 0, 9 );

		if ( us < 9 ) {
			// Picks a random slot that is not unlocked, has an order entry and is not 8. Slot 8 is
			// used only once nine slots are unlocked.
			while ( ( ( match.unlockMask & 1 << r ) != 0 ) || slotOrder[ r ] < 0 || r == 8 ) {
				r = randomBetween( 0, 9 );
			}
		} else {
			r = 8;
		}

		match.matchSlots[ opponentIndex ] = r;
	}

	static void showNotEnoughMedals( final int mx ) {
		mainMenu.layoutReady = mx;

		if ( hasStore() ) {
			dialogOptions[ 0 ] = "&4" + translate( "Get More Medals!" );
			dialogOptions[ 1 ] = translate( "Cancel" );
			showDialog( translate( "Not Enough Medals!" ), dialogOptions, 2, 1600, 0, 20 );
		} else if ( testMode ) {
			match.coins += 1000;
			if ( bonusPoints > 0 ) {
				bonusPoints += 1000;
			}
			showMessage( translate( "Not Enough Medals!" ), 20, 0 );
		} else {
			showMessage( translate( "Not Enough Medals!" ), 20, 0 );
		}
	}

	public static boolean hasActiveMenu() {
		return activeMenu != null;
	}

	static void confirmPlayer( final int playerIndex ) {
		playerChoices[ playerIndex ] = 2;
		cooldown = -1;

		BattleEngine.fighters[ playerIndex ].current = BattleEngine.fighters[ playerIndex ].base;
		BattleEngine.fighters[ playerIndex ].displayed = BattleEngine.fighters[ playerIndex ].base;

		// remove the player panels
		Sprite.remove( playerIndex* 2 + 40 );
		Sprite.remove( playerIndex* 2 + 41 );
		Sprite.remove( playerIndex + 44 );

		fireEvent( 24 );

		// Screen 1041 skips waiting for the other player and copies this player's setup into the
		// match state.
		if ( match.screenCode == 1041 ) {
			match.state.slot = match.matchSlots[ activePlayer ];
			match.state.energy = 100;
			match.state.handicap = db( activePlayer ).handicap;
			match.state.team = db( activePlayer ).team;
			match.state.attributes[ 7 ] = match.slotFlags[ activePlayer ];

			match.state.attributes[ 6 ] = db( activePlayer ).palette;

			// copy the selected palette
			if ( match.state.attributes[ 6 ] > 0 ) {
				// Palette p copies its first six attributes from combo row p - 1. Palette 0 keeps
				// the current attributes.
				System.arraycopy( match.comboTable[ match.state.slot ][ match.state.attributes[ 6 ] - 1 ], 0, match.state.attributes, 0, 6 );
			}

			changeState( 23 );
			return;
		}

		if ( playerChoices[ 0 ] == 2 && playerChoices[ 1 ] == 2 ) /* both players have made their selection */
		{
			// Leads to stage select for screens 16400 and 10 and for the online host. Otherwise
			// the stage is chosen here, randomly when offline.
			if ( match.screenCode == 16400 || match.screenCode == 10 || GameClient.sessionType >= 1 && GameClient.room.role == 0 ) {
				playerChoices[ 0 ] = 4;
				playerChoices[ 1 ] = 4;
				cooldown = GameClient.sessionType >= 1 ? 10000 : -1;

				// set stage select title
				Sprite.sprites[ 34 ].lines[ 0 ] = translate( "STAGE SELECT" );
				placeTitle( Sprite.sprites[ 34 ].titleId, GameEngine.layoutMode );

				Sprite.remove( 30 );
				Sprite.remove( 31 );
				Sprite.remove( 32 );
				Sprite.remove( 33 );

				if ( GameClient.sessionType >= 1 ) {
					for ( int i = 40; i < 46; i++ ) {
						Sprite.remove( i );
					}
					match.selectedStage = 0;
				}

				// change the background
				Sprite.loadBackground( "bgsel", 0 );

				Sprite.create( 31, 0, 0, 256, 96, 200, 100, 3, 0 );

				Sprite.setScript( 31, "X160 Y0 O-120 Ss8 SetFont(clrfnt) (O+10 Q)20 :L1 Q If state(1) >>L1 (O-10 Q)30 ..." );

				enterStageSelect( 0 );
			} else {
				if ( GameClient.sessionType == 0 ) {
					match.selectedStage = randomInRange( 0, stageList.count - 1 );
				}

				playerChoices[ 0 ] = 3;
				playerChoices[ 1 ] = 3;

				BattleEngine.resetFighters();

				changeState( match.screenCode == 24576 ? 8 : 3 );
			}

			if ( match.screenCode == 17 && Lobby.autoStart != 0 && userName.length() > 0 && GameClient.room.playerCount >= 2 ) {
				GameClient.room.status = 1;
				GameClient.sendStatus();
			}
		} else {
			if ( match.screenCode == 16400 ) {
				final Sprite s = Sprite.setScript( 45, (String) null );
				s.offset = -1;
				s.scale = 0.45f;
			} else if ( GameClient.sessionType >= 1 && GameClient.room.role != 0 ) {
				GameClient.send( 2, "P", BattleEngine.fighters[ playerIndex ].team );
			}
		}
	}

	public static void assignKey( int key ) {
		final int[] alg = GameEngine.keyMaps[ GameEngine.mapIndex[ GameEngine.activeMap ] ];
		boolean allowed = true;

		// 27 blanks the binding and 0 keeps it. Any other key that is already bound is swapped
		// with the edited action, unless that action's item has a negative range, in which case it
		// is rejected.
		if ( key != 27 && key != 0 ) {
			final int nc = menuOrderMap[ lastIndex ];
			for ( int i = 1; i < alg.length; i++ ) {
				if ( alg[ i ] == key ) {
					if ( controlMenuItems[ menuIndexMap[ i ] ].range < 0 ) {
						allowed = false;
					} else {
						// give the other action the code being replaced
						alg[ i ] = alg[ nc ];
						controlMenuItems[ menuIndexMap[ i ] ].labels[ 0 ].alias = Renderer.keyName( alg[ i ] );
					}
					break;
				}
			}

			if ( !allowed ) {
				fireEvent( 55 );
				return;
			}

			alg[ nc ] = key;
		} else if ( key == 27 ) {
			// set blank
			alg[ menuOrderMap[ lastIndex ] ] = 0;
			key = 0;
		} else {
			// keep the current code
			key = alg[ menuOrderMap[ lastIndex ] ];
		}

		controlMenuItems[ lastIndex ].labels[ 0 ].alias = Renderer.keyName( key );
		// Ends the edit, so lastIndex must be set again before the next call.
		lastIndex = -1;
	}

	public static boolean isScreen( final int state ) {
		return screenState == state;
	}

	public static void adjustPlaybackSpeed( final int ff ) {
		// Clamped to 0..range-1, so with range 4 and 3 selected, +1 stays at 3.
		playbackSpeedItem.selected = Math.max( 0, Math.min( playbackSpeedItem.selected + ff, playbackSpeedItem.range - 1 ) );

		GameEngine.playbackSpeed = playbackSpeedItem.selected;
	}

	public static void updateMenu() {
		// A failing menu update is printed and does not stop the countdown below.
		try {
			activeMenu.update();
		} catch ( final Exception e ) {
			e.printStackTrace();
		}

		// The countdown does not tick on screen 0. While a result is still awaited, it restarts at
		// 4 instead of expiring.
		if ( countdown > 0 && screenState != 0 ) {
			if ( --countdown == 0 ) {
				if ( awaitingResult ) {
					countdown = 4;// try again
				} else {
					onCountdownExpired();
				}
			}
		}
	}

	static void updateFreeMedalsTimer() {
		// Whole minutes elapsed, so 7.5 minutes shows "3 Minute(s) Left". The item is enabled
		// (range 0) only at 10 minutes or more.
		long minsLeft = ( currentTime() - startTimeMillis ) / 60000;

		if ( !timerRunning() ) {
			minsLeft = 0;
		}

		backButton3.caption = minsLeft >= 10 ? translate( "Win 150 Medals Free!" ) : String.format( translate( "%d Minute(s) Left" ), 10 - minsLeft );
		backButton3.range = minsLeft >= 10 ? 0 : -1;
	}

	public static void resetMenu() {
		screenState = 0;
		nextScreen = testMode ? 1 : 17;
		largeMenuButton.selection = 0;
		fallbackSelection = 0;

		comboList.clear();

		resetScreens();

		reloadScreen();
	}

	public static void setupFromStart() {
		match.screenCode = 17;
		activePlayer = match.startPlayer;
		// The opponent is the other of players 0 and 1.
		opponentIndex = activePlayer ^ 1;
		// With no custom timer, the player starts at -1 and gets 15 s. Otherwise the timer becomes
		// the handicap and the player gets 30 s.
		if ( match.customTimer < 0 ) {
			playerChoices[ activePlayer ] = -1;
			cooldown = 15 * 1000;
		} else {
			db( activePlayer ).handicap = match.customTimer;
			playerChoices[ activePlayer ] = 0;
			cooldown = 30 * 1000;
		}
		match.matchSlots[ activePlayer ] = match.slotA;
		match.slotFlags[ activePlayer ] = match.slotB;
		db( activePlayer ).palette = match.fighterA;
		db( activePlayer ).paletteAlt = match.fighterB;

		bossMode = match.bossFlag != 0;
		BattleEngine.controllingPlayer = activePlayer;
		playerChoices[ activePlayer ^ 1 ] = 0;
	}

	public static void startNextMatch() {
		// play the next stored block of type 'C' that fits this version, otherwise set up a random match
		final int s = comboList.size();
		final int clientVer = GameBase.versionKey( GameClient.clientVersion );

		// Visits each stored block at most once, starting from the saved cursor. The cursor moves
		// past a played block, so the next call resumes after it. An empty list goes straight to a
		// random match.
		for ( int i = s; i > 0; --i ) {
			final CompressedBlock block = (CompressedBlock) comboList.get( selectedIndex2 );

			if ( block.isSameBucket( clientVer ) && block.tag == 'C' ) {
				playBlock( ( 1 ), (CompressedBlock) null );

				selectedIndex2 = ( selectedIndex2 + 1 ) % s;

				match.screenCode = 1024 + 3328;
				return;
			}
			selectedIndex2 = ( selectedIndex2 + 1 ) % s;
		}

		match.matchSlots[ 0 ] = randomInRange( 0, 9 );
		match.matchSlots[ 1 ] = randomInRange( 0, 9 );
		match.slotFlags[ 0 ] = randomInRange( 0, 1 );
		// If both players share a slot, their flags are forced to differ.
		match.slotFlags[ 1 ] = match.matchSlots[ 0 ] == match.matchSlots[ 1 ] ? 1 - match.slotFlags[ 0 ] : randomInRange( 0, 1 );
		db( 0 ).team = randomInRange( 0, 3 );
		db( 1 ).team = randomInRange( 0, 3 );

		match.screenCode = 256;
		opponentIndex = -1;

		changeState( 3 );
	}

	public static void drawHotspots() {
		for ( int i = 0; i < hotspotCount; i++ ) {
			final Slot t = hotspots[ i ];
			if ( screenState == t.screen ) {
				Renderer.draw( t.source, t.target, null, null, 0 );
				if ( t.mode == 1 ) {
					Renderer.draw( t.source, t.target, null, null, 0x1700 );
				}
			}
		}
	}

	public static void likeProfile() {
		fireEvent( 25 );
		// The guard keeps an id from being added or sent twice. The list stores ids each followed
		// by "|".
		if ( !match.favoriteList.contains( GameClient.profile.id ) ) {
			match.favoriteList += GameClient.profile.id + "|";
			saveData();
			GameClient.profile.liked = 1;
			sendCommand( "LIKE|" + GameClient.profile.id );
		}
	}

	public static void markListedEntries() {
		for ( int i = 0; i < backMenu.itemCount; i++ ) {
			final String un = backMenu.getItem( i ).value.name;
			// Names are wrapped in colons, so only whole member names match.
			if ( ( GameClient.room.members ).contains( ":" + un + ":" ) ) {
				markEntry( un );
			}
		}
	}

	private static boolean checkFighterTag( final int action ) {
		// these actions need a valid FighterTag
		if ( action == 11 || action == 35 || action == 37 || action == 20 && mainMenu2.layoutReady == 15 || action == 31 ) {
			// The room settings are copied even when the check below fails.
			GameClient.room.settingA = backButton.selected;
			GameClient.room.settingB = optionButtonB.selected;
			// Needs an email, a name of at least 4 characters and a 16-character token. Otherwise
			// this goes to screen 3010, with a prompt first unless prompts are skipped.
			if ( !hasEmail || userName.length() < 4 || authToken.length() != 16 ) {
				if ( !GameEngine.skipPrompt ) {
					showPrompt( translate( "You need to create a FighterTag to play online and save your progress.\rYou also need it to access your unlocked content from different devices.\rDo you wish to create one?" ),
							3010, 0, 30 );
					return false;
				}
				openScreen( 3010 );
				return false;
			}
		}
		return true;
	}

	private static BattleEngine.Fighter db( final int index ) {
		return fighters[ index ];
	}

}
