/*
 * End-to-end tests that drive the game only through key presses, pointer taps and a prepared save,
 * then read GameCanvas, GameMidlet and Actor fields to check each step. Each test starts from a
 * fresh MicroEmulator run that InMidlet sets up, so statics and the in-memory record store begin
 * empty. The helpers from Play wait on state numbers and frame counts rather than fixed delays.
 * Most tests first reach the main menu (state 101) or live play (state 108), then walk through
 * menus, cutscenes or fights. States seen here include 99 for the sound prompt, 109 for dialog,
 * 112 for options, 116 for the story and 118 for pause.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** One test for each job of shared/JOBS.md, each from GameMidlet's start. */
@RunWith(InMidlet.class)
public class JobsTest extends Play {

    /**
     * Same value as the MMAPI Player.STARTED constant, so it can be compared with
     * player.getState().
     */
    static final int STARTED = 400;

    /**
     * Writes the five ints in this order, 20 bytes in all, as the game's save record.
     */
    static void writeSave(int chapter, int lives, int hero, int weapon, int difficulty) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] values = {chapter, lives, hero, weapon, difficulty};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        // The store is empty at the start of each test, so this record gets ID 1, the one readSave
        // reads back.
        RecordStore store = RecordStore.openRecordStore("DF3", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /**
     * Reads the five ints back in writeSave's order: chapter, lives, hero, weapon, difficulty.
     */
    static int[] readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("DF3", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        // Fails if the record holds more than the five ints.
        assertEquals(-1, in.read());
        store.closeRecordStore();
        return values;
    }

    @Test
    public void start() {
        // State 100 shows the logo first, and the game's check value must match table entry 7
        // before the sound prompt (99) comes.
        awaitState(100);
        assertEquals(GameCanvas.checkSeed7, SplashCanvas.table[7]);
        assertNotNull(GameCanvas.logoImage);
        awaitState(99);
    }

    @Test
    public void soundPrompt() {
        awaitState(99);
        // Key -6 at the prompt turns music on and goes on to the menu; key -7, as used in
        // toMainMenu, leaves it muted.
        key(-6);
        assertFalse(GameCanvas.soundMuted);
        assertEquals(STARTED, game().sound.player.getState());
        awaitState(101);
    }

    @Test
    public void mainMenu() {
        GameCanvas g = toMainMenu();
        assertTrue(GameCanvas.soundMuted);
        assertTrue(g.sound.player.getState() != STARTED);
        // Selection wraps around: up from row 0 goes to the last row, 5, and down from 5 goes back
        // to 0.
        key(-1);
        assertEquals(5, g.mainMenu.getSelected());
        key(-2);
        assertEquals(0, g.mainMenu.getSelected());
        // Row 2 toggles music, so confirming it twice turns it on and then off again.
        choose(g.mainMenu, 2);
        assertFalse(GameCanvas.soundMuted);
        assertEquals(STARTED, g.sound.player.getState());
        key(-5);
        assertTrue(GameCanvas.soundMuted);
        assertTrue(g.sound.player.getState() != STARTED);
    }

    @Test
    public void infoTexts() {
        final GameCanvas g = toMainMenu();
        // Rows 3 and 4 each open a scrolling text page in state 105 that moves on its own.
        choose(g.mainMenu, 3);
        assertEquals(105, GameCanvas.state);
        assertTrue(g.activeMenu.totalRows > 10);
        waitFor("the text to scroll", new Until() {
            public boolean done() {
                return g.activeMenu.firstRow > 0;
            }
        });
        // Key -7 closes the text, clears activeMenu and puts the menu back on row 0, so choose has
        // to scroll down again.
        key(-7);
        assertEquals(101, GameCanvas.state);
        assertNull(g.activeMenu);
        assertEquals(0, g.mainMenu.getSelected());
        choose(g.mainMenu, 4);
        assertEquals(105, GameCanvas.state);
        assertEquals("", g.activeMenu.labels[0]);
        assertEquals("", g.activeMenu.labels[1]);
        assertTrue(java.util.Arrays.asList(g.activeMenu.labels).contains("www.publisher.example"));
    }

    @Test
    public void newGame() {
        final GameCanvas g = toMainMenu();
        choose(g.mainMenu, 0);
        awaitState(117);
        // From the difficulty menu (117), key -7 goes back to the main menu.
        key(-7);
        awaitState(101);
        choose(g.mainMenu, 0);
        awaitState(117);
        // The stored difficulty is the row minus one: row 2 gives 1 and row 0 gives -1.
        choose(g.difficultyMenu, 2);
        awaitState(104);
        assertEquals(1, g.difficulty);
        key(-7);
        awaitState(101);
        choose(g.mainMenu, 0);
        awaitState(117);
        choose(g.difficultyMenu, 0);
        awaitState(104);
        assertEquals(-1, g.difficulty);
        // The two-entry character menu wraps both ways, so -4 and -3 each toggle between 0 and 1.
        key(-4);
        assertEquals(1, g.characterMenu.getSelected());
        key(-4);
        assertEquals(0, g.characterMenu.getSelected());
        key(-3);
        assertEquals(1, g.characterMenu.getSelected());
        key(-5);
        awaitState(116);
        assertEquals(1, GameCanvas.selectedCharacter);
        assertEquals(1, g.chapter);
        waitFor("the story to scroll", new Until() {
            public boolean done() {
                return g.activeMenu.firstRow > 0;
            }
        });
        // Fire while the story is still scrolling does not leave it; the state stays 116.
        key(-5);
        assertEquals(116, GameCanvas.state);
        // Holding down sets the scroll step to 3 and releasing sets it back to 1, so the story
        // reaches its last page faster.
        g.keyPressed(-2);
        assertEquals(3, g.activeMenu.scrollStep);
        waitFor("the story's last page", new Until() {
            public boolean done() {
                return g.activeMenu.firstRow >= g.activeMenu.totalRows - g.activeMenu.visibleRows;
            }
        });
        g.keyReleased(-2);
        assertEquals(1, g.activeMenu.scrollStep);
        // Fire on the last page leaves the story, passing through 115 to the first dialog at
        // scriptStep 1.
        key(-5);
        awaitState(115);
        awaitState(109);
        assertEquals(0, g.dialogLine);
        assertEquals(1, GameCanvas.scriptStep);
        key(-5);
        waitFor("the next dialog", new Until() {
            public boolean done() {
                return GameCanvas.scriptStep == 2 && GameCanvas.state == 109;
            }
        });
        watchCutscene();
        assertEquals(2, g.stage);
        // Character 1 gets speed 3 from Actor.setType type 0, and power starts full.
        assertEquals(3, g.player.speed);
        assertEquals(g.player.maxPower, g.player.power);
    }

    @Test
    public void walkingAndScrolling() {
        final GameCanvas g = startNewGame(1, 0);
        // Thirty frames are enough to hit each clamp of Actor.moveByDirection: y 208 going down, y
        // 122 going up, x 15 going left.
        hold(-2, 30);
        assertEquals(208, g.player.y);
        hold(-1, 30);
        assertEquals(122, g.player.y);
        hold(-3, 30);
        assertEquals(15, g.player.x);
        assertEquals(0, g.scrollProgress);
        walkToWave();
        // The first wave stops scrolling at progress 10 with the background moved left and the
        // player held near the screen centre.
        assertEquals(10, g.scrollProgress);
        assertTrue(g.layerScroll0 < 0);
        assertTrue(g.player.x >= 110 && g.player.x < 135);
        assertTrue(GameCanvas.enemiesAlive >= 3);
        // entityCount is one more than enemiesAlive here.
        assertEquals(GameCanvas.enemiesAlive + 1, GameCanvas.entityCount);
    }

    @Test
    public void options() throws Exception {
        GameCanvas g = startNewGame(2, 1);
        // Key -6 during play opens the options menu (112); row 0 resumes and row 2 toggles music.
        key(-6);
        awaitState(112);
        choose(g.optionsMenu, 2);
        assertFalse(GameCanvas.soundMuted);
        choose(g.optionsMenu, 0);
        assertEquals(108, GameCanvas.state);
        assertEquals(STARTED, g.sound.player.getState());
        key(-6);
        assertEquals(112, GameCanvas.state);
        assertTrue(g.sound.player.getState() != STARTED);
        // Row 1 saves through state 106 and then returns to play on its own.
        choose(g.optionsMenu, 1);
        assertEquals(106, GameCanvas.state);
        awaitState(108);
        // Chapter 1, lives 2, hero 1 and difficulty 1 (row 2) match how this game was started.
        assertArrayEquals(new int[] {1, 2, 1, 1, 1}, readSave());
        key(-6);
        awaitState(112);
        // Fire in the options menu also resumes play.
        key(-5);
        assertEquals(108, GameCanvas.state);
        key(-6);
        // Row 3 quits to the main menu and resets scroll progress to 0.
        choose(g.optionsMenu, 3);
        awaitState(101);
        assertEquals(0, g.scrollProgress);
    }

    @Test
    public void pause() {
        GameCanvas g = startNewGame(1, 0);
        // Key -7 pauses into 118 and keeps 108 in pausedState; fire is ignored while paused and -7
        // resumes.
        key(-7);
        assertEquals(118, GameCanvas.state);
        assertEquals(108, GameCanvas.pausedState);
        key(-5);
        assertEquals(118, GameCanvas.state);
        key(-7);
        assertEquals(108, GameCanvas.state);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another screen pauses the game by itself, with no key pressed.
        display.setCurrent(new Form("other"));
        awaitState(118);
        display.setCurrent(g);
        key(-7);
        assertEquals(108, GameCanvas.state);
    }

    @Test
    public void continueGame() throws Exception {
        GameCanvas g = toMainMenu();
        // With no save, continue opens the difficulty menu just as new game does.
        choose(g.mainMenu, 1);
        awaitState(117);
        key(-7);
        awaitState(101);
        writeSave(2, 3, 1, 3, 1);
        choose(g.mainMenu, 1);
        watchCutscene();
        assertEquals(2, g.chapter);
        // In the cases shown, chapter c resumes at stage 2c: chapter 1 at 2, chapter 2 at 4, with
        // full health and the saved lives, hero, weapon and difficulty.
        assertEquals(4, g.stage);
        assertEquals(3, g.player.lives);
        assertEquals(g.player.maxHealth, g.player.health);
        assertEquals(1, GameCanvas.selectedCharacter);
        assertEquals(3, GameCanvas.selectedWeapon);
        assertEquals(1, g.difficulty);
    }

    /** Waits for the first wave, then until an enemy stands within the weapon's reach. */
    static Actor firstWaveInReach(final GameCanvas g) {
        if (!g.waveActive) {
            walkToWave();
        }
        waitFor("an enemy in reach", new Until() {
            public boolean done() {
                Actor e = nearestEnemy();
                // Within 40 px across and 5 px in depth, with the enemy in action 2 and the player
                // standing with input open.
                return e != null && Math.abs(e.x - g.player.x) < 40 && Math.abs(e.y - g.player.y) <= 5
                        && e.action == 2 && g.player.action == 0 && !GameCanvas.inputLocked;
            }
        });
        return nearestEnemy();
    }

    /** Waits for the player to stand, presses fire and waits for the swing to end. */
    static int swing(final GameCanvas g) {
        awaitStanding();
        key(-5);
        // Reads the action that fire started; the swing is over once the action changes.
        final int action = g.player.action;
        waitFor("the swing to end", new Until() {
            public boolean done() {
                return g.player.action != action;
            }
        });
        return action;
    }

    @Test
    public void combat() throws Exception {
        final GameCanvas g = startNewGame(2, 0);
        int[] actions = new int[5];
        actions[0] = swing(g);
        // A 900 ms pause ends the combo, so the next four quick swings run 10, 12, 14 and then
        // restart at 10.
        Thread.sleep(900);
        for (int i = 1; i < 5; i++) {
            actions[i] = swing(g);
        }
        assertArrayEquals(new int[] {10, 10, 12, 14, 10}, actions);
        final int[] seen = new int[2];
        // Tries up to ten approaches until a swing lands, recording the health lost and the
        // enemy's action after the hit.
        for (int i = 0; i < 10 && seen[0] == 0; i++) {
            Thread.sleep(900);
            final Actor enemy = firstWaveInReach(g);
            // facing 0 means facing right, so the player turns only when the enemy is on the other
            // side.
            if ((enemy.x >= g.player.x) != (g.player.facing == 0)) {
                hold(enemy.x >= g.player.x ? -4 : -3, 1);
            }
            awaitStanding();
            final int health = enemy.health;
            key(-5);
            waitFor("the swing", new Until() {
                public boolean done() {
                    if (enemy.health != health) {
                        seen[0] = health - enemy.health;
                        seen[1] = enemy.action;
                    }
                    return seen[0] != 0 || g.player.action == 0;
                }
            });
        }
        // Attack 10 - (defense 0 + 4 * difficulty 1); a combo's first hit staggers.
        assertEquals(6, seen[0]);
        assertEquals(4, seen[1]);
        // Every enemy carrying targetId must have lost health, so the target is one that was hit.
        assertTrue(GameCanvas.targetId > 1);
        Object[] all = GameCanvas.sprites.toArray();
        for (int i = 2; i < all.length; i++) {
            Actor a = (Actor) all[i];
            assertTrue(a.id != GameCanvas.targetId || a.health < a.maxHealth);
        }
        clearWave();
        assertEquals(0, GameCanvas.enemiesAlive);
        assertTrue(g.goFlashTimer > 0);
        // Clearing the wave moved progress past its threshold, so no wave comes back there.
        assertTrue(g.scrollProgress >= 11);
        assertFalse(g.waveActive);
        walkRightUntil("scrolling again", new Until() {
            public boolean done() {
                return g.scrollProgress > 12;
            }
        });
    }

    @Test
    public void specialAttack() {
        final GameCanvas g = startNewGame(1, 0);
        firstWaveInReach(g);
        // Key 49 starts the special attack (114) and uses all power at once.
        key(49);
        assertEquals(114, GameCanvas.state);
        assertEquals(0, g.player.power);
        // Waits one frame so the health and actions taken below are read after the special attack
        // has started.
        frames(1);
        Object[] all = GameCanvas.sprites.toArray();
        int[] health = new int[all.length];
        int[] action = new int[all.length];
        for (int i = 2; i < all.length; i++) {
            health[i] = ((Actor) all[i]).health;
            action[i] = ((Actor) all[i]).action;
        }
        awaitState(108);
        for (int i = 2; i < all.length; i++) {
            Actor a = (Actor) all[i];
            // Every enemy not already in action 6, 16 or 18 loses 30 health and goes into action
            // 6.
            if (action[i] != 6 && action[i] != 16 && action[i] != 18) {
                assertEquals(health[i] - 30, a.health);
                assertEquals(6, a.action);
            }
        }
        // With power at 0 a second press does nothing, and play stays in 108.
        key(49);
        assertEquals(108, GameCanvas.state);
        fightUntil("a hit", new Until() {
            public boolean done() {
                return g.player.power > 0;
            }
        });
        // Power refills in steps of 5 as hits land.
        assertEquals(0, g.player.power % 5);
    }

    @Test
    public void crateAndDrop() {
        final GameCanvas g = startNewGame(0, 1);
        walkToWave();
        clearWave();
        walkRightUntil("the crate", new Until() {
            public boolean done() {
                return g.crateActive;
            }
        });
        // The crate takes sprite index 2 and appears beyond x 200.
        assertSame(g.crate, GameCanvas.sprites.elementAt(2));
        int spawnX = g.crate.x;
        assertTrue(spawnX > 200);
        openCrate();
        assertEquals(3 + 0 + 1, g.dropIndex);
        pickUpDrop();
        assertEquals(3, GameCanvas.selectedWeapon);
        // Picking up the drop sets weapon 3 and puts the weapon sprite at index 1 with id 1.
        assertSame(g.weapon, GameCanvas.sprites.elementAt(1));
        assertEquals(1, g.weapon.id);
    }

    @Test
    public void lives() throws Exception {
        final GameCanvas g = toMainMenu();
        // One life in the save; chapter 4's first wave has enemies of types 5 and 8.
        writeSave(4, 1, 0, 2, 1);
        choose(g.mainMenu, 1);
        awaitState(108);
        assertEquals(1, g.player.lives);
        assertEquals(2, GameCanvas.selectedWeapon);
        walkToWave();
        waitFor("a hit", new Until() {
            public boolean done() {
                return g.player.health < 100;
            }
        });
        // Each hit takes attack + 4 * difficulty - defense: 9 from type 5, 14 from type 8.
        int taken = 100 - g.player.health;
        boolean sum = false;
        // Passes only if the damage taken is a sum of 9s and 14s, for example 23 = 9 + 14.
        for (int light = 0; light * 9 <= taken; light++) {
            sum |= (taken - light * 9) % 14 == 0;
        }
        assertTrue(sum);
        standUntil("a life lost and the walk-in", new Until() {
            public boolean done() {
                return g.player.lives == 0 && !g.respawning;
            }
        });
        // Losing a life drops the weapon back to 0, walks the player back in, and refills health
        // and power.
        assertEquals(0, GameCanvas.selectedWeapon);
        assertTrue(g.player.x > 20);
        assertEquals(g.player.maxHealth, g.player.health);
        assertEquals(g.player.maxPower, g.player.power);
        standUntil("game over", new Until() {
            public boolean done() {
                return GameCanvas.state == 102;
            }
        });
        // lives 0 still plays; game over comes only at -1, and fire there returns to the menu.
        assertEquals(-1, g.player.lives);
        key(-5);
        awaitState(101);
    }

    @Test
    public void touch() {
        awaitState(99);
        // A tap low on the left answers the sound prompt as key -6 would, turning music on.
        tap(10, 300);
        awaitState(101);
        assertFalse(GameCanvas.soundMuted);
        GameCanvas g = game();
        // Main-menu rows start at y 169 and are 14 px apart; the first tap on a row selects it and
        // the second confirms it.
        tap(100, 169 + 3 * 14 + 5);
        assertEquals(3, g.mainMenu.getSelected());
        assertEquals(101, GameCanvas.state);
        tap(100, 169 + 3 * 14 + 5);
        assertEquals(105, GameCanvas.state);
        tap(220, 300);
        assertEquals(101, GameCanvas.state);
        tap(100, 174);
        tap(100, 174);
        awaitState(117);
        // Difficulty rows start at y 106 and are 24 px apart.
        tap(100, 106 + 2 * 24 + 5);
        assertEquals(2, g.difficultyMenu.getSelected());
        tap(100, 106 + 2 * 24 + 5);
        awaitState(104);
        assertEquals(1, g.difficulty);
        tap(150, 100);
        assertEquals(1, g.characterMenu.getSelected());
        tap(150, 100);
        awaitState(116);
        tap(10, 300);
        while (GameCanvas.state != 108) {
            if (GameCanvas.state == 109) {
                tap(120, 100);
            }
            frames(1);
        }
        frames(2);
        // In play, a tap at mid height fires; taps above, below, right and left of that point move
        // with directions 3, 1, 4 and 2, as in moveByDirection.
        tap(120, 255);
        assertEquals(10, g.player.action);
        awaitStanding();
        tap(120, 230);
        assertEquals(3, g.player.direction);
        tap(120, 280);
        assertEquals(1, g.player.direction);
        tap(200, 255);
        assertEquals(4, g.player.direction);
        tap(20, 255);
        assertEquals(2, g.player.direction);
        awaitStanding();
        // A tap high on the left starts the special attack, and a tap low on the left opens
        // options.
        tap(20, 230);
        assertEquals(114, GameCanvas.state);
        awaitState(108);
        tap(20, 300);
        assertEquals(112, GameCanvas.state);
        // Options rows start at y 55 and are 18 px apart; tapping row 0 twice resumes play.
        tap(100, 55 + 2 * 18 + 5);
        assertEquals(2, g.optionsMenu.getSelected());
        assertFalse(GameCanvas.soundMuted);
        tap(100, 55 + 2 * 18 + 5);
        assertTrue(GameCanvas.soundMuted);
        tap(100, 60);
        tap(100, 60);
        assertEquals(108, GameCanvas.state);
        // A tap low on the right pauses and a second one resumes.
        tap(220, 300);
        assertEquals(118, GameCanvas.state);
        tap(220, 300);
        assertEquals(108, GameCanvas.state);
    }

    /** The cutscene's messenger (sprite index) walks in from the right edge before the first dialog. */
    static void messengerWalksIn(int index) {
        awaitState(115);
        Actor messenger = (Actor) GameCanvas.sprites.elementAt(index);
        // The messenger starts beyond x 170 in state 115 and stops within 3 px of 170 by the
        // second dialog step.
        assertTrue(messenger.x > 170);
        awaitState(109);
        assertEquals(2, GameCanvas.scriptStep);
        assertEquals(170, messenger.x, 3);
    }

    /** Plays on to the boss wave, checks the boss is there and fights on to the chapter story. */
    static void bossToStory(int bossType) {
        playOn();
        watchCutscene();
        waitFor("the boss wave", new Until() {
            public boolean done() {
                return game().waveActive;
            }
        });
        assertEquals(bossType, ((Actor) GameCanvas.sprites.elementAt(2)).type);
        // walkRightUntil releases the right key, so it is not held into the boss fight.
        assertFalse(GameCanvas.rightPressed);
        playOn();
        awaitState(116);
    }

    @Test
    public void campaign() throws Exception {
        GameCanvas g = toMainMenu();
        // Starts at chapter 3 with nine lives and difficulty -1 so the three remaining chapters
        // can be played through.
        writeSave(3, 9, 1, 1, -1);
        choose(g.mainMenu, 1);
        // For stages 5, 7 and 9: the messenger's index, the stage then played and its boss.
        int[][] scenes = {{4, 6, 11}, {4, 8, 12}, {6, 10, 13}};
        for (int i = 0; i < scenes.length; i++) {
            messengerWalksIn(scenes[i][0]);
            watchCutscene();
            assertEquals(scenes[i][1], g.stage);
            bossToStory(scenes[i][2]);
            assertEquals(4 + i, g.chapter);
            // Key -6 skips each chapter story, like the first story skip in startNewGame.
            key(-6);
        }
        // After chapter 6's story, state 103 comes instead of a cutscene, and fire returns to the
        // menu.
        awaitState(103);
        key(-5);
        awaitState(101);
    }

    @Test
    public void exit() {
        GameCanvas g = toMainMenu();
        choose(g.mainMenu, 2);
        assertEquals(STARTED, g.sound.player.getState());
        // Row 5 exits: state becomes -1, music stops, GameMidlet.instance is cleared and the
        // emulator no longer runs the MIDlet.
        choose(g.mainMenu, 5);
        assertEquals(-1, GameCanvas.state);
        assertTrue(g.sound.player.getState() != STARTED);
        assertNull(GameMidlet.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
