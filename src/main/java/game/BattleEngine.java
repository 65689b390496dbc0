/*
 * Runs a two-fighter match: set-up, the per-tick simulation, hit resolution and drawing. Each step
 * reads each side's input mask and lets control start moves from it. advance then applies timers
 * and physics, separate pushes the bodies apart, and checkHits resolves attacks through hit and
 * damage. The round clock decides when roundOver, endRound and finishMatch move on. Almost all
 * state is static and shared with the menus and BattleAi, so resetRound(true) must run before the
 * first step.
 */
package game;

import app.data.Label;
import fight.util.GameClient;

/**
 * The fight: two fighters on a stage, driven each frame by their 10-bit input masks (the
 * players' pads through GameEngine, the CPU through BattleAi, the network or a replay), rounds
 * on a timer until one side has won roundsToWin of them.
 *
 * Input mask: bit n-1 is button n; 1..4 the attack buttons A B C D, 5 left, 6 right, 7 up,
 * 8 down, 9 and 10 the two power buttons. World: x from 0 to 512, y up, feet on the ground
 * at y 10.
 */
public class BattleEngine extends TrainingHud {

    /** A fighter card of the fighter select: the fighter (or style) picked, shown and the team. */
    public static class Fighter {
        public int base;
        public int current;
        public int displayed;
        public int team;
    }

    public static Fighter[] fighters = { new Fighter(), new Fighter() };
    /** The side whose input GameEngine is passing on (handleKeyInput, buttonMasks). */
    public static int currentSide;
    /** The side of the local human player (the HUD's power buttons follow it). */
    public static int humanSide;
    /** The player who picked the fighters. */
    public static int controllingPlayer;

    // Tables the menus show for the journey and the colour edit (MatchView)
    public static int[][] bossTable = new int[0][];
    public static int[] bossColors = new int[0];
    public static Label[] skills = blankLabels(10);
    public static Label[] statLabels = blankLabels(4);
    public static String[] statNames = { "", "", "", "" };
    public static Label[] trainingStats = blankLabels(6);
    public static String[] defaultTaunts = { "", "", "", "", "", "", "", "", "", "" };
    public static int[][] fighterOffsets = new int[10][2];

    // moveId values: states, then the moves BattleAi names (16..27 normals, 28..32 power moves,
    // 33..41 special moves)
    static final int STAND = 0, WALK = 1, WALK_BACK = 2, JUMP = 3, CROUCH = 4, DASH = 5, BACKDASH = 6;
    /**
     * State 7 has no name here. setMove treats it like a dash, and advance returns it to STAND
     * after 16 steps.
     */
    static final int GUARD = 9, HURT = 10, THROWN = 13, LYING = 15, THROW = 52, LAUNCHED = 54, RISE = 56;

    /**
     * Walls clamp the body's x. GRAVITY is subtracted from velocityY on every step the body is
     * airborne.
     */
    static final float GROUND = 10, LEFT_WALL = 20, RIGHT_WALL = 492, GRAVITY = 0.5F;

    /**
     * Per move: startup, active and recovery frames, damage, hit stun, block stun, reach, height
     * (0 mid, 1 low, 2 overhead), knock-down (1), push back.
     */
    static final int[][] moves = new int[64][];

    static {
        // The rows are the A, B, C and D normals, with columns in the order described above.
        int[][] normals = {
            { 4, 3, 8, 4, 14, 10, 45, 0, 0, 2 }, { 7, 4, 14, 8, 18, 12, 55, 0, 0, 3 },
            { 6, 4, 12, 6, 16, 11, 58, 0, 0, 3 }, { 10, 5, 20, 11, 20, 14, 52, 0, 1, 4 }
        };
        // Each button gets three versions: 16..19 standing, 20..23 crouching (height 1, low) and
        // 24..27 jumping (height 2, overhead, with only 4 recovery frames). The clones keep these
        // edits off the standing rows.
        for (int button = 0; button < 4; button++) {
            moves[16 + button] = normals[button];
            moves[20 + button] = normals[button].clone();
            moves[20 + button][7] = 1;
            moves[24 + button] = normals[button].clone();
            moves[24 + button][7] = 2;
            moves[24 + button][2] = 4;
        }
        // Of the normals, only the crouching D knocks down.
        moves[23][8] = 1;
        for (int move = 28; move <= 32; move++) {
            // Power-move damage is 20 + (move - 28) / 2 * 8: 20 for moves 28 and 29, 28 for 30 and
            // 31, and 36 for 32.
            moves[move] = new int[] { 8, 10, 24, 20 + (move - 28) / 2 * 8, 30, 20, 75, 0, 1, 5 };
        }
        for (int move = 33; move <= 41; move++) {
            // A special move knocks down when move % 3 == 2, which is moves 35, 38 and 41.
            moves[move] = new int[] { 10, 6, 18, 12, 22, 14, 62, 0, move % 3 == 2 ? 1 : 0, 4 };
        }
        // The throw deals 12 damage, knocks down and has no stun of its own. control only allows
        // it within 45 of the foe.
        moves[THROW] = new int[] { 3, 2, 20, 12, 0, 0, 45, 0, 1, 0 };
        // State 7 has only 16 recovery frames.
        moves[7] = new int[] { 0, 0, 16, 0, 0, 0, 0, 0, 0, 0 };
    }

    /** Moves 33 and 34 throw a projectile with this name; the CPU player knows them by name. */
    static final String[] projectileNames = { "MagicHigh", "MagicLow" };

    /** Round flow: 0 before the fight, 1 fighting, 2 round over, 3 match over. */
    static int roundPhase = 3;
    /**
     * phaseTimer holds the steps left in the intro (phase 0) or in the round-over pause (phase 2);
     * the skip key sets it to 1.
     */
    static int phaseTimer;
    static int roundWinner;
    /**
     * Counts the steps of the current second of the round clock, 0..59.
     */
    static int secondTicks;
    /**
     * Carries the fraction of a step between frames when TrainingHud.speedScale is not a whole
     * number; for example, 0.5 runs a step every other frame.
     */
    static float speedCarry;
    /**
     * The smoothed midpoint of the fighters, kept within 160..352 so a 320-wide view stays on the
     * 512-wide stage.
     */
    static float cameraX = 256;
    /** Set when a lesson of the tutorial has run out of lessons (showResultBanner). */
    static boolean courseDone;
    /** Direction history per side for move inputs: numpad digits and the frame they came. */
    static int[][] directionLog = new int[2][8];
    /**
     * Holds the step of each directionLog entry at the same index; index 0 is the newest entry.
     */
    static long[][] directionTime = new long[2][8];
    /**
     * Counts steps, not drawn frames; all the input windows are measured in it.
     */
    static long tick;

    private static Label[] blankLabels(int count) {
        Label[] labels = new Label[count];
        for (int i = 0; i < count; i++) {
            labels[i] = Label.create("");
        }
        return labels;
    }

    // ---------------------------------------------------------------- match and round set-up

    /**
     * An online match or a replay starts (GameClient.startMatch); role is the local player's
     * side plus one, 0 for a spectator. The players pick their fighters first; the input
     * lockstep starts with the fight (MenuScreen.startMatch).
     */
    public static void start(int role) {
        // A spectator (role 0) is treated as side 0.
        humanSide = role > 0 ? role - 1 : 0;
        controllingPlayer = humanSide;
        resetRound(true);
        // the two players pick their fighters (the select screen's networked side)
        MenuScreen.enterScreen(2);
    }

    /** Gets the match ready to start (fighter select, restart). */
    public static void resetRound() {
        resetRound(true);
    }

