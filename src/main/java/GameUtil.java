/*
 * Drives the screens of MainCanvas one frame at a time. showScreen clears screenReady, then the
 * next update calls enter to build that screen and copies the state into shownState, which render
 * draws. Until that happens, key presses are ignored. In states 3 and 21, update and key presses
 * first handle level ends, the result dialog, record entry and the tutorial, then pass to the
 * GameState. initialize reads settings and records through stored and MainCanvas.loadRecord, and
 * saveSettings and storeRecord write them back under the same record ids.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Runs the screens of MainCanvas: the language choice (state 5), the logo (0), the scrolling
 * intro (7), the title (1), the main menu (2), a game (3) and the end of its result (21). It
 * creates, starts and feeds the GameState of a game, and keeps settings and records on the phone:
 * record 1 language, 2 music, 3 sound, 4 unlocked music, 6 Level.levelsCleared, 7 + mode records.
 */
public final class GameUtil {
    public static int centerX;
    public static int centerY;
    /** 0 on a first start, otherwise the chosen language's index plus 1. */
    public static int language = stored(1, 0);
    public static boolean vibrationSetting = false;
    public static boolean vibrationEnabled = false;
    /**
     * Volume passed to Manager.playTone, which takes 0..100; the burst tone in updateGame uses it.
     */
    public static int soundVolumePercent = 50;
    public static int platformId;
    /** Image resource keys; index 3 is the sheet of the pieces. */
    public static String[] imageKeys = new String[]{"logo", "bubble", "font", "pieces", "arrows", "flash", "cursor", "arrow", "deco"};
    /**
     * The tutorial of the first level: tutorialStep counts its steps, tutorialTimer the frames to
     * the next.
     */
    public static boolean tutorialRunning = false;
    public static int tutorialStep;
    /**
     * A value of -1 stops the count, since updateGame only counts down above 0 and fires at
     * exactly 0.
     */
    public static int tutorialTimer;
    /** False from showScreen until update starts to set the new screen up. */
    static boolean screenReady = true;
    /** Requests of the tutorial, by the screen each opens; steps 3 and 8 wait for a landing. */
    private static final int[] TUTORIAL = new int[]{17, 5, 30, 21, 4, 7, 1, 6, 20, 3, 34, 35};
    /** Record holders' names by mode. */
    private static String[] names = new String[]{"", "", "", ""};
    /**
     * render draws intro line i at screenHeight + i * fontHeight - scrollOffset, so the text
     * starts just below the screen and rises as this grows; enter(7) sets it back to 0.
     */
    public int scrollOffset = 0;
    private GameState game;
    private ScrollableTextList languageList;
    private String[] introLines;
    private SpriteLayer decoration;
    private ImageFont logo;
    private int ticks;
    private boolean showingRecords;
    /**
     * GameState.dropSpeed as last seen by updateGame; a change shows message 77 in mode 0, and
     * startLevel copies the new game's speed so a fresh level shows no message.
     */
    private int lastDropSpeed;
    /** The state whose screen update has set up last; render draws that one. */
    private int shownState = -1;

    /**
     * The lane end starts at the screen centre; both coordinates are integer halves of the screen
     * size.
     */
    public GameUtil() {
        MainCanvas.laneEndX = MainCanvas.screenWidth / 2;
        MainCanvas.laneEndY = MainCanvas.screenHeight / 2;
    }

