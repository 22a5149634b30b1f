/*
 * Cuts one frame at a time out of a strip image loaded through GameState.loadImage and draws it,
 * mirrored or not, anchored at its bottom centre; each draw advances frame. Fighter sets frame
 * itself before drawing, so several fighters can share one strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of equal frames in one image, drawn a frame at a time.
 */
public final class AnimSprite {
    public Image image;
    public int frames;
    public int frameWidth;
    public int frameHeight;
    // the frames lie one under another instead of side by side
    public boolean vertical;
    public int frame = 0;

    public AnimSprite(String path, int frames, int frameWidth, int frameHeight, boolean vertical) {
        this.image = GameState.loadImage(path);
        this.frames = frames;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.vertical = vertical;
    }

    /**
     * Draws the current frame with its bottom centre at (x, y), then moves on to the next frame.
     */
    public void draw(Graphics g, int x, int y, boolean mirror) {
        // frames must be above zero. Wrapping before drawing lets a caller store any non-negative
        // frame: with 4 frames, frame 9 draws frame 1.
        frame %= frames;
        // A strip that failed to load draws nothing but still advances frame.
        if (image != null) {
            g.drawRegion(image, vertical ? 0 : frame * frameWidth, vertical ? frame * frameHeight : 0, frameWidth, frameHeight,
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        frame++;
    }
}