    /**
     * Places both fighters and starts a round: with newMatch the round wins, the meters and the
     * fighters' data are set up again, otherwise only the round restarts.
     */
    public static void resetRound(boolean newMatch) {
        int mode = MatchState.mode;
        if (newMatch) {
            MatchState.roundWins[0] = 0;
            MatchState.roundWins[1] = 0;
            MatchState.winner = -1;
            // A roundsToWin of zero or less falls back to 2.
            if (MatchState.roundsToWin <= 0) {
                MatchState.roundsToWin = 2;
            }
            // For example, roundsToWin 2 gives one gem slot.
            MatchState.gemSlots = MatchState.roundsToWin - 1;
            courseDone = false;
            // Offline, the human side follows the menus' active player; online, start() has
            // already set it from the role.
            if (GameClient.matchState == 0) {
                humanSide = MenuScreen.activePlayer;
            }
            // MatchState.stage is 1-based, while Stage.current is 0-based and never negative.
            Stage.current = Math.max(0, MatchState.stage - 1);
            // the fighters the menus picked
            heroes[0].fighterId = MatchState.characters[0];
            heroes[1].fighterId = MatchState.characters[1];
            // Without a display the assets are not loaded, but the fighters are still set up
            // below.
            if (display != null) {
                TrainingHud.init();
                loadMatchAssets(heroes[0].fighterId, heroes[1].fighterId, false);
            }
        }
        // Every round places both fighters again. Only a new match runs setUpFighter, which needs
        // the fighterId set above.
        for (int side = 0; side < 2; side++) {
            Hero h = heroes[side];
            h.playerIndex = side;
            h.side = side;
            if (newMatch) {
                setUpFighter(h, mode);
            }
            placeFighter(h, side);
        }
        // Facing is set only after both fighters are placed, because each facing depends on the
        // other fighter's x.
        faceOpponent(heroes[0], heroes[1]);
        faceOpponent(heroes[1], heroes[0]);
        for (int side = 0; side < 2; side++) {
            // The CPU state is reset after facing is set, so it starts from the final positions.
            if (heroes[side].isAi) {
                BattleAi.resetState(heroes[side], heroes[side ^ 1]);
            }
        }
        // Every round restarts at 99 seconds. Modes without a timer also skip the intro and start
        // in phase 1.
        MatchState.timeLeft = 99;
        MatchState.timerVisible = hasTimer(mode);
        MatchState.running = !hasIntro(mode);
        roundPhase = hasIntro(mode) ? 0 : 1;
        // The READY intro lasts 90 steps.
        phaseTimer = 90;
        secondTicks = 0;
        if (roundPhase == 0) {
            showBanner(localize("READY"));
        }
        if (newMatch && mode == 512) {
            BattleAi.startStage(MenuScreen.arcadeStage, 0);
        }
        // The combo trainer (outside the combo mode it stays off, -1): a new combo to record resets
        // its goals (-1), a combo challenge and each new try start over (0); then ready to record,
        // which starts once no menu is open (GameEngine.updateTick)
        MenuScreen.setGameState(newMatch && !MenuScreen.allColorsUnlocked ? -1 : 0);
        MenuScreen.setGameState(1);
    }

    private static boolean hasTimer(int mode) {
        // Modes 32, 512 and 24576 have no round timer, and so no READY intro either.
        return mode != 32 && mode != 512 && mode != 24576;
    }

    private static boolean hasIntro(int mode) {
        return hasTimer(mode);
    }

    /** Who drives the fighter in this mode, its moves and its bars. */
    private static void setUpFighter(Hero h, int mode) {
        int side = h.playerIndex;
        // A side is the opponent when the menus name it. When they name none (a negative index),
        // any side other than the human side is the opponent.
        boolean opponent = side == MenuScreen.opponentIndex || MenuScreen.opponentIndex < 0 && side != humanSide;
        // Mode 256 makes both sides CPU; modes 17, 16400, 1041 and 32 make only the opponent CPU.
        h.isAi = mode == 256 || opponent && (mode == 17 || mode == 16400 || mode == 1041 || mode == 32);
        // controllerType 1 means BattleAi writes the mask in readInput. In mode 512 the opponent
        // gets this even though isAi is false.
        h.controllerType = h.isAi || mode == 512 && opponent ? 1 : 0;
        // controller is 1 only for a side a local person drives: not CPU-driven, and not the
        // remote side of an online match.
        h.controller = h.controllerType == 1 || GameClient.matchState > 0 && side != humanSide ? 0 : 1;
        h.controllable = true;
        h.meter = 0;
        h.hitCount = h.missCount = h.blockCount = h.bestCombo = 0;
        h.damageDealt = h.damageTaken = h.throwCount = 0;
        h.gems = 0;
        // The fighter's sprite map, which holds its frames and hit boxes, comes from the pool by
        // fighter id.
        h.body = Chunk.pool[h.fighterId];
        h.units[0].owner = h;
        loadMoveLabels(h);
        // The power moves the menus picked before the fighter was loaded
        setMoveSet(h, h.moveSet);
        if (h.isAi) {
            BattleAi.initState(h, false);
        }
    }

    private static void placeFighter(Hero h, int side) {
        SpriteState b = h.units[0];
        // Start positions 186 and 326 put the fighters 140 apart, centred on 256.
        b.posX = side == 0 ? 186 : 326;
        b.posY = GROUND;
        b.velocityX = 0;
        b.velocityY = 0;
        b.animation.timeLeft = 0;
        b.animation.hitPhase = 0;
        b.animation.attackHeight = 0;
        b.active = true;
        // Units 1..9 are the projectile slots, and all of them are cleared between rounds.
        for (int i = 1; i < 10; i++) {
            h.units[i].active = false;
            h.units[i].owner = null;
        }
        h.energy = h.energyMax = 100;
        h.state.health = h.energy;
        h.displayedHealth = h.lostHealth = h.energy;
        h.healthAnimating = false;
        // The gems show the rounds this side has won so far.
        h.gems = MatchState.roundWins[side];
        h.frozen = false;
        h.hits = h.comboHits = h.hitsTaken = 0;
        h.damage = 0;
        h.stunLevel = 0;
        h.downState = 0;
        h.callout = null;
        h.calloutTime = 0;
        h.lastInput = 0;
        h.escapeTimer = h.breakTimer = 0;
        h.guardTimer = 0;
        setMove(h, STAND);
        updateBars(h);
    }

    /** The fighter's moves: its menu entries (main.txt), or a plain set when it has none. */
    private static void loadMoveLabels(Hero h) {
        // fighterId is wrapped by the table length, so every id finds an entry list.
        game.Label[] entries = menuEntries[h.fighterId % menuEntries.length];
        int count = 0;
        // A fighter's entry list ends at its first null.
        while (count < entries.length && entries[count] != null) {
            count++;
        }
        if (count > 0) {
            h.moveLabels = entries;
            h.moveLabelCount = count;
            return;
        }
        // The default inputs are numpad motions followed by a button, assigned in order to moves
        // 28..41; for example, 236A is move 33.
        String[] inputs = { "236236A", "236236B", "214214A", "214214B", "2363214D",
            "236A", "236B", "214A", "214B", "623A", "623B", "22C", "41236C", "63214D" };
        h.moveLabels = new game.Label[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            // The same input string fills every text slot of the label, and the label's index is
            // the move.
            h.moveLabels[i] = new game.Label(String.valueOf(28 + i), inputs[i], inputs[i], inputs[i], inputs[i], 28 + i);
        }
        h.moveLabelCount = inputs.length;
    }

    /** Picks the power moves: bit 0 chooses move 28 or 29, bit 1 move 30 or 31. */
    public static void setMoveSet(Hero hero, int set) {
        // slotOffsets[0] is 0 or 1 and slotOffsets[1] is 2 or 3; matchMove adds them to 28. For
        // example, set 3 picks moves 29 and 31.
        hero.slotOffsets[0] = set & 1;
        hero.slotOffsets[1] = 2 + (set >> 1 & 1);
        hero.moveSet = set;
    }

    /** Turns the fighter towards the other one; back and forward follow. */
    public static void faceOpponent(Hero hero, Hero other) {
        SpriteState b = hero.units[0];
        // When both fighters stand at the same x, the old facing is kept.
        if (other.units[0].posX != b.posX) {
            b.facing = other.units[0].posX > b.posX ? 1 : -1;
        }
        // Buttons 6 and 5 are right and left, so forward is right when the fighter faces right.
        hero.forwardKey = b.facing > 0 ? 6 : 5;
        hero.backKey = b.facing > 0 ? 5 : 6;
    }

