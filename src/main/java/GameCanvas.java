import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Основной игровой канвас.
 * Управляет жизненным циклом приложения: загрузка ресурсов,
 * главное меню, запуск уровней, паузы, переходы между экранами.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Time after which the menu loop calls GMIDlet.setMusic(0); Long.MAX_VALUE means no deadline.
     * checkResume sets it to one second after the canvas is shown again, and hideNotify clears it.
     */
    public long idleDeadline = Long.MAX_VALUE;

    /** Все игровые тексты для текущего языка */
    public static String[] texts;
    /** Ссылка на MIDlet */
    public static GMIDlet midlet;
    /** Игровое поле */
    public static LevelScreen board;
    /** Дисплей */
    public final Display display;
    /** Кнопки меню */
    public MenuItem continueItem, exitItem, optionsItem, levelsItem, infoItem, backItem,
    playItem, settingsItem, okItem, quitItem, cancelItem;
    /** Ширина меню */
    public static int menuWidth;
    /** Прогресс загрузки (0-17) */
    public static int loadProgress;
    /**
     * closeItem is created by the info action, and choosing it abandons the level. soundOption and
     * speedOption edit options 3 and 32. pageLink is the back link of the settings and language
     * screens; choosing it saves progress.
     */
    private MenuItem closeItem, soundOption, speedOption, pageLink;
    /**
     * Created only when langCount > 1, so the code that uses it checks langCount or runs only on
     * the first-launch language menu.
     */
    private MenuItem langOption;
    /** Языки */
    public static int langCount = 1;
    /**
     * Index into langNames; it picks the "/text__<name>.txt" resource and the "/sp__<name>" logo,
     * and it is the first byte of the saved record.
     */
    public static int langIndex = 0;
    /**
     * Names read from the "/lang" resource while loading.
     */
    public static String[] langNames;
    public byte[][] saveSlots = new byte[5][];
    /** Меню */
    public Screen mainMenu, levelMenu, confirmScreen;
    /** Активный экран */
    public static Screen activeScreen;
    /**
     * selectMenu is the first-launch language menu; messageScreen is the screen from
     * buildMessageScreen, whose choices set option 3.
     */
    private Screen selectMenu, messageScreen;
    /** Состояние экрана */
    public int screenState = -3;  // -3=splash, -1=loading, 1=game, 2=menu
    private Screen helpDialog;
    private Screen aboutDialog;
    /** Splash изображения */
    private Image splashImage;
    public long nextStepTime;
    /** Состояние игры: 1=init,2=loading,3=menu loop,4=start level,5=game loop,-1=exit */
    public static int runState = 1;
    /** Тексты подсказок */
    public static String[] tipTexts, hintTexts;
    /** Random */
    public static Random random;
    /** Статус уровней: 0=locked,1=unlocked,2=completed */
    public static byte[] levelStatus;
    /**
     * Counts paints modulo 8, so it runs through the values 0 to 7.
     */
    public static byte frameCounter;
    /** Размеры окон меню */
    private int panelWidth, boxWidth;
    /**
     * Derived from the canvas width once loading ends. With width 128: boxX = (128-80)>>1 = 24,
     * boxY = (128-100)>>1 = 14, centerX = 24+40 = 64, centerY = 14+50 = 64. boxY and centerY feed
     * x coordinates in showScreen and placeTextScreen.
     */
    private int boxX, boxY, topMargin, centerX, centerY;
    /**
     * Indices 0, 1 and 2 into unlockCounts; the level loop updates them as stages are finished.
     */
    private static byte slotUnlocked = 0, slotBonus = 1, slotLocked = 2;
    /** Число пройденных уровней по спискам */
    public static byte[] unlockCounts = new byte[3];
    /** Текущий уровень */
    public static int currentLevel = 0, stageCount = 1, stagesPerWorld = stageCount, bonusStages = 0;
    private long[] slotScores;
    private String[] slotNames;
    private Screen pendingScreen;
    /**
     * Read from the "/l" resource; cursorTemplate picks the actor template copied into
     * LevelScreen.player.
     */
    public static byte effectTemplate, cursorTemplate;
    /**
     * True while the first-launch language menu is up; it is cleared once a language is picked
     * from a language list.
     */
    public static boolean selectMode;
    /**
     * Set by buildSelectMenu.
     */
    public static int iconSize, iconY;
    /** Логотип на экране загрузки */
    private Image logoImage;
    /** Spawn tiles that pick the tip and hint texts in LevelScreen.pickTextIndex */
    public static byte tipTile, hintTile;
    /**
     * Set by checkResume when the canvas comes back outside a level. While it is set, showScreen
     * does not restart music for the main menu and the idle deadline plays no music. Every
     * handleAction call clears it.
     */
    public boolean ignoreInput;
    /**
     * Third byte of the saved record; the initial -1 is stored as one byte and read back as -1.
     */
    public int savedSlot = -1;
    public static long startTime;
    /**
     * Both arrays are read length-prefixed from "/l"; the length is a short.
     */
    public static byte[] stageTilesets, saveTemplate;
    /** Screens */
    public Screen demoScreen, unlockedList, bonusList, lockedList;
    public static int saveVersion = 1;
    /**
     * After # is pressed, collects later key codes as characters until * or ten characters.
     */
    private StringBuffer cheatBuffer = new StringBuffer(10);
    private boolean cheatActive;
    /** Main thread */
    public static Thread gameThread;

    /** Pending key */
    public static int pendingKey;
    /**
     * hideNotify sets lastHideTime and zeroes lastShowTime; checkResume then waits until
     * showNotify makes lastShowTime positive again.
     */
    public long lastShowTime, lastHideTime;
    /**
     * textPages holds the item vectors of a two-page text screen, and pageIndex is the page shown;
     * the menu loop swaps the vectors when the screen has flag 0x20.
     */
    private Vector[] textPages;
    private int pageIndex = 0;
    /** Флаги, задерживающие выход из игры в меню */
    public static boolean waitingForKey, waitingForTimer;
    /**
     * The only item on demoScreen; choosing it opens unlockedList.
     */
    private MenuItem emptyItem;
    /**
     * paintLock serialises text and image reloads with painting of screens flagged 0x80; sleepLock
     * is the monitor for the loop's timed 100 ms waits.
     */
    private final Object paintLock = new Object();
    private final Object sleepLock = new Object();
    /**
     * demoEnabled is set when "/lang" lists "demo"; demoMessage is the per-language text shown by
     * showDemoMessage.
     */
    public static boolean demoEnabled;
    public static String demoMessage;
    /**
     * Picks the box drawRoundedBox draws: 0 narrow panel, 1 wider box, 2 nearly full screen.
     */
    private byte layoutMode = 0;

    /**
     * midlet is static, so each new canvas replaces the shared reference; the random generator is
     * seeded with the current time.
     */
    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        random = new Random(System.currentTimeMillis());
    }

    /**
     * With runState 1 this only makes the canvas current and starts gameThread, which enters run
     * itself.
     */
    public final void start() {run();}

    /**
     * Stores the Graphics in the GMIDlet and Painter statics so their drawing helpers use this
     * paint's context.
     */
    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        Painter.graphics = g;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics(GMIDlet.graphics);

        if (++frameCounter >= 8)
            frameCounter = 0;
        int W = getWidth(), H = getHeight(),
        cx = W >> 1, cy = H >> 1;

        // Clears any translation left by an earlier paint so all coordinates below are absolute,
        // then opens the clip to the whole canvas.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, W, H);

        // During a level the board draws the whole frame and no menu is drawn.
        if (screenState == 1) {
            board.paint();
            return;
        }
        
        // Splash state: white background with the splash image centred; if the image is not yet
        // loaded, nothing is drawn.
        if (screenState == -3) {
            if (splashImage != null) {
                GMIDlet.graphics.setColor(0xffffff);
                GMIDlet.graphics.fillRect(0, 0, W, H);
                GMIDlet.drawImage(splashImage, cx, cy, Graphics.HCENTER
                                  | Graphics.VCENTER);
                return;
            }

        } else if (screenState == -1) {
            drawSplash();
            return;
        } else if (activeScreen != null) {
            // Screens with bit 0x10 draw the plain background, plus the box when bit 0x20 or 8 is
            // set; bit 4 adds the progress bar and bit 0x8000 adds texts[46] at mid-screen.
            if ((activeScreen.flags & 0x10) != 0) {
                if ((activeScreen.flags & 0x20) == 0 &&
                (activeScreen.flags & 8) == 0)
                    drawSplash();
                else {
                    drawSplash();
                    drawRoundedBox();
                }
                
                if ((activeScreen.flags & 4) != 0)
                    drawLoadingBar();
                
                if ((activeScreen.flags & 0x8000) != 0)
                    Painter.drawText(1, texts[46],
                                     getWidth() >> 1, getHeight() >> 1,
                                     Graphics.TOP | Graphics.HCENTER);
                
                // Bit 0x80 paints under paintLock, because handleAction may be reloading texts or
                // images on the loop thread at the same time.
                if ((activeScreen.flags & 0x80) != 0)
                    synchronized (paintLock) {
                        activeScreen.paint(GMIDlet.graphics);
                    }

                else
                    activeScreen.paint(GMIDlet.graphics);

            } else {
                // All other screens get the background and the layout box.
                drawSplash();
                drawRoundedBox();
                
                // A negative scrollY means the screen has no visible height yet: it gets the space
                // below its y, for example 128 - 20 = 108, and is rebuilt once.
                if (activeScreen.scrollY < 0) {
                    activeScreen.scrollY = H - activeScreen.y;
                    activeScreen.build();
                }

                if ((activeScreen.flags & 0x80) != 0)
                    synchronized (paintLock) {
                        activeScreen.paint(GMIDlet.graphics);
                    }

                else
                    activeScreen.paint(GMIDlet.graphics);

            }

            // Screen painting may leave a translation on the Graphics, so it is reset here.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
            -GMIDlet.graphics.getTranslateY());
        }
    }

    /**
     * A positive value releases the wait loop in checkResume.
     */
    public final void showNotify() {
        lastShowTime = System.currentTimeMillis();
    }

    /**
     * Stops sound and pauses the board. Zeroing lastShowTime makes the loop thread's next
     * checkResume block until the canvas is shown again.
     */
    public final void hideNotify() {
        lastHideTime = System.currentTimeMillis();
        lastShowTime = 0L;
        idleDeadline = Long.MAX_VALUE;
        GMIDlet.stopSound();
        if (board != null)
            board.suspend();
    }

    /**
     * Builds a scrolling text screen from the language file. The file starts with blocks of a
     * short count followed by that many strings; readUTF reads the same two-byte length that the
     * skip loop reads, so each skipped entry ends where the next one starts. pageType 0 is one
     * block; pageType 1 is two blocks shown as two pages. That is why loadTexts skips three
     * blocks.
     */
    private final void buildTextScreen(int pageType, Screen parent) {
        activeScreen.width = boxWidth;
        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/text__" + langNames[langIndex]
                            + ".txt"));
            for (int i = 0; i < pageType; i++) {
                int skipCount = in.readShort();
                for (int j = 0; j < skipCount; j++)
                    in.skipBytes(in.readShort());
            }

            int itemCount = in.readShort();
            // flags 536 is 0x200|0x10|0x8, so paint draws the background and the box for it.
            Screen page = new Screen(getWidth() - 12,
                    getHeight(), 0xffffffff, 0xffffffff);
            page.flags = 536;
            page.gap = 20;
            page.x = 6;
            page.listener = this;
            // Going back returns to the screen the text was opened from.
            page.backButton = new MenuItem(3, 14, parent);
            // Demo builds add a "DEMO" heading to the first text only.
            if (demoEnabled && pageType == 0)
                page.addText(1, "DEMO", 0);

            while (itemCount-- > 0)
                page.addText(2, in.readUTF(), 0);

            // Bit 0x20 makes the menu loop turn left and right keys into page turns through
            // textPages instead of passing them to the screen.
            if (pageType == 1) { // options have 2 pages
                page.flags |= 0x20;
                page.hasNextPage = true;
                textPages = new Vector[2];
                textPages[0] = page.menuItems;

                page.menuItems = new Vector();
                itemCount = in.readShort();
                while (itemCount-- > 0)
                    page.addText(2, in.readUTF(), 0);

                textPages[1] = page.menuItems;
                // Starts on the first page, with only the next-page marker set.
                pageIndex = 0;
                page.menuItems = textPages[0];
            }
            in.close();
            // The version line comes from the MIDlet-Version application property, after the
            // stream is closed.
            if (pageType == 0)
                page.addText(2,
                             texts[25] + ": "
                             + midlet.getAppProperty("MIDlet-Version"), 0);

            page.build();
            showScreen(page);
        } catch (Exception e) {}
        placeTextScreen();
    }

    /**
     * Uses layout 2, the nearly full-screen box. With width 128: x = 64 - 50 - 2 = 12, y = 20 - 10
     * = 10, and the visible height is fixed at 112.
     */
    private void placeTextScreen() {
        layoutMode = 2;
        activeScreen.x = centerY - (boxWidth >> 1) - 2;
        activeScreen.y = topMargin - 10;
        activeScreen.width = getWidth();
        activeScreen.scrollY = 112;
        activeScreen.build();
    }

    /**
     * Stores one record in the store "op": record 1 is replaced if the store has records,
     * otherwise added.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(bos);

            // Record layout, read back in the same order during loading: language index, sound
            // level and saved slot as one byte each, one status byte per stage, then the three
            // unlock counters. With 20 stages the record is 3 + 20 + 3 = 26 bytes; both sides must
            // change together.
            out.writeByte(langIndex);
            out.writeByte(GMIDlet.soundLevel);
            out.writeByte(savedSlot);
            out.write(levelStatus);
            out.write(unlockCounts);
            bos.close();
            out.close();
            byte[] data = bos.toByteArray();
            boolean error = false;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("op", true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // Any record store failure deletes the whole store once it is closed, so the next
                // load starts from defaults.
                error = true;
            } finally {
                try {
                    if (rs != null)
                        rs.closeRecordStore();
                    
                    if (error)
                        RecordStore.deleteRecordStore("op");
                    
                } catch (RecordStoreException e) {}
            }
        } catch (IOException e) {}
    }

    /**
     * Each case either runs its own loop or sets runState and continues, so the outer loop moves
     * from state to state until runState is -1.
     */
    public final void run() {
        nextStepTime = 0L;
        while (runState != -1) {
            switch (runState) {
                case 1:
                    // State 1 runs on the caller's thread: it shows the canvas and hands the rest
                    // to gameThread.
                    if (display.getCurrent() != this)
                        display.setCurrent(this);
                    runState = 2;
                    // runState is already 2, so the new thread goes straight to loading.
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                case 2:
                    // stays true when no saved settings exist
                    boolean initNeeded = true;
                    try {
                        try {
                            // The splash from "/br" is shown for a second; a missing or bad image
                            // is ignored.
                            DataInputStream in = new DataInputStream(
                                getClass().getResourceAsStream("/br"));
                            splashImage = GMIDlet.readImage(in, 0xffffffff);
                            in.close();
                            repaint();
                            
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                        nextStepTime = System.currentTimeMillis() + 2000L;
                        Screen.gameCanvas = this;
                        DataInputStream in = new DataInputStream(
                                getClass().getResourceAsStream("/l0"));
                        // From "/l0": a skipped short, then the key code table, then the image
                        // count stepCount, which also bounds the image loop below.
                        in.readShort();
                        in.readFully(GMIDlet.keyCodes);
                        byte stepCount = in.readByte();
                        GMIDlet.setLevelSize(stepCount, in.readByte());
                        GMIDlet.readLevelTable(in);
                        in.close();
                        in = new DataInputStream(
                                getClass().getResourceAsStream("/lang"));
                        try {
                            langNames = GMIDlet.readStrings(in);
                            langCount = langNames.length;
                            // reads until the end of the stream
                            for (;;)
                                if ("demo".equals(in.readUTF()))
                                    demoEnabled = true;

                        } catch (Exception e) {
                            // The end of the "/lang" stream ends the scan with an exception, so
                            // the rest of loading runs inside this handler.
                            in.close();

                            RecordStore rs = null;
                            try {
                                rs = RecordStore.openRecordStore("op", false);
                                // The saved language is byte 0 of record 1; reading it clears
                                // initNeeded, so the language menu is skipped.
                                langIndex = rs.getRecord(1)[0];
                                initNeeded = false;
                            } catch (Exception ex) {
                            } finally {
                                if (rs != null)
                                    try {
                                        rs.closeRecordStore();
                                    } catch (RecordStoreException ex) {
                                    }
                            }
                            logoImage = Image.createImage("/sp__"
                                    + langNames[langIndex]);
                            in = new DataInputStream(
                                    getClass().getResourceAsStream("/l"));
                            // The first two images are read before the state switches to the
                            // loading screen; later images move the progress bar.
                            GMIDlet.readImage(in, 0);
                            GMIDlet.readImage(in, 1);
                            splashImage = null;
                            screenState = -1;
                            repaint();
                            serviceRepaints();
                            // Progress after each image is 12*i/stepCount; with stepCount 24,
                            // image 12 gives 6 and the last image gives 12 of the 17 steps.
                            for (int i = 2; i < stepCount;) {
                                GMIDlet.readImage(in, i++);
                                loadProgress = 12 * i / stepCount;
                                repaint();
                            }
                            stageCount = in.readByte();
                            stagesPerWorld = in.readByte();
                            levelStatus = new byte[stageCount];
                            // The first five stages start unlocked, so stageCount must be at least
                            // 5; saved statuses overwrite these later.
                            levelStatus[0] = 1;
                            levelStatus[1] = 1;
                            levelStatus[2] = 1;
                            levelStatus[3] = 1;
                            levelStatus[4] = 1;
                            // Zeroed here; the saved record, if present, overwrites the counters
                            // below.
                            for (int i = 0; i < unlockCounts.length; i++) {
                                unlockCounts[i] = 0;
                            }
                            in.readByte();
                            in.readByte();
                            cursorTemplate = in.readByte();
                            stageTilesets = new byte[in.readShort()];
                            in.readFully(stageTilesets);
                            saveTemplate = new byte[in.readShort()];
                            in.readFully(saveTemplate);
                            effectTemplate = in.readByte();
                            // Offsets are running sums of the widths: widths 3, 5, 2 give offsets
                            // 0, 3, 8. The byte cast wraps sums above 127.
                            int tileCount = in.readShort();
                            LevelScreen.tileWidths = new byte[tileCount];
                            LevelScreen.tileOffsets = new byte[tileCount];
                            in.readFully(LevelScreen.tileWidths);
                            int offset = 0;
                            for (int i = 0; i < tileCount; offset +=
                                    LevelScreen.tileWidths[i++])
                                LevelScreen.tileOffsets[i] = (byte) offset;

                            tipTile = in.readByte();
                            hintTile = in.readByte();
                            // Each upper tile table is stored as a short length followed by its
                            // bytes.
                            int mapCount = in.readShort();
                            TileMapView.upperTileTables = new byte[mapCount][];
                            for (int i = 0; i < mapCount; i++) {
                                TileMapView.upperTileTables[i] = new byte[in.readShort()];
                                in.readFully(TileMapView.upperTileTables[i]);
                            }
                            loadProgress = 13;
                            repaint();
                            GMIDlet.readSkins(in);
                            in.close();
                            Painter.loadImages(getClass());
                            in = new DataInputStream(
                                getClass().getResourceAsStream("/spr"));
                            // Actor templates from "/spr": a count, then each template in
                            // Actor.read format; the index is set after reading.
                            short actorCount = in.readShort();
                            Actor.allocate(actorCount);
                            for (int i = 0; i < actorCount; i++) {
                                Actor actor = new Actor();
                                actor.read(in);
                                actor.index = i;
                                Actor.templates[i] = actor;
                            }
                            in.close();
                            repaint();
                            // cursorTemplate indexes the actor templates, so it must be below
                            // actorCount.
                            LevelScreen.player = new Actor(Actor.templates[cursorTemplate]);
                            LevelScreen.player.reset();
                            // Layout metrics depend on the canvas width, so they are computed only
                            // after the canvas is current.
                            panelWidth = 80;
                            boxWidth = 100;
                            boxX = getWidth() - panelWidth >> 1;
                            boxY = getWidth() - boxWidth >> 1;
                            topMargin = 20;
                            centerX = boxX + (panelWidth >> 1);
                            centerY = boxY + (boxWidth >> 1);
                            loadShapes();
                            Screen.gameCanvas = this;
                        }
                    } catch (IOException e) {
                    }
                    // If the store or record 1 is missing, the store is deleted and in stays null.
                    // The read below then fails and defaults are kept.
                    loadProgress = 14;
                    repaint();
                    DataInputStream in = null;
                    RecordStore store = null;
                    boolean open = false;
                    try {
                        store = RecordStore.openRecordStore("op", false);
                        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    } catch (Exception e) {
                        open = true;
                    } finally {
                        if (store != null)
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException ex1) {
                            }
                        if (open)
                            try {
                                RecordStore.deleteRecordStore("op");
                            } catch (RecordStoreException ex1) {
                            }

                    }
                    slotScores = new long[5];
                    slotNames = new String[5];
                    try {
                        // Read in the order saveProgress writes. levelStatus is filled for its
                        // whole length, so a record for a different stage count fails here; fields
                        // read before a failure keep their loaded values.
                        langIndex = in.readByte();
                        GMIDlet.soundLevel = in.readByte();
                        savedSlot = in.readByte();
                        in.readFully(levelStatus);
                        in.readFully(unlockCounts);
                    } catch (Exception e) {
                        for (int i = 0; i < 5; i++) {
                            slotScores[i] = 0L;
                            slotNames[i] = null;
                        }
                    } finally {
                        try {
                            if (in != null)
                                in.close();
                        } catch (IOException e) {
                        }
                    }
                    loadProgress = 15;
                    repaint();
                    // Texts are loaded after the saved language index is known, so menus use that
                    // language.
                    loadTexts();
                    loadProgress = 16;
                    repaint();
                    LevelScreen.setup(getWidth(), getHeight(), stageCount);
                    loadProgress = 17;
                    repaint();
                    // The main menu lists ok, settings, options, levels and exit, moved up 5
                    // pixels.
                    mainMenu = new Screen(getWidth() - 12, getHeight(),
                                              0xffffffff, 0xffffffff);
                    mainMenu.flags = 0;
                    settingsItem = new MenuItem(0, 3);
                    optionsItem = new MenuItem(0, 7);
                    levelsItem = new MenuItem(0, 8);
                    exitItem = new MenuItem(0, 13);
                    okItem = new MenuItem(0, 4);
                    quitItem = new MenuItem(0, 1);
                    cancelItem = new MenuItem(0, 23);
                    mainMenu.y -= 5;
                    mainMenu.addItem(okItem);
                    mainMenu.addItem(settingsItem);
                    mainMenu.addItem(optionsItem);
                    mainMenu.addItem(levelsItem);
                    mainMenu.addItem(exitItem);
                    mainMenu.build();
                    mainMenu.listener = this;
                    // levelMenu reuses settingsItem and optionsItem, and handleAction matches by
                    // item identity, so they act the same from both menus.
                    backItem = new MenuItem(0, 17);
                    playItem = new MenuItem(0, 44);
                    continueItem = new MenuItem(0, 6);
                    infoItem = new MenuItem(0, 38);
                    // Builds the level lists now, since the level loop moves their cursors after
                    // each stage.
                    buildDemoScreen();
                    confirmScreen = buildConfirmScreen();
                    levelMenu = new Screen(getWidth() - 12, getHeight(),
                                               0xffffffff, 0xffffffff);
                    levelMenu.addItem(backItem);
                    levelMenu.addItem(playItem);
                    levelMenu.addItem(settingsItem);
                    levelMenu.addItem(optionsItem);

                    levelMenu.addItem(infoItem);
                    levelMenu.build();
                    levelMenu.listener = this;
                    repaint();
                    // soundOption has two values labelled by text ids 22 and 21; speedOption has
                    // two literal labels; langOption has one value per language.
                    soundOption = new MenuItem(0, new int[] { 22, 21 }, null);
                    soundOption.iconId = 18;

                    speedOption = new MenuItem(0, -1, new String[] { "II", "IIII" });
                    speedOption.iconId = 33;

                    if (langCount > 1) {
                        int[] values = new int[langCount];
                        for (int i = 0; i < langCount; i++) {
                            values[i] = 12;
                        }
                        langOption = new MenuItem(0, values, null);
                        langOption.iconId = 11;
                    }
                    repaint();
                    // First launch with several languages shows the language menu; otherwise
                    // option 3 is set to 0 and the message screen appears.
                    if (initNeeded && langCount > 1) {
                        selectMenu = buildSelectMenu();
                        showScreen(selectMenu);
                    } else {
                        GMIDlet.setOption(3, 0);
                        messageScreen = buildMessageScreen();
                        showScreen(messageScreen);
                        layoutMode = 1;
                    }
                    // The logo is dropped because only the loading screen draws it.
                    runState = 3;
                    logoImage = null;
                    continue;
                case 3:
                    // Each pass: handle a return from hiding, fire the idle music once, take the
                    // key the UI thread left in pendingKey, repaint, then wait up to 100 ms. That
                    // gives about ten passes a second.
                    while (runState == 3) {
                        checkResume();
                        if (System.currentTimeMillis() > idleDeadline) {
                            idleDeadline = Long.MAX_VALUE;
                            if (!ignoreInput) {
                                GMIDlet.setMusic(0);
                            }
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if (key != 0 && activeScreen != null) {
                            // On paged screens keyCodes[9] or 4 turns back and keyCodes[10] or 6
                            // turns forward. With two pages at index 0, forward sets hasPrevPage
                            // and ++pageIndex = 1 = length - 1 clears hasNextPage; back then
                            // returns to 0 and clears hasPrevPage.
                            if ((activeScreen.flags & 0x20) != 0) {
                                if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9]
                                        && key != KEY_NUM4 && key != KEY_NUM6) {
                                    activeScreen.handleKey(key);
                                } else {
                                    if (key != GMIDlet.keyCodes[10]
                                            && key != KEY_NUM6) {
                                        if (activeScreen.hasPrevPage) {
                                            activeScreen.hasNextPage = true;
                                            if (--pageIndex == 0)
                                                activeScreen.hasPrevPage = false;
                                            else
                                                activeScreen.hasPrevPage = true;
                                        }
                                    } else if (activeScreen.hasNextPage) {
                                        activeScreen.hasPrevPage = true;
                                        if (++pageIndex == textPages.length - 1)
                                            activeScreen.hasNextPage = false;
                                        else
                                            activeScreen.hasNextPage = true;
                                    }
                                    activeScreen.menuItems = textPages[pageIndex];
                                    activeScreen.build();
                                }
                            } else {
                                activeScreen.handleKey(key);
                            }
                        }
                        repaint();
                        serviceRepaints();
                        
                        synchronized (sleepLock) {
                            try {
                                sleepLock.wait(100L);
                            }
                            catch (InterruptedException iex) {
                            }
                        }
                    }
                    continue;
                case 4:
                    // The board is started on this thread, then the level loop takes over.
                    board.startGame();
                    runState = 5;
                    GMIDlet.stopSound();
                    continue;
                case 5:
                    while (runState == 5) {
                        boolean resume = checkResume();
                        // The loop leaves for the level menu after a return from hiding. It also
                        // leaves when neither waiting flag is set and either keyCodes[0] is
                        // pending or the board's last tick is at least a second old.
                        if ((!waitingForKey && !waitingForTimer || resume)
                            && (resume || pendingKey == GMIDlet.keyCodes[0]
                                || board.lastTickTime != 0L
                                   && System.currentTimeMillis() - board.lastTickTime >= 1000L)) {
                            pendingKey = 0;
                            runState = 3;
                            board.suspend();
                            levelMenu.build();
                            showScreen(levelMenu);
                            // After a return from hiding the sound is left as checkResume found
                            // it.
                            if (!resume)
                                GMIDlet.stopSound();
                            break;
                        }
                        // A true result from tick takes the completion path.
                        if (board.tick()) {
                            if (board != null)
                                LevelScreen.requestReset();
                            
                            // The next level's intro shows no number when the next stage starts
                            // the second part or lies past the last stage.
                            int nextLevel = currentLevel + 1;
                            showScreen(buildLevelIntro(false,
                                nextLevel != stagesPerWorld && nextLevel
                                        != stageCount ? nextLevel : -1, false));
                            repaint();
                            serviceRepaints();
                            GMIDlet.stopSound();
                            // Only a first completion (status 1) unlocks anything. It marks the
                            // stage 2 and opens the next locked stage in the same part. With
                            // stagesPerWorld 10, finishing stage 3 while stage 4 is open and stage
                            // 5 locked unlocks stage 5.
                            if (levelStatus[currentLevel] == 1) {
                                levelStatus[currentLevel] = 2;
                                if (currentLevel < stagesPerWorld) {
                                    for (int i = currentLevel + 1; i < stagesPerWorld;)
                                        if (levelStatus[i++] == 0) {
                                            levelStatus[i - 1] = 1;
                                            break;
                                        }
                                }
                                
                                if (currentLevel >= stagesPerWorld) {
                                    for (int i = currentLevel + 1; i < stageCount;)
                                        if (levelStatus[i++] == 0) {
                                            levelStatus[i - 1] = 1;
                                            break;
                                        }
                                }
                            }
                            
                            // Progress is saved before the board is released, then currentLevel
                            // moves on.
                            saveProgress();
                            if (board != null) {
                                LevelScreen.requestReset();
                                board.flushPending();
                                board = null;
                            }
                            currentLevel++;
                            // Demo builds stop after the fourth stage of the first part and after
                            // the final stage, and show the demo text instead.
                            if (demoEnabled && (currentLevel > 2 && currentLevel < stagesPerWorld || currentLevel == stageCount))
                                showDemoMessage();
                            else {
                                if (currentLevel < stagesPerWorld - bonusStages) {
                                    // Stores the finished stage's index in counter 0, moves the
                                    // first list's cursor down a row, then starts the next stage
                                    // through the continue action. That action sets runState to 4
                                    // unless the stage is locked.
                                    unlockCounts[slotUnlocked] = (byte)(currentLevel - 1);
                                    saveProgress();
                                    unlockedList.handleKey(KEY_NUM8);
                                    runState = 3;
                                    handleAction(continueItem, levelMenu);
                                } else if(currentLevel == stagesPerWorld - bonusStages){
                                    showScreen(mainMenu);
                                    runState = 3;
                                } else if (currentLevel == stagesPerWorld) {
                                    currentLevel = 0;
                                    try {
                                        LevelScreen.loadSave(null, -1);
                                    } catch (IOException ex6) {
                                    }
                                    startGame();
                                } else if (currentLevel < stageCount) {
                                    if (currentLevel > stagesPerWorld - bonusStages && currentLevel < stagesPerWorld) {
                                        unlockCounts[slotBonus] = (byte)(currentLevel - (stagesPerWorld - bonusStages));
                                        saveProgress();
                                        lockedList.handleKey(KEY_NUM8);
                                    } else {
                                        unlockCounts[slotLocked] = (byte)(currentLevel - stagesPerWorld);
                                        saveProgress();
                                        bonusList.handleKey(KEY_NUM8);
                                    }
                                    handleAction(continueItem, levelMenu);
                                } else {
                                    try {
                                        LevelScreen.loadSave(null, -1);
                                    } catch (IOException ex6) {
                                    }
                                    currentLevel = stagesPerWorld - bonusStages;
                                    startGame();
                                }
                            }
                            break;
                        }
                    }
                    continue;
                default:
                    continue;

            }
        }
        // Reached only when runState becomes -1.
        midlet.notifyDestroyed();
    }

    /**
     * Rebuilds the three level lists with the current texts and moves the first list's cursor down
     * unlockCounts[0] rows. Language changes call it again to relabel the lists.
     */
    private void buildDemoScreen() {
        demoScreen = new Screen(getWidth() - 12, getHeight(),
                                    0xffffffff, 0xffffffff);
        bonusList = buildLevelList(0);
        lockedList = buildLevelList(1);
        unlockedList = buildLevelList(2);
        for (int i = 0; i < unlockCounts[slotUnlocked]; i++) {
            unlockedList.handleKey(KEY_NUM8);
        }
        emptyItem = new MenuItem(0, -1, "");
        demoScreen.addItem(emptyItem);
        demoScreen.backButton = new MenuItem(3, 14,
                                             mainMenu);
        demoScreen.build();
        demoScreen.listener = this;
        confirmScreen = buildConfirmScreen();
    }

    /**
     * List type 0 holds stageCount - stagesPerWorld rows, type 1 holds bonusStages rows, and type
     * 2 holds the first list of stagesPerWorld - bonusStages rows. Rows are numbered from 1 after
     * texts[28].
     */
    private Screen buildLevelList(int listType) {
        int menuWidth = 0;
        Screen menu = new Screen(getWidth() - 12, getHeight(),
                                         0xffffffff, 0xffffffff);
        menu.scrollY = 92;
        int itemCount = stageCount - stagesPerWorld;
        if (listType == 1)
            itemCount = bonusStages;

        if (listType == 2)
            itemCount = stagesPerWorld - bonusStages;

        GameCanvas.menuWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            MenuItem item = new MenuItem(
                    0, -1, texts[28] + " "
                    + Integer.toString(i + 1));
            menu.addItem(item);
            if (item.getWidth() > menuWidth)
                menuWidth = item.getWidth();
        }

        // The static width ends as the widest row, capped at 40: widths up to 32 give 32, 55 gives
        // 40, and an empty list gives 40.
        if (GameCanvas.menuWidth >= menuWidth || menuWidth >= 40) {
            GameCanvas.menuWidth = 40;
        } else {
            GameCanvas.menuWidth = menuWidth;
        }
        
        menu.backButton = new MenuItem(3, 14, mainMenu);
        menu.build();
        menu.listener = this;

        return menu;
    }

    /**
     * Runs on the UI thread. After #, later keys are appended as characters (MIDP codes for 0 to 9
     * and * equal those characters), and * or a tenth character checks the sequence.
     */
    public final void keyPressed(int key) {
        if (cheatActive) {
            cheatBuffer.append((char) key);
            if (cheatBuffer.length() == 10 || key == KEY_STAR) {
                String code;
                // "57*" deletes the "op" store, "58*" also deletes "le", and "59*" moves to the
                // next language and reloads texts and lists. A longer sequence marks every stage
                // completed, "56*" restarts the level, and another sets the board's four counters
                // to 9.
                if ((code = cheatBuffer.toString()).equals("57*"))
                    deleteSaves(0);
                else if (code.equals("58*"))
                    deleteSaves(1);
                else if (code.equals("59*")) {
                    if (langIndex++ == langNames.length) {
                        langIndex = 0;
                    }
                    loadTexts();
                    buildDemoScreen();
                } else if (code.equals("865625255*")) {
                    for (int i = 0; i < stageCount;)
                        levelStatus[i++] = 2;
                } else if (code.equals("56*")) {
                    if (board != null) {
                        runState = 3;
                        LevelScreen.restart();
                    }
                } else if (code.equals("446636673*") && board != null) {
                    board.keyCount = 9;
                    board.bombCount = 9;
                    board.potionCount = 9;
                    board.coinCount = 9;
                }
                cheatBuffer.setLength(0);
                cheatActive = false;
            } else if (cheatBuffer.length() > 10 || key == KEY_STAR) {
                cheatBuffer.setLength(0);
                cheatActive = false;
            }
        } else if (key == KEY_POUND)
            cheatActive = true;

        // During a level, every key except keyCodes[0] goes straight to the board; keyCodes[0] and
        // all menu keys wait in pendingKey for the loop thread.
        if (screenState == 1) {
            if (key != GMIDlet.keyCodes[0]) {
                board.pressKey(key);
                return;
            }
        }

        pendingKey = key;
    }

    /**
     * Releases matter only to the board, so they are ignored outside a level.
     */
    public final void keyReleased(int key) {
        if (screenState == 1) {
            board.releaseKey(key);
        }
    }

    /**
     * Shows the stage intro, whose flags 20 include bit 4 for the progress bar, and resets the
     * progress count. It then creates a fresh board and sets runState 4 so the loop thread starts
     * it next.
     */
    private void startGame() {
        if (board != null) {
            LevelScreen.requestReset();
            board = null;
        }
        showScreen(buildLevelIntro(false, currentLevel, true));
        loadProgress = 0;
        repaint();
        board = new LevelScreen(this);
        board.initSaveBuffers();
        runState = 4;
    }

    /**
     * Listener callback from every Screen built here, run on the loop thread through
     * Screen.handleKey. The checks are separate ifs, so one call can pass several of them.
     */
    public final void handleAction(MenuItem item, Screen screen) {
        ignoreInput = false;
        if (item == null)
            return;
        
        // Flags of exactly 1 mark the message screen: an item with a positive index sets option 3
        // to 3, any other item sets 0, and nothing else happens.
        if (screen.flags == 1) {
            if (item.index > 0) {
                GMIDlet.setOption(3, 3);
                return;
            } else {
                GMIDlet.setOption(3, 0);
                return;
            }
        }
        
        if (item == emptyItem) {
            showScreen(unlockedList);
        }
        
        if (screen == confirmScreen && item == cancelItem) {
            midlet.start();
            return;
        }
        
        if (item == okItem) {
            showScreen(unlockedList);
        } else if (item == continueItem || (screen == unlockedList && item != unlockedList.backButton ||
        screen == bonusList && item != bonusList.backButton ||
        screen == lockedList && item != lockedList.backButton)) {
            if (screen == unlockedList || screen == bonusList || screen == lockedList) {
                try {
                    LevelScreen.loadSave(null, -1);
                } catch (IOException ex) {
                }
                // screen.index is the chosen row, turned into a stage number: with stagesPerWorld
                // 10, row 2 of bonusList is stage 12. A stage with status 0 is not started.
                currentLevel = screen.index;
                if (screen == bonusList)
                    currentLevel += stagesPerWorld;
                
                if (screen == lockedList)
                    currentLevel += stagesPerWorld - bonusStages;
                
            }
            if (levelStatus[currentLevel] != 0) {
                 startGame();
            }
        } else if (item == backItem || item == quitItem) {
            showScreen(null);
            runState = 5;
        } else if (item == playItem) {
            startGame();
        } else if(item == levelsItem){
            buildTextScreen(0, screen);
        } else if(item == optionsItem){
            buildTextScreen(1, screen);
        }
        
        // The exit prompt is moved to the panel's left edge minus 5.
        if (item == exitItem) {
            showScreen(confirmScreen);
            activeScreen.x = boxX - 5;
            return;
        }
        
        if (item == infoItem) {
            // The info text sits in a box that returns to levelMenu. Its flags are set after build
            // to 0x1000, which gives showScreen's wider layout, and the screen is then moved left
            // by about half the box width.
            Screen levelInfo = new Screen(boxWidth, getHeight(),
                                                0xffffffff, 0xffffffff);
            levelInfo.addText(2, texts[37], 3);
            levelInfo.width = getWidth() - 12;
            levelInfo.gap = 20;
            if (closeItem == null)
                closeItem = new MenuItem(0, 23, mainMenu);
            
            levelInfo.selectedItem = closeItem;
            levelInfo.backButton = new MenuItem(3, 24, levelMenu);
            levelInfo.listener = this;
            levelInfo.build();
            levelInfo.flags = 4096;
            showScreen(levelInfo);
            activeScreen.x -= (boxWidth >> 1) - 8;
            return;
        }
        
        // Abandons the level: back to the main menu and the board is released.
        if (item == closeItem) {
            closeItem = null;
            showScreen(mainMenu);
            LevelScreen.requestReset();
            board.flushPending();
            board = null;
            return;
        }
        
        // Option values are copied into the items before display. The language row appears only
        // outside a level, and bit 0x80 makes paint lock while texts may reload.
        if (item == settingsItem) {
            Screen settings = new Screen(getWidth() - 12,
                                             getHeight(), 0xffffffff,
                                             0xffffffff);
            soundOption.value = GMIDlet.getOption(3);
            settings.addItem(soundOption);
            speedOption.value = GMIDlet.getOption(32);
            settings.addItem(speedOption);
            if (board == null && langCount > 1) {
                langOption.value = langIndex;
                settings.addItem(langOption);
                settings.flags |= 0x80;
            }
            pageLink = new MenuItem(3,
                                              14, screen);
            settings.backButton = pageLink;
            settings.scrollY = 92;
            settings.scrollY += 10;
            settings.listener = this;
            settings.build();
            settings.flags |= 0x800;
            showScreen(settings);
            return;
            
        } else if (item == soundOption) {
            GMIDlet.setOption(3, soundOption.value);
            return;
        }
        
        // Option 32 sets the move speed: 2 gives 8, 1 gives 4, anything else 2. speedReset flags
        // the change for LevelScreen.
        if (item == speedOption) {
            GMIDlet.setOption(32, speedOption.value);
            if (GMIDlet.getOption(32) == 2) {
                LevelScreen.moveSpeed = 8;
            } else if (GMIDlet.getOption(32) == 1) {
                LevelScreen.moveSpeed = 4;
            } else {
                LevelScreen.moveSpeed = 2;
            }
            LevelScreen.speedReset = true;
            return;
        }
        
        // A language change from settings or the first-launch menu reloads texts. On that menu the
        // back link is rebuilt so its next screen uses the new language.
        if (langCount > 1 && item == langOption) {
            langIndex = (byte) langOption.value;
            loadTexts();
            // On the first-launch menu the link leads to the sound question in the new language.
            if (activeScreen == selectMenu)
                selectMenu.backButton = pageLink = new MenuItem(3, 0, buildMessageScreen());
            activeScreen.reset();
            buildDemoScreen();
            return;
        }
        
        // Leaving settings or the language menu saves progress, including language and sound, and
        // clears the offset buildSelectMenu set.
        if (item == pageLink) {
            pageLink = null;
            if (langOption != null) {
                langOption.offset = 0;
            }
            saveProgress();
            return;
        }
        
        // Screens with bit 0x400 act as language lists: the chosen row becomes the language, and
        // texts and images reload under paintLock before saving.
        if ((screen.flags & 0x400) != 0 && langNames.length > 1) {
            langIndex = (byte) item.index;
            synchronized (paintLock) {
                loadTexts();
                Painter.loadImages(this.getClass());
            }
            saveProgress();
            buildDemoScreen();
            messageScreen = buildMessageScreen();
            showScreen(messageScreen);
            selectMode = false;
            selectMenu = null;
        }
    }

    /**
     * The level number is mapped to its position inside its list. With stagesPerWorld 10 and
     * bonusStages 0, level 12 becomes 2 and shows as 3. With bonusStages 2, level 9 becomes 9 - 8
     * = 1. A negative level adds no number row.
     */
    public final Screen buildLevelIntro(boolean resume, int level,
                                 boolean showNumber) {
        Screen screen = new Screen(getWidth() - 12, getHeight(),
                                       0xffffffff, 0xffffffff);
        screen.flags = 20;
        Screen.gameCanvas = this;
        screen.y = 10;
        if (level >= 0) {
            if (level >= stagesPerWorld) {
                level -= stagesPerWorld;
            }
            if (level > stagesPerWorld - bonusStages - 1) {
                level -= stagesPerWorld - bonusStages;
            }
            if (showNumber) {
                String stageNum = texts[28] + " "
                                  + Integer.toString(level + 1);

                screen.addItem(new MenuItem(1, -1,
                                                stageNum));
            } else {
                screen.addItem(new MenuItem(1, -1, " "));
            }
        }
        screen.addItem(new MenuItem(1, 31, (String) null));
        screen.hasClose = false;
        screen.listener = this;
        screen.build();
        return screen;
    }

    /**
     * Makes a screen active and places it by its flags; null instead returns control to the board.
     */
    public final void showScreen(Screen screen) {
        if (pendingScreen == screen)
            pendingScreen = null;
        
        if (screen != null) {
            activeScreen = screen;
            screenState = 2;
            activeScreen.reset();
            
            if (screen != helpDialog)
                helpDialog = null;
            else if (screen != aboutDialog)
                aboutDialog = null;

            // Main-menu music starts only when the screen is not shown right after a return from
            // hiding.
            if (screen == mainMenu && !ignoreInput)
                GMIDlet.setMusic(0);
            
            // Bit 0x40 keeps the position the caller set.
            if ((screen.flags & 0x40) != 0) {
                return;
            }
            
            int size = screen.menuItems.size();

            if ((screen.flags & 0x400) == 0) {
                // Up to six items and none of bits 0x800, 0x1000, 0x2000, 1 and 0x10000 give the
                // narrow panel at centerX; other screens get the wider box at centerY.
                if (size <= 6 && (screen.flags & 0x800) == 0
                        && (screen.flags & 0x1000) == 0
                        && (screen.flags & 0x2000) == 0
                        && (screen.flags & 1) == 0
                        && (screen.flags & 0x10000) == 0) {

                    layoutMode = 0;
                    screen.x = centerX;
                    screen.y = topMargin;
                    if (screen == messageScreen)
                        layoutMode = 1;
                    
                    screen.width = getWidth() - 2;

                } else {
                    layoutMode = 1;
                    screen.x = centerY;
                    screen.y = topMargin + 4;
                    screen.width = getWidth() - 2;
                }
                
                // Screens with bit 0x10 or 4 are centred horizontally, 64 pixels above the bottom.
                if ((screen.flags & 0x14) != 0
                        || (screen.flags & 0x8010) != 0) {
                    screen.x = getWidth() >> 1;
                    screen.y = getHeight() - 64;
                }
            }
        } else {
            // Clearing Screen.current and setting state 1 hands painting and keys to the board.
            Screen.current = null;
            screenState = 1;
            GMIDlet.stopSound();
            board.resume();
            GMIDlet.setMusic(1);
        }
    }

    /**
     * Type 0 removes only the "op" store; a positive type also removes "le". A missing store is
     * ignored.
     */
    public static final void deleteSaves(int type) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException ex) {
        }
        if (type > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Skips the three text blocks used by buildTextScreen, then reads three string tables into
     * texts, tipTexts and hintTexts; a fourth table is read and dropped. A failure retries once
     * with language 0; a failure in language 0 is not retried.
     */
    private final void loadTexts() {
        try {
            synchronized (paintLock) {
                DataInputStream in = new DataInputStream(
                        getClass().getResourceAsStream("/text__"
                                                       + langNames[langIndex] + ".txt"));
                for (int i = 0; i < 3; i++)
                    for (int skip = in.readShort(); skip-- > 0;)
                        in.skipBytes(in.readShort());

                texts = null;
                texts = GMIDlet.readStrings(in);
                tipTexts = null;
                tipTexts = GMIDlet.readStrings(in);
                hintTexts = null;
                hintTexts = GMIDlet.readStrings(in);
                GMIDlet.readStrings(in);
                in.close();
            }
        } catch (Exception e) {
            if (langIndex != 0) {
                langIndex = 0;
                loadTexts();
            }
        }
    }

    /**
     * Acts once per hide: it blocks the loop thread in 100 ms waits until showNotify runs. On a
     * menu with no board it also sets the idle deadline to one second after the show. The true
     * result makes the level loop return to the level menu.
     */
    public final boolean checkResume() {
        if (lastHideTime > 0L) {
            lastHideTime = 0L;
            if (screenState != 1) {
                ignoreInput = true;
            }
            while (lastShowTime <= 0L)
                synchronized (sleepLock) {
                    try {
                        sleepLock.wait(100L);
                    }
                    catch (InterruptedException iex) {
                    }
                }
            if (screenState == 2 && board == null) {
                idleDeadline = lastShowTime + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the canvas green. While loading, it also draws the logo centred horizontally and a
     * third of the way down, with the progress bar 28 pixels above the bottom.
     */
    public final int drawSplash() {
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int W = getWidth(), H = getHeight(),
        cx = W >> 1;
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, W, H);
        GMIDlet.graphics.setColor(0x50A62E);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        if (screenState == -1) {
            if (logoImage != null) {
                int imgX = (W - logoImage.getWidth()) / 2;
                int imgY = (H - logoImage.getHeight()) / 3;
                GMIDlet.graphics.drawImage(logoImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
                drawProgress(cx, H - 28);
            }
        }
        return 0;
    }

    /**
     * Maps progress 0 to 17 onto a 100-pixel bar: 13 gives 1300/17 = 76 pixels. Values over 17 are
     * capped, and a black frame 102 by 6 pixels surrounds the bar.
     */
    public final void drawProgress(int cx, int y) {
        int percent = loadProgress * 100 / 17;
        if (percent > 100) {
            percent = 100;
        }
        cx -= 50;
        y -= 2;
        GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());
        GMIDlet.graphics.setColor(0x000000);
        GMIDlet.graphics.fillRect(cx - 1, y - 1, 102, 6);
        GMIDlet.graphics.setColor(0xFF0000);
        GMIDlet.graphics.fillRect(cx, y, percent, 4);
    }

    private final void drawLoadingBar() {
        drawProgress(getWidth() >> 1, getHeight() - 20);
    }

    /**
     * Wraps texts[35] to the screen width into centred lines. The preselected item has index 1, so
     * accepting it sets option 3 to 3 through handleAction.
     */
    private Screen buildMessageScreen() {
        Screen message = new Screen(getWidth() - 12, getHeight(),
                                        0xffffffff, 0xffffffff);

        message.flags = 1;
        String[] lines = Screen.wrapText(texts[35], getWidth() - 12,
                                             3);
        for (int i = 0; i < lines.length; i++) {
            MenuItem text = new MenuItem(1, null,
                                             lines[i]);
            text.align = 3;
            message.addItem(text);
        }
        
        MenuItem back = new MenuItem(3, 23, mainMenu);
        back.index = 1;
        message.selectedItem = back;
        message.backButton = new MenuItem(3, 24,
                                          mainMenu);
        message.listener = this;
        message.build();
        return message;
    }

    private void loadShapes() {
        try {
            if (LevelScreen.slotStates == null) {
                DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/s"));
                // "/s" holds a count of arrays, then for each array a count and count / 2 shorts.
                // slotValues gets a matching array of empty slots, and any read error leaves what
                // was read so far.
                LevelScreen.slotStates = new short[in.readShort()][];
                LevelScreen.slotValues = new Object[LevelScreen.slotStates.length];
                for (int s = 0; s < LevelScreen.slotStates.length; s++) {
                    int vertexCount = in.readShort();
                    // The first three slots of each array stay free and count / 2 shorts follow: a
                    // stored count of 8 gives an array of 7 with slots 3 to 6 read. Loading
                    // happens only while LevelScreen.slotStates is null.
                    short[] poly = new short[vertexCount / 2 + 3];
                    for (int pt = 3; pt < poly.length; pt++) {
                        poly[pt] = in.readShort();
                    }
                    LevelScreen.slotStates[s] = poly;
                }
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Holds only the language choice, a quarter of the screen height down. Its back link leads to
     * the message screen.
     */
    public final Screen buildSelectMenu() {
        Screen select = new Screen(getWidth() - 12, getHeight(),
                                       0xffffffff, 0xffffffff);
        select.gap = 20;
        select.x = (getWidth() - 12) / 3;
        langOption.value = langIndex;
        langOption.offset = select.height >> 2;
        select.addItem(langOption);
        pageLink = new MenuItem(3, 0, buildMessageScreen());
        select.backButton = pageLink;
        select.listener = this;
        select.build();
        iconSize = 16;
        // Subtraction binds before the shift, so this is (0 - h) >> 1: an icon 12 pixels high
        // gives -6, and 13 gives -7.
        iconY = 0 - GMIDlet.icons[17].getHeight() >> 1;
        selectMode = true;
        return select;
    }

    private Screen buildConfirmScreen() {
        // The exit prompt preselects cancelItem. Bit 0x10000 gives it the wider layout in
        // showScreen, and scrollY is set after build.
        Screen prompt = new Screen(boxWidth, getHeight(), -1, -1);
        prompt.gap = 20;
        prompt.addText(2, texts[45], 3);
        
        prompt.width = getWidth();
        prompt.selectedItem = cancelItem;
        prompt.backButton = new MenuItem(3,
                                         24, mainMenu);
        prompt.flags = 65536;
        prompt.build();
        prompt.listener = this;
        prompt.scrollY = 92; 
        return prompt;
    }

    /**
     * showScreen places the screen by its constructor flags; the lines after it then apply flags
     * 536 and the same full-screen geometry as placeTextScreen.
     */
    private final void showDemoMessage() {
        Screen demoInfo = new Screen(getWidth() - 12, getHeight(),
                                         0xffffffff, 0xffffffff);
        readDemoMessage();
        demoInfo.addText(2, demoMessage);
        demoInfo.backButton = new MenuItem(3,
                                           14, demoScreen);
        demoInfo.listener = this;
        showScreen(demoInfo);
        layoutMode = 2;
        demoInfo.flags = 536;
        demoInfo.gap = 20;
        demoInfo.x = centerY - (boxWidth >> 1) - 2;
        demoInfo.y = topMargin - 10;
        demoInfo.width = getWidth();
        demoInfo.scrollY = 112;
        demoInfo.build();
    }

    /**
     * Reads the "/lang" resource again, skips the name list and one string, then scans for
     * "demoMsg__" plus the lowercased language name. The string after a match becomes demoMessage,
     * and the end of the stream ends the scan.
     */
    private final void readDemoMessage() {
        InputStream in = this.getClass().getResourceAsStream("/lang");
        try {
            DataInputStream dis = new DataInputStream(in);
            GMIDlet.readStrings(dis);
            String locale = langNames[langIndex].toLowerCase();
            String key = "demoMsg__" + locale;
            demoMessage = null;
            dis.readUTF();
            // reads until the end of the stream
            for (;;)
                if (key.equals(dis.readUTF()))
                    demoMessage = dis.readUTF();

        } catch (Exception ex) {
        } finally {
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * The local box coordinates hide the fields of the same name. Two overlapping rectangles form
     * the box minus its corners. icons[10] holds the four rounded corners: each corner is clipped
     * to a cornerSize square, and for right and lower corners the icon is shifted by twice
     * cornerSize so its far half shows. With an icon 8 pixels wide, the top-right clip starts at
     * boxX+boxW-4 while the image is drawn at boxX+boxW-8. Dark edge lines are then drawn between
     * the corners.
     */
    private void drawRoundedBox() {
        int boxW = 0, boxH = 0, boxX = 0, boxY = 0;
        switch (layoutMode) {
            case 0:
                boxW = panelWidth;
                boxX = getWidth() - boxW >> 1;
                boxY = 10;
                boxH = 100;
                break;
            case 1:
                boxW = boxWidth;
                boxX = getWidth() - boxW >> 1;
                boxY = 10;
                boxH = 100;
                break;
            case 2:
                boxX = 4;
                boxY = 7;
                boxW = getWidth() - 8;
                boxH = getHeight() - 21;
                break;
        }
        Graphics g = GMIDlet.graphics;
        Image corner = GMIDlet.icons[10];
        int cornerSize = corner.getWidth() >> 1;
        g.setColor(0x64441E);
        g.fillRect(boxX + cornerSize, boxY, boxW - (cornerSize << 1),
                   boxH);
        g.fillRect(boxX, boxY + cornerSize, boxW,
                   boxH - (cornerSize << 1));
        g.setClip(boxX, boxY, cornerSize, cornerSize);
        g.drawImage(corner, boxX, boxY, 0);
        g.setClip(boxX + boxW - cornerSize, boxY, cornerSize, cornerSize);
        g.drawImage(corner, boxX + boxW - (cornerSize << 1), boxY,
                    0);
        g.setClip(boxX, boxY + boxH - cornerSize, cornerSize, cornerSize);
        g.drawImage(corner, boxX, boxY + boxH - (cornerSize << 1),
                    0);
        g.setClip(boxX + boxW - cornerSize, boxY + boxH - cornerSize,
                  cornerSize, cornerSize);
        g.drawImage(corner, boxX + boxW - (cornerSize << 1),
                    boxY + boxH - (cornerSize << 1),
                    0);
        // The clip is reopened before the edge lines, since the corner clips would otherwise hide
        // them.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x101010);
        g.drawLine(boxX + cornerSize, boxY, boxX + boxW - cornerSize,
                   boxY);
        g.drawLine(boxX, boxY + cornerSize, boxX, boxY + boxH - cornerSize);
        g.drawLine(boxX + cornerSize, boxY + boxH - 1,
                   boxX + boxW - cornerSize - 1, boxY + boxH - 1);
        g.drawLine(boxX + boxW - 1, boxY + cornerSize, boxX + boxW - 1,
                   boxY + boxH - cornerSize - 1);
    }
}
