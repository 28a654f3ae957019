import static org.junit.Assert.fail;

/**
 * What the tests share: waiting on the game's own thread, key presses as the emulator sends them,
 * and the menu paths into play. Loaded by the MIDlet's class loader (see InMidlet).
 */
public abstract class Play {

    /** A condition polled until it holds. */
    public abstract static class Until {
        public abstract boolean done();
    }

    public static GameCanvas game() {
        waitFor("the game screen", new Until() {
            public boolean done() {
                return GameMidlet.gameScreen != null;
            }
        });
        return GameMidlet.gameScreen;
    }

    /** Polls every 10 ms, for 90 s at most. */
    public static void waitFor(String what, Until until) {
        long end = System.currentTimeMillis() + 90000;
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void awaitState(final int state) {
        game();
        waitFor("state " + state, new Until() {
            public boolean done() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Waits until the game thread has run n more frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final int seen = GameCanvas.frameCounter;
            waitFor("a frame", new Until() {
                public boolean done() {
                    return GameCanvas.frameCounter != seen;
                }
            });
        }
    }

    /** Waits until the player stands idle and takes keys. */
    public static void awaitStanding() {
        waitFor("the player to stand", new Until() {
            public boolean done() {
                return game().player.action == 0 && !GameCanvas.inputLocked;
            }
        });
    }

    public static void key(int code) {
        game().keyPressed(code);
        game().keyReleased(code);
    }

    /** Holds a key for n frames. */
    public static void hold(int code, int n) {
        game().keyPressed(code);
        frames(n);
        game().keyReleased(code);
    }

    public static void tap(int x, int y) {
        game().pointerPressed(x, y);
        game().pointerReleased(x, y);
    }

    /** From the start to the main menu, music off. */
    public static GameCanvas toMainMenu() {
        awaitState(99);
        key(-7);
        awaitState(101);
        return game();
    }

    /** Moves a one-column menu down to the row and confirms it. */
    public static void choose(ItemGrid menu, int row) {
        while (menu.getSelected() != row) {
            key(-2);
        }
        key(-5);
    }

    /** Pages through dialogs until the cutscene hands over to play. */
    public static void watchCutscene() {
        while (GameCanvas.state != 108) {
            if (GameCanvas.state == 109) {
                key(-5);
            }
            frames(1);
        }
    }

    /** Main menu to play: difficulty row, hero, story skipped, cutscene watched. */
    public static GameCanvas startNewGame(int difficultyRow, int hero) {
        GameCanvas g = toMainMenu();
        choose(g.mainMenu, 0);
        awaitState(117);
        choose(g.difficultyMenu, difficultyRow);
        awaitState(104);
        if (hero == 1) {
            key(-4);
        }
        key(-5);
        awaitState(116);
        key(-6);
        watchCutscene();
        return g;
    }

    /** Holds right (scrolling the world once centred) until the condition holds. */
    public static void walkRightUntil(String what, Until until) {
        game().keyPressed(-4);
        waitFor(what, until);
        game().keyReleased(-4);
    }

    /** Holds right until a wave comes. */
    public static void walkToWave() {
        walkRightUntil("a wave", new Until() {
            public boolean done() {
                return game().waveActive;
            }
        });
    }

    /** The nearest enemy still standing, or null. */
    public static Actor nearestEnemy() {
        Actor player = game().player;
        Actor best = null;
        Object[] all = GameCanvas.sprites.toArray();
        for (int i = 2; i < all.length; i++) {
            Actor a = (Actor) all[i];
            if (a.type >= 5 && a.visible && a.action != 16 && a.action != 18
                    && (best == null || Math.abs(a.x - player.x) < Math.abs(best.x - player.x))) {
                best = a;
            }
        }
        return best;
    }

    /** Plays as a person would until the condition holds: line up with the nearest enemy, face it, attack. */
    public static void fightUntil(String what, Until until) {
        GameCanvas g = game();
        long end = System.currentTimeMillis() + 150000;
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out fighting until " + what + " (state " + GameCanvas.state + ")");
            }
            frames(1);
            Actor player = g.player;
            if (GameCanvas.state != 108 || GameCanvas.inputLocked || g.respawning || player == null || player.action != 0) {
                continue;
            }
            Actor target = nearestEnemy();
            if (target == null) {
                continue;
            }
            int dx = target.x - player.x;
            int dy = target.y - player.y;
            if (Math.abs(dy) > 8) {
                hold(dy > 0 ? -2 : -1, 2);
            } else if (Math.abs(dx) > 45) {
                hold(dx > 0 ? -4 : -3, 2);
            } else if (target.x <= 15 || target.x >= GameCanvas.screenWidth - 15) {
                // Enemies at the edge do not attack, and those within 20 px of him walk into it:
                // step back out so that they follow.
                hold(target.x <= 15 ? -4 : -3, 4);
            } else if ((dx >= 0) != (player.facing == 0)) {
                hold(dx >= 0 ? -4 : -3, 1);
            } else {
                key(-5);
            }
        }
    }

    /** Stands until the condition holds, walking back in from near an edge, where enemies stop attacking. */
    public static void standUntil(String what, final Until until) {
        waitFor(what, new Until() {
            public boolean done() {
                Actor player = game().player;
                int middle = GameCanvas.screenWidth / 2;
                if (until.done()) {
                    return true;
                }
                if (Math.abs(player.x - middle) > 60 && player.action == 0 && !GameCanvas.inputLocked) {
                    hold(player.x < middle ? -4 : -3, 10);
                }
                return false;
            }
        });
    }

    /** Walks right and fights each wave on the way until play hands over to another state. */
    public static void playOn() {
        final GameCanvas g = game();
        while (GameCanvas.state == 108 || GameCanvas.state == 119) {
            if (g.waveActive) {
                fightUntil("the wave is cleared", new Until() {
                    public boolean done() {
                        return !g.waveActive || GameCanvas.state != 108;
                    }
                });
            } else {
                walkRightUntil("a wave or the next scene", new Until() {
                    public boolean done() {
                        return g.waveActive || GameCanvas.state != 108;
                    }
                });
            }
        }
    }

    /** Walks up to the crate, lines up with it and hits it until it opens and leaves its drop. */
    public static void openCrate() {
        final GameCanvas g = game();
        walkRightUntil("the crate in reach", new Until() {
            public boolean done() {
                return g.crate.x - g.player.x < 45;
            }
        });
        while (Math.abs(g.crate.y - g.player.y) > 5) {
            hold(g.crate.y > g.player.y ? -2 : -1, 1);
        }
        if (g.player.facing != 0) {
            hold(-4, 1);
        }
        fightUntil("the crate to open", new Until() {
            public boolean done() {
                if (g.crateActive && g.player.action == 0 && !GameCanvas.inputLocked) {
                    key(-5);
                }
                return !g.crateActive && g.dropImage != null;
            }
        });
    }

    /** Walks onto the drop and picks it up with fire. */
    public static void pickUpDrop() {
        final GameCanvas g = game();
        while (Math.abs(g.player.x - g.dropX) >= 15) {
            hold(g.dropX > g.player.x ? -4 : -3, 1);
        }
        hold(-5, 3);
        waitFor("the pickup", new Until() {
            public boolean done() {
                return g.dropImage == null && GameCanvas.state == 108;
            }
        });
    }

    /** Fights until the current wave is cleared. */
    public static void clearWave() {
        fightUntil("the wave is cleared", new Until() {
            public boolean done() {
                return !game().waveActive;
            }
        });
    }
}