    /** Back to the fighter select's starting cards. */
    public static void resetFighters() {
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].base = fighters[i].current = fighters[i].displayed = 0;
            fighters[i].team = 0;
        }
    }

    /** The palette shader of a side: edit1/edit2, or their variants for the special skins. */
    public static int paletteDrawMode(int side, int state) {
        // The shader number sits in bits 8 and up: 20 + side below state 2, and 25 + side from
        // state 2. For example, side 1 in state 0 gives 21 << 8 = 5376.
        return (state >= 2 ? 25 + side : 20 + side) << 8;
    }

    // ---------------------------------------------------------------- the frame

    /**
     * The match's frame, once per game tick while screen 0 shows, also with a dialog open: runs
     * the fight one step (not while the dialog is open) and, when visible, draws the scene and
     * the HUD.
     */
    public static void updateFrame(boolean visible) {
        // Fighters picked again while the match waited (the training options): it starts over
        // with them
        if (GameClient.matchState == 0 && (heroes[0].fighterId != MatchState.characters[0] || heroes[1].fighterId != MatchState.characters[1])) {
            resetRound(true);
        }
        // GameEngine raises refreshFlag on a frame whose inputs are in (always offline, only
        // with the other side's input online), so both sides step alike.
        if (GameState.message == null && refreshFlag) {
            // Mode 512 runs TrainingHud.speedScale steps per frame: 0.5 alternates between zero
            // and one step, and 2 runs two steps.
            if (MatchState.mode == 512) {
                speedCarry += TrainingHud.speedScale;
                while (speedCarry >= 1) {
                    speedCarry -= 1;
                    step();
                }
            } else {
                step();
            }
        }
        // Drawing still happens while a message holds the simulation still.
        if (visible) {
            renderScene();
            drawHud();
        }
    }

    /** One step of the fight. */
    static void step() {
        // tick advances in every phase, so the input windows keep counting in steps.
        tick++;
        if (roundPhase == 0) {
            // The intro only counts down; no input is read until FIGHT is shown.
            if (--phaseTimer <= 0) {
                roundPhase = 1;
                MatchState.running = true;
                showBanner(localize("FIGHT!"));
            }
            return;
        }
        if (roundPhase == 3) {
            return;
        }
        // Both sides' input is handled, side 0 first, before either fighter moves.
        for (int side = 0; side < 2; side++) {
            Hero h = heroes[side];
            int mask = readInput(h, heroes[side ^ 1]);
            // In phase 2 the mask is still read and stored, but it starts nothing; a frozen
            // fighter also ignores input.
            if (roundPhase == 1 && !h.frozen) {
                control(h, heroes[side ^ 1], mask);
            }
            // lastInput is the baseline for the next step's newly pressed buttons, and it is what
            // blocks() reads when hits are checked later in this step.
            h.lastInput = mask;
        }
        for (int side = 0; side < 2; side++) {
            advance(heroes[side], heroes[side ^ 1]);
        }
        // separate runs after both fighters have moved and before the hit tests, so hits are
        // tested on the resolved positions.
        separate(heroes[0], heroes[1]);
        for (int side = 0; side < 2; side++) {
            checkHits(heroes[side], heroes[side ^ 1]);
        }
        for (int side = 0; side < 2; side++) {
            updateBars(heroes[side]);
        }
        // The camera moves 20% of the way to the midpoint each step; for example, from 256 towards
        // 300 it moves to 264.8.
        cameraX += ((heroes[0].units[0].posX + heroes[1].units[0].posX) / 2 - cameraX) * 0.2F;
        cameraX = Math.max(160, Math.min(352, cameraX));
        // In phase 2, phaseTimer counts the round-over pause down to endRound.
        if (roundPhase == 1) {
            runRoundClock();
        } else if (--phaseTimer <= 0) {
            endRound();
        }
    }

    /** The side's mask this frame: GameEngine's for a player, BattleAi's for the CPU. */
    static int readInput(Hero h, Hero foe) {
        int side = h.playerIndex;
        // The CPU acts only while the fight is on, or while it has a script queued.
        if (h.controllerType == 1 && (roundPhase == 1 || h.aiState.scriptLen > 0)) {
            // The CPU's held keys carry over from its last frame.
            GameEngine.buttonMasks[side] = h.lastInput;
            BattleAi.updateAi(h, foe);
        }
        // Only the 10 button bits are kept.
        return GameEngine.buttonMasks[side] & 0x3ff;
    }

    private static void runRoundClock() {
        Hero a = heroes[0], b = heroes[1];
        if (a.energy <= 0 || b.energy <= 0) {
            // A double K.O. is a draw (winner 2); otherwise the side still standing wins.
            roundOver(a.energy <= 0 && b.energy <= 0 ? 2 : a.energy <= 0 ? 1 : 0, localize("K.O."));
            return;
        }
        // A finished course gives the round to the active player.
        if (courseDone) {
            roundOver(MenuScreen.activePlayer, localize("GREAT!"));
            return;
        }
        int mode = MatchState.mode;
        if (!MatchState.timerVisible) {
            for (int side = 0; side < 2; side++) {
                Hero h = heroes[side];
                // Training and lessons: health comes back between combos
                if (h.hitState >= 0 && h.energy < h.energyMax && (mode == 32 || MatchState.matchLength != 0)) {
                    h.energy = Math.min(h.energyMax, h.energy + 1);
                }
                // With timeLimit 3 the meter stays full.
                if (MatchState.timeLimit == 3) {
                    h.meter = h.meterMax;
                }
            }
            return;
        }
        // 60 steps make one second on the round clock.
        if (++secondTicks >= 60) {
            secondTicks = 0;
            if (--MatchState.timeLeft <= 0) {
                MatchState.timeLeft = 0;
                // At time over the side with more energy wins, and equal energy is a draw.
                roundOver(a.energy == b.energy ? 2 : a.energy > b.energy ? 0 : 1, localize("TIME OVER"));
            }
        }
    }

    private static void roundOver(int winner, String text) {
        roundWinner = winner;
        roundPhase = 2;
        // The round-over pause lasts 120 steps before endRound.
        phaseTimer = 120;
        MatchState.running = false;
        showBanner(text);
    }

    /** After the round's end: the next round, or the match result and back to the menus. */
    static void endRound() {
        int mode = MatchState.mode;
        if (mode == 512 || mode == 24576 || mode == 32) {
            // Training restarts; a lesson or a combo challenge ends once its course is done
            if (courseDone) {
                finishMatch(roundWinner);
            } else {
                resetRound(false);
            }
            return;
        }
        // A drawn round counts for both sides, so both can reach roundsToWin together, and the
        // match then ends in a draw.
        if (roundWinner == 2) {
            MatchState.roundWins[0]++;
            MatchState.roundWins[1]++;
        } else {
            MatchState.roundWins[roundWinner]++;
        }
        int wins0 = MatchState.roundWins[0], wins1 = MatchState.roundWins[1];
        if (wins0 >= MatchState.roundsToWin || wins1 >= MatchState.roundsToWin) {
            finishMatch(wins0 == wins1 ? 2 : wins0 > wins1 ? 0 : 1);
        } else {
            resetRound(false);
        }
    }

    /** Records the winner (2 for a draw) and hands over to the result screen. */
    static void finishMatch(int winner) {
        MatchState.winner = winner;
        if (MatchState.mode == 1041 && winner == MenuScreen.activePlayer) {
            // a journey win: the fighter's next level, and its score 20 more (20 a level: a new
            // fighter starts at 20, and the journey's game over shows score / 20 as the level)
            MatchState.fighter.level++;
            MatchState.fighter.score += 20;
            // onLevelUp runs on every 20th level.
            if (MatchState.fighter.level % 20 == 0) {
                MenuScreen.onLevelUp();
            }
        }
        MatchState.running = false;
        roundPhase = 3;
        if (MatchState.mode == 10 || MatchState.mode == 17) {
            // the matches the recorder takes offline (GameEngine.updatePlayerInput) go to the
            // fight log, as an online match does with its result
            MenuScreen.addReplay(GameClient.replayBlock, false);
        }
        MenuScreen.enterScreen(4);
    }

    /**
     * Ends the attract demo: with leave, back to the menus like a finished match, otherwise the
     * demo starts over.
     */
    public static void finishDemo(boolean leave) {
        if (leave) {
            // Leaving picks the winner by energy, as time over does.
            finishMatch(heroes[0].energy == heroes[1].energy ? 2 : heroes[0].energy > heroes[1].energy ? 0 : 1);
        } else {
            resetRound(true);
        }
    }

    // ---------------------------------------------------------------- the fighters

    private static boolean held(int mask, int button) {
        // Button n is bit n - 1. Button 0 means no key and is never held.
        return button > 0 && (mask & 1 << button - 1) != 0;
    }

    /** The numpad digit of the directions in the mask, as the fighter faces. */
    static int direction(Hero h, int mask) {
        int x = held(mask, h.forwardKey) ? 1 : held(mask, h.backKey) ? -1 : 0;
        int y = held(mask, h.upKey) ? 1 : held(mask, h.downKey) ? -1 : 0;
        // Numpad layout: 5 is neutral, x moves the digit by 1 and y by 3. For example, forward
        // plus down gives 5 + 1 - 3 = 3. Forward wins over back, and up over down, when both are
        // held.
        return 5 + x + 3 * y;
    }

    /** The player's input for one frame. */
    static void control(Hero h, Hero foe, int mask) {
        int side = h.playerIndex;
        // pressed keeps only the buttons that went down this step.
        int pressed = mask & ~h.lastInput;
        int digit = direction(h, mask);
        // A digit is logged only when it changes, shifting the 8-entry history, so holding a
        // direction adds nothing.
        if (digit != directionLog[side][0]) {
            for (int i = 7; i > 0; i--) {
                directionLog[side][i] = directionLog[side][i - 1];
                directionTime[side][i] = directionTime[side][i - 1];
            }
            directionLog[side][0] = digit;
            directionTime[side][0] = tick;
        }
        SpriteState b = h.units[0];
        boolean grounded = b.posY <= GROUND;
        // ab means A and B are both held and at least one of them went down this step.
        boolean ab = (pressed & 3) != 0 && (mask & 3) == 3;
        if (h.ready) {
            // 0x30f covers the four attack buttons and the two power buttons.
            if ((pressed & 0x30f) != 0) {
                // The order of priority is: a motion or power move, then the throw, then the C+D
                // dash, then a plain normal.
                int move = matchMove(h, pressed);
                float gap = Math.abs(b.posX - foe.units[0].posX);
                if (move > 0) {
                    startMove(h, move, false);
                } else if ((pressed & 8) != 0 && grounded && gap < 45 && (digit == 4 || digit == 6)
                    && foe.units[0].posY <= GROUND && foe.hitState >= 0 && foe.moveId != THROW) {
                    // A throw needs D pressed while grounded with back or forward held, and the
                    // foe within 45. The foe must also be on the ground, not in a hit state
                    // (hitState >= 0) and not throwing.
                    startMove(h, THROW, false);
                    throwFoe(h, foe);
                } else if ((mask & 12) == 12 && grounded) {
                    startDash(h, DASH);
                } else {
                    // The lowest new attack button wins: A over B over C over D.
                    int button = (pressed & 1) != 0 ? 0 : (pressed & 2) != 0 ? 1 : (pressed & 4) != 0 ? 2 : (pressed & 8) != 0 ? 3 : -1;
                    if (button >= 0) {
                        // The normal's index is 16 + button, plus 8 in the air or 4 when crouching
                        // (digit 1..3); for example, down+C on the ground gives 16 + 2 + 4 = 22.
                        startMove(h, 16 + button + (!grounded ? 8 : digit <= 3 ? 4 : 0), false);
                    }
                }
            } else if (grounded) {
                // With no attack pressed, walking, jumping and crouching happen only on the ground
                // while ready.
                walk(h, digit);
            }
        } else if (h.hitState > 0) {
            // A and B together cancel a move in its recovery, or one that hit, for 24 meter
            if (ab && h.meter >= 24 && (h.hitState == 4 || h.landed > 0)) {
                // The cancel ends the move at once through endMove, returning the fighter to STAND
                // or JUMP.
                h.meter -= 24;
                endMove(h);
            } else if ((pressed & 0x30f) != 0 && h.landed > 0 && h.moveId < 28) {
                // A move that hit chains into a special move, or into a stronger button
                int move = matchMove(h, pressed);
                int button = (pressed & 8) != 0 ? 3 : (pressed & 4) != 0 ? 2 : (pressed & 2) != 0 ? 1 : 0;
                // Without a motion move, a normal chains into a stronger button of the same
                // stance; for example, standing B (17) plus D gives 17 - 1 + 3 = 19.
                if (move == 0 && h.moveId >= 16 && button > (h.moveId - 16) % 4) {
                    move = h.moveId - (h.moveId - 16) % 4 + button;
                }
                if (move > 0) {
                    startMove(h, move, false);
                }
            }
        } else if (h.moveId == HURT) {
            // The break is D, or A and C held together with one of them new, while breakTimer
            // runs. advance keeps breakTimer positive only with 24 meter or more, so the cost is
            // always covered. The break pushes the foe back.
            if (((pressed & 8) != 0 || (pressed & 5) != 0 && (mask & 5) == 5) && h.breakTimer > 0) {
                h.meter -= 24;
                foe.units[0].velocityX = 4 * foe.units[0].facing * -1;
                setMove(h, STAND);
                showTextBanner(localize("BREAK!"), side);
            }
        } else if (h.moveId == LAUNCHED) {
            // A launch escape needs A+B once escapeTimer is running (more than 8 steps into the
            // launch) and energy left; it turns into a jump with upward speed 3.
            if (ab && h.escapeTimer > 0 && h.energy > 0) {
                setMove(h, JUMP);
                h.units[0].velocityY = 3;
            }
        } else if (h.moveId == LYING) {
            // A quick rise needs recoverDelay to be over, which takes 20 steps lying on the
            // ground.
            if (ab && h.recoverDelay <= 0 && h.energy > 0) {
                setMove(h, RISE);
                h.stateTime = 10;
            }
        } else if (h.moveId == THROWN) {
            // Back then forward early in the throw slips out of it
            if (h.stateTime < 15 && digit == 6 && directionLog[side][1] == 4) {
                setMove(h, STAND);
                setMove(foe, STAND);
                h.units[0].velocityX = -3 * h.units[0].facing;
                foe.units[0].velocityX = -3 * foe.units[0].facing;
            }
        } else if (h.moveId == GUARD) {
            // A guard push is D while guarding, for 10 meter. It shoves the foe away and sets
            // stateTime to 1000, so advance ends the guard on the next step.
            if ((pressed & 8) != 0 && h.guardTimer > 0 && h.meter >= 10) {
                h.meter -= 10;
                foe.units[0].velocityX = 5 * h.units[0].facing;
                h.stateTime = 1000;
            }
        }
    }

    private static void walk(Hero h, int digit) {
        SpriteState b = h.units[0];
        int side = h.playerIndex;
        // Digits 7..9 jump. 9 moves forward and 7 back at 2.5 per step; 8 goes straight up.
        if (digit >= 7) {
            setMove(h, JUMP);
            b.velocityY = 9;
            b.velocityX = digit == 9 ? 2.5F * b.facing : digit == 7 ? -2.5F * b.facing : 0;
            h.playVoice(2, 0);
        } else if (digit <= 3) {
            setMove(h, CROUCH);
            b.velocityX = 0;
        } else if (digit == 6 || digit == 4) {
            // A second tap within 12 frames dashes
            boolean tapped = directionLog[side][1] == 5 && directionLog[side][2] == digit && tick - directionTime[side][2] < 12;
            // A fighter already walking keeps walking instead of dashing.
            if (tapped && h.moveId != WALK && h.moveId != WALK_BACK) {
                startDash(h, digit == 6 ? DASH : BACKDASH);
            } else {
                setMove(h, digit == 6 ? WALK : WALK_BACK);
                // The forward walk is 2.0 per step and the back walk 1.5, signed by facing.
                b.velocityX = (digit == 6 ? 2.0F : -1.5F) * b.facing;
            }
        } else {
            setMove(h, STAND);
            b.velocityX = 0;
        }
    }

    private static void startDash(Hero h, int move) {
        setMove(h, move);
        h.ready = false;
        // A dash is not ready, so control ignores attack input until advance ends the dash after
        // 16 steps.
        h.units[0].velocityX = (move == DASH ? 5 : -4) * h.units[0].facing;
    }

    /** The move whose input (its label, as the fighter's control mode writes it) was just done. */
    static int matchMove(Hero h, int pressed) {
        // The power buttons (9 and 10) go straight to the chosen power move when there is enough
        // meter.
        if ((pressed & 0x100) != 0 && h.meter >= h.meterLevel1) {
            return 28 + h.slotOffsets[0];
        }
        if ((pressed & 0x200) != 0 && h.meter >= h.meterLevel2) {
            return 28 + h.slotOffsets[1];
        }
        int best = 0, bestLength = 0;
        for (int i = 0; i < h.moveLabelCount; i++) {
            game.Label label = h.moveLabels[i];
            // Only labels for moves 28..41 that have a row in the frame table take part.
            if (label.index < 28 || label.index > 41 || moves[label.index] == null) {
                continue;
            }
            // The input text for the fighter's control mode is motion digits followed by one
            // button letter.
            String input = label.getText(h.controlMode);
            if (input == null || input.length() < 2 || !buttonMatches(input.charAt(input.length() - 1), pressed)) {
                continue;
            }
            // Power moves need meterLevel1 (moves 28 and 29), meterLevel2 (30 and 31) or
            // meterLevel3 (32).
            if (label.index <= 32 && (label.index < 30 ? h.meter < h.meterLevel1 : label.index < 32 ? h.meter < h.meterLevel2 : h.meter < h.meterLevel3)) {
                continue;
            }
            // Of each pair, 28/29 and 30/31, only the move picked by setMoveSet counts.
            if (label.index <= 31 && label.index != 28 + h.slotOffsets[(label.index - 28) / 2]) {
                continue;
            }
            if (label.usesMeter && h.meter < 24) {
                continue;
            }
            // The longest matching input wins, so 236236A beats 236A when both motions are in the
            // log.
            if (motionDone(h.playerIndex, input.substring(0, input.length() - 1)) && input.length() > bestLength) {
                best = label.index;
                bestLength = input.length();
            }
        }
        return best;
    }

    private static boolean buttonMatches(char button, int pressed) {
        switch (button) {
            case 'A': return (pressed & 1) != 0;
            case 'B': return (pressed & 2) != 0;
            case 'C': return (pressed & 4) != 0;
            case 'D': return (pressed & 8) != 0;
            // E accepts either A or B.
            case 'E': return (pressed & 3) != 0;
            default: return false;
        }
    }

    /** The digits came in this order in the last 24 frames; diagonals may be skipped. */
    static boolean motionDone(int side, String digits) {
        // log becomes the oldest entry no more than 24 steps old. Entry 0, the current direction,
        // is always searched, however old it is.
        int log = 7;
        while (log > 0 && tick - directionTime[side][log] > 24) {
            log--;
        }
        // Digits are matched oldest first, each one later in the log than the last. For example,
        // for 236 with the log 6, 3, 2 (newest first), 2 is found at index 2, 3 at index 1 and 6
        // at index 0.
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '1' || c > '9') {
                return false;
            }
            int found = -1;
            for (int j = log; j >= 0; j--) {
                if (directionLog[side][j] == c - '0') {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                // A diagonal that is not in the log is skipped, so the log entries 2 then 6 count
                // for 236.
                if ("1379".indexOf(c) >= 0) {
                    continue;
                }
                return false;
            }
            // The next digit must be newer than the one just found; after index 0 only skippable
            // diagonals can follow.
            log = found - 1;
        }
        return true;
    }

    /** Starts a move on the fighter (BattleAi's power move words force it). */
    public static void changeState(Hero hero, int move, boolean force) {
        // force skips the ready check and, as startMove's free flag, also skips the meter cost.
        if (force || hero.ready) {
            startMove(hero, move, force);
        }
    }

    static void startMove(Hero h, int move, boolean free) {
        // A move with no frame-table row is ignored and the fighter's state is unchanged.
        if (move < 0 || move >= moves.length || moves[move] == null) {
            return;
        }
        // Only a move that is not free pays. The meter is then clamped at 0, so a cost larger than
        // the meter leaves 0.
        if (!free && move >= 28 && move <= 32) {
            h.meter -= move < 30 ? h.meterLevel1 : move < 32 ? h.meterLevel2 : h.meterLevel3;
        } else if (!free && move > 32 && labelFor(h, move) != null && labelFor(h, move).usesMeter) {
            h.meter -= 24;
        }
        h.meter = Math.max(0, h.meter);
        setMove(h, move);
        // These are set after setMove because setMove's default case leaves ready and hitState
        // alone for attack moves.
        h.ready = false;
        h.hitState = 1;
        h.landed = 0;
        SpriteState b = h.units[0];
        b.animation.hitPhase = 0;
        b.animation.attackHeight = moves[move][7];
        // timeLeft counts down to the end of the active frames; for example, standing A (4
        // startup, 3 active) starts at 7.
        b.animation.timeLeft = moves[move][0] + moves[move][1];
        // A grounded attack stops the walk, while a jump attack keeps its momentum.
        if (b.posY <= GROUND) {
            b.velocityX = 0;
        }
        game.Label label = labelFor(h, move);
        // A normal takes a name from BattleAi.actNames with a stance prefix (D_ crouching, J_
        // jumping); other moves take their label text.
        b.animName = move >= 16 && move < 28 ? normalName(move) : label != null ? label.text : move == THROW ? "THROW" : "";
        if (MatchState.mode == 24576 && h.playerIndex == MenuScreen.activePlayer) {
            // the combo trainer's record of the moves: the input as the player's control mode
            // writes it (the button's name for a normal move) and the move
            MenuScreen.recordInput(label != null ? label.getText(h.controlMode) : b.animName, move);
        }
        h.playVoice(0, 0);
        if (MatchState.mode == 32) {
            // The training stats panel, page 1: the frame data of the move
            MatchState.startupText = String.valueOf(moves[move][0]);
            MatchState.activeText = String.valueOf(moves[move][1]);
            MatchState.recoveryText = String.valueOf(moves[move][2]);
        }
        BattleAi.tryFinishStep(h, 'A');
    }

    private static String normalName(int move) {
        // (move - 16) % 4 gives the button, so move 22 (crouching C) reads actNames[18] and
        // becomes D_ plus that name.
        String name = BattleAi.actNames[16 + (move - 16) % 4];
        return move >= 24 ? "J_" + name : move >= 20 ? "D_" + name : name;
    }

    private static game.Label labelFor(Hero h, int move) {
        for (int i = 0; i < h.moveLabelCount; i++) {
            if (h.moveLabels[i].index == move) {
                return h.moveLabels[i];
            }
        }
        return null;
    }

    /** Sets the fighter's state and the counters that go with it. */
    static void setMove(Hero h, int move) {
        // The counters reset only on a real change of move; setting the same move again keeps
        // stateTime running.
        if (h.moveId != move) {
            h.stateTime = 0;
            // The CPU player reacts once to each new thing its foe does
            h.decided = false;
            // The windows of the escapes run only in their own states (advance)
            h.escapeTimer = h.breakTimer = h.recoverDelay = 0;
            h.recoverCount = h.guardTimer = 0;
        }
        h.moveId = move;
        SpriteState b = h.units[0];
        switch (move) {
            case STAND: case WALK: case WALK_BACK: case CROUCH: case JUMP:
                h.ready = true;
                h.hitState = 0;
                // A positive timeLeft is cleared, but a negative one keeps counting back up in
                // advance.
                b.animation.timeLeft = Math.min(0, b.animation.timeLeft);
                break;
            // These states give no new hit state but still block input.
            case GUARD: case DASH: case BACKDASH: case RISE: case 7:
                h.ready = false;
                h.hitState = 0;
                break;
            case HURT:
                // A negative hitState marks being hit: -1 hurt, -2 launched, -3 lying and -4
                // thrown. control and the throw check test its sign.
                h.ready = false;
                h.hitState = -1;
                break;
            case LAUNCHED:
                h.ready = false;
                h.hitState = -2;
                break;
            case LYING:
                h.ready = false;
                h.hitState = -3;
                break;
            case THROWN:
                h.ready = false;
                h.hitState = -4;
                break;
            // Attack moves leave ready and hitState to startMove.
            default:
                break;
        }
        // Only states get a built-in animation name; states not listed here, such as WALK, keep
        // the previous name.
        if (move < 16 || move == THROWN || move == LAUNCHED) {
            b.animName = move == STAND ? "STAND" : move == CROUCH ? "CROUCH" : move == JUMP ? "JUMP"
                : move == GUARD ? "GUARD" : move == HURT ? "HIT" : move == LYING ? "DOWN" : b.animName;
        }
        h.actionId = move;
        // downState is 1 while launched, 2 while lying and 0 otherwise.
        h.downState = move == LAUNCHED ? 1 : move == LYING ? 2 : 0;
    }

    private static void endMove(Hero h) {
        // A move that neither landed nor was blocked (hitPhase 0) counts as a miss; throws never
        // count.
        if (h.landed == 0 && h.units[0].animation.hitPhase == 0 && h.moveId != THROW) {
            h.missCount++;
        }
        h.units[0].animation.timeLeft = 0;
        // In the air the fighter returns to JUMP, so it keeps falling and lands later.
        setMove(h, h.units[0].posY > GROUND ? JUMP : STAND);
    }

    private static void throwFoe(Hero h, Hero foe) {
        setMove(foe, THROWN);
        foe.statusBits = ScriptLoader.randomRangeAlt(0, 255);
        h.throwCount++;
    }

    /** Moves, gravity, timers and the end of each state. */
    static void advance(Hero h, Hero foe) {
        SpriteState b = h.units[0];
        // stateTime counts every step, including steps in hit freeze.
        h.stateTime++;
        // During freeze the body neither moves nor advances its move.
        if (b.freezeTime > 0) {
            b.freezeTime--;
            return;
        }
        // Attack phases follow stateTime: hitState 1 in startup, 2 while active, 4 in recovery,
        // and then the move ends. For example, standing A (4, 3, 8) is active on steps 4..6 and
        // ends at step 15.
        if (h.hitState > 0) {
            int[] m = moves[h.moveId];
            int t = h.stateTime;
            if (t < m[0]) {
                h.hitState = 1;
            } else if (t < m[0] + m[1]) {
                h.hitState = 2;
                // Moves 33 and 34 fire their projectile on the first active step.
                if (t == m[0] && (h.moveId == 33 || h.moveId == 34)) {
                    launchProjectile(h, h.moveId - 33);
                }
            } else if (t < m[0] + m[1] + m[2]) {
                h.hitState = 4;
            } else {
                endMove(h);
            }
            // After the move ends this leaves a negative timeLeft, which the branch below counts
            // back up to 0, one per step.
            b.animation.timeLeft = m[0] + m[1] - t;
        } else if (b.animation.timeLeft < 0 && h.hitState == 0) {
            b.animation.timeLeft = Math.min(0, b.animation.timeLeft + 1);
        }
        switch (h.moveId) {
            case DASH: case BACKDASH:
                // Dashes last 16 steps.
                if (h.stateTime > 16) {
                    setMove(h, STAND);
                    b.velocityX = 0;
                }
                break;
            case 7:
                if (h.stateTime > 16) {
                    setMove(h, STAND);
                }
                break;
            case GUARD:
                // guardTimer follows stateTime, so it stays positive from the first step advanced
                // in block stun until the guard ends.
                h.guardTimer = h.stateTime;
                if (h.stateTime >= h.blockstun) {
                    h.guardTimer = 0;
                    setMove(h, STAND);
                }
                break;
            case HURT:
                // A break is open only in a combo of 2 or more hits with at least 24 meter;
                // breakTimer is then the hit stun left.
                h.breakTimer = h.comboHits >= 2 && h.meter >= 24 ? h.hitstun - h.stateTime : 0;
                if (h.stateTime >= h.hitstun) {
                    // The combo counters reset only when the hurt ends, so hits landed during hit
                    // stun keep adding to the combo.
                    comboEnded(h, foe);
                    setMove(h, STAND);
                }
                break;
            case LAUNCHED:
                // The launch escape opens once the launch is more than 8 steps old.
                h.escapeTimer = h.stateTime > 8 ? h.stateTime - 8 : 0;
                break;
            case LYING:
                h.recoverCount = h.stateTime;
                // recoverDelay reaches 0 after 20 steps lying, which opens the quick rise.
                // Otherwise a fighter with energy left rises on its own at 45 steps.
                h.recoverDelay = 20 - h.stateTime;
                if (h.stateTime == 1) {
                    // A knock-down ends the combo on the first step lying down.
                    comboEnded(h, foe);
                }
                if (h.stateTime >= 45 && h.energy > 0) {
                    setMove(h, RISE);
                }
                break;
            case RISE:
                // Rising keeps the body on the ground for 20 steps.
                b.posY = GROUND;
                if (h.stateTime >= 20) {
                    setMove(h, STAND);
                }
                break;
            case THROWN:
                // The thrown fighter is held 30 in front of the thrower. At 20 steps the throw's
                // row hits it, and since that row knocks down, the hit launches it out of THROWN.
                b.posX = foe.units[0].posX + 30 * foe.units[0].facing;
                if (h.stateTime >= 20) {
                    hit(foe, h, moves[THROW], foe.units[0]);
                }
                break;
            default:
                break;
        }
        // Velocity is applied first; gravity then changes the speed used on the next step.
        b.posX += b.velocityX;
        b.posY += b.velocityY;
        // A body is airborne when it is above the ground or still moving vertically; touching down
        // while falling calls land.
        if (b.posY > GROUND || b.velocityY != 0) {
            b.velocityY -= GRAVITY;
            if (b.posY <= GROUND && b.velocityY < 0) {
                land(h);
            }
        } else if (h.hitState < 0 || h.moveId == GUARD) {
            b.velocityX *= 0.8F;
        }
        b.posX = Math.max(LEFT_WALL, Math.min(RIGHT_WALL, b.posX));
        b.grounded = b.posY <= GROUND;
        h.grounded = b.grounded;
        // Only a ready, grounded fighter turns to face the foe, so attacks and jumps keep their
        // direction.
        if (h.ready && b.grounded) {
            faceOpponent(h, foe);
        }
        for (int i = 1; i < 10; i++) {
            SpriteState unit = h.units[i];
            if (unit.active) {
                unit.posX += unit.velocityX;
                unit.animation.timeLeft--;
                // A projectile is removed when its lifetime runs out or it leaves 0..512.
                if (unit.animation.timeLeft <= 0 || unit.posX < 0 || unit.posX > 512) {
                    unit.active = false;
                    unit.owner = null;
                }
            }
        }
    }

    private static void land(Hero h) {
        SpriteState b = h.units[0];
        b.posY = GROUND;
        b.velocityY = 0;
        b.velocityX = 0;
        // A launched fighter lands lying, 4 below ground level.
        if (h.moveId == LAUNCHED) {
            setMove(h, LYING);
            b.posY = GROUND - 4;
        } else if (h.moveId == JUMP || h.hitState > 0) {
            if (h.hitState > 0) {
                endMove(h);
            } else {
                setMove(h, STAND);
            }
        }
    }

    private static void launchProjectile(Hero h, int kind) {
        // The projectile takes the first free slot of 1..9; when all slots are busy, nothing is
        // fired.
        for (int i = 1; i < 10; i++) {
            SpriteState unit = h.units[i];
            if (!unit.active) {
                SpriteState b = h.units[0];
                unit.active = true;
                unit.owner = h;
                unit.name = projectileNames[kind];
                unit.animName = b.animName;
                unit.facing = b.facing;
                unit.posX = b.posX + 30 * b.facing;
                // Kind 0 flies 30 above the ground and kind 1 at 5. attackHeight carries the kind,
                // so kind 1 hits low.
                unit.posY = GROUND + (kind == 0 ? 30 : 5);
                unit.velocityX = 4 * b.facing;
                unit.animation.timeLeft = 120;
                unit.animation.attackHeight = kind;
                unit.animation.hitPhase = 0;
                unit.hitCount = 0;
                return;
            }
        }
    }

    /** Keeps the two bodies from standing in each other. */
    static void separate(Hero a, Hero b) {
        SpriteState sa = a.units[0], sb = b.units[0];
        float gap = sb.posX - sa.posX;
        // Bodies closer than 30 across and 40 up are pushed apart by half the overlap each; for
        // example, a gap of 20 moves each body 5 away. Thrown fighters are skipped because the
        // throw places them.
        if (Math.abs(gap) < 30 && Math.abs(sa.posY - sb.posY) < 40 && a.moveId != THROWN && b.moveId != THROWN) {
            float push = (30 - Math.abs(gap)) / 2 * (gap >= 0 ? 1 : -1);
            sa.posX = Math.max(LEFT_WALL, sa.posX - push);
            sb.posX = Math.min(RIGHT_WALL, Math.max(LEFT_WALL, sb.posX + push));
        }
    }

    // ---------------------------------------------------------------- hits

    /**
     * An attack box of a body or projectile: the front boxes of its frame in the fighter's sprite
     * map when it has any, else the reach of the move. Returns {left, bottom, right, top}.
     */
    static float[] attackBox(Hero h, SpriteState unit) {
        if (unit != h.units[0]) {
            // A projectile uses a fixed 20 by 16 box around its position.
            return new float[] { unit.posX - 10, unit.posY - 8, unit.posX + 10, unit.posY + 8 };
        }
        float[] box = mapBox(h, true);
        if (box != null) {
            return box;
        }
        int[] m = moves[h.moveId];
        // Without map boxes, a low attack covers 0..20 above the feet and any other 25..55. Its
        // reach runs from 10 in front to the move's reach column.
        float low = unit.posY + (m[7] == 1 ? 0 : 25), high = unit.posY + (m[7] == 1 ? 20 : 55);
        float near = unit.posX + 10 * unit.facing, far = unit.posX + m[6] * unit.facing;
        return new float[] { Math.min(near, far), low, Math.max(near, far), high };
    }

    /** The body box: the back boxes of the frame, else by stance. */
    static float[] bodyBox(Hero h) {
        float[] box = mapBox(h, false);
        if (box != null) {
            return box;
        }
        SpriteState b = h.units[0];
        // Stance heights: 12 when lying, 40 when crouching or in a crouching normal (20..23), and
        // 60 otherwise.
        float height = h.moveId == LYING ? 12 : h.moveId == CROUCH || h.moveId >= 20 && h.moveId < 24 ? 40 : 60;
        return new float[] { b.posX - 15, b.posY, b.posX + 15, b.posY + height };
    }

    private static float[] mapBox(Hero h, boolean front) {
        Chunk map = h.body;
        // Frames are indexed by moveId. A fighter with no map, or no frame for this move, falls
        // back to the fixed boxes.
        if (map == null || map.frames == null || map.rects == null || h.moveId >= map.frames.length) {
            return null;
        }
        Viewport frame = map.frames[h.moveId];
        int count = front ? frame.frontCount : frame.backCount;
        int offset = front ? frame.frontOffset : frame.backOffset;
        if (count <= 0 || offset < 0) {
            return null;
        }
        SpriteState b = h.units[0];
        float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (int i = 0; i < count; i++) {
            // Each rect is 4 values: x centre from the body (mirrored by facing), y offset down
            // from posY, width and height. The box is the union of all the rects.
            int r = offset + i * 4;
            float cx = b.posX + map.rects[r] * b.facing;
            float bottom = b.posY - map.rects[r + 1];
            box[0] = Math.min(box[0], cx - map.rects[r + 2] / 2);
            box[2] = Math.max(box[2], cx + map.rects[r + 2] / 2);
            box[1] = Math.min(box[1], bottom);
            box[3] = Math.max(box[3], bottom + map.rects[r + 3]);
        }
        return box;
    }

    private static boolean overlap(float[] a, float[] b) {
        // The comparisons are strict, so boxes that only touch do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The attacker's active body and projectiles against the defender's body. */
    static void checkHits(Hero attacker, Hero defender) {
        // Rising, lying and thrown fighters can't be hit, and nothing hits after the match has
        // ended.
        if (defender.moveId == RISE || defender.moveId == LYING || defender.moveId == THROWN || roundPhase == 3) {
            return;
        }
        SpriteState body = attacker.units[0];
        float[] target = bodyBox(defender);
        // The body hits once per move: hitPhase stays non-zero after the first contact until
        // startMove resets it.
        if (attacker.hitState == 2 && body.animation.hitPhase == 0 && attacker.moveId != THROW
            && overlap(attackBox(attacker, body), target)) {
            hit(attacker, defender, moves[attacker.moveId], body);
        }
        for (int i = 1; i < 10; i++) {
            SpriteState unit = attacker.units[i];
            if (unit.active && overlap(attackBox(attacker, unit), target)) {
                // A projectile hit uses a fixed row: damage 10, hit stun 20, block stun 14, push
                // 3, the projectile's height and no knock-down. The projectile is removed on
                // contact.
                hit(attacker, defender, new int[] { 0, 0, 0, 10, 20, 14, 0, unit.animation.attackHeight, 0, 3 }, unit);
                unit.active = false;
                unit.owner = null;
            }
        }
    }

    /** Whether the defender stops the attack: holding back, on the ground, at the right height. */
    static boolean blocks(Hero defender, int height) {
        SpriteState b = defender.units[0];
        int mask = defender.lastInput;
        // Blocking needs the ground, a fighter that is ready or already guarding, and back held in
        // this step's mask.
        if (b.posY > GROUND || !(defender.ready || defender.moveId == GUARD) || !held(mask, defender.backKey)) {
            return false;
        }
        boolean crouching = held(mask, defender.downKey);
        // Mid (0) is blocked either way, low (1) only while crouching, and overhead (2) only while
        // standing.
        return height == 0 || height == 1 && crouching || height == 2 && !crouching;
    }

    /** The attack connects: damage or block, stun, meter, the combo and its callout. */
    static void hit(Hero attacker, Hero defender, int[] m, SpriteState unit) {
        SpriteState a = attacker.units[0], d = defender.units[0];
        defender.contact.sprite = unit;
        // Throws can't be blocked.
        boolean blocked = attacker.moveId != THROW && blocks(defender, m[7]);
        defender.contact.flags = blocked ? 1 : 0;
        unit.animation.hitPhase = blocked ? 2 : 1;
        unit.hitCount++;
        int facing = unit.facing;
        if (blocked) {
            attacker.blockCount++;
            setMove(defender, GUARD);
            defender.blockstun = m[5];
            d.velocityX = m[9] * facing;
            attacker.meter = Math.min(attacker.meterMax, attacker.meter + 1);
            defender.meter = Math.min(defender.meterMax, defender.meter + 1);
            // Only special moves (above 32) deal chip damage through a block, a quarter of their
            // damage; for example, 12 gives 3.
            if (attacker.moveId > 32) {
                damage(attacker, defender, m[3] / 4);
            }
            BattleAi.checkCounter(defender, attacker);
            BattleAi.tryAdvanceOnHit(attacker, defender);
            return;
        }
        // A hit on a fighter that is not already in a hit state starts a new combo count.
        if (defender.hitState >= 0 || defender.comboHits == 0) {
            // A new combo
            defender.comboHits = 0;
            defender.hitsTaken = 0;
            attacker.hits = 0;
            attacker.damage = 0;
            attacker.stylePoints = 0;
        }
        defender.comboHits++;
        defender.hitsTaken++;
        attacker.hits = defender.comboHits;
        attacker.landed++;
        attacker.hitCount++;
        attacker.bestCombo = Math.max(attacker.bestCombo, attacker.hits);
        // Damage drops 10% for each earlier hit of the combo, but never below 30% of full and
        // never below 1. For example, the 4th hit of an 11-damage move deals round(11 * 0.7) = 8.
        int amount = Math.max(1, Math.round(m[3] * Math.max(0.3F, 1 - 0.1F * (defender.comboHits - 1))));
        damage(attacker, defender, amount);
        attacker.damage += amount;
        if (MatchState.mode == 32) {
            // The training stats panel, page 0
            MatchState.damageText = String.valueOf(amount);
            MatchState.comboDamageText = String.valueOf(Math.round(attacker.damage));
            MatchState.multiplierText = Math.round(100 * Math.max(0.3F, 1 - 0.1F * (defender.comboHits - 1))) + "%";
        }
        attacker.stylePoints += attacker.hits;
        attacker.meter = Math.min(attacker.meterMax, attacker.meter + 3);
        defender.meter = Math.min(defender.meterMax, defender.meter + 2);
        // The stun level rises by one every 3 combo hits, up to 5.
        defender.stunLevel = Math.min(5, defender.comboHits / 3);
        d.freezeTime = 4;
        // The defender freezes for 4 steps; the attacker freezes only when its body, not a
        // projectile, landed the hit.
        a.freezeTime = unit == a ? 4 : 0;
        // Knock-down moves, hits in the air and a finishing hit all launch the defender.
        if (m[8] != 0 || d.posY > GROUND || defender.energy <= 0) {
            setMove(defender, LAUNCHED);
            d.velocityY = 6;
            d.velocityX = 3 * facing;
        } else {
            setMove(defender, HURT);
            // each hit of a combo stuns anew, from this hit on
            defender.stateTime = 0;
            defender.hitstun = m[4];
            d.velocityX = m[9] * facing;
        }
        // The defender plays voice 6 on the finishing hit and voice 3 otherwise.
        defender.playVoice(defender.energy <= 0 ? 6 : 3, 0);
        if (attacker.hits >= 2) {
            attacker.callout = String.format(localize("%d HITS"), Integer.valueOf(attacker.hits));
            attacker.subCallout = String.valueOf(Math.round(attacker.damage));
            attacker.calloutLevel = attacker.hits >= 5 ? 2 : 1;
            attacker.calloutTime = 1;
        }
        BattleAi.tryFinishStep(attacker, '-');
        BattleAi.checkCounter(defender, attacker);
        BattleAi.tryAdvanceOnHit(attacker, defender);
    }

    private static void damage(Hero attacker, Hero defender, int amount) {
        // Energy never goes below 0, and state.health mirrors it.
        defender.energy = Math.max(0, defender.energy - amount);
        defender.state.health = defender.energy;
        defender.damageTaken += amount;
        attacker.damageDealt += amount;
        // lostHealth keeps the health shown before the first hit of a run of hits, so the trailing
        // bar starts from there.
        if (!defender.healthAnimating) {
            defender.lostHealth = defender.displayedHealth;
        }
        defender.healthAnimating = true;
    }

    /** The defender is out of the combo: counters reset, the lesson learns the combo dropped. */
    private static void comboEnded(Hero defender, Hero attacker) {
        if (MatchState.mode == 24576 && attacker.playerIndex == MenuScreen.activePlayer && MatchState.phase > 0 && MatchState.phase < 4) {
            // the combo being recorded (or tried in a challenge) is over: its result
            MenuScreen.setGameState(4);
        }
        defender.comboHits = 0;
        defender.stunLevel = 0;
        defender.breakTimer = 0;
        BattleAi.triggerIfReady(attacker);
    }

    /** Meter and health as the HUD shows them. */
    static void updateBars(Hero h) {
        // The meter is scaled to a 104-wide bar; for example, meter 50 of meterMax 100 gives 52.
        h.barValue = h.meter * 104 / h.meterMax;
        h.statusFlags = h.meter >= h.meterMax ? 4 : 0;
        if (!h.healthAnimating) {
            h.lostHealth = h.energy;
        }
        h.cardIndex = h.fighterId % 5;
    }

    /**
     * The foe's attack that threatens the fighter: the foe's body while its attack is starting
     * or active, or the nearest of its projectiles flying this way; anyDistance drops the range
     * check.
     */
    static SpriteState findTarget(Hero self, Hero foe, boolean anyDistance) {
        SpriteState me = self.units[0];
        SpriteState body = foe.units[0];
        // The body threatens while its attack is in startup or active with time left on its active
        // frames, and within its reach plus 40.
        if (foe.hitState > 0 && foe.hitState < 4 && body.animation.timeLeft > 0
            && (anyDistance || Math.abs(body.posX - me.posX) < moves[foe.moveId][6] + 40)) {
            return body;
        }
        SpriteState nearest = null;
        for (int i = 1; i < 10; i++) {
            SpriteState unit = foe.units[i];
            // gap is positive when the projectile flies towards this fighter; the nearest one
            // within 200 is taken.
            float gap = (me.posX - unit.posX) * unit.facing;
            if (unit.active && gap > 0 && (anyDistance || gap < 200) && (nearest == null || gap < (me.posX - nearest.posX) * nearest.facing)) {
                nearest = unit;
            }
        }
        return nearest;
    }

    /** The button of one character of BattleAi's key notation: numpad digits as faced, A..D. */
    static int findDirectionIndex(Hero hero, char key) {
        switch (key) {
            // Any downward digit maps to down and any upward digit to up, so a diagonal loses its
            // sideways part.
            case '1': case '2': case '3': return hero.downKey;
            case '7': case '8': case '9': return hero.upKey;
            case '4': return hero.backKey;
            case '6': return hero.forwardKey;
            case 'A': case 'E': return 1;
            case 'B': return 2;
            case 'C': return 3;
            case 'D': return 4;
            default: return 0;
        }
    }

    /** The button of a key name: GameEngine.directionCodes, or one notation character. */
    static int findCommandIndex(Hero hero, String name) {
        // Index 0 of directionCodes is never matched; a match returns its index as the button.
        for (int i = 1; i < GameEngine.directionCodes.length; i++) {
            if (GameEngine.directionCodes[i].equals(name)) {
                return i;
            }
        }
        return name.length() > 0 ? findDirectionIndex(hero, name.charAt(0)) : 0;
    }

    /**
     * A frame of the fighter's input as recorded for the combo dummy: the buttons, then back,
     * forward, up and down as faced, so a playback works from either side.
     */
    static byte recordInput(Hero hero, int mask) {
        // Buttons A..D keep bits 0..3, and the directions are stored relative to facing in bits
        // 4..7.
        int value = mask & 15;
        value |= held(mask, hero.backKey) ? 16 : 0;
        value |= held(mask, hero.forwardKey) ? 32 : 0;
        value |= held(mask, hero.upKey) ? 64 : 0;
        value |= held(mask, hero.downKey) ? 128 : 0;
        return (byte) value;
    }

    /** The mask of a recorded frame for the way the fighter faces now. */
    static int buildComboMask(Hero hero, byte frame) {
        int value = frame & 0xff;
        int mask = value & 15;
        // Stored back and forward become the left or right button for the fighter's current
        // facing. For example, back (16) while facing right sets button 5, which is bit 4.
        mask |= (value & 16) != 0 ? 1 << hero.backKey - 1 : 0;
        mask |= (value & 32) != 0 ? 1 << hero.forwardKey - 1 : 0;
        mask |= (value & 64) != 0 ? 1 << hero.upKey - 1 : 0;
        mask |= (value & 128) != 0 ? 1 << hero.downKey - 1 : 0;
        return mask;
    }

    /** The combo recorder: on hands the player's input to the dummy (GameEngine.updateInput). */
    public static void setDummyRecording(boolean on) {
        Hero dummy = heroes[MenuScreen.activePlayer ^ 1];
        // controlMode is 2 while recording and 3 otherwise; controllable follows the on flag.
        dummy.controlMode = on ? 2 : 3;
        dummy.controllable = on;
    }

    // ---------------------------------------------------------------- keys

    /**
     * A key for the match or the menus: buttons 1..10 are read from the masks each frame; 27
     * (and 32 outside a match) go to the menus' key handling (pause, back, chat); 32 in a match
     * skips what is playing.
     */
    public static void handleKeyInput(int key, int mask) {
        // Escape always goes to the menus; space goes there only while a menu screen is shown.
        if (key == 27 || key == 32 && MenuScreen.screenState != 0) {
            MenuScreen.handleMenuKey(key);
        } else if (key == 32) {
            // In mode 256, or any mode with bit 0x1000 set, space ends the demo. Otherwise it cuts
            // the intro or the round-over pause down to one step.
            if (MatchState.mode == 256 || (MatchState.mode & 0x1000) != 0) {
                finishDemo(true);
            } else if (roundPhase != 1) {
                phaseTimer = 1;
            }
        }
    }

    public static void releaseKey(int key, int mask) {
    }

    // ---------------------------------------------------------------- banners and rewards

    public static void showBanner(String text) {
        pushEffect(Label.create(text), false, 2);
    }

    public static void showTextBanner(String text, int side) {
        pushEffect(Label.create(text), side != 0, 1);
    }

    /**
     * A result banner; in a lesson or a combo challenge it also closes the course once the
     * round's end has been shown.
     */
    public static void showResultBanner(String text) {
        pushEffect(Label.create(text), false, 3);
        if (MatchState.mode == 512 || MatchState.mode == 24576) {
            courseDone = true;
        }
    }

    public static void showBonusScore(Hero hero, int score) {
        hero.totalScore += score;
        pushEffect(Label.create("+" + score), hero.side != 0, 3);
    }

    public static void playReward(int sound) {
        display.playSound(sound, 0);
    }

    // ---------------------------------------------------------------- drawing

    /** The stage and the two fighters with their projectiles. */
    public static void renderScene() {
        // scroll puts the camera at the centre of a 320-wide view.
        float scroll = cameraX - 160;
        for (int layer = 0; layer < 8; layer++) {
            StageLayer stage = Stage.layerCache[layer];
            if (stage.textureId > 0) {
                // Layer n scrolls at (n + 1) / 8 of the camera, so layer 0 moves slowest and layer
                // 7 moves with the fighters.
                display.drawSprite(stage.textureId, rect(0, 0, 320, 240), rect(scroll * (layer + 1) / 8, 0, 320, 240), null, 0);
            }
        }
        // The attacking fighter is drawn over the other one
        Hero back = heroes[1].hitState > 0 ? heroes[0] : heroes[1];
        drawFighter(back, scroll);
        drawFighter(heroes[back.side ^ 1], scroll);
    }

    private static void drawFighter(Hero h, float scroll) {
        SpriteState b = h.units[0];
        // On screen, ground level is at y 210 and y grows downwards.
        float x = b.posX - scroll, y = 210 - (b.posY - GROUND);
        Chunk map = h.body;
        if (map != null && map.frames != null && map.frames.length > 0 && map.textureIds != null) {
            // A move without its own frame draws frame 0, and the texture index is clamped to the
            // map's list.
            Viewport frame = map.frames[h.moveId < map.frames.length ? h.moveId : 0];
            int texture = map.textureIds[Math.min(frame.texture, map.textureIds.length - 1)];
            // A negative width, when facing -1, mirrors the sprite about its anchor.
            display.drawSprite(texture, rect(x - frame.anchorX * b.facing, y - frame.anchorY, frame.scaledWidth * b.facing, frame.scaledHeight),
                rect(frame.left, frame.top, frame.width, frame.height), b.color, 0);
        } else {
            float[] box = bodyBox(h);
            // Without a sprite map, the body box is filled in the side's meter colour.
            fillRect(box[0] - scroll, 210 - (box[3] - GROUND), box[2] - box[0], box[3] - box[1], h.side == 0 ? meterColors[0] : meterColors[1]);
        }
        for (int i = 1; i < 10; i++) {
            SpriteState unit = h.units[i];
            if (unit.active) {
                // Projectiles are drawn as 16-pixel squares centred on their position.
                fillRect(unit.posX - scroll - 8, 210 - (unit.posY - GROUND) - 8, 16, 16, maxColor);
            }
        }
    }
}
