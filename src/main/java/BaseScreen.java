/*
 * Runs the game on a thread that repaints every 100 ms and counts frames, and records key presses
 * for the next paint to act on. The byte state selects the screen. Each menu screen runs menuKeys
 * before drawMenu, so a pending press is applied before the result is drawn. changeState resets
 * the cursor, so every screen opens on its first item. The menus chain states: title, then mode
 * select, then stage select with pendingState 1; after a round they lead back to 1 or to the title
 * 2.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame loop, the keys, the state changes and the menu screens that GameScreen.paint calls.
 */
public abstract class BaseScreen extends SoundCanvas implements Runnable {
    // the states that the title menu's items enter: start, options, help, exit
    private static final byte[] TITLE_TARGETS = {6, 7, 13, 14};

    public GameMIDlet midlet;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Image overlay = null;
    public byte state = 2;
    /**
     * The state that fire on the stage menu enters; drawSelect sets it to 1.
     */
    public byte pendingState = 1;
    public byte stateTimer = 0;
    public byte resultTimer = 20;
    public byte cursor = 0;
    // the item count of the menu shown last, over which moveCursor wraps
    public int menuSize = 1;
    public int pressed = 0;
    public int keyMove = 0;
    public int keyFire = FIRE;
    public boolean[] keysHeld = new boolean[10];
    public boolean twoPlayer = false;
    public boolean startPending = false;
    public boolean stageReady = false;
    public boolean running = true;
    public int cpuCounter = 0;

    public BaseScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        overlay = GameState.loadImage("/back.png");
    }

    /**
     * One frame every 100 ms until the MIDlet ends.
     */
    public final void run() {
        // serviceRepaints blocks until paint returns, so frameCount only grows once a frame is
        // fully drawn. A frame lasts 100 ms plus the paint time. Clearing running ends the loop
        // after the current frame.
        while (running) {
            repaint();
            serviceRepaints();
            GameState.frameCount++;
            cpuCounter++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        keyMove = getGameAction(keyCode);
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keysHeld[keyCode - KEY_NUM0] = true;
        }
        // keyReleased never clears pressed or keyMove, so a key pressed and released between two
        // frames still reaches the next one.
        pressed = keyCode;
    }

    protected void keyReleased(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keysHeld[keyCode - KEY_NUM0] = false;
        }
    }

    public final boolean isKeyDown(int action) {
        return pressed != 0 && keyMove == action;
    }

    public final boolean isKeyHeld(byte digit) {
        // digit must be 0 to 9, the index range of keysHeld.
        return keysHeld[digit];
    }

    public final void changeState(byte s) {
        state = s;
        cursor = 0;
    }

    public final void moveCursor(int action) {
        if (action == UP || action == LEFT) {
            // Adding menuSize - 1 keeps the sum non-negative: on a 4-item menu, UP at 0 gives 3 %
            // 4 = 3. menuSize must be at least 1.
            cursor = (byte) ((cursor + menuSize - 1) % menuSize);
        } else if (action == DOWN || action == RIGHT) {
            cursor = (byte) ((cursor + 1) % menuSize);
        }
    }

    /**
     * Handles the pending press on a menu of count items and returns the item that fire chooses,
     * or -1. On a screen with a back, a key that is neither fire nor a move returns to the title.
     */
    private int menuKeys(int count, boolean back) {
        // This is set even when no key is pending, so moveCursor always wraps over the menu now on
        // screen.
        menuSize = count;
        if (pressed == 0) {
            return -1;
        }
        // Fire is tested before the moves and returns the item under the cursor without moving it.
        if (isKeyDown(keyFire)) {
            return cursor;
        }
        if (keyMove == UP || keyMove == DOWN || keyMove == LEFT || keyMove == RIGHT) {
            moveCursor(keyMove);
        } else if (back) {
            changeState((byte) 2);
        }
        return -1;
    }

    /**
     * Clears the screen and draws count texts from firstText, centred, the marked one in yellow.
     */
    private void drawMenu(Graphics g, int firstText, int count, int marked) {
        g.setColor(0);
        // The layout is for a 176 x 208 screen. The count rows sit 24 px apart in a block centred
        // on y 104, so four items fall at 56, 80, 104 and 128.
        g.fillRect(0, 0, 176, 208);
        for (int i = 0; i < count; i++) {
            g.setColor(i == marked ? 16776960 : 16777215);
            g.drawString(GameState.getText(firstText + i), 88, 104 - count * 12 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawTitle(Graphics g) {
        int choice = menuKeys(4, false);
        if (choice >= 0) {
            changeState(TITLE_TARGETS[choice]);
        }
        drawMenu(g, 0, 4, cursor);
    }

    public final void drawSelect(Graphics g) {
        int choice = menuKeys(2, false);
        if (choice >= 0) {
            twoPlayer = choice == 1;
            pendingState = 1;
            changeState((byte) 3);
        }
        drawMenu(g, 4, 2, cursor);
    }

    public final void drawStage(Graphics g) {
        int choice = menuKeys(GameState.stageData.length, true);
        // This follows the cursor every frame, so the stage is stored before fire is pressed.
        // menuKeys wraps the cursor over the rows of stageData.
        GameState.stage = cursor;
        if (choice >= 0) {
            changeState(pendingState);
        }
        drawMenu(g, 6, 1, -1);
        g.setColor(16776960);
        g.drawString(new StringBuffer(GameState.getText(7)).append(' ').append(GameState.stage + 1).toString(), 88, 124, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawOptions(Graphics g) {
        if (menuKeys(1, true) == 0) {
            GameState.soundOn = !GameState.soundOn;
        }
        // Texts 8 and 9 are the two sound labels, so the single item shows the current setting.
        drawMenu(g, GameState.soundOn ? 8 : 9, 1, 0);
    }

    public final void drawAfterRound(Graphics g) {
        int choice = menuKeys(2, false);
        if (choice >= 0) {
            // Item 0 enters state 1 with GameState.stage unchanged, so the same stage is played
            // again.
            changeState(choice == 0 ? (byte) 1 : (byte) 2);
        }
        drawMenu(g, 10, 2, cursor);
    }

    public final void drawHelp(Graphics g) {
        // Any key leaves help, fire and the moves included.
        if (pressed != 0) {
            changeState((byte) 2);
        }
        drawMenu(g, 12, 5, -1);
    }

    /**
     * Shows the goodbye text for 20 frames, then ends the MIDlet.
     */
    public final void drawEnding(Graphics g) {
        drawMenu(g, 17, 1, -1);
        // stateTimer is a byte, and changeState does not reset it.
        if (++stateTimer >= 20) {
            running = false;
            midlet.notifyDestroyed();
        }
    }
}
