/*
 * Renders the in-match HUD from static state: health plates and trailing bars, segmented power
 * meters, sliding banners, callouts, popups and paged dialogs, recording and replay panels, and
 * training stats. init must run first, since hudTexture starts at -1 and the banner pool is empty
 * until then. updateEffects advances layout positions, trailing health and banner animation, and
 * drawHud draws from that state. showMessage, pushEffect, setNames and the public message fields
 * feed it, and getBarColor also sets the human player's meter button visibility. Every uv and
 * uvPartial call writes into one shared buffer.
 */
package game;

import app.data.Label;
import fight.util.ComboEntry;
import fight.util.GameClient;

/**
 * In-match HUD renderer: fighter bars, banners, messages, training stats and input history.
 */
public class TrainingHud extends ScriptLoader {
    /**
     * Vertical position of the fighter meter bars; updateEffects resets it on every call to 33 on
     * touch layouts (unless mode bit 0x1000 is set) and to 203 otherwise, so other assignments
     * last only until the next update.
     */
    public static int hudY;
    /**
     * Y of the health plates and meters; updateEffects sets 19 or 15 by the same layout test.
     */
    public static int labelY = 15;
    /**
     * Base Y of the fighter names and gems, set to 3 or 28 by the same layout test.
     */
    public static int baseY;
    /**
     * Distance of the health bar from the screen edge; updateEffects sets it back to 8 on every
     * call.
     */
    public static int edgeMargin = 8;
    /**
     * Horizontal name offset, negated on the right side; updateEffects also sets it back to 15 on
     * every call.
     */
    public static int slotOffset = 15;

    /**
     * Extra vertical offset added to meters, names, gems and the timer. While the match is not
     * running, updateEffects shrinks it by a fifth per call with integer division, e.g. 20, 16,
     * 12, 9, 7, 5, 4, 3, 2, 1, 0.
     */
    public static int centerY;
    /**
     * Width of a sliding banner and the distance it slides in; init picks 100 for English and 110
     * otherwise.
     */
    static float laneWidth = 100;
    /**
     * Left inset of banner text; the text width is laneWidth minus 1.5 gaps, e.g. 100 - 15 = 85
     * for English.
     */
    private static float barGap;
    /**
     * RGBA banner colours, picked by pushEffect's type 1 to 3 at index type - 1.
     */
    static float[][] laneColors = {{0.2509804f, 0.2509804f, 1, 1}, {1, 0.2509804f, 0.2509804f, 1}, {0.2509804f, 1, 0.2509804f, 1}};

    // Handle of the HUD texture
    static int hudTexture = -1;
    // the same texture, under the name the menus use
    static int atlas = -1;

    /**
     * Jitter set by drawRoundHud and added by drawMeter, so the health bars shake with their
     * plate.
     */
    private static float shakeX, shakeY;
    // Shared buffer returned by uv() and uvPartial()
    private static float[] uvBuffer;
    // Sliding text banners, newest first
    private static HudBanner[] banners = new HudBanner[32];
    /**
     * Number of live banners at the front of banners; the object at this index is the next one
     * pushEffect reuses.
     */
    private static int bannerCount = 0;

    /**
     * Milliseconds left on the popup; drawHud subtracts 16 per unpaused frame.
     */
    public static int messageTimer;
    /**
     * The popup's text and time (pendingMessage, messageTimer) under the names the menus use;
     * drawHud takes them over (null and 0 clear the popup). This message hides GameState's.
     */
    public static String message;
    /**
     * -1 means nothing to take over; drawHud consumes any other value once and sets it back to -1.
     */
    public static int messageTime = -1;
    /**
     * Index into messagePages of the dialog page being shown.
     */
    public static int pageIndex;
    /**
     * Frames left in the blink of the training row at splitIndex; drawHud counts it down.
     */
    public static int flashTimer;
    /**
     * 1 while the current page began with '$', which makes drawHud draw an extra sprite.
     */
    public static int prefixFlag;

    /** Which parts of the HUD to draw (1 = fighter HUD, 2 = stats panel) */
    public static int hudFlags;
    /** Timed popup message */
    public static String pendingMessage;
    /** Dialog page being shown */
    public static String currentMessage;
    /** Supports 8 pages */
    public static String[] messagePages;

    /** Number of training stat rows */
    public static int lineCount;
    /**
     * Heading drawn above the training stat rows.
     */
    public static String trainingTitle;

    /**
     * Training rows before this index use the alert colour; the row at this index is the one that
     * blinks.
     */
    public static int splitIndex;
    /**
     * Value text per training row, used while the active player's fighter faces positive;
     * slotNamesP2 is used otherwise. An empty value shifts that row's label right.
     */
    public static String[] slotNamesP1;
    public static String[] slotNamesP2;
    /**
     * Label text per training row.
     */
    public static String[] slotLabels;

    public static float textScale;
    /**
     * Places the label column left of the value column by 1.4 times this value.
     */
    public static float labelColumnOffset;
    /**
     * Moves the value column left from x 280.
     */
    public static float valueColumnOffset;

    // Names drawn under each bar
    protected static String leftName, rightName;

    /** Height of the touch bar strip above the fighters (GameEngine.handleTouch). */
    public static float viewYOffset = 13f;
    /** Game speed of a lesson (stage flag 'Z', BattleAi.advanceStep); BattleEngine runs at it. */
    public static float speedScale = 1;
    public static int slotCursor;
    /** Names of the journey level types, indexed by MatchState.fighter.typeIndex. */
    static Label[] levelTypes = new Label[8];
    /** Row of drawHeroInfo. */
    public static int row;

    static {
        // Each type slot starts as an empty label, so drawHud can read levelTypes[typeIndex].name
        // for any index 0 to 7 before real names are set.
        for (int i = 0; i < levelTypes.length; i++) {
            levelTypes[i] = Label.create("");
        }
    }

    /** A fighter whose meter can pay for a power move. */
    static boolean isDangerous(Hero fighter) {
        return fighter.meter >= fighter.furyLevel;
    }

    /** Changes the lesson speed by delta, kept between 0.5 and 1.5. */
    public static void adjustSpeed(float delta) {
        // Example: at 1.4, a delta of 0.25 gives 1.65, clamped to 1.5; at 0.6, a delta of -0.25
        // gives 0.35, raised to 0.5.
        speedScale = Math.max(0.5f, Math.min(1.5f, speedScale + delta));
    }

    /** The two online players' names and the best ping, from (x, y) down. */
    public static void drawNetInfo(float x, float y) {
        setFont(MenuScreen.miniFont);
        // Both lines run from x to a right edge at 310; the ping line sits 10 units below the
        // names.
        drawText(GameClient.localPlayer.name + " / " + GameClient.remotePlayer.name, bounds(x, y, 310 - x, 10), GameEngine.nameColor, 0, 0.3f);
        drawText(String.valueOf(GameClient.getBestPing()), bounds(x, y + 10, 310 - x, 10), GameEngine.plainColor, 0, 0.3f);
    }

    /** One row per move of the fighter: its name and its input, from row {@code row} on. */
    public static void drawHeroInfo(Hero hero, int x, int y) {
        setFont(MenuScreen.miniFont);
        // row is a shared static that is not reset here, so the six-row cap also counts rows drawn
        // by earlier calls, and each new row lands 10 units above the previous one as y decreases.
        for (int i = 0; i < hero.moveLabelCount && row < 6; i++, row++) {
            game.Label move = hero.moveLabels[i];
            drawText(move.text + " " + move.getText(hero.controlMode), bounds(x, y - 10 * row, 150, 10), GameEngine.plainColor, 0, 0.3f);
        }
    }

