/*
 * Boots the game once in the headless launcher and drives its one screen from the test thread.
 * Keys go in through keyPressed and keyReleased, and states are forced with changeState. Each step
 * waits for GameState.frameCount to change, so it lands between two frames. Tests share the static
 * GameState and the single screen, so each one enters the state it needs and resets the items or
 * fighters it checks. Pixels of an off-screen paint are compared with the flat colour of the image
 * expected at that spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of JOBS.md and the rules they rest on, through one GameMIDlet that MicroEmulator's
 * headless launcher starts as the emulator would. Tests are named by job; exit (12) runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    // MicroEmulator's key codes
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT2 = -7;
    static GameMIDlet midlet;
    static GameScreen screen;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // AWT must run without a display. The system class loader gives the MIDlet the same
        // GameState class that the test reads, so their statics are shared.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
    }

    /** Waits for the end of the next frame; the one after it starts 100 ms later. */
    static void frame() throws InterruptedException {
        // Polls every 2 ms. The loop bumps the counter only after serviceRepaints, so on return
        // that frame's paint is done and the loop is asleep.
        int count = GameState.frameCount;
        while (GameState.frameCount == count) {
            Thread.sleep(2);
        }
    }

    /** Presses and releases a key between two frames and waits for the frame that sees it. */
    static void press(int key) throws InterruptedException {
        // Waiting first puts the key into the sleep gap rather than into a paint. Releasing at
        // once leaves pressed set, so the next frame still acts on it.
        frame();
        screen.keyPressed(key);
        screen.keyReleased(key);
        frame();
    }

    static void enter(int state) throws InterruptedException {
        frame();
        screen.changeState((byte) state);
    }

    static void waitFor(int state) throws InterruptedException {
        // Allows at most 50 frames, about five seconds, before the assertion fails.
        for (int i = 0; i < 50 && screen.state != state; i++) {
            frame();
        }
        assertEquals(state, screen.state);
    }

    /** A frame painted by the screen at once: called just after a frame, before the next. */
    static Image paintFrame() {
        // paint runs here on the test thread and also advances the screen; job04 sees the layers
        // scroll. It must therefore not overlap the loop's own paint.
        Image image = Image.createImage(176, 208);
        screen.paint(image.getGraphics());
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte makes the value comparable with colour().
        return pixel[0] & 0xFFFFFF;
    }

    /** The flat colour of a placeholder image. */
    static int colour(String path) {
        // The image is one colour throughout, so a pixel's colour names the image drawn at that
        // spot.
        return rgb(GameState.loadImage(path), 0, 0);
    }

    static void startRound(int stage) throws InterruptedException {
        // The stage menu's cursor becomes GameState.stage, so the DOWN presses pick that row. Fire
        // enters pendingState, which is 1 unless a test changed it, and loading then ends in state
        // 4.
        enter(3);
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(4);
    }

    @Test
    public void job01StartShowsTitleRunsFramesAndLoadsSound() throws Exception {
        assertEquals(2, screen.state);
        assertNotNull(screen.player);
        // startApp loaded the sound before the first frame.
        assertTrue(screen.player.getState() >= Player.PREFETCHED);
        long start = System.currentTimeMillis();
        int count = GameState.frameCount;
        for (int i = 0; i < 5; i++) {
            frame();
        }
        assertEquals(count + 5, GameState.frameCount);
        // The first of the five frames may end early, which leaves at least four full 100 ms
        // sleeps.
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void job02KeyRules() throws Exception {
        enter(2);
        // a press is seen by one frame only
        frame();
        screen.keyPressed(DOWN);
        // After two frames the cursor has moved only once, so only the first frame acted on the
        // press.
        frame();
        frame();
        assertEquals(1, screen.cursor);
        // a digit is held until it is released
        screen.keyPressed(Canvas.KEY_NUM4);
        // Unlike pressed, a held digit survives across frames until it is released.
        frame();
        assertTrue(screen.isKeyHeld((byte) 4));
        screen.keyReleased(Canvas.KEY_NUM4);
        assertFalse(screen.isKeyHeld((byte) 4));
        // the title has no back; the stage and options screens have one
        press(SOFT2);
        assertEquals(2, screen.state);
        enter(3);
        press(SOFT2);
        assertEquals(2, screen.state);
        enter(7);
        press(Canvas.KEY_NUM0);
        assertEquals(2, screen.state);
    }

    @Test
    public void job02TitleMenuWrapsAndOpensStart() throws Exception {
        enter(2);
        press(UP);
        // UP from 0 wraps to the last of the four items.
        assertEquals(3, screen.cursor);
        press(DOWN);
        assertEquals(0, screen.cursor);
        press(FIRE);
        // TITLE_TARGETS[0] is 6, the mode select.
        assertEquals(6, screen.state);
    }

    @Test
    public void job03ModeSelectChoosesPlayers() throws Exception {
        enter(6);
        press(DOWN);
        press(FIRE);
        assertEquals(3, screen.state);
        assertTrue(screen.twoPlayer);
        enter(6);
        // changeState reset the cursor to 0, the one-player item.
        press(FIRE);
        assertFalse(screen.twoPlayer);
        assertEquals(1, screen.pendingState);
    }

    @Test
    public void job04StageRowsScrollTheirLayersAndCoverFeetOnlyWhereFlagged() throws Exception {
        for (int stage = 0; stage < GameState.stageData.length; stage++) {
            startRound(stage);
            int[] row = GameState.stageData[stage];
            boolean fixed = false;
            for (int layer = 0; layer < 3; layer++) {
                // Each row must keep one still layer, with speed 0, and move at least one layer.
                fixed |= row[2 + layer * 2] == 0;
            }
            assertTrue(fixed && row[2] + row[4] + row[6] > 0);
            // With no items on screen and fighter 0 at x 88, the pixel checked below is either its
            // feet or the front layer; fighter 1 stays away at x 20.
            GameState.effects = new EffectDrawer[20];
            GameState.effectCount = 0;
            GameState.fighters[0].x = 88;
            GameState.fighters[1].x = 20;
            frame();
            int[] before = {screen.scrollData[0][0], screen.scrollData[1][0], screen.scrollData[2][0]};
            // The scroll values are read after a frame; then one paint must move each layer by its
            // speed.
            Image image = paintFrame();
            for (int layer = 0; layer < 3; layer++) {
                int expected = before[layer] - row[2 + layer * 2];
                // A layer wraps to 0 once it reaches -176, the screen width: from -175 at speed 2
                // it reads 0, not -177.
                assertEquals(expected <= -176 ? 0 : expected, screen.scrollData[layer][0]);
            }
            // This pixel is five pixels above the ground line. It shows the front layer when the
            // row flags it on top, and otherwise the walking sprite.
            int feet = rgb(image, 88, 155);
            String front = "/mapfront" + (stage + 1) + ".png";
            assertEquals(row[0] == 1 ? colour(front) : colour("/walk0.png"), feet);
        }
    }

    @Test
    public void job04StageSelectPicksStageShowsBackAndStopsMusic() throws Exception {
        enter(3);
        press(DOWN);
        // drawStage stores the cursor at once, before fire is pressed.
        assertEquals(1, GameState.stage);
        assertTrue(screen.player.getState() != Player.STARTED);
        // The corner of the stage screen shows back.png.
        assertEquals(colour("/back.png"), rgb(paintFrame(), 170, 200));
        press(FIRE);
        assertEquals(1, screen.state);
        waitFor(4);
    }

    @Test
    public void job05LoadingAdvancesThenStartsRoundWithMusic() throws Exception {
        enter(1);
        frame();
        for (int step = 1; step < 8; step++) {
            // The loading screen counts stateTimer up by one each frame.
            assertEquals(step, screen.stateTimer);
            frame();
        }
        waitFor(4);
        assertNotNull(screen.walkSprites[1].image);
        assertNotNull(screen.backgroundLayers[2]);
        // The expected value is about 600, with 10 of slack, because the round may run a few
        // frames before the check.
        assertEquals(600, GameState.timeLeft, 10);
        assertEquals(Player.STARTED, screen.player.getState());
        // with no player (loadSound failed), the round, stage, result and after-round screens still run
        Player player = screen.player;
        // The player is restored in finally so later tests still have music.
        screen.player = null;
        try {
            enter(1);
            waitFor(4);
            press(FIRE);
            press(SOFT2);
            assertEquals(2, screen.state);
            // After 21 frames the result screen takes a key. Fire opens the after-round menu,
            // where DOWN and fire return to the title.
            enter(12);
            for (int i = 0; i < 21; i++) {
                frame();
            }
            press(FIRE);
            press(DOWN);
            press(FIRE);
            assertEquals(2, screen.state);
        } finally {
            screen.player = player;
        }
    }

    @Test
    public void job06RoundDrawsFightersItemsAndHudAndJumpsOnHeldKey() throws Exception {
        screen.twoPlayer = true;
        startRound(0);
        // Twelve frames are enough for at least one item to have spawned.
        for (int i = 0; i < 12; i++) {
            frame();
        }
        assertTrue(GameState.effectCount > 0);
        assertTrue(GameState.fighters[0].x > -80);
        GameState.effects = new EffectDrawer[20];
        // One egg (kind 0) sits with its bottom at y 100 under the centre, and the fighters stand
        // apart, so each pixel checked below has a single source.
        GameState.effects[0] = new EffectDrawer(0, 88);
        GameState.effects[0].y = 100;
        GameState.effectCount = 1;
        GameState.fighters[0].x = 40;
        GameState.fighters[1].x = 130;
        frame();
        Image image = paintFrame();
        assertEquals(colour("/walk0.png"), rgb(image, 40, 150));
        assertEquals(colour("/walk1.png"), rgb(image, 130, 150));
        assertEquals(colour("/egg0.png"), rgb(image, 88, 98));
        // The HUD has the clock at the top centre and the player marks in the top corners.
        assertEquals(colour("/time.png"), rgb(image, 88, 4));
        assertEquals(colour("/1p.png"), rgb(image, 2, 2));
        assertEquals(colour("/2p.png"), rgb(image, 173, 2));
        // player 1 jumps while 4 is held (landing: job06RulesOfCatching)
        screen.keyPressed(Canvas.KEY_NUM4);
        // Digit 4 is held during a frame, which makes player 1 jump.
        frame();
        screen.keyReleased(Canvas.KEY_NUM4);
        assertEquals(2, GameState.fighters[0].state);
    }

    @Test
    public void job06RulesOfCatching() throws Exception {
        enter(2);
        // With three slots, five spawns fill them and the extra two are dropped.
        GameState.effects = new EffectDrawer[3];
        GameState.effectCount = 0;
        for (int i = 0; i < 5; i++) {
            GameState.spawnEffect();
        }
        assertEquals(3, GameState.effectCount);
        assertNotNull(GameState.effects[2]);
        assertNull(GameState.loadImage("/none.png"));
        Fighter walker = new Fighter(30, 0);
        // Slot 1 holds a fighter that never leaves the ground.
        GameState.fighters = new Fighter[] {null, walker};
        for (int kind = 0; kind < 8; kind++) {
            Fighter jumper = new Fighter(100, 0);
            GameState.fighters[0] = jumper;
            jumper.setState((byte) 2);
            for (int i = 0; i < 5; i++) {
                // Five updates lift the jumper 12 + 11 + 10 + 9 + 8 = 50 px to y 110 and move it
                // 10 px right.
                jumper.update();
            }
            EffectDrawer item = new EffectDrawer(kind, jumper.x);
            // The item falls 4 px to y 104, inside the jumper's reach from above 82 to below 122.
            item.y = jumper.y - 10;
            item.update();
            assertEquals(0, item.life);
            // Eggs add kind + 1 and leave the jump going; kinds 5 to 7 set the state of that
            // number.
            assertEquals(kind < 5 ? kind + 1 : 0, jumper.score);
            assertEquals(kind < 5 ? 2 : kind, jumper.state);
            // Every kind ends on the ground and walking; fire and lightning get there through
            // ground time and recovery.
            for (int i = 0; i < 200 && jumper.state != 1; i++) {
                jumper.update();
            }
            assertEquals(1, jumper.state);
            assertEquals(160, jumper.y);
        }
        // nothing is caught on the ground
        EffectDrawer item = new EffectDrawer(0, walker.x);
        // A walking fighter is in state 1, so an item at its feet keeps falling.
        item.y = 150;
        item.update();
        assertTrue(item.life > 0);
        assertEquals(0, walker.score);
    }

    @Test
    public void job07FireLeavesRoundAndStopsMusic() throws Exception {
        startRound(0);
        press(FIRE);
        // Fire leaves the round for the stage menu.
        assertEquals(3, screen.state);
        assertTrue(screen.player.getState() != Player.STARTED);
    }

    @Test
    public void job08ClockEndShowsWinnerThenWaitsForKey() throws Exception {
        screen.twoPlayer = true;
        startRound(0);
        frame();
        // A nearly spent clock ends the round within the 60 frames allowed, with player 2 ahead 5
        // to 0.
        GameState.timeLeft = 2;
        GameState.fighters[0].score = 0;
        GameState.fighters[1].score = 5;
        GameState.fighters[0].x = 150;
        GameState.fighters[1].x = 150;
        for (int i = 0; i < 60 && screen.state != 12; i++) {
            frame();
        }
        assertEquals(12, screen.state);
        assertEquals(colour("/winnv.png"), rgb(paintFrame(), 88, 104));
        // A key in the result screen's first frames is ignored. After 20 frames any key, here 1,
        // opens the after-round menu.
        press(FIRE);
        assertEquals(12, screen.state);
        for (int i = 0; i < 20; i++) {
            frame();
        }
        press(Canvas.KEY_NUM1);
        assertEquals(11, screen.state);
    }

    @Test
    public void job09AfterRoundMenuPlaysAgainOrReturns() throws Exception {
        GameState.stage = 2;
        enter(11);
        // Fire on item 0 plays again: loading, then a round on stage 2 once more.
        press(FIRE);
        waitFor(4);
        assertEquals(2, GameState.stage);
        enter(11);
        press(DOWN);
        press(FIRE);
        assertEquals(2, screen.state);
    }

    @Test
    public void job10OptionsTurnSoundOffForTheNextRound() throws Exception {
        enter(2);
        press(DOWN);
        press(FIRE);
        assertEquals(7, screen.state);
        press(FIRE);
        // The next round then starts without music; the second toggle turns sound back on for
        // later tests.
        assertFalse(GameState.soundOn);
        enter(1);
        waitFor(4);
        assertTrue(screen.player.getState() != Player.STARTED);
        enter(7);
        press(FIRE);
        assertTrue(GameState.soundOn);
    }

    @Test
    public void job11HelpReturnsOnAnyKey() throws Exception {
        enter(2);
        // Cursor 2 opens help (13); then any key, here 5, returns to the title.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(13, screen.state);
        press(Canvas.KEY_NUM5);
        assertEquals(2, screen.state);
    }

    @Test
    public void job12ExitEndsTheMIDlet() throws Exception {
        enter(2);
        press(UP);
        // UP wraps to item 3, the ending screen (14), which stops the loop and destroys the MIDlet
        // after 20 frames.
        press(FIRE);
        assertEquals(14, screen.state);
        for (int i = 0; i < 100 && screen.running; i++) {
            Thread.sleep(50);
        }
        assertFalse(screen.running);
        // The bridge no longer reports this MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
