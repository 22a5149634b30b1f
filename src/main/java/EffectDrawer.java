/*
 * Moves a falling item down 4 px each frame and checks it against every fighter. A catch either
 * adds points or passes the item's kind to Fighter.setState, and it sets life to 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A falling item: an egg (kinds 0-4), the bubble (5), fire (6) or lightning (7).
 */
public final class EffectDrawer {
    // frames until it reaches the ground, falling 4 px a frame from the top
    public int life = 40;
    public int spriteIndex;
    public int x;
    public int y = 0;

    public EffectDrawer(int spriteIndex, int x) {
        this.spriteIndex = spriteIndex;
        this.x = x;
    }

    /**
     * Falls; a fighter in the air that touches it catches it, and then its life ends.
     */
    public void update() {
        y += 4;
        life--;
        for (int i = 0; i < GameState.fighters.length; i++) {
            Fighter f = GameState.fighters[i];
            // Only a fighter that is jumping, falling or in a bubble can catch. y is the item's
            // bottom, and its 12 px must overlap the 28 px above the fighter's feet. Example: a
            // fighter at y 110 catches an item at y 104, since 104 > 82 and 92 < 110.
            if ((f.state == 2 || f.state == 3 || f.state == 5) && Math.abs(f.x - x) < 20 && y > f.y - 28 && y - 12 < f.y) {
                if (spriteIndex < 5) {
                    f.score += spriteIndex + 1;
                } else {
                    // the bubble, fire and lightning put the fighter in the state of their number
                    f.setState((byte) spriteIndex);
                }
                life = 0;
                return;
            }
        }
    }

    public void draw(Graphics g, AnimSprite sprite) {
        sprite.draw(g, x, y, false);
    }
}
