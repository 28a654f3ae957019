import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on, past what the job tests already show. */
@RunWith(InMidlet.class)
public class RulesTest extends Play {

    /** Crates opened from progress 100 on give one of the three foods, worth 20, 40 or 80 health up to full. */
    @Test
    public void lateCratesHeal() {
        final GameCanvas g = startNewGame(2, 0);
        final Until secondCrate = new Until() {
            public boolean done() {
                return g.scrollProgress >= 120 && g.crateActive;
            }
        };
        while (!secondCrate.done()) {
            if (g.waveActive) {
                clearWave();
            }
            walkRightUntil("a wave or the second crate", new Until() {
                public boolean done() {
                    return g.waveActive || secondCrate.done();
                }
            });
        }
        openCrate();
        assertTrue(g.dropIndex >= 0 && g.dropIndex <= 2);
        int health = g.player.health;
        pickUpDrop();
        assertEquals(Math.min(g.player.maxHealth, health + new int[] {20, 40, 80}[g.dropIndex]), g.player.health);
    }
}
