/*
 * Runs one level of a grid game on a MIDP canvas. startGame finds the level's record in the /lb
 * resource, loadLevel builds actors and the per-cell tileFlags grid, and resetLevel sets the start
 * state. Each tick call advances one frame of at least 70 ms, and paint draws it. In set-up,
 * action bits from pressKey move the cursor actor player, which places or picks up direction tiles
 * from four stock counts; action 32 starts a run, where moveActor, checkCollision and applyTile
 * step players and enemies cell by cell. When every sprite stops, or triggerDeath fires,
 * updateTransition counts a fade down and restores set-up.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

    /**
     * A third of GMIDlet.metric(5). It is added once to the message panel height and also places
     * the page arrows near the panel's bottom edge.
     */
    private static int listPad;
    /**
     * Height of Painter font 2. Each message line takes lineHeight + 2 pixels, both in the panel
     * height and in the text step.
     */
    private static int lineHeight;
    /**
     * Returned by tick, so the caller learns that requestReset ran. loadLevel clears it for each
     * new level.
     */
    private static boolean gameOver = false;
    public boolean started;
    private boolean trackingTime;
    /**
     * Sum of tick-to-tick gaps shorter than one second, added only while trackingTime is set and
     * the screen is not suspended, so long stalls are left out.
     */
    private long elapsedTime;
    public long lastTickTime;
    private GameCanvas canvas;
    /**
     * Set by resetLevel and suspend, cleared by resume. While it is set, paint draws nothing, key
     * presses are dropped, and tick skips the game step but still scrolls, repaints and paces
     * itself.
     */
    private boolean suspended;
    /**
     * While true, keys are dropped unless a message is showing, and tick neither runs set-up input
     * nor reacts to action 32.
     */
    public static boolean transitioning;
    public static int currentTime;
    public static int frameCount;
    /**
     * Screen translation that centers a map smaller than the view. resetLevel and centerCamera
     * compute it; it is 0 when the map is at least as large as the view, and paint fills the
     * margin only when it is above 0.
     */
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    /**
     * Visible map height. Wherever it is recomputed it ends 16 pixels below viewHeightBase,
     * leaving room for the HUD strip painted under the map.
     */
    public static int viewHeight;
    public static int viewHeightBase;
    /**
     * offsetY as it stood when setup ran; centerCamera restores it before deciding on vertical
     * centering.
     */
    public static int savedOffsetY;
    /**
     * Bit mask of held actions from keyToAction, ORed in by pressKey and masked out by releaseKey.
     * Many steps zero it to consume a press, so one press acts once.
     */
    private static int keyState;
    /**
     * Last action pressed, kept after release. handlePlayerInput tests it for the act action 16
     * and sets it back to 0 whichever branch runs.
     */
    private int pressedKey;
    public static long totalPlayTime;
    public static long levelStartTime;
    private static boolean resetRequested;
    /**
     * Camera follow step in pixels per tick; when the camera is closer than this to its target it
     * snaps onto it.
     */
    private static int scrollSpeed = 8;
    /**
     * 0 makes tick follow the sprite chosen by focusIndex (resetActor sets this when a run
     * starts); 1 follows the set-up cursor actor player.
     */
    private static int cameraMode = 0;
    /**
     * Map pixel the camera moves toward, refreshed each tick from the followed actor when the map
     * is larger than the view.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Map pixel at the center of the view. The view's top-left corner is cameraX - viewWidth / 2
     * and cameraY - viewHeight / 2, which paint, drawMap and drawTile all use.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera clamp range set at the end of loadLevel, half a view in from each map edge, so a
     * scrolling view stops at the map border.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    private static int focusIndex;
    public static TileMapView tileMap;
    /**
     * Sprite indexes share one encoding in targetIndex, pusher, focusIndex and
     * layoutSprites. Players are 0..15, enemies 16..31, npcs 32..47 and objects 48 and up, so the
     * encoding leaves room for 16 per group.
     */
    public static Sprite[] players;
    public static Sprite[] enemies;
    /**
     * Loaded with the level and put back to frame state 0 by resetLevel; flushPending calls
     * release on each.
     */
    private static Actor[] blocks;
    private static int itemCount;
    /**
     * flushPending calls release on the first itemCount entries.
     */
    public static Actor[] items;
    /**
     * Set-up cursor. Its posX/posY are the top-left pixel of a cell, while sprites, npcs and
     * objects keep posX 4 and posY 7 past their cell corner; that is why their positions are
     * compared after subtracting 4 and 7.
     */
    public static Actor player;
    /**
     * resetLevel marks each npc's cell as 0x8000 in tileFlags. npcs[0].flipped is the level a
     * sprite must share for a step onto such a cell to call triggerDeath.
     */
    private Actor[] npcs;
    private int npcCount;
    /**
     * Pushable actors. homeX/homeY keep the position from resetLevel, to which resetEntities
     * returns each one.
     */
    private Actor[] objects;
    private int objectCount;
    public static int enemyCount;
    public static int playerCount;
    public static byte pushDirection;
    /**
     * The screen being played: startGame sets it and flushPending clears it.
     */
    public static LevelScreen current;
    /**
     * Index in messages of the first line shown. It moves in steps of 4, one panel page, and never
     * goes below 0.
     */
    private int pageIndex;
    /**
     * Wrapped lines of the message on screen, or null when none. While non-null, keyToAction maps
     * keys to paging, the cursor is hidden and, unless messageActive is set, tick pages instead of
     * playing.
     */
    public static String[] messages;
    /**
     * Cached message panel height. -1 makes paint recompute it from the lines on the current page;
     * tick resets it on every page change.
     */
    private static int messageY = -1;
    /**
     * Index into canvas.saveSlots that resetLevel applies, or -1 for none. readLevelData calls
     * loadSave(stream, -1), so a slot is applied once and then cleared.
     */
    public static int pendingSave = -1;
    private static byte tilesetIndex;
    /**
     * One byte array per stage from a save; an entry is null where the save gives a length of 0 or
     * less.
     */
    private byte[][] sectionData;
    public static byte[] saveData;
    /**
     * spawnTile of the first player loaded; pickTextIndex compares it with GameCanvas.tipTile and
     * hintTile to choose a text.
     */
    private static int spawnTile;
    private int npcSpawnTile;
    /**
     * Pixels per tick for moving sprites. resetLevel sets 8, 4 or 2 from GMIDlet.getOption(32), so
     * 8 / moveSpeed is a whole number of ticks per cell.
     */
    public static int moveSpeed = 4;
    /**
     * When set during a run, tick calls resetSpeed each tick until a decision tick rescales all
     * velocities and clears it.
     */
    public static boolean speedReset;
    /**
     * Half of an 8-pixel cell. The cursor only updates its state when both coordinates are a
     * multiple of it, and sideways slope checks look this far ahead.
     */
    private final int halfTile = 4;
    /**
     * One short per map cell at row * mapCols + col. Bit 0x1 marks a feature, bits 0x6 a direction
     * 0..3 and 0x8 a variant. 0x10 is set on arrows and bridges read from the level, 0x20 marks a
     * cell used or opened, 0x40 a pickup, 0x80 an arrow on terrain 32 and 0x100 an arrow. 0x200
     * and 0x400 are the two gate groups, 0x800 a bridge, 0x1000 and 0x2000 the two door states,
     * 0x4000 a switch and 0x8000 an npc cell. Example: 513 is 0x201, a 0x200 gate facing 0.
     */
    public static short[] tileFlags;
    /**
     * The four counts are the stock of direction tiles still to place: keyCount up, bombCount
     * down, potionCount left and coinCount right. loadLevel reads the starting values, placing a
     * tile spends one, and picking a placed tile up returns one.
     */
    public int keyCount;
    public int bombCount;
    public int potionCount;
    public int coinCount;
    /**
     * Door cell (doorX, doorY) and linked cell (linkX, linkY) per door, read by loadLevel.
     * doorOpen only chooses which of the two door flags the cell starts with.
     */
    private byte doorCount;
    private boolean[] doorOpen;
    private byte[] doorX;
    private byte[] doorY;
    private byte[] linkX;
    private byte[] linkY;
    /**
     * True during a run started by beginTransition. It gates the movement step and the focus keys,
     * and a run ends when it is cleared.
     */
    private boolean running = false;
    /**
     * True in set-up, when the cursor takes input. It is cleared while a run or a fade is under
     * way and set again when the fade ends.
     */
    private boolean playing = false;
    /**
     * True while the cursor glides between cells at 4 pixels per tick. New direction keys and the
     * act key are ignored until it lands on a multiple of 8.
     */
    private boolean moving = false;
    /**
     * Set by the act key when the cursor is in state 0. While set, the next direction key places a
     * tile on the cursor's cell instead of moving it.
     */
    private boolean placing = false;
    /**
     * Glide direction of the cursor as an action bit: 1 right, 2 left, 4 up, 8 down.
     */
    public int moveDir = 0;
    /**
     * Pixels drawCursor raises the cursor: 3 on raised ground, 0 on flat ground, stepped by one on
     * slope terrain while gliding.
     */
    private int liftOffset;
    public static int mapCols;
    public static int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Cycles 0..7 each tick; drawMap shows frame tileAnimStep >> 2, so each of the two pickup
     * frames lasts four ticks.
     */
    private byte tileAnimStep = 0;
    /**
     * One shared actor that drawMap moves to every untaken pickup cell in turn and draws there.
     */
    private Actor effectActor;
    public static byte[] tileWidths;
    public static byte[] tileOffsets;
    /**
     * Cycles 0..11. tick sets animPhase to 1 for the values 6..11, so arrows bob one pixel,
     * switching every six ticks.
     */
    public int animTick = 0;
    public static int animPhase = 0;
    /**
     * Counts 0..moveInterval-1 during a run, and sprites choose their next step only when it is 0.
     * Setting -1 makes the next tick a decision tick.
     */
    private int moveTick = 0;
    /**
     * Ticks per cell, 8 / moveSpeed: 1 at speed 8, 2 at 4, 4 at 2. For each of these speeds
     * moveInterval * moveSpeed is 8, one cell.
     */
    private int moveInterval = 8 / moveSpeed;
    /**
     * Set true at each run step and cleared when any player or enemy still has velocity; once it
     * stays true a running level starts its closing fade.
     */
    private boolean allIdle;
    /**
     * The arrow bob reads these swapped: arrow direction 0 shifts one pixel down, 1 one up, 2 one
     * right and 3 one left.
     */
    private static final byte[] dirDx = new byte[]{1, -1, 0, 0};
    private static final byte[] dirDy = new byte[]{0, 0, 1, -1};
    /**
     * Horizontal step between HUD counters, a quarter of the width left after 16 pixels. It is
     * computed from viewWidth in the constructor, so setup must run first.
     */
    private final int hudSpacing;
    /**
     * Cleared by tick once flashTimer has counted down to 0.
     */
    private boolean lastActionFlag;
    /**
     * Height of the HUD strip; paint sets it to 16 each frame before drawing the HUD.
     */
    public static byte hudHeight;
    /**
     * Set to 16 by each set-up action and counted down by tick while not placing.
     */
    private byte flashTimer = 0;
    /**
     * Set by triggerDeath and cleared by resetLevel. While set, no sprite starts or changes a step
     * and updateTransition runs the exit countdown instead of the fade.
     */
    public static boolean exiting;
    /**
     * fading with fadeTimer drive the pause after a run; updateTransition counts fadeTimer down
     * and acts at fixed values.
     */
    private boolean fading;
    private int fadeTimer;
    /**
     * Per-slot sequence state: [0] is a read cursor, active while above 0 and 4 after setSlot; [1]
     * a countdown; [2] passes done; [3] a pass limit, where 0 means no limit. From index 4 entries
     * come in pairs, and advanceSlot skips the first of each pair and loads the second into [1].
     */
    public static short[][] slotStates;
    /**
     * Data stored by setSlot, one entry per slot index.
     */
    public static Object[] slotValues;
    /**
     * Marks a message that advanceSlot closes rather than the keys. While it is set, keys keep
     * their normal mapping and tick goes on with the game step under the message.
     */
    private static boolean messageActive;
    /**
     * Slot that tick starts once the level is running. loadLevel sets it to -1, then to the byte
     * of option 0 in the level data when present.
     */
    private static int pendingMusic;
    /**
     * When a sequence ends in slot musicSlotA or musicSlotB, advanceSlot clears both and calls
     * restart. loadLevel sets both to -1.
     */
    private static int musicSlotA;
    private static int musicSlotB;

    static {
        messageActive = false;
        pendingMusic = 0;
        musicSlotA = 1;
        musicSlotB = 2;
    }

    public static final void setup(int width, int height, int stageCount) {
        // Metrics for the message panel come from GMIDlet and Painter, so those must be ready
        // before setup runs.
        listPad = GMIDlet.metric(5) / 3;
        lineHeight = Painter.fontHeight(2);
        viewWidth = width;
        viewHeight = height;
        viewHeightBase = viewHeight;
        savedOffsetY = offsetY;
        // The bottom 16 pixels of the screen go to the HUD strip, so the map buffer is created
        // without them.
        viewHeight -= 16;
        TileMapView.createBuffer(viewWidth, viewHeight);
        if (GameCanvas.board != null) {
            // cellX is put at -2^30 before scrollTo(0, 0), so the stored cell differs from the
            // origin when the scroll runs.
            tileMap.cellX = -1073741824;
            tileMap.scrollTo(0, 0);
        }
    }

    public LevelScreen(GameCanvas canvas) {
        // Example: viewWidth 176 gives (176 - 16) >> 2 = 40 pixels between counters.
        this.hudSpacing = viewWidth - 16 >> 2;
        this.canvas = canvas;
    }

    /**
     * Returns every actor to its loaded state and applies a pending save. moveSpeed is taken from
     * GMIDlet.getOption(32) as 8, 4 or 2, each dividing 8.
     */
    public final void resetLevel() {
        // Clears both end states first so nothing left from a previous run or death keeps counting
        // down.
        this.fading = false;
        exiting = false;
        for (int n = 0; n < playerCount; n++) {
            players[n].resetState();
        }

        // Each block gets its first frame entry set to 0 and animation 0 after its state and
        // motion reset.
        for (int n = blocks.length - 1; n >= 0; n--) {
            blocks[n].resetState();
            blocks[n].resetMotion();
            blocks[n].frameTable[0][3] = 0;
            blocks[n].setAnim(0, false);
        }

        for (int n = this.npcCount - 1; n >= 0; n--) {
            Actor npc = this.npcs[n];
            npc.resetState();
            npc.resetMotion();
            // An npc standing on terrain 32 is shown raised: flipped with anim 3, the same pair
            // updateObjects uses for objects there.
            int terrain = tileMap.getTerrain(npc.posX - 4, npc.posY - 7);
            if (terrain == 32) {
                npc.flipped = true;
                npc.anim = 3;
            }

            npc.setAnim(0, false);
            npc.commitMove();
            // The npc's cell comes from its position minus the 4 and 7 pixel sprite offsets.
            // -32767 is 0x8001 as a short: a feature bit plus the npc bit that moveActor and
            // resolveCollision test.
            int col = (npc.posX - 4) / 8;
            int row = (npc.posY - 7) / 8;
            tileFlags[row * mapCols + col] = -32767;
        }

        for (int n = this.objectCount - 1; n >= 0; n--) {
            Actor object = this.objects[n];
            object.resetState();
            object.resetMotion();
            // homeX/homeY are captured after the reset so resetEntities can return objects to
            // exactly this point after every run.
            object.homeX = object.posX;
            object.homeY = object.posY;
            object.setAnim(0, false);
            object.commitMove();
        }

        for (int n = 0; n < playerCount; n++) {
            Sprite sprite = players[n];
            sprite.resetMotion();
            sprite.moveX = 0;
            sprite.moveY = 0;
            // Each sprite faces startDir again and takes the standing animation for that direction
            // from Sprite.animFor.
            sprite.dir = sprite.startDir;
            // pushDirection is cleared here; when a save is pending, loadSave below reads it again
            // from the save.
            pushDirection = 0;
            sprite.setAnim(Sprite.animFor(sprite.dir), false);
            sprite.flipped = false;
            sprite.anim = 0;
            sprite.homeX = sprite.posX;
            sprite.homeY = sprite.posY;
            // startFlip is recorded after flipped is cleared, so restoreActor always brings
            // players back unflipped.
            sprite.startFlip = sprite.flipped;
            sprite.commitMove();
        }

        for (int n = 0; n < enemyCount; n++) {
            Sprite sprite = enemies[n];
            sprite.resetState();
            sprite.resetMotion();
            sprite.moveX = 0;
            sprite.moveY = 0;
            sprite.dir = sprite.startDir;
            sprite.setAnim(Sprite.animFor(sprite.dir), false);
            sprite.flipped = false;
            sprite.anim = 0;
            sprite.homeX = sprite.posX;
            sprite.homeY = sprite.posY;
            sprite.startFlip = sprite.flipped;
            sprite.commitMove();
        }

        // Applies a pending save after the actors are reset; any read error is swallowed, leaving
        // the loaded state as it is.
        if (pendingSave >= 0) {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(this.canvas.saveSlots[pendingSave]));

            try {
                this.readLevelData(stream);
                stream.close();
            } catch (Exception e) {
            }
        }

        this.allIdle = false;
        this.lastActionFlag = false;
        // Map size in pixels, 8 per cell; handlePlayerInput uses it to keep the cursor inside the
        // map and layoutSprites as the start of its depth search.
        this.mapPixelWidth = mapCols * 8;
        this.mapPixelHeight = mapRows * 8;
        this.playing = true;
        // Set-up follows the cursor, which tick reads as player.posX/posY.
        cameraMode = 1;
        targetX = players[0].posX;
        targetY = players[0].posY;
        // Example: viewWidth 176 with a map 128 pixels wide gives offsetX (176 - 128) >> 1 = 24
        // and cameraX 88; tick never scrolls such a map horizontally.
        if (tileMap.offsetX <= viewWidth) {
            offsetX = viewWidth - tileMap.offsetX >> 1;
            cameraX = viewWidth >> 1;
        } else {
            offsetX = 0;
            // A wider map starts one pixel off the target, so the first tick sees a nonzero delta
            // and applies the min/max clamp.
            cameraX = targetX - 1;
        }

        this.centerCamera();
        // Stays suspended until resume; startGame calls resume right after resetLevel.
        this.suspended = true;

        // the slot reset below shares the loop counter with the outer loop
        for (int n = 0; n < playerCount; n++) {
            Actor actor = players[n];
            if (n == 0) {
                player.resetState();
                player.resetMotion();
                // The cursor starts one cell from players[0], on the side it faces. Example: posX
                // 28, posY 23 gives corner (24, 16); direction 1 moves it to (32, 16).
                player.posX = actor.posX - 4;
                player.posY = actor.posY - 7;
                switch (actor.dir) {
                    case 0:
                        player.posY -= 8;
                        break;
                    case 1:
                        player.posX += 8;
                        break;
                    case 2:
                        player.posY += 8;
                        break;
                    case 3:
                        player.posX -= 8;
                        break;
                    default:
                        break;
                }

                // A flipped first player means raised ground, so the cursor is drawn 3 pixels up.
                if (actor.flipped) {
                    this.liftOffset = 3;
                } else {
                    this.liftOffset = 0;
                }

                this.updatePlayerTarget();
            }

            // The option read picks the sprite speed; every value other than 2 and 1 gives the
            // slowest speed, 2.
            if (GMIDlet.getOption(32) == 2) {
                moveSpeed = 8;
            } else if (GMIDlet.getOption(32) == 1) {
                moveSpeed = 4;
            } else {
                moveSpeed = 2;
            }

            // Each slot's cursor, countdown and pass count go back to 0, leaving every slot
            // inactive.
            for (n = 0; n < slotStates.length; n++) {
                short[] state = slotStates[n];
                state[0] = 0;
                state[1] = 0;
                state[2] = 0;
            }
        }
    }

    public final void centerCamera() {
        // viewHeight is rebuilt from viewHeightBase each time, so repeated calls never take the 16
        // HUD pixels off twice.
        viewHeight = viewHeightBase;
        offsetY = savedOffsetY;
        viewHeight -= 16;
        if (tileMap.offsetY <= viewHeight) {
            // Example: viewHeightBase 208 gives viewHeight 192; a map 160 high gets offsetY 16 and
            // cameraY 96.
            offsetY = viewHeight - tileMap.offsetY >> 1;
            cameraY = viewHeight >> 1;
            return;
        }
        // A taller map is not centered; the camera starts one pixel off its target so tick's first
        // vertical step applies the clamp.
        cameraY = targetY - 1;
    }

    public static final void restart() {
        requestReset();
    }

    public final void resume() {
        // Held keys are forgotten on both resume and suspend, so no action stays latched across a
        // pause.
        keyState = 0;
        this.suspended = false;
        // Time spent suspended is added to totalPlayTime only when no message is showing; closing
        // a message in tick does the same sum.
        if (levelStartTime > 0L && messages == null) {
            totalPlayTime += currentTime - levelStartTime;
            levelStartTime = 0L;
        }
    }

    public final void suspend() {
        keyState = 0;
        this.suspended = true;
        // Records when the pause began unless a pause is already being timed.
        if (levelStartTime == 0L) {
            levelStartTime = currentTime;
        }
    }

    public final void pressKey(int key) {
        // pressedKey is kept for handlePlayerInput's act check, while keyState keeps every held
        // bit.
        if (!this.suspended && (!transitioning || messages != null)) {
            this.pressedKey = this.keyToAction(key);
            keyState |= this.pressedKey;
        }
    }

    public final void releaseKey(int key) {
        // Clears only the bit this key maps to, so other held keys keep theirs.
        if (!this.suspended && (!transitioning || messages != null)) {
            int action = this.keyToAction(key);
            keyState &= ~action;
        }
    }

    /**
     * Maps a key code to an action bit. Outside a message, or with a timed one, 1 is right, 2
     * left, 4 up, 8 down, 16 act, and 32 calls beginTransition. KEY_NUM0..KEY_NUM9 are the digits,
     * with 2/4/6/8 matching the direction bits. In a message only 2 (page back), 1 (page forward)
     * and 4 (close) exist.
     */
    public final int keyToAction(int key) {
        // Normal mapping applies with no message, and also under a message marked messageActive.
        if (messages == null || messageActive) {
            if (key == GMIDlet.keyCodes[9]) {
                return 2;
            } else if (key == GMIDlet.keyCodes[10]) {
                return 1;
            } else if (key == GMIDlet.keyCodes[7]) {
                return 4;
            } else if (key == GMIDlet.keyCodes[8]) {
                return 8;
            } else if (key == GMIDlet.keyCodes[3]) {
                return 16;
            } else if (key == GMIDlet.keyCodes[1]) {
                return 32;
            } else {
                switch (key) {
                    case Canvas.KEY_NUM0:
                        return 1024;
                    case Canvas.KEY_NUM1:
                        return 64;
                    case Canvas.KEY_NUM2:
                        return 4;
                    case Canvas.KEY_NUM3:
                        return 128;
                    case Canvas.KEY_NUM4:
                        return 2;
                    case Canvas.KEY_NUM5:
                        return 16;
                    case Canvas.KEY_NUM6:
                        return 1;
                    case Canvas.KEY_NUM7:
                        return 256;
                    case Canvas.KEY_NUM8:
                        return 8;
                    case Canvas.KEY_NUM9:
                        return 512;
                    default:
                        return 0;
                }
            }
        } else if (key != GMIDlet.keyCodes[7] && key != Canvas.KEY_NUM2) {
            if (key != GMIDlet.keyCodes[8] && key != Canvas.KEY_NUM8) {
                if (key != GMIDlet.keyCodes[1] && key != GMIDlet.keyCodes[3] && key != GMIDlet.keyCodes[4]
                        && key != Canvas.KEY_NUM5) {
                    return 0;
                } else {
                    if (!exiting) {
                        GameCanvas.waitingForTimer = false;
                        GameCanvas.pendingKey = 0;
                    }

                    return 4;
                }
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    public static final void drawPanel(int x, int y, int width, int height) {
        // corner is half of GMIDlet.dimension(7). The white body is two overlapping rectangles in
        // a plus shape, leaving corner squares for the corner sprite. Example: corner 4 and width
        // 100 give a top bar 92 wide.
        int corner = GMIDlet.dimension(7) / 2;
        GMIDlet.graphics.setColor(16777215);
        GMIDlet.graphics.fillRect(x + corner, y, width - (corner << 1), height);
        GMIDlet.graphics.fillRect(x, y + corner, width, height - (corner << 1));
        GMIDlet.graphics.setColor(0);
        // The black outline covers only the straight edges, stopping corner pixels from each end.
        GMIDlet.graphics.drawLine(x + corner, y, x + width - corner, y);
        GMIDlet.graphics.drawLine(x + corner, y + height, x + width - corner, y + height);
        GMIDlet.graphics.drawLine(x, y + corner, x, y + height - corner);
        GMIDlet.graphics.drawLine(x + width, y + corner, x + width, y + height - corner);
        // A second line one pixel inside each edge.
        GMIDlet.graphics.setColor(10395294);
        GMIDlet.graphics.drawLine(x + corner, y + 1, x + width - corner, y + 1);
        GMIDlet.graphics.drawLine(x + corner, y + height - 1, x + width - corner, y + height - 1);
        GMIDlet.graphics.drawLine(x + 1, y + corner, x + 1, y + height - corner);
        GMIDlet.graphics.drawLine(x + width - 1, y + corner, x + width - 1, y + height - corner);
        // Frame 7 drawn at each corner, with column and row 0 or 1 picking the corner's part.
        GMIDlet.drawSprite(7, x, y, 2, 2, 0, 0);
        GMIDlet.drawSprite(7, x + width - corner, y, 2, 2, 1, 0);
        GMIDlet.drawSprite(7, x, y + height - corner, 2, 2, 0, 1);
        GMIDlet.drawSprite(7, x + width - corner, y + height - corner, 2, 2, 1, 1);
    }

    public final void paint() {
        if (this.suspended) {
            return;
        }
        // Top-left of the view in map pixels; the tile map and the actor shifts use it.
        int left = cameraX - (viewWidth >> 1);
        int top = cameraY - (viewHeight >> 1);

        try {
            // The margin around a centered small map is filled only when there is one.
            if (offsetX > 0 || offsetY > 0) {
                GMIDlet.graphics.setColor(3247137);
                GMIDlet.graphics.fillRect(0, 0, this.canvas.getWidth(),
                        this.canvas.getHeight());
            }

            // The translation is set absolutely by subtracting the current one, so offsetX/offsetY
            // apply once whatever translation the graphics already had.
            GMIDlet.graphics.translate(offsetX - GMIDlet.graphics.getTranslateX(),
                    offsetY - GMIDlet.graphics.getTranslateY());
            // The tile map paints the background first; drawMap then overlays flag features on it.
            tileMap.paint(left, top);
            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            this.drawMap();

            // Stationary objects are shifted into screen space, then the upper strip of the tile
            // in the cell below is drawn again over them.
            for (int n = this.objectCount - 1; n >= 0; n--) {
                if (this.objects[n].moveX == 0 && this.objects[n].moveY == 0) {
                    this.objects[n].shiftBy(-left, -top - 1);
                    this.drawTile(this.objects[n].posX - 4, this.objects[n].posY - 7 + 8, false);
                }
            }

            // The cursor shows only in set-up and never under a message.
            if (this.playing && messages == null) {
                this.drawCursor();
            }

            // Every npc gets commitMove before the depth sort draws it.
            for (int n = this.npcCount - 1; n >= 0; n--) {
                this.npcs[n].commitMove();
            }

            this.layoutSprites(left, top);
            // Translation returns to the origin so the HUD and message panel use screen
            // coordinates.
            if (offsetX > 0 || offsetY > 0) {
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            }

            // The HUD strip is always drawn, since hudHeight is set to 16 just before the check.
            hudHeight = 16;
            if (hudHeight > 0) {
                this.drawHud();
            }

            if (messages != null) {
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                // A page holds up to 4 lines; the last page holds what remains.
                int lines = Math.min(messages.length - this.pageIndex, 4);
                if (messageY < 0) {
                    // Example: lineHeight 12, listPad 3 and 4 lines give (12 + 2) * 4 + 4 + 3 = 63
                    // pixels of panel height.
                    messageY = (lineHeight + 2) * lines + 4;
                    messageY += listPad;
                }

                // The panel ends 4 pixels above the bottom of the view; text starts 6 pixels below
                // its top.
                int panelY = viewHeight - (messageY + 4);
                int textY = 2 + (panelY + 2);
                drawPanel(2, panelY, viewWidth - 5, messageY);
                GMIDlet.graphics.setClip(0, panelY, viewWidth, viewHeight - panelY);
                textY += 2;

                for (int line = this.pageIndex; line < this.pageIndex + lines; line++) {
                    Painter.drawString(2, messages[line], 5, textY, Graphics.TOP | Graphics.LEFT);
                    textY += lineHeight + 2;
                }

                int centerX = viewWidth >> 1;
                int arrowWidth = GMIDlet.dimension(5);
                // The up arrow shows after the first page and the down arrow while more than one
                // page's lines remain. With both, they sit side by side; alone, each is centered.
                if (this.pageIndex > 0) {
                    GMIDlet.drawSprite(5, centerX + (this.pageIndex < messages.length - 4 ? -arrowWidth : -(arrowWidth >> 1)),
                            panelY + messageY - 2 - listPad, 1, 3, 0, 0);
                }

                if (this.pageIndex < messages.length - 4) {
                    GMIDlet.drawSprite(5, centerX + (this.pageIndex > 0 ? 0 : -(arrowWidth >> 1)),
                            panelY + messageY - listPad, 1, 3, 0, 1);
                }

                // The close marker shows unless the canvas waits for a key or the message is one
                // advanceSlot will close.
                if (!GameCanvas.waitingForKey && !messageActive) {
                    GMIDlet.drawSprite(5, viewWidth - 2 - arrowWidth - 3, panelY + messageY - 2 - listPad, 1, 3, 0, 2);
                }
            }

            // Icon 6 is drawn in the bottom-left corner, GMIDlet.metric(6) above the canvas
            // bottom, unless the canvas waits for a key.
            int iconY = this.canvas.getHeight() - GMIDlet.metric(6);
            int markerX = viewWidth - 8;
            if (!GameCanvas.waitingForKey) {
                GMIDlet.graphics.setClip(0, 0, this.canvas.getWidth(),
                        this.canvas.getHeight());
                GMIDlet.drawIcon(6, 0, iconY, Graphics.TOP | Graphics.LEFT);
            }

            // The 5x5 clip shows a different half of image 20 for a run and for set-up, since the
            // image is drawn 5 pixels further left when not running.
            if (this.running) {
                if (messages == null) {
                    GMIDlet.graphics.setClip(markerX, this.canvas.getHeight() - 10, 5, 5);
                    GMIDlet.graphics.drawImage(GMIDlet.images[20], markerX, this.canvas.getHeight() - 10, 0);
                }
            } else if (messages == null) {
                GMIDlet.graphics.setClip(markerX, this.canvas.getHeight() - 10, 5, 5);
                GMIDlet.graphics.drawImage(GMIDlet.images[20], markerX - 5, this.canvas.getHeight() - 10, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawTile(int x, int y, boolean overlayObjects) {
        int upper;
        // Only cells whose upper tile number is above 0 draw a strip.
        if ((upper = tileMap.getUpperTile(x, y)) > 0) {
            // Upper tiles are 4 pixels apart in image 8, starting 208 pixels down. Example: upper
            // tile 3 reads source row 12 + 208 = 220.
            int srcOffset = upper << 2;
            int col = x >> 3;
            int row = y >> 3;
            int tileX = col << 3;
            int drawY = row << 3;
            // A y not on the grid refers to the next row down.
            if (y % 8 != 0) {
                drawY += 8;
            }

            // Only a strip 8 wide and 4 high is drawn, ending at the top edge of the cell row.
            GMIDlet.graphics.setClip(tileX - cameraX + (viewWidth >> 1), drawY - 4 - cameraY + (viewHeight >> 1),
                    8, 4);
            GMIDlet.graphics.drawImage(GMIDlet.images[8], tileX - cameraX + (viewWidth >> 1),
                    drawY - 4 - cameraY + (viewHeight >> 1) - srcOffset - 208, Graphics.TOP | Graphics.LEFT);
            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            // Flag checks run only for cells inside the map, since tileFlags has no entries
            // outside it.
            if (col < mapCols && col >= 0 && row < mapRows && row >= 0) {
                short flags = tileFlags[row * mapCols + col];
                if ((flags & 1) == 1) {
                    int screenX = (col << 3) - cameraX + (viewWidth >> 1);
                    int screenY = (row << 3) - cameraY + (viewHeight >> 1);
                    // Only an unused arrow on raised ground is drawn again over the strip, so it
                    // stays in front of the upper tile.
                    if ((flags & 0x100) >> 8 == 1 && (flags & 0x20) >> 5 == 0) {
                        int arrowDir = (flags & 6) >> 1;
                        int variant = (flags & 8) >> 3;
                        if ((flags & 0x80) >> 7 == 1) {
                            // Source rows are 8 pixels per direction, and variant 1 starts 32 rows
                            // down; level arrows with variant 0 add 64. Example: variant 1,
                            // direction 2 gives 32 + 16 = 48.
                            int srcY = (variant << 3 << 2) + (arrowDir << 3);
                            if (variant == 0 && (flags & 0x10) >> 4 == 1) {
                                srcY += 64;
                            }

                            int wobbleX = 0;
                            int wobbleY = 0;
                            if (animPhase == 1) {
                                wobbleX = dirDy[arrowDir];
                                wobbleY = dirDx[arrowDir];
                            }

                            GMIDlet.graphics.setClip(screenX, screenY - 3, 8, 4);
                            GMIDlet.drawIcon(8, screenX + wobbleX, screenY - srcY - 3 + wobbleY, 0);
                            GMIDlet.graphics.setClip(0, 0, this.canvas.getWidth(),
                                    this.canvas.getHeight());
                            // The cell below is drawn again too, so its strip overlaps the raised
                            // arrow.
                            this.drawTile(col << 3, row + 1 << 3, true);
                        }
                    }
                }
            }
        }

        // With overlayObjects, every active object in this exact cell gets an 8x4 strip from
        // source row 176 of image 8 drawn over it.
        if (overlayObjects) {
            int tileX = (x >> 3) << 3;
            int tileY = (y >> 3) << 3;

            for (int n = this.objectCount - 1; n >= 0; n--) {
                if (this.objects[n].active) {
                    int objectX = this.objects[n].posX - 4;
                    int objectY = this.objects[n].posY - 7;
                    if (tileX == objectX && tileY == objectY) {
                        GMIDlet.graphics.setClip(tileX - cameraX + (viewWidth >> 1),
                                tileY - 4 - cameraY + (viewHeight >> 1), 8, 4);
                        GMIDlet.graphics.drawImage(GMIDlet.images[8], tileX - cameraX + (viewWidth >> 1),
                                tileY - 4 - cameraY + (viewHeight >> 1) - 176, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    private void drawMap() {
        // First visible cell, taken from the view's top-left corner. Example: cameraX 100,
        // viewWidth 176 gives (100 - 88) >> 3 = 1, so drawing starts at x = 8.
        int firstCol = cameraX - (viewWidth >> 1) >> 3;
        int firstRow = cameraY - (viewHeight >> 1) >> 3;
        int startX = firstCol << 3;
        int startY = firstRow << 3;
        int cellX = startX;
        int cellY = startY;

        for (int row = firstRow; row < firstRow + tileMap.visibleRows; row++) {
            for (int col = firstCol; col < firstCol + tileMap.visibleCols; col++) {
                // Cells past the right or bottom edge are skipped, though cellX/cellY still
                // advance.
                if (col < mapCols && row < mapRows) {
                    int index;
                    // A negative index ends drawing of the whole map at once.
                    if ((index = row * mapCols + col) < 0) {
                        return;
                    }

                    short flags = tileFlags[index];
                    if ((flags & 1) == 1) {
                        int screenX = cellX - cameraX + (viewWidth >> 1);
                        int screenY = cellY - cameraY + (viewHeight >> 1);
                        // Unused arrows are drawn from image 8; one on raised ground is lifted 3
                        // pixels.
                        if ((flags & 0x100) >> 8 == 1 && (flags & 0x20) >> 5 == 0) {
                            int arrowDir = (flags & 6) >> 1;
                            int variant = (flags & 8) >> 3;
                            int lift = 0;
                            if ((flags & 0x80) >> 7 == 1) {
                                lift = -3;
                            }

                            int srcY = (variant << 3 << 2) + (arrowDir << 3);
                            if (variant == 0 && (flags & 0x10) >> 4 == 1) {
                                srcY += 64;
                            }

                            int wobbleX = 0;
                            int wobbleY = 0;
                            if (animPhase == 1) {
                                wobbleX = dirDy[arrowDir];
                                wobbleY = dirDx[arrowDir];
                            }

                            GMIDlet.graphics.setClip(screenX, screenY + lift, 8, 8);
                            GMIDlet.drawIcon(8, screenX + wobbleX, screenY - srcY + lift + wobbleY, 0);
                            this.drawTile(col << 3, row + 1 << 3, true);
                        }

                        // An untaken pickup is drawn with the shared effectActor, 3 pixels higher
                        // on terrain 32.
                        if ((flags & 0x40) >> 6 == 1 && (flags & 0x20) >> 5 == 0) {
                            int terrain = tileMap.getTerrain(col << 3, row << 3);
                            int raise = 0;
                            if (terrain == 32) {
                                raise = 3;
                            }

                            // tileAnimStep >> 2 alternates the frame between 0 and 1 every four
                            // ticks.
                            this.effectActor.setFrame(0, this.tileAnimStep >> 2);
                            this.effectActor.shiftBy(screenX, screenY - raise);
                            this.drawTile(col << 3, row + 1 << 3, true);
                        }
                    }

                    // Bridges have three looks: level state (0x10 without 0x20), both bits set,
                    // and opened by a door (0x20 only, as triggerDoor writes). Each look has a
                    // second image for directions 1 and 3.
                    if ((flags & 0x800) >> 11 == 1) {
                        int screenX = cellX - cameraX + (viewWidth >> 1);
                        int screenY = cellY - cameraY + (viewHeight >> 1);
                        boolean toggled = (flags & 0x20) >> 5 == 1;
                        boolean flagged = (flags & 0x10) >> 4 == 1;
                        boolean evenDir = (flags & 2) >> 1 == 0;
                        int srcY = evenDir ? 128 : 184;
                        if (flagged && !toggled) {
                            GMIDlet.graphics.setClip(screenX, screenY, 8, 8);
                            GMIDlet.drawIcon(8, screenX, screenY - srcY, 0);
                        }

                        if (toggled && flagged) {
                            int openY = evenDir ? 136 : 192;
                            GMIDlet.graphics.setClip(screenX, screenY, 8, 8);
                            GMIDlet.drawIcon(8, screenX, screenY - openY, 0);
                        }

                        if (toggled && !flagged) {
                            int openY = evenDir ? 144 : 200;
                            GMIDlet.graphics.setClip(screenX, screenY, 8, 8);
                            GMIDlet.drawIcon(8, screenX, screenY - openY, 0);
                        }
                    }
                }

                // cellX follows col in pixels, and each row starts again at startX.
                cellX += 8;
            }

            cellY += 8;
            cellX = startX;
        }

        // The clip is restored so later drawing is not cut to the last cell.
        GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    private final void drawHud() {
        int height = this.canvas.getHeight();
        // The clip covers the full height, since the HUD lies below the map view.
        GMIDlet.graphics.setClip(0, 0, viewWidth, height);
        GMIDlet.graphics.setColor(7721046);
        GMIDlet.graphics.fillRect(0, height - hudHeight, viewWidth, 16);
        GMIDlet.graphics.setColor(6079293);
        GMIDlet.graphics.drawRect(0, height - hudHeight, viewWidth - 1, 15);
        GMIDlet.graphics.setColor(16777215);
        int spacing = this.hudSpacing;
        int x = 8;
        int iconOffset = 0;

        // Slots run 3 down to 0: keyCount, bombCount, potionCount, coinCount. Icons are 11 pixels
        // apart in sheet 16. Example: hudSpacing 40 puts the counters at x = 8, 48, 88 and 128.
        for (int slot = 3; slot >= 0; slot--) {
            this.drawHudIcon(iconOffset, x, height - (hudHeight - 4));
            String label = "x";
            if (slot == 3) {
                label = label + this.keyCount;
            } else if (slot == 2) {
                label = label + this.bombCount;
            } else if (slot == 1) {
                label = label + this.potionCount;
            } else if (slot == 0) {
                label = label + this.coinCount;
            }

            // Each count is written as "x" and the number, just right of its 11-pixel icon.
            this.drawText(label, x + 11 + 1, height - hudHeight + 4);
            x += spacing;
            iconOffset += 11;
        }
    }

    private final void drawText(String text, int x, int y) {
        for (int n = 0; n < text.length(); n++) {
            GMIDlet.graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            GMIDlet.graphics.setColor(16777215);
            // The string is drawn in white, 3 pixels above y, with the clip widened to the whole
            // canvas.
            Painter.drawString(0, text, x, y - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawHudIcon(int iconOffset, int x, int y) {
        // iconOffset picks an 11x11 icon from the vertical strip in sheet 16 by shifting the image
        // up behind the clip.
        GMIDlet.graphics.setClip(x, y, 11, 11);
        GMIDlet.drawIcon(16, x, y - iconOffset, 0);
    }

    private final void drawCursor() {
        // Collision 32 raises the cursor and 0 lowers it; any other value keeps the offset built
        // up by slopes while gliding.
        if (tileMap.getCollision(player.posX, player.posY) == 32) {
            this.liftOffset = 3;
        }

        if (tileMap.getCollision(player.posX, player.posY) == 0) {
            this.liftOffset = 0;
        }

        player.commitMove();
        // The cursor actor is placed in screen space relative to the camera, lifted by liftOffset.
        player.shiftBy(-cameraX + (viewWidth >> 1), -cameraY + (viewHeight >> 1) - this.liftOffset);
    }

    private int tileIndex(int x, int y) {
        // Example: pixel (20, 17) with mapCols 10 is row 2, col 2, index 22.
        return (y >> 3) * mapCols + (x >> 3);
    }

    private final void loadLevel(DataInputStream stream) throws IOException {
        // Clears end-of-game, message and wait state left from any previous level before reading.
        gameOver = false;
        messages = null;
        GameCanvas.waitingForTimer = false;
        speedReset = false;
        GameCanvas.loadProgress = 0;
        tileMap = new TileMapView(viewWidth, viewHeight);
        // The map data comes first in the level record; every later section follows it in this
        // fixed order.
        tileMap.load(stream);
        tileMap.setViewport(0, 0, 1, 1);
        this.centerCamera();
        // Map size in cells; the byte casts keep only the low 8 bits of each value.
        mapCols = (byte) tileMap.mapWidth;
        mapRows = (byte) tileMap.mapHeight;
        tileFlags = new short[mapCols * mapRows];
        // refresh calls between sections advance the loading progress and repaint.
        this.refresh();
        pendingMusic = -1;
        musicSlotB = -1;
        musicSlotA = -1;
        // Four signed bytes give the starting stock of up, down, left and right tiles.
        this.keyCount = stream.readByte();
        this.bombCount = stream.readByte();
        this.potionCount = stream.readByte();
        this.coinCount = stream.readByte();

        // Option entries are a type byte plus payload: type 0 carries the level's pendingMusic
        // slot, type 1 one byte that is skipped, and any other type nothing.
        short optionCount = stream.readShort();
        while (--optionCount >= 0) {
            switch (stream.readByte()) {
                case 0:
                    pendingMusic = stream.readByte();
                    continue;
                case 1:
                    stream.readByte();
                    continue;
                default:
                    continue;
            }
        }

        short blockCount;
        // Each block reads its own record from the stream and is initialised before the next one.
        blocks = new Actor[blockCount = stream.readShort()];

        for (int n = 0; n < blockCount; n++) {
            Actor block = new Actor();
            block.load(stream);
            block.init();
            blocks[n] = block;
        }

        this.canvas.repaint();
        // Every player is set active and holds no keys; the first one's spawnTile picks the tip
        // text.
        playerCount = stream.readShort();
        players = new Sprite[playerCount];

        for (int n = 0; n < players.length; n++) {
            Sprite sprite = new Sprite();
            sprite.load(stream);
            sprite.active = true;
            sprite.init();
            sprite.keys = 0;
            players[n] = sprite;
            if (n == 0) {
                spawnTile = sprite.spawnTile;
            }
        }

        enemyCount = stream.readShort();
        enemies = new Sprite[enemyCount];

        // Enemies load like players but are not set active here.
        for (short n = 0; n < enemyCount; n++) {
            Sprite sprite = new Sprite();
            sprite.load(stream);
            sprite.init();
            sprite.keys = 0;
            enemies[n] = sprite;
        }

        this.refresh();
        this.npcCount = stream.readShort();
        this.npcs = new Actor[this.npcCount];

        for (int n = 0; n < this.npcCount; n++) {
            Actor npc = new Actor();
            npc.load(stream);
            npc.init();
            // Each npc overwrites npcSpawnTile, so the hint text uses the last npc loaded.
            this.npcSpawnTile = npc.spawnTile;
            this.npcs[n] = npc;
        }

        this.objectCount = stream.readShort();
        this.objects = new Actor[this.objectCount];

        for (int n = 0; n < this.objectCount; n++) {
            Actor object = new Actor();
            object.load(stream);
            object.init();
            this.objects[n] = object;
        }

        // Door arrays are only made for a positive count; the loop below reads nothing when the
        // count is 0 or less.
        this.doorCount = (byte) stream.readShort();
        if (this.doorCount > 0) {
            this.doorOpen = new boolean[this.doorCount];
            this.doorX = new byte[this.doorCount];
            this.doorY = new byte[this.doorCount];
            this.linkX = new byte[this.doorCount];
            this.linkY = new byte[this.doorCount];
        }

        for (int n = 0; n < this.doorCount; n++) {
            // Byte 0 gives 4097 (0x1001), which calls triggerDoor on every pass; any other value
            // gives 8193 (0x2001), which calls it only while the cell is unused.
            if (stream.readByte() == 0) {
                this.doorOpen[n] = true;
            } else {
                this.doorOpen[n] = false;
            }

            this.doorX[n] = stream.readByte();
            this.doorY[n] = stream.readByte();
            this.linkX[n] = stream.readByte();
            this.linkY[n] = stream.readByte();
            // A trailing short per door is read and dropped.
            stream.readShort();
            if (this.doorOpen[n]) {
                tileFlags[this.doorY[n] * mapCols + this.doorX[n]] = 4097;
            } else {
                tileFlags[this.doorY[n] * mapCols + this.doorX[n]] = 8193;
            }
        }

        this.refresh();
        short gateCount = stream.readShort();

        for (int n = 0; n < gateCount; n++) {
            byte kind = stream.readByte();
            byte col = stream.readByte();
            byte row = stream.readByte();
            // When a gate has extras, the first byte is dropped and the second is its mode; any
            // further bytes of the extras are not read.
            short extraCount = stream.readShort();
            byte mode = 0;
            if (extraCount > 0) {
                stream.readByte();
                mode = stream.readByte();
            }

            // Kinds 0 and 1 become 0x200 gates facing 0 or 1, kinds 2 and 3 become 0x400 gates;
            // any other kind leaves the cell as it was.
            switch (kind) {
                case 0:
                    tileFlags[row * mapCols + col] = 513;
                    break;
                case 1:
                    tileFlags[row * mapCols + col] = 515;
                    break;
                case 2:
                    tileFlags[row * mapCols + col] = 1025;
                    break;
                case 3:
                    tileFlags[row * mapCols + col] = 1027;
                    break;
                default:
                    break;
            }

            if (mode == 1) {
                // Mode 1 adds 40, which is 0x28: the gate starts used/open and with its variant
                // bit set.
                tileFlags[row * mapCols + col] += 40;
            }
        }

        short pickupCount = stream.readShort();

        for (int n = 0; n < pickupCount; n++) {
            byte col = stream.readByte();
            byte row = stream.readByte();
            stream.readShort();
            // 65 is 0x41, an unused pickup, which applyTile turns into one key for the sprite
            // crossing it.
            tileFlags[row * mapCols + col] = 65;
        }

        short switchCount = stream.readShort();

        for (int n = 0; n < switchCount; n++) {
            byte col = stream.readByte();
            byte row = stream.readByte();
            short extraCount = stream.readShort();
            byte mode = 0;
            if (extraCount > 0) {
                // Only the second byte of the last extras pair counts as the mode.
                for (int m = 0; m < extraCount; m++) {
                    stream.readByte();
                    mode = stream.readByte();
                }

                if (mode == 1) {
                    // Mode 1 becomes 10, 0xA: variant set and direction 1, so 16385 + 10 is
                    // 0x400B, the value resetEntities restores.
                    mode = 10;
                }
            }

            tileFlags[row * mapCols + col] = (short) (16385 + mode);
        }

        short bridgeCount = stream.readShort();

        for (int n = 0; n < bridgeCount; n++) {
            byte dir = stream.readByte();
            byte col = stream.readByte();
            byte row = stream.readByte();
            // Example: direction 1 gives 2049 + 2 + 16 = 2067, 0x813: a bridge facing 1 with the
            // level bit set.
            tileFlags[row * mapCols + col] = (short) (2049 + (dir << 1) + 16);
            stream.readShort();
        }

        this.refresh();
        short arrowCount = stream.readShort();

        for (int n = 0; n < arrowCount; n++) {
            byte dir = stream.readByte();
            byte col = stream.readByte();
            byte row = stream.readByte();
            stream.readShort();
            // Directions 0..3 give plain level arrows; 4 and above set the variant bit. Example:
            // dir 5 gives 256 + 2 + 8 + 16 = 282, and the feature bit makes it 283, 0x11B.
            int flags = 256 + (dir << 1) + 16;
            if (dir >= 4) {
                flags = 256 + (dir - 4 << 1) + 8 + 16;
            }

            // An arrow on terrain 32 also gets 0x80, which drawMap and drawTile lift by 3 pixels.
            if (tileMap.getTerrain(col * 8, row * 8) == 32) {
                flags += 128;
            }

            tileFlags[row * mapCols + col] = (short) (1 + flags);
        }

        focusIndex = 0;
        // Example: viewWidth 176 with tileMap.offsetX 320 clamps cameraX to 88..232.
        this.minCameraX = viewWidth >> 1;
        this.minCameraY = viewHeight >> 1;
        this.maxCameraX = tileMap.offsetX - (viewWidth >> 1);
        this.maxCameraY = tileMap.offsetY - (viewHeight >> 1);
    }

    public final void startGame() {
        // Progress and a forced repaint before the blocking reads let the loading screen update.
        GameCanvas.loadProgress += 2;
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        try {
            current = this;
            resetRequested = false;
            this.canvas.serviceRepaints();

            try {
                // The stage's tileset number selects the upper-tile table used by drawTile and the
                // /t image file loaded below.
                tilesetIndex = GameCanvas.stageTilesets[GameCanvas.currentLevel];
                TileMapView.upperTileTab = TileMapView.upperTileTables[tilesetIndex];
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lb"));
                // /lb starts with a short count and one int size per level. target skips that
                // header (2 + count * 4) plus the sizes of the earlier levels, while position
                // counts the header bytes read.
                int target = 2 + stream.readShort() * 4;
                int position = 2;

                // sum the sizes of the preceding levels to find this level's offset
                for (int n = 0; n < GameCanvas.currentLevel; n++) {
                    int size = stream.readInt();
                    position += 4;
                    target += size;
                }

                // Example: 5 levels, level 2, earlier sizes 300 and 420: target 2 + 20 + 720 =
                // 742, position 2 + 8 = 10, so 732 bytes are skipped. skipBytes may skip fewer, so
                // the loop repeats until none remain.
                for (int remaining = target - position; remaining > 0; remaining -= stream.skipBytes(remaining)) {
                }

                try {
                    // A two-second pause before parsing; an interrupt only ends it early.
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }

                this.loadLevel(stream);
                stream.close();
                this.refresh();
                // The shared pickup actor is built from the template GameCanvas.effectTemplate and
                // left active at (0, 1).
                this.effectActor = new Actor(Actor.templates[GameCanvas.effectTemplate]);
                this.effectActor.init();
                this.effectActor.resetState();
                this.effectActor.resetMotion();
                this.effectActor.active = true;
                this.effectActor.posX = 0;
                this.effectActor.posY = 1;
                // The old tileset image is dropped before the new one is read, with collections
                // and short pauses around the load, so the two are not referenced together.
                GMIDlet.images[26] = null;
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                DataInputStream tiles = new DataInputStream(this.getClass().getResourceAsStream("/t" + tilesetIndex));
                GMIDlet.loadImage(tiles, 26);
                tiles.close();
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                TileMapView.tileImage = GMIDlet.images[26];
                // Tiles are 8 pixels wide, so the image width fixes how many lie in one row of the
                // tileset.
                TileMapView.tilesPerRow = TileMapView.tileImage.getWidth() / 8;
                this.refresh();
                GameCanvas.loadProgress += 2;
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            } catch (Exception e) {
            }

            // After the load the level is reset, unsuspended and marked transitioning until tick's
            // first-start block clears it.
            this.resetLevel();
            this.resume();
            this.canvas.repaint();
            totalPlayTime = System.currentTimeMillis();
            frameCount = 0;
            this.started = false;
            transitioning = true;
        } catch (Exception e) {
        }
    }

    private final void resetEntities(boolean fromSave) {
        // Called when a fade ends, to put every actor back where set-up left it. Setting allIdle
        // first lets restoreActor clear it if anything was still moving.
        this.allIdle = true;

        for (int n = playerCount - 1; n >= 0; n--) {
            this.restoreActor(players[n]);
            players[n].keys = 0;
        }

        for (int n = enemyCount - 1; n >= 0; n--) {
            this.restoreActor(enemies[n]);
            enemies[n].keys = 0;
        }

        for (int n = this.objectCount - 1; n >= 0; n--) {
            Actor object = this.objects[n];
            // Objects become active and stationary at homeX/homeY, unflipped and with anim 0.
            object.active = true;
            object.setVelocity(0, 0);
            object.posX = object.homeX;
            object.posY = object.homeY;
            object.flipped = false;
            object.anim = 0;
            object.commitMove();
        }

        cameraMode = 1;
        focusIndex = 0;
        // The cursor returns to the cell corner of the first player, using the 4 and 7 pixel
        // sprite offsets.
        player.posX = players[0].posX - 4;
        player.posY = players[0].posY - 7;
        this.playing = true;
        keyState = 0;
        // With fromSave, cell flags go back to their set-up state. 0x400 gates with the variant
        // bit end open, and every other used cell ends unused, so single-use arrows and pickups
        // return. Bridge cells opened by triggerDoor (2081) are cleared.
        if (fromSave) {
            for (int n = mapCols * mapRows - 1; n >= 0; n--) {
                if ((tileFlags[n] & 0x400) >> 10 == 1 && (tileFlags[n] & 8) >> 3 == 1
                        && (tileFlags[n] & 0x20) >> 5 != 1) {
                    tileFlags[n] ^= 0x20;
                }

                if (tileFlags[n] == 2081) {
                    tileFlags[n] = 0;
                }

                if ((tileFlags[n] & 0x20) >> 5 == 1
                        && ((tileFlags[n] & 0x400) >> 10 != 1 || (tileFlags[n] & 8) >> 3 != 1)) {
                    tileFlags[n] ^= 0x20;
                }

                // A switch turned to direction 1 with variant 0 goes back to 0; a variant switch
                // is reset to 16395, 0x400B, its loaded state.
                if ((tileFlags[n] & 0x4000) >> 14 == 1) {
                    int dir = (tileFlags[n] & 6) >> 1;
                    int variant = (tileFlags[n] & 8) >> 3;
                    if (dir == 1 && variant == 0) {
                        tileFlags[n] -= 2;
                    }

                    if (variant == 1) {
                        tileFlags[n] = 16395;
                    }
                }

                // Gates, door-open cells and switches get their surroundings redrawn, and
                // flushPending applies all of them at the end.
                if ((tileFlags[n] & 0x200) >> 9 == 1 || (tileFlags[n] & 0x1000) >> 12 == 1
                        || (tileFlags[n] & 0x400) >> 10 == 1 || (tileFlags[n] & 0x4000) >> 14 == 1) {
                    int row = n / mapCols;
                    int col = n - row * mapCols;
                    tileMap.redrawAround(col, row);
                }
            }

            tileMap.flushPending();
        }
    }

    public final boolean tick() {
        // Animation counters advance on every call, even while suspended or under a message.
        this.animTick++;
        if (this.animTick == 12) {
            this.animTick = 0;
        }

        animPhase = 0;
        if (this.animTick > 5) {
            animPhase = 1;
        }

        if (++this.tileAnimStep >= 8) {
            this.tileAnimStep = 0;
        }

        // started acts as a one-shot latch. startGame leaves it false and resets frameCount, so
        // this block runs on the third tick: it clears transitioning and starts pendingMusic.
        if (!this.started && frameCount > 1) {
            this.started = true;
            transitioning = false;
            this.canvas.showScreen(null);
            this.canvas.serviceRepaints();
            if (pendingMusic >= 0) {
                setSlot(pendingMusic, null);
            }

            if (messages == null || messageActive) {
                for (int slot = 0; slot < slotStates.length; slot++) {
                    advanceSlot(slot);
                }
            }
        }

        long now = System.currentTimeMillis();
        frameCount++;
        if (!this.suspended) {
            // Under a message not marked messageActive, the tick only pages: back 4 lines, forward
            // 4 while lines remain, or close.
            if (messages != null) {
                if (!messageActive) {
                    boolean close = false;
                    if (keyState != 0) {
                        if ((keyState & 2) != 0) {
                            // Example: 10 lines: forward goes 0, 4, 8 and stays at 8 since 12 is
                            // not below 10; back from 8 goes to 4.
                            if ((this.pageIndex -= 4) < 0) {
                                this.pageIndex = 0;
                            }
                        } else if ((keyState & 1) != 0) {
                            if (this.pageIndex + 4 < messages.length) {
                                this.pageIndex += 4;
                            }
                        } else if ((keyState & 4) != 0) {
                            close = true;
                        }

                        messageY = -1;
                        keyState = 0;
                    }

                    if (close) {
                        messages = null;
                        this.pageIndex = 0;
                        messageY = -1;
                        // Time spent reading the message is added to totalPlayTime when it closes.
                        if (levelStartTime > 0L) {
                            totalPlayTime += currentTime - levelStartTime;
                            levelStartTime = 0L;
                        }
                    }

                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    // The message tick waits 70 ms and returns false, skipping the whole game
                    // step.
                    synchronized (this) {
                        try {
                            this.wait(70L);
                        } catch (Exception e) {
                        }
                    }

                    return false;
                }

                // Under a messageActive message, keys are dropped but the game goes on.
                keyState = 0;
            }

            // Action 32 switches between set-up and run, but not during a transition, an exit,
            // placing mode or a fade.
            if (!transitioning && (keyState & 32) != 0 && !exiting && !this.placing && !this.fading) {
                this.beginTransition();
            }

            this.updateTransition();
            // Set-up input runs only after the start latch has cleared transitioning and while
            // playing.
            if (!transitioning && this.playing) {
                this.updatePlayerTarget();
                this.handlePlayerInput();
            }

            // During a run, right and left cycle focusIndex over players 0..playerCount-1 and
            // enemies 16.. in the shared encoding. Example: 2 players, 3 enemies: right goes 1,
            // 16, 17, 18, 0; left from 0 goes to 18 and from 16 to 1.
            if (this.running) {
                if ((keyState & 1) != 0) {
                    focusIndex++;
                    if (focusIndex > playerCount - 1) {
                        if (enemyCount > 0) {
                            if (focusIndex < 16) {
                                focusIndex = 16;
                            } else if (focusIndex - 16 > enemyCount - 1) {
                                focusIndex = 0;
                            }
                        } else {
                            focusIndex = 0;
                        }
                    }

                    keyState = 0;
                }

                if ((keyState & 2) != 0) {
                    focusIndex--;
                    if (focusIndex < 0) {
                        if (enemyCount > 0) {
                            focusIndex = 16 + enemyCount - 1;
                        } else {
                            focusIndex = 0;
                        }
                    }

                    if (focusIndex < 16 && focusIndex > playerCount - 1) {
                        focusIndex = playerCount - 1;
                    }

                    keyState = 0;
                }
            }

            // flashTimer is frozen while placing, so lastActionFlag stays set until placing ends.
            if (this.flashTimer > 0 && !this.placing) {
                this.flashTimer--;
            }

            if (this.flashTimer == 0) {
                this.lastActionFlag = false;
            }

            if (this.running && !exiting) {
                // moveTick wraps to 0 every moveInterval ticks, and 0 marks a decision tick.
                this.moveTick++;
                if (this.moveTick >= this.moveInterval) {
                    this.moveTick = 0;
                }

                if (speedReset) {
                    this.resetSpeed();
                }

                // Arrow, pickup, door and switch cells under each sprite act before any sprite
                // chooses its next step.
                if (this.running) {
                    for (int n = playerCount - 1; n >= 0; n--) {
                        this.applyTile(players[n], n);
                    }

                    for (int n = enemyCount - 1; n >= 0; n--) {
                        this.applyTile(enemies[n], n);
                    }
                }

                // Objects settle only on decision ticks, when they have just finished a cell.
                if (this.moveTick == 0) {
                    this.updateObjects();
                }

                // Each pass starts from all idle; any sprite still with velocity clears it.
                this.allIdle = true;

                for (int n = playerCount - 1; n >= 0; n--) {
                    Sprite sprite = players[n];
                    boolean canMove = false;
                    if (this.moveTick == 0 && !exiting) {
                        // Carry state from the last decision is cleared before moveActor works out
                        // a new one.
                        sprite.targetIndex = -1;
                        sprite.speedX = 0;
                        sprite.speedY = 0;
                        canMove = this.moveActor(sprite, n, true);
                    }

                    // A positive bounce raises anim by one per tick up to 4, a negative one lowers
                    // it to 0.
                    if (sprite.bounce > 0 && sprite.anim < 4) {
                        sprite.anim++;
                    } else if (sprite.bounce < 0 && sprite.anim > 0) {
                        sprite.anim--;
                    }

                    // A sprite cleared to move but standing still, with no blocker, starts walking
                    // in its facing direction.
                    if (canMove && !exiting && sprite.moveX == 0 && sprite.moveY == 0 && sprite.blocker == null) {
                        this.startMove(sprite);
                    }

                    if (sprite.moveX != 0 || sprite.moveY != 0) {
                        this.allIdle = false;
                    }

                    // kind 11 keeps anim 3 whenever flipped, whatever bounce did.
                    if (sprite.kind == 11 && sprite.flipped) {
                        sprite.anim = 3;
                    }
                }

                for (int n = enemyCount - 1; n >= 0; n--) {
                    Sprite sprite = enemies[n];
                    boolean canMove = false;
                    if (this.moveTick == 0 && !exiting) {
                        sprite.targetIndex = -1;
                        sprite.speedX = 0;
                        sprite.speedY = 0;
                        canMove = this.moveActor(sprite, n, false);
                    }

                    if (sprite.bounce > 0 && sprite.anim < 4) {
                        sprite.anim++;
                    } else if (sprite.bounce < 0 && sprite.anim > 0) {
                        sprite.anim--;
                    }

                    // Enemies start only from an exact cell corner, checked at nextX/nextY when
                    // both are set, else at the current position.
                    if (canMove && !exiting && sprite.moveX == 0 && sprite.moveY == 0 && sprite.blocker == null) {
                        int checkX;
                        int checkY;
                        if (sprite.nextX >= 0 && sprite.nextY >= 0) {
                            checkX = sprite.nextX - 4;
                            checkY = sprite.nextY - 7;
                        } else {
                            checkX = sprite.posX - 4;
                            checkY = sprite.posY - 7;
                        }

                        if (checkX % 8 == 0 && checkY % 8 == 0) {
                            this.startMove(sprite);
                        }
                    }

                    if (sprite.moveX != 0 || sprite.moveY != 0) {
                        this.allIdle = false;
                    }
                }
            }

            // carried sprites follow whatever is carrying them
            for (int n = playerCount - 1; n >= 0; n--) {
                Actor carrier = players[n];
                // A carried sprite is only nudged when it has no velocity of its own; a moving one
                // keeps its own course.
                if (carrier.targetIndex >= 16 && enemies[carrier.targetIndex - 16].moveX == 0
                        && enemies[carrier.targetIndex - 16].moveY == 0) {
                    enemies[carrier.targetIndex - 16].posX += carrier.speedX;
                    enemies[carrier.targetIndex - 16].posY += carrier.speedY;
                }
            }

            for (int n = enemyCount - 1; n >= 0; n--) {
                Actor carrier = enemies[n];
                if (carrier.targetIndex >= 0) {
                    if (carrier.targetIndex < 16) {
                        if (players[carrier.targetIndex].moveX == 0 && players[carrier.targetIndex].moveY == 0) {
                            players[carrier.targetIndex].posX += carrier.speedX;
                            players[carrier.targetIndex].posY += carrier.speedY;
                        }
                    } else if (carrier.targetIndex >= 16 && enemies[carrier.targetIndex - 16].moveX == 0
                            && enemies[carrier.targetIndex - 16].moveY == 0) {
                        enemies[carrier.targetIndex - 16].posX += carrier.speedX;
                        enemies[carrier.targetIndex - 16].posY += carrier.speedY;
                    }
                }
            }

            // With nothing moving, the next tick becomes a decision tick at once.
            if (this.allIdle) {
                this.moveTick = -1;
            }

            // Enemies, then players, then objects commit their moves each tick.
            for (int n = enemyCount - 1; n >= 0; n--) {
                enemies[n].commitMove();
            }

            for (int n = playerCount - 1; n >= 0; n--) {
                players[n].commitMove();
            }

            for (int n = this.objectCount - 1; n >= 0; n--) {
                this.objects[n].commitMove();
            }

            // The camera follows only along an axis where the map is larger than the view.
            // Example: scrollSpeed 8 and a delta of 20 give steps of 8 and 8, then a snap over the
            // last 4.
            if (tileMap.offsetX > viewWidth) {
                if (cameraMode == 0) {
                    if (focusIndex < 16) {
                        targetX = players[focusIndex].posX;
                    } else {
                        targetX = enemies[focusIndex - 16].posX;
                    }
                } else if (cameraMode == 1) {
                    targetX = player.posX;
                }

                int delta = targetX - cameraX;
                if (delta != 0) {
                    if (Math.abs(delta) < scrollSpeed) {
                        cameraX = targetX;
                    } else if (delta > 0) {
                        cameraX += scrollSpeed;
                    } else {
                        cameraX -= scrollSpeed;
                    }

                    if (cameraX < this.minCameraX) {
                        cameraX = this.minCameraX;
                    } else if (cameraX > this.maxCameraX) {
                        cameraX = this.maxCameraX;
                    }
                }
            }

            if (tileMap.offsetY > viewHeight) {
                if (cameraMode == 0) {
                    if (focusIndex < 16) {
                        targetY = players[focusIndex].posY;
                    } else {
                        targetY = enemies[focusIndex - 16].posY;
                    }
                } else if (cameraMode == 1) {
                    targetY = player.posY;
                }

                int delta = targetY - cameraY;
                if (delta != 0) {
                    if (Math.abs(delta) < scrollSpeed) {
                        cameraY = targetY;
                    } else if (delta > 0) {
                        cameraY += scrollSpeed;
                    } else {
                        cameraY -= scrollSpeed;
                    }

                    if (cameraY < this.minCameraY) {
                        cameraY = this.minCameraY;
                    } else if (cameraY > this.maxCameraY) {
                        cameraY = this.maxCameraY;
                    }
                }
            }
        }

        // The tile map scrolls to the view's top-left every tick, even when the game step was
        // skipped.
        tileMap.scrollTo(cameraX - (viewWidth >> 1), cameraY - (viewHeight >> 1));
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // A run ends once all sprites stop: running clears and the fade starts at 78.
        if (this.allIdle && !this.fading && this.running && !exiting) {
            this.running = false;
            this.fading = true;
            this.fadeTimer = 78;
        }

        long remaining;
        // Each tick lasts at least 70 ms from its start; a slow tick yields instead of waiting.
        if ((remaining = now + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    this.wait(remaining);
                } catch (Exception e) {
                }
            }
        } else {
            Thread.yield();
        }

        if (this.trackingTime && !this.suspended) {
            long delta;
            // Gaps of one second or more, such as a stall, are not added.
            if ((delta = now - this.lastTickTime) < 1000L) {
                this.elapsedTime += delta;
            }

            this.lastTickTime = now;
        }

        return gameOver;
    }

    private final int pickTextIndex(int tile, boolean forHint) {
        // Returns 0 or 1, the index into the tip or hint texts. For tipTile or hintTile a hint
        // gets a fixed index and a tip a random one.
        if (tile == GameCanvas.tipTile) {
            if (forHint) {
                return 1;
            } else {
                // Math.abs of the random int, modulo 2, gives 0 or 1.
                return Math.abs(GameCanvas.random.nextInt()) % 2;
            }
        } else if (tile == GameCanvas.hintTile) {
            if (forHint) {
                return 0;
            } else {
                return Math.abs(GameCanvas.random.nextInt()) % 2;
            }
        } else if (forHint) {
            return 1;
        } else {
            return 0;
        }
    }

    private final void layoutSprites(int x, int y) {
        // Draws players, enemies and npcs from top to bottom; updated marks those already drawn in
        // this frame.
        int total = playerCount + enemyCount + this.npcCount;

        for (int n = 0; n < playerCount; n++) {
            players[n].updated = false;
        }

        for (int n = 0; n < enemyCount; n++) {
            enemies[n].updated = false;
        }

        for (int n = 0; n < this.npcCount; n++) {
            this.npcs[n].updated = false;
        }

        // draw sprites from top to bottom
        for (int drawn = 0; drawn < total; drawn++) {
            int pick = -1;
            // Each pass picks the not-yet-drawn actor with the smallest posY below mapPixelHeight;
            // on equal posY the first one found stays.
            int minY = this.mapPixelHeight;

            for (int n = playerCount - 1; n >= 0; n--) {
                if (!players[n].updated) {
                    if (players[n].posY < minY && pick < 48) {
                        pick = n;
                        minY = players[n].posY;
                    }

                    if (pick >= 48 && (players[n].posY < minY - 8 || players[n].posY >= minY
                            || !players[n].flipped) && !players[n].flipped) {
                        pick = n;
                        minY = players[n].posY;
                    }
                }
            }

            for (int n = enemyCount - 1; n >= 0; n--) {
                if (!enemies[n].updated) {
                    if (enemies[n].posY < minY && pick < 48) {
                        pick = n + 16;
                        minY = enemies[n].posY;
                        // An enemy chosen as the current pick has nextX/nextY set to -1, so tick's
                        // start check falls back to its position.
                        enemies[n].nextX = -1;
                        enemies[n].nextY = -1;
                    }

                    if (pick >= 48 && (enemies[n].posY < minY - 8 || enemies[n].posY >= minY
                            || !enemies[n].flipped) && !enemies[n].flipped) {
                        pick = n + 16;
                        minY = enemies[n].posY;
                    }
                }
            }

            for (int n = this.npcCount - 1; n >= 0; n--) {
                if (!this.npcs[n].updated && this.npcs[n].posY < minY) {
                    pick = n + 32;
                    minY = this.npcs[n].posY;
                }
            }

            // The chosen index is decoded with the shared encoding to reach the actor.
            Actor actor = new Actor();
            if (pick < 16) {
                actor = players[pick];
            }

            if (pick >= 16 && pick < 32) {
                actor = enemies[pick - 16];
            }

            if (pick >= 32 && pick < 48) {
                actor = this.npcs[pick - 32];
            }

            if (pick >= 48) {
                actor = this.objects[pick - 48];
            }

            if (actor.active) {
                // Only an active actor is shifted into screen space by the view's corner.
                actor.shiftBy(-x, -y - 1);
            }

            // For an unflipped actor, the upper strip of the cell below is drawn over its feet,
            // plus the cell to the right when it is off the grid or is kind 8. Kind 8 facing 3 or
            // 1 also covers one cell left or two cells right.
            if (!actor.flipped) {
                this.drawTile(actor.posX - 4, actor.posY - 7 + 8, true);
                if ((actor.posX - 4) % 8 != 0 || actor.kind == 8) {
                    this.drawTile(actor.posX - 4 + 8, actor.posY - 7 + 8, true);
                }

                if (actor.kind == 8 && actor.dir == 3) {
                    this.drawTile(actor.posX - 4 - 8, actor.posY - 7 + 8, true);
                }

                if (actor.kind == 8 && actor.dir == 1) {
                    this.drawTile(actor.posX - 4 + 16, actor.posY - 7 + 8, true);
                }
            }

            actor.updated = true;
        }
    }

    private boolean checkCollision(Sprite actor, int index, boolean isPlayer, Sprite other, int otherIndex) {
        // Sprites on different levels never block each other, so the move is allowed.
        if (actor.flipped != other.flipped) {
            return true;
        }
        int x = actor.posX - 4;
        int y = actor.posY - 7;
        int otherX = other.posX - 4;
        int otherY = other.posY - 7;
        int dx = 0;
        int dy = 0;
        int stepX = 0;
        int stepY = 0;
        int otherDx = 0;
        int otherDy = 0;
        int otherStepX = 0;
        int otherStepY = 0;
        // dx/dy are the pixel step to the next cell, stepX/stepY the cell step; a direction
        // outside 0..3 gives none.
        switch (actor.dir) {
            case 0:
                dy = -8;
                stepY = -1;
                break;
            case 1:
                dx = 8;
                stepX = 1;
                break;
            case 2:
                dy = 8;
                stepY = 1;
                break;
            case 3:
                dx = -8;
                stepX = -1;
                break;
            default:
                break;
        }
        switch (other.dir) {
            case 0:
                otherDy = -8;
                otherStepY = -1;
                break;
            case 1:
                otherDx = 8;
                otherStepX = 1;
                break;
            case 2:
                otherDy = 8;
                otherStepY = 1;
                break;
            case 3:
                otherDx = -8;
                otherStepX = -1;
                break;
            default:
                break;
        }
        int col = x >> 3;
        int row = y >> 3;
        int otherCol = otherX >> 3;
        int otherRow = otherY >> 3;
        // The sprite straight ahead is already moving: the actor stops behind it and records it as
        // blocker. If the two face each other head-on, the other stops too.
        if (x + dx == otherX && y + dy == otherY && (other.moveX != 0 || other.moveY != 0)) {
            actor.blocker = other;
            actor.setVelocity(0, 0);
            actor.setAnim(Sprite.animFor(actor.dir), false);
            if (actor.dir == 0 && other.dir == 2 || actor.dir == 1 && other.dir == 3
                    || actor.dir == 3 && other.dir == 1 || actor.dir == 2 && other.dir == 0) {
                other.blocker = actor;
                other.setVelocity(0, 0);
                other.setAnim(Sprite.animFor(other.dir), false);
            }
            return false;
        }
        // Two stationary sprites, the other right ahead: both stop and block each other.
        if (x + dx == otherX && y + dy == otherY && actor.moveX == 0 && actor.moveY == 0
                && other.moveX == 0 && other.moveY == 0) {
            actor.blocker = other;
            other.blocker = actor;
            actor.setVelocity(0, 0);
            other.setVelocity(0, 0);
            actor.setAnim(Sprite.animFor(actor.dir), false);
            other.setAnim(Sprite.animFor(other.dir), false);
            return false;
        }
        // Both would enter the same cell next. If both have a direction, both stop; otherwise
        // nothing is decided here and true is returned.
        if (col + stepX == otherCol + otherStepX && row + stepY == otherRow + otherStepY) {
            if ((stepX != 0 || stepY != 0) && (otherStepX != 0 || otherStepY != 0)) {
                actor.blocker = other;
                other.blocker = actor;
                actor.setVelocity(0, 0);
                other.setVelocity(0, 0);
                actor.setAnim(Sprite.animFor(actor.dir), false);
                other.setAnim(Sprite.animFor(other.dir), false);
                return false;
            }
        } else {
            // A stationary sprite right ahead may be pushed; resolveCollision decides.
            if (x + dx == otherX && y + dy == otherY && other.moveX == 0 && other.moveY == 0) {
                return this.resolveCollision(x, dx, y, dy, isPlayer, otherIndex, actor, stepX, stepY, other);
            }
            // The same meeting tested in exact pixels, for a case the cell test did not catch.
            if (x + dx == otherX + otherDx && y + dy == otherY + otherDy) {
                return this.resolveCollision(x, dx, y, dy, isPlayer, otherIndex, actor, stepX, stepY, other);
            }
        }
        return true;
    }

    private boolean resolveCollision(int x, int dx, int y, int dy, boolean isPlayer, int otherIndex, Sprite actor,
            int stepX, int stepY, Sprite other) {
        // Looks one cell past the other sprite. Example: actor at corner (16, 8) facing right: the
        // other is at (24, 8) and the ahead cell is (32, 8), column 4, row 1.
        int aheadX = x + dx + dx;
        int aheadY = y + dy + dy;
        int aheadCol = aheadX >> 3;
        int aheadRow = aheadY >> 3;
        int terrain = tileMap.getTerrain(aheadX, aheadY);
        // A blocked sprite cannot be pushed on in the same direction, so both stop.
        if (other.blocker != null && actor.dir == other.dir) {
            actor.blocker = other;
            actor.setVelocity(0, 0);
            other.setVelocity(0, 0);
            actor.setAnim(Sprite.animFor(actor.dir), false);
            other.setAnim(Sprite.animFor(other.dir), false);
            return false;
        }
        // Flat ground beyond: the actor tries to carry the other, recorded in targetIndex with the
        // shared encoding. A flipped actor cannot push onto flat ground and stops.
        if (terrain == 0) {
            actor.targetIndex = (byte) otherIndex;
            if (actor.flipped && terrain == 0) {
                actor.setVelocity(0, 0);
                actor.speedX = 0;
                actor.speedY = 0;
                actor.targetIndex = -1;
                actor.setAnim(Sprite.animFor(actor.dir), false);
                return false;
            }
            // The carry speed matches the actor's own step, so tick moves the carried sprite in
            // step with it.
            actor.speedX = (byte) (stepX * moveSpeed);
            actor.speedY = (byte) (stepY * moveSpeed);
            int index = aheadRow * mapCols + aheadCol;
            // An enemy pushing a player onto an npc cell calls triggerDeath when it is on
            // npcs[0]'s level, else stops. Since playerCount is at most 16, otherIndex below
            // playerCount means a player.
            if ((tileFlags[index] & 0x8000) >> 15 == 1 && !isPlayer && otherIndex < playerCount) {
                if (this.npcs[0].flipped && actor.flipped || !this.npcs[0].flipped && !actor.flipped) {
                    this.triggerDeath();
                } else {
                    actor.setVelocity(0, 0);
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.targetIndex = -1;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                }
                return false;
            }
            if ((tileFlags[index] & 0x8000) >> 15 == 1 && !isPlayer && otherIndex >= playerCount) {
                actor.setVelocity(0, 0);
                actor.speedX = 0;
                actor.speedY = 0;
                actor.targetIndex = -1;
                actor.setAnim(Sprite.animFor(actor.dir), false);
                return false;
            }
            // An unused switch beyond stops the push, but the checks below still run.
            if ((tileFlags[index] & 0x4000) >> 14 == 1 && (tileFlags[index] & 0x20) >> 5 == 0) {
                actor.setVelocity(0, 0);
                actor.speedX = 0;
                actor.speedY = 0;
                actor.targetIndex = -1;
                actor.setAnim(Sprite.animFor(actor.dir), false);
            }
            // A closed gate beyond: only a 0x200 gate opens, and only when the pushed sprite has a
            // key to spend, which also marks the cell used.
            if (((tileFlags[index] & 0x200) >> 9 == 1 || (tileFlags[index] & 0x400) >> 10 == 1)
                    && (tileFlags[index] & 0x20) >> 5 != 1) {
                if (other.keys <= 0 || (tileFlags[index] & 0x200) >> 9 != 1) {
                    actor.setVelocity(0, 0);
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                other.keys--;
                tileFlags[index] ^= 0x20;
                tileMap.redrawAround(tileMap.tileCellX, tileMap.tileCellY);
            }
            // Any object or enemy in the cell beyond stops the push.
            for (int n = this.objectCount - 1; n >= 0; n--) {
                Actor object = this.objects[n];
                if (object.posX == other.posX + dx && object.posY == other.posY + dy) {
                    actor.setVelocity(0, 0);
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.pusher = -1;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
            }
            for (int n = enemyCount - 1; n >= 0; n--) {
                Actor enemy = enemies[n];
                if (enemy.posX == other.posX + dx && enemy.posY == other.posY + dy) {
                    actor.setVelocity(0, 0);
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.pusher = -1;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
            }
        }
        // On raised terrain 32 both flipped sprites carry on at the raised level.
        if (actor.flipped && other.flipped && terrain == 32) {
            actor.targetIndex = (byte) otherIndex;
            actor.speedX = (byte) (stepX * moveSpeed);
            actor.speedY = (byte) (stepY * moveSpeed);
        }
        // A carry target set above means the push goes ahead; otherwise the actor stops.
        if (actor.targetIndex >= 0) {
            return true;
        }
        actor.moveX = 0;
        actor.moveY = 0;
        actor.setAnim(Sprite.animFor(actor.dir), false);
        return false;
    }

    private boolean moveActor(Sprite actor, int index, boolean isPlayer) {
        // Returns true when the sprite may take or keep its step this decision; false means it
        // stops, usually with moveX/moveY cleared and a standing animation set.
        int x = actor.posX - 4;
        int y = actor.posY - 7;
        int dx = 0;
        int dy = 0;
        int stepX = 0;
        int stepY = 0;
        switch (actor.dir) {
            case 0:
                dy = -8;
                stepY = -1;
                break;
            case 1:
                dx = 8;
                stepX = 1;
                break;
            case 2:
                dy = 8;
                stepY = 1;
                break;
            case 3:
                dx = -8;
                stepX = -1;
                break;
            default:
                break;
        }

        int col = x >> 3;
        int row = y >> 3;
        int nextRow = row + stepY;
        int nextCol = col + stepX;
        short nextFlags = 0;
        boolean inMap = false;
        // Flags of the next cell are read only when it lies inside the map.
        if (nextCol >= 0 && nextCol <= mapCols - 1 && nextRow >= 0 && nextRow <= mapRows - 1) {
            nextFlags = tileFlags[nextRow * mapCols + nextCol];
            inMap = true;
        }

        if (col + stepX >= 0 && col + stepX < mapCols && row + stepY >= 0 && row + stepY < mapRows) {
            int terrain = tileMap.getTerrain(x + dx, y + dy);
            // During the exit countdown no sprite moves.
            if (exiting) {
                return false;
            }
            // Terrain with bit 0x1 is solid.
            if ((terrain & 1) != 0) {
                actor.moveX = 0;
                actor.moveY = 0;
                actor.setAnim(Sprite.animFor(actor.dir), false);
                actor.blocker = null;
                return false;
            }
            if ((nextFlags & 1) == 1 && inMap) {
                // A closed 0x400 gate stops an unflipped sprite; a flipped one crosses above it.
                if ((nextFlags & 0x400) >> 10 == 1 && (nextFlags & 0x20) >> 5 == 0 && !actor.flipped) {
                    actor.setVelocity(0, 0);
                    actor.blocker = null;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                // A closed 0x200 gate opens for an unflipped sprite holding a key, spending it
                // with sound 9; without a key the sprite stops.
                if ((nextFlags & 0x200) >> 9 == 1 && (nextFlags & 0x20) >> 5 == 0 && !actor.flipped) {
                    if (actor.keys > 0) {
                        GMIDlet.playSound(9);
                        actor.keys--;
                        tileFlags[nextRow * mapCols + nextCol] ^= 0x20;
                        tileMap.redrawAround(tileMap.tileCellX, tileMap.tileCellY);
                        return true;
                    }
                    actor.moveX = 0;
                    actor.moveY = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                // An npc cell kills when a player steps onto it on npcs[0]'s level; on the other
                // level, or for an enemy, it is just a wall.
                if ((nextFlags & 0x8000) >> 15 == 1 && isPlayer) {
                    if (this.npcs[0].flipped && actor.flipped || !this.npcs[0].flipped && !actor.flipped) {
                        this.triggerDeath();
                    } else {
                        actor.setVelocity(0, 0);
                        actor.setAnim(Sprite.animFor(actor.dir), false);
                    }
                    return false;
                }
                if ((nextFlags & 0x8000) >> 15 == 1 && !isPlayer) {
                    actor.setVelocity(0, 0);
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                // An unused switch turned to direction 1 or 3 blocks; 0 and 2 let sprites pass.
                if ((nextFlags & 0x4000) >> 14 == 1 && (nextFlags & 6) >> 1 == 1 && (nextFlags & 0x20) >> 5 == 0) {
                    actor.setVelocity(0, 0);
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                if ((nextFlags & 0x4000) >> 14 == 1 && (nextFlags & 6) >> 1 == 3 && (nextFlags & 0x20) >> 5 == 0) {
                    actor.setVelocity(0, 0);
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
            }

            boolean climbEast = false;
            boolean descendWest = false;
            boolean climbWest = false;
            boolean descendEast = false;
            // Terrain 8 and 16 take only vertical steps and set flipped from the step's direction.
            // Since terrain with bit 0x20 needs flipped and flat ground refuses it, flipped tells
            // which of two levels a sprite is on.
            if (terrain == 8) {
                if (dx != 0) {
                    actor.moveX = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                if (dy > 0) {
                    actor.flipped = false;
                } else if (dy < 0) {
                    actor.flipped = true;
                }
            }

            if (terrain == 16) {
                if (dx != 0) {
                    actor.moveX = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                if (dy > 0) {
                    actor.flipped = true;
                } else if (dy < 0) {
                    actor.flipped = false;
                }
            }

            // Terrain -128 and 64 take only horizontal steps; the four flags record which way
            // across they are taken, for the push animations below.
            if (terrain == -128) {
                if (dy != 0) {
                    actor.moveY = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                if (dx > 0) {
                    actor.flipped = true;
                    climbEast = true;
                } else if (dx < 0) {
                    actor.flipped = false;
                    descendWest = true;
                }
            }

            if (terrain == 64) {
                if (dy != 0) {
                    actor.moveY = 0;
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                    return false;
                }
                if (dx > 0) {
                    actor.flipped = false;
                    descendEast = true;
                } else if (dx < 0) {
                    actor.flipped = true;
                    climbWest = true;
                }
            }

            // Terrain with bit 0x20, such as 32, can be entered only on the raised level.
            if ((terrain & 0x20) != 0 && !actor.flipped) {
                actor.moveX = 0;
                actor.moveY = 0;
                actor.setAnim(Sprite.animFor(actor.dir), false);
                return false;
            }

            // Blocking is worked out again; players only meet enemies, while enemies meet players
            // and every other enemy.
            actor.blocker = null;
            if (isPlayer) {
                for (int n = 0; n < enemyCount; n++) {
                    if (!this.checkCollision(actor, index, isPlayer, enemies[n], n + 16)) {
                        return false;
                    }
                }
            } else {
                for (int n = 0; n < playerCount; n++) {
                    if (!this.checkCollision(actor, index, isPlayer, players[n], n)) {
                        return false;
                    }
                }
                for (int n = 0; n < enemyCount; n++) {
                    if (n != index && !this.checkCollision(actor, index, isPlayer, enemies[n], n + 16)) {
                        return false;
                    }
                }
            }

            for (int n = this.objectCount - 1; n >= 0; n--) {
                Actor object = this.objects[n];
                // Each object is made active again unless it has sunk into a switch, which sets
                // anim -5; a flipped object shows anim 3.
                if (object.anim > -5) {
                    object.active = true;
                    object.anim = 0;
                }
                if (object.flipped) {
                    object.anim = 3;
                }
                int objectX = object.posX - 4;
                int objectY = object.posY - 7;
                // Pushing an object: the cell beyond it must not be an npc cell or an unopened
                // gate, and its terrain decides the result. Plain ground needs no object there
                // and, for a player, no enemy. Terrain 32 takes only flipped objects. -128 and 64
                // flip the object on horizontal pushes, 16 and 8 on vertical ones. Any other
                // terrain stops the actor. pusher records the pushing sprite in the shared index
                // encoding.
                if (x + dx == objectX && y + dy == objectY && object.active) {
                    int destX = objectX + dx;
                    int destY = objectY + dy;
                    // An actor on the raised level passes over an unflipped object, so it is not
                    // pushed.
                    if (!object.flipped && actor.flipped) {
                        return true;
                    }
                    // The object's destination cell is two cells from the actor.
                    int destCol = col + (stepX << 1);
                    int destRow = row + (stepY << 1);
                    // Beyond the map's edge the object has nowhere to go.
                    boolean free = destCol >= 0 && destCol < mapCols && destRow >= 0 && destRow < mapRows;
                    short destFlags = free ? tileFlags[destRow * mapCols + destCol] : 0;
                    // An npc cell or an unused gate of either group at the destination refuses the
                    // object.
                    if ((destFlags & 0x8000) >> 15 == 1) {
                        free = false;
                    }
                    if ((destFlags & 0x200) >> 9 == 1 && (destFlags & 0x20) >> 5 == 0) {
                        free = false;
                    }
                    if ((destFlags & 0x400) >> 10 == 1 && (destFlags & 0x20) >> 5 == 0) {
                        free = false;
                    }
                    int destTerrain = tileMap.getTerrain(destX, destY);
                    // On free flat ground the push fails if another live or carried object is
                    // already there, unless this one is raised and that one is not.
                    if (destTerrain == 0 && free) {
                        for (int m = this.objectCount - 1; m >= 0; m--) {
                            if (this.objects[m].posX - 4 == destX && this.objects[m].posY - 7 == destY
                                    && (this.objects[m].active || this.objects[m].targetIndex > -1)
                                    && (!this.objects[n].flipped || this.objects[m].flipped)) {
                                actor.moveX = 0;
                                actor.moveY = 0;
                                actor.setAnim(Sprite.animFor(actor.dir), false);
                                return false;
                            }
                        }
                        // A player also cannot push an object into an enemy's cell.
                        if (isPlayer) {
                            for (int m = enemyCount - 1; m >= 0; m--) {
                                if (enemies[m].posX - 4 == destX && enemies[m].posY - 7 == destY) {
                                    actor.moveX = 0;
                                    actor.moveY = 0;
                                    actor.setAnim(Sprite.animFor(actor.dir), false);
                                    return false;
                                }
                            }
                        }
                        // When the actor itself crosses slope terrain, the object only gets the
                        // actor's velocity and the climb (12) or descend (14) animation; otherwise
                        // pushActor runs.
                        if (climbEast) {
                            actor.setAnim(12, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (descendWest) {
                            actor.setAnim(14, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (climbWest) {
                            actor.setAnim(12, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (descendEast) {
                            actor.setAnim(14, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else {
                            this.pushActor(actor, object);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        }
                        return true;
                    }
                    if (destTerrain == 32 && object.flipped && free) {
                        if (climbEast) {
                            actor.setAnim(12, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (descendWest) {
                            actor.setAnim(14, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (climbWest) {
                            actor.setAnim(12, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else if (descendEast) {
                            actor.setAnim(14, false);
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        } else {
                            this.pushActor(actor, object);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                        }
                        return true;
                    }
                    // Pushing an object onto -128: westward drops a raised object (anim 14),
                    // eastward raises a low one (anim 11).
                    if (destTerrain == -128) {
                        if (actor.moveX < 0 && object.flipped) {
                            actor.setAnim(14, false);
                            object.flipped = false;
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                        if (actor.moveX > 0 && !object.flipped) {
                            actor.setAnim(11, false);
                            object.flipped = true;
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                    } else if (destTerrain == 64) {
                        if (actor.moveX > 0 && object.flipped) {
                            actor.setAnim(13, false);
                            object.flipped = false;
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                        if (actor.moveX < 0 && !object.flipped) {
                            actor.setAnim(11, false);
                            object.flipped = true;
                            object.active = false;
                            object.setVelocity(actor.moveX, actor.moveY);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                    } else if (destTerrain == 16) {
                        if (actor.moveY < 0 && object.flipped) {
                            object.flipped = false;
                            this.pushActor(actor, object);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                        if (actor.moveY > 0 && !object.flipped) {
                            object.flipped = true;
                            this.pushActor(actor, object);
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            return true;
                        }
                    } else {
                        // Any terrain other than those above and 8 stops the actor.
                        if (destTerrain != 8) {
                            actor.moveX = 0;
                            actor.moveY = 0;
                            actor.setAnim(Sprite.animFor(actor.dir), false);
                            return false;
                        }
                        // Terrain 8 mirrors 16: down drops a raised object, up raises a low one.
                        if (actor.moveY > 0 && object.flipped) {
                            object.flipped = false;
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            this.pushActor(actor, object);
                            return true;
                        }
                        if (actor.moveY < 0 && !object.flipped) {
                            object.flipped = true;
                            object.pusher = (byte) index;
                            if (!isPlayer) {
                                object.pusher += 16;
                            }
                            this.pushActor(actor, object);
                            return true;
                        }
                    }
                }
            }

            // A flipped sprite cannot step onto flat ground.
            if (terrain == 0 && actor.flipped) {
                actor.moveX = 0;
                actor.moveY = 0;
                actor.setAnim(Sprite.animFor(actor.dir), false);
                return false;
            }
            return true;
        }

        // A next cell outside the map stops the sprite.
        actor.moveX = 0;
        actor.moveY = 0;
        actor.setAnim(Sprite.animFor(actor.dir), false);
        return false;
    }

    public final void flushPending() {
        // release is called on every actor held by this screen before the static references are
        // dropped.
        for (int n = 0; n < players.length; n++) {
            players[n].release();
        }

        for (int n = 0; n < this.npcs.length; n++) {
            this.npcs[n].release();
        }

        for (int n = 0; n < enemyCount; n++) {
            enemies[n].release();
        }

        for (int n = 0; n < blocks.length; n++) {
            blocks[n].release();
        }

        for (int n = 0; n < itemCount; n++) {
            items[n].release();
        }

        this.effectActor.release();
        // After requestReset, the players and the tileset image are dropped too.
        if (resetRequested) {
            players = null;
            GMIDlet.images[26] = null;
            TileMapView.tileImage = null;
        }

        enemies = null;
        tileMap = null;
        blocks = null;
        items = null;
        current = null;
        Thread.yield();
        current = null;
    }

    private void resetActor(Sprite actor) {
        // Used when a run starts: carry state is cleared, the camera switches to following
        // focusIndex, and the sprite walks off in its start direction.
        actor.targetIndex = -1;
        actor.speedX = 0;
        actor.speedY = 0;
        cameraMode = 0;
        actor.dir = actor.startDir;
        this.startMove(actor);
        keyState = 0;
    }

    private final void restoreActor(Sprite actor) {
        // Returns a sprite to its set-up pose at homeX/homeY with startFlip. allIdle is cleared if
        // it was still moving when restored.
        actor.dir = actor.startDir;
        actor.setAnim(Sprite.animFor(actor.dir), false);
        actor.posX = actor.homeX;
        actor.posY = actor.homeY;
        actor.flipped = actor.startFlip;
        actor.pusher = -1;
        actor.anim = 0;
        actor.bounce = 0;
        if (actor.moveX != 0 || actor.moveY != 0) {
            this.allIdle = false;
        }

        actor.moveX = 0;
        actor.moveY = 0;
    }

    private void applyTile(Sprite actor, int index) {
        // Nothing under a sprite acts during the exit countdown, and only on decision ticks.
        if (exiting) {
            return;
        }
        if (this.moveTick == 0) {
            int terrain = tileMap.getTerrain(actor.posX - 4, actor.posY - 7);
            // bounce follows the slope the sprite stands on and its direction: ±3 for -128, ±4 for
            // 64, ±1 for 8 and ±2 for 16.
            if (terrain == -128) {
                if (actor.moveX > 0) {
                    actor.bounce = 3;
                }
                if (actor.moveX < 0) {
                    actor.bounce = -3;
                }
            }

            if (terrain == 64) {
                if (actor.moveX < 0) {
                    actor.bounce = 4;
                }
                if (actor.moveX > 0) {
                    actor.bounce = -4;
                }
            }

            if (terrain == 8) {
                if (actor.moveY < 0) {
                    actor.bounce = 1;
                }
                if (actor.moveY > 0) {
                    actor.bounce = -1;
                }
            }

            if (terrain == 16) {
                if (actor.moveY > 0) {
                    actor.bounce = 2;
                }
                if (actor.moveY < 0) {
                    actor.bounce = -2;
                }
            }

            // The cell under the sprite is found from its position minus the 4 and 7 pixel
            // offsets.
            int col = actor.posX - 4 >> 3;
            int row = actor.posY - 7 >> 3;
            int cell = row * mapCols + col;
            int hasArrow = (tileFlags[cell] & 0x100) >> 8;
            int used = (tileFlags[cell] & 0x20) >> 5;
            // An unused arrow turns the sprite to its direction: 0 up with anim 4, 1 down with
            // anim 3, 2 left, 3 right. A blocked sprite turns without moving.
            if ((tileFlags[cell] & 1) == 1 && used == 0 && hasArrow == 1) {
                int arrowDir = (tileFlags[cell] & 6) >> 1;
                int variant = (tileFlags[cell] & 8) >> 3;
                int anim = 5;
                switch (arrowDir) {
                    case 0:
                        if (actor.blocker == null) {
                            actor.moveX = 0;
                            actor.moveY = -moveSpeed;
                            anim = 4;
                        }
                        actor.dir = 0;
                        break;
                    case 1:
                        if (actor.blocker == null) {
                            actor.moveX = 0;
                            actor.moveY = moveSpeed;
                            anim = 3;
                        }
                        actor.dir = 2;
                        break;
                    case 2:
                        if (actor.blocker == null) {
                            actor.moveX = -moveSpeed;
                            actor.moveY = 0;
                        }
                        actor.dir = 3;
                        break;
                    case 3:
                        if (actor.blocker == null) {
                            actor.moveX = moveSpeed;
                            actor.moveY = 0;
                        }
                        actor.dir = 1;
                        break;
                    default:
                        break;
                }

                if (actor.blocker == null) {
                    actor.setAnim(anim, false);
                } else {
                    actor.setVelocity(0, 0);
                    actor.setAnim(Sprite.animFor(actor.dir), false);
                }

                // A variant-0 arrow marks itself used, so it works once per run until
                // resetEntities clears it; variant arrows stay.
                if (variant == 0) {
                    tileFlags[cell] ^= 0x20;
                }
            }

            // An unused pickup gives the sprite one key, plays sound 11 and marks the cell used.
            if ((tileFlags[cell] & 0x40) >> 6 == 1 && (tileFlags[cell] & 0x20) >> 5 == 0) {
                GMIDlet.playSound(11);
                actor.keys++;
                tileFlags[cell] ^= 0x20;
            }

            // A 0x1000 door cell triggers on every pass; a 0x2000 cell only while unused.
            if ((tileFlags[cell] & 0x1000) >> 12 == 1
                    || (tileFlags[cell] & 0x2000) >> 13 == 1 && (tileFlags[cell] & 0x20) >> 5 == 0) {
                this.triggerDoor(col, row);
            }

            // An unused switch flips direction bit 0x2 each time a sprite passes, 0 to 1 and 1 to
            // 0, and is redrawn.
            if ((tileFlags[cell] & 0x4000) >> 14 == 1 && (tileFlags[cell] & 0x20) >> 5 == 0) {
                GMIDlet.playSound(10);
                tileFlags[cell] ^= 2;
                tileMap.redrawAround(col, row);
            }
        }
    }

    private final void triggerDoor(int cellX, int cellY) {
        // Marks the door cell used or unused, then acts on the cell linked to each matching door.
        GMIDlet.playSound(8);
        int index = cellY * mapCols + cellX;
        tileFlags[index] ^= 0x20;

        for (int n = this.doorCount - 1; n >= 0; n--) {
            if (this.doorX[n] == cellX && this.doorY[n] == cellY) {
                byte targetCol = this.linkX[n];
                byte targetRow = this.linkY[n];
                short targetFlags = tileFlags[targetRow * mapCols + targetCol];
                tileMap.redrawAround(cellX, cellY);
                // A linked 0x400 gate toggles open or shut; the cell above is redrawn as well.
                if ((targetFlags & 0x400) >> 10 == 1) {
                    tileFlags[targetRow * mapCols + targetCol] ^= 0x20;
                    tileMap.redrawAround(targetCol, targetRow - 1);
                    tileMap.redrawAround(targetCol, targetRow);
                } else if ((targetFlags & 0x800) >> 11 == 1 && (targetFlags & 0x20) >> 5 == 0) {
                    int dir = (tileFlags[targetRow * mapCols + targetCol] & 6) >> 1;
                    int destCol = targetCol;
                    int destRow = targetRow;
                    if (dir == 0) {
                        destRow++;
                    } else if (dir == 1) {
                        destCol--;
                    }

                    tileFlags[targetRow * mapCols + targetCol] ^= 0x20;
                    // Example: direction 1 gives 2081 + 2 = 2083, 0x823.
                    tileFlags[destRow * mapCols + destCol] = 2081;
                    tileFlags[destRow * mapCols + destCol] += dir << 1;
                    tileMap.redrawAround(targetCol, targetRow);
                    tileMap.redrawAround(destCol, destRow);

                    // Players and objects standing in that cell move one cell on, the same way the
                    // bridge extends.
                    for (int m = 0; m < playerCount; m++) {
                        int px = players[m].posX - 4;
                        int py = players[m].posY - 7;
                        if (px >> 3 == destCol && py >> 3 == destRow) {
                            if (dir == 0) {
                                players[m].posY += 8;
                            } else if (dir == 1) {
                                players[m].posX -= 8;
                            }
                        }
                    }

                    for (int m = 0; m < this.objectCount; m++) {
                        int ox = this.objects[m].posX - 4;
                        int oy = this.objects[m].posY - 7;
                        if (ox >> 3 == destCol && oy >> 3 == destRow) {
                            if (dir == 0) {
                                this.objects[m].posY += 8;
                            } else if (dir == 1) {
                                this.objects[m].posX -= 8;
                            }
                        }
                    }
                }
            }
        }
    }

    private final void updatePlayerTarget() {
        // The cursor state is recomputed only at half-cell positions, so mid-glide steps keep the
        // last one.
        if ((player.posX % 8 == 0 || player.posX % 8 == this.halfTile)
                && (player.posY % 8 == 0 || player.posY % 8 == this.halfTile)) {
            int currentAnim = player.kind;
            int cursor = -1;
            int lookX = player.posX;
            int lookY = player.posY;
            // While gliding, the cell looked at is the one the cursor is entering.
            if (this.moving) {
                switch (this.moveDir) {
                    case 1:
                        lookX += 8;
                        break;
                    case 2:
                        lookX -= this.halfTile;
                        break;
                    case 4:
                        lookY -= this.halfTile;
                        break;
                    case 8:
                        lookY += 8;
                        break;
                    default:
                        break;
                }
            }

            // player.kind is read as the cursor state: 0 free, 1 on a placed arrow, 2 refused, and
            // 3 the placing look that handlePlayerInput sets.
            if (currentAnim != 3) {
                cursor = 0;
            }

            int index = this.tileIndex(lookX, lookY);
            int taken = (tileFlags[index] & 0x10) >> 4;
            int hasKey = (tileFlags[index] & 0x40) >> 6;
            // A cell with an arrow gives state 1, which lets the act key pick it up.
            if ((tileFlags[index] & 0x100) >> 8 == 1) {
                cursor = 1;
            }

            // Level arrows and bridges (0x10), any cell at 512 or above, and pickups are refused.
            if (taken == 1 || tileFlags[index] >= 512 || hasKey == 1) {
                cursor = 2;
            }

            // Any terrain other than flat and 32 is refused.
            if (tileMap.getTerrain(lookX, lookY) != 0 && tileMap.getTerrain(lookX, lookY) != 32) {
                cursor = 2;
            }

            // A cell holding a player, enemy, npc or object is refused too.
            for (int n = playerCount - 1; n >= 0; n--) {
                if (players[n].posX - 4 == player.posX && players[n].posY - 7 == player.posY) {
                    cursor = 2;
                }
            }

            for (int n = enemyCount - 1; n >= 0; n--) {
                if (enemies[n].posX - 4 == player.posX && enemies[n].posY - 7 == player.posY) {
                    cursor = 2;
                }
            }

            for (int n = this.npcCount - 1; n >= 0; n--) {
                if (this.npcs[n].posX - 4 == player.posX && this.npcs[n].posY - 7 == player.posY) {
                    cursor = 2;
                }
            }

            for (int n = this.objectCount - 1; n >= 0; n--) {
                if (this.objects[n].posX - 4 == player.posX && this.objects[n].posY - 7 == player.posY) {
                    cursor = 2;
                }
            }

            // The animation changes only when the state changes and not while placing.
            if (currentAnim != cursor && !this.placing) {
                player.setAnim(cursor, false);
            }
        }
    }

    private final void handlePlayerInput() {
        // Input is read only between glides.
        if (this.playing && !this.moving) {
            if ((keyState & 1) != 0) {
                if (this.placing) {
                    if (this.coinCount > 0) {
                        hudHeight = 16;
                        // Placing writes a level-less arrow facing right (263, 0x107); on raised
                        // ground 0x80 is added. Each direction spends its own stock and is refused
                        // when that stock is 0.
                        tileFlags[this.tileIndex(player.posX, player.posY)] = 263;
                        if (tileMap.getCollision(player.posX, player.posY) == 32) {
                            tileFlags[this.tileIndex(player.posX, player.posY)] += 128;
                        }

                        this.coinCount--;
                        this.placing = false;
                        this.lastActionFlag = false;
                        this.flashTimer = 16;
                        keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posX < this.mapPixelWidth - 8) {
                    this.moving = true;
                    this.moveDir = 1;
                }
            }

            if ((keyState & 2) != 0) {
                if (this.placing) {
                    if (this.potionCount > 0) {
                        hudHeight = 16;
                        tileFlags[this.tileIndex(player.posX, player.posY)] = 261;
                        if (tileMap.getCollision(player.posX, player.posY) == 32) {
                            tileFlags[this.tileIndex(player.posX, player.posY)] += 128;
                        }

                        this.potionCount--;
                        this.placing = false;
                        this.lastActionFlag = false;
                        this.flashTimer = 16;
                        keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posX > 0) {
                    this.moving = true;
                    this.moveDir = 2;
                }
            }

            if ((keyState & 4) != 0) {
                if (this.placing) {
                    if (this.keyCount > 0) {
                        hudHeight = 16;
                        tileFlags[this.tileIndex(player.posX, player.posY)] = 257;
                        if (tileMap.getCollision(player.posX, player.posY) == 32) {
                            tileFlags[this.tileIndex(player.posX, player.posY)] += 128;
                        }

                        this.keyCount--;
                        this.placing = false;
                        this.lastActionFlag = false;
                        this.flashTimer = 16;
                        keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posY > 0) {
                    this.moving = true;
                    this.moveDir = 4;
                }
            }

            if ((keyState & 8) != 0) {
                if (this.placing) {
                    if (this.bombCount > 0) {
                        hudHeight = 16;
                        tileFlags[this.tileIndex(player.posX, player.posY)] = 259;
                        if (tileMap.getCollision(player.posX, player.posY) == 32) {
                            tileFlags[this.tileIndex(player.posX, player.posY)] += 128;
                        }

                        this.bombCount--;
                        this.placing = false;
                        this.lastActionFlag = false;
                        this.flashTimer = 16;
                        keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posY < this.mapPixelHeight - 8) {
                    this.moving = true;
                    this.moveDir = 8;
                }
            }

            // The act key is handled once per press, since pressedKey is cleared on every path.
            if (this.pressedKey == 16) {
                this.updatePlayerTarget();
                int index = this.tileIndex(player.posX, player.posY);
                int taken = (tileFlags[index] & 0x10) >> 4;
                int variant = (tileFlags[index] & 8) >> 3;
                // A placed, unused variant-0 arrow under a cursor in state 1 goes back to the
                // stock for its direction, and the cell is cleared.
                if ((tileFlags[index] & 1) == 1 && taken == 0 && variant == 0 && player.kind == 1) {
                    switch ((tileFlags[index] & 6) >> 1) {
                        case 0:
                            this.keyCount++;
                            break;
                        case 1:
                            this.bombCount++;
                            break;
                        case 2:
                            this.potionCount++;
                            break;
                        case 3:
                            this.coinCount++;
                            break;
                        default:
                            break;
                    }

                    tileFlags[index] = 0;
                    this.pressedKey = 0;
                    this.lastActionFlag = true;
                    this.flashTimer = 16;
                } else {
                    this.pressedKey = 0;
                    // Otherwise the act key ends placing, starts it from state 0 with anim 3, or
                    // plays sound 13 in the refused state.
                    if (this.placing) {
                        this.placing = false;
                        this.lastActionFlag = false;
                        this.flashTimer = 16;
                        player.setAnim(0, false);
                    } else if (player.kind == 0) {
                        this.pressedKey = 0;
                        this.placing = true;
                        this.lastActionFlag = true;
                        this.flashTimer = 16;
                        player.setAnim(3, false);
                    } else if (player.kind == 2) {
                        GMIDlet.playSound(13);
                    }
                }
            }
        }

        // Gliding moves 4 pixels per tick and ends on a multiple of 8, so a cell takes two ticks.
        if (this.moving) {
            switch (this.moveDir) {
                case 1:
                    // Sideways glides look half a cell ahead for slopes; each one steps liftOffset
                    // by one.
                    if (tileMap.getCollision(player.posX + this.halfTile, player.posY) == -128) {
                        this.liftOffset++;
                    }

                    if (tileMap.getCollision(player.posX + this.halfTile, player.posY) == 64) {
                        this.liftOffset--;
                    }

                    player.posX += 4;
                    if (player.posX % 8 == 0) {
                        this.moving = false;
                    }
                    break;
                case 2:
                    if (tileMap.getCollision(player.posX - this.halfTile, player.posY) == -128) {
                        this.liftOffset--;
                    }

                    if (tileMap.getCollision(player.posX - this.halfTile, player.posY) == 64) {
                        this.liftOffset++;
                    }

                    player.posX -= 4;
                    if (player.posX % 8 == 0) {
                        this.moving = false;
                    }
                    break;
                case 4:
                    if (tileMap.getCollision(player.posX, player.posY) == 8) {
                        this.liftOffset++;
                    }

                    if (tileMap.getCollision(player.posX, player.posY) == 16) {
                        this.liftOffset--;
                    }

                    player.posY -= 4;
                    if (player.posY % 8 == 0) {
                        this.moving = false;
                    }
                    break;
                case 8:
                    if (tileMap.getCollision(player.posX, player.posY) == 8) {
                        this.liftOffset--;
                    }

                    if (tileMap.getCollision(player.posX, player.posY) == 16) {
                        this.liftOffset++;
                    }

                    player.posY += 4;
                    if (player.posY % 8 == 0) {
                        this.moving = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final void startMove(Sprite actor) {
        // Sets velocity only along the facing axis and picks the walk animation: 4 up, 3 down, 5
        // sideways.
        int anim = 5;
        switch (actor.dir) {
            case 0:
                actor.moveY = -moveSpeed;
                anim = 4;
                break;
            case 1:
                anim = 5;
                actor.moveX = moveSpeed;
                break;
            case 2:
                actor.moveY = moveSpeed;
                anim = 3;
                break;
            case 3:
                actor.moveX = -moveSpeed;
                anim = 5;
                break;
            default:
                break;
        }

        actor.setAnim(anim, false);
    }

    private final void pushActor(Sprite actor, Actor target) {
        // A standing actor starts walking first, so the object takes a nonzero velocity.
        if (actor.moveX == 0 && actor.moveY == 0) {
            this.startMove(actor);
        }

        // Push animations: 7 up, 6 down, 8 sideways.
        int anim = 8;
        switch (actor.dir) {
            case 0:
                anim = 7;
                break;
            case 2:
                anim = 6;
                break;
            default:
                break;
        }

        actor.setAnim(anim, false);
        // The object is made inactive and shares the actor's velocity, so they travel together
        // until updateObjects stops it.
        target.active = false;
        target.setVelocity(actor.moveX, actor.moveY);
    }

    public final void triggerDeath() {
        // Plays sound 2, stops all sprites with anim 9 and starts the exit countdown.
        GMIDlet.playSound(2);
        exiting = true;
        this.allIdle = true;

        for (int n = playerCount - 1; n >= 0; n--) {
            Sprite sprite = players[n];
            sprite.setVelocity(0, 0);
            sprite.setAnim(9, false);
            sprite.blocker = null;
            sprite.targetIndex = -1;
            sprite.speedX = 0;
            sprite.speedY = 0;
        }

        for (int n = enemyCount - 1; n >= 0; n--) {
            Sprite sprite = enemies[n];
            sprite.setVelocity(0, 0);
            sprite.blocker = null;
            sprite.targetIndex = -1;
            sprite.speedX = 0;
            sprite.speedY = 0;
            sprite.setAnim(9, false);
        }

        this.fadeTimer = 40;
    }

    public static final void requestReset() {
        // tick returns gameOver, so the next tick returns true.
        resetRequested = true;
        gameOver = true;
    }

    public final void initSaveBuffers() {
        // sectionData gets one slot per stage. saveData is made once, sized to the template, and
        // refilled from the template on each call.
        this.sectionData = new byte[GameCanvas.stageCount][];
        if (saveData == null) {
            saveData = new byte[GameCanvas.saveTemplate.length];
        }

        System.arraycopy(GameCanvas.saveTemplate, 0, saveData, 0, GameCanvas.saveTemplate.length);
    }

    public static final void loadSave(DataInputStream stream, int slot) throws IOException {
        // The slot is recorded even when no stream is given; a null stream only sets
        // GameCanvas.startTime to 0.
        pendingSave = slot;
        if (stream == null) {
            GameCanvas.startTime = 0L;
            return;
        }
        // Header order: short level, int, long, UTF string and int (all four dropped), then the
        // push direction byte.
        GameCanvas.currentLevel = stream.readShort();
        stream.readInt();
        stream.readLong();
        stream.readUTF();
        stream.readInt();
        pushDirection = stream.readByte();
        // readFully needs exactly saveData.length more bytes, so initSaveBuffers must have sized
        // saveData first.
        stream.readFully(saveData);
    }

    public final void releaseSprite(Actor actor) {
        // An actor without an owner only loses its carrier; an owned one gets kind -1 and loses
        // its owner.
        if (actor.owner == null) {
            actor.carrier = null;
            return;
        }
        actor.kind = -1;
        actor.owner = null;
    }

    public static final void setSlot(int slot, Object data) {
        // A slot already running keeps its sequence; an out-of-range slot is ignored.
        if (slot >= 0 && slot < slotStates.length && !isSlotActive(slotStates[slot])) {
            slotValues[slot] = data;
            slotStates[slot][0] = 4;
            slotStates[slot][2] = 0;
            slotStates[slot][1] = 0;
        }
    }

    public static final boolean isSlotActive(short[] slot) {
        // A null slot counts as inactive.
        if (slot != null && slot[0] > 0) {
            return true;
        }
        return false;
    }

    public static final void advanceSlot(int slot) {
        short[] state;
        if ((state = slotStates[slot]) != null && state[0] > 0) {
            // Steps through entries while the countdown runs out, so a zero delay moves straight
            // on to the next entry.
            while (--state[1] == -1) {
                // Running out of a countdown closes a messageActive message and adds its reading
                // time to totalPlayTime.
                if (messageActive) {
                    messages = null;
                    messageActive = false;
                    if (levelStartTime > 0L) {
                        totalPlayTime += currentTime - levelStartTime;
                        levelStartTime = 0L;
                    }
                }

                // At the end of the array a pass is counted. With a pass limit reached the slot
                // stops, and a music slot calls restart. Otherwise the cursor goes back to 4.
                if (state[0] == state.length) {
                    if (++state[2] >= state[3] && state[3] > 0) {
                        state[0] = 0;
                        if (slot == musicSlotA || slot == musicSlotB) {
                            musicSlotA = -1;
                            musicSlotB = -1;
                            restart();
                        }
                        return;
                    }
                    state[0] = 4;
                    state[1] = 0;
                }

                // Example: cursor 4 skips entry 4, loads entry 5 as the countdown and leaves the
                // cursor at 6.
                state[0]++;
                state[1] = state[state[0]++];
            }
        }
    }

    public static final void showMessage(String text, int type) {
        // Starts timing the message unless a pause is already being timed, and clears held keys so
        // the press that opened it does not page it.
        GameCanvas.waitingForTimer = true;
        if (levelStartTime == 0L) {
            levelStartTime = currentTime;
        }

        messageY = -1;
        keyState = 0;
        // Text is wrapped to the view width less 13 pixels in font 2.
        messages = Screen.wrapText(text, viewWidth - 10 - 3, 2);
    }

    public final void readLevelData(DataInputStream stream) throws IOException {
        // loadSave reads the header and clears pendingSave, then one length-prefixed section
        // follows per stage.
        loadSave(stream, -1);

        for (int n = 0; n < this.sectionData.length; n++) {
            short length;
            if ((length = stream.readShort()) > 0) {
                this.sectionData[n] = new byte[length];
                stream.readFully(this.sectionData[n]);
            } else {
                this.sectionData[n] = null;
            }
        }
    }

    private void refresh() {
        // One loading step: progress goes up by 2 and the canvas repaints at once.
        GameCanvas.loadProgress += 2;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    /**
     * Switches between set-up and the run. Ending a run (running and not already fading) stops
     * everything and starts a 40-tick fade. Starting one points every sprite at its start
     * direction, sets it moving, and forces a decision on the first tick.
     */
    private void beginTransition() {
        // The objects are stopped and reactivated twice, before and after running and fading
        // change.
        if (this.running && !this.fading) {
            for (int n = playerCount - 1; n >= 0; n--) {
                Sprite sprite = players[n];
                sprite.setAnim(Sprite.animFor(sprite.dir), false);
                sprite.pusher = -1;
                sprite.anim = 0;
                sprite.bounce = 0;
                sprite.setVelocity(0, 0);
                sprite.keys = 0;
                sprite.speedX = 0;
                sprite.speedY = 0;
            }

            for (int n = enemyCount - 1; n >= 0; n--) {
                Sprite sprite = enemies[n];
                sprite.setAnim(Sprite.animFor(sprite.dir), false);
                sprite.pusher = -1;
                sprite.anim = 0;
                sprite.bounce = 0;
                sprite.setVelocity(0, 0);
                sprite.keys = 0;
                sprite.speedX = 0;
                sprite.speedY = 0;
            }

            for (int n = this.objectCount - 1; n >= 0; n--) {
                this.objects[n].active = true;
                this.objects[n].setVelocity(0, 0);
            }

            GMIDlet.playSound(3);
            this.running = false;
            this.fading = true;

            for (int n = this.objectCount - 1; n >= 0; n--) {
                this.objects[n].setVelocity(0, 0);
                this.objects[n].active = true;
            }

            for (int n = playerCount - 1; n >= 0; n--) {
                players[n].setVelocity(0, 0);
                players[n].setAnim(10, false);
            }

            for (int n = enemyCount - 1; n >= 0; n--) {
                enemies[n].setVelocity(0, 0);
                enemies[n].setAnim(10, false);
            }

            this.fadeTimer = 40;
            transitioning = true;
            this.playing = false;
            keyState = 0;
            return;
        }

        // Starting a run plays sound 7 and sends each sprite off from its start direction,
        // following focusIndex with the camera.
        GMIDlet.playSound(7);

        for (int n = playerCount - 1; n >= 0; n--) {
            this.resetActor(players[n]);
        }

        for (int n = enemyCount - 1; n >= 0; n--) {
            this.resetActor(enemies[n]);
        }

        this.playing = false;
        keyState = 0;
        this.running = true;
        this.fading = false;
        this.allIdle = false;
        // moveTick -1 makes the first tick decide, and moveInterval is rebuilt for the current
        // moveSpeed.
        this.moveTick = -1;
        this.moveInterval = 8 / moveSpeed;
    }

    private void updateTransition() {
        if (this.fading && !exiting) {
            // The test reads the value before the decrement, so the fade ends on the tick after
            // fadeTimer reaches 0.
            if (this.fadeTimer-- <= 0) {
                this.fading = false;
                this.resetEntities(true);
                transitioning = false;
                this.playing = true;
            }

            // The 78-tick fade reaches 48 after 30 ticks; all sprites then stop with anim 10 and
            // the timer jumps to 35, leaving 36 more ticks.
            if (this.fadeTimer == 48) {
                for (int n = playerCount - 1; n >= 0; n--) {
                    players[n].setVelocity(0, 0);
                    players[n].setAnim(10, false);
                }

                for (int n = enemyCount - 1; n >= 0; n--) {
                    enemies[n].setVelocity(0, 0);
                    enemies[n].setAnim(10, false);
                }

                this.fadeTimer = 35;
                transitioning = true;
                this.playing = false;
                keyState = 0;
            }

            // At 31 a tip shows, but only when all sprites were idle.
            if (this.fadeTimer == 31 && this.allIdle) {
                messageActive = false;
                int tip = this.pickTextIndex(spawnTile, false);
                showMessage(GameCanvas.tipTexts[tip], spawnTile);
            }

            // At 30 all sprites are stopped again with anim 10.
            if (this.fadeTimer == 30) {
                for (int n = playerCount - 1; n >= 0; n--) {
                    players[n].setVelocity(0, 0);
                    players[n].setAnim(10, false);
                }

                for (int n = enemyCount - 1; n >= 0; n--) {
                    enemies[n].setVelocity(0, 0);
                    enemies[n].setAnim(10, false);
                }
            }
        }

        // The exit countdown starts at 40, set by triggerDeath. A hint appears at 31 and anim 9 at
        // 30. At the end it sets runState 3 and calls restart, which makes tick return true. The
        // fading branch above is skipped while exiting.
        if (exiting) {
            if (this.fadeTimer-- <= 0) {
                transitioning = false;
                GameCanvas.runState = 3;
                restart();
            }

            // The hint text uses npcSpawnTile with forHint set; showMessage is given spawnTile.
            if (this.fadeTimer == 31) {
                messageActive = false;
                int hint = this.pickTextIndex(this.npcSpawnTile, true);
                showMessage(GameCanvas.hintTexts[hint], spawnTile);
            }

            if (this.fadeTimer == 30) {
                for (int n = playerCount - 1; n >= 0; n--) {
                    players[n].setVelocity(0, 0);
                    players[n].setAnim(9, false);
                }

                for (int n = enemyCount - 1; n >= 0; n--) {
                    enemies[n].setVelocity(0, 0);
                    enemies[n].setAnim(9, false);
                }
            }
        }
    }

    private void updateObjects() {
        // Runs on decision ticks, after every object has moved one cell.
        for (int n = this.objectCount - 1; n >= 0; n--) {
            Actor object = this.objects[n];
            // A moving object becomes active again unless it has sunk into a switch.
            if ((object.moveX != 0 || object.moveY != 0) && object.anim > -5) {
                object.active = true;
            }

            object.setVelocity(0, 0);
            // The sprite that pushed this object starts again with its normal walk animation.
            byte pusher = object.pusher;
            if (pusher < 16 && pusher > -1) {
                this.startMove(players[pusher]);
            }

            if (pusher >= 16) {
                this.startMove(enemies[pusher - 16]);
            }

            object.pusher = -1;
            int col = object.posX - 4 >> 3;
            int row = object.posY - 7 >> 3;
            int cell = row * mapCols + col;
            // An object on a 0x1000 cell calls triggerDoor the same way a sprite does.
            if ((tileFlags[cell] & 0x1000) >> 12 == 1) {
                this.triggerDoor(col, row);
            }

            // On flat ground an active object drops to the lower level: at a different position
            // from another object, or at the same one unless it sits raised on an unraised object.
            int terrain = tileMap.getTerrain(object.posX - 4, object.posY - 7);
            if (terrain == 0 && object.active) {
                for (int m = this.objectCount - 1; m >= 0; m--) {
                    if (n != m) {
                        if (this.objects[n].posX == this.objects[m].posX
                                && this.objects[n].posY == this.objects[m].posY) {
                            if (!this.objects[n].flipped || this.objects[m].flipped) {
                                object.flipped = false;
                                object.anim = 0;
                            }
                        } else {
                            object.flipped = false;
                            object.anim = 0;
                        }
                    }
                }
            }

            // An object landing on an unused switch turned to 1..3 marks it used, turns it back
            // one direction, and sinks with anim -5 so it is never reactivated.
            if ((tileFlags[cell] & 0x4000) >> 14 == 1 && (tileFlags[cell] & 6) >> 1 > 0
                    && (tileFlags[cell] & 0x20) >> 5 == 0) {
                tileFlags[cell] ^= 0x20;
                tileFlags[cell] -= 2;
                object.active = false;
                object.anim = -5;
                tileMap.redrawAround(col, row);
            }

            // On raised terrain 32 the object is raised and shown with anim 3.
            if (terrain == 32) {
                object.flipped = true;
                object.anim = 3;
            }
        }
    }

    private void resetSpeed() {
        // Velocities are rescaled only on a decision tick, keeping each sign, so sprites turn to
        // the new speed at a cell corner.
        if (this.moveTick == 0) {
            for (int n = 0; n < playerCount; n++) {
                if (players[n].moveX > 0) {
                    players[n].moveX = moveSpeed;
                } else if (players[n].moveX < 0) {
                    players[n].moveX = -moveSpeed;
                }

                if (players[n].moveY > 0) {
                    players[n].moveY = moveSpeed;
                } else if (players[n].moveY < 0) {
                    players[n].moveY = -moveSpeed;
                }
            }

            for (int n = 0; n < enemyCount; n++) {
                if (enemies[n].moveX > 0) {
                    enemies[n].moveX = moveSpeed;
                } else if (enemies[n].moveX < 0) {
                    enemies[n].moveX = -moveSpeed;
                }

                if (enemies[n].moveY > 0) {
                    enemies[n].moveY = moveSpeed;
                } else if (enemies[n].moveY < 0) {
                    enemies[n].moveY = -moveSpeed;
                }
            }

            speedReset = false;
            this.moveInterval = 8 / moveSpeed;
        }
    }
}