    static {
        // The single four-float array that uv and uvPartial fill and return.
        uvBuffer = new float[4];
        // Nine slots for at most eight pages: showMessage splits into length - 1 slots and stores
        // null after the last page, which ends the page loop in drawHud.
        messagePages = new String[9];
        // Sixteen entries each, more than the default lineCount of 8 rows that drawHud reads.
        slotLabels = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        slotNamesP1 = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        slotNamesP2 = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // 3 sets both bits, so the fighter HUD (1) and the stats panel (2) are both on by default.
        hudFlags = 3;
        lineCount = 8;
        splitIndex = 2;
        textScale = 1;
        trainingTitle = "ATTACK TRAINING";
        inputBuffer = new StringBuffer();
        leftName = "";
        rightName = "";
        currentMessage = "";
        // Capacity for the combo entries that drawComboList asks GameClient to fill.
        comboEntries = new ComboEntry[8];
    }


    /**
     * Loads the HUD texture on every call, but builds the 32 banner objects, sets the
     * language-dependent banner sizes and lays out the buttons only the first time, while
     * banners[0] is still null. Drawing and pushEffect depend on this having run.
     */
    final static void init() {
        // Load the HUD texture
        hudTexture = display.loadTexture("fx2", false, 0);
        atlas = hudTexture;
        if (banners[0] == null) {
            bannerCount = 0;
            for (int i = 0; i < 32; i++) {
                banners[i] = new HudBanner();
            }
            // English uses a 100-wide banner with a 10 inset; other languages get 110 and 15.
            if (GameEngine.languageCode.equals("en")) {
                laneWidth = 100;
                barGap = 10;
            } else {
                laneWidth = 110;
                barGap = 15;
            }
            GameEngine.layoutButtons();
        }
    }

    /**
     * Fades sprite 8, a full-screen tint (Sprite.tint), out when the value is negative, in otherwise.
     */
    final static void fadeScreen(float value) {
        // Example: -0.05 fades alpha from 1 to 0 at 0.05 per step, and 0.05 fades from 0 to 1; the
        // null colour is passed on to Sprite.tint.
        setupFade(8, null, Math.abs(value), value < 0 ? 1 : 0, !(value < 0) ? 1 : 0);
    }

    /**
     * Draws a horizontal bar filled to value percent; without a tint, values at or below 20 flash.
     */
    final static void drawMeter(int tex, float value, float x, float y, int direction, float[] tint) {
        // Empty or negative values draw nothing.
        if (value <= 0) {
            return;
        }
        // Values above 100 are clamped to a full bar; multiplying and dividing by 100 leaves the
        // value unchanged.
        float percent = (value > 100 ? 100 : value) * 100 / 100;

        float[] color;
        // Only an untinted bar (the current health in drawRoundHud) switches to frame 159 with a
        // pulsing green channel at 20 or less; tinted trailing bars never flash.
        if (tint == null && percent <= 20) {
            tex = 159;
            color = color(1, pulseA, 1, 1);
        } else {
            color = tint;
        }

        // Crops the source frame from the left by the empty fraction. Example: percent 40 with a
        // frame 64 wide moves the left edge by 0.6 * 64 = 38.4 and keeps 25.6 of width.
        float empty = (100 - percent) * 0.01f;
        float[] image = uv(tex);
        float width = image[2];
        image[0] = empty * width + image[0];
        image[2] = width * percent * 0.01f;

        // A full bar is 137.5 units (100 * 1.375). The empty length is skipped from x, so the fill
        // stays attached to the inner end: percent 40 from x 8 covers 90.5 to 145.5, and with
        // direction -1 from x 312 the width is negative and it covers 174.5 to 229.5.
        float[] verts = rect((100 - percent) * 1.375f * direction + (shakeX + x), shakeY + y, percent * 1.375f * direction, 8);
        display.drawSprite(hudTexture, verts, image, color, 0);
    }

    /** Animates a sprite's alpha from one value to another */
    final static void setupFade(int sprite, float[] color, float speed, float from, float to) {
        Sprite.tint(sprite, color);
        // The script is driven by params 1 to 3, filled below; params[3] is the number of steps.
        Sprite anim = Sprite.script(sprite, "SetAlpha(#1) Q (T1+#2 SetAlpha(#1) Q)-3 ..,");
        anim.params[1] = from;
        // The step takes the sign of the direction. Example: from 1 to 0 at speed 0.1 gives step
        // -0.1 and (0 - 1) / -0.1 = 10 steps.
        anim.params[2] = from > to ? -speed : speed;
        anim.params[3] = (to - from) / anim.params[2];
    }

    /**
     * Adds a banner at the front: the unused object at index bannerCount moves to index 0 and the
     * live ones shift back one place, so nothing is allocated and the order stays newest first. It
     * enters from x = -laneWidth with direction 1, or from x 320 with direction -1 when right is
     * true, and updateEffects slides it in. type 1 to 3 picks its lane colour.
     */
    final static void pushEffect(Label label, boolean right, int type) {
        HudBanner fx = banners[bannerCount];
        for (int i = bannerCount; i > 0; i--) {
            banners[i] = banners[i - 1];
        }
        banners[0] = fx;
        bannerCount++;
        fx.text = label.alias;
        fx.direction = right ? -1 : 1;
        fx.slide = laneWidth;
        fx.x = fx.direction > 0 ? -laneWidth : 320;
        fx.y = 85.312f;
        fx.state = 0;
        // The colour is copied into the banner's own array because updateEffects writes its alpha
        // to fade it out.
        copyVector(fx.color, laneColors[type - 1]);
        // Calls of updateEffects the banner stays once it has slid in; it fades over the last 20.
        fx.life = 100;
    }

    /**
     * While healthAnimating is set, moves the trailing displayedHealth toward energy by
     * recoverStep per call, then snaps it to energy and stops once the two are less than 1 apart.
     * Example: 50 against 42 gives a gap of 8 and sign 1, so it drops by recoverStep; 42.5 snaps
     * to 42.
     */
    final static void updateRecovery(Hero fighter) {
        if (fighter.healthAnimating) {
            float f1 = fighter.displayedHealth - fighter.energy;
            // f2 is the sign of the gap, so f1 * f2 is its absolute size.
            float f2 = f1 < 0 ? -1 : 1;
            if (f1 * f2 < 1) {
                fighter.displayedHealth = fighter.energy;
                fighter.healthAnimating = false;
                return;
            }
            fighter.displayedHealth -= f2 * recoverStep;
        }
    }

