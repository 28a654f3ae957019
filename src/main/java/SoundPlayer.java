import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Audio playback utility wrapping MIDP Manager/Player for resource sounds.
 */
public final class SoundPlayer {

    public Player player;

    /**
     * Creates and realizes a player for a resource; always returns null.
     */
    public final Player loadPlayer(String resourcePath, String contentType) {
        try {
            // On failure the field keeps its old player, or holds an unrealized one if realize
            // threw. Callers read the field, not the return value.
            player = Manager.createPlayer(
                getClass().getResourceAsStream(resourcePath), contentType);
            player.realize();
        } catch (MediaException e) {
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Plays the current player, optionally looping.
     */
    public final void play(boolean loop) {
        // A running player is not restarted.
        if (GameCanvas.soundMuted || player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            if (loop) {
                // A loop count of -1 repeats until stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (MediaException e) {
        }
    }

    /**
     * Stops playback and rewinds to the beginning.
     */
    public final void stopAndRewind() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // Rewinds so that the next start plays from the beginning.
            player.setMediaTime(0L);
        } catch (MediaException e) {
        }
    }
}
