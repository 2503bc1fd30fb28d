/*
 * Runs a game's whole life cycle as one static state machine driven by update, handleKey and
 * paint. Each tick first applies any queued state in switchScreen and then any queued menu form in
 * applyPendingScreen, so every transition takes effect at the start of the next tick. The value of
 * screen then picks the staged loading sequence, the menu forms, the timed splash screens,
 * gameplay through GameState and Renderer, the tutorial, the options list, the route through
 * menuHost, or the attract animation. Settings go to record "s" and progress to record "g". While
 * the overlay dialog is open it takes all keys and freezes timers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWall extends App
{

	/**
	 * State to enter at the next tick; -1 means nothing is queued. It starts at 0, so the first
	 * update enters the loading screen.
	 */
	private static int pendingState;
	
	/**
	 * Top-level mode that update, handleKey and paint switch on; it is written only by
	 * switchScreen.
	 */
	public static int screen;
	
	/**
	 * Chooses the staged sequence updateIntro runs on screen 0: 0 starts up, 2 prepares a level, 4
	 * prepares the attract animation, 5 saves.
	 */
	private static int phase;
	
	/**
	 * When true, the next saveProgress writes only the progress record and clears this flag
	 * instead of also calling saveGame.
	 */
	private static boolean skipNextSave = false;
	
	/**
	 * Menu forms indexed by form id, 36 slots allocated in buildGameScreens; a null slot is a form
	 * that was not built.
	 */
	private static Form[] screens;
	
	/**
	 * Per form id, the form that the back action (dialog action 5) returns to through queueScreen.
	 */
	private static int[] screenFlags;
	
	/**
	 * Form to show once screen is 1; applyPendingScreen consumes it and sets it back to -1.
	 */
	private static int pendingScreen;
	
	public static int currentScreen;
	
	/**
	 * Overlay form for hints and notices; while dialogOpen is true it receives every key and is
	 * the only thing updated.
	 */
	private static Form dialog;
	
	private static boolean dialogOpen = false;
	
	/**
	 * Top-left corner of the overlay, computed by layoutDialog.
	 */
	private static int dialogX = 0;
	
	private static int dialogY = 0;
	
	/**
	 * One Label per iconIds entry, built in loadLabels and used as the icons of menu items.
	 */
	private static Label[] textLabels;
	
	/**
	 * Resource ids passed to Label.load; each label is built from its own id twice followed by the
	 * id at index 5.
	 */
	private static final int[] iconIds = 
	{
		65582, 131117, 131107, 65586, 131096, 131098, 131081, 65568, 
		131087, 131132, 131093, 131085, 131091, 131073, 131104, 131106, 
		65570, 131130, 65566, 131095, 327686, 327686, 327684, 327692, 
		327682, 327688, 327690, 65586
	};
	
	/**
	 * Array of imageCount slots; loadImages fills index 0 with the splash image, which
	 * updateTimedScreen drops once the splash ends.
	 */
	private static Image[] images;
	
	private static final int imageCount = 2;
	
	/**
	 * During play, a bitmask of held keys: 1 for the 4 action, 2 for 6, 4 for 2, 8 for 8, 16 for
	 * 5. On the timed screens and in the attract animation any nonzero value means a key was
	 * pressed and ends the screen.
	 */
	private static int inputFlags;
	
	/**
	 * Controller created in buildMenus; its handleEvent answers decide whether flows detour
	 * through screen 8, and its update result ends that detour.
	 */
	private static GameController menuHost;
	
	/**
	 * Set when startup detours through screen 8 so that, when that detour ends, buildMenus runs
	 * again with the controller's new result.
	 */
	private static boolean pendingContinue;
	
	/**
	 * Milliseconds spent on timed screens 2, 10 and 11; switchScreen zeroes it on entry.
	 */
	private static int introTimer;
	
	/**
	 * Shared slots: [0] menu music (1 means start it when a form needs it, 2 means it is playing),
	 * [1] progress 0 to 100 for loading and transitions, [2] 1 when saved settings exist, [3] 1
	 * when settings changed since the last saveGame, [4] and [5] the transition target, [6] and
	 * [7] where to go after screen 8.
	 */
	private static int[] stepState = new int[8];
	
	/**
	 * True when the controller reports 4; it hides the reset and continue prompts and makes
	 * saveGame leave Device disabled.
	 */
	private static boolean compactLayout = false;
	
	/**
	 * -1 before any game; action 201 sets 2, the mode that scores, uses continues and tracks the
	 * high score.
	 */
	public static int gameMode = -1;
	
	public static int lastMode = 0;
	
	/**
	 * True until the hint question (form 19) has been answered; saved with progress and set again
	 * by resetGame.
	 */
	private static boolean firstTime = true;
	
	/**
	 * Whether showHint may open hints; saved with settings.
	 */
	private static boolean hintsOn = false;
	
	/**
	 * False until phase 2 has built the level pictures; switchScreen sends state 3 through the
	 * loader while it is false.
	 */
	private static boolean levelSelected;
	
	/**
	 * Level index; reaching 61 ends the run, so valid play levels run from 0 to 60.
	 */
	public static int currentLevel;
	
	private static int continuesLeft;
	
	/**
	 * Read by getColumnCount; -1 means none chosen.
	 */
	public static int difficulty = -1;
	
	public static int multiplier = 1;
	
	/**
	 * Milliseconds before play resumes after a pause or hint; gameplay ticks only when it is at or
	 * below zero, and the 5 key zeroes it.
	 */
	private static int countdown = 0;
	
	/**
	 * Index into entryTextIds shown on form 11; it wraps at both ends and stops only on entries
	 * that have a string and are marked met in GameState.entriesMet.
	 */
	private static int selectedIndex;
	
	/**
	 * String ids for the selector entries, 22 in all; negative values are passed to
	 * Device.getString as they are.
	 */
	private static final int[] entryTextIds = 
	{
		8, 10, -1, 
		41, 5, 12, 7, 
		16, 20, 18, 26, 
		22, 14, -2, 24, 
		32, 34, 36, 38, 
		43, 28, 30
	};
	
	/**
	 * Animated title drawn at the top of the main menu and updated only while form 2 is showing.
	 */
	private static Label titleLabel;
	
	private static Image soundPromptImage;
	
	/**
	 * Arrows drawn beside the selector on form 11; rightLabel's width also sets the side margins
	 * used in paint and refreshSelector.
	 */
	private static Label leftLabel;
	
	private static Label rightLabel;
	
	/**
	 * Icons for the more-games list, loaded on first use and kept afterwards.
	 */
	private static Image[] moreGamesIcons;
	
	/**
	 * True when returning to a paused game (action 108); switchScreen then restarts the countdown
	 * and the game music instead of setting up the level again.
	 */
	private static boolean resuming;
	
	/**
	 * Number of hint slots; it must match the lengths of hintTextIds and hintShown and the count
	 * of bytes saveGame writes and loadGame reads.
	 */
	private static int slotCount = 34;
	
	/**
	 * String id shown for each hint slot, 34 entries so that every slot below slotCount has one.
	 */
	private static final int[] hintTextIds = 
	{
		2, 3, -2, 
		5, 7, 26, 16, 12, 
		8, 10, 20, 22, -2, 
		-2, 41, -2, -2, 
		18, 14, -2, 24, 
		32, 34, 36, 38, 
		-2, 43, 28, 30, 
		-2, -2, -2, -2, 
		-2, 
	};
	
	/**
	 * Per slot, whether the hint has already been shown; cleared when the hint toggle changes or
	 * the game is reset.
	 */
	private static boolean[] hintShown = new boolean[slotCount];
	
	/**
	 * Total milliseconds ticked outside the dialog; it drives the pulsing high-score number.
	 */
	private static int animTime;
	
	/**
	 * Milliseconds spent in gameplay, saved with progress and shown as hours, minutes and seconds
	 * on the stats form.
	 */
	private static int playTime;
	
	public static int lastIndex = 0;
	
	public static int highScore;
	
	/**
	 * Result of the last checkHighScore; it picks the results title and makes the score pulse.
	 */
	private static boolean highScoreAchieved = false;
	
	public static int lives = 5;
	
	/**
	 * Score carried between levels: switchScreen copies GameState.score into it when a level
	 * starts, and action 214 copies it back to continue.
	 */
	public static int bonus;
	
	/**
	 * Only gates the first options item in buildOptions.
	 */
	public static int maxContinues = 5;
	
	/**
	 * Once set, saveProgress writes nothing, high scores are not recorded, and the 0 key acts as a
	 * pause.
	 */
	public static boolean cheatEntered = false;
	
	/**
	 * Low four bits of each pressed key code shifted in from the right, so the int holds the last
	 * eight presses for checkCheat.
	 */
	private static int keySequence;
	
	/**
	 * 16.16 fixed-point offsets and velocities of the pieces thrown outward in attract stage 2;
	 * arrays of 54 made in initAttract.
	 */
	private static int[] particleX;
	
	private static int[] particleY;
	
	private static int[] particleVx;
	
	private static int[] particleVy;
	
	/**
	 * RGB colour per horizontal band of the attract background, parallel to bandHeights.
	 */
	private static final int[] bandColors = 
	{
		31904, 39110, 572917, 9233663, 572917, 39110
	};
	
	/**
	 * Band heights as percentages of the screen height; they add up to 100.
	 */
	private static final int[] bandHeights = 
	{
		16, 34, 13, 1, 24, 12
	};
	
	/**
	 * Pixel y of each band's top edge, computed in initAttract.
	 */
	private static int[] bandTops;
	
	/**
	 * Brightness, 0 to 64, that bandColor adds to the band colours.
	 */
	private static int tint;
	
	/**
	 * Milliseconds since the attract animation began; every stage boundary and drawing effect is
	 * keyed to it.
	 */
	private static int travel;
	
	/**
	 * Attract stage: 0 pieces fly in, 1 counts down from 3, 2 pieces burst outward, 3 only the
	 * background remains.
	 */
	private static int stage;
	
	private static Label flyer;
	
	/**
	 * Five moving triangles in the attract scene: 16.16 centres, two size values, a heading for
	 * GameState.sin, and a respawn timer.
	 */
	private static int[] cloudX = new int[5];
	
	private static int[] cloudY = new int[5];
	
	private static int[] cloudW = new int[5];
	
	private static int[] cloudH = new int[5];
	
	private static int[] cloudAngle = new int[5];
	
	private static int[] cloudTimer = new int[5];
	
	/**
	 * Per-item flags read by refreshToggles; a true flag gives state 0 and a false flag state 1.
	 */
	private static boolean[] toggleStates = null;
	
    /**
     * Set when the app is hidden; the next update pauses gameplay and clears it.
     */
    private static boolean pausePending;
    /**
     * Wall-clock times used in update to measure elapsed time and to skip ticks closer than 25 ms
     * apart.
     */
    public static long nowMs;
    public static long lastTickMs;
    
    /**
     * While true, a pending pause is held back and the loading screen uses its second palette.
     */
    private static boolean altBackground;
    	

    /**
     * Gives the framework a fresh blank Form.
     */
    public final Form createScreen()
    {
        return new Form();
    }

    /**
     * Must run before the first showDialog; startup calls it at loading step 40.
     */
    private static void initOverlay()
    {
        dialog = new Form();
        dialog.setup(2, 1, 1);
        dialog.firstLine = 0;
    }

    /**
     * Opening the dialog clears the device commands and shows only command 1, the command
     * handleKey accepts to close it.
     */
    private static void showDialog(String msg)
    {
        dialogOpen = true;
        Device.reset();
        dialog.addText(0, 1, msg, (Image[])null, -1);
        layoutDialog();
        dialog.show();
        Device.showCommand(1, 0);
    }

    /**
     * Centres a panel five sixths of the width and three fifths of the height; on 240x320 that is
     * 200x192 placed at (20, 64), since subtraction binds before the shift.
     */
    private static final void layoutDialog()
    {
        int dw = Device.getWidth();
        int dh = Device.getHeight();
        int panelW = dw * 5 / 6;
        int panelH = dh * 3 / 5;
        dialogX = dw - panelW >> 1;
        dialogY = dh - panelH >> 1;
        dialog.layout(panelW, panelH);
    }

    /**
     * Shows each slot's hint at most once until the flags are cleared, and only when hints are on
     * and no dialog is open already.
     */
    public static void showHint(int slot)
    {
        if(!hintShown[slot] && !dialogOpen && hintsOn)
        {
            GameState.reset();
            showDialog(Device.getString(hintTextIds[slot]));
            hintShown[slot] = true;
        }
    }

    /**
     * Routes a key to the dialog first, otherwise by screen. Type 0 is a press, 1 a release and 3
     * a command, where k is the command id.
     */
    public final void handleKey(int k, int type)
    {
        if(dialogOpen)
        {
            // Command 1 or the 5 key closes the dialog; the commands for the screen underneath are
            // restored and a 3000 ms countdown starts before play resumes.
            if(type == 3 && k == 1 || type == 0 && Device.getAction(k) == Canvas.KEY_NUM5)
            {
                dialogOpen = false;
                Device.reset();
                if(screen == 3)
                {
                    Device.showCommand(9, 0);
                    if(GameState.audioOn && gameMode != 2)
                        Device.showCommand(14, 0);
                } else
                if(screen == 1)
                    screens[currentScreen].show();
                setTimer(3000);
                restartTimer();
            } else
            {
                dialog.handleKey(k, type);
            }
        } else
        {
            switch(screen)
            {
            case 0: // '\0'
            default:
                break;

            case 1: // '\001'
                // The first key on a menu form marks menu music as needed, so applyPendingScreen
                // or updateScreen can start it.
                if(stepState[0] == 0)
                    stepState[0] = 1;
                screens[currentScreen].handleKey(k, type);
                // On the selector form, 4 and 6 step through the entries. The do-while moves at
                // least once and keeps moving past entries with no string or not yet met, wrapping
                // between 0 and 21; from 0, pressing 4 gives -1, which becomes 21.
                if(currentScreen == 11 && type == 0)
                {
                    int action = Device.getAction(k);
                    String label = null;
                    do
                    {
                        switch(action)
                        {
                        case Canvas.KEY_NUM4:
                            selectedIndex--;
                            break;

                        case Canvas.KEY_NUM6:
                            selectedIndex++;
                            break;
                        }
                        if(selectedIndex < 0)
                            selectedIndex = entryTextIds.length - 1;
                        if(selectedIndex > entryTextIds.length - 1)
                            selectedIndex = 0;
                        label = Device.getString(entryTextIds[selectedIndex]);
                    } while(label == null || !GameState.entriesMet[selectedIndex]);
                    if(action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
                        refreshSelector();
                }
                // On the language list, the left soft key shows the second string of the language
                // under the cursor.
                if(currentScreen == 0)
                {
                    int cursor = screens[currentScreen].cursor;
                    Device.setSoftKey(0, Device.getLanguages()[cursor][1]);
                }
                break;

            case 2: // '\002'
            case 10: // '\n'
            case 11: // '\013'
                // Any press ends a timed screen by making inputFlags nonzero.
                if(type == 0)
                    inputFlags = 16;
                updateTimedScreen(screen);
                break;

            case 3: // '\003'
                if(type == 0)
                {
                    int action = Device.getAction(k);
                    switch(action)
                    {
                    default:
                        break;

                    case Canvas.KEY_NUM4:
                        inputFlags |= 1;
                        break;

                    case Canvas.KEY_NUM6:
                        inputFlags |= 2;
                        break;

                    case Canvas.KEY_NUM2:
                        inputFlags |= 4;
                        break;

                    case Canvas.KEY_NUM8:
                        inputFlags |= 8;
                        break;

                    case Canvas.KEY_NUM5:
                        // The 5 key during the resume countdown only skips the countdown; the
                        // early return also keeps that press out of GameState and out of
                        // keySequence.
                        if(countdown > 0)
                        {
                            countdown = 0;
                            return;
                        }
                        inputFlags |= 0x10;
                        break;
                    }
                    GameState.onInput(type, action);
                }
                if(type == 1)
                {
                    int action = Device.getAction(k);
                    switch(action)
                    {
                    default:
                        break;

                    case Canvas.KEY_NUM4:
                        // Release clears the bit set on press: -2, -3, -5, -9 and -17 are the
                        // complements of 1, 2, 4, 8 and 16.
                        inputFlags &= -2;
                        break;

                    case Canvas.KEY_NUM6:
                        inputFlags &= -3;
                        break;

                    case Canvas.KEY_NUM2:
                        inputFlags &= -5;
                        break;

                    case Canvas.KEY_NUM8:
                        inputFlags &= -9;
                        break;

                    case Canvas.KEY_NUM5:
                        inputFlags &= -17;
                        break;
                    }
                    GameState.onInput(type, action);
                }
                if(type == 3 || type == 0)
                {
                    // Command 9 pauses by queuing form 4, but only when no other transition is
                    // waiting.
                    if(k == 9 && pendingState == -1)
                        changeScreen(4);
                    else
                    if(k == 14 || type == 0 && Device.getAction(k) == Canvas.KEY_NUM5)
                    {
                        if(GameState.audioOn)
                            GameState.resultPending = true;
                        Device.reset();
                        Device.showCommand(9, 0);
                    }
                }
                break;

            case 4: // '\004'
                // The tutorial and the options list exist only when Device provides items 6 and 5.
                if(Device.getItem(6) != null)
                    Tutorial.handleKey(k, type);
                break;

            case 6: // '\006'
                if(Device.getItem(5) != null)
                    OptionsMenu.handleKey(k, type);
                break;

            case 8: // '\b'
                menuHost.pointerPressed(k, type);
                break;

            case 9: // '\t'
                if(type == 3 || type == 0 && Device.getAction(k) == Canvas.KEY_NUM5)
                    inputFlags |= 1;
                break;
            }
        }
        // Every press is recorded, whatever the screen, so checkCheat can match the last eight
        // keys.
        if(type == 0)
        {
            keySequence <<= 4;
            keySequence |= k & 0xf;
        }
        // With cheat mode on, the 0 key goes down the same path as the app being hidden.
        if(cheatEntered && k == Canvas.KEY_NUM0)
            onStateChange(0);
    }

    // A secret sequence of key presses switches on cheat mode.
    private static void checkCheat()
    {
        // Clearing the sequence and setting the flag make the match happen once; the notice uses
        // the dialog, so it also freezes the game until dismissed.
        if(keySequence == 1952740964 && !cheatEntered)
        {
            keySequence = 0;
            cheatEntered = true;
            showDialog(Device.getString(107));
        }
    }

    /**
     * Lifecycle events: 2 restarts the startup loader, 0 means the app was hidden, 1 that it is
     * shown again, 5 detours through screen 8 and then returns to the main menu.
     */
    public final void onStateChange(int event)
    {
        if(event == 2)
        {
            restartTimer();
            phase = 0;
            setPendingState(0);
        } else
        if(event == 0)
        {
            // Hiding stops sound and clears held keys; the pause itself waits for the next update
            // through pausePending.
            Device.stopAll();
            if(screen == 5 || screen == 6)
                Form.heldKey = 0;
            stepState[0] = 0;
            if(screen == 1)
                Form.heldKey = 0;
            if(dialogOpen)
                Form.heldKey = 0;
            GameState.reset();
            pausePending = true;
        } else
        if(event == 1)
        {
            if(menuHost != null)
                menuHost.handleEvent(7);
            // Restarting the clock keeps the time spent hidden out of the next tick's elapsed
            // value.
            restartTimer();
        } else
        if(event == 5)
        {
            setPendingState(8);
            // Slot 6 set to 1 tells the screen-8 handler to go to the form in slot 7, here form 2.
            stepState[6] = 1;
            stepState[7] = 2;
        }
    }

    private static final void pauseIfPlaying()
    {
        // Queues the pause form only during play with no dialog open.
        if(screen == 3 && !dialogOpen)
            changeScreen(4);
    }

    /**
     * Fills the results form 23 and the continue prompt 25 before changeScreen(23) is called.
     */
    private static final void showResults()
    {
        if(gameMode == 1 || gameMode == 2)
        {
            if(highScoreAchieved)
                screens[23].setTitle(Device.getString(81), null);
            else
                screens[23].setTitle(Device.getString(80), null);
            screens[23].addText(0, 1, "", (Image[])null, -1);
        }
        screens[23].layout(Device.getWidth(), Device.getHeight());
        screens[25].setup(0, 2, 0);
        screens[25].setTitle(Device.getString(52), null);
        if(gameMode == 2)
        {
            // Each game over in mode 2 uses a continue, and the prompt shows what remains: with 4
            // left it shows 3.
            continuesLeft--;
            screens[25].addItem(0, 0, Device.format(Device.getString(53), new String[] {
                "" + continuesLeft
            }), textLabels[1], 211);
        } else
        {
            screens[25].addItem(0, 0, Device.getString(55), textLabels[1], 211);
        }
        // The second prompt item saves and returns to the main menu; its label depends on
        // compactLayout.
        if(compactLayout)
            screens[25].addItem(1, 0, Device.getString(57), textLabels[6], 210);
        else
            screens[25].addItem(1, 0, Device.getString(56), textLabels[6], 210);
        screens[25].setLayout(0, 0);
        screens[25].layout(Device.getWidth(), Device.getHeight());
        // A continue in mode 2 restarts with five lives and no carried score.
        if(gameMode == 2)
        {
            bonus = 0;
            lives = 5;
        }
    }

    public static void setTimer(int ms)
    {
        countdown = ms;
    }

    /**
     * Runs one loading step per tick. Work is keyed to the progress value read before this tick
     * adds its step, so the first tick at 0 only draws the bar, and the bar reaches 100 as the
     * last step runs.
     */
    private static void updateIntro()
    {
        int segment = stepState[1];
        switch(phase)
        {
        default:
            break;

        case 0: // '\0'
            if(segment != 0)
                if(segment == 20)
                {
                    // Step 20 loads the splash image, saved settings, labels and commands and
                    // prepares GameState; commands need the language from the settings record.
                    loadImages();
                    loadGame();
                    loadLabels();
                    defineCommands();
                    GameState.prepare();
                    GameState.seedRandom();
                } else
                if(segment == 40)
                {
                    loadSounds();
                    initOverlay();
                    // Progress loads after settings because both feed later steps.
                    loadProgress();
                } else
                if(segment == 60)
                {
                    Renderer.init(Device.getWidth(), Device.getHeight());
                } else
                if(segment == 80)
                {
                    // Forms are built only after labels and Renderer exist, since items use
                    // textLabels and the selector uses Renderer icons.
                    buildGameScreens();
                    buildMenus();
                } else
                if(segment == 100)
                {
                    // Queues the splash first; a language list, when there are several languages
                    // and no saved settings, replaces it. Otherwise the controller may claim the
                    // flow through screen 8, or the sound prompt (form 1) is shown.
                    changeScreen(2);
                    if(Device.getLanguages().length > 1 && stepState[2] == 0)
                    {
                        changeScreen(0);
                    } else
                    if(menuHost.handleEvent(2))
                    {
                        stepState[7] = 1;
                        stepState[6] = 1;
                        setPendingState(8);
                        pendingContinue = true;
                    } else
                    {
                        changeScreen(1);
                    }
                    
                    inputFlags = 0;
                }
            stepState[1] = Math.min(100, stepState[1] + 20);
            break;

        case 2: // '\002'
            // Level preparation builds pictures 0, 2 and 3 at steps 20, 60 and 80 (segment / 20 -
            // 1), then marks the level ready and returns to state 3.
            if(segment != 0)
            {
                if(segment > 0 && segment <= 80)
                {
                    if(segment != 40)
                        Renderer.makePictures(segment / 20 - 1);
                } else
                if(segment == 100)
                {
                    levelSelected = true;
                    setPendingState(3);
                }
            }
            stepState[1] = Math.min(100, stepState[1] + 20);
            break;

        case 3: // '\003'
            break;

        case 4: // '\004'
            // Attract preparation moves in steps of 10, so it takes more ticks than the other
            // phases.
            if(segment != 20)
                if(segment == 40)
                    initAttract();
                else
                if(segment == 60)
                    Renderer.makePictures(1);
                else
                if(segment == 100)
                {
                    // At 100 the attract animation begins, with command 14 shown and the menu
                    // music started once if it was marked as needed.
                    setPendingState(9);
                    inputFlags = 0;
                    Device.reset();
                    Device.showCommand(14, 0);
                    if(stepState[0] == 1)
                        Device.playSound(65551, 1);
                }
            stepState[1] = Math.min(100, stepState[1] + 10);
            break;

        case 5: // '\005'
            // The save phase writes progress at 25 and settings at 50, then returns to the menu,
            // through a transition when settings are still marked changed.
            if(segment == 25)
            {
                saveProgress();
            } else
            if(segment == 50)
            {
                saveGame();
            } else
            if(segment != 75)
            {
                if(segment == 100)
                {
                    if(stepState[3] == 1){
                        openTransition(1, 2);
                    }else{
                        changeScreen(2);
                    }
                        
                }
            }
            stepState[1] = Math.min(100, stepState[1] + 25);
            break;
        }
    }

    /**
     * Records a high score only in mode 2 without cheats. With a best of 1200 and a score of 1500
     * the flag is set and the best becomes 1500; an equal score does not set the flag.
     */
    private static final void checkHighScore()
    {
        if(!cheatEntered && gameMode == 2)
        {
            int previousHighScore = highScore;
            if(GameState.score > previousHighScore)
                highScoreAchieved = true;
            else
                highScoreAchieved = false;
            highScore = Math.max(highScore, GameState.score);
        }
    }

    /**
     * The argument is replaced by the time measured from the wall clock since the last tick, and
     * ticks closer than 25 ms are skipped.
     */
    public final void update(int elapsed)
    {
    	if(screen != 3)
            App.tick();
        // A pause from hiding is applied only once nothing else is queued and the loading screen
        // is not showing.
        if(pausePending && screen != 0 && !altBackground && pendingState == -1)
        {
            pauseIfPlaying();
            pausePending = false;
        }
        
        nowMs = System.currentTimeMillis();
    	if((elapsed = (int)(nowMs - lastTickMs)) < 25)
        {
            return;
        }
        
        lastTickMs = nowMs;
        // With the dialog open only the dialog advances; the countdown, animTime and screen logic
        // stay frozen.
        if(dialogOpen)
        {
            dialog.update(elapsed);
            return;
        }
        countdown -= elapsed;
        animTime += elapsed;
        // Queued state is applied before queued forms so a form request made last tick takes
        // effect once screen has become 1.
        switchScreen();
        applyPendingScreen();
        checkCheat();
        switch(screen)
        {
        default:
            break;

        case 0: // '\0'
            updateIntro();
            break;

        case 1: // '\001'
            updateScreen();
            if(currentScreen == 2)
                titleLabel.update(elapsed);
            break;

        case 2: // '\002'
        case 10: // '\n'
        case 11: // '\013'
            updateTimedScreen(screen);
            break;

        case 3: // '\003'
            playTime += elapsed;
            if(countdown <= 0 && !dialogOpen)
            {
                // Game time advances at most 50 ms per tick, so a 200 ms stall moves play on by
                // only 50 ms.
                int step = Math.min(elapsed, 50);
                GameState.tickTimer(step);
                if(GameState.resultPending && GameState.subState == 4)
                {
                    GameState.resultPending = false;
                    Device.reset();
                    Device.showCommand(9, 0);
                }
            }
            // Clearing a wall adds time and a cleared wall, then loads the next level until level
            // 61, which ends the game.
            if(GameState.levelDone)
            {
                currentLevel++;
                GameState.wallsCleared++;
                GameState.addTime(1000);
                if(currentLevel < 61)
                    setPendingState(3);
                else
                    GameState.gameOver = true;
            }
            // Game over tells the controller, records the high score, fills the result forms and
            // shows form 23.
            if(GameState.gameOver)
            {
                menuHost.handleEvent(5);
                checkHighScore();
                showResults();
                changeScreen(23);
            }
            break;

        case 4: // '\004'
            if(Device.getItem(6) != null)
            {
                int result = Tutorial.update(elapsed);
                if(result != 0)
                    queueScreen(2, false);
            }
            break;

        case 5: // '\005'
            break;

        case 6: // '\006'
            if(Device.getItem(5) != null)
            {
                int result = OptionsMenu.update(elapsed);
                if(result != 0)
                    queueScreen(2, false);
            }
            break;

        case 7: // '\007'
            updateTransition();
            break;

        case 8: // '\b'
            {
                int result = menuHost.update(elapsed);
                if(result != 0)
                {
                    // A nonzero result ends the detour; 4 switches to compact layout, and slot 6
                    // set to 1 means go to the form in slot 7, otherwise enter the state in slot
                    // 6.
                    compactLayout = result == 4;
                    if(pendingContinue)
                        buildMenus();
                    pendingContinue = false;
                    if(stepState[6] == 1)
                        changeScreen(stepState[7]);
                    else
                        setPendingState(stepState[6]);
                    stepState[7] = -1;
                    stepState[6] = -1;
                }
            }
            break;

        case 9: // '\t'
            updateAttract(elapsed);
            break;
        }
    }

    /**
     * Resets both the framework clock and lastTickMs so work done between ticks, such as loading
     * or garbage collection, is not counted as game time.
     */
    public static final void restartTimer()
    {
        App.getInstance().resetClock();
        lastTickMs = System.currentTimeMillis();
    }

    private static final void setPendingState(int state)
    {
        pendingState = state;
    }

    private static final void changeScreen(int target)
    {
        queueScreen(target, true);
    }

    /**
     * Every form change goes through state 1. It overwrites anything queued earlier in the same
     * tick, and when preCache is set and the target form exists, onEnter is called on it at once.
     */
    private static final void queueScreen(int target, boolean preCache){
    	
    	
        pendingState = 1;
        pendingScreen = target;
        if(pendingScreen != -1 && preCache && screens != null && screens[pendingScreen] != null)
            screens[pendingScreen].onEnter();
    }

    /**
     * Runs only in menu mode, then does the per-form setup each form needs every time it is
     * entered.
     */
    private static final void applyPendingScreen()
    {
        if(pendingScreen == -1 || screen != 1)
            return;
        currentScreen = pendingScreen;
        screens[currentScreen].show();
        pendingScreen = -1;
        switch(currentScreen)
        {
        // The pause and options forms resync the hint toggle and notify the controller.
        case 4: // '\004'
        case 5: // '\005'
            menuHost.handleEvent(6);
            if(hintsOn)
                screens[currentScreen].setToggle(7, 1);
            else
                screens[currentScreen].setToggle(7, 0);
            break;

        case 11: // '\013'
            refreshSelector();
            break;

        case 15: // '\017'
            buildStatsScreen();
            break;

        case 20: // '\024'
            buildOptions();
            refreshToggles();
            break;

        case 28: // '\034'
            buildResultsScreen();
            break;
        }
        if(currentScreen != 1 && currentScreen != 0)
        {
            // These forms stop the menu music and mark it to be restarted, so leaving them for
            // another form brings the music back; forms 0 and 1 leave it as it is.
            if(currentScreen == 4 || currentScreen == 5 || currentScreen == 6 || currentScreen == 18 || currentScreen == 35)
            {
                Device.stopAll();
                stepState[0] = 1;
            } else
            if(stepState[0] == 1)
            {
                Device.playSound(65551, -1);
                stepState[0] = 2;
            }
        }
    }

    /**
     * Enters the queued state: setup for the new state runs, then screen takes its value, the
     * queue is cleared, memory is collected and the clock restarts.
     */
    private static final void switchScreen(){
    	
    	
    	switch(pendingState){
        case -1:
            return;

        case 3: // '\003'
	            // Before the level pictures exist, state 3 becomes the loader in phase 2 and falls
	            // through into the resets below, which zero the timers and the bar.
	            if(!levelSelected)
	            {
	                phase = 2;
	                pendingState = 0;
	            } else{
	                // Resuming re-arms the 3000 ms countdown and restarts the game music; a fresh
	                // level stops all sound instead.
	                if (resuming){
	                    setTimer(3000);
	                    GameState.reset();
	                }
	                Device.reset();
	                stepState[0] = 1;
	                if(resuming)
	                    Device.playSound(GameState.music, -1);
	                else
	                    Device.stopAll();
	                // A fresh level in mode 2 sets up GameState for currentLevel and carries its
	                // lives and score into lives and bonus.
	                if(gameMode == 2 && !resuming)
	                {
	                    GameState.setLevel(currentLevel);
	                    GameState.setSize(Device.getWidth(), Device.getHeight());
	                    lives = GameState.savedLives;
	                    bonus = GameState.score;
	                }
	                Device.showCommand(9, 0);
	                if(GameState.audioOn && gameMode != 2)
	                    Device.showCommand(14, 0);
	                resuming = false;
	                break;
	            }
     	
        // Timed screens zero their timer and input, then fall through into the same sound and
        // progress reset as the loader.
        case 2: // '\002'
        case 10: // '\n'
        case 11: // '\013'
            introTimer = 0;
            inputFlags = 0;

        case 0: // '\0'
            stepState[1] = 0;
            Device.reset();
            Device.stopAll();
            stepState[0] = 1;
            break;

        case 1: // '\001'
            // Leaving gameplay for a menu saves progress.
            if(screen == 3)
                saveProgress();
            break;

        case 4: // '\004'
            if(Device.getItem(6) != null)
            {
                Device.stopAll();
                stepState[0] = 1;
                Device.reset();
                Tutorial.show(Device.getString(88));
            }
            break;

        case 6: // '\006'
            if(Device.getItem(5) != null)
            {
                Device.stopAll();
                stepState[0] = 1;
                Device.reset();
                showMoreGames();
            }
            break;

        case 8: // '\b'
            Device.stopAll();
            stepState[0] = 1;
            break;
        }


    // The language list's soft key is refreshed to the current language as the list is left or
    // re-entered.
    if(Device.getLanguages().length > 1 && screen == 1 && currentScreen == 0)
    {
        Device.setSoftKey(0, Device.getLanguages()[Device.getLanguageIndex()][1]);
    }
    screen = pendingState;
    pendingState = -1;
    System.gc();
    restartTimer();
    }


    /**
     * Menu actions: 1 to 35 open that form; the 100s change settings, language or resume play; the
     * 200s start, continue or quit a run. Several independent ifs mean one code can trigger more
     * than one branch only if it matches each.
     */
    private static final void onMenuAction(int action)
    {
        if(action > 0 && action < 36)
            changeScreen(action);
        if(Device.getItem(5) != null && action == 104)
            setPendingState(6);
        if(Device.getItem(6) != null && action == 105)
            setPendingState(4);
        if(action == 212)
        {
            stepState[6] = 1;
            stepState[7] = 2;
            menuHost.handleEvent(4);
            setPendingState(8);
        }
        // Changing sound, music or hints marks the settings as unsaved, so the way out of the menu
        // goes through a saving transition.
        if(action == 106)
        {
            Form menu = screens[currentScreen];
            Device.setSoundLevel(menu.getToggle(4));
            stepState[3] = 1;
            refreshSoundMenu();
        }
        if(action == 110)
        {
            Form menu = screens[currentScreen];
            Device.setMusicOn(menu.getToggle(6) == 1);
            stepState[3] = 1;
            refreshSoundMenu();
        }
        if(action == 111)
        {
            Form menu = screens[currentScreen];
            hintsOn = menu.getToggle(7) == 1;
            // Switching hints clears every shown flag so all hints can appear again.
            for(int idx = 0; idx < slotCount; idx++)
                hintShown[idx] = false;
            stepState[3] = 1;
            refreshSoundMenu();
        }
        if(Device.getLanguages().length > 1)
        {
            // Choosing a language at startup rebuilds commands, screens and menus in the new
            // language before continuing as startup would.
            if(action == 100)
            {
                Device.reset();
                Device.setLanguage(screens[0].cursor);
                defineCommands();
                buildGameScreens();
                buildMenus();
                Renderer.clear();
                if(menuHost.handleEvent(2))
                {
                    stepState[7] = 1;
                    stepState[6] = 1;
                    pendingContinue = true;
                    setPendingState(8);
                } else
                {
                    changeScreen(1);
                }
            }
            // Choosing a language from the options list rebuilds commands and menus, then returns
            // to options through a saving transition.
            if(action == 101)
            {
                Device.reset();
                Device.setLanguage(screens[6].cursor);
                defineCommands();
                buildMenus();
                Renderer.clear();
                openTransition(1, 5);
            }
        }
        if(action == 201 || action == 200 || action == 202 || action == 203)
        {
            // Action 201 starts mode 2 and queues play. Queued changes that follow overwrite it:
            // on a first game the hint question (form 19) replaces play, and if the controller
            // claims the start, the queued target is saved in slots 6 and 7, for example state 1
            // with form 19, and screen 8 runs first.
            if(action == 201)
            {
                gameMode = 2;
                startGameFlow(false);
            }
            GameState.setSize(Device.getWidth(), Device.getHeight());
            GameState.init();
            if(firstTime && (gameMode == 1 || gameMode == 2))
                changeScreen(19);
            if(menuHost.handleEvent(3))
            {
                if(pendingState == 1)
                    stepState[7] = pendingScreen;
                stepState[6] = pendingState;
                setPendingState(8);
            }
        }
        // Quitting from the continue prompt saves and goes to the main menu.
        if(action == 210)
        {
            saveProgress();
            changeScreen(2);
        }
        if(action == 211)
        {
            resumeGame();
        }
        // Action 213 starts over from level 0 with four continues; 214 restores the carried lives
        // and score into GameState to continue where the run stopped.
        if(action == 213 || action == 214)
        {
            if(action == 213)
            {
                currentLevel = 0;
                continuesLeft = 4;
                bonus = 0;
                lives = 5;
                GameState.games++;
            } else
            {
                GameState.savedLives = lives;
                GameState.score = bonus;
            }
            setPendingState(3);
        }
        // Resuming a paused game rebuilds the renderer's view; changed settings are saved on the
        // way through a transition.
        if(action == 108)
        {
            menuHost.handleEvent(7);
            resuming = true;
            Renderer.reset();
            if(stepState[3] == 1)
                openTransition(3, -1);
            else
                setPendingState(3);
        }
    }

    /**
     * Dialog actions: 5 goes back to the form's screenFlags target, leaving the pause or options
     * form through a saving transition when settings changed; 13 returns to the main menu; the
     * rest depend on the current form.
     */
    private static final void onDialogAction(int action)
    {
        if(action == 5)
            if(currentScreen != 4 && currentScreen != 5 || stepState[3] != 1){
                queueScreen(screenFlags[currentScreen], false);
            }else{
                openTransition(1, screenFlags[currentScreen]);
            }
        if(action == 13)
            backToMainMenu();
        switch(currentScreen)
        {
        case 1: // '\001'
            // The sound prompt: yes raises sound and vibration to level 3 if they are off, no
            // turns both off; either way a transition saves settings and then enters the splash
            // screen (state 2).
            if(action == 2)
            {
                if(Device.getSoundLevel() == 0)
                    Device.setSoundLevel(3);
                if(Device.getVibrateLevel() == 0)
                    Device.setVibrateLevel(3);
                openTransition(2, -1);
            } else
            {
                if(Device.getSoundLevel() != 0 || Device.getVibrateLevel() != 0)
                {
                    Device.setSoundLevel(0);
                    Device.setVibrateLevel(0);
                }
                openTransition(2, -1);
            }
            refreshSoundMenu();
            break;

        case 2: // '\002'
            if(action == 6){
                changeScreen(3);
            }
            break;

        case 3: // '\003'
            if(action == 2)
                App.getInstance().exitRequested = true;
            else
                changeScreen(2);
            break;

        case 23: // '\027'
        case 24: // '\030'
        case 29: // '\035'
        case 32: // ' '
            // On a results form, a run with continues left and levels remaining goes to the
            // continue prompt. Otherwise the game-over or completion form is shown and the run's
            // level and continues are reset and saved.
            if(action == 1)
            {
                if(continuesLeft > 0 && currentLevel < 61)
                {
                    changeScreen(25);
                    return;
                }
                if(currentLevel < 61)
                    changeScreen(26);
                else
                    changeScreen(27);
                currentLevel = 0;
                continuesLeft = 0;
                saveProgress();
            }
            break;

        case 26: // '\032'
        case 27: // '\033'
            if(action == 1)
                changeScreen(2);
            break;

        case 18: // '\022'
            // The reset confirmation clears and saves all progress on yes, and either answer
            // returns to options.
            if(action == 2)
            {
                resetGame();
                saveProgress();
                changeScreen(5);
            }
            if(action == 7)
                changeScreen(5);
            break;

        case 19: // '\023'
            // Answering the hint question sets hintsOn, then starts a fresh run from level 0, and
            // it is not asked again.
            if(action == 2)
                hintsOn = true;
            if(action == 7)
                hintsOn = false;
            startGameFlow(true);
            firstTime = false;
            break;

        case 7: // '\007'
            if(action == 1)
                changeScreen(5);
            break;

        default:
            break;
        }
    }

    /**
     * Starts menu music when a form that is not silent is showing and no form change is pending,
     * then acts on the form's result, whose first element picks menu (1) or dialog (0) handling
     * and whose second is the action code.
     */
    private static final void updateScreen()
    {
        if(screen == 1 && currentScreen != 1 && currentScreen != 0 && currentScreen != 4 && currentScreen != 5 && currentScreen != 6 && currentScreen != 18 && pendingScreen == -1 && stepState[0] == 1)
        {
            Device.playSound(65551, -1);
            stepState[0] = 2;
        }
        int[] action;
        if((action = screens[currentScreen].update(App.getInstance().getElapsed())) != null)
        {
            if(action[0] == 1)
                onMenuAction(action[1]);
            else
            if(action[0] == 0)
                onDialogAction(action[1]);
        }
    }

    /**
     * The splash screen lasts 3000 ms and the other timed screens 5000 ms, unless a key ends them
     * early. The splash hands over to the loader in phase 4, which leads to the attract animation;
     * the others return to the main menu.
     */
    private static final void updateTimedScreen(int screen)
    {
        introTimer += App.getInstance().getElapsed();
        int duration;
        if(screen == 2)
            duration = 3000;
        else
            duration = 5000;
        if(introTimer >= duration || inputFlags != 0)
            if(screen == 2)
            {
                images[0] = null;
                phase = 4;
                setPendingState(0);
            } else
            {
                changeScreen(2);
            }
    }

    /**
     * A stepTarget of 1 means go to form pendingTarget; any other value is a state to enter. The
     * bar restarts from 0.
     */
    private static final void openTransition(int stepTarget, int pendingTarget)
    {
        stepState[4] = stepTarget;
        stepState[5] = pendingTarget;
        stepState[1] = 0;
        setPendingState(7);
    }

    /**
     * The first tick only moves the bar to 50 so one loading frame is shown; the second tick
     * leaves and saves settings, which also clears the unsaved flag.
     */
    private static final void updateTransition()
    {
        if(stepState[1] == 0)
        {
            stepState[1] = 50;
        } else{
        if(stepState[4] == 1)
            changeScreen(stepState[5]);
        else
            setPendingState(stepState[4]);
        saveGame();
        }
    }

    /**
     * Keeps the sound and music toggles on the pause and options forms equal to the device's
     * settings.
     */
    private static final void refreshSoundMenu()
    {
        int soundOn = Device.getSoundLevel() == 0 ? 0 : 1;
        Form form;
        if((form = screens[5]) != null)
            form.setToggle(4, soundOn);
        screens[4].setToggle(4, soundOn);
        screens[5].setToggle(6, Device.isMusicOn() ? 1 : 0);
        screens[4].setToggle(6, Device.isMusicOn() ? 1 : 0);
    }

    /**
     * Settings record "s": sound level, music flag, the language index only when several languages
     * exist, the hints flag, then one byte per hint slot. loadGame reads the same order, so both
     * must change together.
     */
    private static final void saveGame()
    {
        Device.setEnabled(true);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(o);
        try
        {
            stream.writeInt(Device.getSoundLevel());
            stream.writeInt(Device.isMusicOn() ? 1 : 0);
            if(Device.getLanguages().length > 1)
                stream.writeInt(Device.getLanguageIndex());
            stream.writeByte(hintsOn ? 1 : 0);
            for(int idx = 0; idx < slotCount; idx++)
                stream.writeByte(hintShown[idx] ? 1 : 0);

        }
        catch(Exception _ex) { }
        Device.writeRecord("s", o.toByteArray());
        // A finished save clears the unsaved-settings flag that routes menus through transitions.
        stepState[3] = 0;
        Device.setEnabled(!compactLayout);
    }

    /**
     * Defaults of sound level 3 and music on stay when there is no record; a record cut short
     * keeps whatever was read before the failure.
     */
    private static final void loadGame()
    {
        byte data[] = Device.readRecord("s");
        Device.setSoundLevel(3);
        Device.setMusicOn(true);
        if(data != null)
        {
            try
            {
                ByteArrayInputStream o = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(o);
                Device.setSoundLevel(stream.readInt());
                Device.setMusicOn(stream.readInt() == 1);
                if(Device.getLanguages().length > 1)
                    Device.setLanguage(stream.readInt());
                hintsOn = stream.readByte() == 1;
                for(int idx = 0; idx < slotCount; idx++)
                    hintShown[idx] = stream.readByte() == 1;
            }
            catch(Exception _ex) { }
            // Saved settings, or Device item 7, mean the first-run language choice is skipped.
            stepState[2] = 1;
        }
        if(Device.getItem(7) != null)
            stepState[2] = 1;
    }

    /**
     * In the scoring modes the final score is drawn centred; after a new best its scale pulses
     * around 256 with a sine that repeats every 128 steps of animTime >> 4, that is every 2048 ms.
     */
    private static final void drawScore(Graphics g)
    {
        if(gameMode == 2 || gameMode == 1)
        {
            g.setColor(0);
            int scale = 256;
            if(highScoreAchieved)
                scale = 256 + (GameState.sin(animTime >> 4 & 0x7f) >> 6);
            Renderer.drawScaled(g, Renderer.darkDigitImage, Device.getWidth() / 2, Device.getHeight() / 2, GameState.score, scale, false, true);
        }
    }
    
    /**
     * Draws by screen, then the dialog on top of everything.
     */
    public final void paint(Graphics g)
    {
        int w = Device.getWidth();
        int h = Device.getHeight();

        switch(screen)
        {
        case 0: // '\0'
            drawProgressBar(g);
            break;

        case 2: // '\002'
            drawSplash(g);
            break;

        case 10: // '\n'
            drawBackground(g);
            break;

        case 11: // '\013'
            drawLogo(g);
            break;

        case 1: // '\001'
            // The selector form is shifted right by one arrow width, with an arrow at each side at
            // mid-height.
            if(currentScreen != 24)
                if(currentScreen == 11)
                {
                    screens[currentScreen].paint(g, rightLabel.width(), 0);
                    int midY = Device.getHeight() >> 1;
                    leftLabel.draw(g, leftLabel.height(), midY);
                    rightLabel.draw(g, Device.getWidth() - rightLabel.width() + rightLabel.height(), midY);
                } else
                {
                    screens[currentScreen].paint(g, 0, 0);
                }
            if(currentScreen == 23)
                drawScore(g);
            break;

        case 3: // '\003'
            Renderer.drawGame(g, Device.getWidth(), Device.getHeight());
            // The countdown shows whole seconds rounded up and shrinks within each second: at 2500
            // ms it shows 3 at scale 256 + 499 = 755, and at 1 ms it shows 1 at scale 256.
            if(countdown > 0)
            {
                int seconds = 1 + (countdown - 1) / 1000;
                int millis = (countdown - 1) % 1000;
                g.setColor(16777215);
                Renderer.digitImage.setFrame(seconds);
                Renderer.drawScaled(g, Renderer.digitImage, w >> 1, h >> 1, seconds, 256 + millis, false, true);
            }
            break;

        case 4: // '\004'
            if(Device.getItem(6) != null)
                Tutorial.paint(g);
            break;

        case 9: // '\t'
            drawAttract(g);
            break;

        case 8: // '\b'
            menuHost.paint(g);
            break;

        case 6: // '\006'
            if(Device.getItem(5) != null)
            {
                Form.paintBackground(g);
                OptionsMenu.paint(g);
            }
            break;
        }
        if(dialogOpen)
            dialog.paint(g, dialogX, dialogY);
    }

    /**
     * Outline and fill are inset by one and two pixels. On 240x320 the bar is 120x10 at (60, 155),
     * and at 40 percent the fill is 116 * 40 / 100 = 46 pixels wide.
     */
    public static final void drawProgressBar(Graphics g)
    {
        int w = Device.getWidth();
        int h = Device.getHeight();
        int barW = w >> 1;
        int barH = Math.max(h >> 5, 6);
        int barX = w - barW >> 1;
        int barY = h - barH >> 1;
        int bg;
        int fg;
        // The startup load uses black on white; other phases, or altBackground, use the second
        // palette.
        if(phase == 0 && !altBackground)
        {
            bg = 16777215;
            fg = 0;
        } else
        {
            bg = 47851;
            fg = 16777215;
        }
        g.setColor(bg);
        
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(bg);
        g.fillRect(barX + 1, barY + 1, barW - 2, barH - 2);
        g.setColor(fg);
        g.fillRect(barX + 2, barY + 2, (barW - 4) * stepState[1] / 100, barH - 4);
    }

    private static final void drawSplash(Graphics g)
    {
        int w = Device.getWidth();
        int h = Device.getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
        if(images[0] != null)
            g.drawImage(images[0], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void drawLogo(Graphics g)
    {
        int w = Device.getWidth();
        int h = Device.getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
        if(images[2] != null)
            g.drawImage(images[2], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void drawBackground(Graphics g)
    {
        screens[34].paint(g, 0, 0);
    }

    /**
     * Defines command slots 0 to 14 from string ids; it runs again after a language change so
     * command labels follow the language.
     */
    private static final void defineCommands()
    {
        Device.defineKey(0, 122, null, 0);
        Device.defineKey(1, 121, null, 0);
        Device.defineKey(2, 123, null, 0);
        Device.defineKey(3, 124, null, 1);
        Device.defineKey(4, 125, null, 1);
        Device.defineKey(5, 126, null, 2);
        Device.defineKey(6, 127, null, 3);
        Device.defineKey(7, 128, null, 2);
        Device.defineKey(8, 129, null, 4);
        Device.defineKey(9, 130, Device.loadImage(65541), 2);
        Device.defineKey(10, 131, null, 2);
        Device.defineKey(11, 132, null, 2);
        Device.defineKey(12, 134, null, 0);
        Device.defineKey(13, 109, null, 2);
        Device.defineKey(14, 135, null, 0);
    }

    private static final void loadImages()
    {
        images = new Image[imageCount];
        images[0] = Device.loadImage(65537);
    }

    private static final void loadSounds()
    {
        Device.preload(65551);
        for(int idx = 0; idx < GameState.preloadIds.length; idx++)
            Device.preload(GameState.preloadIds[idx]);

    }

    /**
     * Label setup failures are ignored so loading continues; the Form marker labels set here are
     * shared by every form.
     */
    private static final void loadLabels()
    {
        try
        {
            Label.init();
        }
        catch(Exception _ex) { }
        titleLabel = new Label(Label.load(new int[] {
            131379
        }), true);
        soundPromptImage = Device.loadImage(65539);
        Form.cursorMark = new Label(Label.load(new int[] {
            196624
        }), false);
        Form.moreAboveMark = new Label(Label.load(new int[] {
            196623
        }), false);
        Form.moreBelowMark = new Label(Label.load(new int[] {
            196620
        }), false);
        Form.valueMark = new Label(Label.load(new int[] {
            196622
        }), false);
        Form.titleLeftMark = new Label(Label.load(new int[] {
            262233
        }), false);
        Form.titleRightMark = new Label(Label.load(new int[] {
            262235
        }), false);
        // Every icon label gets three frames: its own id twice, then iconIds[5].
        textLabels = new Label[iconIds.length];
        for(int idx = 0; idx < iconIds.length; idx++)
            textLabels[idx] = new Label(Label.load(new int[] {
                iconIds[idx], iconIds[idx], iconIds[5]
            }), false);

        try
        {
            // Loads the banner font from Form.bannerPath; a read failure is ignored.
            new Banner(Form.bannerPath, Font.STYLE_PLAIN, 16777215);
        }
        catch(IOException _ex) { }
    }

    /**
     * Runs each time form 28 is entered so the continue line shows the current continuesLeft.
     */
    private static final void buildResultsScreen()
    {
        screens[28].addItem(0, 0, Device.format(Device.getString(53), new String[] {
            "" + continuesLeft
        }), textLabels[11], 214);
        screens[28].addItem(1, 0, Device.getString(86), textLabels[11], 213);
        screens[28].layout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Rebuilt on each entry to form 20; the first item appears only in mode 1 with continues
     * allowed.
     */
    private static final void buildOptions()
    {
        screens[20].setup(0, 5, 0);
        screens[20].setTitle(Device.getString(-2), null);
        if(gameMode == 1 && maxContinues > 0)
            screens[20].addItem(0, 0, Device.getString(-2), textLabels[1], 204);
        screens[20].addItem(1, 0, Device.getString(-2), textLabels[11], 205);
        screens[20].addItem(2, 0, Device.getString(-2), textLabels[11], 206);
        screens[20].addItem(3, 0, Device.getString(-2), textLabels[11], 207);
        screens[20].addItem(4, 0, Device.getString(50), textLabels[11], 208);
        screens[20].setLayout(0, 0);
        screens[20].setLayout(5, 1);
        screens[20].layout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Creates the controller, then builds every menu form from the current language. Rebuilding
     * replaces the forms, so it runs again after a language change and after the startup detour.
     */
    private static final void buildMenus()
    {
        menuHost = Device.createMenu();
        compactLayout = menuHost.getTitle() == 4;
        leftLabel = new Label(Label.loadSingle(131075), true);
        rightLabel = new Label(Label.loadSingle(65580), true);
        screens[2] = new Form();
        screens[2].setup(0, 13, 0);
        screens[2].addImage(null, titleLabel, Graphics.HCENTER);
        screens[2].setLayout(0, 0);
        screens[2].setLayout(6, 1);
        String title;
        // The controller's entry sits at the top of the main menu when its initial state is 0 and
        // at the bottom when it is 1.
        if(menuHost.getInitialState() == 0 && (title = menuHost.getScreenId()) != null)
            screens[2].addItem(0, 0, title, textLabels[2], 212);
        screens[2].addItem(2, 0, Device.getString(46), textLabels[22], 201);
        screens[2].addItem(7, 0, Device.getString(60), textLabels[14], 5);
        if(Device.getItem(5) != null)
            screens[2].addItem(8, 0, Device.getString(141), textLabels[2], 104);
        if(Device.getItem(6) != null)
            screens[2].addItem(9, 0, Device.getString(144), textLabels[17], 105);
        screens[2].addItem(10, 0, Device.getString(64), textLabels[3], 8);
        screens[2].addItem(11, 0, Device.getString(74), textLabels[0], 13);
        String title_2;
        if(menuHost.getInitialState() == 1 && (title_2 = menuHost.getScreenId()) != null)
            screens[2].addItem(12, 0, title_2, textLabels[2], 212);
        screens[2].layout(Device.getWidth(), Device.getHeight());
        screens[23] = new Form();
        // screenFlags gives each form the target of its back action: most go to the main menu (2),
        // help pages to the help list (8), and the language list to options (5).
        screenFlags[23] = 2;
        screens[23].setup(1, 1, 0);
        screens[23].addText(0, 1, "", (Image[])null, -1);
        screens[23].setLayout(1, 0);
        screens[23].layout(Device.getWidth(), Device.getHeight());
        screens[25] = new Form();
        screenFlags[25] = 2;
        screens[25].setup(1, 2, 1);
        screens[19] = new Form();
        screenFlags[19] = 2;
        screens[19].setup(1, 1, 0);
        screens[19].setTitle(Device.getString(48), null);
        screens[19].addText(0, 1, Device.getString(49), (Image[])null, -1);
        screens[19].setLayout(2, 0);
        screens[19].setLayout(7, 1);
        screens[19].layout(Device.getWidth(), Device.getHeight());
        screens[15] = new Form();
        screenFlags[15] = 2;
        screens[15].setup(1, 15, 0);
        screens[15].setTitle(Device.getString(73), null);
        screens[15].addText(0, 1, "", (Image[])null, -1);
        screens[15].setLayout(5, 1);
        screens[15].layout(Device.getWidth(), Device.getHeight());
        screens[8] = new Form();
        screenFlags[8] = 2;
        screens[8].setup(0, 5, 0);
        screens[8].setTitle(Device.getString(64), null);
        screens[8].addItem(0, 0, Device.getString(65), textLabels[3], 9);
        screens[8].addItem(1, 0, Device.getString(67), textLabels[3], 10);
        screens[8].addItem(2, 0, Device.getString(69), textLabels[3], 11);
        screens[8].addItem(3, 0, Device.getString(71), textLabels[3], 12);
        screens[8].setLayout(0, 0);
        screens[8].setLayout(5, 1);
        screens[8].layout(Device.getWidth(), Device.getHeight());
        screens[9] = new Form();
        screenFlags[9] = 8;
        screens[9].setup(1, 1, 0);
        screens[9].setTitle(Device.getString(65), null);
        screens[9].addText(0, 1, Device.getString(66), (Image[])null, -1);
        screens[9].setLayout(5, 1);
        screens[9].layout(Device.getWidth(), Device.getHeight());
        screens[10] = new Form();
        screenFlags[10] = 8;
        screens[10].setup(1, 1, 0);
        screens[10].setTitle(Device.getString(67), null);
        screens[10].addText(0, 1, Device.getString(68), (Image[])null, -1);
        screens[10].setLayout(5, 1);
        screens[10].layout(Device.getWidth(), Device.getHeight());
        screens[11] = new Form();
        screenFlags[11] = 8;
        screens[11].setup(1, 1, 0);
        screens[11].setTitle(Device.getString(69), null);
        screens[11].setLayout(5, 1);
        // Moves the selector to the first met entry; this also relies on at least one entry being
        // met.
        while(!GameState.entriesMet[selectedIndex]) 
            selectedIndex++;
        screens[12] = new Form();
        screenFlags[12] = 8;
        screens[12].setup(1, 1, 0);
        screens[12].setTitle(Device.getString(71), null);
        screens[12].addText(0, 1, Device.getString(72), (Image[])null, -1);
        screens[12].setLayout(5, 1);
        screens[12].layout(Device.getWidth(), Device.getHeight());
        screens[13] = new Form();
        screenFlags[13] = 2;
        screens[13].setup(1, 4, 0);
        screens[13].setTitle(Device.getString(74), null);
        screens[13].addText(0, 1, Device.getString(76), (Image[])null, -1);
        Image image = Device.loadImage(65540);
        screens[13].addText(2, 1, null, new Image[] {
            image, image, image
        }, -1);
        screens[13].addText(3, 1, Device.getString(77), (Image[])null, -1);
        screens[13].pauseMs = 150;
        screens[13].setLayout(5, 1);
        screens[13].layout(Device.getWidth(), Device.getHeight());
        screens[3] = new Form();
        screens[3].setup(1, 1, 0);
        screens[3].setLayout(2, 0);
        screens[3].setLayout(7, 1);
        screens[3].addText(0, 1, Device.getString(79), (Image[])null, -1);
        screens[3].layout(Device.getWidth(), Device.getHeight());
        screens[4] = new Form();
        screenFlags[4] = 2;
        screens[4].setup(0, 9, 0);
        screens[4].setTitle(Device.getString(58), null);
        screens[4].setLayout(0, 0);
        screens[4].setLayout(13, 1);
        screens[4].addItem(0, 0, Device.getString(59), textLabels[11], 108);
        configureSoundMenu(screens[4]);
        screens[4].layout(Device.getWidth(), Device.getHeight());
        screens[5] = new Form();
        screenFlags[5] = 2;
        screens[5].setup(0, 10, 0);
        screens[5].setTitle(Device.getString(60), null);
        screens[5].setLayout(0, 0);
        screens[5].setLayout(5, 1);
        configureSoundMenu(screens[5]);
        // The reset option appears only outside compact layout.
        if(!compactLayout)
            screens[5].addItem(8, 0, Device.getString(61), textLabels[12], 18);
        if(Device.getLanguages().length > 1)
            screens[5].addItem(9, 0, Device.getString(63), textLabels[4], 6);
        screens[5].layout(Device.getWidth(), Device.getHeight());
        screens[18] = new Form();
        screens[18].setup(1, 1, 0);
        screens[18].setTitle(Device.getString(61), null);
        screens[18].setLayout(2, 0);
        screens[18].setLayout(7, 1);
        screens[18].addText(0, 1, Device.getString(62), (Image[])null, -1);
        screens[18].layout(Device.getWidth(), Device.getHeight());
        if(Device.getLanguages().length > 1)
        {
            String languages[][] = Device.getLanguages();
            screens[6] = new Form();
            screenFlags[6] = 5;
            screens[6].setup(0, languages.length, 0);
            screens[6].setTitle(Device.getString(63), null);
            screens[6].setLayout(0, 0);
            screens[6].setLayout(5, 1);
            for(int idx = 0; idx < languages.length; idx++)
                screens[6].addItem(idx, 0, languages[idx][0], textLabels[4], 101);

            screens[6].layout(Device.getWidth(), Device.getHeight());
            screens[7] = new Form();
            screens[7].setup(1, languages.length, 0);
            screens[7].setLayout(1, 0);
            screens[7].addText(0, 1, Device.getString(78), (Image[])null, -1);
            screens[7].layout(Device.getWidth(), Device.getHeight());
        }
        screens[26] = new Form();
        screens[26].setup(1, 1, 3);
        screens[26].setTitle(Device.getString(82), null);
        screens[26].addText(0, 1, Device.getString(83), (Image[])null, -1);
        screens[26].setLayout(1, 0);
        screens[26].layout(Device.getWidth(), Device.getHeight());
        screens[27] = new Form();
        screens[27].setup(1, 1, 3);
        screens[27].setTitle(Device.getString(84), null);
        screens[27].addText(0, 1, Device.getString(85), (Image[])null, -1);
        screens[27].setLayout(1, 0);
        screens[27].layout(Device.getWidth(), Device.getHeight());
        screens[28] = new Form();
        screenFlags[28] = 2;
        screens[28].setup(0, 2, 0);
        screens[28].setTitle(Device.getString(46), null);
        screens[28].setLayout(0, 0);
        screens[28].setLayout(5, 1);
        Device.reset();
    }

    /**
     * Shows four entries in the options list; the last has no icon.
     */
    private static final void showMoreGames()
    {
        String titles[] = {
            Device.getString(89), Device.getString(90), Device.getString(91), Device.getString(141)
        };
        String infos[] = {
            Device.getString(92), Device.getString(93), Device.getString(94), Device.getString(139)
        };
        // Icons load only on the first visit and are reused afterwards.
        if(moreGamesIcons == null)
            moreGamesIcons = new Image[] {
                Device.loadImage(65547), Device.loadImage(65548), Device.loadImage(65549), null
            };
        OptionsMenu.show(titles, null, infos, moreGamesIcons);
    }

    /**
     * Clears statistics, progress, hints and high score in memory; callers save afterwards.
     */
    public static final void resetGame()
    {
        GameState.resetStats();
        playTime = 0;
        firstTime = true;
        difficulty = -1;
        multiplier = 1;
        hintsOn = false;
        for(int idx = 0; idx < slotCount; idx++)
            hintShown[idx] = false;

        currentLevel = 0;
        continuesLeft = 0;
        bonus = 0;
        lives = 5;
        highScore = 0;
    }

    /**
     * Progress record "g" in a fixed order that loadProgress reads back; cheat mode writes
     * nothing. Each save also writes settings unless skipNextSave was set.
     */
    public static final void saveProgress()
    {
        if(!cheatEntered)
        {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(o);
            try
            {
                stream.writeInt(GameState.hits);
                stream.writeInt(GameState.misses);
                stream.writeInt(GameState.shots);
                stream.writeInt(GameState.deaths);
                stream.writeInt(GameState.combos);
                stream.writeInt(GameState.coins);
                stream.writeInt(GameState.keys);
                stream.writeInt(GameState.gems);
                stream.writeInt(GameState.furthestWall);
                stream.writeInt(GameState.wallsCleared);
                stream.writeInt(GameState.games);
                stream.writeInt(playTime);
                stream.writeInt(highScore);
                stream.writeByte(firstTime ? 1 : 0);
                stream.writeInt(multiplier);
                stream.writeInt(currentLevel);
                stream.writeInt(continuesLeft);
                stream.writeInt(bonus);
                stream.writeInt(lives);
            }
            catch(IOException _ex) { }
            Device.writeRecord("g", o.toByteArray());
            if(!skipNextSave)
                saveGame();
            else
                skipNextSave = false;
        }
    }

    /**
     * A missing record leaves the defaults; a short record stops at the first field it lacks,
     * keeping the earlier values.
     */
    public static final void loadProgress()
    {
        byte data[];
        if((data = Device.readRecord("g")) != null)
            try
            {
                ByteArrayInputStream o = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(o);
                GameState.hits = stream.readInt();
                GameState.misses = stream.readInt();
                GameState.shots = stream.readInt();
                GameState.deaths = stream.readInt();
                GameState.combos = stream.readInt();
                GameState.coins = stream.readInt();
                GameState.keys = stream.readInt();
                GameState.gems = stream.readInt();
                GameState.furthestWall = stream.readInt();
                GameState.wallsCleared = stream.readInt();
                GameState.games = stream.readInt();
                playTime = stream.readInt();
                highScore = stream.readInt();
                firstTime = stream.readByte() == 1;
                multiplier = stream.readInt();
                currentLevel = stream.readInt();
                continuesLeft = stream.readInt();
                bonus = stream.readInt();
                lives = stream.readInt();
            }
            catch(IOException _ex) { }
    }

    /**
     * Splits playTime into hours, minutes and seconds: 3725000 ms is 3725 s, giving 1 h, (3725 -
     * 3600) / 60 = 2 min and 125 - 120 = 5 s.
     */
    private static final void buildStatsScreen()
    {
        int total = playTime / 1000;
        int hours = total / 3600;
        int mins = (total - hours * 3600) / 60;
        int secs = (total - hours * 3600) - mins * 60;
        screens[15].addText(0, 1, Device.format(Device.getString(100), new String[] {
            "" + hours, "" + mins, "" + secs
        }), (Image[])null, -1);
        screens[15].addText(1, 1, Device.format(Device.getString(99), new String[] {
            "" + GameState.hits
        }), (Image[])null, -1);
        screens[15].addText(3, 1, Device.format(Device.getString(101), new String[] {
            "" + highScore
        }), (Image[])null, -1);
        screens[15].addText(9, 1, Device.format(Device.getString(106), new String[] {
            "" + GameState.wallsCleared
        }), (Image[])null, -1);
        screens[15].addText(10, 1, Device.format(Device.getString(102), new String[] {
            "" + GameState.misses, "" + GameState.shots, "" + GameState.deaths, "" + GameState.combos
        }), (Image[])null, -1);
        screens[15].addText(11, 1, Device.format(Device.getString(103), new String[] {
            "" + GameState.coins
        }), (Image[])null, -1);
        screens[15].addText(12, 1, Device.format(Device.getString(104), new String[] {
            "" + GameState.keys
        }), (Image[])null, -1);
        screens[15].addText(13, 1, Device.format(Device.getString(105), new String[] {
            "" + GameState.gems
        }), (Image[])null, -1);
        screens[15].pauseMs = 150;
        screens[15].layout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Adds the sound (row 4), music (row 6) and hint (row 7) switches, each with two choices whose
     * index 0 or 1 matches the toggle value set right after.
     */
    private static final void configureSoundMenu(Form menu)
    {
        menu.addOption(4, Device.getString(117), textLabels[9], new String[] {
            Device.getString(115), Device.getString(114)
        }, null, 106);
        menu.setToggle(4, Device.getSoundLevel() == 0 ? 0 : 1);
        menu.addOption(6, Device.getString(119), textLabels[18], new String[] {
            Device.getString(115), Device.getString(114)
        }, null, 110);
        if(Device.isMusicOn())
            menu.setToggle(6, 1);
        else
            menu.setToggle(6, 0);
        menu.addOption(7, Device.getString(87), textLabels[27], new String[] {
            Device.getString(115), Device.getString(114)
        }, null, 111);
        if(hintsOn)
            menu.setToggle(7, 1);
        else
            menu.setToggle(7, 0);
    }

    /**
     * Allocates the form arrays once, then builds the forms needed before the menus: the language
     * list, form 34 drawn as the background of screen 10, and the sound prompt (form 1).
     */
    private static final void buildGameScreens()
    {
        if(screens == null)
            screens = new Form[36];
        if(screenFlags == null)
            screenFlags = new int[36];
        if(Device.getLanguages().length > 1)
        {
            String languages[][] = Device.getLanguages();
            screens[0] = new Form();
            screens[0].setup(0, languages.length, 3);
            screens[0].setLayout(0, 0);
            screens[0].alignment = Form.ALIGN_DEFAULT;
            for(int idx = 0; idx < languages.length; idx++)
                screens[0].addItem(idx, 0, languages[idx][0], (Label)null, 100);

            screens[0].layout(Device.getWidth(), Device.getHeight());
        }
        screens[34] = new Form();
        screens[34].setup(1, 1, 3);
        screens[34].addText(0, 1, Device.getString(45), (Image[])null, -1);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        screens[34].setFont(font);
        screens[34].layout(Device.getWidth(), Device.getHeight());
        screens[1] = new Form();
        screens[1].setup(1, 2, 3);
        screens[1].setLayout(2, 0);
        screens[1].setLayout(7, 1);
        Image tc[] = {
            soundPromptImage
        };
        screens[1].addText(0, 1, null, tc, -1);
        screens[1].addText(1, 1, Device.getString(120), (Image[])null, -1);
        screens[1].alignment = Form.ALIGN_DEFAULT;
        screens[1].firstLine = 0;
        screens[1].layout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Losing the last life uses a continue: with 2 continues and 0 lives, continuesLeft becomes 1
     * and lives 5. While continues remain, a new-game request without chooseLevel offers the
     * continue menu (form 28) instead, except in compact layout.
     */
    private static final void startGameFlow(boolean chooseLevel)
    {
        GameState.subPhase = 0;
        GameState.subState = 1;
        if(lives == 0)
        {
            continuesLeft--;
            lives = 5;
        }
        if(continuesLeft > 0 && !chooseLevel && !compactLayout)
        {
            changeScreen(28);
            return;
        }
        // A fresh run starts at level 0 with four continues and five lives, counts a game, and
        // queues play.
        currentLevel = 0;
        continuesLeft = 4;
        bonus = 0;
        lives = 5;
        GameState.games++;
        setPendingState(3);
    }

    /**
     * Returns 5 for difficulties 1 to 4 and -1 for anything else.
     */
    public static final int getColumnCount()
    {
        int columns = -1;
        switch(difficulty)
        {
        case 1: // '\001'
            columns = 5;
            break;

        case 2: // '\002'
            columns = 5;
            break;

        case 3: // '\003'
            columns = 5;
            break;

        case 4: // '\004'
            columns = 5;
            break;
        }
        return columns;
    }

    /**
     * Continues after the continue prompt: tells the controller, re-initialises GameState at the
     * current size, and queues play.
     */
    private static final void resumeGame()
    {
        menuHost.handleEvent(7);
        GameState.setSize(Device.getWidth(), Device.getHeight());
        GameState.init();
        setPendingState(3);
    }

    /**
     * Leaving for the main menu saves settings through a transition when they changed.
     */
    private static final void backToMainMenu()
    {
        menuHost.handleEvent(5);
        if(stepState[3] == 1){
            openTransition(1, 2);
        }else{
            changeScreen(2);
        }
            
    }

    /**
     * The selector text is laid out two arrow widths narrower so it fits between the arrows.
     */
    private static final void refreshSelector()
    {
        screens[11].addText(0, 1, Device.getString(entryTextIds[selectedIndex]), Renderer.entryIcons[selectedIndex], -1);
        screens[11].layout(Device.getWidth() - (rightLabel.width() << 1), Device.getHeight());
    }

    private static final void refreshToggles()
    {
        screens[20].setItemState(2, toggleStates[0] ? 0 : 1);
        screens[20].setItemState(3, toggleStates[1] ? 0 : 1);
        screens[20].setItemState(4, toggleStates[3] ? 0 : 1);
        screens[2].setItemState(3, toggleStates[2] ? 0 : 1);
        screens[2].setItemState(4, toggleStates[4] ? 0 : 1);
    }

    /**
     * Draws the attract scene from travel. fade rises to 256 over the first 1000 ms, wipeW is that
     * share of the width, and offset slides from half the width to 0 over 500 ms; on a 240-pixel
     * screen at 250 ms, fade is 64, wipeW 60 and offset 60.
     */
    private static final void drawAttract(Graphics g)
    {
        int w = Device.getWidth();
        int h = Device.getHeight();
        int fade;
        if((fade = Math.min(256, travel * 256 / 1000)) < 256)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
        }
        int wipeW = w * fade >> 8;
        int offset = Math.max(0, (w >> 1) - travel * (w >> 1) / 500);
        for(int backsIdx = 0; backsIdx < bandHeights.length; backsIdx++)
        {
            g.setColor(bandColors[backsIdx]);
            int bandH;
            if(backsIdx == bandHeights.length - 1)
                bandH = h - bandTops[backsIdx];
            else
                bandH = bandTops[backsIdx + 1] - bandTops[backsIdx];
            // Even bands sweep in from the right and odd bands from the left; while travel is
            // under 1000 each leading edge gets a point made of one-pixel lines that shorten away
            // from the band's middle.
            if((backsIdx & 1) == 0)
            {
                g.fillRect((offset + w) - wipeW, bandTops[backsIdx], wipeW, bandH);
                if(travel < 1000)
                {
                    int segs = (bandH * 3) / 2;
                    int seg = 0;
                    while(seg < segs) 
                    {
                        int y1 = bandTops[backsIdx] + (segs >> 1) + seg;
                        int y2 = bandTops[backsIdx] + (segs >> 1) - seg;
                        g.fillRect(((offset + w) - wipeW) - (segs - seg), y1, segs - seg, 1);
                        g.fillRect(((offset + w) - wipeW) - (segs - seg), y2, segs - seg, 1);
                        seg++;
                    }
                }
            } else
            {
                g.fillRect(-offset, bandTops[backsIdx], wipeW, bandH);
                if(travel < 1000)
                {
                    int segs = (bandH * 3) / 2;
                    for(int seg = 0; seg < segs; seg++)
                    {
                        int y1 = bandTops[backsIdx] + (segs >> 1) + seg;
                        int y2 = bandTops[backsIdx] + (segs >> 1) - seg;
                        g.fillRect(-offset + wipeW, y1, segs - seg, 1);
                        g.fillRect(-offset + wipeW, y2, segs - seg, 1);
                    }

                }
            }
        }

        int baseX = (w >> 1) - 12;
        int baseY = h >> 1;
        int shake = 0;
        // Wobble radius of the pieces, falling from 13 at 1500 ms to 0 at 7000 ms.
        int spin = Math.max((7000 - travel) * 24 / 10000, 0);
        // Each moving triangle is drawn as three filled triangles whose rows take their colour
        // from bandColor.
        if((stage == 0 || stage == 1) && travel >= 1500)
            for(int idx = 0; idx < 5; idx++)
            {
                int cloudCx = cloudX[idx] >> 16;
                int cloudCy = cloudY[idx] >> 16;
                int hx = (GameState.sin(cloudAngle[idx]) * cloudW[idx]) >> 16;
                int hy = (-GameState.sin(cloudAngle[idx] + 64) * cloudW[idx]) >> 16;
                int tipX = cloudCx - (GameState.sin(cloudAngle[idx] + 64) * cloudH[idx] >> 16);
                int tipY = cloudCy - (GameState.sin(cloudAngle[idx]) * cloudH[idx] >> 16);
                fillGradient(g, cloudCx + hx, cloudCy + hy, cloudCx - hx, cloudCy - hy, tipX + hx, tipY + hy, 1);
                fillGradient(g, cloudCx - hx, cloudCy - hy, tipX - hx, tipY - hy, tipX + hx, tipY + hy, 1);
                fillGradient(g, cloudCx + (hx * 3) / 2, cloudCy + (hy * 3) / 2, cloudCx - (hx * 3) / 2, cloudCy - (hy * 3) / 2, cloudCx - (hy * 3) / 2, cloudCy + (hx * 3) / 2, 1);
            }

        // Shake peaks at the start of each second of the countdown and fades to 0 halfway through:
        // at 7200 ms k is 300, so the offset is (random % 32) * 300 / 1000.
        if(stage == 1 || stage == 2 && travel < 11000)
        {
            int k = 500 - ((travel - 7000) % 1000);
            if(k < 0)
                k = 0;
            shake = ((GameState.random() % 32) * k) / 1000;
        }
        int particleIdx = 0;
        if(stage != 3 && travel >= 1500)
        {
            // Draws a 4 by 9 grid of pieces; the middle three columns use sprite 0 and the outer
            // ones two stacked copies of sprite 1, 17 pixels apart.
            for(int row = -2; row < 2; row++)
            {
                for(int col = -4; col < 5; col++)
                {
                    int x = baseX + col * 26;
                    int y = baseY + (row * 32);
                    // Outer columns arrive later: the distance for column 4 reaches 0 at travel
                    // 6200 and for column 0 at 3000, and is squared and scaled by the width, so
                    // pieces ease in from the sides.
                    int bend = 1500 + Math.abs(col * 400) - (travel >> 1);
                    bend = Math.max(0, bend);
                    bend = Math.max(0, (bend * bend * w) / 160000);
                    if(col < 0)
                        bend = -bend;
                    x += bend;
                    y += shake;
                    int drawX;
                    int drawY;
                    // In stage 2 each cell is offset by its own particle, using 36 of the 54
                    // particle slots in grid order.
                    if(stage == 2)
                    {
                        int x2 = x << 16;
                        int y2 = y << 16;
                        x2 += particleX[particleIdx];
                        y2 += particleY[particleIdx];
                        drawX = x2 >> 16;
                        drawY = y2 >> 16;
                        particleIdx++;
                    } else
                    {
                        drawX = x + ((GameState.sin((travel >> 2) + (col << 4) + (row << 4)) * spin) >> 16);
                        drawY = y + ((GameState.sin(((travel >> 2) + (col << 4) + (row << 4)) + 64) * spin) >> 16);
                    }
                    if(Math.abs(col) > 1)
                    {
                        Renderer.sprites[1].draw(g, drawX, drawY);
                        Renderer.sprites[1].draw(g, drawX, drawY + 17);
                    } else
                    {
                        Renderer.sprites[0].draw(g, drawX, drawY);
                    }
                }

            }

        }
        if(stage == 2)
            flyer.draw(g, w >> 1, h >> 1);
        if(stage == 1)
        {
            // The countdown digit runs 3, 2, 1 from 7000 to 10000 ms, growing from scale 256 to
            // 768 within each second.
            int digit = 3 - (travel - 7000) / 1000;
            int scale = 256 + ((travel % 1000) * 256 * 2) / 1000;
            g.setColor(16777215);
            Renderer.digitImage.setFrame(digit);
            Renderer.drawScaled(g, Renderer.digitImage, w >> 1, h >> 1, digit, scale, false, true);
        }
    }

    // Colour of the band at row y, brightened by a sine wave that moves with time.
    private static final int bandColor(int y)
    {
        // The scan stops at the first band whose top is below y, so the band is the one before; a
        // y above the first top falls back to band 0.
        int idx = 0;
        for(idx = 0; idx < bandTops.length && y >= bandTops[idx]; idx++);
          int bi;
        if((bi = idx - 1) < 0)
            bi = 0;
        int c2 = bandColors[bi];
        int r = c2 >> 16;
        int gv = (c2 & 0xff00) >> 8;
        int b = c2 & 0xff;
        // Each channel gains tint plus a sine ripple scaled by tint that scrolls with travel, then
        // is clamped to 255.
        r += (GameState.sin(y + (travel >> 3)) * tint >> 16) + tint;
        gv += (GameState.sin(y + (travel >> 3)) * tint >> 16) + tint;
        b += (GameState.sin(y + (travel >> 3)) * tint >> 16) + tint;
        r = Math.min(255, r);
        gv = Math.min(255, gv);
        b = Math.min(255, b);
        return r << 16 | gv << 8 | b;
    }

    /**
     * Fills a triangle in horizontal strips step rows tall, each coloured by bandColor. Vertices
     * are sorted by y, then x is tracked in 16.16 fixed point along the long edge (slopeA) and the
     * upper and lower short edges (slopeB, slopeC).
     */
    public static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int step)
    {
        int tmp = y1;

        // Three compare-and-swap steps leave y1 <= y2 <= y3, with each x moving with its y.
        if(y1 > y3)       
        {
            y1 = y3;
            y3 = tmp;
            int tmpX = x1;
            x1 = x3;
            x3 = tmpX;
            
        }
        
        if(y1 > y2)       
        {
            tmp = y2;
            y2 = y1;
            y1 = tmp;
            int tmpX = x2;
            x2 = x1;
            x1 = tmpX;
        }
        if(y2 > y3)       
        {
            tmp = y2;
            y2 = y3;
            y3 = tmp;
            int tmpX = x2;
            x2 = x3;
            x3 = tmpX;
        }
        
        int cx1 = x1 << 16;
        int cx2 = x2 << 16;
        int cx3 = x3 << 16;
        
        // Dividing by at least 1 keeps flat edges from dividing by zero; a flat top simply skips
        // the upper loop.
        int slopeA = (cx3 - cx1) * step / Math.max(y3 - y1, 1);        
        int slopeB = (cx2 - cx1) * step / Math.max(y2 - y1, 1);
        int slopeC = (cx3 - cx2) * step / Math.max(y3 - y2, 1);   
        
        int leftX = cx1;
        int rightX = cx1;
        int py = y1;
        
        while(py < y2)
        {
            g.setColor(bandColor(py));
            
            // Whichever slope is smaller lies on the left, so the strip is drawn from that edge.
            if(slopeA <= slopeB)
            {
                g.fillRect(leftX >> 16, py, (rightX >> 16) - (leftX >> 16), step);
            } else
            {
                g.fillRect(rightX >> 16, py, (leftX >> 16) - (rightX >> 16), step);
            }
            leftX += slopeA;
            rightX += slopeB;
            py += step;
        }
        // The lower half follows the long edge and the second short edge from the middle vertex;
        // comparing that vertex with the long edge's x at the same row picks which side is left.
        rightX = cx2;
        if(cx2 >= leftX)
        {
            while(py < y3)
            {
                g.setColor(bandColor(py));
                g.fillRect(leftX >> 16, py, (rightX >> 16) - (leftX >> 16), step);
                leftX += slopeA;
                rightX += slopeC;
                py += step;
            }
        } else
        {
            while(py < y3)
            {
                g.setColor(bandColor(py));
                g.fillRect(rightX >> 16, py, (leftX >> 16) - (rightX >> 16), step);
                leftX += slopeA;
                rightX += slopeC;
                py += step;
            }
        }
    }

    /**
     * Advances the attract timeline: stage 1 at 7000 ms, 2 at 10000 ms, 3 at 16000 ms, and the end
     * at 17000 ms or on any key.
     */
    private static final void updateAttract(int delta)
    {
        travel += delta;
        switch(stage)
        {
        case 0: // '\0'
            if(travel >= 7000)
                stage = 1;
            if(travel >= 1500){
                // Brightness rises from 0 at 1500 ms to 64 at 3500 ms, then stage 1 lowers it back
                // to 0 by 10000 ms.
                tint = Math.min(64, ((travel - 1500) * 64) / 2000);
            }else{
                tint = 0;
            }
            break;

        case 1: // '\001'
            tint = 64 - ((travel - 7000) * 64) / 3000;
            if(travel >= 10000)
                stage = 2;
            break;

        case 2: // '\002'
            flyer.update(delta);
            if(travel >= 16000)
                stage = 3;
            break;
        }
        if(stage == 0 || stage == 1)
        {
            int idx = 0;
            while(idx < 5) 
            {
                cloudTimer[idx] -= delta << 1;
                // Triangles move along their heading, scaled from a 176x208 reference screen; the
                // speed factor 1 + (2 * idx) / 5 is 1 for the first three and 2 for the last two.
                cloudX[idx] += ((GameState.sin(cloudAngle[idx] + 64) * delta * (1 + (2 * idx) / 5)) >> 3) * Device.getWidth() / 176;
                cloudY[idx] += ((GameState.sin(cloudAngle[idx]) * delta * (1 + (2 * idx) / 5)) >> 3) * Device.getHeight() / 208;
                // An expired timer respawns the triangle half a screen off the left (even index)
                // or right (odd index), heading across; the timer drops at twice real time, so new
                // spawns come every 2 to 4 seconds.
                if(cloudTimer[idx] < 0)
                {
                    cloudTimer[idx] = 4000 + Math.abs(GameState.random() % 4000);
                    if((idx & 1) == 0)
                    {
                        cloudX[idx] = -(Device.getWidth() / 2) << 16;
                        cloudAngle[idx] = GameState.random() % 24;
                    } else
                    {
                        cloudX[idx] = (Device.getWidth() * 3) / 2 << 16;
                        cloudAngle[idx] = 128 + (GameState.random() % 24);
                    }
                    cloudY[idx] = (Device.getHeight() << 15) + (GameState.random() % (Device.getHeight() << 14));
                    int minH = Device.getHeight() / 20;
                    int maxH = 2 * minH;
                    int minW = Device.getHeight() / 5;
                    int maxW = 3 * minW;
                    // Math.abs keeps the random sizes inside their ranges, since the remainder of
                    // a negative random number is negative.
                    cloudW[idx] = minH + Math.abs(GameState.random() % (maxH - minH));
                    cloudH[idx] = minW + Math.abs(GameState.random() % (maxW - minW));
                }
                idx++;
            }
        } else
        if(stage == 2)
        {
            int j = 0;
            while( j < particleX.length) 
            {
                particleX[j] += particleVx[j] * delta;
                particleY[j] += particleVy[j] * delta;
                // Pieces fall under a constant downward acceleration of 13 per millisecond.
                particleVy[j] += 13 * delta;
                j++;
            }
        }
        // Ending stops sound and queues the main menu form.
        if(inputFlags != 0 || travel >= 17000)
        {
            Device.stopAll();
            setPendingState(1);
            changeScreen(2);
        }
    }

    /**
     * Builds the attract scene for the current screen size; the loader calls it at step 40 of
     * phase 4.
     */
    private static final void initAttract()
    {
        flyer = new Label(Label.load(new int[] {
            262245
        }), false);
        bandTops = new int[bandHeights.length];
        int top = 0;
        // Band tops are running sums of the percentages: on a 320-pixel screen they are 0, 51,
        // 159, 200, 203 and 279, and the last band runs to the bottom.
        for(int idx = 0; idx < bandHeights.length; idx++)
        {
            bandTops[idx] = top;
            top += Device.getHeight() * bandHeights[idx] / 100;
        }

        particleX = new int[54];
        particleY = new int[54];
        particleVx = new int[54];
        particleVy = new int[54];
        // The first 27 pieces get random velocities scaled from the 176x208 reference screen,
        // starting at offset 0.
        for(int idx = 0; idx < 27; idx++)
        {
            particleX[idx] = particleY[idx] = 0;
            particleVx[idx] = (GameState.random() % 6553) * Device.getWidth() / 176;
            particleVy[idx] = (GameState.random() % 6553) * Device.getHeight() / 208;
        }

    }

    static 
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

}