    /**
     * Draws one fighter's secondary gauge, segmented power meter, card icon, 'N' marker and fury
     * or escape text. side is 1 for side 0 and -1 otherwise, and right-side x positions are
     * measured back from 320. A fighter without a gauge draws nothing, and getBarColor also
     * updates the human player's meter buttons here.
     */
    public final static void drawMeterBar(Hero fighter, int x, int y) {
        int side = fighter.side == 0 ? 1 : -1;
        if (fighter.gauge == null) {
            return;
        }

        // Secondary gauge
        if (fighter.subGauge > 0) {
            // The background is 2 wider than the fill, at half a unit per point; on the right it
            // is anchored to the screen edge. Example: subGaugeMax 60 gives a 32-wide background.
            display.fillRect(side < 0 ? 313 - fighter.subGaugeMax * 0.5f - 2 : 7
                , GameEngine.isTouch ? 59 : 40, fighter.subGaugeMax * 0.5f + 2, 4, GameEngine.barBackColor);
            display.fillRect(side < 0 ? 312 - fighter.subGauge * 0.5f : 8
                , GameEngine.isTouch ? 60 : 41, fighter.subGauge * 0.5f, 2, GameEngine.accentColor);
        }

        // The whole bar shifts right by centerY.
        int x1 = x + centerY;
        Hero other = heroes[fighter.side ^ 1];

        boolean tutorialAttack = MatchState.mode == 512 && MenuScreen.state.tutorialStep == 1;
        // The escape prompt needs a pending hold (holdTimer below 0), low energy or the tutorial
        // attack step, a player-controlled fighter in action 54, none of the 0x5401 status bits on
        // the opponent, and either no link target or one with no lock frames left.
        boolean showEscape = fighter.holdTimer < 0 && (fighter.energy < 10 || tutorialAttack) && fighter.controller == 1
            && fighter.actionId == 54 && (other.statusFlags & 0x5401) == 0
            && (fighter.link.target == null || fighter.link.target.lockFrames == 0);

        // Shake the bar while the opponent's stun level is high
        float[] col;
        // Jitter of up to 3 units each way; the alert colour replaces the normal meter colour only
        // while the opponent also holds at least 35% of its meter, e.g. 35 of 100.
        if (other.stunLevel >= 3) {
            x1 += randomRangeAlt(-3, 3);
            y += randomRangeAlt(-3, 3);
            if (other.meter >= other.meterMax * 0.35f) {
                col = GameEngine.alertColor;
            } else {
                col = getBarColor(fighter, fighter.meter);
            }
        } else {
            col = getBarColor(fighter, fighter.meter);
        }

        // Segmented meter
        if (!fighter.hidden) {
            // Right-side meters start at 320 - x1 and grow leftward.
            drawMeterSegments(fighter.gauge.thresholds, fighter.barValue, side < 0 ? 320 - x1 : x1, y, side, col, fighter.tierIndices[0], fighter.tierIndices[1]);
        }

        // Card icon
        if (!fighter.hidden) {
            // Frames from 200 on are card icons by cardIndex; any non-zero colorMode shows frame
            // 205.
            int cardIdx = fighter.colorMode == 0 ? fighter.cardIndex + 200 : 205;
            display.drawSprite(hudTexture, rect(side < 0 ? 320 - x1 - 26 : x1 + 5, y + 15, 22, 10), uv(cardIdx), null, 0);
        }

        // "N" marker
        if (fighter.flashTick < 25 && MenuScreen.overlayDepth == 0) {
            // The marker shows while flashTick is under 25 and no menu overlay is open. At 0 there
            // is no flash; above 0 it counts up by one per draw, fading alpha by 0.04 and growing
            // the scale by 0.03, so at tick 24 alpha is 0.04 and scale 1.12, and at 25 it is no
            // longer drawn.
            float scale = 0.4f;
            float[] markerCol = color(1, 1, 0, 1);
            if (fighter.flashTick > 0) {
                fighter.flashTick++;
                markerCol[3] = 1 - fighter.flashTick * 0.04f;
                scale += 0.03f * fighter.flashTick;
            } else if (fighter.actionId == 54) {
                scale += (0.05f * pulseA);
            } else {
                copyVector(markerCol, GameEngine.hotColor);
            }

            display.selectFont(MenuScreen.symbolsFont);
            // Placed toward the far end of the meter, 1.5 units per meterMax point from x1 less
            // 10, mirrored on the right.
            display.drawTextRun("N", rect(side < 0 ? 320 - x1 - fighter.meterMax * 1.5f + 10 : x1 + fighter.meterMax * 1.5f - 10, y + 20, 1, 1), markerCol, 3, 0, scale);
            // The 'X' overlay appears only when no flash runs and either the fighter is in action
            // 54 or holding while its link target is locked, or the opponent has a 0x5401 status
            // bit.
            if (fighter.flashTick == 0 && ((fighter.actionId == 54 || fighter.holdTimer < 0) && fighter.link.target != null && fighter.link.target.lockFrames != 0 || (other.statusFlags & 0x5401) != 0)) {
                display.selectFont(MenuScreen.miniFont);
                display.drawTextRun("X", rect(side < 0 ? 320 - x1 - fighter.meterMax * 1.5f + 10 : x1 + fighter.meterMax * 1.5f - 10, y + 21, 1, 1), GameEngine.alertColor, 3, 0, 1.95f);
            }
        }

        // Fury text
        if (fighter.colorMode == 0 && (fighter.meter >= fighter.furyLevel || other.stunLevel >= 3 || showEscape) && !fighter.hidden) {
            // Shown only with colorMode 0 on an unhidden fighter when its meter pays for fury, the
            // opponent is stunned to level 3 or the escape prompt applies; the stun case keeps the
            // default 'FURY' text and alert colour.
            display.selectFont(MenuScreen.miniFont);
            String text = localize("FURY");
            float size = 2.5f + pulseA * 0.75f;
            float[] col2 = GameEngine.alertColor;
            if (showEscape) {
                // On touch screens the prompt reads 'TAP HERE!' while pulseB is under 0.7, and
                // always during the tutorial attack step.
                if (GameEngine.isTouch && pulseB < 0.7f || tutorialAttack) {
                    text = localize("TAP HERE!");
                    col2 = GameEngine.accentColor;
                    size = 1.5f + pulseA * 0.3f;
                } else {
                    text = localize("ESCAPE");
                    col2 = GameEngine.accentColor;
                    size = 2 + pulseA * 0.3f;

                }
            } else if (other.stunLevel < 3) {
                size = pulseA * 0.5f + 2;
                // Text and colour follow the same bands: MAX with the alert colour at meterMax,
                // RED with the hot colour from redLevel, BLUE with the cool colour from furyLevel,
                // and the plain colour below it.
                text = fighter.meter >= fighter.meterMax ? localize("MAX") : fighter.meter >= fighter.redLevel ? localize("RED") : localize("BLUE");
                // Smaller text at or below furyLevel and medium up to redLevel; above redLevel it
                // keeps 2 plus half of pulseA.
                if (fighter.meter <= fighter.furyLevel) {
                    size = 1 + pulseB * 0.5f;
                } else if (fighter.meter <= fighter.redLevel) {
                    size = 1.5f + pulseB * 0.5f;
                }
                col2 = fighter.meter >= fighter.meterMax ? GameEngine.alertColor : fighter.meter >= fighter.redLevel ? GameEngine.hotColor : fighter.meter >= fighter.furyLevel ? GameEngine.coolColor : GameEngine.plainColor;
            }
            display.drawTextRun(text, rect(side < 0 ? 320 - x1 - fighter.meterMax * 0.7f : x1 + fighter.meterMax * 0.7f, y + 8, 1, 1), col2, 3, 0, size);
        }
    }

