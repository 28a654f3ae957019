/*
 * Runs a side-scrolling fighting game on a fixed 240x320 MIDP canvas as one state machine keyed by
 * the byte state. A game thread in run() advances the current state every frameDelay ms and
 * repaints, paint() draws it, and keyPressed and pointerPressed turn input into state changes. The
 * enter* helpers set nextState and call beginLoading, whose LoadingScreen worker runs setupStage;
 * the game thread switches to nextState once stageReady is set. During play the hero and weapon
 * sit at sprites indices 0 and 1, with enemies and the crate from index 2. updateWaves fires
 * waves, crates, cutscenes and stories at exact scrollProgress values, and one five-int record
 * holds the save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Texts for main-menu entries 3 and 4, chosen as introTexts[selection - 3] and wrapped by
     * wrapText at screenWidth - 35. A newline with no pending latin word emits the current line,
     * so the leading runs of newlines become blank rows that push the text down the info screen.
     */
    public static final String[] introTexts = {"\n\n\n\n\n- \u64cd\u4f5c\u8bf4\u660e -\n2\u952e\uff1a\u5411\u4e0a\u884c\u8d70\n4\u952e\uff1a\u5411\u5de6\u884c\u8d70\n6\u952e\uff1a\u5411\u53f3\u884c\u8d70\n8\u952e\uff1a\u5411\u4e0b\u884c\u8d70\n5\u952e\uff1a\u653b\u51fb\u654c\u4eba\n1\u952e\uff1a\u91ca\u653e\u5fc5\u6740\u6280\n\n",
            "\n\n\u793a\u4f8b\u6e38\u620f\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n\u670d\u52a1\u63d0\u4f9b:\n\u793a\u4f8b\u6e38\u620f\u79d1\u6280\u6709\u9650\u516c\u53f8\n\u7f51\u5740:\nwww.publisher.example\n\n\u5ba2\u670d\u7535\u8bdd:\n000-00000000\n0000000000\n\u90ae\u7bb1:\nservice@publisher.example\n\n"};
    /**
     * Chapter stories, indexed by chapter in setupStage(116) before that method increments
     * chapter. The story after character select reads entry 0 and the one after chapter 1's boss
     * reads entry 1. After chapter 5's boss, entry 5 is shown and chapter is left at 6, which
     * keyPressed treats as the end of the game.
     */
    public static final String[] storyTexts = {"\n\n\n\n\n\n\n\n        \u851a\u5c71\u6218\u5f79\u540e\uff0c\u53cc\u65b9\u90fd\u8c03\u6574\u4e86\u6218\u7565\u3002\u79c0\u5409\u773c\u89c1\u53cd\u653b\u65e0\u671b\uff0c\u53ea\u5f97\u7ee7\u7eed\u786e\u4fdd\u9632\u7ebf\uff0c\u5728\u671d\u9c9c\u5357\u90e8\u7ad9\u7a33\u4e4b\u540e\u518d\u8695\u98df\u671d\u9c9c\u3002\u800c\u660e\u519b\u867d\u7ecf\u851a\u5c71\u60e8\u8d25\uff0c\u4f46\u4e3b\u529b\u672a\u635f\uff0c\u800c\u4e14\u56fd\u5185\u53c8\u6d3e\u9648\u9074\u548c\u9093\u5b50\u9f99\u7684\u6c34\u519b\u524d\u6765\u52a9\u9635\u3002\u671d\u9c9c\u6c34\u519b\u4e5f\u5f97\u5230\u4e86\u52a0\u5f3a\uff08\u5df2\u67095000\u4f59\u4eba\uff09\u3002\u7edf\u5e05\u90a2\u73a0\u5f53\u673a\u7acb\u65ad\uff0c\u902e\u6355\u5185\u5978\u6c88\u60df\u656c\uff0c\u5927\u4f1a\u8bf8\u5c06\uff0c\u5206\u5175\u4e09\u8def\u5411\u4f4d\u4e8e\u671d\u9c9c\u5357\u65b9\u7684\u65e5\u519b\u6cbf\u6d77\u636e\u70b9\u6251\u6765\u3002\u897f\u8def\u519b\u9a6c\u62b5\u8fbe\u987a\u5929\u57ce\uff0c\u5927\u6218\u4e00\u89e6\u5373\u53d1\u2026\u2026\n",
            "\n\n\n\n\n\n\n\n        \u516c\u51431598\u5e748\u6708\uff0c\u4e30\u81e3\u79c0\u5409\u4e8e\u75c5\u6b7b\u4e8e\u4eac\u90fd\u4f0f\u89c1\uff0c\u4e34\u6b7b\u524d\u4e0b\u4ee4\u4fb5\u671d\u65e5\u519b\u5168\u7ebf\u64a4\u9000\u3002\u6d88\u606f\u572810\u6708\u4f20\u5230\u671d\u9c9c\uff0c\u65e5\u519b\u987f\u65f6\u9677\u5165\u6df7\u4e71\u4e4b\u4e2d\u3002\n\n        \u660e\u671d\u8054\u519b\u65b9\u9762\u95fb\u8baf\u540e\u58eb\u6c14\u5927\u632f\uff0c\u5f00\u59cb\u52a0\u7d27\u8fdb\u653b\n",
            "\n\n\n\n\n\n\n\n        \u8054\u519b\u52a0\u5f3a\u653b\u52bf\uff0c\u65e5\u519b\u65e0\u5fc3\u8fce\u6218\uff0c\u7eb7\u7eb7\u5f00\u59cb\u64a4\u9000\u3002\u4e1c\u90e8\u9a7b\u897f\u751f\u6d66\u3001\u6881\u5c71\u3001\u7af9\u5c9b\u5404\u90e8\u5728\u91dc\u5c71\u96c6\u7ed3\uff0c\u5019\u8239\u56de\u56fd\uff1b\u4e2d\u90e8\u9a7b\u5c45\u660c\u5404\u90e8\u5c31\u5730\u4e0a\u8239\uff0c\u5f84\u8fd4\u672c\u56fd\uff1b\u897f\u90e8\u9a7b\u987a\u5929\u3001\u6cd7\u5ddd\u3001\u5357\u6d77\u3001\u56fa\u57ce\u5404\u90e8\u5f85\u4e1c\u90e8\u65e5\u519b\u64a4\u79bb\u540e\uff0c\u5206\u5934\u5230\u5de8\u6d4e\u5c9b\u96c6\u7ed3\u56de\u56fd\u3002 \u660e\u671d\u8054\u519b\u5f97\u77e5\u65e5\u519b\u7684\u8ba1\u5212\u540e\uff0c\u505a\u51fa\u76f8\u5e94\u90e8\u7f72\uff1a\u4e3b\u529b\u7531\u53e4\u4eca\u5c9b\u5411\u4e1c\u63a8\u8fdb\u5230\u5de6\u6c34\u8425\u4ee5\u4e1c\u6d77\u9762\uff1b\u5728\u5de6\u6c34\u8425\u5efa\u7acb\u524d\u8fdb\u57fa\u5730\u548c\u8054\u5408\u4f5c\u6218\u6307\u6325\u6240\uff1b\u4ee5\u4e00\u90e8\u5206\u5175\u529b\u5360\u9886\u732b\u5c9b\uff0c\u5c01\u9501\u5149\u9633\u6e7e\uff0c\u622a\u65ad\u5c0f\u897f\u884c\u957f\u7684\u9000\u8def\uff0c\u4ee5\u4e00\u90e8\u5206\u5175\u529b\u5728\u9732\u6881\u6d77\u4ee5\u4e1c\u6d77\u57df\u5de1\u903b\uff0c\u76d1\u89c6\u6cd7\u5ddd\u3001\u5357\u6d77\u3001\u56fa\u57ce\u65e5\u519b\u7684\u52a8\u5411\u3002\n",
            "\n\n\n\n\n\n\n\n        17\u65e5\uff0c\u9a7b\u6cd7\u5ddd\u7684\u7b2c5\u519b\u4e3b\u529b\uff0c\u5728\u5c9b\u6d25\u4e49\u5f18\u7684\u7387\u9886\u4e0b\uff0c\u5206\u4e58500\u591a\u8258\u6218\u8239\u9a76\u51fa\u6e2f\u53e3\uff0c\u5411\u9732\u6881\u6d77\u75be\u8fdb\uff0c\u4f01\u56fe\u89e3\u5c0f\u897f\u884c\u957f\u4e4b\u56f4\u3002\u8054\u5408\u8230\u961f\u5f97\u77e5\u540e\uff0c\u51b3\u5b9a\u5728\u9732\u6881\u4ee5\u897f\u6d77\u9762\uff0c\u5305\u56f4\u548c\u6b7c\u706d\u9a70\u63f4\u4e4b\u654c\u3002\u660e\u671d\u8001\u5c06\u9093\u5b50\u9f99\u7387\u51751000\uff0c\u9a7e3\u8258\u5de8\u8230\u4e3a\u524d\u950b\uff0c\u5f85\u65e5\u519b\u8230\u961f\u901a\u8fc7\u6d77\u5ce1\u540e\uff0c\u8fc2\u56de\u5230\u4fa7\u540e\u8fdb\u653b\uff0c\u65ad\u5176\u9000\u8def\uff1b\u4e3b\u5e05\u9648\u78f7\u7387\u660e\u519b\u4e3b\u529b\u4e3a\u5de6\u519b\uff0c\u6cca\u4e8e\u6606\u9633\u4e4b\u7af9\u5c9b\uff0c\u674e\u821c\u81e3\u7387\u671d\u9c9c\u6c34\u5e08\u4e3a\u53f3\u519b\uff0c\u8fdb\u6cca\u5357\u6d77\u4e4b\u89c2\u97f3\u6d66\uff0c\u5f85\u673a\u4e0e\u660e\u519b\u5939\u51fb\u65e5\u519b\u3002\n\n        18\u65e5\u6df1\u591c\uff0c\u5c9b\u6d25\u4e49\u5f18\u8230\u961f\u4e3b\u529b\u9a76\u81f3\u9732\u6881\u4ee5\u897f\u6d77\u9762\uff0c\u8fdb\u5165\u660e\u671d\u8054\u5408\u8230\u961f\u7684\u4f0f\u51fb\u5708\u3002\n",
            "\n\n\n\n\n\n\n\n        \u6fc0\u6218\u4e00\u591c\uff0c\u65e5\u519b\u635f\u5931\u6218\u823940\u4f59\u8258\uff0c\u5c9b\u6d25\u4e49\u5f18\u65e0\u5fc3\u604b\u6218\uff0c\u4e0b\u4ee4\u7a81\u56f4\u3002 19\u65e5\u51cc\u6668\uff0c\u65e5\u672c\u8230\u961f\u4e58\u7740\u5927\u96fe\u5f25\u6f2b\uff0c\u52c9\u5f3a\u51b2\u51fa\u5305\u56f4\u5708\u3002\u8054\u5408\u8230\u961f\u7d27\u8ffd\u4e0d\u820d\u3002\u65e5\u519b\u53ea\u5f97\u4f5c\u56f0\u517d\u6597\u3002\u9093\u5b50\u9f99\u7684\u65d7\u8230\u4e00\u9a6c\u5f53\u5148\uff0c\u51b2\u5165\u654c\u8230\u7fa4\u4e2d\uff0c\u4f46\u4e0d\u5e78\u88ab\u706b\u7bad\u51fb\u4e2d\u3002\u65e5\u519b\u4e5f\u8ba4\u51fa\u4e86\u8fd9\u8258\u6d77\u6218\u4e2d\u6700\u82f1\u52c7\u65e0\u754f\u7684\u660e\u519b\u6218\u8239\uff0c\u7acb\u5373\u8c03\u52a8\u4f17\u591a\u654c\u8230\u56f4\u653b\u3002\u65d7\u8230\u5e26\u7740\u718a\u718a\u5927\u706b\u5de6\u51b2\u53f3\u7a81\uff0c\u8001\u5c06\u9093\u5b50\u9f99\u987d\u5f3a\u6218\u6597\u5230\u6700\u540e\u4e00\u53e3\u6c14\uff0c\u4e0d\u5e78\u58ee\u70c8\u727a\u7272\u3002 \u674e\u821c\u81e3\u53d1\u73b0\u9093\u5b50\u9f99\u7684\u65d7\u8230\u8d77\u706b\u71c3\u70e7\uff0c\u7acb\u5373\u8d76\u6765\u6551\u63f4\uff0c\u4e0d\u5e78\u9014\u4e2d\u88ab\u6d41\u5f39\u51fb\u4e2d\u3002\u4ed6\u5c06\u8863\u7532\u4ea4\u4f84\u513f\u674e\u839e\uff0c\u5429\u5490\u5176\u4ee3\u66ff\u81ea\u5df1\u6307\u6325\u4f5c\u6218\uff0c\u4e0d\u4e45\uff0c\u5c31\u5408\u4e0a\u4e86\u53cc\u773c\u3002\n",
            "\n\n\n\n\n\n\n\n        \u9732\u6881\u6d77\u4e4b\u6218\uff0c\u8054\u5408\u8230\u961f\u5171\u51fb\u6c89\u548c\u711a\u6bc1\u65e5\u8230450\u4f59\u8258\uff0c\u6570\u4ee5\u4e07\u8ba1\u7684\u65e5\u519b\u5c06\u58eb\u4e27\u547d\uff0c\u9732\u6881\u6d77\u4e4b\u6218\u4ee5\u4e2d\u671d\u8054\u519b\u7684\u8f89\u714c\u80dc\u5229\u800c\u544a\u7ec8\uff0c\u540c\u65f6\u4e5f\u7ed3\u675f\u4e86\u5386\u65f67\u5e74\u7684\u58ec\u8fb0\u6218\u4e89\u3002\n\n        \u94c1\u9a6c\u51b0\u6cb3\uff0c\u65cc\u65d7\u62db\u5c55\uff0c\u957f\u957f\u7684\u961f\u4f0d\u4f34\u7740\u80dc\u5229\u7684\u9523\u9f13\u58f0\u6e10\u6e10\u8fdc\u53bb\uff0c\u7ecf\u5386\u4e86\u957f\u8fbe7\u5e74\u7684\u8840\u6218\uff0c\u671d\u9c9c\u7684\u4e09\u5343\u91cc\u6c5f\u5c71\u4e00\u5bf8\u4e0d\u5c11\uff0c\u5dcd\u7136\u50b2\u5367\u9e2d\u7eff\u6c5f\u7554\u3002\u5728\u5b83\u80cc\u540e\uff0c\u5c31\u662f\u6cf1\u6cf1\u4e2d\u534e\uff01\n"};

    // game states: 99 sound prompt, 100 logo, 101 main menu, 102 game over, 103 victory,
    // 104 character select, 105 info text, 106 saving, 107 title, 108 play, 109 dialog,
    // 110 loading, 112 options, 114 special attack, 115 cutscene, 116 chapter story,
    // 117 difficulty select, 118 paused, 119 weapon swap, -1 exit
    public static byte state;
    /**
     * State that pauseGame interrupted; resumePlay restores it and then writes -1.
     */
    public static byte pausedState;
    /**
     * Target of the current load: the enter* helpers write it before beginLoading, the loading
     * worker passes it to setupStage, and run() switches to it once stageReady is set.
     */
    public static byte nextState;

    // fonts
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Used only for the saving message in state 106, after which paint switches back to smallFont.
     */
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // input flags
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    /**
     * Set while an attack, stagger or knockdown plays. keyPressed drops every key while it is set,
     * except the unpause key of state 118, which is tested before it.
     */
    public static boolean inputLocked;
    /**
     * Set by the attack key and cleared by any key release. While it is set, a left or right press
     * does not start walking, and an idle hero standing on a drop starts the pickup action 20
     * instead of attacking.
     */
    public static boolean attackPressed;
    /**
     * Game loop thread started by the constructor; it ends when state becomes -1, when running
     * turns false or when the loop throws.
     */
    private Thread thread;
    /**
     * Target frame length in milliseconds; run() sleeps for whatever part of it the frame did not
     * use.
     */
    public static int frameDelay;
    /**
     * Fixed at 240 by 320 in the constructor instead of being read from the canvas, so every
     * layout offset and touch rectangle here assumes that size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Shared generator for the wave choice, crate kind, heal drops and the enemies' attack rolls.
     */
    public static Random random = new Random();
    /**
     * Read-only text grid for the info screen (105) and the chapter story (116). run() advances
     * its scroll every frame, and keyPressed drops it when the screen is left.
     */
    public ItemGrid activeMenu;
    /**
     * Frames left for the saving message. paint counts it down once per draw in state 106 and
     * resumes play at zero, so the 15 set by the options menu shows the message for about 15
     * frames.
     */
    public int savingTimer = 0;

    // entity list, drawn sorted by y
    public static Vector sprites = new Vector();
    /**
     * Counts run() iterations; finishLoading and some setupStage branches reset it, so it measures
     * frames since the current screen loaded. The logo gives way to the sound prompt after 60
     * frames (about 4.5 s at 75 ms). Its parity picks the crate spawn point, and it drives the
     * character-select blink.
     */
    public static int frameCounter;
    /**
     * Step of the current cutscene script; setupStage(115) sets it to 0, and run() adds one per
     * frame of state 115 while scriptAdvancing is true. A step that opens a dialog (state 109)
     * therefore holds it until the dialog returns to 115, and the next frame moves on to the
     * following step.
     */
    public static int scriptStep;
    /**
     * Time when the last combo attack began; an attack started less than 800 ms later continues
     * the combo.
     */
    public static long lastAttackTime;
    /**
     * Combo position 0 to 2, which keyPressed maps to player actions 10, 12 and 14. The press
     * after the third hit pushes it to 3, which wraps back to 0.
     */
    public int comboCount;
    /**
     * Story chapter: 0 until the first story, then raised by each setupStage(116), so levels run
     * in chapters 1 to 5. It picks backgrounds, enemy images, wave tables and the drop base, and
     * it is what the save stores.
     */
    public int chapter = 0;
    /**
     * Cutscene and level counter from 1 to 11, which runStageScript raises once per cutscene
     * before it starts play. setupStage(115) picks the cutscene by it, and setupStage(108) picks a
     * level's enemy images by chapter and stage together.
     */
    public int stage = 1;
    /**
     * Id of the enemy the player hit last. While a wave is active and this is above 1 (the
     * weapon's id), paint shows that enemy's portrait and health bar; an enemy death resets it to
     * 0.
     */
    public static int targetId;
    public ItemGrid optionsMenu;
    public Image optionsBgImage;
    public Image optionsTextImage;
    public Image pauseImage;
    public Image pauseBgImage;
    public String dialogSpeaker;
    /**
     * Frames of immunity after a lost life or a respawn. collideEnemy ignores hits while it is
     * positive, and paint decrements it and flips player and weapon visibility on each drawn
     * frame, so the 40 set by respawnPlayer gives about 40 blinking frames.
     */
    public static int invincibleTimer = 0;
    /**
     * run() keeps looping while this is true.
     */
    public boolean running = true;
    public SoundPlayer sound = new SoundPlayer();
    /**
     * Sound setting toggled by the sound prompt and both menus; the main menu also reads it to
     * choose the frame of the sound icon.
     */
    public static boolean soundMuted;
    public Image goImage;
    public Image softKeyImage;
    public Image soundPromptImage;
    /**
     * Frames left for the go arrow started by a wave clear. paint draws the arrow when the timer
     * mod 6 is 2 to 5, four frames in every six, and counts the timer down.
     */
    public int goFlashTimer = 0;
    public Image hudBar;
    public Image enemyPortraits;
    public Image headIcon;
    public static Image logoImage;
    public static Image charSelectBg;
    public static Image mainBgImage;
    public static Image titleImage;
    public static Image[] titleFrames;
    public static Image menuTextBg;
    public static Image[] menuTexts;
    public static Image[] toggleIcons;
    public static Image[] heroCards;
    public static Image statsPanel;
    public static Image infoBgImage;
    public static Image gameOverImage;
    public static Image winImage;
    public ItemGrid mainMenu;
    public ItemGrid characterMenu;
    /**
     * Hero and weapon actors shown as previews on character select and reused as the two heroes in
     * cutscenes.
     */
    public Actor zcxSprite;
    public Actor jianSprite;
    public Actor zdsSprite;
    public Actor qiangSprite;
    /**
     * Draw counter for the title and main menu; paint increments it per draw and uses menuTick % 3
     * to cycle three title frames.
     */
    public int menuTick;
    /**
     * When false, run() stops raising scriptStep so that one script step can span many frames, as
     * the messenger walks in stages 5, 7 and 9 do.
     */
    public boolean scriptAdvancing;
    /**
     * Index of the first wrapped dialog line on screen; drawDialog shows it and the line after it.
     */
    public int dialogLine = 0;
    /**
     * Wrapped lines of the dialog shown in state 109; wrapText always leaves a final entry, which
     * may be empty.
     */
    public static String[] dialogLines;
    /**
     * Image of the item an opened crate dropped, or null. While it is set, it is drawn at dropX,
     * dropY and shifted left with the scrolling ground, and canPickUpDrop tests the hero against
     * that point.
     */
    public Image dropImage;
    public int dropX;
    public int dropY;
    /**
     * Index into dropNames of the current drop, read by applyDrop.
     */
    public int dropIndex;
    /**
     * Per-chapter offset for weapon drops: 0 in chapters 1 and 4, 2 in chapters 2 and 3 and 4 in
     * chapter 5. Chapter 5 with hero 1 gives dropNames[3 + 4 + 1], the last entry.
     */
    public int dropBase;
    /**
     * Drop files: entries 0 to 2 are healing items worth 20, 40 and 80 health in applyDrop.
     * Entries 3 to 8 are weapon names that weaponIndex finds in weaponNames.
     */
    public static String[] dropNames = {"shiwu1", "shiwu2", "shiwu3", "jian2", "qiang2", "jian3", "qiang3", "jian4", "qiang4"};
    /**
     * Single crate actor reused for every crate: setupStage(108) builds it, spawnCrate re-adds it
     * to the end of sprites, and the crate code in run() expects it at index 2.
     */
    public Actor crate;
    /**
     * True while the crate is in sprites; wave clearing then leaves index 2 alone. The crate
     * leaves when it scrolls past x = -10 or once it has been opened.
     */
    public boolean crateActive = false;
    /**
     * Two crate spawn points picked by frameCounter parity. spawnCrate adds 66 to x, giving 246,
     * just past the right edge of the 240-pixel screen, so the crate scrolls in with the ground.
     */
    public static int[] crateSpawnX = {180, 180};
    public static int[] crateSpawnY = {130, 195};
    /**
     * Controlled hero, at sprites index 0 during play; loops over enemies start at index 2 to skip
     * it and the weapon.
     */
    public Actor player;
    /**
     * Weapon drawn on top of the hero, kept at index 1 with id 1; updatePlayer moves it to the
     * hero's position every frame.
     */
    public Actor weapon;
    /**
     * Sprite file stems per hero, indexed by selectedCharacter.
     */
    public static String[] heroFiles = {"zcx", "zds"};
    public static int selectedCharacter;
    /**
     * True from a wave spawn until the clear check in run() finds no enemies. It stops scrolling,
     * and its clear adds one to scrollProgress so the same trigger value does not spawn the wave
     * again.
     */
    public boolean waveActive = false;
    /**
     * When true, walking moves the hero; drawScrollingLayer clears it while the world scrolls, so
     * the hero holds position. Up, down and left presses set it again but the right key does not,
     * so holding right at the centre keeps the world scrolling instead of walking.
     */
    public boolean moveEnabled = true;
    /**
     * True from a lost life until the hero walks back in past x = 20. Meanwhile keyPressed ignores
     * play keys and keyReleased leaves rightPressed set, so the hero walks in on his own.
     */
    public boolean respawning = false;
    /**
     * Horizontal offsets of four background layers, moved by drawScrollingLayer and zeroed by
     * setupStage(108).
     */
    public int layerScroll0;
    public int layerScroll1;
    public int layerScroll2;
    public int layerScroll3;
    /**
     * Weapon files indexed by selectedWeapon: even entries are jian weapons and odd ones qiang, so
     * each hero's starting weapon index equals selectedCharacter.
     */
    public static String[] weaponNames = {"jian", "qiang", "jian2", "qiang2", "jian3", "qiang3", "jian4", "qiang4"};
    /**
     * Index of the current weapon in weaponNames; it is saved with the progress and rebuilt into
     * an actor by setupStage(108).
     */
    public static int selectedWeapon;
    /**
     * Entity tally: setupStage(108) sets it to 1, each spawned enemy and the crate add one, and
     * deaths and crate removal subtract one. spawnEnemy uses the new value as the enemy's id, and
     * a tally of 1 or less also clears a wave.
     */
    public static int entityCount;
    /**
     * Enemies spawned and not yet dead; the clear check in run() ends the wave when this reaches
     * zero.
     */
    public static int enemiesAlive;
    /**
     * Banner shown during the special attack, switched between two images on alternate uses by
     * safetyToggle.
     */
    public Image safetyText;
    public AnimatedSprite safetyAnim;
    /**
     * Frames since the special attack began; paint uses it as a timeline and ends the attack at
     * 30.
     */
    public int safetyCounter;
    public boolean safetyToggle;
    /**
     * Lives read from the save by loadProgress, applied by setupStage(108) when resumeFromSave is
     * set.
     */
    public int loadedLives;
    /**
     * Hero stats carried from one level to the next: updateWaves stores them before a cutscene or
     * story, and setupStage(108) restores them unless newGame is set.
     */
    public int savedLives = 8;
    public int savedHealth;
    public int savedPower;
    /**
     * Set by loadProgress so that the next setupStage(108) starts with the saved lives and full
     * health and power; that setup then clears it.
     */
    public boolean resumeFromSave;
    /**
     * Per-level enemy sprite sheets; spawnWave draws only from slots 0 and 1.
     */
    public Image[] enemyImages;
    public SpriteData[] enemyData;
    public static Image hemoImage;
    public static SpriteData hemoData;
    /**
     * Level progress: drawScrollingLayer adds one per scrolled frame, and a wave clear or crate
     * spawn adds one to step past its trigger. updateWaves acts on exact values, and
     * runStageScript jumps it to 210 or 260 to start a boss fight.
     */
    public int scrollProgress;
    public Image bgImage;
    public Image downBgImage;
    public Image frameImage;
    /**
     * Set by scrollBackground while the hero stands past screen centre plus 15 with no wave, so
     * the world scrolls and pushes the hero back even without the right key.
     */
    public boolean autoScrolling = false;
    /**
     * Pixels per scrolled frame: 4 while auto scrolling, otherwise 3; the crate and the drop move
     * by the same amount.
     */
    public int scrollSpeed = 3;
    public ItemGrid difficultyMenu;
    public Image difficultyBg;
    public Image difficultyTitle;
    public Image selectLabel;
    /**
     * -1, 0 or 1 from the difficulty menu. Each step adds 4 to the damage enemies deal, takes 4
     * from the damage the hero deals and raises the attack chance of blocked enemies.
     */
    public int difficulty;
    /**
     * Loading screen whose worker thread runs setupStage; finishLoading drops it.
     */
    public LoadingScreen loadingScreen;
    /**
     * Cleared by beginLoading and set by setupStage as its last step; run() polls it in state 110
     * before switching to nextState.
     */
    public boolean stageReady = false;
    public Image loadingImage;
    /**
     * Set when the difficulty menu loads, so the first level keeps the new hero's own stats
     * instead of copying savedLives, savedHealth and savedPower; setupStage(108) clears it.
     */
    public boolean newGame;
    /**
     * Last menu row chosen by touch. Touching that row again sends a confirm key, so the first
     * touch selects a row and the second activates it; -1 means no row yet.
     */
    public int lastPointerValue;

    // every method returns early unless its seed matches SplashCanvas.table
    public static int checkSeed0 = 53109;
    public static int checkSeed1 = 29198;
    public static int checkSeed2 = 25006;
    public static int checkSeed3 = 33022;
    public static int checkSeed4 = 16106;
    public static int checkSeed5 = 4015;
    public static int checkSeed6 = 34039;
    public static int checkSeed7 = 11474;

    static {
        String[] heroDisplayNames = {"\u7956\u627f\u8bad", "\u67e5\u5927\u53d7"};
    }

    /**
     * Sets up a full-screen canvas of fixed size and registers itself as the ItemGrid listener. It
     * loads the logo, the soft-key sheet, the sound prompt and the background MIDI, then starts
     * the game thread in the logo state with 75 ms frames.
     */
    public GameCanvas() {
        lastPointerValue = -1;
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        ItemGrid.listener = this;
        logoImage = loadImage("/Image/logo/logo.png");
        state = 100;
        softKeyImage = loadImage("/Image/system/1.png");
        soundPromptImage = loadImage("/Image/system/sound.png");
        sound.loadPlayer("/Image/sound/bg.mid", "audio/midi");
        frameDelay = 75;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Queues play (108) through the loading screen; setupStage builds the level from the current
     * chapter and stage.
     */
    private void startGame() {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return;
        }
        nextState = 108;
        beginLoading();
    }

    /**
     * Loads the title state 107, whose paint calls enterMainMenu on its first draw.
     */
    private void enterTitleScreen() {
        if (checkSeed2 != SplashCanvas.table[2]) {
            return;
        }
        nextState = 107;
        beginLoading();
    }

    /**
     * Loads the main menu; the load first releases every play and menu asset, so this is also how
     * a level is left.
     */
    private void enterMainMenu() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        nextState = 101;
        beginLoading();
    }

    /**
     * Loads the chapter story; setupStage(116) picks the text by chapter and then increments
     * chapter.
     */
    private void enterChapterStory() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        nextState = 116;
        beginLoading();
    }

    /**
     * Loads the cutscene selected by stage; setupStage(115) restarts its script at step 0.
     */
    private void enterCutscene() {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        nextState = 115;
        beginLoading();
    }

    /**
     * Loads the victory screen; setupStage(103) also resets stage to 1 and chapter to 0.
     */
    private void enterVictoryScreen() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        nextState = 103;
        beginLoading();
    }

    /**
     * Switches to game over at once, without the loading screen, so the level's assets stay loaded
     * until the next load releases them.
     */
    private static void showGameOverScreen() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        gameOverImage = loadImage("/Image/over/gameOver.png");
        state = 102;
    }

    /**
     * Returns the image, or, if creation throws, prints the path and returns null.
     */
    private static Image loadImage(String fileName) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return null;
        }
        Image img = null;
        try {
            img = Image.createImage(fileName);
        } catch (Exception e) {
            System.out.println("fileName " + fileName);
        }
        return img;
    }

    // special attack: needs a full power bar
    private void startSpecialAttack() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        if (player.power < player.maxPower) {
            return;
        }
        inputLocked = true;
        // The banner alternates between its two images on successive uses.
        if (safetyToggle) {
            safetyText = loadImage("/Image/safety/safetyText1.png");
        } else {
            safetyText = loadImage("/Image/safety/safetyText0.png");
        }
        safetyToggle = !safetyToggle;
        // The special-attack animation is rebuilt for every use and placed at (88, 104); paint
        // translates by (32, 56) before drawing it.
        safetyAnim = new AnimatedSprite("/Image/safety/safety.png", "/Image/safety/safety.bin");
        safetyAnim.x = 88;
        safetyAnim.y = 104;
        safetyAnim.setAnimation(0);
        safetyCounter = 0;
        // The whole bar is spent, so the next use needs a full refill from landed hits at 5 power
        // each.
        player.power = 0;
        inputLocked = false;
        // In state 114, run() counts safetyCounter and paint plays the timeline that calls
        // finishSpecialAttack at 30.
        state = 114;
    }

    /**
     * Ends the special attack from paint once safetyCounter reaches 30, about 2.25 s at 75 ms.
     * Each sprite from index 2 of type 5 or more, unless already knocked down (6) or dying (16,
     * 18), loses 30 health and is knocked down. An enemy at 25 health goes to -5, and updateEnemy
     * turns the knockdown into death (16) when it ends. The crate (type 3) is untouched.
     */
    private void finishSpecialAttack() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        safetyText = null;
        safetyAnim = null;
        for (int i = 2; i < sprites.size(); i++) {
            Actor enemy = (Actor) sprites.elementAt(i);
            if (enemy.type >= 5 && enemy.action != 6 && enemy.action != 16 && enemy.action != 18) {
                enemy.health -= 30;
                enemy.setAction((byte) 6);
            }
        }
        state = 108;
    }

    /**
     * Game loop: each iteration updates the current state, repaints synchronously, then sleeps for
     * the rest of frameDelay. It stops on state -1, when running is false, or when anything
     * throws, because the catch ends the thread.
     */
    public final void run() {
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        try {
            while (running) {
                if (state == -1) {
                    return;
                }
                long frameStart = System.currentTimeMillis();
                frameCounter++;
                switch (state) {
                    // Logo: moves to the sound prompt once frameCounter passes 60, about 4.5 s.
                    case 100:
                        if (frameCounter > 60) {
                            state = 99;
                        }
                        break;
                    // Info and story screens only scroll their text grid here; keys handle the
                    // rest.
                    case 105:
                    case 116:
                        if (activeMenu != null) {
                            activeMenu.tickScroll();
                        }
                        break;
                    // Play frame. The hero updates first so scrolling sees this frame's position,
                    // then every enemy, the wave-clear test and the crate. Wave triggers run last,
                    // so a wave spawned this frame is not cleared by the test above.
                    case 108:
                        updatePlayer();
                        scrollBackground();
                        for (int i = 2; i < sprites.size(); i++) {
                            updateEnemy((Actor) sprites.elementAt(i));
                        }
                        // Clear test: no enemies left, or the entity tally back at its base of 1.
                        if (enemiesAlive <= 0 || entityCount <= 1) {
                            // Only the first frame after a wave flashes the go arrow and bumps
                            // scrollProgress one past the trigger value, because waveActive is
                            // cleared right after.
                            if (waveActive) {
                                goFlashTimer = 30;
                                scrollProgress++;
                            }
                            waveActive = false;
                            // The crate sits at index 2, so while it is present the cleanup starts
                            // after it.
                            if (crateActive) {
                                for (int i = 3; i < sprites.size(); i++) {
                                    sprites.removeElementAt(i);
                                }
                            } else {
                                for (int i = 2; i < sprites.size(); i++) {
                                    sprites.removeElementAt(i);
                                }
                            }
                        }
                        if (crateActive) {
                            // A crate that scrolled off the left edge leaves without dropping
                            // anything.
                            if (crate.x < -10) {
                                entityCount--;
                                crateActive = false;
                                sprites.removeElementAt(2);
                            } else if (crate.animIndex % 2 == 1 && crate.finished) {
                                // While scrollProgress is between 20 and 100 (the crate spawned at
                                // 20), a weapon drops: chapter 2 with hero 0 gives 3 + 2 + 0 = 5,
                                // which is jian3. Any other crate drops a random healing item 0 to
                                // 2.
                                if (scrollProgress > 20 && scrollProgress < 100) {
                                    dropIndex = 3 + dropBase + selectedCharacter;
                                } else {
                                    dropIndex = Math.abs(random.nextInt() % 3);
                                }
                                // The drop takes the crate's place, and the crate leaves the list
                                // and the tally.
                                dropImage = loadImage("/Image/goods/" + dropNames[dropIndex] + ".png");
                                dropX = crate.x;
                                dropY = crate.y;
                                crateActive = false;
                                entityCount--;
                                sprites.removeElementAt(2);
                            }
                        }
                        updateWaves();
                        break;
                    // Loading: waits for the worker's stageReady, then clears the loading
                    // leftovers and enters the prepared state.
                    case 110:
                        if (stageReady) {
                            finishLoading();
                            state = nextState;
                        }
                        break;
                    // Clock for the special-attack timeline, which paint reads.
                    case 114:
                        safetyCounter++;
                        break;
                    // Cutscene: advances the script one step per frame unless a step is holding
                    // it, then runs that step.
                    case 115:
                        if (scriptAdvancing) {
                            scriptStep++;
                        }
                        runStageScript();
                        break;
                    // The difficulty menu repaints twice per frame, once here and once in
                    // repaintScreen.
                    case 117:
                        repaint();
                        break;
                    default:
                        break;
                }
                repaintScreen();
                // Sleeps only for what is left of frameDelay: a 30 ms frame sleeps 45 ms at 75,
                // and a frame of 75 ms or more does not sleep.
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed <= frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pauses whenever the canvas is hidden. The check keeps a second pause from overwriting
     * pausedState with 118, and the exit request (-1) from being overwritten, so that the game
     * thread still stops when exiting hides the canvas.
     */
    public final void hideNotify() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        if (state != 118 && state != -1) {
            pauseGame();
        }
    }

    /**
     * Nothing resumes on show: a game paused by hideNotify stays in state 118 until the resume
     * key.
     */
    public final void showNotify() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
    }

    /**
     * Sums the width of each character in fnt; returns 0 when the seed check fails.
     */
    public static int measureText(String s, Font fnt) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < s.length(); i++) {
            total += fnt.charWidth(s.charAt(i));
        }
        return total;
    }

    // draws the image mirrored horizontally
    public static void drawMirrored(Graphics gg, Image img, int x, int y) {
        // A null image draws nothing.
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        if (img != null) {
            gg.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // draws the image with its top left corner at (x, y)
    public static void drawImageAt(Graphics gg, Image img, int x, int y) {
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        gg.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws str in color1 at the four one-pixel offsets around (x, y), then in color2 on top,
     * giving a one-pixel outline; all five draws use a top-left anchor.
     */
    public static void drawOutlinedText(Graphics gg, String str, int x, int y, int color1, int color2) {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        gg.setColor(color1);
        gg.drawString(str, x - 1, y, Graphics.LEFT | Graphics.TOP);
        gg.drawString(str, x + 1, y, Graphics.LEFT | Graphics.TOP);
        gg.drawString(str, x, y - 1, Graphics.LEFT | Graphics.TOP);
        gg.drawString(str, x, y + 1, Graphics.LEFT | Graphics.TOP);
        gg.setColor(color2);
        gg.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // splits text into lines; latin words are kept whole
    private static String[] wrapText(String text, int maxWidth, Font fnt) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return null;
        }
        // Lines are built in lineBuf. Latin letters wait in wordBuf until a non-letter decides
        // whether the word fits on the current line or starts a new one.
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer(text);
        StringBuffer wordBuf = new StringBuffer();
        StringBuffer lineBuf = new StringBuffer();
        for (int idx = 0; idx < buf.length(); idx++) {
            char c = buf.charAt(idx);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                wordBuf.append(c);
            } else if (c == '\n') {
                if (wordBuf.length() != 0) {
                    // The pending word fits when its width plus the current line's width stays
                    // within maxWidth; otherwise the line is emitted and the word begins the next
                    // one.
                    int totalLineWidth = fnt.stringWidth(wordBuf.toString()) + fnt.stringWidth(lineBuf.toString());
                    if (totalLineWidth > maxWidth) {
                        lines.addElement(lineBuf.toString());
                        // capacity() is never below length() and delete clamps its end index, so
                        // this empties the buffer.
                        lineBuf.delete(0, lineBuf.capacity());
                        lineBuf.append(wordBuf.toString());
                    } else {
                        lineBuf.append(wordBuf.toString());
                    }
                    wordBuf.delete(0, wordBuf.capacity());
                } else {
                    // A newline with no pending word emits the current line even when it is empty,
                    // so each newline in a run adds a blank line.
                    lines.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.capacity());
                }
            } else if (c == ' ') {
                if (wordBuf.length() != 0) {
                    int totalLineWidth = fnt.stringWidth(wordBuf.toString()) + fnt.stringWidth(lineBuf.toString());
                    if (totalLineWidth > maxWidth) {
                        lines.addElement(lineBuf.toString());
                        lineBuf.delete(0, lineBuf.capacity());
                        lineBuf.append(wordBuf.toString());
                    } else {
                        lineBuf.append(wordBuf.toString());
                    }
                    wordBuf.delete(0, wordBuf.capacity());
                } else {
                    lineBuf.append(c);
                }
            } else {
                if (wordBuf.length() != 0) {
                    int totalLineWidth = fnt.stringWidth(wordBuf.toString()) + fnt.stringWidth(lineBuf.toString());
                    if (totalLineWidth > maxWidth) {
                        lines.addElement(lineBuf.toString());
                        lineBuf.delete(0, lineBuf.capacity());
                        lineBuf.append(wordBuf.toString());
                    } else {
                        lineBuf.append(wordBuf.toString());
                    }
                    wordBuf.delete(0, wordBuf.capacity());
                } else if (fnt.stringWidth(lineBuf.toString()) >= maxWidth) {
                    lines.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.capacity());
                }
                lineBuf.append(c);
            }
        }
        // The last line is always added, so the result has at least one entry, and text ending in
        // a newline gets an empty final line.
        lines.addElement(lineBuf.toString());
        lineBuf.delete(0, lineBuf.capacity());
        String[] result = new String[lines.size()];
        for (int idx = 0; idx < lines.size(); idx++) {
            result[idx] = (String) lines.elementAt(idx);
        }
        return result;
    }

    /**
     * Saves five ints, in the order loadProgress reads them: chapter, lives, selectedCharacter,
     * selectedWeapon, difficulty. They go into record 1 of store DF3. Any failure is dropped
     * silently, so the caller's saving message shows either way.
     */
    private void saveProgress() {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(bStream);
            outStream.writeInt(chapter);
            outStream.writeInt(player.lives);
            outStream.writeInt(selectedCharacter);
            outStream.writeInt(selectedWeapon);
            outStream.writeInt(difficulty);
            RecordStore store = RecordStore.openRecordStore("DF3", true);
            // A store that already has a record is overwritten at record 1. Otherwise addRecord
            // creates it, and the first record of a store gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bStream.toByteArray(), 0, bStream.toByteArray().length);
            } else {
                store.addRecord(bStream.toByteArray(), 0, bStream.toByteArray().length);
            }
            outStream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Continues from the save. With no record it starts the new-game flow through the difficulty
     * menu. Otherwise it reads the five ints saveProgress wrote, marks the next level to use the
     * saved lives with full health and power, and maps chapter to a starting stage.
     */
    private void loadProgress() {
        if (checkSeed2 != SplashCanvas.table[2]) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("DF3", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                enterDifficultyMenu();
                return;
            }
            newGame = false;
            moveEnabled = true;
            resumeFromSave = true;
            waveActive = false;
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bStream);
            chapter = in.readInt();
            // Chapters 1 to 3 map to the cutscene before their first level: stage 1 leads to level
            // stage 2, stage 3 to 4 and stage 5 to 6. Chapters 4 and 5 map straight to their first
            // level stage, 8 and 10, which is why they start play directly below.
            switch (chapter) {
                case 1:
                    stage = 1;
                    break;
                case 2:
                    stage = 3;
                    break;
                case 3:
                    stage = 5;
                    break;
                case 4:
                    stage = 8;
                    break;
                case 5:
                    stage = 10;
                    break;
                default:
                    break;
            }
            loadedLives = in.readInt();
            selectedCharacter = in.readInt();
            selectedWeapon = in.readInt();
            difficulty = in.readInt();
            in.close();
            store.closeRecordStore();
            if (chapter == 4 || chapter == 5) {
                startGame();
                return;
            }
            enterCutscene();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Empties sprites and drops the references to menu, play, options, pause and end-screen
     * assets, so the next setupStage starts from a clear heap. loadingImage is kept because the
     * loading screen is drawing while this runs; infoBgImage and activeMenu are cleared by their
     * own screens.
     */
    private void releaseResources() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        sprites.removeAllElements();
        soundPromptImage = null;
        logoImage = null;
        statsPanel = null;
        charSelectBg = null;
        mainBgImage = null;
        titleImage = null;
        titleFrames = null;
        menuTextBg = null;
        menuTexts = null;
        goImage = null;
        toggleIcons = null;
        mainMenu = null;
        difficultyBg = null;
        difficultyTitle = null;
        selectLabel = null;
        difficultyMenu = null;
        heroCards = null;
        characterMenu = null;
        zcxSprite = null;
        jianSprite = null;
        zdsSprite = null;
        qiangSprite = null;
        optionsMenu = null;
        gameOverImage = null;
        winImage = null;
        player = null;
        weapon = null;
        optionsBgImage = null;
        optionsTextImage = null;
        toggleIcons = null;
        selectLabel = null;
        optionsMenu = null;
        pauseBgImage = null;
        pauseImage = null;
        enemyImages = null;
        enemyData = null;
        bgImage = null;
        downBgImage = null;
        frameImage = null;
        hemoImage = null;
        hemoData = null;
        hudBar = null;
        enemyPortraits = null;
        dropImage = null;
        // Asks for a collection right after the references are dropped, before the next set loads.
        System.gc();
    }

    /**
     * Returns whether code is one of the confirm codes listed below; also returns false when the
     * seed check fails.
     */
    public static boolean isConfirmKey(int code) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return false;
        }
        // Besides KEY_NUM5, these are handset key codes that keyPressed also treats as confirm.
        if (code != -6 && code != KEY_NUM5 && code != -5 && code != 20 && code != 22) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches a key by state. The pause screen's resume key is tested before inputLocked so a
     * locked game can still be unpaused; menu screens forward keys to their ItemGrid.
     */
    public final void keyPressed(int keyCode) {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        if (state == 118 && (keyCode == -7 || keyCode == 21)) {
            resumePlay();
            return;
        }
        if (inputLocked) {
            return;
        }
        switch (state) {
            // Sound prompt: the left soft key (-6 or 22) starts the music, the right one (-7 or
            // 21) mutes; both go on to the title.
            case 99:
                if (keyCode == -6 || keyCode == 22) {
                    soundMuted = false;
                    sound.play(true);
                    enterTitleScreen();
                    return;
                }
                if (keyCode == -7 || keyCode == 21) {
                    soundMuted = true;
                    enterTitleScreen();
                    return;
                }
                break;
            case 101:
                mainMenu.handleKey(keyCode);
                return;
            // Any key leaves the game-over and victory screens.
            case 102:
            case 103:
                returnToMainMenu();
                return;
            // The grid moves the highlight first. A confirm then takes the highlighted hero, gives
            // it its own starting weapon (the same index) and loads the first story.
            case 104:
                characterMenu.handleKey(keyCode);
                if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == 22 || keyCode == 20) {
                    selectedCharacter = characterMenu.getSelected();
                    selectedWeapon = selectedCharacter;
                    enterChapterStory();
                    return;
                }
                if (keyCode == -7 || keyCode == 21) {
                    enterMainMenu();
                    return;
                }
                break;
            // Info screen: back returns to the main menu without a load, since the main menu's
            // assets were never released.
            case 105:
                activeMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                activeMenu = null;
                infoBgImage = null;
                System.gc();
                mainMenu.resetSelection();
                state = 101;
                return;
            // Only KEY_NUM7 is handled here; paint leaves this state by itself on the first draw.
            case 107:
                if (keyCode == KEY_NUM7) {
                    enterMainMenu();
                    return;
                }
                break;
            case 108:
                // While the hero walks back in after a lost life, every play key is ignored.
                if (respawning) {
                    return;
                }
                switch (keyCode) {
                    // The right soft key pauses and the left one opens options.
                    case -7:
                    case 22:
                        pauseGame();
                        break;
                    case -6:
                    case 21:
                        openOptions();
                        return;
                    // Attack starts a combo hit only when the hero is idle and not standing on a
                    // drop. Presses at 0, 500 and 1000 ms give actions 10, 12 and 14; one 900 ms
                    // after the last attack starts over at 10.
                    case -5:
                    case 20:
                    case KEY_NUM5:
                        attackPressed = true;
                        if (player.action == 0 && !canPickUpDrop()) {
                            if (System.currentTimeMillis() - lastAttackTime < 800L) {
                                comboCount++;
                            } else {
                                comboCount = 0;
                            }
                            if (comboCount > 2) {
                                comboCount = 0;
                            }
                            lastAttackTime = System.currentTimeMillis();
                            if (comboCount == 0) {
                                player.setAction((byte) 10);
                            } else if (comboCount == 1) {
                                player.setAction((byte) 12);
                            } else if (comboCount == 2) {
                                player.setAction((byte) 14);
                            }
                            // Input stays locked until updatePlayer sees the hit finish.
                            inputLocked = true;
                            return;
                        }
                        break;
                    case -4:
                    // Right and left start walking only when no other direction is held and the
                    // attack key is up. Right leaves moveEnabled alone, so at the screen centre
                    // the world scrolls while the hero stays put.
                    case RIGHT:
                    case KEY_NUM6:
                        if (!leftPressed && !upPressed && !downPressed) {
                            if (attackPressed) {
                                return;
                            }
                            player.facing = 0;
                            player.direction = 4;
                            player.setAction((byte) 2);
                            rightPressed = true;
                            return;
                        }
                        break;
                    case -3:
                    case LEFT:
                    case KEY_NUM4:
                        if (!rightPressed && !upPressed && !downPressed) {
                            if (attackPressed) {
                                return;
                            }
                            player.facing = 1;
                            leftPressed = true;
                            player.direction = 2;
                            player.setAction((byte) 2);
                            moveEnabled = true;
                            return;
                        }
                        break;
                    // Up and down only set the direction and flag; updatePlayer turns an idle hero
                    // into walking when it sees a held flag.
                    case -2:
                    case DOWN:
                    case KEY_NUM8:
                        player.direction = 1;
                        moveEnabled = true;
                        downPressed = true;
                        return;
                    case -1:
                    case UP:
                    case KEY_NUM2:
                        upPressed = true;
                        player.direction = 3;
                        moveEnabled = true;
                        return;
                    // The special attack starts only from idle, and startSpecialAttack also needs
                    // a full power bar.
                    case KEY_NUM1:
                        if (player.action == 0) {
                            startSpecialAttack();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Dialog: each key advances two lines while at least two remain before the last
            // wrapped entry, otherwise one. Once dialogLine reaches that last entry, the cutscene
            // (115) resumes and its script moves on to the next step.
            case 109:
                if (dialogLine + 2 >= dialogLines.length - 1) {
                    dialogLine++;
                } else {
                    dialogLine += 2;
                }
                if (dialogLine >= dialogLines.length - 1) {
                    state = 115;
                    return;
                }
                break;
            // Options: the grid handles movement and picks, and the right soft key closes the
            // menu.
            case 112:
                optionsMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                closeOptions();
                return;
            // Story: holding down scrolls three times faster until release. Any key leaves once
            // the text has scrolled to its end, and the left soft key leaves at once. After the
            // final story (chapter 6) the victory screen loads, otherwise the next cutscene.
            case 116:
                activeMenu.handleKey(keyCode);
                if (keyCode == -2 || keyCode == KEY_NUM8 || keyCode == DOWN) {
                    activeMenu.scrollStep = 3;
                }
                if (activeMenu.firstRow < activeMenu.totalRows - activeMenu.visibleRows && keyCode != -6 && keyCode != 22) {
                    break;
                }
                activeMenu = null;
                infoBgImage = null;
                if (chapter == 6) {
                    enterVictoryScreen();
                    return;
                }
                enterCutscene();
                return;
            case 117:
                // Difficulty: back returns to the main menu.
                difficultyMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                enterMainMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Any release clears every direction and attack flag, whichever key it was, so the hero stops
     * as soon as any key is let go; rightPressed is kept during the respawn walk-in.
     */
    public final void keyReleased(int keyCode) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        if (state == -1) {
            return;
        }
        switch (state) {
            // Story: letting go of down returns scrolling to one step.
            case 116:
                if (keyCode != -2 && keyCode != KEY_NUM8 && keyCode != DOWN) {
                    break;
                }
                activeMenu.scrollStep = 1;
                break;
            default:
                break;
        }
        if (!respawning) {
            rightPressed = false;
        }
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        attackPressed = false;
    }

    // maps touches to key codes
    public final void pointerPressed(int x, int y) {
        if (checkSeed2 != SplashCanvas.table[2]) {
            return;
        }
        // Code 0 means no key. Any other code is passed to keyPressed, so touch follows the same
        // state rules as the keys.
        int code = 0;
        switch (state) {
            case 99:
                // Sound prompt: 32-pixel squares in the bottom corners act as the two soft keys.
                if (hitRect(x, y, 1, 1, 0, 288, 32, 32)) {
                    code = -6;
                    break;
                }
                if (hitRect(x, y, 1, 1, screenWidth - 36, 288, 32, 32)) {
                    code = -7;
                }
                break;
            case 101:
                // Main menu: rows are 14 pixels tall from the top of the menu box. The first touch
                // on a row selects it and a second touch on the same row confirms it.
                if (hitRect(x, y, 1, 1, (screenWidth - menuTexts[0].getWidth()) / 2, screenHeight - menuTextBg.getHeight() - 66, 47, 85)) {
                    mainMenu.selected = (y - screenHeight + menuTextBg.getHeight() + 66) / 14;
                    if (mainMenu.selected == lastPointerValue) {
                        code = -5;
                        break;
                    }
                    lastPointerValue = mainMenu.selected;
                }
                break;
            case 104:
                if (hitRect(x, y, 1, 1, 32, 56, 175, 104)) {
                    // Character cards are 88 pixels apart from x = 32: a touch at x = 130 gives
                    // (130 - 32) / 88 = 1, the second hero.
                    characterMenu.selected = (x - 32) / 88;
                    if (characterMenu.selected == lastPointerValue) {
                        code = -5;
                        break;
                    }
                    lastPointerValue = characterMenu.selected;
                }
                break;
            case 105:
                if (hitRect(x, y, 1, 1, screenWidth - 40, 280, 40, 40)) {
                    code = -7;
                }
                break;
            case 108:
                // On-screen pad of 80 by 25 cells: row y 220 holds special and up, row 245 left,
                // attack and right, and row 270 down. Row 295 holds the two soft keys in the
                // corners. Edges are inclusive and tested in this order, so x = 80 on row 245
                // counts as left.
                if (hitRect(x, y, 1, 1, 0, 220, 80, 25)) {
                    code = KEY_NUM1;
                } else if (hitRect(x, y, 1, 1, 0, 245, 80, 25)) {
                    code = -3;
                } else if (hitRect(x, y, 1, 1, 80, 245, 80, 25)) {
                    code = -5;
                } else if (hitRect(x, y, 1, 1, 160, 245, 80, 25)) {
                    code = -4;
                } else if (hitRect(x, y, 1, 1, 80, 220, 80, 25)) {
                    code = -1;
                } else if (hitRect(x, y, 1, 1, 80, 270, 80, 25)) {
                    code = -2;
                } else if (hitRect(x, y, 1, 1, 0, 295, 80, 25)) {
                    code = -6;
                } else if (hitRect(x, y, 1, 1, 160, 295, 80, 25)) {
                    code = -7;
                }
                break;
            case 109:
                // Dialog: each of three vertical strips sends a key, and any key advances the
                // dialog.
                if (hitRect(x, y, 1, 1, 0, 0, 80, screenHeight)) {
                    code = -6;
                } else if (hitRect(x, y, 1, 1, 80, 0, 80, screenHeight)) {
                    code = -7;
                } else if (hitRect(x, y, 1, 1, 160, 0, 80, screenHeight)) {
                    code = -5;
                }
                break;
            case 112:
                // Options: 30-pixel corner squares are the soft keys, and the rows are 18 pixels
                // tall from y = 55.
                if (hitRect(x, y, 1, 1, 0, screenHeight - 30, 30, 30)) {
                    code = -6;
                } else if (hitRect(x, y, 1, 1, 210, screenHeight - 30, 30, 30)) {
                    code = -7;
                }
                if (hitRect(x, y, 1, 1, (screenWidth - optionsTextImage.getWidth()) >> 1, 55, 49, 93)) {
                    optionsMenu.selected = (y - 55) / 18;
                    if (optionsMenu.selected == lastPointerValue) {
                        code = -5;
                        break;
                    }
                    lastPointerValue = optionsMenu.selected;
                }
                break;
            case 116:
                // Story: the bottom-left corner leaves and the strip along the bottom scrolls
                // down.
                if (hitRect(x, y, 1, 1, 0, 290, 30, 30)) {
                    code = -6;
                } else if (hitRect(x, y, 1, 1, 32, 270, screenWidth - 30, 50)) {
                    code = -2;
                }
                break;
            case 117:
                // Difficulty rows are 24 pixels tall from y = 106.
                if (hitRect(x, y, 1, 1, (screenWidth - difficultyBg.getWidth()) >> 1, 106, 66, 72)) {
                    difficultyMenu.selected = (y - 106) / 24;
                    if (difficultyMenu.selected == lastPointerValue) {
                        code = -5;
                        break;
                    }
                    lastPointerValue = difficultyMenu.selected;
                }
                break;
            case 118:
                // Pause: the bottom-right corner resumes.
                if (hitRect(x, y, 1, 1, screenWidth - 40, screenHeight - 40, 40, 40)) {
                    code = -7;
                }
                break;
            default:
                break;
        }
        if (code != 0) {
            keyPressed(code);
        }
    }

    /**
     * Any lift acts as a key release and clears all held direction and attack flags.
     */
    public final void pointerReleased(int x, int y) {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return;
        }
        keyReleased(0);
    }

    /**
     * Treats (x, y) as a 1 by 1 box and tests it against the rectangle with inclusive edges: a
     * touch at x = 80 hits both the rectangle from 0 to 80 and the one from 80 to 160.
     */
    private static boolean hitRect(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return false;
        }
        if (((x + w) < x2) | (x > (x2 + w2)) | ((y + h) < y2) | (y > (y2 + h2))) {
            return false;
        }
        return true;
    }

    /**
     * Runs on every frame of an attack action. Each sprite from index 2 in the hero's lane (y
     * within 10) is hit when the weapon's attack box touches its body box. Damage, power gain and
     * the reaction depend on the combo step.
     */
    private void updatePlayerAttacks() {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        for (int i = 2; i < sprites.size(); i++) {
            Actor enemy = (Actor) sprites.elementAt(i);
            if (Math.abs(player.y - enemy.y) <= 10 && collides(weapon, enemy)) {
                // type 3 is the supply crate: hitting it opens it
                if (enemy.type == 3) {
                    // One hit on the crate moves it from its closed animation to the open one and
                    // ends the check for this frame, so no sprite after it is hit.
                    enemy.setAnimation(enemy.animIndex + 1);
                    return;
                }
                // Damage is hero attack minus (enemy defense + 4 * difficulty): attack 20 against
                // defense 5 does 15 on normal, 11 on hard and 19 on easy.
                enemy.health -= player.attack - (enemy.defense + difficulty * 4);
                // Each landed hit adds 5 power toward the special attack.
                addPower(5);
                targetId = enemy.id;
                switch (player.action) {
                    // The first two combo hits turn the enemy to face the hero and push it 5
                    // pixels away from him. A survivor is staggered (4); one with no health left
                    // is knocked down (6).
                    case 10:
                    case 12:
                        if (enemy.facing == player.facing) {
                            enemy.facing = player.facing ^ 1;
                        }
                        if (enemy.facing == 1) {
                            enemy.x += 5;
                        } else {
                            enemy.x -= 5;
                        }
                        if (enemy.health > 0) {
                            enemy.setAction((byte) 4);
                            break;
                        }
                        enemy.setAction((byte) 6);
                        break;
                    // The third hit knocks a survivor down. A killed enemy gets the death action
                    // 18, except type 12, which is knocked down and then dies through
                    // updateEnemy's knockdown branch.
                    case 14:
                        if (enemy.health > 0) {
                            enemy.setAction((byte) 6);
                            break;
                        }
                        if (enemy.type == 12) {
                            enemy.setAction((byte) 6);
                            break;
                        }
                        enemy.setAction((byte) 18);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs on every frame of an enemy attack. Unless the hero is immune, a hit in his lane deals
     * enemy attack + 4 * difficulty - hero defense, floored at 0 health; attack 12 against defense
     * 3 does 9 on normal and 13 on hard. Type 5 staggers the hero (4), types 6 and up knock him
     * down (6), and both lock input.
     */
    private void collideEnemy(Actor enemy) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        if (invincibleTimer <= 0 && Math.abs(player.y - enemy.y) <= 10) {
            if (collides(enemy, player)) {
                player.health -= enemy.attack + difficulty * 4 - player.defense;
                if (player.health < 0) {
                    player.health = 0;
                }
                if (enemy.type == 5) {
                    inputLocked = true;
                    player.setAction((byte) 4);
                } else if (enemy.type >= 6) {
                    inputLocked = true;
                    player.setAction((byte) 6);
                }
                // Pushes the hero 10 pixels in the direction the attacker faces, kept at least 15
                // pixels from either screen edge.
                if (enemy.facing == 1) {
                    player.x -= 10;
                    if (player.x < 15) {
                        player.x = 15;
                        return;
                    }
                } else {
                    player.x += 10;
                    if (player.x > screenWidth - 15) {
                        player.x = screenWidth - 15;
                    }
                }
            }
        }
    }

    /**
     * Handles a pick from the grid passed as menu, dispatching on whether it is the main menu, the
     * difficulty menu or the options menu.
     */
    public final void handleMenuSelection(Object menu, int index) {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return;
        }
        if (menu == mainMenu) {
            switch (index) {
                // Main menu: 0 starts a new game through difficulty select, 1 continues from the
                // save, 2 toggles sound, 3 and 4 open the info texts, and 5 exits.
                case 0:
                    enterDifficultyMenu();
                    return;
                case 1:
                    loadProgress();
                    return;
                case 2:
                    soundMuted = !soundMuted;
                    if (soundMuted) {
                        sound.stopAndRewind();
                        return;
                    }
                    sound.play(true);
                    return;
                case 3:
                case 4: {
                    // Info screens are built right here without a load, over the main-menu assets,
                    // which are still loaded; grids taller than 10 rows scroll.
                    infoBgImage = loadImage("/Image/main/l-dise.png");
                    String[] infoLines = wrapText(introTexts[mainMenu.getSelected() - 3], screenWidth - 35, smallFont);
                    activeMenu = new ItemGrid(infoLines, -2, 5, 10, 1, screenWidth);
                    activeMenu.enabled = false;
                    activeMenu.textColor = 0xffffff;
                    if (infoLines.length > 10) {
                        activeMenu.scrolling = true;
                    }
                    state = 105;
                    return;
                }
                case 5:
                    if (sound != null) {
                        sound.stopAndRewind();
                    }
                    // State -1 is set before exiting, so run() and paint stop drawing.
                    state = -1;
                    GameMidlet.exitApp();
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu == difficultyMenu) {
            switch (index) {
                case 0:
                    // Difficulty rows 0, 1 and 2 become -1, 0 and 1.
                    difficulty = -1;
                    break;
                case 1:
                    difficulty = 0;
                    break;
                case 2:
                    difficulty = 1;
                    break;
                default:
                    break;
            }
            enterCharacterMenu();
            return;
        }
        if (menu == optionsMenu) {
            // Options: 0 resumes, 1 saves and shows the saving message (106), 2 flips the sound
            // flag, 3 returns to the main menu, and 4 exits.
            switch (index) {
                case 0:
                    closeOptions();
                    break;
                case 1:
                    saveProgress();
                    savingTimer = 15;
                    closeOptions();
                    // closeOptions has already set play, and state 106 overrides it so the saving
                    // message runs first; paint returns to play when it ends.
                    state = 106;
                    return;
                case 2:
                    soundMuted = !soundMuted;
                    return;
                case 3:
                    sound.play(true);
                    returnToMainMenu();
                    return;
                case 4:
                    if (sound != null) {
                        sound.stopAndRewind();
                    }
                    state = -1;
                    GameMidlet.exitApp();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Adds health and caps it at maxHealth, so respawnPlayer's addHealth(maxHealth) always fills
     * the bar.
     */
    private void addHealth(int add) {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return;
        }
        player.health += add;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Adds power and caps it at maxPower, the level startSpecialAttack requires.
     */
    private void addPower(int add) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        player.power += add;
        if (player.power > player.maxPower) {
            player.power = player.maxPower;
        }
    }

    // enemy wave layouts
    private void spawnWave(int wave) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        // Wave layouts: 0 to 4 belong to chapter 1, 5 to 8 to chapter 2, 9 to 12 to chapter 3, 13
        // to 16 to chapter 4 and 17 to 20 to chapter 5. Waves 21 to 25 are the boss waves of
        // chapters 1 to 5. The arguments are image, data, type, x, y and direction. x = 276 is
        // past the right edge and a negative x past the left, so ordinary waves walk in, while
        // boss waves start on screen at x 120 to 165.
        switch (wave) {
            case 0:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 180, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 1:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 2:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 3:
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 160, 2);
                return;
            case 4:
                spawnEnemy(enemyImages[1], enemyData[1], 6, -30, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -20, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 5:
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 180, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 180, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 170, 4);
                return;
            case 6:
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, -40, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 170, 4);
                return;
            case 7:
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 8, -30, 160, 2);
                return;
            case 8:
                spawnEnemy(enemyImages[0], enemyData[0], 8, -30, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, -20, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 276, 170, 4);
                return;
            case 9:
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 180, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 180, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 170, 4);
                return;
            case 10:
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, -40, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, -40, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 170, 4);
                return;
            case 11:
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 6, 276, 120, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 7, -30, 160, 2);
                return;
            case 12:
                spawnEnemy(enemyImages[0], enemyData[0], 7, -30, 140, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, -20, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 276, 170, 4);
                return;
            case 13:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 8, -40, 160, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 8, -40, 180, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 14:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 8, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 8, -40, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -40, 140, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 8, -40, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 15:
                spawnEnemy(enemyImages[1], enemyData[1], 8, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 8, 276, 120, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 160, 2);
                return;
            case 16:
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 140, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 8, -20, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 17:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 7, -30, 160, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 7, -30, 180, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 18:
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 7, 276, 120, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 7, -30, 160, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 140, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 7, -30, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 19:
                spawnEnemy(enemyImages[1], enemyData[1], 7, 276, 180, 4);
                spawnEnemy(enemyImages[1], enemyData[1], 7, 276, 120, 4);
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 160, 2);
                return;
            case 20:
                spawnEnemy(enemyImages[0], enemyData[0], 5, -30, 140, 2);
                spawnEnemy(enemyImages[1], enemyData[1], 7, -20, 120, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 276, 170, 4);
                return;
            case 21:
                spawnEnemy(enemyImages[1], enemyData[1], 9, 160, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 165, 190, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 5, 120, 180, 2);
                return;
            case 22:
                spawnEnemy(enemyImages[1], enemyData[1], 10, 160, 150, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 6, 165, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 6, 120, 160, 2);
                return;
            case 23:
                spawnEnemy(enemyImages[1], enemyData[1], 11, 160, 150, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 165, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 120, 160, 2);
                return;
            case 24:
                spawnEnemy(enemyImages[1], enemyData[1], 12, 160, 150, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 165, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 120, 160, 2);
                return;
            case 25:
                spawnEnemy(enemyImages[1], enemyData[1], 13, 160, 150, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 165, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 8, 120, 160, 2);
                return;
            case 26:
                spawnEnemy(enemyImages[0], enemyData[0], 7, 165, 170, 2);
                spawnEnemy(enemyImages[0], enemyData[0], 7, 120, 160, 2);
                break;
            default:
                break;
        }
    }

    private void spawnCrate(int kind) {
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        // Puts the reused crate on one of two lanes at x = 180 + 66 = 246. Kind 0, 1 or 2 gives
        // closed animation 0, 2 or 4, and updateWaves passes 1 or 2. The crate goes to the end of
        // sprites, where run() expects it at index 2.
        entityCount++;
        crate.type = 3;
        crate.x = crateSpawnX[frameCounter % 2] + 66;
        crate.y = crateSpawnY[frameCounter % 2];
        switch (kind) {
            case 0:
                crate.animIndex = 0;
                break;
            case 1:
                crate.animIndex = 2;
                break;
            case 2:
                crate.animIndex = 4;
                break;
            default:
                break;
        }
        crate.setAnimation(crate.animIndex);
        sprites.addElement(crate);
        crateActive = true;
    }

    // first three drops heal, the rest are weapons
    private void applyDrop() {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        // Uses the drop once the pickup action ends: healing items add 20, 40 or 80, capped at
        // maxHealth, and any other index swaps the weapon to that name. The drop is then parked
        // off screen at (-20, -20) and cleared.
        switch (dropIndex) {
            case 0:
                addHealth(20);
                break;
            case 1:
                addHealth(40);
                break;
            case 2:
                addHealth(80);
                break;
            default:
                swapArm(dropNames[dropIndex]);
                break;
        }
        dropImage = null;
        dropX = -20;
        dropY = -20;
    }

    /**
     * Repaints and waits in serviceRepaints for paint to finish, so each loop iteration ends with
     * one complete draw; nothing is drawn once state is -1.
     */
    private void repaintScreen() {
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        if (state == -1) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Steps the hero's action state machine once per play frame: 0 idle, 2 walking, 4 hit by type
     * 5, 6 knocked down, 8 recovering, 10, 12 and 14 combo hits, 16 losing a life, and 20 pickup.
     * It then puts the weapon on the hero and matches its animation to his.
     */
    private void updatePlayer() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        if (player == null) {
            return;
        }
        switch (player.action) {
            case 0:
                // From idle, a held direction starts walking, and a held attack over a drop starts
                // the pickup, which wins because it is set last.
                if (player.finished) {
                    if (leftPressed || rightPressed || upPressed || downPressed) {
                        player.setAction((byte) 2);
                    }
                    if (attackPressed && canPickUpDrop()) {
                        player.setAction((byte) 20);
                    }
                }
                break;
            case 2:
                // Walking moves the hero only while moveEnabled is set; while the world scrolls it
                // is off and the hero holds position.
                if (moveEnabled) {
                    player.moveByDirection(player.direction);
                }
                // The respawn walk-in ends at x > 20, and the cleared flags hand control back to
                // the player.
                if (respawning && player.x > 20) {
                    respawning = false;
                    rightPressed = false;
                    inputLocked = false;
                }
                // Walking reapplies action 2 each frame and falls back to idle as soon as no
                // direction flag is held, which keyReleased causes on any release.
                player.setAction((byte) 2);
                if (!leftPressed && !rightPressed && !upPressed && !downPressed) {
                    player.setAction((byte) 0);
                }
                break;
            case 4:
                // Input stays locked for the whole stagger. A survivor goes back to idle, and a
                // hero with no health falls into the knockdown.
                inputLocked = true;
                if (player.finished) {
                    if (player.health > 0) {
                        inputLocked = false;
                        player.setAction((byte) 0);
                        break;
                    }
                    player.setAction((byte) 6);
                }
                break;
            case 6:
                inputLocked = true;
                // After a knockdown a survivor gets up (8); with no health left the hero loses a
                // life.
                if (player.finished) {
                    if (player.health > 0) {
                        inputLocked = false;
                        player.setAction((byte) 8);
                        break;
                    }
                    inputLocked = false;
                    loseLife();
                }
                break;
            case 8:
                if (player.finished) {
                    inputLocked = false;
                    player.setAction((byte) 0);
                }
                break;
            case 10:
            case 12:
            case 14:
                // Hits are checked on every frame of the attack, and input unlocks when it ends.
                updatePlayerAttacks();
                if (player.finished) {
                    inputLocked = false;
                    player.setAction((byte) 0);
                }
                break;
            case 16:
                if (player.finished) {
                    // When the life-loss action ends, the hero respawns at the left edge.
                    respawnPlayer();
                }
                break;
            case 20:
                if (player.finished) {
                    applyDrop();
                    player.setAction((byte) 0);
                }
                break;
            default:
                break;
        }
        if (weapon != null) {
            // The weapon sits one pixel below the hero so the depth sort draws it after him. Its
            // animation index is action + facing, so walking left gives 2 + 1 = 3.
            weapon.x = player.x;
            weapon.y = player.y + 1;
            weapon.setAnimation(player.action + player.facing);
        }
    }

    /**
     * Starts a life loss: 20 frames of immunity, the respawn flag, one life fewer and the hero's
     * starting weapon again. The weapon swap comes before the game-over check because swapArm ends
     * by setting state 108, which would otherwise replace the game-over state 102. Going below 0
     * lives ends the game.
     */
    private void loseLife() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        invincibleTimer = 20;
        respawning = true;
        player.lives--;
        inputLocked = false;
        if (selectedCharacter == 0) {
            swapArm("jian");
        } else if (selectedCharacter == 1) {
            swapArm("qiang");
        }
        if (player.lives < 0) {
            showGameOverScreen();
        }
        // Action 16 plays out and then updatePlayer calls respawnPlayer; after game over, run() no
        // longer updates play.
        player.setAction((byte) 16);
    }

    /**
     * Refills health and power, grants 40 frames of immunity and places the hero off screen at
     * (-10, 180) facing right with rightPressed set. He walks in until updatePlayer ends the
     * respawn at x > 20.
     */
    private void respawnPlayer() {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        invincibleTimer = 40;
        addPower(player.maxPower);
        addHealth(player.maxHealth);
        player.x = -10;
        player.y = 180;
        player.facing = 0;
        player.direction = 4;
        moveEnabled = true;
        rightPressed = true;
        player.setAction((byte) 0);
    }

    /**
     * True when a drop exists and the hero stands within 20 pixels of it to either side and from
     * 10 above to 15 below, all bounds exclusive: a drop at (100, 150) accepts x 81 to 119 and y
     * 141 to 164.
     */
    private boolean canPickUpDrop() {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return false;
        }
        if (dropImage == null) {
            return false;
        }
        if (player.x > dropX - 20 && player.x < dropX + 20 && player.y > dropY - 10 && player.y < dropY + 15) {
            return true;
        }
        return false;
    }

    // when the player passes the center, push him back and scroll the world
    private void scrollBackground() {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        if (player == null) {
            return;
        }
        // Past x = 135 (centre 120 plus 15) with no wave, the hero is pushed back 4 pixels per
        // frame while autoScrolling makes drawScrollingLayer move the world by the same 4, so he
        // keeps walking in place.
        if (player.x >= screenWidth / 2 + 15 && !waveActive) {
            scrollSpeed = 4;
            autoScrolling = true;
            player.x -= scrollSpeed;
            weapon.x = player.x;
            return;
        }
        // Otherwise the normal speed applies and only the right key in the centre band drives
        // scrolling.
        scrollSpeed = 3;
        autoScrolling = false;
    }

    /**
     * Steps one enemy's action state machine per play frame. Only visible sprites of type 5 or
     * more act, so dead enemies and the crate are skipped.
     */
    private void updateEnemy(Actor enemy) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return;
        }
        if (enemy.type >= 5 && enemy.visible) {
            // range is fireRange unless the enemy is blocked; it feeds the attack roll below.
            int range = enemy.fireRange;
            switch (enemy.action) {
                case 0:
                    enemy.setAction((byte) 2);
                    return;
                case 2: {
                    // Distances are in coarse units of 20 pixels across and 5 pixels deep: 65
                    // pixels across gives dx = 3.
                    int dx = Math.abs(enemy.x - player.x) / 20;
                    int dy = Math.abs(enemy.y - player.y) / 5;
                    // With a clear path, the enemy turns toward the hero on each axis whose
                    // distance is within fireRange but not zero, and then steps in its direction.
                    if (isPathClear(enemy)) {
                        if (dx <= enemy.fireRange && dx > 0) {
                            if (enemy.x >= player.x + 2) {
                                enemy.facing = 1;
                                enemy.direction = 2;
                            } else if (enemy.x < player.x - 2) {
                                enemy.facing = 0;
                                enemy.direction = 4;
                            }
                        }
                        if (dy <= enemy.fireRange && dy > 0) {
                            if (enemy.y >= player.y + 2) {
                                enemy.direction = 3;
                            } else if (enemy.y < player.y - 2) {
                                enemy.direction = 1;
                            }
                        }
                        enemy.moveByDirection(enemy.direction);
                    } else {
                        // Blocked, the enemy stops and faces the hero; every type but 6 switches
                        // to range 60 + 10 * difficulty, which is 70 on hard.
                        if (enemy.type != 6) {
                            range = 60 + 10 * difficulty;
                        }
                        if (enemy.x >= player.x + 2) {
                            enemy.facing = 1;
                        } else if (enemy.x < player.x - 2) {
                            enemy.facing = 0;
                        }
                    }
                    // Inside the play area, a roll of |random % (100 - range)| equal to 0 starts
                    // an attack, about once in 100 - range frames. Range 70 attacks about one
                    // frame in 30 and range 20 about one in 80. Types 7 and up choose between two
                    // attacks.
                    if (inPlayArea(enemy)) {
                        int roll = Math.abs(random.nextInt() % (100 - range));
                        if (roll == 0) {
                            if (enemy.type < 7) {
                                enemy.setAction((byte) 10);
                                return;
                            }
                            int pick = Math.abs(random.nextInt() % 2);
                            if (pick == 0) {
                                enemy.setAction((byte) 10);
                                return;
                            }
                            enemy.setAction((byte) 12);
                            return;
                        }
                        enemy.setAction((byte) 2);
                        return;
                    }
                    enemy.setAction((byte) 2);
                    return;
                }
                case 4:
                    if (enemy.finished) {
                        enemy.setAction((byte) 0);
                        return;
                    }
                    break;
                case 6:
                    // knocked back until the animation ends
                    if (!enemy.finished) {
                        if (enemy.facing == 1) {
                            enemy.x += 4;
                            return;
                        }
                        enemy.x -= 4;
                        return;
                    }
                    // After the knockdown a survivor gets up (8), and one with no health starts
                    // dying (16).
                    if (enemy.health > 0) {
                        enemy.setAction((byte) 8);
                        return;
                    }
                    enemy.setAction((byte) 16);
                    return;
                case 8:
                    if (enemy.finished) {
                        enemy.setAction((byte) 2);
                        return;
                    }
                    break;
                case 10:
                    // Both attack actions test the hero for a hit on every frame until the
                    // animation ends.
                    collideEnemy(enemy);
                    if (enemy.finished) {
                        enemy.setAction((byte) 0);
                        return;
                    }
                    break;
                case 12:
                    collideEnemy(enemy);
                    // type 8 lunges forward during its second attack
                    if (!enemy.finished && enemy.type == 8) {
                        if (enemy.getFrame() >= 2) {
                            if (enemy.facing == 1) {
                                enemy.x -= 7;
                                return;
                            }
                            if (enemy.facing == 0) {
                                enemy.x += 7;
                                return;
                            }
                        }
                        break;
                    }
                    if (enemy.finished) {
                        enemy.setAction((byte) 0);
                        return;
                    }
                    break;
                case 16:
                case 18:
                    // When the death animation ends, the enemy is hidden rather than removed. The
                    // tallies drop so that run()'s clear check can end the wave and remove it.
                    if (enemy.finished) {
                        targetId = 0;
                        enemy.visible = false;
                        entityCount--;
                        enemiesAlive--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the weapon actor with the named one and keeps it at index 1 with id 1, where the
     * loops and paint expect it. While state is 119, paint falls to its default branch and draws
     * nothing, so a paint starting during the swap skips the half-built list. It also updates
     * selectedWeapon and always ends in play (108).
     */
    private void swapArm(String armName) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        state = 119;
        sprites.removeElementAt(indexOfId(weapon.id));
        weapon = null;
        weapon = new Actor("/Image/arm/" + armName + ".png", "/Image/arm/" + armName + ".bin");
        weapon.x = player.x;
        weapon.y = player.y + 1;
        weapon.id = 1;
        sprites.insertElementAt(weapon, 1);
        selectedWeapon = weaponIndex(armName);
        state = 108;
    }

    /**
     * Moves actor speed pixels in direction (1 down, 2 left, 3 up, 4 right). Horizontal moves also
     * turn it to face that way, and every call sets the walking action; runStageScript uses this
     * for the messenger walks.
     */
    private static void moveActor(Actor actor, byte direction, int speed) {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return;
        }
        switch (direction) {
            case 1:
                actor.y += speed;
                break;
            case 2:
                actor.facing = 1;
                actor.x -= speed;
                break;
            case 3:
                actor.y -= speed;
                break;
            case 4:
                actor.facing = 0;
                actor.x += speed;
                break;
            default:
                break;
        }
        actor.direction = direction;
        actor.setAction((byte) 2);
    }

    /**
     * Draws the current state on the fixed 240x320 layout, with images mostly anchored top-left
     * (20). Play, cutscene and dialog views translate by 56 to leave room for the frame image. The
     * catch drops any exception, so a missing image only blanks the rest of that frame.
     */
    public final void paint(Graphics gg) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        if (state == -1) {
            return;
        }
        try {
            gg.setFont(smallFont);
            gg.setColor(185, 89, 10);
            switch (state) {
                case 99:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    gg.drawImage(soundPromptImage, (screenWidth - soundPromptImage.getWidth()) >> 1, 50, 20);
                    drawClipped(gg, softKeyImage, 4, screenHeight - 14, 0, 0, 17, 14);
                    drawClipped(gg, softKeyImage, screenWidth - 21, screenHeight - 14, 34, 0, 17, 14);
                    return;
                // Logo: the top 164 by 92 block of the sheet for the first 30 frames, then the
                // block below it, each centred vertically.
                case 100: {
                    gg.setColor(0xffffff);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage == null) {
                        return;
                    }
                    int logoX = (screenWidth - logoImage.getWidth()) >> 1;
                    if (frameCounter < 30) {
                        drawClipped(gg, logoImage, logoX, (screenHeight - 92) >> 1, 0, 0, 164, 92);
                        return;
                    }
                    int lowerHeight = logoImage.getHeight() - 92;
                    drawClipped(gg, logoImage, logoX, (screenHeight - lowerHeight) >> 1, 0, 92, 164, lowerHeight);
                    return;
                }
                case 101: {
                    menuTick++;
                    gg.drawImage(mainBgImage, 0, 0, 20);
                    gg.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, 86, 20);
                    gg.drawImage(titleFrames[menuTick % 3], 0, screenHeight - titleFrames[menuTick % 3].getHeight(), 20);
                    int bgX = (screenWidth - menuTextBg.getWidth()) >> 1;
                    int textX = (screenWidth - menuTexts[0].getWidth()) / 2;
                    int bgY = screenHeight - menuTextBg.getHeight() - 10 - 56;
                    gg.drawImage(menuTextBg, bgX, bgY, 20);
                    // Six rows of 11-pixel text cut from two sheets, one for the selected row and
                    // one for the others, stacked 13 pixels apart. Row 2's sound icon comes from a
                    // sheet chosen by whether that row is selected, at the frame given by
                    // soundMuted.
                    for (int row = 0; row < 6; row++) {
                        if (row == mainMenu.getSelected()) {
                            drawClipped(gg, menuTexts[0], textX, bgY + row * 13 + 5, 0, row * 11, 47, 11);
                        } else {
                            drawClipped(gg, menuTexts[1], textX, bgY + row * 13 + 5, 0, row * 11, 47, 11);
                        }
                    }
                    if (mainMenu.getSelected() == 2) {
                        drawClipped(gg, toggleIcons[0], textX + 35, bgY + 26 + 5, (soundMuted ? 1 : 0) * 11, 0, 11, 11);
                        return;
                    }
                    drawClipped(gg, toggleIcons[1], textX + 35, bgY + 26 + 5, (soundMuted ? 1 : 0) * 11, 0, 11, 11);
                    return;
                }
                case 102:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    gg.drawImage(gameOverImage, 32, (screenHeight - gameOverImage.getHeight()) >> 1, 20);
                    gg.setColor(0xffffff);
                    gg.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de!", 82, 241, 0);
                    return;
                case 103:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    gg.drawImage(winImage, screenWidth - winImage.getWidth(), screenHeight - winImage.getHeight(), 20);
                    return;
                case 104:
                    if (characterMenu == null) {
                        return;
                    }
                    gg.drawImage(charSelectBg, 0, 0, 20);
                    gg.drawImage(toggleIcons[0], 5, 111, 20);
                    gg.drawImage(toggleIcons[1], screenWidth - toggleIcons[1].getWidth() - 5, 111, 20);
                    // Cards are drawn relative to (32, 56), the origin pointerPressed uses, 88
                    // pixels apart. The white frame around the highlighted card shows on frames 0
                    // to 4 of every 10.
                    gg.translate(32, 56);
                    for (int i = 0; i < 2; i++) {
                        gg.drawImage(heroCards[i], i * 88, 0, 20);
                    }
                    if (frameCounter % 10 <= 4) {
                        gg.setColor(0xffffff);
                        gg.drawRect(characterMenu.getSelected() * 88, 0, 87, 104);
                        gg.drawRect(characterMenu.getSelected() * 88 + 1, 1, 85, 102);
                    }
                    if (characterMenu.getSelected() == 0) {
                        zcxSprite.draw(gg, 0);
                        jianSprite.draw(gg, 0);
                        drawClipped(gg, statsPanel, screenWidth / 2 - 37, 135, 37, 0, 62, 45);
                        return;
                    }
                    if (characterMenu.getSelected() == 1) {
                        zdsSprite.draw(gg, 0);
                        qiangSprite.draw(gg, 0);
                        drawClipped(gg, statsPanel, screenWidth / 2 - 52 + 8 - 32, 135, 0, 0, 52, 45);
                        return;
                    }
                    break;
                case 105:
                case 116:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    if (infoBgImage != null) {
                        gg.drawImage(infoBgImage, 0, 0, 20);
                    }
                    if (state == 105) {
                        drawClipped(gg, softKeyImage, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    }
                    if (state == 116) {
                        drawClipped(gg, softKeyImage, 0, screenHeight - 14, 0, 0, 17, 14);
                    }
                    // The text grid is drawn 56 pixels down.
                    gg.translate(0, 56);
                    activeMenu.paint(gg);
                    return;
                case 106:
                    // Saving message: counts savingTimer down once per draw, then returns to play.
                    if (savingTimer > 0) {
                        gg.setFont(largeFont);
                        drawOutlinedText(gg, "\u6b63\u5728\u4fdd\u5b58\u4e2d....", 72, 155, 0, 0xffffff);
                        gg.setFont(smallFont);
                        savingTimer--;
                        return;
                    }
                    state = 108;
                    return;
                case 107:
                    menuTick++;
                    // The title screen loads the main menu on its first draw.
                    enterMainMenu();
                    return;
                case 108: {
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    // The frame image covers the screen and the lower layer sits above the bottom
                    // 56 pixels. The playfield layer follows at the translated origin; drawing it
                    // with layer 0 is where scrolling advances scrollProgress.
                    gg.drawImage(frameImage, 0, 0, 20);
                    drawScrollingLayer(gg, downBgImage, 0, screenHeight - 56 - downBgImage.getHeight(), 1);
                    gg.translate(0, 56);
                    drawScrollingLayer(gg, bgImage, 0, 0, 0);
                    int[] depths = new int[sprites.size()];
                    int[] order = new int[sprites.size()];
                    // blink while invincible
                    if (invincibleTimer > 0) {
                        player.visible = !player.visible;
                        weapon.visible = !weapon.visible;
                        invincibleTimer--;
                    } else {
                        player.visible = true;
                        weapon.visible = true;
                    }
                    if (dropImage != null) {
                        // The drop is drawn centred on its point (anchor 3 centres both ways).
                        gg.drawImage(dropImage, dropX, dropY, 3);
                    }
                    for (int i = 0; i < depths.length; i++) {
                        // Sorting uses each sprite's y, so sprites lower on screen are drawn later
                        // and on top.
                        depths[i] = ((Actor) sprites.elementAt(i)).y;
                        order[i] = i;
                    }
                    // selection sort by y so nearer sprites are drawn last
                    for (int i = 0; i < depths.length - 1; i++) {
                        int minDepth = depths[i];
                        int minIndex = order[i];
                        int minPos = i;
                        for (int j = i + 1; j < depths.length; j++) {
                            if (depths[j] < minDepth) {
                                minDepth = depths[j];
                                minIndex = order[j];
                                minPos = j;
                            }
                        }
                        depths[minPos] = depths[i];
                        depths[i] = minDepth;
                        order[minPos] = order[i];
                        order[i] = minIndex;
                    }
                    for (int i = 0; i < order.length; i++) {
                        ((Actor) sprites.elementAt(order[i])).paint(gg);
                    }
                    // Target bar: the portrait comes from column type - 5 of the portrait sheet. A
                    // red bar as wide as the enemy's maxHealth shows its current health in yellow
                    // over it.
                    if (waveActive && targetId > 1) {
                        Actor target = (Actor) sprites.elementAt(indexOfId(targetId));
                        drawClipped(gg, enemyPortraits, 0, 193, 14 * (target.type - 5), 0, 14, 12);
                        gg.setColor(0xffffff);
                        gg.drawRect(14, 197, target.maxHealth + 3, 7);
                        gg.setColor(0);
                        gg.drawRect(15, 198, target.maxHealth + 1, 5);
                        gg.setColor(0xF80014);
                        gg.fillRect(16, 199, target.maxHealth, 4);
                        gg.setColor(0xF8F800);
                        if (target.health >= 0) {
                            gg.fillRect(16, 199, target.health, 4);
                        }
                    }
                    drawHud(gg);
                    if (goFlashTimer > 0) {
                        if (goFlashTimer % 6 >= 2) {
                            gg.drawImage(goImage, screenWidth - goImage.getWidth(), (screenHeight - goImage.getHeight()) / 2, 20);
                        }
                        goFlashTimer--;
                        return;
                    }
                    break;
                }
                case 109:
                case 115: {
                    gg.drawImage(frameImage, 0, 0, 20);
                    if (downBgImage != null) {
                        drawScrollingLayer(gg, downBgImage, 0, screenHeight - 56 - downBgImage.getHeight(), 1);
                    }
                    gg.translate(0, 56);
                    if (bgImage != null) {
                        drawScrollingLayer(gg, bgImage, 0, 0, 0);
                    }
                    int[] depths = new int[sprites.size()];
                    int[] order = new int[sprites.size()];
                    for (int i = 0; i < depths.length; i++) {
                        depths[i] = ((Actor) sprites.elementAt(i)).y;
                        order[i] = i;
                    }
                    for (int i = 0; i < depths.length - 1; i++) {
                        int minDepth = depths[i];
                        int minIndex = order[i];
                        int minPos = i;
                        for (int j = i + 1; j < depths.length; j++) {
                            if (depths[j] < minDepth) {
                                minDepth = depths[j];
                                minIndex = order[j];
                                minPos = j;
                            }
                        }
                        depths[minPos] = depths[i];
                        depths[i] = minDepth;
                        order[minPos] = order[i];
                        order[i] = minIndex;
                    }
                    for (int i = 0; i < order.length; i++) {
                        ((Actor) sprites.elementAt(order[i])).paint(gg);
                    }
                    // letterbox bars
                    gg.setColor(0);
                    // The bars cover translated rows 0 to 39 and 168 to 207, which are screen rows
                    // 56 to 95 and 224 to 263; the dialog text goes in the lower bar.
                    gg.fillRect(0, 0, screenWidth, 40);
                    gg.fillRect(0, 168, screenWidth, 40);
                    if (state == 109) {
                        drawDialog(gg);
                        return;
                    }
                    break;
                }
                case 110:
                    // Loading: the loading screen draws its spinner and label.
                    loadingScreen.paint(gg);
                    return;
                case 112:
                    // Options over the frozen level: state 112 blocks scrolling in
                    // drawScrollingLayer. The label marks the selected row at 20-pixel spacing and
                    // is mirrored on the right.
                    drawScrollingLayer(gg, downBgImage, 0, screenHeight - 56 - downBgImage.getHeight(), 1);
                    drawScrollingLayer(gg, bgImage, 0, 56, 0);
                    gg.translate(0, 56);
                    for (int i = 0; i < 5; i++) {
                        gg.drawImage(optionsBgImage, (screenWidth - optionsBgImage.getWidth()) >> 1, 50 + i * 20, 20);
                    }
                    gg.drawImage(optionsTextImage, (screenWidth - optionsTextImage.getWidth()) >> 1, 55, 20);
                    gg.drawImage(toggleIcons[soundMuted ? 0 : 1], ((screenWidth - optionsTextImage.getWidth()) >> 1) + 36, 95, 20);
                    gg.drawImage(selectLabel, ((screenWidth - optionsBgImage.getWidth()) >> 1) - 7, 58 + optionsMenu.getSelected() * 20, 20);
                    drawMirrored(gg, selectLabel, ((screenWidth + optionsBgImage.getWidth()) >> 1) + 2, 58 + optionsMenu.getSelected() * 20);
                    drawHud(gg);
                    drawClipped(gg, softKeyImage, 0, screenHeight - 14, 0, 0, 17, 14);
                    drawClipped(gg, softKeyImage, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    return;
                case 114:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    // Special-attack timeline in safetyCounter frames: 0 to 9 show the animation,
                    // 12 and 13 a full red flash, and 15 to 19 the banner on even counts only.
                    // Frames 10, 11, 14 and 20 to 29 show the banner, and at 30 the attack lands.
                    // At 75 ms frames the sequence lasts about 2.25 s.
                    if (safetyCounter < 10) {
                        gg.translate(32, 56);
                        safetyAnim.draw(gg, 0);
                        return;
                    }
                    if (safetyCounter < 30) {
                        if (safetyCounter > 11 && safetyCounter < 14) {
                            gg.setColor(0xff0000);
                            gg.fillRect(0, 0, screenWidth, screenHeight);
                            return;
                        }
                        if (safetyCounter > 14 && safetyCounter < 20) {
                            if (safetyCounter % 2 == 0) {
                                gg.drawImage(safetyText, (screenWidth - safetyText.getWidth()) >> 1, (screenHeight - safetyText.getHeight()) >> 1, 20);
                                return;
                            }
                            break;
                        }
                        gg.drawImage(safetyText, (screenWidth - safetyText.getWidth()) >> 1, (screenHeight - safetyText.getHeight()) >> 1, 20);
                        return;
                    }
                    // The special attack ends from paint; finishSpecialAttack returns the game to
                    // play.
                    finishSpecialAttack();
                    return;
                case 117:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    gg.translate(0, 56);
                    for (int i = 0; i < 3; i++) {
                        gg.drawImage(difficultyBg, (screenWidth - difficultyBg.getWidth()) >> 1, 50 + i * 20, 20);
                    }
                    gg.drawImage(difficultyTitle, (screenWidth - difficultyTitle.getWidth()) >> 1, 55, 20);
                    gg.drawImage(selectLabel, ((screenWidth - difficultyBg.getWidth()) >> 1) - 7, 58 + difficultyMenu.getSelected() * 20, 20);
                    drawMirrored(gg, selectLabel, ((screenWidth + difficultyBg.getWidth()) >> 1) + 2, 58 + difficultyMenu.getSelected() * 20);
                    drawClipped(gg, softKeyImage, 0, screenHeight - 14, 0, 0, 17, 14);
                    drawClipped(gg, softKeyImage, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    return;
                case 118:
                    gg.setColor(0);
                    gg.fillRect(0, 0, screenWidth, screenHeight);
                    gg.drawImage(pauseBgImage, (screenWidth - pauseBgImage.getWidth()) >> 1, (screenHeight - pauseBgImage.getHeight()) >> 1, 20);
                    gg.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) >> 1, (screenHeight - pauseImage.getHeight()) >> 1, 20);
                    drawClipped(gg, softKeyImage, screenWidth - 17, screenHeight - 14, 17, 0, 17, 14);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the hero's x is in [110, 135), from 10 left of centre up to the auto-scroll
     * threshold; drawScrollingLayer scrolls for the right key only inside this band.
     */
    private boolean isPlayerCentered() {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return false;
        }
        if (player.x >= screenWidth / 2 - 10 && player.x < screenWidth / 2 + 15) {
            return true;
        }
        return false;
    }

    /**
     * Position of the sprite with the given id in sprites, or -1 when none has it; callers use it
     * to find the weapon (id 1) and the enemy hit last.
     */
    private static int indexOfId(int id) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return 0;
        }
        for (int idx = 0; idx < sprites.size(); idx++) {
            if (((Actor) sprites.elementAt(idx)).id == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Position of armName in weaponNames, or -1; swapArm stores it as selectedWeapon, so jian2
     * gives 2.
     */
    private static int weaponIndex(String armName) {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return 0;
        }
        for (int idx = 0; idx < weaponNames.length; idx++) {
            if (armName.equals(weaponNames[idx])) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Wraps text to screenWidth - 20 and opens the dialog at its first line. State 109 stops run()
     * from advancing the script until keyPressed returns to 115.
     */
    private void showDialog(String speaker, String text) {
        if (checkSeed5 != SplashCanvas.table[5]) {
            return;
        }
        dialogLine = 0;
        dialogLines = wrapText(text, screenWidth - 20, smallFont);
        dialogSpeaker = speaker;
        state = 109;
    }

    // shows two lines of the current dialog below the speaker name
    private void drawDialog(Graphics gg) {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        // The caller translated by 56, so this -112 leaves a net -56. textY = 280 then lands at
        // screen y 224 inside the lower letterbox bar, with the speaker name 18 pixels above it.
        gg.translate(0, -112);
        int textY = screenHeight - 40;
        drawOutlinedText(gg, dialogSpeaker, 10, textY - 18, 0xffffff, 0);
        gg.setColor(0xffffff);
        int shown = 0;
        // Draws at most two lines, 20 pixels apart, starting at dialogLine.
        for (int line = dialogLine; line < dialogLines.length; line++) {
            gg.drawString(dialogLines[line], 10, textY + (line - dialogLine) * 20 + 2, 20);
            if (++shown >= 2) {
                return;
            }
        }
    }

    /**
     * Resets level progress before loading the main menu.
     */
    private void returnToMainMenu() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        scrollProgress = 0;
        enterMainMenu();
    }

    /**
     * Creates an enemy from shared sheets and gives it the new tally as its id. It sets type,
     * facing (direction 2 faces left), position and action 0, then appends the enemy. Both tallies
     * rise, so the wave stays active until each spawned enemy dies.
     */
    private static AnimatedSprite spawnEnemy(Image img, SpriteData data, int type, int x, int y, int direction) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return null;
        }
        entityCount++;
        enemiesAlive++;
        Actor enemy = new Actor(img, data);
        enemy.id = entityCount;
        enemy.setType(type);
        if (direction == 2) {
            enemy.facing = 1;
        } else {
            enemy.facing = 0;
        }
        enemy.direction = direction;
        enemy.x = x;
        enemy.y = y;
        enemy.animIndex = 0;
        enemy.setAction((byte) 0);
        sprites.addElement(enemy);
        return enemy;
    }

    // loads the next state on a background thread while showing the loading screen
    private void beginLoading() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        // Ignored while a load is already running. Otherwise stageReady is cleared before the
        // worker starts so run() cannot switch early, and state 110 makes paint draw the loading
        // screen.
        if (state != 110) {
            stageReady = false;
            if (loadingImage == null) {
                loadingImage = loadImage("/Image/load/loading.png");
            }
            loadingScreen = new LoadingScreen();
            state = 110;
        }
    }

    /**
     * A Thread subclass, but the constructor starts a separate Thread that runs this object's
     * run(), which calls setupStage(nextState). The canvas meanwhile calls paint each frame.
     */
    final class LoadingScreen extends Thread {
        private Thread worker;
        /**
         * Spinner frame, raised on each draw; it starts at -1 so the first draw shows frame 0.
         */
        public int animFrame;

        LoadingScreen() {
            animFrame = -1;
            worker = new Thread(this);
            worker.start();
        }

        public final void run() {
            setupStage(nextState);
        }

        /**
         * Draws spinner cell animFrame % 3, each cell 18 by 24 pixels of loadingImage, at (20,
         * 160) with the label beside it.
         */
        public final void paint(Graphics gg) {
            gg.setColor(0);
            gg.fillRect(0, 0, screenWidth, screenHeight);
            animFrame++;
            drawClipped(gg, loadingImage, 20, 160, animFrame % 3 * 18, 0, 18, 24);
            gg.setColor(0xffffff);
            gg.drawString("\u52a0\u8f7d\u4e2d....", 45, 165, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Runs on the game thread after the worker finishes. It re-enables movement, frees the loading
     * screen and image, and restarts frameCounter so the new screen's timings start at 0.
     */
    private void finishLoading() {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return;
        }
        moveEnabled = true;
        loadingImage = null;
        loadingScreen = null;
        frameCounter = 0;
    }

    // spawns waves and crates as the level scrolls
    private void updateWaves() {
        if (checkSeed2 != SplashCanvas.table[2]) {
            return;
        }
        // Each chapter follows one plan of exact scrollProgress triggers: random waves at 10, 100
        // and 170, and crates at 20 and 120 (also 200 in chapter 3). A cutscene comes at the level
        // end, 200 or 255 in chapter 3. Then the boss wave follows at 210, or 260 in chapter 3,
        // and its clear steps progress to 211 or 261, which loads the next story.
        switch (chapter) {
            case 1:
                switch (scrollProgress) {
                    case 10:
                    case 100:
                    case 170:
                        if (!waveActive) {
                            // Chapter 1 draws waves 0 to 4 at random.
                            spawnWave(Math.abs(random.nextInt()) % 5);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 20:
                    case 120:
                        // The crate trigger steps progress by one so the same crate is not spawned
                        // again on the next frame.
                        spawnCrate(Math.abs(random.nextInt()) % 2 + 1);
                        scrollProgress++;
                        break;
                    // The hero's stats are kept for the next level. Only chapter 1 resets progress
                    // here; in every chapter the cutscene script then sets the boss trigger value.
                    case 200:
                        savedLives = player.lives;
                        savedHealth = player.health;
                        savedPower = player.power;
                        scrollProgress = 0;
                        enterCutscene();
                        break;
                    case 210:
                        if (!waveActive) {
                            spawnWave(21);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    // After the boss wave the hero keeps his lives, but health and power are
                    // stored full for the next chapter.
                    case 211:
                        savedLives = player.lives;
                        savedHealth = player.maxHealth;
                        savedPower = player.maxPower;
                        goFlashTimer = 0;
                        enterChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (scrollProgress) {
                    case 10:
                    case 100:
                    case 170:
                        if (!waveActive) {
                            // Chapter 2 draws waves 5 to 8.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 5);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 20:
                    case 120:
                        spawnCrate(Math.abs(random.nextInt()) % 2 + 1);
                        scrollProgress++;
                        break;
                    case 200:
                        savedLives = player.lives;
                        savedHealth = player.health;
                        savedPower = player.power;
                        enterCutscene();
                        break;
                    case 210:
                        if (!waveActive) {
                            spawnWave(22);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 211:
                        savedLives = player.lives;
                        savedHealth = player.maxHealth;
                        savedPower = player.maxPower;
                        goFlashTimer = 0;
                        enterChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (scrollProgress) {
                    case 10:
                    case 100:
                    case 170:
                        if (!waveActive) {
                            // Chapter 3 draws waves 9 to 12, with a third crate at 200 and its
                            // level end at 255.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 9);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 20:
                    case 120:
                    case 200:
                        spawnCrate(Math.abs(random.nextInt()) % 2 + 1);
                        scrollProgress++;
                        break;
                    case 255:
                        savedLives = player.lives;
                        savedHealth = player.health;
                        savedPower = player.power;
                        enterCutscene();
                        break;
                    case 260:
                        if (!waveActive) {
                            spawnWave(23);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 261:
                        savedLives = player.lives;
                        savedHealth = player.maxHealth;
                        savedPower = player.maxPower;
                        goFlashTimer = 0;
                        enterChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (scrollProgress) {
                    case 10:
                    case 100:
                    case 170:
                        if (!waveActive) {
                            // Chapter 4 draws waves 13 to 16.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 13);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 20:
                    case 120:
                        spawnCrate(Math.abs(random.nextInt()) % 2 + 1);
                        scrollProgress++;
                        break;
                    case 200:
                        savedLives = player.lives;
                        savedHealth = player.health;
                        savedPower = player.power;
                        waveActive = false;
                        enterCutscene();
                        break;
                    case 210:
                        if (!waveActive) {
                            spawnWave(24);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 211:
                        savedLives = player.lives;
                        savedHealth = player.maxHealth;
                        savedPower = player.maxPower;
                        goFlashTimer = 0;
                        enterChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (scrollProgress) {
                    case 10:
                    case 100:
                    case 170:
                        if (!waveActive) {
                            // Chapter 5 draws waves 17 to 20.
                            spawnWave(Math.abs(random.nextInt()) % 4 + 17);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 20:
                    case 120:
                        spawnCrate(Math.abs(random.nextInt()) % 2 + 1);
                        scrollProgress++;
                        break;
                    case 200:
                        savedLives = player.lives;
                        savedHealth = player.health;
                        savedPower = player.power;
                        enterCutscene();
                        break;
                    case 210:
                        if (!waveActive) {
                            spawnWave(25);
                            waveActive = true;
                            moveEnabled = true;
                        }
                        break;
                    case 211:
                        savedLives = player.lives;
                        savedHealth = player.maxHealth;
                        savedPower = player.maxPower;
                        goFlashTimer = 0;
                        enterChapterStory();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // cutscene script for each stage
    private void runStageScript() {
        if (checkSeed1 != SplashCanvas.table[1]) {
            return;
        }
        // Steps are numbered from 1 because setupStage(115) starts scriptStep at 0 and run()
        // raises it before the first call. Odd stages are cutscenes before a level. Even stages
        // follow a level and end by setting scrollProgress to the boss trigger.
        switch (stage) {
            case 1:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u67e5\u5927\u53d7", "\u563f\uff0c\u8fd9\u6b21\u54b1\u4eec\u5927\u519b\u6c34\u9646\u5e76\u8fdb\uff0c\u6253\u4e0d\u6b7b\u8fd9\u5e2e\u502d\u72d7\u7684\uff01");
                        return;
                    case 2:
                        showDialog("\u7956\u627f\u8bad", "\u502d\u8d3c\u751f\u6027\u51f6\u72e0\u4e0d\u53ef\u5927\u610f\u3002");
                        return;
                    case 3:
                        showDialog("\u67e5\u5927\u53d7", "\u6015\u4e2a\u5c41\u554a\uff0c\u4f60\u5c31\u77a7\u597d\u5427\uff01");
                        return;
                    case 4:
                        // Raising stage before startGame makes setupStage(108) load the enemy
                        // sheets of the next stage.
                        stage++;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u6709\u9a6c\u6674\u4fe1", "\u5b88\u4f4f\uff01\u90fd\u7ed9\u6211\u5b88\u4f4f\uff01");
                        return;
                    case 2:
                        stage++;
                        scrollProgress = 210;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u67e5\u5927\u53d7-\u7956\u627f\u8bad", "\u5927\u5bb6\u51b2\u8fdb\u57ce\u53bb\uff0c\u628a\u502d\u72d7\u90fd\u7ed9\u5bb0\u4e86\uff01");
                        return;
                    case 2:
                        stage++;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u5c0f\u897f\u884c\u957f", "\u53ef\u6076\uff01\u96be\u9053\u5c31\u8fd9\u4e48\u5b8c\u4e86\u5417\uff01");
                        return;
                    case 2:
                        stage++;
                        scrollProgress = 210;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (scriptStep) {
                    case 1: {
                        // a soldier walks in before the dialog continues
                        scriptAdvancing = false;
                        // The soldier spawned in stage 5's setup sits at index 4, after the two
                        // heroes and their weapons. It walks left 4 pixels a frame until x reaches
                        // screenWidth / 2 + 50 = 170, about 23 frames from 260, then switches
                        // animation and lets the script advance.
                        Actor messenger = (Actor) sprites.elementAt(4);
                        if (messenger.x > screenWidth / 2 + 50) {
                            moveActor(messenger, (byte) 2, 4);
                            return;
                        }
                        scriptAdvancing = true;
                        messenger.setAnimation(1);
                        return;
                    }
                    case 2:
                        showDialog("\u58eb\u5175", "\u62a5\uff01\u8fdc\u5904\u53d1\u73b0\u502d\u5bc7\u589e\u63f4\u8230\u961f\u3002");
                        return;
                    case 3:
                        showDialog("\u67e5\u5927\u53d7", "\u6765\u7684\u597d\uff01\u8fd9\u4e0b\u54b1\u4eec\u7ed9\u4ed6\u4eec\u6765\u4e2a\u901a\u6740\uff01");
                        return;
                    case 4:
                        showDialog("\u7956\u627f\u8bad", "\u563f~\u8fd9\u6b21\u8ba9\u4ed6\u6709\u6765\u65e0\u56de\uff01");
                        return;
                    case 5:
                        stage++;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u5c9b\u6d25\u4e30\u4e45", "\u7ed9\u6211\u51b2\u8fc7\u53bb\uff01");
                        return;
                    case 2:
                        stage++;
                        scrollProgress = 260;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (scriptStep) {
                    case 1: {
                        scriptAdvancing = false;
                        Actor messenger = (Actor) sprites.elementAt(4);
                        if (messenger.x > screenWidth / 2 + 50) {
                            moveActor(messenger, (byte) 2, 4);
                            return;
                        }
                        scriptAdvancing = true;
                        messenger.setAnimation(1);
                        return;
                    }
                    case 2:
                        showDialog("\u58eb\u5175", "\u62a5\uff01\u654c\u8230\u5df2\u8fdb\u5165\u6211\u519b\u653b\u51fb\u8303\u56f4\u3002");
                        return;
                    case 3:
                        showDialog("\u67e5\u5927\u53d7-\u7956\u627f\u8bad", "\u54c8\u54c8~\u597d\uff01\u8fd9\u56de\u7ed9\u4ed6\u4eec\u6765\u4e2a\u75db\u5feb\u7684\uff01");
                        return;
                    case 4:
                        stage++;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u7acb\u82b1\u5b97\u8302", "\u7a81\u56f4\uff01\u64a4\uff01\u5feb\u64a4\u9000\uff01");
                        return;
                    case 2:
                        stage++;
                        scrollProgress = 210;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (scriptStep) {
                    case 1: {
                        scriptAdvancing = false;
                        // Stage 9 adds two other figures first, so the soldier is at index 6.
                        Actor messenger = (Actor) sprites.elementAt(6);
                        if (messenger.x > screenWidth / 2 + 50) {
                            moveActor(messenger, (byte) 2, 4);
                            return;
                        }
                        scriptAdvancing = true;
                        messenger.setAnimation(1);
                        return;
                    }
                    case 2:
                        showDialog("\u58eb\u5175", "\u62a5\uff01\u9093\u8001\u5c06\u519b~~\u529b\u6218\u8eab\u4ea1\uff01");
                        return;
                    case 3:
                        showDialog("\u67e5\u5927\u53d7-\u7956\u627f\u8bad", "\u4ec0\u4e48\uff1f\uff01");
                        return;
                    case 4:
                        showDialog("\u7956\u627f\u8bad", "\u4e00\u5b9a\u8981\u4e3a\u9093\u8001\u5c06\u519b\u62a5\u4ec7\uff01\u5c14\u7b49\u542c\u4ee4\uff01\u8fdb\u653b\u7bad\u697c\u9ad8\u5927\u7684\u502d\u8239\uff0c\u5c60\u5c3d\u502d\u5352\u64d2\u8d3c\u9996\uff0c\u4e34\u9635\u602f\u6218\u8005\u6740\u65e0\u8d66\uff01");
                        return;
                    case 5:
                        showDialog("\u4f17\u5c06\u58eb", "\u662f\uff01");
                        return;
                    case 6:
                        stage++;
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (scriptStep) {
                    case 1:
                        showDialog("\u5c9b\u6d25\u4e49\u5f18", "\u96be\u9053\u5c31\u8fd9\u4e48\u5b8c\u4e86\u5417\uff1f");
                        return;
                    case 2:
                        stage++;
                        scrollProgress = 210;
                        startGame();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Opens the options menu over the level. It stops the music, loads the panel, label and toggle
     * images, builds a five-row grid and enters 112, where run() does no play updates, so the
     * level stays frozen.
     */
    private void openOptions() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        sound.stopAndRewind();
        optionsBgImage = loadImage("/Image/system/bg.png");
        optionsTextImage = loadImage("/Image/system/text.png");
        selectLabel = loadImage("/Image/system/label.png");
        toggleIcons = new Image[2];
        toggleIcons[1] = loadImage("/Image/system/kai.png");
        toggleIcons[0] = loadImage("/Image/system/guan.png");
        Image[] items = new Image[5];
        optionsMenu = new ItemGrid(items, 0, 0, 5, 1);
        state = 112;
    }

    /**
     * Frees the options assets, restarts the music and resumes play.
     */
    private void closeOptions() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        optionsBgImage = null;
        optionsTextImage = null;
        toggleIcons = null;
        selectLabel = null;
        optionsMenu = null;
        System.gc();
        sound.play(true);
        state = 108;
    }

    /**
     * Stops the music, loads the pause images and remembers the interrupted state; only the resume
     * key or touch leaves state 118.
     */
    private void pauseGame() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        sound.stopAndRewind();
        pauseBgImage = loadImage("/Image/system/bg.png");
        pauseImage = loadImage("/Image/system/pause.png");
        pausedState = state;
        state = 118;
    }

    /**
     * Frees the pause images and returns to the remembered state. Music restarts unless that state
     * was options (closeOptions restarts it) or the sound prompt or logo, which come before the
     * sound choice.
     */
    private void resumePlay() {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        pauseBgImage = null;
        pauseImage = null;
        System.gc();
        if (pausedState != 112 && pausedState != 99 && pausedState != 100) {
            sound.play(true);
        }
        state = pausedState;
        pausedState = -1;
    }

    // draws a tiled background layer, scrolling it while the world moves
    private void drawScrollingLayer(Graphics gg, Image img, int x, int y, int layer) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        int width = img.getWidth();
        // Layer 0 is the only layer with side effects: each scrolled frame adds one to
        // scrollProgress, freezes the hero's own movement and shifts the crate and the drop left
        // with the ground. Scrolling happens for the right key in the centre band with no wave, or
        // while auto scrolling, and never under the options screen.
        if (layer == 0) {
            if ((rightPressed && !waveActive && isPlayerCentered() || autoScrolling) && state != 112) {
                moveEnabled = false;
                scrollProgress++;
                if (crate != null) {
                    crate.x -= scrollSpeed;
                }
                if (dropImage != null) {
                    dropX -= scrollSpeed;
                }
                layerScroll0 -= scrollSpeed;
                // After moving one image width the offset wraps to 0; the tiles repeat every
                // width, so the jump does not show.
                if (layerScroll0 < -width) {
                    layerScroll0 = 0;
                }
            }
            gg.setClip(0, 0, screenWidth, screenHeight);
            // Four copies at offset, offset + w, + 2w and + 3w cover the 240-pixel screen even at
            // an offset of -w whenever the image is at least 80 pixels wide.
            for (int i = 0; i <= 1; i++) {
                gg.drawImage(img, x + layerScroll0 + i * width * 2, y, 20);
                gg.drawImage(img, x + layerScroll0 + i * width * 2 + width, y, 20);
            }
            return;
        }
        // Layer 1 scrolls at the same speed as layer 0 but has no side effects.
        if (layer == 1) {
            if ((rightPressed && !waveActive && isPlayerCentered() || autoScrolling) && state != 112) {
                layerScroll1 -= scrollSpeed;
                if (layerScroll1 < -width) {
                    layerScroll1 = 0;
                }
            }
            gg.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i <= 1; i++) {
                gg.drawImage(img, x + layerScroll1 + i * width * 2, y, 20);
                gg.drawImage(img, x + layerScroll1 + i * width * 2 + width, y, 20);
            }
            return;
        }
        // Layer 2 moves one pixel per frame slower than the ground and draws two copies.
        if (layer == 2) {
            if ((rightPressed && !waveActive && isPlayerCentered() || autoScrolling) && state != 112) {
                layerScroll2 -= scrollSpeed - 1;
                if (layerScroll2 < -width) {
                    layerScroll2 = 0;
                }
            }
            gg.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i <= 1; i++) {
                gg.drawImage(img, x + layerScroll2 + i * width, y, 20);
            }
            return;
        }
        // Layer 3 is a single image that restarts at the right edge after leaving on the left.
        if (layer == 3) {
            if ((rightPressed && !waveActive && isPlayerCentered() || autoScrolling) && state != 112) {
                layerScroll3 -= scrollSpeed;
                if (layerScroll3 < -width) {
                    layerScroll3 = screenWidth;
                }
            }
            gg.setClip(0, 0, screenWidth, screenHeight);
            gg.drawImage(img, x + layerScroll3, y, 20);
        }
    }

    // health and power bars, lives and portrait
    private void drawHud(Graphics gg) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        gg.setColor(0xCA0E05);
        // The health bar is 108 pixels wide, scaled by health / 100 over a red base: 50 health
        // fills 54 pixels. The power bar is 54 wide, also scaled by / 100: 50 power fills 27.
        gg.fillRect(40, 11, 108, 6);
        gg.setColor(0xFFF000);
        if (player.health >= 0) {
            gg.fillRect(40, 11, 108 * player.health / 100, 6);
        }
        gg.setColor(0x009187);
        gg.fillRect(44, 22, 54, 6);
        gg.setColor(0x00E2D2);
        if (player.power >= 0) {
            gg.fillRect(44, 22, 54 * player.power / 100, 6);
        }
        gg.setColor(0xffff00);
        // At most two life pips, stepped diagonally.
        for (int i = 0; i < 2; i++) {
            if (i < player.lives) {
                gg.fillRect(3 + i * 6, 31 + i * 5, 4, 3);
            }
        }
        // The bar frame and the head icon are drawn last, over the bars.
        gg.drawImage(hudBar, 2, 2, 20);
        gg.drawImage(headIcon, 11, 10, 20);
    }

    /**
     * Draws the width by height region of img that starts at (srcX, srcY) to (x, y). It clips to
     * the destination, offsets the whole image by the source corner and then restores a
     * full-screen clip. srcX 34 with width 17 shows the third 17-pixel soft-key cell.
     */
    public static void drawClipped(Graphics gg, Image img, int x, int y, int srcX, int srcY, int width, int height) {
        if (checkSeed7 != SplashCanvas.table[7]) {
            return;
        }
        gg.setClip(x, y, width, height);
        gg.drawImage(img, x - srcX, y - srcY, 20);
        gg.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * True when x is strictly between 15 and screenWidth - 15; enemies outside this range never
     * roll attacks.
     */
    private static boolean inPlayArea(Actor actor) {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return false;
        }
        if (actor.x > 15 && actor.x < screenWidth - 15) {
            return true;
        }
        return false;
    }

    /**
     * Blocking test for enemy movement, walking sprites from index 0, the hero. An enemy within 30
     * pixels across and 8 deep probes the corners and centre of a 27 by 4 box from (x - 14, y - 4)
     * against the hero. Otherwise the test stops at the first sprite that is not the hero, index 1
     * in play, and probes a 16 by 6 box from (x - 8, y - 3) against it if near. Any probe hit
     * means blocked.
     */
    private boolean isPathClear(Actor actor) {
        if (checkSeed6 != SplashCanvas.table[6]) {
            return false;
        }
        int left = actor.x - 14;
        int top = actor.y - 4;
        boolean clear = true;
        int index = 0;
        Actor other;
        int dx;
        int dy;
        while (true) {
            if (index >= sprites.size()) {
                return true;
            }
            other = (Actor) sprites.elementAt(index);
            dx = Math.abs(other.x - actor.x);
            dy = Math.abs(other.y - actor.y);
            if (!other.equals(player)) {
                break;
            }
            if (!player.equals(actor) && dx < 30 && dy < 8) {
                if (player.hitTest(left, top)) {
                    clear = false;
                } else if (player.hitTest(27 + left, top)) {
                    clear = false;
                } else if (player.hitTest(left, 4 + top)) {
                    clear = false;
                } else if (player.hitTest(27 + left, 4 + top)) {
                    clear = false;
                } else if (player.hitTest(13 + left, 2 + top)) {
                    clear = false;
                }
                return clear;
            }
            index++;
        }
        int probeX = actor.x - 8;
        int probeY = actor.y - 3;
        if (dx < 30 && dy < 8) {
            if (other.hitTest(probeX, probeY)) {
                clear = false;
            } else if (other.hitTest(16 + probeX, probeY)) {
                clear = false;
            } else if (other.hitTest(probeX, 6 + probeY)) {
                clear = false;
            } else if (other.hitTest(16 + probeX, 6 + probeY)) {
                clear = false;
            } else if (other.hitTest(8 + probeX, 3 + probeY)) {
                clear = false;
            }
        }
        return clear;
    }

    /**
     * Loads difficulty select, the first step of a new game.
     */
    private void enterDifficultyMenu() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        nextState = 117;
        beginLoading();
    }

    /**
     * Loads character select after a difficulty pick.
     */
    private void enterCharacterMenu() {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        nextState = 104;
        beginLoading();
    }

    /**
     * Tests the attacker's attack box against the target's body box. Both are stored as x1, y1,
     * x2, y2 relative to their actor and shifted here to world positions.
     */
    private boolean collides(Actor attacker, Actor target) {
        if (checkSeed4 != SplashCanvas.table[4]) {
            return false;
        }
        short[] attackBox = attacker.getAttackBox();
        short[] bodyBox = target.getBodyBox();
        // type 6 shoots across the screen
        if (attacker.type == 6) {
            // Type 6's box is replaced to reach from 30 to 240 pixels ahead in its facing
            // direction.
            if (attacker.facing == 1) {
                attackBox[0] = -240;
                attackBox[2] = -30;
            } else {
                attackBox[0] = 30;
                attackBox[2] = 240;
            }
        }
        if (boxesOverlap(attackBox[0] + attacker.x, attackBox[1] + attacker.y, attackBox[2] + attacker.x,
                attackBox[3] + attacker.y, bodyBox[0] + target.x, bodyBox[1] + target.y,
                bodyBox[2] + target.x, bodyBox[3] + target.y)) {
            return true;
        }
        return false;
    }

    /**
     * Overlap test of (x1, y1)-(x2, y2) with (a1, b1)-(a2, b2), edges inclusive. A box whose two
     * corners coincide is treated as absent and never overlaps.
     */
    private static boolean boxesOverlap(int x1, int y1, int x2, int y2, int a1, int b1, int a2, int b2) {
        if (checkSeed0 != SplashCanvas.table[0]) {
            return false;
        }
        if (a1 > x2) {
            return false;
        }
        if (x1 > a2) {
            return false;
        }
        if (b1 > y2) {
            return false;
        }
        if (y1 > b2) {
            return false;
        }
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        if (a1 == a2 && b1 == b2) {
            return false;
        }
        return true;
    }

    // loads the resources of the given state; runs on the loading thread
    public final void setupStage(int targetState) {
        if (checkSeed3 != SplashCanvas.table[3]) {
            return;
        }
        // Everything from the previous screen is released first, so each branch loads all it
        // draws; the frame image is reloaded for every target.
        releaseResources();
        frameImage = loadImage("/Image/biankuang.png");
        switch (targetState) {
            case 101: {
                // Main menu: resets the menu tick, immunity and hit target, then loads the
                // backgrounds, title frames, two text sheets and sound icons and a six-row grid
                // for the six entries.
                menuTick = 0;
                invincibleTimer = 0;
                targetId = 0;
                mainBgImage = loadImage("/Image/main/mainBg.png");
                titleImage = loadImage("/Image/titles/015.png");
                menuTextBg = loadImage("/Image/main/textBg.png");
                menuTexts = new Image[2];
                toggleIcons = new Image[2];
                titleFrames = new Image[3];
                titleFrames[0] = loadImage("/Image/titles/010.png");
                titleFrames[1] = loadImage("/Image/titles/011.png");
                titleFrames[2] = loadImage("/Image/titles/012.png");
                menuTexts[0] = loadImage("/Image/main/mainText0.png");
                toggleIcons[0] = loadImage("/Image/main/mainSound0.png");
                menuTexts[1] = loadImage("/Image/main/mainText1.png");
                toggleIcons[1] = loadImage("/Image/main/mainSound1.png");
                Image[] items = new Image[6];
                mainMenu = new ItemGrid(items, 0, 0, 6, 1);
                break;
            }
            case 102:
                gameOverImage = loadImage("/Image/over/gameOver.png");
                break;
            case 103:
                winImage = loadImage("/Image/over/win.png");
                // Victory resets the progression, so the next game starts from the first story.
                stage = 1;
                chapter = 0;
                break;
            case 104: {
                // Character select resets the progression and builds both hero and weapon previews
                // at x 45 and 130, plus a one-row, two-column grid.
                stage = 1;
                chapter = 0;
                waveActive = false;
                frameCounter = 0;
                charSelectBg = loadImage("/Image/main/l-dise.png");
                toggleIcons = new Image[2];
                toggleIcons[0] = loadImage("/Image/main/l-zcx.png");
                toggleIcons[1] = loadImage("/Image/main/l-zhadashou.png");
                heroCards = new Image[2];
                heroCards[0] = loadImage("/Image/main/l-renwuxianze.png");
                heroCards[1] = loadImage("/Image/main/l-renwuxianzewenhao.png");
                statsPanel = loadImage("/Image/main/shuxing.png");
                zcxSprite = new Actor("/Image/person/zcx.png", "/Image/person/zcx.bin");
                jianSprite = new Actor("/Image/arm/jian.png", "/Image/arm/jian.bin");
                zcxSprite.x = 45;
                jianSprite.x = 45;
                zcxSprite.y = 180;
                jianSprite.y = 180;
                zcxSprite.playAnimation(0);
                jianSprite.playAnimation(0);
                zdsSprite = new Actor("/Image/person/zds.png", "/Image/person/zds.bin");
                qiangSprite = new Actor("/Image/arm/qiang.png", "/Image/arm/qiang.bin");
                zdsSprite.x = 130;
                qiangSprite.x = 130;
                zdsSprite.y = 180;
                qiangSprite.y = 180;
                zdsSprite.playAnimation(1);
                qiangSprite.playAnimation(1);
                Image[] items = new Image[2];
                characterMenu = new ItemGrid(items, 0, 0, 1, 2);
                break;
            }
            case 107:
                menuTick = 0;
                break;
            case 108:
                // Play: resets the tallies and the hit target, builds the hero at index 0 and the
                // weapon at index 1, and keeps the crate outside the list until it spawns.
                enemiesAlive = 0;
                frameCounter = 0;
                targetId = 0;
                crateActive = false;
                player = new Actor("/Image/person/" + heroFiles[selectedCharacter] + ".png",
                        "/Image/person/" + heroFiles[selectedCharacter] + ".bin");
                player.setType(0);
                // A continuing game carries savedLives, savedHealth and savedPower; a loaded save
                // then overrides them with its lives and full bars.
                if (!newGame) {
                    player.lives = savedLives;
                    player.health = savedHealth;
                    player.power = savedPower;
                }
                if (resumeFromSave) {
                    player.lives = loadedLives;
                    player.health = player.maxHealth;
                    player.power = player.maxPower;
                    resumeFromSave = false;
                }
                respawning = false;
                newGame = false;
                player.x = 40;
                player.y = 182;
                player.playAnimation(0);
                sprites.addElement(player);
                weapon = new Actor("/Image/arm/" + weaponNames[selectedWeapon] + ".png",
                        "/Image/arm/" + weaponNames[selectedWeapon] + ".bin");
                weapon.id = 1;
                weapon.x = player.x;
                weapon.y = player.y + 1;
                weapon.playAnimation(0);
                sprites.addElement(weapon);
                crate = new Actor("/Image/goods/l-xiangzi.png", "/Image/goods/l-xiangzi.bin");
                // Tally base of 1, so enemy ids start at 2, above the weapon's id 1.
                entityCount = 1;
                goImage = loadImage("/Image/system/go.png");
                hemoImage = loadImage("/Image/person/hemo.png");
                hemoData = SpriteData.load("/Image/person/hemo.bin");
                enemyImages = new Image[3];
                enemyData = new SpriteData[3];
                frameImage = loadImage("/Image/biankuang.png");
                // Background by chapter and enemy sheets by stage: a chapter's first level loads
                // two regular enemy sheets, and its second level puts the boss sheet in slot 1 for
                // the boss wave.
                switch (chapter) {
                    case 1:
                        dropBase = 0;
                        bgImage = loadImage("/Image/background/bg1.png");
                        downBgImage = loadImage("/Image/background/downBg1.png");
                        if (stage == 2) {
                            enemyImages[0] = loadImage("/Image/person/qiangbing.png");
                            enemyData[0] = SpriteData.load("/Image/person/qiangbing.bin");
                            enemyImages[1] = loadImage("/Image/person/huoqiang.png");
                            enemyData[1] = SpriteData.load("/Image/person/huoqiang.bin");
                            break;
                        }
                        if (stage == 3) {
                            enemyImages[0] = loadImage("/Image/person/qiangbing.png");
                            enemyData[0] = SpriteData.load("/Image/person/qiangbing.bin");
                            enemyImages[1] = loadImage("/Image/person/boss1.png");
                            enemyData[1] = SpriteData.load("/Image/person/boss1.bin");
                        }
                        break;
                    case 2:
                        dropBase = 2;
                        bgImage = loadImage("/Image/background/bg4.png");
                        downBgImage = loadImage("/Image/background/downBg4.png");
                        if (stage == 4) {
                            enemyImages[0] = loadImage("/Image/person/daobing.png");
                            enemyData[0] = SpriteData.load("/Image/person/daobing.bin");
                            enemyImages[1] = loadImage("/Image/person/huoqiang.png");
                            enemyData[1] = SpriteData.load("/Image/person/huoqiang.bin");
                            break;
                        }
                        if (stage == 5) {
                            enemyImages[0] = loadImage("/Image/person/huoqiang.png");
                            enemyData[0] = SpriteData.load("/Image/person/huoqiang.bin");
                            enemyImages[1] = loadImage("/Image/person/boss2.png");
                            enemyData[1] = SpriteData.load("/Image/person/boss2.bin");
                        }
                        break;
                    case 3:
                        dropBase = 2;
                        bgImage = loadImage("/Image/background/bg2.png");
                        downBgImage = loadImage("/Image/background/downBg2.png");
                        if (stage == 6) {
                            enemyImages[0] = loadImage("/Image/person/renzhe.png");
                            enemyData[0] = SpriteData.load("/Image/person/renzhe.bin");
                            enemyImages[1] = loadImage("/Image/person/huoqiang.png");
                            enemyData[1] = SpriteData.load("/Image/person/huoqiang.bin");
                            break;
                        }
                        if (stage == 7) {
                            enemyImages[0] = loadImage("/Image/person/daobing.png");
                            enemyData[0] = SpriteData.load("/Image/person/daobing.bin");
                            enemyImages[1] = loadImage("/Image/person/boss3.png");
                            enemyData[1] = SpriteData.load("/Image/person/boss3.bin");
                        }
                        break;
                    case 4:
                        dropBase = 0;
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        if (stage == 8) {
                            enemyImages[1] = loadImage("/Image/person/daobing.png");
                            enemyData[1] = SpriteData.load("/Image/person/daobing.bin");
                            enemyImages[0] = loadImage("/Image/person/qiangbing.png");
                            enemyData[0] = SpriteData.load("/Image/person/qiangbing.bin");
                            break;
                        }
                        if (stage == 9) {
                            enemyImages[0] = loadImage("/Image/person/renzhe.png");
                            enemyData[0] = SpriteData.load("/Image/person/renzhe.bin");
                            enemyImages[1] = loadImage("/Image/person/boss4.png");
                            enemyData[1] = SpriteData.load("/Image/person/boss4.bin");
                        }
                        break;
                    case 5:
                        dropBase = 4;
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        if (stage == 10) {
                            enemyImages[0] = loadImage("/Image/person/qiangbing.png");
                            enemyData[0] = SpriteData.load("/Image/person/qiangbing.bin");
                            enemyImages[1] = loadImage("/Image/person/renzhe.png");
                            enemyData[1] = SpriteData.load("/Image/person/renzhe.bin");
                            break;
                        }
                        if (stage == 11) {
                            enemyImages[0] = loadImage("/Image/person/daobing.png");
                            enemyData[0] = SpriteData.load("/Image/person/daobing.bin");
                            enemyImages[1] = loadImage("/Image/person/boss5.png");
                            enemyData[1] = SpriteData.load("/Image/person/boss5.bin");
                        }
                        break;
                    default:
                        break;
                }
                // A new level scrolls from 0 on every layer.
                layerScroll3 = 0;
                layerScroll2 = 0;
                layerScroll1 = 0;
                layerScroll0 = 0;
                moveEnabled = true;
                hudBar = loadImage("/Image/UI/bar.png");
                enemyPortraits = loadImage("/Image/UI/empty.png");
                headIcon = loadImage("/Image/UI/head" + selectedCharacter + ".png");
                break;
            case 115:
                // Cutscene: the script restarts at step 0 with advancing on, and each stage builds
                // its own cast. Heroes and weapons take the first slots, so scripted walkers come
                // after them.
                scriptAdvancing = true;
                scriptStep = 0;
                frameCounter = 0;
                frameImage = loadImage("/Image/biankuang.png");
                switch (stage) {
                    case 1:
                        bgImage = loadImage("/Image/background/bg1.png");
                        downBgImage = loadImage("/Image/background/downBg1.png");
                        zcxSprite = new Actor("/Image/person/zcx.png", "/Image/person/zcx.bin");
                        zcxSprite.x = 50;
                        zcxSprite.y = 160;
                        zcxSprite.playAnimation(0);
                        sprites.addElement(zcxSprite);
                        jianSprite = new Actor("/Image/arm/jian.png", "/Image/arm/jian.bin");
                        jianSprite.x = zcxSprite.x;
                        jianSprite.y = zcxSprite.y + 1;
                        jianSprite.playAnimation(0);
                        sprites.addElement(jianSprite);
                        zdsSprite = new Actor("/Image/person/zds.png", "/Image/person/zds.bin");
                        zdsSprite.x = 150;
                        zdsSprite.y = 150;
                        zdsSprite.playAnimation(1);
                        sprites.addElement(zdsSprite);
                        qiangSprite = new Actor("/Image/arm/qiang.png", "/Image/arm/qiang.bin");
                        qiangSprite.x = zdsSprite.x;
                        qiangSprite.y = zdsSprite.y + 1;
                        qiangSprite.playAnimation(1);
                        sprites.addElement(qiangSprite);
                        entityCount = 3;
                        break;
                    case 2:
                        bgImage = loadImage("/Image/background/bg1.png");
                        downBgImage = loadImage("/Image/background/downBg1.png");
                        // Level-end cutscenes show the chosen hero with the boss and two soldiers;
                        // types 2 and 3 are below 5, so updateEnemy would never move them.
                        addCutscenePlayer();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/person/qiangbing.png");
                        enemyData[0] = SpriteData.load("/Image/person/qiangbing.bin");
                        enemyImages[1] = loadImage("/Image/person/boss1.png");
                        enemyData[1] = SpriteData.load("/Image/person/boss1.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 160, 150, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 165, 170, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 3, 120, 160, 2);
                        break;
                    case 3:
                        bgImage = loadImage("/Image/background/bg1.png");
                        downBgImage = loadImage("/Image/background/downBg1.png");
                        zcxSprite = new Actor("/Image/person/zcx.png", "/Image/person/zcx.bin");
                        zcxSprite.x = 70;
                        zcxSprite.y = 160;
                        zcxSprite.setAnimation(0);
                        sprites.addElement(zcxSprite);
                        jianSprite = new Actor("/Image/arm/jian.png", "/Image/arm/jian.bin");
                        jianSprite.x = zcxSprite.x;
                        jianSprite.y = zcxSprite.y + 1;
                        jianSprite.setAnimation(0);
                        sprites.addElement(jianSprite);
                        zdsSprite = new Actor("/Image/person/zds.png", "/Image/person/zds.bin");
                        zdsSprite.x = 60;
                        zdsSprite.y = 120;
                        zdsSprite.setAnimation(0);
                        sprites.addElement(zdsSprite);
                        qiangSprite = new Actor("/Image/arm/qiang.png", "/Image/arm/qiang.bin");
                        qiangSprite.x = zdsSprite.x;
                        qiangSprite.y = zdsSprite.y + 1;
                        qiangSprite.setAnimation(0);
                        sprites.addElement(qiangSprite);
                        entityCount = 3;
                        enemyImages = new Image[1];
                        enemyData = new SpriteData[1];
                        break;
                    case 4:
                        bgImage = loadImage("/Image/background/bg4.png");
                        downBgImage = loadImage("/Image/background/downBg4.png");
                        addCutscenePlayer();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/person/huoqiang.png");
                        enemyData[0] = SpriteData.load("/Image/person/huoqiang.bin");
                        enemyImages[1] = loadImage("/Image/person/boss2.png");
                        enemyData[1] = SpriteData.load("/Image/person/boss2.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 160, 150, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 165, 170, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 3, 120, 160, 2);
                        break;
                    case 5:
                        bgImage = loadImage("/Image/background/bg2.png");
                        downBgImage = loadImage("/Image/background/downBg2.png");
                        addCutsceneHeroes();
                        enemyImages = new Image[1];
                        enemyData = new SpriteData[1];
                        enemyImages[0] = loadImage("/Image/moive/mingbing.png");
                        enemyData[0] = SpriteData.load("/Image/moive/mingbing.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, screenWidth + 20, 150, 2);
                        break;
                    case 6:
                        bgImage = loadImage("/Image/background/bg2.png");
                        downBgImage = loadImage("/Image/background/downBg2.png");
                        addCutscenePlayer();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/person/daobing.png");
                        enemyData[0] = SpriteData.load("/Image/person/daobing.bin");
                        enemyImages[1] = loadImage("/Image/person/boss3.png");
                        enemyData[1] = SpriteData.load("/Image/person/boss3.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 160, 150, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 165, 170, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 3, 120, 160, 2);
                        break;
                    case 7:
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        addCutsceneHeroes();
                        enemyImages = new Image[1];
                        enemyData = new SpriteData[1];
                        enemyImages[0] = loadImage("/Image/moive/mingbing.png");
                        enemyData[0] = SpriteData.load("/Image/moive/mingbing.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, screenWidth + 20, 150, 2);
                        break;
                    case 8:
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        addCutscenePlayer();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/person/renzhe.png");
                        enemyData[0] = SpriteData.load("/Image/person/renzhe.bin");
                        enemyImages[1] = loadImage("/Image/person/boss4.png");
                        enemyData[1] = SpriteData.load("/Image/person/boss4.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 160, 150, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 165, 170, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 3, 120, 160, 2);
                        break;
                    case 9:
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        addCutsceneHeroes();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/moive/minjiang.png");
                        enemyData[0] = SpriteData.load("/Image/moive/minjiang.bin");
                        enemyImages[1] = loadImage("/Image/moive/mingbing.png");
                        enemyData[1] = SpriteData.load("/Image/moive/mingbing.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 120, 130, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 140, 150, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 2, screenWidth + 20, 170, 2);
                        break;
                    case 10:
                        bgImage = loadImage("/Image/background/bg3.png");
                        downBgImage = loadImage("/Image/background/downBg3.png");
                        addCutscenePlayer();
                        enemyImages = new Image[2];
                        enemyData = new SpriteData[2];
                        enemyImages[0] = loadImage("/Image/person/daobing.png");
                        enemyData[0] = SpriteData.load("/Image/person/daobing.bin");
                        enemyImages[1] = loadImage("/Image/person/boss5.png");
                        enemyData[1] = SpriteData.load("/Image/person/boss5.bin");
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 160, 150, 2);
                        spawnEnemy(enemyImages[0], enemyData[0], 2, 165, 170, 2);
                        spawnEnemy(enemyImages[1], enemyData[1], 3, 120, 160, 2);
                        break;
                    default:
                        break;
                }
                break;
            case 116: {
                // Story: resets progress, wraps the current chapter's text into a scrolling white
                // grid, unlocks input and then increments chapter.
                scrollProgress = 0;
                infoBgImage = loadImage("/Image/main/l-dise.png");
                String[] storyLines = wrapText(storyTexts[chapter], screenWidth - 35, smallFont);
                activeMenu = new ItemGrid(storyLines, -2, 5, 10, 1, screenWidth);
                activeMenu.enabled = false;
                activeMenu.textColor = 0xffffff;
                activeMenu.scrolling = true;
                inputLocked = false;
                chapter++;
                break;
            }
            case 117: {
                // Difficulty select: loads its images and a three-row grid, and sets newGame so
                // the first level keeps a fresh hero.
                difficultyBg = loadImage("/Image/system/bg.png");
                difficultyTitle = loadImage("/Image/main/nandu.png");
                selectLabel = loadImage("/Image/system/label.png");
                newGame = true;
                Image[] items = new Image[3];
                difficultyMenu = new ItemGrid(items, 0, 0, 3, 1);
                break;
            }
            default:
                break;
        }
        stageReady = true;
    }

    // the selected hero and weapon standing at the left of a cutscene
    private void addCutscenePlayer() {
        // Builds the chosen hero and weapon at (40, 160) as indices 0 and 1 and resets the tally
        // to 1.
        player = new Actor("/Image/person/" + heroFiles[selectedCharacter] + ".png",
                "/Image/person/" + heroFiles[selectedCharacter] + ".bin");
        player.setType(0);
        player.x = 40;
        player.y = 160;
        player.animIndex = 0;
        sprites.addElement(player);
        weapon = new Actor("/Image/arm/" + weaponNames[selectedWeapon] + ".png",
                "/Image/arm/" + weaponNames[selectedWeapon] + ".bin");
        weapon.id = 1;
        weapon.x = player.x;
        weapon.y = player.y + 1;
        weapon.animIndex = 0;
        sprites.addElement(weapon);
        entityCount = 1;
    }

    // both heroes with their weapons, as used by the later cutscenes
    private void addCutsceneHeroes() {
        // Places both heroes at fixed spots with each weapon one pixel below its hero, giving
        // sprites four entries and a tally of 3.
        zcxSprite = new Actor("/Image/person/zcx.png", "/Image/person/zcx.bin");
        zcxSprite.x = 50;
        zcxSprite.y = 160;
        zcxSprite.playAnimation(0);
        sprites.addElement(zcxSprite);
        jianSprite = new Actor("/Image/arm/jian.png", "/Image/arm/jian.bin");
        jianSprite.x = zcxSprite.x;
        jianSprite.y = zcxSprite.y + 1;
        jianSprite.playAnimation(0);
        sprites.addElement(jianSprite);
        zdsSprite = new Actor("/Image/person/zds.png", "/Image/person/zds.bin");
        zdsSprite.x = 40;
        zdsSprite.y = 120;
        zdsSprite.playAnimation(0);
        sprites.addElement(zdsSprite);
        qiangSprite = new Actor("/Image/arm/qiang.png", "/Image/arm/qiang.bin");
        qiangSprite.x = zdsSprite.x;
        qiangSprite.y = zdsSprite.y + 1;
        qiangSprite.playAnimation(0);
        sprites.addElement(qiangSprite);
        entityCount = 3;
    }
}
