/*
 * Holds one MIDI player for subclasses. loadSound creates it from the /sound.mid resource,
 * realizes and prefetches it, and sets it to loop without end. playSound then starts it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class SoundCanvas extends Canvas {
    public Player player = null;

    public final void loadSound() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound.mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
        } catch (Exception e) {
            // Only a message is printed on failure, so player can stay null.
            System.out.println("sound create fail");
        }
    }

    public final void playSound() {
        // Calls start only when there is a player and it is not already playing.
        if (player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }
}
