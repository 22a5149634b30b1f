/*
 * Moves one fighter a frame as a small state machine: walking back and forth, a jump under a
 * gravity of 1 px per frame each frame, a rise in a bubble, and after fire or lightning a fall,
 * time on the ground and a recovery. EffectDrawer changes the state through setState. draw lends
 * the shared AnimSprite this fighter's own frame counter.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A fighter of the round. x, y is where it stands (its feet); the ground is y 160.
 */
public final class Fighter {
    public int x;
    public int y = 160;
    public int score = 0;
    public byte state = 1;
    // frames of the lightning's shock left (state 7)
    public int hitTimer = 0;
    // walking direction (1 right, -1 left), vertical speed, frames left in the state, own frame
    private int direction = 1;
    private int speedY = 0;
    private int timer = 0;
    private int frame;

    public Fighter(int x, int frame) {
        this.x = x;
        this.frame = frame;
    }

    /**
     * Enters a state: 1 walk, 2 jump up, 3 fall, 4 recovering, 5 in a bubble, 6 burnt, 7 struck.
     */
    public void setState(byte s) {
        state = s;
        switch (s) {
            case 2:
                // A jump from 160 rises 12 + 11 + ... + 1 = 78 px to y 82 in 12 frames, then lands
                // 13 frames later.
                speedY = -12;
                break;
            case 3:
                // Leaving a bubble, the fall starts at rest.
                speedY = 0;
                break;
            case 4:
                timer = 20;
                break;
            case 5:
                timer = 30;
                break;
            case 6:
                hitTimer = 0;
                timer = 20;
                break;
            case 7:
                hitTimer = 10;
                timer = 20;
                break;
        }
    }

    public void update() {
        switch (state) {
            case 1:
            case 4:
                walk();
                if (state == 4 && --timer <= 0) {
                    setState((byte) 1);
                }
                break;
            case 2:
            case 3:
                walk();
                y += speedY++;
                if (speedY > 0) {
                    // Assigning state directly keeps the falling speed, which setState(3) would
                    // zero.
                    state = 3;
                }
                if (y >= 160) {
                    y = 160;
                    setState((byte) 1);
                }
                break;
            case 5:
                y--;
                if (--timer <= 0) {
                    setState((byte) 3);
                }
                break;
            case 6:
            case 7:
                // the shock first, then the drop to the ground, then the time on the ground
                if (hitTimer > 0) {
                    hitTimer--;
                } else if (y < 160) {
                    // The fighter drops 8 px a frame and is clamped to the ground.
                    y = Math.min(y + 8, 160);
                } else if (--timer <= 0) {
                    // Next come 20 frames in state 4, walking but unable to catch, before walking
                    // normally again.
                    setState((byte) 4);
                }
                break;
        }
    }

    private void walk() {
        x += 2 * direction;
        // x stays in about 16 to 160, and the direction turns on the frame that crosses either
        // edge.
        if (x >= 160) {
            direction = -1;
        } else if (x <= 16) {
            direction = 1;
        }
    }

    public void draw(Graphics g, AnimSprite sprite) {
        // Each fighter keeps its own count, so a shared sprite doesn't skip frames. The sprite's
        // own increment is overwritten on the next draw.
        sprite.frame = frame++;
        sprite.draw(g, x, y, direction < 0);
    }
}
