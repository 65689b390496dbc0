/*
 * Draws one scrolling menu list and the screen-specific panels, cards and overlays around it, and
 * keeps online match state moving while a menu is shown. Each instance holds the list's box, its
 * Choice rows, the selection and the scroll and drag state. render() draws a whole frame in
 * layers, reading shared data from the MenuScreen, BattleEngine, GameClient and GameState statics
 * and picking a draw helper by MenuScreen.screenState. handleInput turns a key code or pointer
 * position into a result code, and stepMenuValue activates or cycles the selected Choice. update
 * and updateScroll move scrollOffset, while the static particle, drift, colour and text scratch
 * fields are shared by every instance and reused by one helper after another within a frame.
 */
package game;

import fight.util.ComboEntry;
import fight.util.GameClient;
import fight.util.MatchSetup;
import app.data.Choice;
import app.data.CompressedBlock;
import app.data.Label;
import app.data.PlayerState;

import java.util.Random;
import java.util.Vector;

public class MatchView {
    /**
     * Per-frame background map drift in each axis, and a countdown that picks a new random drift
     * when it reaches zero; all three are static, so every view shares one backdrop motion.
     */
    private static float driftX;
    private static float driftY;
    private static float driftTimer;
    /**
     * One hundred particles of eight floats each, as spawnParticle lays them out: position x and
     * y, width, height, velocity x and y, then acceleration x and y. Created lazily on the first
     * drawParticles call.
     */
    private static float[] particles;
    /**
     * Loaded together with the particle array on the first drawParticles call; only flareTexture
     * is passed to the batch draw.
     */
    private static int flareTexture;
    private static int flare2Texture;
    /**
     * Counts result-screen frames on which both players' post-match choices are known (or either
     * picked 3); the shared choice is acted on only after it passes GameClient.syncFrame * 5.
     */
    public static int syncCount;
    /**
     * Applied once in the constructor to row height and font scale, so changing it affects only
     * views built afterwards.
     */
    public static float uiScale = 0.8F;
    /**
     * Shared scratch text; every user calls setLength(0) before appending, so its contents are
     * valid only until the next helper runs.
     */
    static StringBuffer textBuffer = new StringBuffer();
    static Random rng = new Random();
    /**
     * Shared RGBA scratch colour. Helpers overwrite its four components between draw calls, so
     * each draw call uses whatever values it holds at that moment.
     */
    private static float[] colorTint = new float[4];
    /**
     * Icon frame lookup used by the tier icon and by Choice.height icons; each lookup is guarded
     * by a length check, so an id at or past its length draws no icon.
     */
    private static int[] iconIndices = {};
    /**
     * The rows of this list; only the first itemCount entries are drawn, hit-tested or searched.
     * Stays null until setItems is called.
     */
    private Choice[] items;
    int menuId;
    int itemCount;
    float startX;
    float startY;
    float lastX;
    float lastY;
    /**
     * previousY and scrollDelta are drag state for updateScroll; maxScroll is how far the content
     * is taller than the box, floored at 0.
     */
    float previousY;
    float scrollDelta;
    float maxScroll;
    /**
     * Vertical offset of the rows, 0 at the top and negative as the list scrolls down; render adds
     * it to top to place the first row.
     */
    float scrollOffset;
    Label title;
    /**
     * The list's box in the 320 by 240 screen space; hit tests, fades and scroll margins are
     * measured against top and height.
     */
    int left;
    int top;
    int width;
    int height;
    /**
     * Index of the focused row; render draws it larger and pulsing, and key navigation nudges
     * scrollOffset to keep it in view.
     */
    int selectedIndex;
    /**
     * The top at construction; resetScroll puts top back to it.
     */
    int initialY;
    /**
     * Item height times uiScale, e.g. 20 * 0.8 = 16; used as the row pitch in render, handleInput,
     * setItems and the cursor position.
     */
    float rowHeight;
    float fontScale;
    /**
     * Bit 0 centres the list around sprite 4's x instead of placing it from left; the value is
     * also the text alignment of labels on non-cycling rows.
     */
    int alignment;
    /**
     * Row drawn 1.2 times larger on top of any selection scaling; -1 marks no such row.
     */
    int highlighted;
    /**
     * Set to 1 by the constructor, setItems and refresh whenever the rows or their layout change.
     */
    int refreshState;
    // the screen the BACK key returns to from this menu (backScreen; layoutReady in a few menus)
    int backScreen;
    int layoutReady;
    // the touch on this menu: where it went down, where it is, how far and how fast it dragged
    float scrollX;
    float scrollY;
    float prevScrollY;
    float columnX;
    float columnY;
    float touchX;
    float touchY;
    float dragDistance;
    float dragSpeed;
    int detailColumn;

    /**
     * Both sizes are scaled by the static uiScale here, so with uiScale 0.8 an itemHeight of 20
     * gives rowHeight 16 and a fontScale of 0.5 gives 0.4. The list starts unscrolled with row 0
     * selected and no highlighted row; items stay null until setItems.
     */
    MatchView(Label menu, int x, int y, int width, int height, int itemHeight, float fontScale, int alignment) {
        title = menu;
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        selectedIndex = 0;
        initialY = top;
        rowHeight = itemHeight * uiScale;
        this.fontScale = uiScale * fontScale;
        this.alignment = alignment;
        highlighted = -1;
        refreshState = 1;
    }

    /**
     * Reads one side's fighter setup from GameClient input stream `source` in a fixed order:
     * fighter index, colour string, state variant, control type, assist level, auto flag, hero
     * variant, extra colour and taunt. It then may read the random seed and finally GameState's
     * control type for the side. The sender must write the same values in the same order, or every
     * later field is shifted. Returns the fighter index.
     */
    private static int readFighterSetup(int side, int source) {
        int fighter = GameClient.readInt(source, "");
        // An index outside fighterNames falls back to fighter 0; e.g. with 12 names, a received 12
        // or -1 both become 0.
        if (fighter < 0 || fighter >= MenuScreen.fighterNames.length) {
            fighter = 0;
        }
        // An empty colour string leaves the side's palette untouched, but colorCode is still
        // overwritten with it below.
        String colors = GameClient.readString(source, "");
        // Six integers are decoded from the string and scaled into the palette of this side.
        if (colors.length() > 0) {
            int[] values = new int[6];
            ScriptLoader.decodeInts(values, colors, 0, colors.length());
            MenuScreen.scaleParams(BattleEngine.state.palettes[side], values, 0);
        }
        BattleEngine.heroes[side].colorCode = colors;
        BattleEngine.state.characters[side] = fighter;
        BattleEngine.state.variants[side] = GameClient.readInt(source, "");
        BattleEngine.heroes[side].controlType = GameClient.readInt(source, "");
        BattleEngine.heroes[side].assistLevel = GameClient.readInt(source, "");
        BattleEngine.heroes[side].autoMode = GameClient.readInt(source, "") != 0;
        BattleEngine.heroes[side].variant = GameClient.readInt(source, "");
        BattleEngine.heroes[side].extraColor = GameClient.readInt(source, "");
        BattleEngine.heroes[side].taunt = GameClient.readString(source, "");
        // In beginner rooms, any hero whose assist level is 0 is raised to 5. Both heroes are
        // checked on every call, not just `side`.
        if (GameClient.roomMode == 1 && MenuScreen.currentRoom.beginnerMode != 0) {
            if (BattleEngine.heroes[0].assistLevel == 0) {
                BattleEngine.heroes[0].assistLevel = 5;
            }
            if (BattleEngine.heroes[1].assistLevel == 0) {
                BattleEngine.heroes[1].assistLevel = 5;
            }
        }
        // Boss powers come from the current room only in room mode 1 and are cleared to 0
        // otherwise.
        BattleEngine.state.bossPowers = GameClient.roomMode == 1 ? MenuScreen.currentRoom.bossPowers : 0;
        // Seed source: a participant (role 0 or 1) reads it from stream 1 only while reading side
        // 0, so with role 1 the call for enemy side 0 reads it and with role 0 nothing is read. A
        // spectator (role below 0) reads it from stream 0 on each call.
        if (GameClient.localPlayer.role >= 0 && side == 0) {
            GameState.state.randomSeed = GameClient.readInt(1, "");
        } else if (GameClient.localPlayer.role < 0) {
            GameState.state.randomSeed = GameClient.readInt(0, "");
        }
        // This read comes after the optional seed read, so it lands on a different position of the
        // stream depending on the role and side.
        GameState.heroes[side].controlType = GameClient.readInt(source, "");
        return fighter;
    }

    /**
     * Length helpers used as loop bounds and range checks in the card and control-label drawing.
     */
    private int sizeOf(int[] a) {
        return a.length;
    }

    private int sizeOf(Label[] a) {
        return a.length;
    }

    private int sizeOf(float[][] a) {
        return a.length;
    }

    private int sizeOf(int[][] a) {
        return a.length;
    }