    /** Draws a fighter's plate, health bars, name, rewind bar and gems */
    public final static void drawRoundHud(Hero fighter, Hero opponent) {
        int side = fighter.side == 0 ? 1 : -1;

        // While the fighter's first unit shakes, the plate and health bars jitter by up to 2
        // across and 3 down; otherwise shakeY holds half of centerY.
        if (fighter.units[0].shake > 0) {
            shakeX = randomRangeAlt(-2, 2);
            shakeY = randomRangeAlt(-3, 3);
        } else {
            shakeX = 0;
            shakeY = centerY / 2;
        }

        // Plate, tinted while isDangerous holds for the opponent
        float[] colorTint = null;
        // A player-controlled fighter's plate pulses red while the opponent can pay for a power
        // move.
        if (isDangerous(opponent) && fighter.controller == 1) {
            colorTint = color(1, pulseA, pulseA, 1);
        }

        // The left plate covers x 0 to 160 with frame 140; the right one covers 160 to 320 with
        // frame 141.
        float[] bg = rect(side < 0 ? 160 : 0, shakeY + labelY - 3, 160, 20);
        display.drawSprite(hudTexture, bg, uv(side < 0 ? 141 : 140), colorTint, 0);
        float[] whiteTint = color(1, 1, 1, 1);

        // Health bar
        if (fighter.displayedHealth != fighter.energy) {
            // Layers are drawn back to front: the trailing displayed health in white, then
            // lostHealth in the plain colour, each only when it differs from energy, then the
            // untinted current energy on top, so the trailing bars show only where they exceed
            // energy.
            drawMeter(142, fighter.displayedHealth, side < 0 ? 320 - edgeMargin : edgeMargin, labelY, side, whiteTint);
        }
        if (fighter.lostHealth != fighter.energy) {
            drawMeter(143, fighter.lostHealth, side < 0 ? 320 - edgeMargin : edgeMargin, labelY, side, GameEngine.plainColor);
        }
        drawMeter(144, fighter.energy, side < 0 ? 320 - edgeMargin : edgeMargin, labelY, side, null);

        // Mode 1041 draws no names.
        if (MatchState.mode != 1041) {
            FloatRect b = layout(side < 0 ? 0 - slotOffset : slotOffset, baseY + centerY, 320, 32, 1);
            // The red font replaces oreFont when mode bit 0x1000 is set or GameClient reports any
            // combo entries.
            setFont((MatchState.mode & 0x1000) == 0 && GameClient.collectEntries(null) <= 0 ? MenuScreen.oreFont : MenuScreen.redFont);
            drawText(fighter.side == 0 ? leftName : rightName, b, GameEngine.nameColor, side < 0 ? 4 : 0, 0.5f);
        }

        // Rewind bar (debug flag 2)
        if ((MatchState.debugFlags & 2) != 0) {
            // Debug bar: the gauge width as background and rewindWidth as the filled part, both
            // measured from the screen edge.
            float[] bg2 = rect(side < 0 ? 312 - fighter.gauge.width : 8, 26, fighter.gauge.width, 4);
            display.drawSprite(hudTexture, bg2, uv(144), null, 0);
            float[] fg = rect(side < 0 ? 312 - fighter.rewindWidth : 8, 26, fighter.rewindWidth, 4);
            display.drawSprite(hudTexture, fg, uv(142), null, 0);
        }

        // Gems
        if (MatchState.mode == 1041 || MatchState.mode == 24576) {
            return;
        }
        // Draws gemSlots + 1 icons, the first gems of them filled. Example: gemSlots 2 and gems 1
        // on the left give icons at x 130 (filled), 120 and 110; on the right they run 175, 185,
        // 195.
        int i2 = 0;
        while (i2 <= MatchState.gemSlots) {
            float x1 = side > 0 ? 130 - i2 * 10 : i2 * 10 + 175;
            float y1 = baseY + 3 + centerY;
            float[] bg3 = uv(i2 < fighter.gems ? 206 : 207);
            display.drawSprite(hudTexture, rect(x1, y1, 10, 10), bg3, null, 0);
            i2++;
        }
    }

    /**
     * Starts a bar colour animation from fromAlpha to toAlpha with step val, signed as in
     * setupFade, and RGB from basis. It starts only from state 0 or 1, so a bar in a higher state
     * is not restarted; getBarColor pulses the stored colour while the state is 2.
     */
    static final void startBarAnimation(Hero fighter, float[] basis, float val, float fromAlpha, float toAlpha) {
        if (fighter.barAnimState <= 1) {
            fighter.barColor[0] = basis[0];
            fighter.barColor[1] = basis[1];
            fighter.barColor[2] = basis[2];
            fighter.barColor[3] = fromAlpha;
            fighter.barFrom = fromAlpha;
            fighter.barTo = toAlpha;
            fighter.barStep = fromAlpha > toAlpha ? -val : val;
            fighter.barAnimState = 1;
            fighter.barTime = 0;
            fighter.barTick = 0;
        }
    }

    /** Adds a message to be displayed; pages are separated by '|' */
    final static void showMessage(String msg) {
        // split fills at most 8 slots and returns the page count. Example: 'A|B' gives pages 'A'
        // and 'B', count 2, and null in slot 2.
        int pages = split(messagePages, messagePages.length - 1, msg, '|');
        currentMessage = messagePages[0];
        messagePages[pages] = null;
        pageIndex = 0;

        // In mode 1041 the match stops until drawHud passes the last page and sets running again.
        if (MatchState.mode == 1041) {
            MatchState.running = false;
        }

        // drawHud fades the box in while dialogDelay is above 500 and treats pendingDialog
        // becoming null as the page being dismissed.
        startDialog("", 1000, 0);
    }

    /** Sets the names drawn under the bars; empty strings keep the previous ones */
    public static final void setNames(String s1, String s2) {
        // Setting names also drops all banners.
        bannerCount = 0;
        if (s1.length() > 0) {
            leftName = s1;
        }
        if (s2.length() > 0) {
            rightName = s2;
        }
    }

    /** Draws the segmented meter: end caps and spans split at the two tier thresholds */
    private static void drawMeterSegments(int[] thresholds, float value, int x, int y, int direction, float[] color, int firstTier, int secondTier) {
        // The meter alternates one-cell caps and spans: cap, thresholds[firstTier] - 2 cells, cap,
        // thresholds[secondTier] - thresholds[firstTier] - 1 cells, cap, thresholds[4] - 1 cells,
        // cap. Each cell is 12 units wide (negative for direction -1) and holds 8 points; rest
        // carries the points left after each part.
        float segSize = direction * 12;
        float hpHeight;
        float half;
        int segX = x;
        int segY = y;
        int span;

        hpHeight = 25;
        half = Math.min(8, value);
        // Frames 145 to 151 are the backgrounds; the fills 152 to 158 are cropped by uvPartial and
        // drawn 3 units lower and 12 high.
        display.drawSprite(hudTexture, rect(segX, segY, 1 * segSize, hpHeight), uv(145), null, 0);
        if (value > 0) {
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(152, half), color, 0);
        }