    /** Loads the chosen string table, fonts, sprites, settings, records and the menus. */
    public static void initialize() {
        try {
            String[] languages = Main.readLanguage("/langs.bin");
            // The language file holds pairs, the shown name at 2i and the table name at 2i + 1, so
            // language 1 loads entry 1 and language 3 loads entry 5; with language 0 the index is
            // -1 and the catch below takes the exception.
            Main.initStrings(languages[2 * (language - 1) + 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainCanvas.mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MainCanvas.fontTop = MainCanvas.loadSprite(2);
        ScrollableTextList.imageFont = MainCanvas.fontTop;
        GameState.speechBubble = MainCanvas.loadSprite(10);
        // Missing records fall back to music setting 1, sound on, music unlocked up to setting 1
        // and no levels cleared.
        MainCanvas.musicSetting = stored(2, 1);
        MainCanvas.musicOn = MainCanvas.musicSetting > 0;
        MainCanvas.soundEnabled = stored(3, 1) == 1;
        MainCanvas.maxMusicSetting = stored(4, 1);
        Level.levelsCleared = stored(6, 0);
        // Records 7..10 hold "score name"; in record 9 (mode 2) the name part starts with a second
        // number. For "120 45 ABC" the loop reads best 120, then bestAttackSecondary 45 and the
        // name "ABC". setBest ignores mode 2, so its best is set here directly.
        for (int m = 0; m < 4; ++m) {
            String record = MainCanvas.loadRecord(7 + m);
            if (record != null) {
                int space = record.indexOf(' ');
                long best = Long.parseLong(record.substring(0, space));
                names[m] = record.substring(space + 1);
                if (m == 2) {
                    space = names[m].indexOf(' ');
                    MainCanvas.bestAttackPrimary = best;
                    MainCanvas.bestAttackSecondary = Long.parseLong(names[m].substring(0, space));
                    names[m] = names[m].substring(space + 1);
                }
                setBest(m, best);
            }
        }
        // Items 1 and 5 stay null until showStartMenu fills in the music and sound labels; the
        // indexes match the cases in choose.
        MainCanvas.startMenuItems = new String[]{MainCanvas.strings[2], null, MainCanvas.strings[3], MainCanvas.strings[4], MainCanvas.strings[7], null, MainCanvas.strings[12], MainCanvas.strings[10]};
        // The height fits eight rows of the font height plus 2 pixels, one per start menu item.
        GameState.startMenu = new ScrollableTextList(MainCanvas.screenWidth - 20, 8 * (MainCanvas.mainFont.getHeight() + 2), 2, 0, null, false, 1, 0);
        GameState.recordsMenu = new ScrollableTextList(MainCanvas.screenWidth - 20, 130, 2, 0, MainCanvas.strings[12], true, 1, 0);
        if (MainCanvas.musicOn) {
            MainCanvas.playMusic(track());
        }
    }

    public static void resume() {
        // Only a running game (state 3 with a GameState) gets the resume flag; music restarts in
        // any state while it is switched on.
        if (MainCanvas.state == 3 && Main.mc.game.game != null) {
            GameState.paused = false;
            Main.mc.game.game.resumeRequested = true;
        }
        if (MainCanvas.musicOn) {
            MainCanvas.playMusic(track());
        }
    }

    public static void pause() {
        // The pause flag is raised only during a running game, but music stops on every screen.
        if (MainCanvas.state == 3 && Main.mc.game.game != null) {
            GameState.paused = true;
            Main.mc.game.game.pauseRequested = true;
        }
        MainCanvas.stopMusic(false);
    }

    /** Runs once the loop has ended, before the MIDlet exits. */
    public static void shutdown(boolean save) {
        if (save) {
            saveSettings();
        }
        MainCanvas.stopMusic(true);
    }

    public static boolean isKnownDevice() {
        // True when the platform names itself through the microedition.platform system property.
        return System.getProperty("microedition.platform") != null;
    }

    /** The platform code of a device that does not name itself: the given default. */
    public static int loadPlatformCode(int code) {
        return code;
    }

    /** Replaces every occurrence of from in text with to. */
    public static String replace(String text, String from, String to) {
        // Copies the text between matches and appends to in place of each one. For replace("a%b%",
        // "%", "x"), the first match at 1 gives "ax" and start 2, the match at 3 gives "axbx" and
        // start 4, then indexOf returns -1 and the empty tail is appended.
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) != -1) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    public final void update() {
        // enter runs once per screen change, on the first frame after showScreen, and shownState
        // is set only after it, so render never draws a screen whose fields are not yet built.
        if (!screenReady) {
            screenReady = true;
            int state = MainCanvas.state;
            this.enter(state);
            this.shownState = state;
        }
        ++this.ticks;
        // ticks is reset by enter, so the logo stays for about 30 frames and then gives way to the
        // intro.
        if (MainCanvas.state == 0 && this.ticks > 30) {
            MainCanvas.showScreen(7);
        } else if ((MainCanvas.state == 3 || MainCanvas.state == 21) && this.game != null) {
            this.updateGame();
        }
    }

    public final void render(Graphics g) {
        g.setColor(0x000020);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // This switches on shownState rather than MainCanvas.state because fields such as logo,
        // introLines and languageList are only set by enter.
        switch (this.shownState) {
            case 5:
                this.languageList.paint(g, 10, 40);
                break;
            case 0:
                this.drawTitle(g, null);
                break;
            case 7:
                this.decoration.updateAndDraw(g);
                g.setColor(0xFFFFFF);
                g.setFont(MainCanvas.mainFont);
                for (int i = 0; i < this.introLines.length; ++i) {
                    g.drawString(this.introLines[i], MainCanvas.screenWidth / 2, MainCanvas.screenHeight + i * MainCanvas.mainFont.getHeight() - this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                // The prompt blinks: it shows when frameCounter % 8 is 3..7, five frames out of
                // eight.
                this.drawTitle(g, MainCanvas.frameCounter % 8L > 2L ? MainCanvas.strings[11] : null);
                break;
            case 2:
                MainCanvas.drawBox(g, 5, 5, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 10, 0, 0, 10, 10, true);
                if (this.showingRecords) {
                    GameState.recordsMenu.paint(g, 10, 20);
                } else {
                    GameState.startMenu.paint(g, 10, 20);
                }
                break;
            case 3:
            case 21:
                if (this.game != null) {
                    this.game.paint(g);
                    // exiting is set once a record has been stored, so the records list is drawn
                    // over the finished game.
                    if (GameState.exiting) {
                        MainCanvas.drawBox(g, 5, 15, MainCanvas.screenWidth - 10, 150, 0, 0, 10, 10, true);
                        GameState.recordsMenu.paint(g, 10, 20);
                    }
                }
        }
    }

    public final void handleKeyPress(int key) {
        MainCanvas.lastKey = key;
        boolean select = key == 19 || key == 21 || key == 53;
        // lastKey is recorded even for keys that arrive while a screen is still being set up.
        if (!screenReady) {
            return;
        }
        switch (MainCanvas.state) {
            case 5:
                if (select) {
                    // The language is stored as list index plus 1, so 0 keeps meaning that none
                    // was chosen; initialize then reloads strings and menus in that language.
                    language = this.languageList.selectedItem + 1;
                    MainCanvas.saveRecord(String.valueOf(language), 1);
                    initialize();
                    MainCanvas.showScreen(0);
                } else {
                    this.languageList.handleKey(key);
                }
                break;
            case 0:
            case 7:
            case 1:
                // Any key moves on: the logo and the intro go to the title, and the title goes to
                // the main menu.
                MainCanvas.showScreen(MainCanvas.state == 1 ? 2 : 1);
                break;
            case 2:
                if (this.showingRecords) {
                    // Select closes the records view; the key is still passed to the list.
                    this.showingRecords = !select;
                    GameState.recordsMenu.handleKey(key);
                } else if (select) {
                    this.choose(GameState.startMenu.selectedItem);
                } else {
                    GameState.startMenu.handleKey(key);
                }
                break;
            case 3:
            case 21:
                if (this.game != null) {
                    this.gameKey(key, select);
                }
        }
    }

    public final void handleKeyRelease(int key) {
        if (MainCanvas.state == 3 || MainCanvas.state == 21) {
            GameState.keyReleased(key);
        }
    }

    /** Sets up the screen that showScreen asked for. */
    private void enter(int state) {
        // Clearing ticks here restarts the logo's 30-frame wait on every screen change.
        this.ticks = 0;
        switch (state) {
            case 5:
                String[] languages = null;
                try {
                    languages = Main.readLanguage("/langs.bin");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the even entries, the shown names, go into the list, so the selected index
                // lines up with pair number i.
                String[] shown = new String[languages.length / 2];
                for (int i = 0; i < shown.length; ++i) {
                    shown[i] = languages[2 * i];
                }
                this.languageList = new ScrollableTextList(MainCanvas.screenWidth - 20, 120, 2, 0, null, false, 1, 0);
                this.languageList.showNumberedList(shown, 1);
                break;
            case 0:
                this.logo = MainCanvas.loadSprite(14);
                break;
            case 7:
                this.scrollOffset = 0;
                this.introLines = ScrollableTextList.wrapText(MainCanvas.strings[13], MainCanvas.screenWidth - 10, 1, MainCanvas.mainFont, null);
                this.decoration = new SpriteLayer();
                this.decoration.areaWidth = MainCanvas.screenWidth;
                this.decoration.areaHeight = MainCanvas.screenHeight;
                ImageFont sprite = MainCanvas.loadSprite(13);
                // Six decoration sprites are spread with x = 29i + 5 and y = 37i wrapped to the
                // screen height; for example, i = 3 gives (92, 111) on a screen taller than 111.
                for (int i = 0; i < 6; ++i) {
                    this.decoration.addSprite(sprite, i * 29 + 5, i * 37 % MainCanvas.screenHeight, i % 2);
                }
                break;
            case 2:
                // Returning to the menu clears the mode, the dialogs and the game, so update and
                // render stop taking their game branches until startLevel builds a new GameState.
                MainCanvas.mode = -1;
                MainCanvas.currentDialog = -1;
                GameState.menuOpen = false;
                GameState.exiting = false;
                tutorialRunning = false;
                this.game = null;
                this.showingRecords = false;
                saveSettings();
                this.showStartMenu(0);
                break;
            case 3:
                this.startLevel();
        }
    }

    /** Shows the main menu with the current music and sound labels, selecting the given item. */
    private void showStartMenu(int item) {
        // strings 8 and 9 are the on and off words appended to the music and sound labels.
        MainCanvas.startMenuItems[1] = MainCanvas.strings[5] + " " + MainCanvas.strings[MainCanvas.musicOn ? 8 : 9];
        MainCanvas.startMenuItems[5] = MainCanvas.strings[6] + " " + MainCanvas.strings[MainCanvas.soundEnabled ? 8 : 9];
        GameState.startMenu.showNumberedList(MainCanvas.startMenuItems, 1);
        GameState.startMenu.scrollTo(item);
    }

    /** Acts on a main menu item: the four modes, music, sound, records and exit. */
    private void choose(int item) {
        switch (item) {
            case 1:
                if (MainCanvas.musicOn) {
                    MainCanvas.musicSetting = 0;
                    MainCanvas.musicOn = false;
                    MainCanvas.stopMusic(true);
                } else {
                    // Switching music on sets setting 1 and plays track 0, which is the track that
                    // track() returns for setting 1.
                    MainCanvas.musicSetting = 1;
                    MainCanvas.musicOn = true;
                    MainCanvas.playMusic(0);
                }
                saveSettings();
                this.showStartMenu(1);
                break;
            case 5:
                MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                saveSettings();
                this.showStartMenu(5);
                break;
            case 6:
                this.showRecords();
                break;
            case 7:
                MainCanvas.stopRequested = true;
                break;
            default:
                // Item 0 is mode 0, and items 2, 3 and 4 are modes 1, 2 and 3. Mode 1 starts at a
                // level chosen by Level.pickLevel, the others at level 1, and both scores start
                // from zero.
                MainCanvas.mode = item == 0 ? 0 : item - 1;
                MainCanvas.level = MainCanvas.mode == 1 ? Level.pickLevel() : 1;
                Board.pieceTotal = 0;
                Level.attackScore = 0L;
                MainCanvas.showScreen(3);
        }
    }

    /** Builds the GameState of a level of MainCanvas.mode and MainCanvas.level and starts it. */
    private void startLevel() {
        // The end-of-game and clear flags are reset before the new GameState exists, so updateGame
        // cannot act on flags left over from the previous level.
        MainCanvas.gameOver = false;
        MainCanvas.clearing = false;
        MainCanvas.levelEnding = false;
        MainCanvas.playing = false;
        MainCanvas.currentDialog = -1;
        GameState.paused = false;
        GameState.exiting = false;
        GameState.turning = false;
        GameState.screenState = -1;
        this.game = new GameState(0);
        this.game.resetGame();
        GameState.mainMenu.showList(GameState.menuLabels, 1);
        this.game.nameEntry = new NameEntry(5, MainCanvas.loadSprite(2), MainCanvas.loadSprite(11), MainCanvas.loadSprite(12));
        this.game.startRequested = true;
        // Message 61 opens every level; updateGame overwrites it with 93 after a puzzle level is
        // solved.
        GameState.messageIndex = 61;
        GameState.messageCountdown = 0;
        GameState.infoMenu.setItems(new String[]{MainCanvas.strings[36 + MainCanvas.mode]});
        GameState.infoTimer = 0;
        // The tutorial runs only on level 1 of mode 0, and its first request comes after 60
        // frames.
        tutorialRunning = MainCanvas.mode == 0 && MainCanvas.level == 1;
        tutorialStep = 0;
        tutorialTimer = 60;
        this.lastDropSpeed = GameState.dropSpeed;
    }

    /** One frame of a game: level ends, the result, the tutorial, then GameState.update. */
    private void updateGame() {
        // pendingState 36 marks the tutorial as shown, and any other nonzero value marks it as
        // skipped; resetting it to 0 means this happens once per request.
        if (MainCanvas.pendingState != 0) {
            if (MainCanvas.pendingState == 36) {
                this.game.tutorialShown = true;
            } else {
                this.game.tutorialSkipped = true;
            }
            MainCanvas.pendingState = 0;
        }
        // clearing with levelEnding already false means Board.updatePieces has finished the clear.
        // Music unlocks up to level / 3 + 1, capped at 4; finishing level 7, for example, allows
        // setting 3. After level 14 the level stays at 14 and the game ends.
        if (MainCanvas.clearing && !MainCanvas.levelEnding) {
            MainCanvas.clearing = false;
            MainCanvas.maxMusicSetting = Math.max(MainCanvas.maxMusicSetting, Math.min(4, MainCanvas.level / 3 + 1));
            if (++MainCanvas.level <= 14) {
                this.startLevel();
                return;
            }
            MainCanvas.level = 14;
            MainCanvas.gameOver = true;
        }
        // In mode 1, a board with no piece kinds left counts as solved. A new level is picked, and
        // its message is set after startLevel because startLevel sets message 61.
        if (MainCanvas.mode == 1 && GameState.pieceKinds.isEmpty() && !MainCanvas.gameOver) {
            ++Level.levelsCleared;
            MainCanvas.level = Level.pickLevel();
            this.startLevel();
            GameState.messageIndex = 93;
            return;
        }
        if (MainCanvas.isOver()) {
            // currentDialog is -1 only until showResult sets 23, so the result is built once.
            if (MainCanvas.currentDialog == -1) {
                this.showResult();
            }
            return;
        }
        if (tutorialRunning && tutorialStep < TUTORIAL.length) {
            if (tutorialTimer > 0) {
                --tutorialTimer;
            } else if (tutorialTimer == 0 && !GameState.menuOpen && this.game.running) {
                this.request(TUTORIAL[tutorialStep]);
                ++tutorialStep;
                tutorialTimer = tutorialStep == 3 || tutorialStep == 8 ? -1 : 40;
            }
        }
        if (GameState.dropSpeed != this.lastDropSpeed) {
            this.lastDropSpeed = GameState.dropSpeed;
            if (MainCanvas.mode == 0) {
                GameState.messageIndex = 77;
                GameState.messageCountdown = 0;
            }
        }
        this.game.update();
        // Plays note 76 for 120 ms when messageTicks reads 0 after the update; Board.burst sets it
        // to 0 when points are scored.
        if (GameState.messageTicks == 0 && MainCanvas.soundEnabled) {
            try {
                Manager.playTone(76, 120, soundVolumePercent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Sets the request flag of GameState that opens the given screen. */
    private void request(int screen) {
        // Numbers not listed here, such as 35 in TUTORIAL, fall to the default and set
        // restartRequested.
        switch (screen) {
            case 17:
                this.game.helpRequested = true;
                break;
            case 5:
                this.game.quitRequested = true;
                break;
            case 30:
                this.game.hintRequested = true;
                break;
            case 21:
                this.game.aboutRequested = true;
                break;
            case 4:
                this.game.retryRequested = true;
                break;
            case 7:
                this.game.soundRequested = true;
                break;
            case 1:
                this.game.levelRequested = true;
                break;
            case 6:
                this.game.settingsRequested = true;
                break;
            case 20:
                this.game.scoreRequested = true;
                break;
            case 3:
                this.game.saveRequested = true;
                break;
            case 34:
                this.game.undoRequested = true;
                break;
            default:
                this.game.restartRequested = true;
        }
    }

    /** Opens the result dialog of a finished game on screen 23. */
    private void showResult() {
        // Mode 2 reports the attack score with the piece total as its second value; the other
        // modes report the piece total and the level reached. Mode 1 also stores levelsCleared in
        // record 6.
        Level.resultPrimary = MainCanvas.mode == 2 ? Level.attackScore : Board.pieceTotal;
        Level.resultSecondary = MainCanvas.mode == 2 ? Board.pieceTotal : MainCanvas.level;
        if (MainCanvas.mode == 1) {
            MainCanvas.saveRecord(String.valueOf(Level.levelsCleared), 6);
        }
        MainCanvas.playing = false;
        MainCanvas.currentDialog = 23;
        // The whole result is one list item whose lines are split by newlines: title, score, best,
        // level and prompt.
        GameState.mainMenu.showList(new String[]{MainCanvas.strings[14] + "\n" + MainCanvas.strings[23] + " " + Level.resultPrimary + "\n" + MainCanvas.strings[32] + " " + best(MainCanvas.mode) + "\n" + MainCanvas.strings[33] + " " + MainCanvas.level + "\n" + MainCanvas.strings[11]}, 1);
        GameState.menuOpen = true;
        GameState.screenState = 23;
    }

    /** Keys of a game: the name entry of a new record and the records after it go here. */
    private void gameKey(int key, boolean select) {
        // While the records are shown, select returns to the main menu. Screen 18 moves to name
        // entry (19) on select, and screen 19 feeds keys to NameEntry until it reports done.
        if (GameState.exiting) {
            if (select) {
                MainCanvas.showScreen(2);
            } else {
                this.game.keyPressed(key);
            }
        } else if (GameState.menuOpen && GameState.screenState == 18) {
            if (select) {
                GameState.screenState = 19;
            }
        } else if (GameState.menuOpen && GameState.screenState == 19) {
            this.game.nameEntry.handleKey(key);
            if (this.game.nameEntry.done) {
                this.storeRecord(this.game.nameEntry.getText());
            }
        } else {
            this.game.keyPressed(key);
            // Outside the scripted phase GameState leaves these mode-0 panels open on key 5.
            if ((key == 21 || key == 53) && GameState.menuOpen && !MainCanvas.playing) {
                switch (GameState.screenState) {
                    case 1:
                    case 4:
                    case 6:
                    case 8:
                    case 16:
                    case 20:
                    case 21:
                    case 30:
                        GameState.menuOpen = false;
                }
            }
        }
    }

    /** Keeps the result of MainCanvas.mode as its record under the entered name. */
    private void storeRecord(String name) {
        int mode = MainCanvas.mode;
        names[mode] = name;
        // Mode 2 writes "primary secondary name" into record 9, the layout initialize parses back.
        // The other modes write "total name" into record 7 + mode. setBest is skipped for mode 2
        // because it ignores that mode.
        if (mode == 2) {
            MainCanvas.bestAttackPrimary = Level.resultPrimary;
            MainCanvas.bestAttackSecondary = Level.resultSecondary;
            MainCanvas.saveRecord(MainCanvas.bestAttackPrimary + " " + MainCanvas.bestAttackSecondary + " " + name, 9);
        } else {
            setBest(mode, Board.pieceTotal);
            MainCanvas.saveRecord(Board.pieceTotal + " " + name, 7 + mode);
        }
        MainCanvas.currentDialog = -1;
        GameState.exiting = true;
        this.showRecords();
    }

    /** Fills GameState.recordsMenu with the best result and name of every mode. */
    private void showRecords() {
        String[] lines = new String[4];
        // Labels 2, 3, 4 and 7 are the mode names, the same strings as start menu items 0, 2, 3
        // and 4.
        int[] labels = new int[]{2, 3, 4, 7};
        for (int m = 0; m < 4; ++m) {
            lines[m] = MainCanvas.strings[labels[m]] + ": " + best(m) + " " + names[m];
        }
        GameState.recordsMenu.showList(lines, 4);
        this.showingRecords = true;
    }

    private void drawTitle(Graphics g, String prompt) {
        // The logo is centred horizontally at y 40, the game title below it at 90, and the
        // optional prompt at 150.
        this.logo.setPosition((MainCanvas.screenWidth - this.logo.width) / 2, 40);
        this.logo.paint(g);
        g.setColor(0xFFFFFF);
        g.setFont(MainCanvas.mainFont);
        g.drawString(MainCanvas.strings[0], MainCanvas.screenWidth / 2, 90, Graphics.HCENTER | Graphics.TOP);
        if (prompt != null) {
            g.drawString(prompt, MainCanvas.screenWidth / 2, 150, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The stored best result of a mode. */
    static long best(int mode) {
        switch (mode) {
            case 0:
                return MainCanvas.bestCampaign;
            case 1:
                return MainCanvas.bestPuzzle;
            case 2:
                // Mode 2 is ranked by its primary value; bestAttackSecondary is only shown with it
                // and stored alongside it.
                return MainCanvas.bestAttackPrimary;
            default:
                return MainCanvas.bestEndless;
        }
    }

    /**
     * Mode 2 has no branch; initialize and storeRecord set bestAttackPrimary themselves.
     */
    private static void setBest(int mode, long value) {
        if (mode == 0) {
            MainCanvas.bestCampaign = value;
        } else if (mode == 1) {
            MainCanvas.bestPuzzle = value;
        } else if (mode == 3) {
            MainCanvas.bestEndless = value;
        }
    }

    /** The music track GameState plays for the music setting (1, 2, 3, 4 play 0, 1, 3, 4). */
    private static int track() {
        return MainCanvas.musicSetting == 1 ? 0 : MainCanvas.musicSetting == 2 ? 1 : MainCanvas.musicSetting;
    }

    private static void saveSettings() {
        // Records 2, 3 and 4 are the ones initialize reads back through stored, with sound written
        // as "1" or "0".
        MainCanvas.saveRecord(String.valueOf(MainCanvas.musicSetting), 2);
        MainCanvas.saveRecord(MainCanvas.soundEnabled ? "1" : "0", 3);
        MainCanvas.saveRecord(String.valueOf(MainCanvas.maxMusicSetting), 4);
    }

    /** The number stored as record id, or the fallback when there is none. */
    private static int stored(int id, int fallback) {
        String value = MainCanvas.loadRecord(id);
        // A missing record yields the fallback; a stored value is parsed as a decimal int.
        return value == null ? fallback : Integer.parseInt(value);
    }
}