    /**
     * Draws a level card for a PlayerState at x, y: background, name, level, portrait, one row per
     * stat label, counter bonus, skill and, when a boss tier applies, a boss icon row. Values that
     * differ from stats.savePoint get the saved value appended in a "&1(...)" suffix. Drawing the
     * portrait also writes BattleEngine.heroes[slot].extraColor and state.characters[slot], so
     * calling it changes battle state for that slot. Nothing is drawn for a null stats or a
     * negative slot.
     */
    private void drawLevelCard(int slot, PlayerState stats, int x,
                               int y, int width, int padding, int gap) {
        if (stats != null && slot >= 0) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            // The background is a 256 by 215 atlas region stretched 5 units beyond the card on
            // each side.
            ScriptLoader.display.drawSprite(GameEngine.iconsTexture,
                    ScriptLoader.rect(x - 5, y - 5, width + 10, padding + 18),
                    ScriptLoader.rect(0.0F, 590.0F, 256.0F, 215.0F),
                    null, 0);
            int textY = y + 2;
            FloatRect textRect = ScriptLoader.bounds((float) x, (float) (textY - 4), (float) width, (float) gap);
            ScriptLoader.drawText(stats.name, textRect, GameEngine.highlightColor, 2, 0.175F);
            textRect.y += gap * 1.5F;
            textBuffer.setLength(0);
            textBuffer.append(String.format(localize("LEVEL %d"), Integer.valueOf(stats.level)));
            // The saved level follows only when it differs, e.g. "LEVEL 45 &1(41)".
            if (stats.level != stats.savePoint.level) {
                textBuffer.append(" &1(").append(stats.savePoint.level).append(")");
            }
            ScriptLoader.drawText(textBuffer.toString(), ScriptLoader.layout(textRect.x,
                    textRect.y + 3.0F, textRect.width, textRect.height, 1), GameEngine.tooltipColor, 6,
                    1.2F * 0.175F);
            // Skill values 107 and 108 pick palette draw states 2 and 3 with no extra colour; any
            // other value uses state 0 and takes extraColor from palette entry 6.
            if (stats.fighter >= 0) {
                BattleEngine.heroes[slot].extraColor = stats.values[5] != 107
                        && stats.values[5] != 108 ? stats.palette[6] : 0;
                int state = stats.values[5] == 107 ? 2 : stats.values[5] == 108 ? 3
                        : 0;
                BattleEngine.state.characters[slot] = stats.fighter;
                int color = BattleEngine.paletteDrawMode(slot, state);
                MenuScreen.setCustomPalette(stats.palette);
                // Portrait is 1.8 rows square, e.g. 18 units for a gap of 10, taken from frame
                // fighter + 210 of pool 15, the same offset every portrait draw here uses.
                float width2 = gap * 1.8F;
                ScriptLoader.display.drawSprite(
                        TrainingHud.atlas,
                        ScriptLoader.rect(x, textY + gap, width2, width2),
                        Chunk.pool[15].frames[stats.fighter + 210].uv(),
                        null, color);
            }
            textRect.y += gap * 2.0F;
            // One row per stat label; stats.values and savePoint.values are indexed by the label
            // position, so both need at least as many entries as statLabels.
            for (int i = 0; i < sizeOf(BattleEngine.statLabels); i++) {
                textBuffer.setLength(0);
                textBuffer.append(stats.values[i]);
                if (stats.values[i] != stats.savePoint.values[i]) {
                    textBuffer.append(" &1(").append(stats.savePoint.values[i]).append(")");
                }
                drawStatRow(BattleEngine.statLabels[i].alias,
                        textBuffer.toString(), textRect, gap);
            }
            // values[4] is shown as the counter bonus with a "+%" prefix, e.g. "+%12", plus the
            // saved value when it differs.
            int i = stats.values[4];
            int j = stats.savePoint.values[4];
            textBuffer.setLength(0);
            textBuffer.append("+%").append(i);
            if (i != j) {
                textBuffer.append(" &1(").append(j).append(")");
            }
            drawStatRow(localize("Counter Bonus"),
                    textBuffer.toString(), textRect, gap);
            String skill = "";
            // A skill exists when values[5] is at least 100; skills are indexed by value - 100.
            // Text longer than 20 characters is cut to 18 plus "...", so 25 characters show as 21.
            if (stats.values[5] >= 100) {
                textBuffer.setLength(0);
                textBuffer.append(BattleEngine.skills[stats.values[5] - 100].alias);
                // The saved skill is appended only when it is above 100 and differs from the
                // current one.
                if (stats.savePoint.values[5] > 100 && stats.values[5] != stats.savePoint.values[5]) {
                    textBuffer.append(" &1(").append(
                            BattleEngine.skills[stats.savePoint.values[5] - 100].alias).append(")");
                }
                skill = textBuffer.length() > 20 ? textBuffer.substring(0, 18) + "..."
                        : textBuffer.toString();
            }
            drawStatRow(localize("Skill"), skill, textRect, gap);
            // The boss tier comes from BattleEngine.state.fighter's level, not from stats: (level
            // - 1) / 20, so level 45 gives 2 and level 0 gives 0 through integer division. No boss
            // row is drawn when the tier is past bossTable.
            int difficulty = (BattleEngine.state.fighter.level - 1) / 20;
            if (difficulty >= 0 && difficulty < sizeOf(BattleEngine.bossTable)) {
                // Each bossTable row is an icon frame offset and an index into bossColors.
                int icon = BattleEngine.bossTable[difficulty][0];
                int difficultyColor = BattleEngine.bossTable[difficulty][1];
                // The icon is 1.25 rows square and right-aligned in the current row; the label row
                // after it advances textRect.
                float width3 = textRect.height * 1.25F;
                ScriptLoader.display.drawSprite(
                        TrainingHud.atlas,
                        ScriptLoader.rect(
                                textRect.x + textRect.width - width3,
                                textRect.y, width3, width3),
                        Chunk.pool[15].frames[icon + 210].uv(),
                        null, BattleEngine.bossColors[difficultyColor]);
                drawStatRow(localize("BOSS FIGHT"), "", textRect, gap);
            }
        }
    }

    /**
     * Draws an online profile card for a ComboEntry: background, name, rank, flag, tier icon and
     * tier name, portrait and a column of stat rows. Negative stats are unknown and shown as "?".
     * The boss argument, which callers pass as the room mode or a constant, adds a LOSES row when
     * 0 and a CASUAL MATCHES row when 1.
     */
    private void drawPlayerCard(ComboEntry entry, int x, int y, int width,
                                int padding, int gap, int boss) {
        ScriptLoader.setFont(MenuScreen.miniFont);
        ScriptLoader.fillRect(x - 5, y - 5, width + 10, padding + 10,
                ScriptLoader.color(0.0F, 0.0F, 0.4F, 0.7F));
        ScriptLoader.display.drawSprite(GameEngine.iconsTexture, ScriptLoader.rect(x - 5, y - 5,
                width + 10, padding + 15),
                ScriptLoader.rect(0.0F, 590.0F, 256.0F, 215.0F), null, 0);

        // The low three bits of tier give 0 to 7, indexing tierNames and tierColors.
        int difficulty = entry.tier & 7;

        FloatRect textRect = ScriptLoader.bounds((float) x, (float) (y - 4), (float) width, (float) gap);
        ScriptLoader.drawText(entry.name, textRect, GameEngine.highlightColor, 2,
                0.2F);
        // The rank is drawn in the same rect as the name but with another alignment code, only
        // when positive.
        if (entry.rank > 0) {
            ScriptLoader.drawText("" + entry.rank, textRect, GameEngine.highlightColor,
                    6, 0.2F);
        }
        textRect.y += gap * 1.5F;

        // The flag texture is loaded on first draw and cached on the entry; 0 means not loaded yet
        // and only a positive id is drawn.
        if (entry.flagTexture == 0) {
            entry.flagTexture = ScriptLoader.display.loadTexture(
                    "flags/" + ScriptLoader.flagName(entry.country), false,
                    0);
        }
        if (entry.flagTexture > 0) {
            ScriptLoader.drawImage(entry.flagTexture, ScriptLoader.layout(x, textRect.y
                    - 1.0F, gap * 2, gap * 2, 1), null, null);
        }
        // Text moves right past the two-row-wide flag and sinks half a row so the tier icon and
        // name sit beside it.
        textRect.x = gap * 2 + x;
        textRect.y += (float) (gap / 2);
        textRect.height = gap;
        // the tier icons' table is blank in this code (iconIndices): no icon then
        if ((difficulty & 7) < iconIndices.length)
        ScriptLoader.display.drawSprite(Chunk.pool[15].textureIds[0], ScriptLoader.rect(
                textRect.x - 1.0F, textRect.y - 1.0F, gap + 2, gap + 2),
                Chunk.pool[15].frames[iconIndices[difficulty & 7]].uv(),
                null, 0);
        textRect.x += (float) (gap + 1);
        ScriptLoader.drawText(GameState.tierNames[difficulty].alias, textRect,
                GameEngine.tierColors[difficulty], 2, 0.75F * 0.2F);
        // Restores the card's x and width and lifts the rect back by the half row, so stat rows
        // start under the flag.
        textRect.x = x;
        textRect.width = width;
        textRect.y -= (float) (gap / 2);
        // The portrait is right-aligned at the card edge, one gap below the top, and skipped for a
        // negative icon.
        if (entry.fighterIcon >= 0) {
            float width2 = gap * 1.8F;
            ScriptLoader.display.drawSprite(
                    TrainingHud.atlas,
                    ScriptLoader.rect(x + width - width2, y + gap,
                            width2, width2),
                    Chunk.pool[15].frames[entry.fighterIcon + 210].uv(),
                    null, 0);
        }
        textRect.y += gap * 2.0F;
        drawStatRow(localize("SCORE:"), entry.score >= 0 ? String
                .valueOf(entry.score) : "?" + localize(""), textRect, gap);
        drawStatRow(localize("WINS:"), entry.wins >= 0 ? String
                .valueOf(entry.wins) : "?", textRect, gap);
        if (boss == 0) {
            drawStatRow(localize("LOSES:"), entry.losses >= 0 ? String
                    .valueOf(entry.losses) : "?", textRect, gap);
        }
        // Win ratio is an integer percentage, e.g. 7 wins in 9 matches gives 700 / 9 = 77 and
        // shows "%77"; with no matches it shows "??".
        drawStatRow(localize("WIN RATIO:"),
                entry.matches > 0 ? ("%" + String.valueOf(entry.wins * 100
                        / entry.matches)) : "??", textRect, gap);
        if (boss == 1) {
            drawStatRow(localize("CASUAL MATCHES:"), entry.casualMatches >= 0 ? String
                    .valueOf(entry.casualMatches) : "?", textRect, gap);
        }
        // Disconnects, as a percentage of matches, take the place of the draws row; draws are
        // shown only when there are no disconnects to report.
        if (entry.disconnects > 0 && entry.matches > 0) {
            drawStatRow(
                    localize("DISCONNECTS:"),
                    ("%" + String.valueOf(entry.disconnects * 100
                            / entry.matches)), textRect, gap);
        } else if (entry.draws > 0) {
            drawStatRow(localize("DRAWS:"),
                    String.valueOf(entry.draws), textRect, gap);
        }
        drawStatRow(localize("SYSTEM:"), entry.platform, textRect, gap);
    }

    /**
     * Draws a room summary card: filter name and serial, the rounds, beginner and boss-power
     * options looked up by index, a password notice, the player count and one line per occupied
     * slot. A null room draws nothing.
     */
    private void drawRoomCard(MatchSetup room, int x, int y,
                              int width, int padding, int gap) {
        if (room == null) {
            return;
        }
        ScriptLoader.setFont(MenuScreen.miniFont);
        ScriptLoader.display.drawSprite(GameEngine.iconsTexture,
                ScriptLoader.rect(x - 5, y - 5, width + 10, padding + 15),
                ScriptLoader.rect(0.0F, 618.0F, 256.0F, 188.0F), null, 0);
        FloatRect textRect = ScriptLoader
                .bounds((float) x, (float) (y - 2), (float) width, (float) gap);
        ScriptLoader.drawText(room.filter, textRect, GameEngine.highlightColor, 2,
                0.2F);
        ScriptLoader.drawText("" + room.serial, textRect, GameEngine.subtleColor, 6,
                0.75F * 0.2F);
        textRect.y += (float) (gap * 2);
        drawStatRow(localize("Rounds"), MenuScreen.roundOptions[room.roundsIndex].alias,
                textRect, gap);
        drawStatRow(localize("Beginner Mode"),
                MenuScreen.toggleOptions[room.beginnerMode].alias, textRect, gap);
        drawStatRow(localize("Boss Powers"),
                MenuScreen.toggleOptions[room.bossPowers].alias, textRect, gap);
        // The notice appears only for a key longer than one character.
        if (room.key != null && room.key.length() > 1) {
            drawStatRow("&1" + localize("Password Required"), "", textRect, gap);
        }
        textRect.y += (float) gap;
        // Count over slot total, e.g. "1/2" for one player in a two-slot room.
        drawStatRow(localize("Players:"), room.count + "/"
                + room.players.length, textRect, gap);
        // Empty slots are skipped, so the listed numbers can have gaps, e.g. only "2" when slot 0
        // is free.
        for (int i = 0; i < room.players.length; i++) {
            if (room.players[i] != null) {
                ScriptLoader.display.drawSprite(
                        TrainingHud.atlas,
                        ScriptLoader.rect(textRect.x, textRect.y, gap - 1,
                                gap - 1),
                        Chunk.pool[15].frames[room.players[i].fighterIcon + 210].uv(),
                        null, 0);
                // The slot number is indented by three spaces to leave room for the portrait drawn
                // at the row's left; these rows are one unit shorter than the card's gap.
                drawStatRow("   " + String.valueOf(i + 1), room.players[i].name,
                        textRect, gap - 1);
            }
        }
    }

    /**
     * Draws text with a one-unit drop shadow: black at an offset first, then the main colour on
     * top. The hp argument is used as the alpha of both passes; render passes the row's fade
     * alpha.
     */
    private void drawLabel(String text, float x, float y, float hp,
                           float size) {
        ScriptLoader.setFont(MenuScreen.miniFont);
        FloatRect textRect = ScriptLoader.bounds(x, y, 50.0F, 20.0F);
        textRect.y += 1.0F;
        textRect.x += 1.0F;
        ScriptLoader.drawText(text, textRect, ScriptLoader.color(0.0F, 0.0F, 0.0F, hp),
                0, size);
        textRect.y -= 1.0F;
        textRect.x -= 1.0F;
        // Red stays at 1 while green and blue follow GameState.pulse, so the text shifts between
        // white and red as pulse changes.
        ScriptLoader.drawText(text, textRect, ScriptLoader.color(1.0F, GameState.pulse,
                GameState.pulse, hp), 0, size);
        ScriptLoader.setFont(MenuScreen.miniFont);
    }

    /**
     * Draws a label and its value on the same line with alignment codes 2 and 6, then moves
     * textRect down by gap; every card relies on this advance to stack its rows.
     */
    private void drawStatRow(String key, String val, FloatRect textRect,
                             int gap) {
        ScriptLoader.drawText(key, textRect, null, 2, 0.2F);
        ScriptLoader.drawText(val, textRect, GameEngine.highlightColor, 6, 0.2F);
        textRect.y += (float) gap;
    }

    // Each entry is an icon character, the text up to '|' and an optional tooltip after it
    private void drawPlayerList(Vector players, float x, float y) {
        // Rows are 20 units apart, starting 5 units below y, each with a 150 by 10 box. The loop
        // stops at the first row at or below the list's bottom edge; rows above the screen are
        // skipped but still advance.
        FloatRect textRect = ScriptLoader.bounds(x, 5.0F + y, 150.0F, 10);
        int count = players.size();
        for (int i = 0; i < count; i++) {
            if (textRect.y >= height + top) {
                break;
            }
            // With keys, the selected row nudges scrollOffset by 4 units per frame until it sits
            // between top and 60 units above the bottom; render reapplies scrollOffset next frame,
            // so the list glides rather than jumps. Touch devices skip this.
            if (i == selectedIndex && !GameEngine.isTouch) {
                if (textRect.y < top) {
                    scrollOffset += 4.0F;
                } else if (textRect.y > top + height - 60) {
                    scrollOffset -= 4.0F;
                }
            }
            if (textRect.y < 0.0F) {
                textRect.y += 20.0F;
                continue;
            }
            float alpha = 1.0F;
            // Rows fade out over ten units at each end: at y 25 alpha is 0.5, above y 20 it is 0,
            // and below it fades from y 170 to 175.
            if (textRect.y < 30.0F) {
                alpha = Math.max(0.0F, (textRect.y - 20.0F) / 10.0F);
            }
            if (textRect.y > 170.0F) {
                alpha = Math.max(0.0F, (175.0F - textRect.y) / 10.0F);
            }
            float[] textColor = colorTint;
            textColor[0] = 1.0F;
            textColor[1] = 1.0F;
            textColor[2] = 1.0F;
            // The selected row's box is drawn at 0.9 + 0.1 * pulse of the fade alpha, other rows
            // at half of it.
            textColor[3] = i == selectedIndex ? alpha
                    * (GameState.pulse * 0.1F + 0.9F) : alpha * 0.5F;
            ScriptLoader.fillRect(textRect.x - 4.0F, textRect.y - 4.0F,
                    textRect.width + 8.0F, textRect.height + 8.0F, textColor);
            // Each entry must contain '|': its first character is drawn as an icon in the symbol
            // font, the rest up to '|' as the row text.
            String name = (String) players
                    .get(i);
            float iconSize = 10;
            ScriptLoader.setFont(MenuScreen.symbolsFont);
            ScriptLoader.drawText(
                    name.substring(0, 1),
                    ScriptLoader.layout(textRect.x - 2.0F, textRect.y - 2.0F,
                            iconSize, iconSize, 1), textColor, 0,
                    0.45F);
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader
                    .drawText(name.substring(1, name.indexOf('|', 0)), ScriptLoader
                            .layout(iconSize * 1.5F + textRect.x, textRect.y,
                                    150.0F, 10, 1), textColor, 0, 0.75F);
            // The part after '|' is the tooltip, drawn in a fixed box at 180, 50 only for the
            // selected row and only when non-empty.
            String tooltip = name.substring(name.indexOf('|', 0) + 1);
            if (selectedIndex == i && tooltip.length() > 0) {
                ScriptLoader.fillRect(180.0F, 50.0F, 130.0F, 60.0F,
                        ScriptLoader.color(0.0F, 0.0F, 0.0F, 0.75F));
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(tooltip, ScriptLoader.layout(185.0F, 55.0F, 120.0F, 50.0F, 1),
                        GameEngine.tooltipColor, 16, 0.9F);
            }
            textRect.x = x;
            textRect.y += 20.0F;
        }
    }

    /**
     * Draws a list of CompressedBlock records with two fighter icons on the right, read from bytes
     * 0 and 1, an optional status icon, the title and a tag text. An empty list shows emptyMessage
     * instead. Rows are 20 units apart and stop at y 240; the scroll nudge keeps the selected row
     * at least 30 units above the bottom.
     */
    private void drawFighterList(Vector replays, float x,
                                 float y, String emptyMessage, boolean statTag) {
        FloatRect textRect = ScriptLoader.bounds(x, 5.0F + y, 200.0F, 10);
        int count = replays.size();
        // An empty list draws only the message, at the first row's position.
        if (count == 0) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader.drawText(emptyMessage, textRect, null, 0, 1.0F);
            return;
        }
        for (int i = 0; i < count; i++) {
            if (textRect.y >= 240.0F) {
                break;
            }
            // Same keyboard scroll nudge as the other lists, with a 30-unit bottom margin.
            if (i == selectedIndex && !GameEngine.isTouch) {
                if (textRect.y < top) {
                    scrollOffset += 4.0F;
                } else if (textRect.y > top + height - 30) {
                    scrollOffset -= 4.0F;
                }
            }
            if (textRect.y < 0.0F) {
                textRect.y += 20.0F;
                continue;
            }
            float alpha = 1.0F;
            // The fade here spans 15 units: at y 27.5 alpha is 0.5, at y 207.5 it is also 0.5.
            if (textRect.y < 30.0F) {
                alpha = Math.max(0.0F, (textRect.y - 20.0F) / 15.0F);
            }
            if (textRect.y > 200.0F) {
                alpha = Math.max(0.0F, (215.0F - textRect.y) / 15.0F);
            }
            float[] textColor = colorTint;
            textColor[0] = 1.0F;
            textColor[1] = 1.0F;
            textColor[2] = 1.0F;
            textColor[3] = i == selectedIndex ? (GameState.pulse * 0.1F + 0.9F)
                    * alpha : 0.5F * alpha;
            ScriptLoader.fillRect(textRect.x - 4.0F, textRect.y - 4.0F,
                    textRect.width + 8.0F, textRect.height + 8.0F, textColor);
            // textColor and colorTint are the same array, so the icons below are tinted with the
            // row's box colour.
            CompressedBlock entry = (CompressedBlock) replays
                    .get(i);
            int iconA = entry.getByte(0);
            int iconB = entry.getByte(1);
            float iconSize = 10 * 1.4F;
            ScriptLoader.display.drawSprite(
                    TrainingHud.atlas,
                    ScriptLoader.rect(textRect.x + 200.0F - 2.0F * iconSize - 2.0F, textRect.y - 2.0F,
                            iconSize, iconSize),
                    Chunk.pool[15].frames[iconA + 210].uv(),
                    colorTint, 0);
            ScriptLoader.display.drawSprite(
                    TrainingHud.atlas,
                    ScriptLoader.rect(textRect.x + 200.0F - iconSize, textRect.y - 2.0F,
                            iconSize, iconSize),
                    Chunk.pool[15].frames[iconB + 210].uv(),
                    colorTint, 0);
            // Rows tagged 'C' switch colorTint to black at the row alpha, and with statTag to a
            // yellow tint, before drawing a status icon chosen by flags bit 0 and shifting the
            // title 12 units right. The title below is drawn with whatever colorTint then holds:
            // white for other rows, yellow or black for 'C' rows.
            if (entry.tag == 'C') {
                colorTint[0] = 0.0F;
                colorTint[1] = 0.0F;
                colorTint[2] = 0.0F;
                colorTint[3] = alpha;
                ScriptLoader.setFont(MenuScreen.miniFont);
                if (statTag) {
                    colorTint[0] = 0.9F;
                    colorTint[1] = 0.9F;
                    colorTint[2] = 0.2F;
                    ScriptLoader.display.drawSprite(
                            MenuScreen.statusIcons[entry.flags & 1],
                            ScriptLoader.rect(textRect.x, textRect.y, 9.0F, 9.0F), null,
                            colorTint, 0);
                    textRect.x += 12.0F;
                }
            }
            // The title is drawn only when present; a null title leaves the row with just its
            // icons.
            ScriptLoader.setFont(MenuScreen.miniFont);
            if (entry.title != null) {
                ScriptLoader.drawText(entry.title, textRect,
                        colorTint, 0, 0.65F);
            }
            if (entry.tagText != null) {
                // The tag text starts 5 * 14 / 2 = 35 units left of the title's x and is drawn in
                // the symbol font.
                textRect.x -= 5.0F * iconSize / 2.0F;
                ScriptLoader.setFont(MenuScreen.symbolsFont);
                ScriptLoader.drawText(entry.tagText, textRect,
                        colorTint, 4, 0.32F);
            }
            textRect.x = x;
            textRect.y += 20.0F;
        }
    }

    /**
     * Fills the eight floats of particle `index`: x in [0, 320), y in (-20, 0], one size from 3 to
     * 9 for both width and height, x velocity in [-0.5, 0.5), y velocity in [0.1, 1.1), x
     * acceleration in [-0.005, 0.005) and y acceleration in [0, 0.01). A new particle starts just
     * above the screen and falls.
     */
    public static void spawnParticle(float[] particles, int index) {
        float r = rng.nextFloat() * 6.0F + 3.0F;
        particles[index * 8 + 0] = rng.nextFloat() * 320.0F;
        particles[index * 8 + 1] = -rng.nextFloat() * 20.0F;
        particles[index * 8 + 2] = r;
        particles[index * 8 + 3] = r;
        particles[index * 8 + 4] = rng.nextFloat() * 1.0F - 0.5F;
        particles[index * 8 + 5] = rng.nextFloat() + 0.1F;
        particles[index * 8 + 6] = rng.nextFloat() * 0.01F - 0.005F;
        particles[index * 8 + 7] = rng.nextFloat() * 0.01F;
    }

    // items holds three strings per row: label, value and tooltip
    private void drawMenuRows(String[] items, int offset, int count,
                              float startX, float startY) {
        // Row i reads items[offset + 3i] for its label and items[offset + 3i + 1] for its value;
        // the row box is 4 units in from startX and width - 4 wide.
        FloatRect textRect = ScriptLoader.bounds(4.0F + startX, 10.0F + startY, (float) (width - 4), (float) 13);
        for (int i = 0; i < count; i++) {
            if (i == selectedIndex && !GameEngine.isTouch) {
                if (textRect.y < top) {
                    scrollOffset += 4.0F;
                } else if (textRect.y > top + height - 39) {
                    scrollOffset -= 4.0F;
                }
            }
            // Rows off the screen are skipped but still advance by rowHeight. Drawn rows advance
            // by 8 - 5 + rowHeight - 3, which is also rowHeight, so both paths keep the same
            // pitch.
            if (textRect.y > 240.0F || textRect.y < 0.0F) {
                textRect.y += rowHeight;
                continue;
            }
            String label = items[i * 3 + offset + 0];
            String value = items[i * 3 + offset + 1];

            // The label's first character picks the box colour: '!' header, '*' accent (and the
            // first two characters are stripped), '#' negative when the second character is '3' or
            // above and positive otherwise, anything else highlight. '!' and '#' labels are drawn
            // with their prefix.
            switch (label.charAt(0)) {
            case '!':
                ScriptLoader.copyVector(colorTint,
                        GameEngine.headerColor);
                break;
            case '*':
                label = label.substring(2);
                ScriptLoader.copyVector(colorTint,
                        GameEngine.accentColor);
                break;
            case '#':
                ScriptLoader.copyVector(colorTint,
                        label.charAt(1) >= '3' ? GameEngine.negativeColor
                                : GameEngine.positiveColor);
                break;
            default:
                ScriptLoader.copyVector(colorTint,
                        GameEngine.highlightColor);
                break;
            }

            float alpha = 1.0F;
            if (textRect.y < 30.0F) {
                // Fade from y 17 to 30 at the top and from 170 to 183 at the bottom, e.g. alpha
                // 0.5 at y 23.5; unselected rows use 0.75 of it.
                alpha = Math.max(0.0F, (textRect.y - 17) / 13);
            }
            if (textRect.y > 170.0F) {
                alpha = Math.max(0.0F, (183 - textRect.y) / 13);
            }
            colorTint[3] = i == selectedIndex ? (GameState.pulse * 0.1F + 0.9F)
                    * alpha
                    : 0.75F * alpha;
            // The box height is fixed at 26 units, independent of rowHeight.
            ScriptLoader.fillRect(textRect.x - 4.0F, textRect.y - 4.0F,
                    textRect.width + 8.0F, 26, colorTint);
            colorTint[0] = 0.0F;
            colorTint[1] = 0.0F;
            colorTint[2] = 0.0F;
            colorTint[3] = alpha;
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader.drawText(label, textRect,
                    colorTint, 0, 0.25F);
            textRect.y += 8.0F;
            ScriptLoader.setFont(MenuScreen.symbolsFont);
            textRect.y -= 5.0F;
            colorTint[0] = 1.0F;
            colorTint[1] = 1.0F;
            colorTint[2] = 1.0F;
            colorTint[3] = alpha;
            ScriptLoader.drawText(value, textRect,
                    colorTint, 4, 0.5F);
            textRect.y += rowHeight - 3.0F;
        }
        // The tooltip comes from the selected row's third string, so selectedIndex must index a
        // row inside the array even when it lies outside count. It is drawn in a dark strip at the
        // list's bottom edge, with '\r' turned into spaces.
        String label = items[selectedIndex * 3 + offset + 2];
        if (label != null) {
            colorTint[0] = 0.0F;
            colorTint[1] = 0.0F;
            colorTint[2] = 0.0F;
            colorTint[3] = 0.8F;
            FloatRect labelRect = ScriptLoader.bounds(startX - 4.0F, top + height - 7, width + 16, 30.0F);
            ScriptLoader.fillRect(labelRect.x - 4.0F, labelRect.y - 3.0F, labelRect.width + 8.0F, 40.0F, colorTint);
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader.drawText(label.replace('\r', ' '), labelRect, GameEngine.tooltipColor, 16, 0.9F);
        }
    }

    /**
     * Draws leaderboard rows of ComboEntry: a tinted box, the fighter icon at the right, the
     * country flag and the entry's display text in black. An empty list draws nothing and asks for
     * no further page.
     */
    private void drawScoreList(Vector entries, float x, float y) {
        FloatRect textRect = ScriptLoader.bounds(x, 5.0F + y, 170.0F, 10);
        int count = entries.size();
        if (count == 0) {
            return;
        }
        ComboEntry entry;
        for (int i = 0; i < count; i++) {
            if (textRect.y >= 240.0F) {
                break;
            }
            if (i == selectedIndex && !GameEngine.isTouch) {
                if (textRect.y < top) {
                    scrollOffset += 4.0F;
                } else if (textRect.y > top + height - 30) {
                    scrollOffset -= 4.0F;
                }
            }
            if (textRect.y < 0.0F) {
                textRect.y += 20.0F;
                continue;
            }

            entry = (ComboEntry) entries.get(i);
            float alpha = 1.0F;
            if (textRect.y < 30.0F) {
                alpha = Math.max(0.0F, (textRect.y - 20.0F) / 15.0F);
            }
            if (textRect.y > 200.0F) {
                alpha = Math.max(0.0F, (215.0F - textRect.y) / 15.0F);
            }
            colorTint[0] = 0.9F;
            // The row whose rank equals the local player's rank loses its green channel, standing
            // out from the yellow-beige (0.9, 0.8, 0.4) of other rows; any entry sharing that rank
            // is tinted the same way.
            colorTint[1] = GameClient.localPlayer.rank == entry.rank ? 0.0F : 0.8F;
            colorTint[2] = 0.4F;
            colorTint[3] = i == selectedIndex ? (GameState.pulse * 0.1F + 0.9F)
                    * alpha : 0.5F * alpha;
            ScriptLoader.fillRect(textRect.x - 4.0F, textRect.y - 4.0F,
                    textRect.width + 8.0F, textRect.height + 8.0F, colorTint);
            colorTint[0] = 1.0F;
            colorTint[1] = 1.0F;
            colorTint[2] = 1.0F;
            if (entry.fighterIcon >= 0) {
                float width = 10 * 1.4F;
                ScriptLoader.display.drawSprite(
                        TrainingHud.atlas,
                        ScriptLoader.rect(textRect.x + 170.0F - width - 2.0F, textRect.y
                                - 2.0F, width, width),
                        Chunk.pool[15].frames[entry.fighterIcon + 210].uv(), colorTint, 0);
            }
            // The flag is cached on the entry like on the profile card, but here the path uses the
            // country string directly. It sits in a 10-wide box at x - 2 and pushes the text to x
            // + 10.
            if (entry.country != null) {
                if (entry.flagTexture == 0) {
                    entry.flagTexture = ScriptLoader.display.loadTexture(
                            "flags/" + entry.country, false,
                            0);
                }
                if (entry.flagTexture > 0) {
                    textRect.x = x - 2.0F;
                    textRect.width = 10;
                    ScriptLoader.drawImage(entry.flagTexture, textRect, null,
                            colorTint);
                    textRect.width = 170.0F;
                    textRect.x += (float) 12;
                }
            }
            colorTint[0] = 0.0F;
            colorTint[1] = 0.0F;
            colorTint[2] = 0.0F;
            colorTint[3] = alpha;
            ScriptLoader.setFont(MenuScreen.arialFont);
            ScriptLoader.drawText(entry.displayText,
                    textRect, colorTint, 0, 0.4F);
            textRect.x = x;
            textRect.y += 20.0F;
        }
        // Request the next page of the leaderboard once the end of the list is visible
        if (textRect.y < 240.0F && entries.size() > 0) {
            // the test below is always true (its second text is blank in this code), so it would ask
            // on every frame and over any other board asked for: only a TOP board asks for its
            // next page, and not again once that page came without further rows
            if (MenuScreen.leaderboardKey.startsWith("LB|TOP") && !MenuScreen.leaderboardKey.equals("LB|TOP;" + ((ComboEntry) entries.get(entries.size() - 1)).rank))
            if (MenuScreen.leaderboardKey.startsWith("LB|TOP")
                    || MenuScreen.leaderboardKey.startsWith("")) {
                // Asks the server for the rows after the last shown rank, e.g. "LB|TOP;100" when
                // the last row is rank 100. Setting the key to "LB_CONNECT" makes the
                // startsWith("LB|TOP") test fail on later frames while the key keeps that value.
                GameClient.startConnect(MenuScreen.userName,
                        MenuScreen.authToken, "LB|TOP;"
                                + ((ComboEntry) entries.get(entries
                                        .size() - 1)).rank);
                MenuScreen.leaderboardKey = "LB_CONNECT";
            }
        }
    }

    /**
     * Every caption in this class goes through GameState.localize.
     */
    private static final String localize(String s) {
        return GameState.localize(s);
    }

    /**
     * Per-frame online bookkeeping, called from render while GameClient.matchState is above 0. A
     * spectator (role below 0) follows the phase, shows status text and, once setup is complete,
     * reads both sides and enters the match. A participant sees ping and waiting notices and
     * applies the opponent's choices step by step as MenuScreen.playerChoices advance.
     */
    private void updateStatus() {
        if (GameClient.localPlayer.role < 0) {
            int status = GameClient.getPhase();
            switch (status) {
            case 0:
                GameClient.statusText = localize("Players are selecting fighters...");
                break;
            case 1:
                GameClient.statusText = localize("Players are selecting powers...");
                // Seeing phase 1 moves the spectator from state 0 to 1, marking that setup was
                // watched from before the match began.
                if (GameClient.spectateState == 0) {
                    GameClient.spectateState = 1;
                }
                break;
            case 2:
                GameClient.statusText = null;
                break;
            default:
                break;
            }

            // Reaching phase 2 or later while still in state 0 means the match started before this
            // spectator saw setup: room mode 0 disconnects with a dialog, other modes wait for the
            // match to end.
            if (status >= 2 && GameClient.spectateState == 0) {
                if (GameClient.roomMode == 0) {
                    GameClient.disconnect();
                    MenuScreen.startDialog(
                            localize("Match has already begun!"), 50,
                            0);
                } else {
                    GameClient.statusText = localize("Waiting match to finish...");
                }
            } else if (status == 2 && GameClient.spectateState == 1) {
                // Both sides are read in order, side 0 from stream 0 and side 1 from stream 1;
                // setting the state to 2 afterwards makes this run once.
                readFighterSetup(0, 0);
                readFighterSetup(1, 1);
                MenuScreen.enterScreen(3);
                ScriptLoader.logScriptError("SPECTATE STARTS!");
                GameClient.spectateState = 2;
            }
        } else {
            // Ping text only on screen state 2 outside replays; ping over 320 is drawn in the
            // negative colour, over 160 in highlight, otherwise the default colour. The net info
            // line drops when the ping text is hidden.
            if (MenuScreen.screenState == 2 && !GameClient.replayMode) {
                if (GameState.showPing) {
                    int ping = GameClient.getBestPing();
                    String str = String.format(localize(""), Integer
                            .valueOf(ping));
                    ScriptLoader.setFont(MenuScreen.miniFont);
                    ScriptLoader.drawText(str, ScriptLoader
                            .layout(5.0F, 5.0F, 320.0F, 240.0F, 0),
                            ping > 320 ? GameEngine.negativeColor : ping > 160 ? GameEngine.highlightColor
                                    : null, 0, 0.2F);
                    TrainingHud.drawNetInfo(5.0F, 17.0F);
                } else {
                    TrainingHud.drawNetInfo(5.0F, 5.0F);
                }
            }
            int status = GameClient.getPhase();
            int side = GameClient.localPlayer.role;
            // Roles are 0 and 1, so the XOR gives the other side.
            int enemySide = GameClient.localPlayer.role ^ 1;
            // While the local player has made more choices than the opponent, a pulsing waiting
            // message covers the opponent's half: x 10 for side 0, 190 for side 1.
            if (MenuScreen.playerChoices[side] > 0
                    && MenuScreen.playerChoices[side] > MenuScreen.playerChoices[enemySide]) {
                ScriptLoader.setFont(MenuScreen.arialFont);
                FloatRect waitRect = ScriptLoader.bounds(
                        enemySide * 180 + 10, 0.0F, 130.0F, 240.0F);
                ScriptLoader
                        .drawText(localize("WAITING\rOTHER\rPLAYER"),
                                waitRect,
                                ScriptLoader.color(1.0F, 1.0F, 1.0F,
                                        GameState.pulse * 0.7F + 0.3F),
                                3, 0.75F);
            }
            // First step: once the local side has chosen and the opponent's choice is still 0
            // during phase 1 or 2, the opponent's setup is read from stream 1. Replays carry extra
            // fields read in a fixed order: remote name, stage (role 0 keeps its own stage
            // choice), boss powers and the beginner flag.
            if (MenuScreen.playerChoices[side] > 0 && MenuScreen.playerChoices[enemySide] == 0 && status > 0
                    && status < 3) {
                int level = readFighterSetup(
                        enemySide, 1);
                if (GameClient.replayMode) {
                    GameClient.remotePlayer.name = GameClient
                            .readRemoteString("");
                    // Role 0 keeps its own stage selection; role 1 takes the stage from the remote
                    // stream.
                    GameClient.localPlayer.stage = GameClient.localPlayer.role == 0 ? MenuScreen.stageChoice.selected
                            : GameClient.readRemoteInt("");
                    BattleEngine.state.bossPowers = GameClient.readRemoteInt("");
                    if (GameClient.readRemoteInt("") != 0) {
                        if (BattleEngine.heroes[0].assistLevel == 0) {
                            BattleEngine.heroes[0].assistLevel = 5;
                        }
                        if (BattleEngine.heroes[1].assistLevel == 0) {
                            BattleEngine.heroes[1].assistLevel = 5;
                        }
                    }
                }
                MenuScreen.sideNames[enemySide] = MenuScreen.fighterNames[level];
                MenuScreen.sideTitles[enemySide] = MenuScreen.fighterTitles[level];
                MenuScreen.onFighterChosen(level, enemySide, 0);
                // The local taunt resets to its character's default, the remote taunt comes from
                // the stream and is blanked when the remote tag is muted.
                BattleEngine.heroes[side].taunt = BattleEngine.defaultTaunts[BattleEngine.state.characters[side]];
                BattleEngine.heroes[enemySide].taunt = GameClient
                        .readRemoteString("");
                if (GameClient.localPlayer.muted.contains(GameClient.remotePlayer.tag)) {
                    BattleEngine.heroes[enemySide].taunt = "";
                }
            } else if (MenuScreen.playerChoices[side] > 1 && MenuScreen.playerChoices[enemySide] == 1
                    && status == 2) {
                // Second step: the opponent has confirmed (choice 1) and the local player is
                // further on during phase 2. The seed is read only when the opponent is side 0,
                // matching readFighterSetup, and is followed by the opponent's control type.
                if (enemySide == 0) {
                    GameState.state.randomSeed = GameClient.readInt(1,
                            "");
                }
                GameState.activeSide = enemySide;
                GameState.heroes[enemySide].controlType = GameClient
                        .readInt(1, "");
                // Only side 1 creates these buttons; enemySide is then 0, so the ids are 40 and
                // 41.
                if (side != 0) {
                    MenuScreen.createMoveButton(enemySide * 2 + 40, false);
                    MenuScreen.createMoveButton(enemySide * 2 + 41, false);
                }
                MenuScreen.confirmPlayer(enemySide);
            }
        }

    }

    /**
     * Draws the pre-match ready screen. The two cards follow sprite 4's x: one at posX - 140 and
     * the other at 345 - posX, e.g. 20 and 185 when posX is 160. The local player's card takes the
     * first spot when its role is 0. It also draws READY marks, a wait icon or panel, ping text
     * with a latency bar, tips and the server message.
     */
    private void drawReadyScreen(int offset) {
        int netLevelX = (int) (Sprite.sprites[4].posX - 140.0F);
        int roomPlayerX = (int) (345.0F - Sprite.sprites[4].posX);
        int waitPanelPx = Sprite.sprites[1].layer;
        // Room modes 0 and 1 show profile cards; other modes show level cards for
        // MenuScreen.cardSide and the other side.
        if (GameClient.roomMode < 2) {
            drawPlayerCard(GameClient.localPlayer,
                    GameClient.localPlayer.role == 0 ? netLevelX : roomPlayerX, 12,
                    120, 90, 10, GameClient.roomMode);
            drawPlayerCard(GameClient.remotePlayer,
                    GameClient.localPlayer.role == 0 ? roomPlayerX : netLevelX, 12,
                    120, 90, 10, GameClient.roomMode);
        } else {
            drawLevelCard(MenuScreen.cardSide,
                    GameClient.localPlayer.fighter,
                    GameClient.localPlayer.role == 0 ? netLevelX : roomPlayerX, 12,
                    120, 95, 10);
            drawLevelCard(MenuScreen.cardSide ^ 1,
                    GameClient.remotePlayer.fighter,
                    GameClient.localPlayer.role == 0 ? roomPlayerX : netLevelX, 12,
                    120, 95, 10);
        }
        ScriptLoader.setFont(MenuScreen.menuFont);
        // READY is centred over each player's half: x 5 for role 0, 165 for role 1.
        if (GameClient.localPlayer.ready) {
            ScriptLoader.drawText(localize("READY"),
                    ScriptLoader.bounds(GameClient.localPlayer.role * 160 + 5,
                            50.0F, 158.0F, 20.0F), GameEngine.negativeColor, 3,
                    1.5F);
        }
        if (GameClient.remotePlayer.ready) {
            ScriptLoader.drawText(localize("READY"),
                    ScriptLoader.bounds(GameClient.remotePlayer.role * 160 + 5,
                            50.0F, 158.0F, 20.0F), GameEngine.negativeColor, 3,
                    1.5F);
        }

        // A wait icon uses frame waitIcon + 280 of pool 15; without one, a 30 by 25 piece of the
        // texture held in sprite 1's layer is drawn.
        if (GameClient.waitIcon != 0) {
            ScriptLoader.display.drawSprite(Chunk.pool[15].textureIds[0], ScriptLoader.rect(130.0F, netLevelX + 55,
                    64.0F, 64.0F), Chunk.pool[15].frames[GameClient.waitIcon + 280].uv(), null, 0);
        } else {
            ScriptLoader.drawImage(waitPanelPx, ScriptLoader.layout(147.0F, netLevelX + 34,
                    30.0F, 25.0F, 0), ScriptLoader.layout(4.0F, 4.0F, 320.0F, 265.0F, 1), null);
        }

        if (!GameClient.replayMode) {
            int latencyMs = GameClient.getBestPing();
            // Latency bucket 0 to 4: ping * 4 / tournamentMaxPing, capped at 4, e.g. 150 ms with a
            // 400 ms maximum gives 1. An unknown (negative) ping uses 4.
            int latencyIndex = latencyMs < 0 ? 4
                    : Math.min(4, latencyMs * 4 / GameClient.tournamentMaxPing);
            String syncText = latencyMs < 0 ? localize("Computing Ping...")
                    : String.format(localize(""),
                            Integer.valueOf(latencyMs));
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader.drawText(syncText, ScriptLoader
                    .layout(5.0F, 0.0F, 320.0F, 235.0F, 0), null, 8, 0.2F);
            if (GameClient.waitIcon != 0) {
                ScriptLoader.setFont(MenuScreen.menuFont);
                ScriptLoader.drawText(localize(GameClient.tipTitle), ScriptLoader
                        .layout(5.0F, 0.0F, 320.0F, 205.0F, 0), GameEngine.highlightColor, 8,
                        1.0F);
                ScriptLoader.drawText(localize(GameClient.tipText), ScriptLoader
                        .layout(5.0F, 0.0F, 320.0F, 220.0F, 0), null, 8, 2.0F);
            }
            // While the ping is unknown, the bar blinks: frameCount & 31 is 15 or more on 17 of
            // every 32 frames. The bucket picks a 60-unit-tall strip at y index * 60 of the panel
            // texture.
            if (latencyMs >= 0 || (GameState.frameCount & 0x1fL) >= 15L) {
                ScriptLoader.drawImage(waitPanelPx, ScriptLoader.layout(150.0F, netLevelX - 10,
                        24.0F, 25.0F, 0), ScriptLoader
                        .layout(950.0F, latencyIndex * 60,
                                72.0F, 60.0F, 1), null);
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(GameClient.serverMessage, ScriptLoader
                        .layout(0.0F, 110.0F, 320.0F, 40.0F, 0), null, 3, 0.2F);
                TrainingHud.drawNetInfo(16.0F, 140.0F);
            }
        }
    }

    /**
     * Returns the first of the first itemCount rows whose value name contains `name` as a
     * substring, so "ROUND" would also match "ROUNDS" and row order decides ties; null when there
     * are no items or no match.
     */
    private Choice findMenu(String name) {
        if (items != null) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] != null && items[i].value.name.contains(name)) {
                    return items[i];
                }
            }
        }
        return null;
    }

    /**
     * Draws the bottom stats bar: fighter name and level text, four stats, the skill and the
     * counter bonus. Names and stat values come from MenuScreen.state, while the level limits and
     * the skill come from BattleEngine.state.
     */
    private void drawStatsPanel() {
        float[] colorWhite = null;
        ScriptLoader.display.drawSprite(GameEngine.iconsTexture,
                ScriptLoader.rect(0.0F, 192.0F, 320.0F, 40.0F),
                ScriptLoader.rect(0.0F, 620.0F, 256.0F, 185.0F), null, 0);
        FloatRect rect = ScriptLoader.bounds(5.0F, 180.0F, 310.0F,
                20.0F);
        ScriptLoader.setFont(MenuScreen.miniFont);
        ScriptLoader.drawText(MenuScreen.state.fighter.name, rect,
                GameEngine.highlightColor, 2, 0.3F);
        ScriptLoader.drawText(GameState.state.levelText, rect,
                GameEngine.positiveColor, 6, 0.3F);
        rect.y = 202.0F;
        // Each stat takes 28 + 23 = 51 units, so the four span 204 units from x 5.
        for (int i = 0; i < 4; i++) {
            ScriptLoader.setFont(MenuScreen.symbolsFont);
            ScriptLoader.drawText(BattleEngine.statNames[i], rect,
                    null, 2, 0.8F);
            rect.x += 28.0F;
            ScriptLoader.setFont(MenuScreen.miniFont);
            // Stats at or above the limit are highlighted: 25 below level 1201, 99 from then on.
            int limit = BattleEngine.state.fighter.level < 1201 ? 25
                    : 99;
            float[] colorRed = MenuScreen.state.fighter.values[i] >= limit ? GameEngine.highlightColor : null;
            ScriptLoader.drawText(String.valueOf(MenuScreen.state.fighter.values[i]),
                    rect, colorRed, 2, 0.4F);
            rect.x += 23.0F;
        }
        // The skill and counter go 5 units higher, to the right of the stats, since rect.x keeps
        // its advanced value.
        rect.y -= 5.0F;
        if (BattleEngine.state.fighter.values[5] >= 100) {
            ScriptLoader.drawText(BattleEngine.skills[BattleEngine.state.fighter.values[5] - 100].alias,
                    rect, GameEngine.highlightColor, 2, 0.2F);
            rect.y += 12.0F;
        }
        int counter = BattleEngine.state.fighter.values[4];
        if (counter > 0) {
            float[] colorRed = counter >= (BattleEngine.state.fighter.level < 1201 ? 40 : 99)
                    ? GameEngine.highlightColor : colorWhite;
            // "%%%d" formats as a literal '%' then the number, e.g. "Counter+%25"; the counter is
            // highlighted at 40, or 99 from level 1201, and rect.x advances by the drawn width.
            rect.x += ScriptLoader.drawText(String.format(
                    localize("Counter+%%%d"), Integer.valueOf(counter)), rect, colorRed, 2, 0.2F);
        }
    }

    /**
     * Draws the result screens. Screen 13 shows the dimmed battle scene. Screen 22 shows the
     * winner, handles the post-match choice between both players and shows per-hero statistics.
     * Screens 21 and 33 show the outcome or reward banner.
     */
    private void drawResultScreen() {
        String str;

        if (MenuScreen.screenState != 21 && MenuScreen.screenState != 33) {
            if (MenuScreen.screenState == 13) {
                GameState.fighterA = BattleEngine.heroes[0];
                GameState.fighterB = BattleEngine.heroes[1];
                BattleEngine.renderScene();
                ScriptLoader.fillRect(0.0F, 0.0F, 320.0F, 240.0F,
                        ScriptLoader.color(0.0F, 0.0F, 0.0F, 0.75F));
            } else if (MenuScreen.screenState == 22) {
                // Choices are handled only while MenuScreen.nextScreen is negative, i.e. no screen
                // change is already pending.
                int sync = 0;
                BattleEngine.renderScene();
                str = "";
                if (MenuScreen.nextScreen < 0) {
                    ScriptLoader.setFont(MenuScreen.arialFont);

                    if (BattleEngine.state.winner == 2) {
                        str = localize("DRAW GAME");
                    } else {
                        str = String.format(
                                localize("PLAYER %d WINS"),
                                Integer.valueOf(BattleEngine.state.winner + 1));
                    }
                    // syncEnemy holds the local player's choice and syncLocal the remote one; the
                    // names are as in the code.
                    if (GameClient.matchState > 0) {
                        int syncEnemy = GameClient.localPlayer.syncValue;
                        // In phase 5 the remote choice is read while syncCount is still 0; a
                        // spectator also reads side 0's choice from stream 0.
                        if (GameClient.getPhase() == 5 && syncCount == 0) {
                            GameClient.remotePlayer.syncValue = GameClient.readRemoteInt("SYNC");
                            if (GameClient.localPlayer.role < 0) {
                                GameClient.localPlayer.syncValue = GameClient.readInt(0, "SYNC");
                            }
                        }
                        int syncLocal = GameClient.remotePlayer.syncValue;

                        // The counter advances on frames where both players have chosen, or where
                        // either chose 3, so a 3 does not wait for the other side.
                        if (syncEnemy > 0 && syncLocal > 0 || syncEnemy == 3
                                || syncLocal == 3) {
                            syncCount++;
                        }
                        // A participant marks input slot 5 and resends its own choice every frame.
                        if (GameClient.localPlayer.role >= 0) {
                            GameClient.setInputState(5, -1, true);
                            GameClient.sendIntCommand(5, "SYNC", syncEnemy);
                        }

                        // Online text is relative to the local role; a spectator gets no text
                        // unless the game was a draw.
                        ScriptLoader.setFont(MenuScreen.arialFont);
                        str = BattleEngine.state.winner == GameClient.localPlayer.role ? localize("YOU WIN")
                                : BattleEngine.state.winner == 2 ? localize("DRAW GAME")
                                        : localize("YOU LOSE");
                        if (GameClient.localPlayer.role < 0
                                && BattleEngine.state.winner < 2) {
                            str = "";
                        }
                        // Each row's caption names who picked it: row i matches choice i + 1. With
                        // the remote player on 2 and the local on 1, row 1 shows the remote name
                        // and row 0 the local one; when both pick the same row the remote name is
                        // shown.
                        for (int i = 0; i < itemCount; i++) {
                            if (syncLocal > 0 && syncLocal == i + 1) {
                                items[i].caption = GameClient.remotePlayer.name;
                            } else if (syncEnemy > 0 && syncEnemy == i + 1) {
                                items[i].caption = GameClient.localPlayer.name;
                            } else {
                                items[i].caption = null;
                            }
                        }
                        // The choice takes effect only after syncCount passes syncFrame * 5
                        // frames, and then the larger value wins, e.g. 1 and 3 give 3.
                        if (syncCount > GameClient.syncFrame * 5) {
                            sync = Math.max(syncEnemy, syncLocal);
                        }
                    } else {
                        sync = GameClient.localPlayer.syncValue;
                    }
                    // Both stored choices are cleared first so the action runs once. Choice 1
                    // resets and goes to screen 0, 2 ends an online match or goes to screen 2, 3
                    // reports an online result or goes to screen 1.
                    if (sync > 0) {
                        GameClient.localPlayer.syncValue = 0;
                        GameClient.remotePlayer.syncValue = 0;
                        switch (sync) {
                        case 1:
                            ScriptLoader.reset();
                            MenuScreen.enterScreen(0);
                            break;
                        // Online, this ends the match state and opens a dialog instead of changing
                        // screen.
                        case 2:
                            if (GameClient.matchState > 0) {
                                GameClient.matchState = 0;
                                MenuScreen.showDialog("", null, "");
                                break;
                            }
                            MenuScreen.enterScreen(2);
                            break;
                        // The reported code is 3 for a draw, 1 when the local role won, 2 when the
                        // remote role won and 4 otherwise.
                        case 3:
                            if (GameClient.matchState > 0 && !GameClient.replayMode) {
                                int rematchSide = BattleEngine.state.winner == 2 ? 3
                                        : BattleEngine.state.winner == GameClient.localPlayer.role ? 1
                                                : BattleEngine.state.winner == GameClient.remotePlayer.role ? 2
                                                        : 4;
                                GameClient.reportResult(rematchSide, 0);
                                break;
                            }
                            MenuScreen.enterScreen(1);
                            break;
                        default:
                            break;
                        }
                    }
                }

                ScriptLoader.drawText(str,
                        ScriptLoader.bounds(0.0F, 37.0F, 320.0F, 20.0F),
                        BattleEngine.state.winner == GameClient.localPlayer.role ? GameEngine.positiveColor
                                : GameEngine.negativeColor, 1, 0.8F);
                ScriptLoader.display.drawSprite(
                        GameEngine.iconsTexture,
                        ScriptLoader.rect(5.0F, 150.0F, 140.0F, 80.0F),
                        ScriptLoader
                                .rect(0.0F, 590.0F, 256.0F, 215.0F), null, 0);
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.display.drawTextRun(
                        localize("Statistics"),
                        ScriptLoader
                                .rect(10.0F, 151.0F, 120.0F, 80.0F),
                        GameEngine.highlightColor, 0, 0, 0.18F);
                FloatRect sRect = ScriptLoader.bounds(10.0F,
                        162.0F, 320.0F, 20.0F);
                // One statistics block per hero: online names or "PLAYER 1" and "PLAYER 2", then
                // hits, misses, blocks when any, success ratio and best combo.
                for (int i = 0; i < 2; i++) {
                    Hero p = BattleEngine.heroes[i];
                    ScriptLoader.setFont(MenuScreen.arialFont);
                    ScriptLoader.drawText(
                            GameClient.matchState > 0 ? (i == GameClient.localPlayer.role ? GameClient.localPlayer.name
                                    : GameClient.remotePlayer.name)
                                    : String.format(
                                            localize("PLAYER%d"),
                                            Integer.valueOf(i + 1)),
                            sRect, i == 0 ? GameEngine.positiveColor : GameEngine.negativeColor, 2,
                            0.5F);
                    sRect.y += 14.0F;
                    textBuffer.setLength(0);
                    textBuffer.append(localize("")).append(p.hitCount).append(" ").append(
                            localize("")).append(p.missCount);
                    if (p.blockCount > 0) {
                        textBuffer.append(" ").append(localize("")).append(p.blockCount);
                    }
                    // Hits over all attempts with a floor of 1, e.g. 6 hits, 3 misses and 1 block
                    // give 600 / 10 = 60; with no attempts the ratio is 0.
                    int successRatio = p.hitCount * 100 / Math.max(1, p.hitCount + p.missCount + p.blockCount);
                    textBuffer.append(" ").append("&5%")
                            .append(successRatio).append(" ").append("&7")
                            .append(p.bestCombo).append(" ")
                            .append(localize(""));
                    ScriptLoader.drawText(textBuffer.toString(), sRect, null, 2,
                            0.5F);
                    sRect.x = 10.0F;
                    sRect.y += 20.0F;
                }
            }
        } else {

            // Screens 21 and 33: the scene is redrawn behind only in mode 1041.
            boolean bossFight = BattleEngine.state.mode == 1041;
            float textScale;
            int buttonY;
            // On screen 21 a loss shows one of three texts depending on the mode and the soul
            // flag; a win asks for a reward. Both use text scale 0.4 at y 178, while screen 33
            // uses 0.37 at y 31.
            if (MenuScreen.screenState == 21) {

                if (bossFight) {
                    BattleEngine.renderScene();
                }
                ScriptLoader.setFont(MenuScreen.arialFont);
                if (BattleEngine.state.winner == MenuScreen.opponentIndex) {
                    ScriptLoader.drawText(
                            BattleEngine.state.mode == 17 ? localize("CONTINUE SERVICE")
                                    : BattleEngine.state.fighter.soulFlag == 1 ? localize("YOU LOST YOUR SOUL")
                                            : localize("YOU LOSE"),
                            ScriptLoader.bounds(0.0F, 33.0F, 320.0F, 20.0F),
                            GameEngine.negativeColor, 1, 0.8F);
                    textScale = 0.4F;
                    buttonY = 178;
                } else {
                    ScriptLoader.drawText(localize("PICK YOUR REWARD"),
                            ScriptLoader.bounds(0.0F, 35.0F, 320.0F, 20.0F),
                            GameEngine.highlightColor, 1, 0.8F);
                    textScale = 0.4F;
                    buttonY = 178;
                }
            } else {
                ScriptLoader.setFont(MenuScreen.arialFont);
                textScale = 0.37F;
                buttonY = 31;
            }
            str = "";
            int buttonIcon = 0;
            int buttonFont = 0;
            // The reward sound plays once, on a frame where pulse is above 0.5, and is cleared so
            // it is not replayed.
            if (MenuScreen.rewardText.length() > 0) {
                buttonIcon = MenuScreen.rewardIcon;
                str = MenuScreen.rewardText;
                buttonFont = MenuScreen.rewardFlags;
                if (MenuScreen.rewardSound > 0 && GameState.pulse > 0.5F) {
                    BattleEngine.playReward(MenuScreen.rewardSound);
                    MenuScreen.rewardSound = 0;
                }
            }
            // In mode 1041 levels 21, 41, 61, 81 and 101 (above 20, at most 101, remainder 1 by
            // 20) replace the reward banner with an auto save notice and icon 286.
            if (bossFight && GameState.state.fighter.level <= 101 && GameState.state.fighter.level > 20
                    && GameState.state.fighter.level % 20 == 1) {
                str = localize("AUTO SAVE POINT!");
                buttonIcon = 286;
                buttonFont = 0;
            }

            if (str.length() > 0) {
                // The banner is centred on x 160: its width is the text width times the scale,
                // e.g. 200 * 0.4 = 80 gives x 120.
                float buttonWidth = ScriptLoader.display.textWidth(str) * textScale;
                FloatRect buttonBoxRect = ScriptLoader.bounds(160.0F - 0.5F
                        * buttonWidth, buttonY, buttonWidth, 30.0F * textScale);
                if (buttonIcon > 0) {
                    Chunk chunk26 = Chunk.pool[15];
                    Viewport chunk26Viewport = chunk26.frames[buttonIcon];
                    // For draw mode 5120 with an active player, that player's palette is set
                    // before the icon is drawn.
                    if (MenuScreen.activePlayer >= 0 && buttonFont == 5120) {
                        GameEngine.customPalette = BattleEngine.state.palettes[MenuScreen.activePlayer];
                    }
                    ScriptLoader.display.drawSprite(
                            chunk26.textureIds[chunk26Viewport.texture],
                            ScriptLoader
                                    .rect(buttonBoxRect.x, buttonBoxRect.y,
                                            buttonBoxRect.height, buttonBoxRect.height),
                            chunk26Viewport.uv(),
                            GameState.color(1.0F, 1.0F, 1.0F, 0.25F + 0.75F
                                    * GameState.pulse), buttonFont);
                    // The icon is a square of the banner's height, and the text starts 1.2 heights
                    // to the right of the icon's x.
                    buttonBoxRect.x += buttonBoxRect.height * 1.2F;
                }
                ScriptLoader.drawText(str, buttonBoxRect,
                        GameState.color(0.5F, 1.0F, 1.0F, 0.25F + 0.75F
                                * GameState.pulse), 0, textScale);
            }
        }
    }

    /**
     * On the first call, creates the particles and loads both flare textures; later calls only
     * move and draw. Each frame, particles off the left, right or bottom are respawned, then moved
     * with a simple step: position plus velocity, then velocity plus acceleration.
     */
    private void drawParticles() {
        if (particles == null) {
            particles = new float[8 * 100];
            flareTexture = ScriptLoader.display.loadTexture("flare1", true, 0);
            flare2Texture = ScriptLoader.display.loadTexture("flare2", true, 0);
            for (int i = 0; i < 100; i++) {
                spawnParticle(particles, i);
                // Each new particle is pushed ahead by 200 frames of its starting velocity
                // (ignoring acceleration), so the field starts spread over the screen, e.g. a y
                // velocity of 0.5 puts it near y 100.
                particles[i * 8 + 0] += particles[i * 8 + 4] * 200.0F;
                particles[i * 8 + 1] += particles[i * 8 + 5] * 200.0F;
            }
        }

        for (int i = 0; i < 100 * 8; i += 8) {
            // The top edge is not checked: y velocity starts at 0.1 or more and y acceleration is
            // never negative, so particles only move downwards.
            if (particles[i + 0] < 0.0F
                    || particles[i + 1] > 240.0F
                    || particles[i + 0] > 320.0F) {
                spawnParticle(particles, i / 8);
            }
            // x moves before its velocity changes, so the new acceleration shows from the next
            // frame.
            particles[i + 0] += particles[i + 4];
            particles[i + 4] += particles[i + 6];
            particles[i + 1] += particles[i + 5];
            particles[i + 5] += particles[i + 7];
        }
        ScriptLoader.display.drawBatch(flareTexture,
                particles, 8, 0, 100, null, 5888);

    }

    /**
     * Returns whether the background map is shown: false when sprite 0 is inactive or on screen
     * 17. Screen 3 animates the map through 16 intro frames; any other screen scrolls a 1024 by
     * 1024 map window by the static drift.
     */
    private boolean updateBackdrop() {
        boolean mapVisible = true;
        if (!Sprite.isActive(0)
                || MenuScreen.screenState == 17) {
            mapVisible = false;
        } else {
            if (MenuScreen.screenState == 3) {
                // Changes frame every 4 engine frames and repeats every 64.
                Sprite.sprites[0].layer = IntroAnimation.frames[(int) (BattleEngine.frameCount / 4L % 16L)];
            } else {
                Bounds mapRect = Sprite.sprites[0].frames[0];
                // Scroll positions wrap with & 0x3ff to 0..1023, e.g. 1020 plus a drift of 5 gives
                // 1.
                MenuScreen.bgScrollX = (int) (MenuScreen.bgScrollX + driftX);
                MenuScreen.bgScrollX &= 0x3ff;
                MenuScreen.bgScrollY = (int) (MenuScreen.bgScrollY + driftY);
                MenuScreen.bgScrollY &= 0x3ff;
                mapRect.left = MenuScreen.bgScrollX;
                mapRect.top = MenuScreen.bgScrollY;
                mapRect.right = 1024.0F;
                mapRect.bottom = 1024.0F;
                // The drift timer runs down faster at higher speed levels: speedLevel + 1 per
                // frame.
                driftTimer -= (float) (GameState.state.speedLevel + 1);
                if (driftTimer <= 0.0F) {
                    // A new timer from randomRange(200, 500) and a new drift per axis: the sign
                    // from randomRange(0, 1) * 2 - 1 and a speed from randomRange(1, 3).
                    driftTimer = ScriptLoader.randomRange(200, 500);
                    driftX = (ScriptLoader.randomRange(0, 1) * 2 - 1)
                            * ScriptLoader.randomRange(1, 3);
                    driftY = (ScriptLoader.randomRange(0, 1) * 2 - 1)
                            * ScriptLoader.randomRange(1, 3);
                }
            }
        }
        return mapVisible;
    }

    // Returns 0 when the touched row was already selected, 1 when the selectedIndex moved, 128 when outside the list
    int handleInput(float px, float py) {
        int result = 1;
        // The pointer is made relative to the list box; the row comes from the unscrolled y, e.g.
        // dy 40 with scrollOffset -20 and rowHeight 16 gives 60 / 16 = row 3.
        float dx = px - left;
        float dy = py - top;
        if (dx >= 0.0F && dx < width) {
            int row = (int) ((dy - scrollOffset) / rowHeight);
            if (row >= 0 && row < itemCount) {
                // Touching the row that is already selected counts as activation only when there
                // is no touch target or the device is not touch; otherwise the row becomes
                // selected.
                if (selectedIndex == row && (MenuScreen.touchTarget == null || !GameEngine.isTouch)) {
                    result = 0;
                } else {
                    selectedIndex = row;
                    ScriptLoader.playSound(27);
                    // Moving the cursor sprite far left makes it slide in again, since render adds
                    // 20 per frame up to -60: from -320 that takes 13 frames.
                    if (Sprite.isActive(1)) {
                        Sprite.sprites[1].posX = -320.0F;
                    }
                }
            } else {
                result = 128;
            }
        } else {
            result = 128;
        }
        return result;
    }

    /**
     * Key codes: 1 activates (-101 on an empty list), 7 and 8 move the selection, 5 and 6 cycle
     * the selected choice, and 2 to 4 return -100 - keycode. Code 0 or below means a pointer at
     * px, py. The result is 128 when nothing applies.
     */
    public int handleInput(float px, float py, int keycode) {
        int result = 128;

        if (keycode > 0) {
            // On an empty list, only codes 1 to 4 are handled, since the others read
            // items[selectedIndex].
            if (itemCount > 0 || keycode <= 4) {
                switch (keycode) {
                case 1:
                    result = itemCount > 0 ? stepMenuValue(1)
                            : -101;
                    break;
                case 8:
                    // Up and down clamp instead of wrapping, e.g. with 5 items, down at row 4
                    // stays at 4.
                    selectedIndex = Math.min(itemCount - 1,
                            selectedIndex + 1);
                    ScriptLoader.playSound(27);
                    // Landing on a non-cycling row whose selected value is 20 to 49 returns that
                    // value as the result.
                    if (items[selectedIndex].selected >= 20
                            && items[selectedIndex].selected < 50
                            && items[selectedIndex].first == 0) {
                        result = items[selectedIndex].selected;
                    }
                    break;
                case 7:
                    selectedIndex = Math.max(0, selectedIndex - 1);
                    ScriptLoader.playSound(27);
                    if (items[selectedIndex].selected >= 20
                            && items[selectedIndex].selected < 50
                            && items[selectedIndex].first == 0) {
                        result = items[selectedIndex].selected;
                    }
                    break;
                case 5:
                    // first > 0 marks a cycling choice with `first` options; left wraps 0 to first
                    // - 1, right wraps back to 0, and the listener gets the new index.
                    if (items[selectedIndex].first > 0) {
                        items[selectedIndex].selected--;

                        if (items[selectedIndex].selected < 0) {
                            items[selectedIndex].selected = items[selectedIndex].first - 1;
                        }
                        ScriptLoader.playSound(24);
                        MenuScreen.onChoiceChanged(items[selectedIndex],
                                items[selectedIndex].selected);
                        result = selectedIndex;
                    }
                    break;
                case 6:
                    if (items[selectedIndex].first > 0) {
                        items[selectedIndex].selected++;

                        if (items[selectedIndex].selected >= items[selectedIndex].first) {
                            items[selectedIndex].selected = 0;
                        }
                        ScriptLoader.playSound(24);
                        MenuScreen.onChoiceChanged(items[selectedIndex],
                                items[selectedIndex].selected);
                        result = selectedIndex;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // e.g. code 3 returns -103.
                    result = -100 - keycode;
                    break;
                default:
                    break;
                }
            }
        } else {
            // A pointer that hits the already selected row activates it like key 1; a hit on
            // another row returns its index; a miss returns 128.
            int status = handleInput(px, py);

            switch (status) {
            case 0:
                result = stepMenuValue(1);
                break;
            case 1:
                result = selectedIndex;
                break;
            default:
                result = 128;
                break;
            }
        }

        return result;
    }

    /**
     * Activates or steps the selected choice and returns the caller's result code.
     */
    int stepMenuValue(int direction) {
        Choice choice = items[selectedIndex];
        int result;
        // first below -1 is a disabled row (sound 36, result 128); first of -1 or 0 is a plain
        // entry whose selected value is the result; first of 1 is a special row that opens an
        // input; larger values cycle.
        if (choice.first < -1) {
            ScriptLoader.playSound(36);
            result = 128;
        } else if (choice.first <= 0) {
            ScriptLoader.playSound(24);
            result = choice.selected;
        } else if (choice.first == 1) {
            // Key binding rows on screen 12 start at row 2. A binding already waiting is given key
            // 0 first, then this row waits for input and its label shows a button or key prompt
            // depending on GameEngine.hasKeyboard.
            if (MenuScreen.screenState == 12 && selectedIndex >= 2) {
                if (MenuScreen.lastIndex >= 0) {
                    MenuScreen.assignKey(0);
                }
                MenuScreen.lastIndex = selectedIndex;
                GameEngine.keyReleaseState = -1;
                choice.options[0].alias = !GameEngine.hasKeyboard ? localize("Press a Button...")
                        : localize("Press a Key...");
            } else if (choice.options == MenuScreen.nameLabels) {
                // Without a name, token or confirmed email the fighter tag entry opens; otherwise
                // the password prompt.
                if (MenuScreen.userName.length() == 0
                        || MenuScreen.authToken.length() == 0
                        || !MenuScreen.hasEmail) {
                    GameState.startTextEntry(localize("ENTER YOUR FIGHTERTAG:"),
                            MenuScreen.userName, 2, 15);
                } else {
                    MenuScreen.showPasswordPrompt(true);
                }
            } else if (choice.options == MenuScreen.nameFields) {
                MenuScreen.startTextEntry(localize("Enter Room Name"),
                        MenuScreen.nameFields[0].alias, 256, 15);
                // -1 and -2 record whether the text entry is for the room name or the room
                // password.
                MenuScreen.passwordTarget = -1;
            } else if (choice.options == MenuScreen.passwordFields) {
                MenuScreen.startTextEntry(localize("Enter Room Password"),
                        MenuScreen.passwordFields[0].alias, 256, 15);
                MenuScreen.passwordTarget = -2;
            }
            result = 128;
        } else {
            // Wraps in either direction, e.g. with 3 options, 2 + 1 gives 0 and 0 - 1 gives 2.
            choice.selected += direction;

            if (choice.selected >= choice.first) {
                choice.selected = 0;
            }
            if (choice.selected < 0) {
                choice.selected = choice.first - 1;
            }
            MenuScreen.onChoiceChanged(choice, choice.selected);
            ScriptLoader.playSound(24);
            result = selectedIndex;
        }
        return result;
    }

    /**
     * Returns the internal name of the selected option of the first matching row, or "" when no
     * row matches; selected must index a real option.
     */
    public String getValue(String name) {
        Choice choice = findMenu(name);
        return choice != null ? choice.options[choice.selected].name : "";
    }

    /**
     * Draws one full frame in layers, later ones on top: backdrop and particles, result screen,
     * sprite layers 2 to 4, list arrows, cursor, rows and description, sprite ranges 9 to 60, the
     * panel for the current screen, title, hotspots, sprite 5, then timers, online status, coins,
     * stats and ticker. Several steps also advance state here: scroll nudges, the demo countdown,
     * the choice timer, credits and the ticker.
     */
    public void render() {
        boolean mapVisible = updateBackdrop();
        Sprite.render(0, true);
        if (mapVisible && MenuScreen.screenState != 3) {
            drawParticles();
        }

        drawResultScreen();
        Sprite.render(2, true);
        Sprite.render(3, true);
        Sprite.render(4, true);

        // Rows follow sprite 4's slide: centred lists start at -width / 2 + posX, others at left -
        // 160 + posX, e.g. width 200 and posX 160 give 60.
        int navOffsetX = (int) Sprite.sprites[4].posX;
        float navX = ((alignment & 1) != 0 ? -width / 2 : left - 160) + navOffsetX;
        float scrollTop = top;
        // y is the first row's screen y; rows above the box have y below top.
        float y = scrollOffset + scrollTop;

        // The up arrow shows once the first row's y is above the screen top, for lists with rows
        // or on screens 10 and 28.
        if (y < 0.0F
                && (itemCount > 0 || MenuScreen.isScreen(10) || MenuScreen
                        .isScreen(28))) {
            ScriptLoader.setFont(MenuScreen.symbolsFont);
            ScriptLoader.drawText("", ScriptLoader
                    .bounds(left - 20, top - 16, 16.0F, 16.0F),
                    ScriptLoader.color(1.0F, 1.0F, 1.0F, GameState.pulse * 0.8F
                            + 0.2F), 0, 0.5F);
        }
        if (Sprite.isActive(1)) {
            // sin over t % 1500 * pi / 1500 rises from 0 to 1 and back every 1.5 seconds, giving a
            // cursor brightness from 0.7 to 1.0.
            float alpha = (float) Math.sin(ScriptLoader.now() % 1500L * 3.141592F
                    / 1500.0F) * 0.3F + 0.7F;
            Sprite atSprite = Sprite.sprites[1];
            // The cursor slides right 20 units per frame and stops at -60; its offset follows
            // sprite 4 and it sits centred on the selected row, 3 units up.
            atSprite.posX = Math.min(atSprite.posX
                    + 20.0F, -60.0F);
            atSprite.offsetX = Sprite.sprites[4].posX
                    - 160.0F;
            atSprite.posY = top + selectedIndex * rowHeight + rowHeight / 2.0F - 3.0F + scrollOffset;
            atSprite.color[0] = alpha;
            atSprite.color[1] = alpha;
            atSprite.color[2] = alpha;
            atSprite.draw(true);
        }

        if (Sprite.sprites[4].visible) {

            float[] color = ScriptLoader.color(1.0F, 1.0F, 1.0F, 1.0F);

            ScriptLoader.setFont(MenuScreen.miniFont);

            int i;
            // Rows are drawn until itemCount or until a row starts at y 240 or below.
            for (i = 0; i < itemCount && y < 240.0F; y += rowHeight, i++) {
                Choice choice = items[i];

                // Disabled rows use the disabled colour at full alpha; a positive padding picks a
                // colour from choiceColors; otherwise the selected row is dark (0.1) and the rest
                // white.
                if (choice.first < 0) {
                    ScriptLoader.copyVector(color, GameEngine.disabledColor);
                } else {
                    if (choice.padding > 0) {
                        ScriptLoader.copyVector(color, MenuScreen.choiceColors[choice.padding]);
                    } else {
                        color[0] = i == selectedIndex ? 0.1F : 1.0F;
                        color[1] = i == selectedIndex ? 0.1F : 1.0F;
                        color[2] = i == selectedIndex ? 0.1F : 1.0F;
                    }
                    // Alpha fades the row as it nears the screen top and as it passes the box
                    // bottom, e.g. with rowHeight 16 it is 0.5 at y 8 and 0.5 when the row ends 8
                    // units below top + height.
                    color[3] = Math.min(1.0F, Math.max(0.0F, y / rowHeight));
                    color[3] = Math.max(0.0F, Math.min(color[3], 1.0F - (rowHeight + y - (top + height))
                                    / rowHeight));
                }

                float textHeight;
                // The selected row is 1.1 times larger and a highlighted row a further 1.2 times,
                // so both together give 1.32.
                if (i == selectedIndex) {
                    textHeight = fontScale * 1.1F;
                } else {
                    textHeight = fontScale;
                }
                if (i == highlighted) {
                    textHeight *= 1.2F;
                }

                // Same 4-unit keyboard nudge as the other lists, keeping the whole selected row
                // inside the box.
                if (i == selectedIndex && !GameEngine.isTouch) {
                    if (y < top) {
                        scrollOffset += 4.0F;
                    } else if (rowHeight + y > top + height) {
                        scrollOffset -= 4.0F;
                    }
                }

                FloatRect rect = ScriptLoader.layout(navX, y, width, rowHeight, 0);
                // A low byte of 255 with a hint means "load this texture": the loaded texture id
                // replaces the 255 in the low byte.
                if ((choice.width & 0xff) == 255 && choice.hint != null) {
                    choice.width &= ~0xff;
                    choice.width |= ScriptLoader.display.loadTexture(choice.hint, true, 0);
                }
                if (choice.width != 0) {
                    // Up to four icon textures packed one per byte
                    for (int slot = 0, bits = choice.width; slot < 4; slot++, bits >>= 8) {
                        // Each non-zero byte is drawn as a rowHeight-sized square icon, moving the
                        // label right by rowHeight + 2.
                        if ((bits & 0xff) != 0) {
                            ScriptLoader.drawImage(bits & 0xff, ScriptLoader.layout(
                                    rect.x, 1.0F + y, rowHeight, rowHeight, 1), null,
                                    null);
                            rect.x += rowHeight + 2.0F;
                        }
                    }
                }
                ScriptLoader.drawText(choice.value.alias, rect, color,
                        choice.first > 0 ? 2 : alignment, textHeight);
                // height packs a texture index of pool 15 in the upper 16 bits and an icon id in
                // the lower 16; the icon is drawn just after the label's scaled width.
                if (choice.height > 0) {
                    int resid = choice.height >> 16;
                    int iconId = choice.height & 0xffff;
                    if (iconId < iconIndices.length)
                    ScriptLoader.display.drawSprite(Chunk.pool[15].textureIds[resid],
                            ScriptLoader.rect(rect.x
                                    + ScriptLoader.display.textWidth(choice.value.alias)
                                            * textHeight, y - 1.0F, rowHeight,
                                    rowHeight), Chunk.pool[15].frames[iconIndices[iconId]].uv(),
                            null, 0);
                }
                // sizes holds one image per option. An id of 0 is loaded from the option name that
                // frame and drawn from the next. An id above 1000 means atlas frame id - 1000 of
                // pool 15, otherwise a texture id. It is drawn in a square at the row's right end.
                if (choice.sizes != null && choice.selected >= 0
                        && choice.selected < choice.visibleCount) {
                    int res = choice.sizes[choice.selected];
                    if (res == 0) {
                        choice.sizes[choice.selected] = ScriptLoader.display.loadTexture(
                                choice.options[choice.selected].name,
                                false, 0);
                    } else {
                        rect.x += rect.width - rect.height;
                        rect.width = rect.height;
                        if (res > 1000) {
                            Chunk chunk16 = Chunk.pool[15];
                            Viewport resViewport = chunk16.frames[res -= 1000];
                            ScriptLoader.display.drawSprite(chunk16.textureIds[resViewport.texture],
                                    ScriptLoader.rect(rect.x, rect.y,
                                            rect.width, rect.height), resViewport.uv(),
                                    null, 0);
                        } else {
                            ScriptLoader
                                    .drawImage(res, rect, null, null);
                        }
                    }
                } else if (choice.first > 0 || (choice.selected >= 0 && choice.selected < choice.visibleCount)) {
                    // Rows without images show the selected option's text, using code 6 in the
                    // shared rect.
                    ScriptLoader
                            .drawText(choice.options[choice.selected].alias,
                                    rect, color, 6, textHeight);
                }
                // The caption sits after the label's scaled width: left-aligned lists measure from
                // left, centred lists use 0.6 of the width; both are relative to sprite 4's x.
                if (choice.caption != null) {
                    float calculatedX = Sprite.sprites[4].posX;
                    if ((alignment & 1) == 0) {
                        calculatedX += left
                                + ScriptLoader.display.textWidth(choice.value.alias)
                                * textHeight + 2.0F - 160.0F;
                    } else {
                        calculatedX += ScriptLoader.display.textWidth(choice.value.alias)
                                * textHeight * 0.6F
                                - 2.0F;
                    }
                    drawLabel(choice.caption, calculatedX, rect.y,
                            color[3], 0.8F);
                }
            }

            // The selected row's description goes in a dark box at 10, 180, or at 130, 70 in mode
            // 1041.
            if (selectedIndex >= 0 && selectedIndex < itemCount
                    && items[selectedIndex].description != null
                    && items[selectedIndex].description.length() > 0) {
                int boxX = 10;
                int boxY = 180;
                if (BattleEngine.state.mode == 1041) {
                    boxX = 130;
                    boxY = 70;
                }
                ScriptLoader.fillRect(boxX, boxY, 180.0F, 50.0F,
                        ScriptLoader.color(0.0F, 0.0F, 0.0F, 0.75F));
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(items[selectedIndex].description, ScriptLoader
                        .bounds(boxX + 5, boxY + 5, 170.0F, 40.0F), GameEngine.tooltipColor, 16,
                        0.9F);
            }
        }

        // Sprites 9 to 30 are drawn under the dim overlay (screen 2 while either player's choice
        // is negative) and sprites 31 to 60 above it.
        Sprite.renderRange(9, 30, true);
        if (MenuScreen.screenState == 2) {
            if (MenuScreen.playerChoices[0] < 0
                    || MenuScreen.playerChoices[1] < 0) {
                ScriptLoader.fillRect(0.0F, 0.0F, 320.0F, 240.0F,
                        ScriptLoader.color(0.0F, 0.0F, 0.0F, 0.5F));
            }
        }
        Sprite.renderRange(31, 60, true);

        // Online counts come from the local player's ONLINE and ROOMS values and appear only with
        // more than one player: at the top on screen 11, at the bottom on 36, with "Room" for
        // exactly one room.
        if (MenuScreen.screenState == 11
                || MenuScreen.screenState == 36) {
            int players = GameClient.localPlayer.getInt("ONLINE");
            int rooms = GameClient.localPlayer.getInt("ROOMS");
            int statusY = MenuScreen.screenState == 11 ? 2 : 222;
            if (players > 1 && rooms > 0) {
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(String.format(
                        rooms == 1 ? localize("%d Players, %d Room")
                                : localize("%d Players, %d Rooms"),
                        Integer.valueOf(players), Integer.valueOf(rooms)), ScriptLoader
                        .layout(3.0F, statusY, 318.0F, 20.0F, 0), null,
                        0, 0.2F);
            } else if (players > 1) {
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(String.format(
                        localize("%d Players Online"),
                        Integer.valueOf(players), Integer.valueOf(rooms)), ScriptLoader
                        .layout(3.0F, statusY, 318.0F, 20.0F, 0), null,
                        0, 0.2F);
            }
        }
        if (MenuScreen.screenState == 11) {
            drawPlayerCard(
                    GameClient.localPlayer,
                    (int) (350.0F - Sprite.sprites[4].posX),
                    10, 120, 85, 10, 0);
            // The empty-list notice reads MenuScreen.backMenu's row count, not this list's.
            if (MenuScreen.backMenu.itemCount == 0) {
                FloatRect rect = ScriptLoader.bounds(left, top + 5, width, rowHeight);
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(localize("NO PLAYERS FOUND"),
                        rect, GameEngine.noticeColor, 0, 1.0F);
            }
        } else if (MenuScreen.screenState == 23
                || MenuScreen.screenState == 32) {
            // Screen 32 shows the profile picked in MenuScreen.activeMenu, only for its first five
            // rows; screen 23 shows the current fighter. Either needs a non-negative fighter.
            PlayerState dude = null;
            if (MenuScreen.screenState == 32) {
                if (MenuScreen.activeMenu.selectedIndex < 5) {
                    dude = GameState.state.profiles[MenuScreen.activeMenu.selectedIndex];
                }
            } else {
                dude = BattleEngine.state.fighter;
            }
            if (dude != null && dude.fighter >= 0) {
                drawLevelCard(MenuScreen.cardSide,
                        dude,
                        (int) (360.0F - Sprite.sprites[4].posX),
                        10, 110, 95, 10);
            }
        } else if (MenuScreen.screenState == 14) {
            drawReadyScreen(-1);
        } else if (MenuScreen.screenState == 10) {
            if (MenuScreen.helpOffset >= 0) {
                drawMenuRows(GameState.helpRows, MenuScreen.helpOffset, MenuScreen.helpCount, navX, y);
            }
        } else if (MenuScreen.screenState == 28) {
            drawFighterList(MenuScreen.comboList, navX - 10.0F, y - 4.0F, localize("NO LOGGED FIGHTS FOUND"), true);
        } else if (MenuScreen.screenState == 31) {
            drawFighterList(MenuScreen.loadedRecords, navX - 10.0F, y - 4.0F, localize("NO REPLAYS FOUND"), true);
        } else if (MenuScreen.screenState == 33 || MenuScreen.screenState == 34) {
            drawPlayerList(MenuScreen.newsItems, navX - 10.0F, y - 4.0F);
        } else if (MenuScreen.screenState == 35) {
            if (MenuScreen.rooms.size() == 0) {
                FloatRect rect = ScriptLoader.bounds(left, top + 5, width, rowHeight);
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader
                        .drawText(localize("NO ROOMS FOUND"), rect, GameEngine.noticeColor, 0, 1.0F);
            }
            drawRoomCard(MenuScreen.currentRoom, (int) (350.0F - Sprite.sprites[4].posX),
                    10, 120, 140, 10);
        } else if (MenuScreen.screenState == 36 && MenuScreen.currentRoom != null) {
            // Shows the player in the room slot picked in MenuScreen.activeMenu, so that index
            // must be inside the room's player array; an empty slot shows no card.
            ComboEntry entry = MenuScreen.currentRoom.players[MenuScreen.activeMenu.selectedIndex];
            if (entry != null) {
                drawPlayerCard(entry,
                        (int) (350.0F - Sprite.sprites[4].posX),
                        10, 120, 85, 10, 1);
            }
            ScriptLoader.setFont(MenuScreen.arialFont);
            ScriptLoader.drawText(localize("ROOM ID") + ": &5"
                    + MenuScreen.currentRoom.serial, ScriptLoader.layout(5.0F, 224.0F, 310.0F,
                    20.0F, 0), null, 4, 0.35F);
        } else if (MenuScreen.screenState == 27) {
            // Region and system are shown unless the mode is 1041, and only with a region chosen.
            if (GameState.state.mode != 1041
                    && MenuScreen.regionChoice.selected >= 0) {
                ScriptLoader.setFont(MenuScreen.arialFont);
                ScriptLoader
                        .drawText(localize("Region") + ": &7"
                                + MenuScreen.regionOptions[MenuScreen.regionChoice.selected].alias, ScriptLoader
                                .layout(200.0F, 45.0F, 160.0F, 20.0F, 0), null, 0, 0.4F);
                ScriptLoader
                        .drawText(localize("System") + ": &7"
                                + MenuScreen.systemOptions[MenuScreen.systemChoice.selected].alias, ScriptLoader
                                .layout(200.0F, 58.0F, 160.0F, 20.0F, 0), null, 0, 0.4F);
            }
            drawScoreList(MenuScreen.historyList, navX - 10.0F, y - 4.0F);
        } else if (MenuScreen.screenState == 26) {
            ScriptLoader.setFont(MenuScreen.menuFont);
            // For each HUD button, a default code of 0 is Movement; a positive code is searched in
            // padFrameMap[0] from index 1 and labelled through menuOrderMap; negative or unmatched
            // codes stay "Unused".
            for (int i = 0; i < sizeOf(GameEngine.hudRects); ++i) {
                int keyApplyCount = GameEngine.defaultKeyCodes[i];
                String str = localize("Unused");
                if (keyApplyCount == 0) {
                    str = localize("Movement");
                } else if (keyApplyCount >= 0) {
                    for (int j = 1; j < sizeOf(GameEngine.padFrameMap[0]); j++) {
                        if (GameEngine.padFrameMap[0][j] == keyApplyCount) {
                            str = GameEngine.actionLabels[MenuScreen.menuOrderMap[j]];
                            break;
                        }
                    }
                } else {
                    str = localize("Unused");
                }
                ScriptLoader.display.drawTextRun(str,
                        ScriptLoader
                                .rect(GameEngine.hudRects[i][0]
                                        + Sprite.sprites[2].posX - 360.0F,
                                        GameEngine.hudRects[i][1] + 15.0F, GameEngine.hudRects[i][2],
                                        GameEngine.hudRects[i][3]), null, 0, 0, 1.0F);
            }
        } else if (MenuScreen.screenState == 25) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            // Credits lines are 12 units apart, scroll up one unit per frame and are drawn only
            // below y -12; once creditsScroll passes -800, e.g. 800 frames after starting at 0,
            // the game returns to screen 1.
            FloatRect rect = ScriptLoader.bounds(10.0F, MenuScreen.creditsScroll, 300.0F, 240.0F);
            for (int i = 0; rect.y < 240.0F && i < GameState.credits.count; i++) {
                if (rect.y > -12.0F) {
                    ScriptLoader.drawText(
                            GameState.credits.items[i], rect, null, 0, 0.5F);
                }
                rect.y += 12.0F;
            }
            MenuScreen.creditsScroll -= 1.0F;
            if (MenuScreen.creditsScroll < -800.0F) {
                MenuScreen.enterScreen(1);
            }
        } else if (BattleEngine.state.mode == 2048
                && MenuScreen.playerChoices[MenuScreen.cardSide] == 1) {
            // Six training bars 18 units apart from y 55. Each fill is the value's width on a
            // 100-unit bar and draws a part of frame 143 scaled by value * 0.08; the selected bar
            // gets a pulsing outline.
            int barX = (int) (260.0F - Sprite.sprites[2].posX - 80.0F + 210.0F);
            ScriptLoader.display.drawSprite(GameEngine.iconsTexture, ScriptLoader.rect(barX - 5, 40,
                    110.0F, 121.0F), ScriptLoader.rect(0.0F, 618.0F, 256.0F,
                    180.0F), null, 0);
            int barY = 55;
            for (int i = 0; i < 6; i++) {
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader
                        .drawText(BattleEngine.trainingStats[i].alias, ScriptLoader
                                .bounds(barX, barY - 9, 100.0F, 10.0F), null, 0, 0.3F);
                ScriptLoader.display.drawSprite(TrainingHud.atlas, BattleEngine.rect(barX, barY, 100.0F, 6.0F),
                        TrainingHud.uv(142), null, 0);
                ScriptLoader.display.drawSprite(TrainingHud.atlas, BattleEngine.rect(barX, barY, MenuScreen.trainingValues[i], 6.0F),
                        TrainingHud.uvPartial(143, MenuScreen.trainingValues[i] * 0.08F), null, 0);
                if (i == MenuScreen.trainingSelection) {
                    ScriptLoader.display.drawSprite(TrainingHud.atlas, BattleEngine.rect(barX - 1,
                            barY - 1, 102.0F, 8.0F), TrainingHud.uv(143),
                            BattleEngine.color(1.0F, 1.0F, 1.0F, BattleEngine.pulse * 0.6F), 1024);
                }
                ScriptLoader.drawText(String.valueOf(MenuScreen.trainingValues[i]),
                        ScriptLoader.bounds(barX, barY, 100.0F, 6.0F), null, 3, 0.25F);
                barY += 18;
            }
        } else if (MenuScreen.playerChoices[0] > 0
                && MenuScreen.playerChoices[1] > 0) {
            // Hero info is placed from the sprite of side 0's character, offset by that
            // character's first fighterOffsets value; sprites 41 and 43 in state 1 choose whose
            // info is drawn.
            int scrRightX = (int) (Sprite.sprites[BattleEngine.state.characters[0] + 10].posX
                    - BattleEngine.fighterOffsets[BattleEngine.state.characters[0]][0]);
            TrainingHud.row = 0;
            if (Sprite.sprites[41].state == 1) {
                TrainingHud.drawHeroInfo(GameState.heroes[0], scrRightX, 180);
            }
            if (Sprite.sprites[43].state == 1) {
                TrainingHud.drawHeroInfo(GameState.heroes[1], scrRightX, 180);
            }
            if (MenuScreen.playerChoices[0] == 4
                    && GameEngine.isTouch) {
                ScriptLoader.setFont(MenuScreen.symbolsFont);
                ScriptLoader.drawText("", ScriptLoader
                        .bounds(87.0F, Sprite.sprites[31].posY - 10.0F, 320.0F, 80.0F), null, 0, 0.65F);
            }
        }

        // The down arrow shows while more than 8 units of content remain below the box.
        if (-scrollOffset < maxScroll - 8.0F
                && (itemCount > 0 || MenuScreen.isScreen(10))) {
            ScriptLoader.setFont(MenuScreen.symbolsFont);
            ScriptLoader.drawText("", ScriptLoader.bounds(left - 20, top + height
                    - 16, 16.0F, 16.0F),
                    ScriptLoader.color(1.0F, 1.0F, 1.0F, GameState.pulse * 0.8F
                            + 0.2F), 0, 0.5F);
        }

        // The title is centred in the top 20 units: small font on screen 36, otherwise the arial
        // font at 2.5 times the font scale.
        if (title != null) {
            if (MenuScreen.isScreen(36)) {
                ScriptLoader.setFont(MenuScreen.miniFont);
                ScriptLoader.drawText(title.alias, ScriptLoader.bounds(left, 4.0F, width, 20.0F),
                        null, 1, fontScale * 1.2F);
            } else {
                ScriptLoader.setFont(MenuScreen.arialFont);
                ScriptLoader.drawText(title.alias, ScriptLoader.bounds(left, 4.0F, width, 20.0F),
                        null, 1, fontScale * 2.5F);
            }
        }
        MenuScreen.drawHotspots();
        Sprite.render(5, true);
        // Once the action sprite has finished and a next screen is pending with the cursor at 0,
        // the screen is refreshed.
        if (MenuScreen.actionId >= 0
                && !Sprite.isActive(MenuScreen.actionId)) {
            if (MenuScreen.nextScreen >= 0 && MenuScreen.menuCursor == 0) {
                MenuScreen.refreshScreen();
            }
        }
        // Demo countdown, one tick per render while positive and with an active player. At 90 it
        // picks a random variant and confirms. Between 96 and 269 it sends a random key 5 to 8
        // every 30 frames, i.e. at 120, 150, 180, 210 and 240. At 280 it confirms and stops.
        // activeSide is left on the other side afterwards.
        if (MenuScreen.demoTimer > 0 && MenuScreen.activePlayer >= 0) {
            MenuScreen.demoTimer++;
            int countdown = MenuScreen.demoTimer;

            GameState.activeSide = MenuScreen.activePlayer;
            if (countdown == 15 * 6) {
                BattleEngine.state.variants[GameState.activeSide] = ScriptLoader
                        .randomRange(0, 2);
                BattleEngine.heroes[GameState.activeSide].extraColor = 0;
                MenuScreen.menuCursor = 0;
                MenuScreen.handlePointer(-1.0F, -1.0F, 1);
            } else if (countdown > 15 * 6 + 5
                    && countdown < 15 * 18) {
                if (countdown % 30 == 0) {
                    MenuScreen.menuCursor = 0;
                    MenuScreen.handlePointer(-1.0F, -1.0F, ScriptLoader
                            .randomRange(5, 8));
                }
            } else if (countdown == 280) {
                MenuScreen.menuCursor = 0;
                MenuScreen.handlePointer(-1.0F, -1.0F, 1);
                MenuScreen.demoTimer = 0;
            }
            GameState.activeSide = MenuScreen.activePlayer ^ 1;
        }

        if (MenuScreen.screenState == 2) {
            // timeLeft is in milliseconds, shown in whole seconds and lowered by 16 per frame
            // while the match runs, e.g. 10000 lasts 625 frames; reaching 0 confirms through
            // handlePointer with code 1. The text moves 47 units above sprite 31 at scale 1.0 when
            // either choice is 4, otherwise 22 units at 1.3.
            if (MenuScreen.timeLeft >= 0) {
                ScriptLoader.setFont(MenuScreen.redFont);
                float tempY = Sprite.sprites[31].posY;
                float timeScale = 1.3F;
                if (MenuScreen.playerChoices[0] == 4
                        || MenuScreen.playerChoices[1] == 4) {
                    tempY -= 47.0F;
                    timeScale = 1.0F;
                } else {
                    tempY -= 22.0F;
                }
                ScriptLoader
                        .drawText(String.format(
                                localize("TIME\r%d"),
                                Integer.valueOf(MenuScreen.timeLeft / 1000)),
                                ScriptLoader.bounds(0.0F, tempY, 320.0F, 20.0F),
                                null, 3, timeScale);
                // The timer counts down only while MatchState.running and stops at 0; a timeLeft
                // of exactly 0 stays on screen without further action.
                if (MenuScreen.timeLeft > 0
                        && MatchState.running) {
                    MenuScreen.timeLeft = Math.max(0, MenuScreen.timeLeft - 16);
                    if (MenuScreen.timeLeft == 0) {
                        MenuScreen.menuCursor = 0;
                        MenuScreen.handlePointer(-1.0F, -1.0F, 1);
                    }
                }
            }
            // In modes 17 and 32768 the hint is drawn over the active side's half, at x 20 or 210.
            if ((BattleEngine.state.mode == 17 || BattleEngine.state.mode == 32768)
                    && MenuScreen.hintText.length() > 0) {
                ScriptLoader.setFont(MenuScreen.miniFont);
                FloatRect rect = ScriptLoader.bounds(
                        GameState.activeSide * 190 + 20, 35.0F, 150.0F, 120.0F);
                ScriptLoader.drawText(MenuScreen.hintText, rect,
                        null, 16, 0.3F);
            }
        }

        // Online matches run the status logic each frame; otherwise chat text is shown over the
        // half opposite activeSide.
        if (GameClient.matchState > 0) {
            updateStatus();
        } else if (MenuScreen.chatText.length() > 0) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            int chatSide = GameState.activeSide ^ 1;
            FloatRect rect = ScriptLoader.bounds(chatSide * 160 + 50, 60.0F, 110.0F, 120.0F);
            ScriptLoader.drawText(MenuScreen.chatText, rect,
                    ScriptLoader.color(1.0F, 1.0F, 1.0F, GameState.pulse * 0.25F
                            + 0.75F), 0, 0.4F);
        }
        // Coin balance placement by screen: screen 11 at -2, 10, screen 32 at 5, 200, others at 5,
        // 3; the last argument is 0 on screens 1, 11, 21, 23, 32 and 33, otherwise 4.
        MenuScreen.drawCoinBalance(MenuScreen.screenState == 11 ? -2 : 5, MenuScreen.screenState == 11 ? 10
                : (MenuScreen.screenState == 32 ? 200 : 3),
                (MenuScreen.screenState != 32
                        && MenuScreen.screenState != 21
                        && MenuScreen.screenState != 33
                        && MenuScreen.screenState != 1 && MenuScreen.screenState != 11 && MenuScreen.screenState != 23) ? 4
                        : 0);
        // The stats bar is shown in mode 1041 for a fighter above level 0 on screens 13, 21 and
        // 33.
        if (BattleEngine.state.mode == 1041
                && BattleEngine.state.fighter.level > 0
                && (MenuScreen.screenState == 13 || MenuScreen.screenState == 33 || MenuScreen.screenState == 21)) {
            drawStatsPanel();
        }

        // The ticker moves left 0.9 units per frame and restarts at x 320 once it has passed 0.6
        // of its width off the left edge.
        if (MenuScreen.tickerText != null) {
            FloatRect rect = ScriptLoader.bounds(MenuScreen.tickerX,
                    230.0F, 320.0F, 10.0F);
            ScriptLoader
                    .fillRect(0.0F, 229.0F, 320.0F, 11.0F,
                            ScriptLoader.color(0.0F, 0.0F, 0.0F, 0.7F));
            ScriptLoader.setFont(MenuScreen.arialFont);
            ScriptLoader.drawText(MenuScreen.tickerText, rect, null, 2,
                    0.4F);
            MenuScreen.tickerX -= 0.9F;
            if (MenuScreen.tickerX < -MenuScreen.tickerWidth * 0.6F) {
                MenuScreen.tickerX = 320.0F;
            }
        }
    }

    /**
     * Replaces the rows without touching the selection; update later pulls an out-of-range
     * selection back to the last row.
     */
    public void setItems(int menuId, Choice[] items, int itemCount) {
        this.menuId = menuId;
        this.items = items;
        this.itemCount = itemCount;
        refreshState = 1;
        // e.g. 12 rows of 16 in a 150-tall box give 192 - 150 = 42; lists that fit give 0.
        maxScroll = (int) Math.max(0.0F, this.itemCount * rowHeight - height);
    }

    /**
     * Sets the index directly, with no range check and without calling MenuScreen.onChoiceChanged.
     */
    public void setSelection(String name, int selection) {
        Choice choice = findMenu(name);
        if (choice != null) {
            choice.selected = selection;
        }
    }

    /**
     * Searches only the first visibleCount options for an exact name match; with no match, or no
     * matching row, the selection stays as it was.
     */
    public void selectValue(String name, String spec) {
        Choice choice = findMenu(name);

        if (choice != null) {
            for (int i = 0; i < choice.visibleCount; i++) {
                if (choice.options[i] != null && choice.options[i].name.equals(spec)) {
                    choice.selected = i;
                    return;
                }
            }
        }
    }

    /**
     * Returns the selected index of the first matching row, or -1 when no row matches.
     */
    public int indexOf(String name) {
        Choice choice = findMenu(name);
        return choice != null ? choice.selected : -1;
    }

    /**
     * Returns null when there are no rows or the index is at or past itemCount.
     */
    public Choice itemAt(int index) {
        return items != null && itemCount > index ? items[index] : null;
    }

    /** Back to the first item, unscrolled. */
    public void reset() {
        selectedIndex = 0;
        // Also restores top to initialY and clears the drag values.
        resetScroll();
    }

    /** The list is laid out again for its items at the next frame. */
    public void refresh() {
        refreshState = 1;
        maxScroll = (int) Math.max(0.0F, this.itemCount * rowHeight - height);
    }

    /** One frame: a flung list glides on and slows down. */
    public void update() {
        // A fling adds dragSpeed to scrollOffset each frame, clamped to -maxScroll..0.
        if (dragSpeed != 0.0F) {
            scrollOffset = Math.min(Math.max(scrollOffset + dragSpeed, -maxScroll), 0.0F);
            // Speed decays by 10% per frame and is zeroed below 0.5, e.g. 10 moves for 30 frames
            // and covers about 96 units.
            dragSpeed = Math.abs(dragSpeed) < 0.5F ? 0.0F : dragSpeed * 0.9F;
        }
        // a list of records (the combos, the fight log, the replay channel, a leaderboard) has no
        // items: its rows keep the selection
        if (itemCount > 0 && selectedIndex >= itemCount) {
            // e.g. 3 rows with selectedIndex 5 give 2.
            selectedIndex = Math.max(0, itemCount - 1);
        }
    }

    /**
     * Returns the list to its top position and clears drag tracking; the selection is kept unless
     * it is at or past itemCount.
     */
    public void resetScroll() {
        scrollOffset = 0.0F;
        previousY = 0.0F;
        scrollDelta = 0.0F;
        top = initialY;
        // With no rows, any selection is reset to 0.
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
        }
    }

    /**
     * Called with each pointer sample while dragging. scrollDelta is half the change since
     * previousY, truncated to a whole number.
     */
    public void updateScroll(float x, float y) {
        scrollDelta = (int) ((y - previousY) * 0.5F);
        // A drag may overscroll 10% past the end, e.g. maxScroll 42 allows -46.2; update's fling
        // clamp then holds it within -42. A list that fits does not scroll.
        if (maxScroll > 0.0F) {
            scrollOffset = Math.min(Math.max(scrollOffset
                    + scrollDelta, -maxScroll * 11.0F / 10.0F), 0.0F);
        } else {
            scrollDelta = 0.0F;
        }
        // previousY takes the sample before this one, so the delta spans two calls: after drags at
        // y 100, 110 and 120, the third call gives (120 - 100) * 0.5 = 10.
        previousY = lastY;
        lastX = x;
        lastY = y;
    }
}