        // Example: value 30 with thresholds[firstTier] 4 fills the first cap (8 points), the
        // two-cell span (16 points, width 24) and 6 points of the second cap (width 9, three
        // quarters of its frame); rest is then -2, so the later parts stay empty.
        float rest = value - 8;
        segX = (int) (segX + 1 * segSize);
        span = thresholds[firstTier] - 2;
        half = Math.min(8f * span, rest);
        display.drawSprite(hudTexture, rect(segX, segY, span * segSize, hpHeight), uv(146), null, 0);
        if (rest > 0) {
            // For a span, half / span gives the eighths per cell that uvPartial expects.
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(153, half / span), color, 0);
        }

        rest -= span * 8;
        segX = (int) (segX + span * segSize);
        half = Math.min(8, rest);
        display.drawSprite(hudTexture, rect(segX, segY, 1 * segSize, hpHeight), uv(147), null, 0);
        if (rest > 0) {
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(154, half), color, 0);
        }

        rest -= 8;
        segX = (int) (segX + 1 * segSize);
        span = thresholds[secondTier] - thresholds[firstTier] - 1;
        half = Math.min(8f * span, rest);
        display.drawSprite(hudTexture, rect(segX, segY, span * segSize, hpHeight), uv(148), null, 0);

        if (rest > 0) {
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(155, half / span), color, 0);
        }

        rest -= span * 8;
        segX = (int) (segX + span * segSize);
        half = Math.min(8, rest);
        display.drawSprite(hudTexture, rect(segX, segY, 1 * segSize, hpHeight), uv(149), null, 0);
        if (rest > 0) {
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(156, half), color, 0);
        }

        rest -= 8;
        segX = (int) (segX + 1 * segSize);
        span = thresholds[4] - 1;
        half = Math.min(8f * span, rest);
        display.drawSprite(hudTexture, rect(segX, segY, span * segSize, hpHeight), uv(150), null, 0);
        if (rest > 0) {
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8, 12), uvPartial(157, half / span), color, 0);
        }

        rest -= span * 8;
        segX = (int) (segX + span * segSize);
        half = Math.min(8 * 1, rest);
        display.drawSprite(hudTexture, rect(segX, segY, 1 * segSize, hpHeight), uv(151), null, 0);
        if (rest > 0) {
            // The final fill is trimmed by 1.5 units at its outer end.
            display.drawSprite(hudTexture, rect(segX, segY + 3, segSize * half / 8 - direction * 1.5f, 12), uvPartial(158, half / (1)), color, 0);
        }
    }

    /**
     * Frames come from Chunk.pool[15]. The returned array is the shared uvBuffer, overwritten by
     * the next uv or uvPartial call, so a caller uses it before calling either again.
     */
    final static float[] uv(int texIndex) {
        return uv(Chunk.pool[15].frames[texIndex]);
    }

    final static float[] uv(Viewport viewport) {
        uvBuffer[0] = viewport.left;
        uvBuffer[1] = viewport.top;
        uvBuffer[2] = viewport.width;
        uvBuffer[3] = viewport.height;
        return uvBuffer;
    }

    /**
     * num is in eighths of the frame width. With srcWidth 16 and num 4, the region is 8 wide.
     * drawMeterSegments passes half / span for multi-cell spans, so span 3 and half 12 give srcWidth *
     * 12 / 3 / 8, which is half the frame.
     */
    final static float[] uvPartial(int texIndex, float num) {
        Viewport viewport = Chunk.pool[15].frames[texIndex];
        uvBuffer[0] = viewport.left;
        uvBuffer[1] = viewport.top;
        uvBuffer[2] = viewport.width * num / 8;
        uvBuffer[3] = viewport.height;
        return uvBuffer;
    }

    /**
     * For colorMode above 0 the colour comes from the bar animation, the 0x800 or 4 status bit, or
     * a per-mode table. Otherwise the value picks a band, and for the human player's fighter the
     * same band sets buttons 8 and 9: both from redLevel up, only 8 from furyLevel, none below,
     * and only while inputLock is 0 and no overlay is open.
     */
    final static float[] getBarColor(Hero fighter, float value) {
        if (fighter.colorMode > 0) {
            if (fighter.barAnimState == 2) {
                // Bar animation state 2 pulses the stored colour between half and full alpha.
                return color(fighter.barColor[0], fighter.barColor[1], fighter.barColor[2], (1 + pulseA) * 0.5f);
            }
            if ((fighter.statusFlags & 0x800) != 0) {
                return furyColor;
            }
            if ((fighter.statusFlags & 4) != 0) {
                return maxColor;
            }
            return meterColors[fighter.colorMode - 1];
        }

        boolean enabled = fighter.inputLock == 0 && MenuScreen.overlayDepth == 0;
        float[] col = null;
        // Pulse scaled to 128 steps out of 255: pulseB 0.5 gives 64 / 255, about 0.25.
        float alpha = (int) (pulseB * 128) / 255F;
        if (value >= fighter.meterMax) {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = enabled;
                GameEngine.activeButtons[9].visible = enabled;
            }
            col = color(1, pulseA * 128 / 255F, pulseA * 128 / 255F, 0.95f);
        } else if (value >= fighter.redLevel) {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = enabled;
                GameEngine.activeButtons[9].visible = enabled;
            }
            col = color(1, alpha, alpha, 0.95f);
        } else if (value >= fighter.furyLevel) {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = enabled;
                GameEngine.activeButtons[9].visible = false;
            }
            col = color(alpha, alpha, 1, 0.95f);
        } else if (value >= 24) {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = false;
                GameEngine.activeButtons[9].visible = false;
            }
            // Fixed colours below furyLevel: dark blue from 24, cyan from 12 at lower alpha, grey
            // below 12.
            col = color(0, 0, 0.8f, 0.95f);
        } else if (value >= 12) {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = false;
                GameEngine.activeButtons[9].visible = false;
            }
            col = color(0, 0.8f, 0.8f, 0.8f);
        } else {
            if (fighter.side == BattleEngine.humanSide) {
                GameEngine.activeButtons[8].visible = false;
                GameEngine.activeButtons[9].visible = false;
            }
            col = color(0.8f, 0.8f, 0.8f, 0.95f);
        }
        return col;
    }

    private static ComboEntry[] comboEntries;

    /**
     * collectEntries fills the array and returns how many entries it wrote; drawHud also calls it
     * with null just to count. Rows are 8 units apart, kind 0 entries are dimmed and others take
     * entryColors by row index; the count is returned to the caller.
     */
    public static int drawComboList(float x, float y) {
        int count = GameClient.collectEntries(comboEntries);
        if (count > 0) {
            setFont(MenuScreen.comboFont);
            FloatRect rect = layout(x, y, 320, 20, 0);
            for (int index = 0; index < count; index++) {
                String msg = comboEntries[index].label;
                float[] color;
                if (comboEntries[index].kind == 0) {
                    color = GameEngine.dimColor;
                } else {
                    color = GameEngine.entryColors[index];
                }
                // In debug mode each row also shows its key and value after a '&4' code.
                if (debugMode) {
                    msg += " &4" + comboEntries[index].debugKey + ":" + comboEntries[index].debugValue;
                }
                drawText(msg, rect, color, 0, 0.15f);
                rect.y += 8;
            }
        }
        return count;
    }

    private static StringBuffer inputBuffer;

    // Main HUD draw function
    static final void drawHud() {
        // Drawing order: fighter HUD, banners and callouts, recording notices, input list, coin
        // and level rows, then the popup or the dialog, then the training, stats or replay panel.
        // The popup wins over the dialog, which does not advance while a popup shows. Mode 512
        // draws only fighterA's meter bar, and mode 24576 skips the round HUD of the active
        // player's fighter.
        if (!MatchState.hudHidden && (hudFlags & 1) == 1) {
            drawMeterBar(fighterA, 0, hudY);

            if (MatchState.mode != 512) {
                if (MatchState.mode != 24576 || MenuScreen.activePlayer != fighterA.side) {
                    drawRoundHud(fighterA, fighterB);
                }
                if (MatchState.mode != 24576 || MenuScreen.activePlayer != fighterB.side) {
                    drawRoundHud(fighterB, fighterA);
                }
                drawMeterBar(fighterB, 0, hudY);
                drawTimer();
            }

            // Combo list
            if (GameClient.collectEntries(null) > 0) {
                if (GameClient.localPlayer.role >= 0) {
                    drawComboList(5, GameEngine.isTouch ? 200 : 184);
                }
            }

            // Banners
            setFont(MenuScreen.colorFont);
            // Frame 208 serves as a plain quad tinted by each banner's own colour.
            float[] whiteTint = uv(208);

            int rowId;
            for (rowId = 0; rowId < bannerCount; rowId++) {
                HudBanner fx = banners[rowId];

                display.drawSprite(hudTexture, rect(fx.x, fx.y, laneWidth, 12), whiteTint, fx.color, 0);

                // Text is inset by barGap and fades with the banner's alpha.
                drawText(fx.text, bounds(fx.x + barGap, fx.y, laneWidth - barGap * 1.5f, 12), color(1, 1, 1, fx.color[3]), (fx.direction > 0 ? 0 : 4) | 2, 1);
            }

            // Per-fighter callouts
            for (rowId = 0; rowId < 2; rowId++) {
                Hero p = heroes[rowId];
                Hero other = heroes[rowId ^ 1];
                if (p.callout != null) {
                    setFont(MenuScreen.redFont);
                    // Level below 2: normal size and cool colour. Level 2: at offset 10 while
                    // calloutTime is under 2, else at 10 - 100 * time, e.g. -190 at time 2, off
                    // the left edge. Above 2: width grows by 0.3 per unit of time. Levels 2 and up
                    // are red while time is above 0.
                    float widthScale = p.calloutLevel < 2 ? 1 : p.calloutLevel == 2 ? 1 : p.calloutTime * 0.3f + 1;
                    float offsetX = p.calloutTime < 2 ? 10 : p.calloutLevel == 2 ? 10 - 100 * p.calloutTime : 10;
                    float[] color = p.calloutLevel < 2 ? GameEngine.coolColor : p.calloutTime > 0 ? color(1, 0, 0, 1) : GameEngine.plainColor;
                    // A downed opponent (downState above 1) turns the callout dim and normal size.
                    if (other.downState > 1) {
                        color = GameEngine.dimColor;
                        widthScale = 1;
                    }
                    setFont(MenuScreen.redFont);
                    float width = 0.6f * display.textWidth(p.callout);
                    // Player 0's callout runs from the left edge; player 1's ends at 320 -
                    // offsetX.
                    drawText(p.callout, bounds(rowId == 0 ? offsetX : 320 - offsetX - width, 57, width, 10), color, 3, widthScale * 0.6f);
                    setFont(MenuScreen.miniFont);
                    drawText(p.subCallout, bounds(rowId == 0 ? offsetX : 320 - offsetX - 100, 72, 100, 10), GameEngine.plainColor, rowId == 0 ? 0 : 4, 1);
                }
                // Time falls by 0.05 per frame plus 0.05 per skipped frame, e.g. 0.1 with
                // frameSkip 1; only levels below 2 clear the callout at 0, while levels 2 and up
                // fall twice as fast and keep their text.
                if (p.calloutTime > 0) {
                    if (p.calloutLevel < 2) {
                        p.calloutTime -= 0.05 * GameState.profile.frameSkip + 0.05f;
                        if (p.calloutTime <= 0) {
                            p.callout = null;
                            p.calloutTime = 0;
                        }
                    } else {
                        p.calloutTime -= 0.1 * GameState.profile.frameSkip + 0.1f;
                    }
                }
            }
        }

        // Recording state messages
        if (!MenuScreen.playbackMode && MatchState.phase > 0) {
            // Shown only outside playback while a recording phase is set: 1 ready, 2 or 3
            // recording, 101 replay.
            setFont(MenuScreen.redFont);
            if (MatchState.phase == 1) {
                drawText(localize(MenuScreen.comboChallenge
                        ? "COMBO CHALLENGE #" + (MenuScreen.arcadeStage + 1) + " RECORD READY"
                        : MenuScreen.playbackMode ? "READY" : "READY TO RECORD"), bounds(0, 50, 320, 190), color(1, 1, 0, pulseB), 1, 0.4f);
            } else if (MatchState.phase == 2 || MatchState.phase == 3) {
                drawText(MenuScreen.comboChallenge
                        ? "RECORDING COMBO #" + (MenuScreen.arcadeStage + 1)
                        : localize("RECORDING..."), bounds(0, 50, 320, 190), color(1, 0, 0, pulseA), 1, 0.5f);
            } else if (MatchState.phase == 101) {
                drawText(localize("REPLAY"), bounds(0, 50, 320, 190), color(1, 0.85f, 0, pulseA), 1, 0.5f);
            }
        }

        // Recorded input list
        if (MatchState.phase >= 0) {
            String replayName = "";
            int lines;
            String replayContent;
            // In playback below phase 10 the replay's stored text is shown; otherwise the live
            // input log, with extraSize as its line count.
            if (MenuScreen.playbackMode && MatchState.phase < 10) {
                String replayBuffer = GameClient.replayBlock.comment;
                boolean flip = heroes[MenuScreen.activePlayer].units[0].facing < 0;

                // Copy the inputs, swapping 4 and 6 when the facing is negative
                inputBuffer.setLength(0);
                // Lines are counted by carriage returns, starting at 1 because text without a
                // break is one line.
                lines = 1;
                int newlineCount = 0;
                for (int i = 0; i < replayBuffer.length(); i++) {
                    char c = replayBuffer.charAt(i);
                    if (flip) {
                        if (c == '4') {
                            c = '6';
                        } else if (c == '6') {
                            c = '4';
                        }
                    }
                    if (c == '\r') {
                        newlineCount++;

                        // Mark the highlighted line
                        if (newlineCount == GameClient.replayBlock.extraSize) {
                            // The '&9' code goes in just before the extraSize-th carriage return,
                            // so the highlight starts at that break; extraSize 2 marks from the
                            // second break on.
                            inputBuffer.append("&9");
                        }
                        lines++;
                    }
                    inputBuffer.append(c);
                }
                replayContent = inputBuffer.toString();
                replayName = String.format(localize("%d HITS"), GameClient.replayBlock.hitsGoal);
            } else {
                // In progress recording
                lines = GameClient.replayBlock.extraSize;
                replayContent = MatchState.inputLog.toString();
            }

            if (replayContent.length() > 0) {
                // The panel sits left at x 15 for player 0 and right at x 245 otherwise; the
                // smaller scale applies on screens wider than 640.
                float panelX = MenuScreen.activePlayer == 0 ? 15 : 245;
                float bgScale = GameEngine.screenWidth > 640 ? 0.27f : 0.38f;

                // Draw input record name
                if (replayName.length() > 0) {
                    setFont(MenuScreen.miniFont);
                    drawText(replayName, bounds(panelX, 38, 48, 35), GameEngine.accentColor, 4, 0.75f);
                }

                // Dark background
                fillRect(panelX, 45, 48, 420 * bgScale, color(0, 0, 0, 0.65f));

                // Up to 12 lines keep the full scale and more shrink it to fit. Example: bgScale
                // 0.38 and 24 lines give 0.19.
                float m = bgScale * 12 / Math.max(1, lines);
                if (m > bgScale) {
                    m = bgScale;
                }
                setFont(MenuScreen.symbolsFont);
                drawText(replayContent, bounds(5 + panelX, 50, 100, 190), color(1, 1, 1, 0.75f), 0, m);
            }
        }

        // Coin balance at the top for modes without bit 0x400; modes with it draw the balance on
        // the level row instead.
        if ((MatchState.mode & 0x400) == 0
            && MenuScreen.overlayDepth == 0) {
            MenuScreen.drawCoinBalance(12, 1, 0);
        }

        // Level display
        if (!MatchState.hudHidden && (hudFlags & 1) == 1
            && (MatchState.mode & 0x400) != 0 && MenuScreen.overlayDepth == 0) {
            // Level row position from centerY: touch layouts add 2 in mode 1041 and 45 otherwise,
            // non-touch layouts add 27.
            int rowY = centerY + (GameEngine.isTouch ? MatchState.mode == 1041 ? 2 : 45 : 27);
            setFont(MenuScreen.miniFont);
            // Level is shown in twentieths with two decimals, e.g. 45 as 2.25.
            drawText(localize("LEVEL") + String.format(" %.2f", (MatchState.fighter.level) / 20f), bounds(0, GameEngine.isTouch ? (MatchState.mode == 1041 ? rowY - 3 : rowY - 16) : rowY + 6, 320, 18), null, 3, 1);
            MenuScreen.drawCoinBalance(12, rowY - 2, 0);
            if (MatchState.fighter.typeIndex > 0 || MatchState.fighter.effect != 0) {
                String name = levelTypes[MatchState.fighter.typeIndex].name;
                float[] color;

                color = GameEngine.alertColor;
                setFont(MenuScreen.redFont);
                drawText(name, bounds(0, rowY, 308, 18), color, 4, 0.5f);
                // Mode 1041 adds the effect tag while the other fighter still has life tokens, one
                // line lower (55 on touch, 15 otherwise) when a type name was drawn.
                if (MatchState.mode == 1041 && heroes[MenuScreen.activePlayer ^ 1].lifeTokens > 0 && MatchState.fighter.effect != 0) {
                    setFont(MenuScreen.miniFont);
                    if (MatchState.fighter.typeIndex > 0) {
                        rowY += GameEngine.isTouch ? 55 : 15;
                    }
                    if (MatchState.fighter.effect == 1) {
                        drawText(localize("(SOUL-EATER)"), bounds(0, rowY, 308, 18), GameEngine.drainColor, 4, 1);
                    } else if (MatchState.fighter.effect == 2) {
                        drawText(localize("(LIFE-GIVER)"), bounds(0, rowY, 308, 18), GameEngine.nameColor, 4, 1);
                    }
                }
            }
        }

        // Timed popup message
        if (messageTime > 0 || messageTime == 0 && message == null) {
            // Takes over a message the menus set: any positive time, or time 0 with a null
            // message, which clears the popup. Time 0 with text is ignored, and messageTime
            // returns to -1 so each handoff runs once.
            pendingMessage = message;
            messageTimer = messageTime;
            messageTime = -1;
        }
        setFont(MenuScreen.miniFont);
        if (pendingMessage != null) {
            float alpha = 1;
            // Fade in and out
            if (messageTimer > 2500) {
                // Fades in above 2500 and out below 500 of the timer, e.g. 2750 gives alpha 0.5,
                // as does 250.
                alpha = (3000 - messageTimer) / 500f;
            }
            if (messageTimer < 500) {
                alpha = messageTimer / 500f;
            }
            fillRect(70, 70, 180, 70, color(0, 0, 0, 0.8f * alpha));
            float[] alphaColor = color(1, 1, 1, alpha);
            display.drawSprite(hudTexture, rect(70, 70, 180, 70), uv(117), alphaColor, 0);
            copyVector(alphaColor, GameEngine.accentColor);
            alphaColor[3] = alpha;

            setFont(MenuScreen.colorFont);
            drawText(pendingMessage, layout(80, 70, 160, 70, 0), alphaColor, 3, 0.5f);
            if (!GameEngine.paused) {
                messageTimer -= 16;
            }
            // When the popup expires, phase 4 opens the upload dialog and any other phase resets
            // the round.
            if (messageTimer <= 0) {
                pendingMessage = null;
                messageTimer = 0;
                if (MatchState.phase == 4) {
                    MenuScreen.showUploadDialog();
                } else {
                    BattleEngine.resetRound(false);
                }
            }
        } else if (currentMessage != null) {
            float alpha = 1;
            // Fade out
            if (dialogDelay > 500) {
                // Example: dialogDelay 750 gives alpha 0.5; the box is opaque from 500 down.
                alpha = (1000 - dialogDelay) / 500f;
            }
            fillRect(40, 60, 240, 120, color(0, 0, 0, 0.8f * alpha));
            float[] alphaColor = color(1, 1, 1, alpha);
            display.drawSprite(hudTexture, rect(40, 60, 240, 120), uv(117), alphaColor, 0);
            display.drawSprite(hudTexture, rect(250, 40, 40, 40), uv(116), alphaColor, 0);
            copyVector(alphaColor, GameEngine.nameColor);
            alphaColor[3] = alpha;

            setFont(MenuScreen.colorFont);
            drawText(currentMessage, layout(50, 60, 225, 120, 0), alphaColor, 18, 0.5f);
            // A negative delay shows the continue prompt, worded for keyboard, buttons or touch.
            if (dialogDelay < 0) {
                copyVector(alphaColor, GameEngine.hotColor);
                alphaColor[3] = 0.4f + 0.6f * pulseB;
                String message = GameEngine.hasKeyboard ? localize("Press Any Key") : !GameEngine.isTouch ? localize("Press Any Button") : localize("Touch Screen to Continue");
                drawText(message, layout(40, 60, 230, 110, 0), alphaColor, 12, 0.3f);
            }

            // Current page dismissed
            if (pendingDialog == null) {
                // Page dismissed: move to the next page, or end the dialog after the last one.
                pageIndex++;
                prefixFlag = 0;
                if (messagePages[pageIndex] != null) {
                    // Progress to the next page
                    currentMessage = messagePages[pageIndex];

                    // A leading '$' marks a page with the extra icon
                    if (currentMessage.startsWith("$")) {
                        // Two leading characters are removed, the '$' and the one after it.
                        prefixFlag = 1;
                        currentMessage = currentMessage.substring(2);
                    }
                    startDialog("", 1000, 0);
                } else {
                    if (MatchState.mode == 1041) {
                        MatchState.running = true;
                    }
                    currentMessage = null;

                    // All pages read - cleanup
                    endDialog();
                }
                // The dialog fighter is frozen on frames where a page was dismissed and unfrozen
                // while a page waits.
                if (MenuScreen.dialogFighter >= 0) {
                    heroes[MenuScreen.dialogFighter].frozen = true;
                }
            } else {
                if (MenuScreen.dialogFighter >= 0) {
                    heroes[MenuScreen.dialogFighter].frozen = false;
                }
            }

            if (prefixFlag != 0) {
                display.drawSprite(hudTexture, rect(3, hudY - 15, 150, 40), uv(117), color(1, 1, 1, pulseB), 1024);
            }
        }

        // Training Stats
        if (MatchState.mode == 512 && currentMessage == null && (hudFlags & 1) == 1) {
            // Training rows are drawn only while no dialog is open.
            int rowY = GameEngine.isTouch ? 5 : 10;
            setFont(MenuScreen.colorFont);
            drawText(trainingTitle, layout(140, rowY, 180, 10, 0), GameEngine.accentColor, 3, 0.42f);
            rowY += 20;

            FloatRect valueRect = layout(280 - valueColumnOffset * 1, rowY, 70, 20, 1);
            FloatRect labelRect = layout(valueRect.x - labelColumnOffset * 1 * 1.4f, rowY, 70, 20, 0);

            float[] color;
            // Counts down once per drawn frame; the row at splitIndex swaps alert and plain
            // colours every 2 frames through flashTimer % 4.
            if (flashTimer > 0) {
                flashTimer--;
            }

            String name;
            for (int row = 0; row < lineCount; row++) {
                // Row text comes from slotNamesP1 or slotNamesP2 by which way the active player's
                // fighter faces.
                if (heroes[MenuScreen.activePlayer].units[0].facing > 0) {
                    name = slotNamesP1[row];
                } else {
                    name = slotNamesP2[row];
                }

                color = row < splitIndex ? GameEngine.alertColor : GameEngine.nameColor;

                if (flashTimer > 0 && row == splitIndex) {
                    color = (flashTimer % 4) < 2 ? GameEngine.alertColor : GameEngine.plainColor;
                }

                setFont(MenuScreen.colorFont);
                // A row without a value moves its label 70 units right for that row only.
                if (name.length() == 0) {
                    labelRect.x += 70;
                }
                drawText(slotLabels[row], labelRect, color, 0, 0.4f * 1);

                if (name.length() == 0) {
                    labelRect.x -= 70;
                } else {
                    setFont(MenuScreen.symbolsFont);
                    drawText(name, valueRect, null, 0, 0.4f * 1);
                }
                labelRect.y += 16 * 1;
                valueRect.y += 16 * 1;
            }
        } else if ((hudFlags & 2) == 2 && MatchState.mode == 0x20) {
            // Stats panel for mode 0x20: page 0 shows damage figures, page 1 frame data, 16 units
            // per row.
            setFont(MenuScreen.redFont);
            FloatRect leftRect = layout(180, 60, 80, 20, 0);
            FloatRect rightRect = layout(230, 60, 80, 20, 1);

            float[] col = color(1, 1, 0.1f, 0.9f);

            if (StatsPanel.page == 0) {
                drawText(localize("DAMAGE:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.damageText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;

                drawText(localize("COMBO DMG:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.comboDamageText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;

                drawText(localize("DMG MULTIPLIER:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.multiplierText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;
            } else if (StatsPanel.page == 1) {
                drawText(localize("START-UP:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.startupText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;

                drawText(localize("ACTIVE:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.activeText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;

                drawText(localize("RECOVERY:"), leftRect, col, 2, 0.45f);
                drawText(MatchState.recoveryText, rightRect, col, 6, 0.45f);
                leftRect.y += 16;
                rightRect.y += 16;
            }
        } else if (MatchState.mode == 4096) { // Replay progress
            // The seconds shown are usagePercent() and packedPercent() divided by 1000.
            int secs = GameClient.replayBlock.usagePercent() / 1000;
            int total = GameClient.replayBlock.packedPercent() / 1000;
            setFont(MenuScreen.miniFont);
            String reason = String.format(localize("REPLAY: %d/%d secs"), secs, total);
            if (debugMode && GameClient.replayBlock.frameIndex == -2) {
                // Debug: compare the recorded inputs and flag a mismatch
                byte first0 = GameClient.inputAt(0, 0);
                byte second0 = GameClient.inputAt(0, 1);
                byte first1 = GameClient.inputAt(1, 0);
                byte second1 = GameClient.inputAt(1, 1);
                reason = String.format("%d: %s/%s = %s/%s", GameClient.replayBlock.frame, inputNames[first0], inputNames[second0], inputNames[first1], inputNames[second1]);
                if (first0 != first1 || second0 != second1) {
                    GameEngine.desyncFlag = 1;
                }
            }
            drawText(reason, layout(0, 2, 318, 20, 0), null, 4, 1);
        }
    }

    /**
     * Runs alongside drawHud: eases centerY, sets the layout positions, advances trailing health
     * for both fighters, then slides and fades the banners.
     */
    static final void updateEffects() {
        if (!MatchState.running) {
            // Ease the vertical offset back
            centerY = centerY * 4 / 5;
        }

        // Layout depends on touch mode
        if (GameEngine.isTouch && (MatchState.mode & 0x1000) == 0) {
            // Touch layout unless mode bit 0x1000 is set; these positions overwrite any set
            // elsewhere on every call.
            labelY = 20 - 1;
            hudY = 45 - 12;
            baseY = 3;
            BattleEngine.viewYOffset = 15f;
        } else {
            labelY = 19 - 4;
            hudY = 203;
            baseY = 28;
            BattleEngine.viewYOffset = 13f;
        }

        edgeMargin = 8;
        slotOffset = 15;

        updateRecovery(fighterA);
        updateRecovery(fighterB);

        // Banner slide-in and fade-out
        int direction;
        // A sliding banner moves 9 units per call, so one starting from 100 settles after 12 calls
        // (100 - 9 * 12 = -8, below 1). While it slides, each later, older banner on its side
        // drops 1.5 units per call, making room below.
        for (int index = 0; index < bannerCount; index++) {
            HudBanner fx = banners[index];
            if (fx.state == 0) {
                fx.slide -= 9;
                if (fx.slide < 1) {
                    fx.state = 1;
                    fx.slide = 0;
                }
                // Push later banners on the same side down
                direction = fx.direction;
                for (int other = index + 1; other < bannerCount; other++) {
                    if (banners[other].direction == direction) {
                        banners[other].y += 1.5f;
                    }
                }
                fx.x = fx.direction > 0 ? 0 - fx.slide : 320 - laneWidth + fx.slide;
                fx.color[3] = 1;
            } else {
                // Settled banners stay at their edge and lose one life per call, fading over the
                // last 20: life 10 gives alpha 0.5.
                fx.x = fx.direction > 0 ? 0 : 320 - laneWidth;
                fx.life -= 1;
                if (fx.life < 0) { // expired
                    // Expiry shortens the live count, which drops the last, oldest slot.
                    bannerCount--;
                } else if (fx.life < 20) { // fade this one
                    fx.color[3] = fx.life / 20F;
                }
            }
        }
    }

    /** Timer text */
    private static void drawTimer() {
        if (MatchState.timerVisible) {
            // The cast truncates and one-digit times get a leading zero: 7.9 shows '07'.
            String msg = String.valueOf((int) MatchState.timeLeft);
            if (msg.length() < 2) {
                msg = 0 + msg;
            }
            setFont(MenuScreen.redFont);
            // Between 0 and 10 seconds the text blinks between alert and plain.
            drawText(msg, bounds(0, labelY + centerY - 2, 320, 32), MatchState.timeLeft > 0 && MatchState.timeLeft < 10 ? (blink ? GameEngine.alertColor : GameEngine.plainColor) : GameEngine.plainColor, 1, 0.5f);
        }
    }

}
