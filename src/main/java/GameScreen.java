/*
 * Runs the game's screens on a 176 by 208 canvas. paint picks one draw routine from the inherited
 * state value, and the loading and play routines also advance game logic on each paint. Loading is
 * spread over successive paints: each frame runs one loadSprites step chosen by stateTimer, and a
 * later frame resets the stage and switches to state 4. During play, each frame reads keys,
 * updates the fighters and effects held in GameState's static fields, then draws background
 * layers, fighters, effects, an optional front layer and the HUD.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * Index 0 is the back layer, 1 the middle and 2 the front. loadBackgrounds fills them and
     * releaseBackgrounds empties them, and drawLayer skips any null entry.
     */
    public Image[] backgroundLayers = new Image[3];
    /**
     * drawItems indexes this by each effect's spriteIndex, so that index must stay in 0..7. Slots
     * 0 to 4 hold the egg images, 5 bleb, 6 fire and 7 lightning.
     */
    public AnimSprite[] eggSprites = new AnimSprite[8];
    /**
     * This array and the jump, struck and HUD arrays are indexed by player number 0 or 1, matching
     * GameState.fighters.
     */
    public AnimSprite[] walkSprites = new AnimSprite[2];
    public AnimSprite[] jumpSprites = new AnimSprite[2];
    public AnimSprite burntSprite = null;
    public AnimSprite[] struckSprites = new AnimSprite[2];
    public AnimSprite bigBlebSprite = null;
    public AnimSprite starSprite = null;
    public Image[] hudImages = new Image[3];

    // per layer: x offset, y position, scroll speed
    public int[][] scrollData = new int[3][3];
    /**
     * When true, drawBackground leaves out layer 2 and drawGameFrame draws it after the fighters
     * and effects, so it covers them.
     */
    public boolean frontOnTop = false;
    /**
     * Only used to choose when the computer-controlled fighter jumps in one-player mode.
     */
    public Random random = new Random();

    public GameScreen(GameMIDlet midlet) {
        super(midlet);
    }

    /**
     * Any exception from a draw routine is swallowed, so a failing frame just ends early. The
     * finally block clears pressed, so each key press is seen by one paint at most.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            // The clip is reset here because drawPlayer can leave it narrowed after drawing
            // lightning.
            g.setClip(0, 0, 176, 208);
            switch (state) {
                case 1:
                    drawLoading(g);
                    break;
                case 2:
                    drawTitle(g);
                    break;
                case 3:
                    if (this.player != null) {
                        this.player.stop();
                    }
                    drawStage(g);
                    g.setClip(0, 0, 176, 208);
                    if (overlay != null) {
                        // The overlay is anchored to the bottom-right corner, lifted 5 pixels
                        // above the bottom edge.
                        g.drawImage(overlay, 176 - overlay.getWidth(), 208 - overlay.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 4:
                    drawGameFrame(g);
                    break;
                case 6:
                    drawSelect(g);
                    break;
                case 7:
                    drawOptions(g);
                    break;
                case 11:
                    if (this.player != null) {
                        this.player.stop();
                    }
                    drawAfterRound(g);
                    break;
                case 12:
                    if (this.player != null) {
                        this.player.stop();
                    }
                    drawResult(g);
                    break;
                case 13:
                    drawHelp(g);
                    break;
                case 14:
                    drawEnding(g);
                    break;
                default:
                    // An unknown state only logs an error and draws nothing.
                    GameState.logError(new StringBuffer("state : ").append(state).append(" is have not.").toString());
                    break;
            }
        } catch (Exception ex) {

        } finally {
            pressed = 0;
        }
    }

    private void loadBackgrounds() {
        // File names use the stage number plus one, so stage 0 loads /mapback1.png,
        // /mapmiddle1.png and /mapfront1.png.
        backgroundLayers[0] = GameState.loadImage(new StringBuffer("/mapback").append(GameState.stage + 1).append(".png").toString());
        backgroundLayers[1] = GameState.loadImage(new StringBuffer("/mapmiddle").append(GameState.stage + 1).append(".png").toString());
        backgroundLayers[2] = GameState.loadImage(new StringBuffer("/mapfront").append(GameState.stage + 1).append(".png").toString());
    }

    /**
     * Drops all three layer images. Until loadBackgrounds runs again, drawLayer draws nothing for
     * them.
     */
    public final void releaseBackgrounds(boolean b) {
        backgroundLayers[0] = null;
        backgroundLayers[1] = null;
        backgroundLayers[2] = null;
    }

    /**
     * Replaces both fighters, empties the 20-slot effect array and its count, and sets timeLeft to
     * 600. One unit is taken off per play frame, and the HUD shows a tenth of it.
     */
    private static void resetStage() {
        GameState.fighters[0] = new Fighter(-80, 0);
        GameState.fighters[1] = new Fighter(-40, 2);
        GameState.effects = new EffectDrawer[20];
        GameState.effectCount = 0;
        GameState.finished = false;
        GameState.timeLeft = 600;
    }

    private void loadSprites() {
        // Each call does one batch, picked by stateTimer, which drawLoading raises by one after
        // every call. Steps 0 to 4 load, steps 5 and 6 do nothing, and step 7 ends loading. The
        // null checks keep images loaded in an earlier round, so a second game skips them. The
        // inner return statements act the same as break.
        switch (stateTimer) {
            case 0:
                if (eggSprites[0] == null) {
                    eggSprites[0] = new AnimSprite("/egg0.png", 4, 11, 11, false);
                }
                if (eggSprites[1] == null) {
                    eggSprites[1] = new AnimSprite("/egg1.png", 4, 11, 11, false);
                }
                if (eggSprites[2] == null) {
                    eggSprites[2] = new AnimSprite("/egg2.png", 4, 11, 11, false);
                }
                if (eggSprites[3] == null) {
                    eggSprites[3] = new AnimSprite("/egg3.png", 4, 11, 11, false);
                }
                if (eggSprites[4] == null) {
                    eggSprites[4] = new AnimSprite("/egg4.png", 4, 11, 11, false);
                }
                if (eggSprites[5] == null) {
                    eggSprites[5] = new AnimSprite("/bleb.png", 4, 14, 12, false);
                }
                if (eggSprites[6] == null) {
                    eggSprites[6] = new AnimSprite("/fire.png", 4, 9, 14, false);
                }
                if (eggSprites[7] == null) {
                    eggSprites[7] = new AnimSprite("/lightning.png", 4, 13, 14, false);
                    return;
                }
                break;
            case 1:
                if (walkSprites[0] == null) {
                    walkSprites[0] = new AnimSprite("/walk0.png", 4, 32, 22, false);
                }
                if (jumpSprites[0] == null) {
                    jumpSprites[0] = new AnimSprite("/jump0.png", 4, 34, 28, false);
                }
                if (struckSprites[0] == null) {
                    struckSprites[0] = new AnimSprite("/l0.png", 2, 32, 22, false);
                }
                if (struckSprites[1] == null) {
                    struckSprites[1] = new AnimSprite("/l1.png", 2, 32, 22, false);
                    return;
                }
                break;
            case 2:
                if (walkSprites[1] == null) {
                    walkSprites[1] = new AnimSprite("/walk1.png", 4, 32, 22, false);
                }
                if (jumpSprites[1] == null) {
                    jumpSprites[1] = new AnimSprite("/jump1.png", 4, 34, 28, false);
                }
                if (burntSprite == null) {
                    burntSprite = new AnimSprite("/fh.png", 4, 35, 45, false);
                    return;
                }
                break;
            case 3:
                if (bigBlebSprite == null) {
                    bigBlebSprite = new AnimSprite("/bigbleb.png", 2, 35, 22, false);
                }
                if (starSprite == null) {
                    starSprite = new AnimSprite("/star.png", 3, 24, 23, false);
                }
                if (hudImages[0] == null) {
                    hudImages[0] = GameState.loadImage("/time.png");
                }
                if (hudImages[1] == null) {
                    hudImages[1] = GameState.loadImage("/1p.png");
                }
                if (hudImages[2] == null) {
                    hudImages[2] = GameState.loadImage("/2p.png");
                    return;
                }
                break;
            case 4:
                // Step 4 reads the current stage's layer settings and loads its backgrounds, so
                // stage-specific images are reloaded on every pass.
                setupLayers();
                return;
            case 7:
                // The next drawLoading call sees this flag and leaves the loading screen.
                startPending = true;
                break;
        }
    }

    private void drawLoading(Graphics g) {
        // On the paint after step 7, the stage is reset and the game moves to play state 4. No
        // loading bar is drawn in that frame.
        if (startPending) {
            // This puts a later loading pass back at step 0.
            stateTimer = 0;
            resetStage();
            stageReady = true;
            startPending = false;
            if (GameState.soundOn) {
                this.playSound();
            } else {
                // The catch also covers a null player, which makes stop throw.
                try {
                    this.player.stop();
                } catch (Exception ex) {
                }
            }
            changeState((byte) 4);
            return;
        }
        loadSprites();
        stateTimer++;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString(GameState.getText(18), 88, 60, Graphics.TOP | Graphics.HCENTER);
        // The bar is 10 pixels per step, capped at 100. The call that runs step 7 leaves
        // stateTimer at 8, so the bar shows 80 pixels before the switch.
        g.fillRect(38, 100, (stateTimer > 10 ? 10 : stateTimer) * 10, 5);
    }

    private void drawResult(Graphics g) {
        // Entering this state with resultTimer at 20 draws the winner picture once and releases
        // the backgrounds. Fighter 0's higher score shows one image, fighter 1's another, and a
        // tie a third.
        if (resultTimer == 20) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            Image win = null;
            if (GameState.fighters[0].score > GameState.fighters[1].score) {
                win = GameState.loadImage("/winnan.png");
            } else if (GameState.fighters[1].score > GameState.fighters[0].score) {
                win = GameState.loadImage("/winnv.png");
            } else {
                win = GameState.loadImage("/ping.png");
            }
            g.drawImage(win, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            this.releaseBackgrounds(true);
        }
        // Starting from 20, the next 20 paints only count down, from 20 to 0, and draw nothing
        // new. After that the prompt is drawn on every paint until a key arrives.
        if (resultTimer > 0) {
            resultTimer--;
            return;
        }
        g.setColor(16711680);
        g.drawString("按任意键继续", 88, 180, Graphics.TOP | Graphics.HCENTER);
        if (pressed != 0) {
            // resultTimer is set back to 20 so the next visit to this screen draws the picture
            // again.
            resultTimer = 20;
            changeState((byte) 11);
        }
    }

    private boolean handleKeys() {
        // This returns true only when the fire key is down. That moves to state 3 with
        // pendingState 1 and stops the music, and drawGameFrame then skips the rest of the frame.
        // Any other key is passed to moveCursor.
        if (this.pressed == 0) {
            return false;
        }
        boolean ok = false;
        if (isKeyDown(keyFire)) {
            this.changeState((byte) 3);
            pendingState = 1;
            ok = true;
            try {
                this.player.stop();
            } catch (Exception ex) {
            }
        } else {
            moveCursor(keyMove);
        }
        return ok;
    }

    private void setupLayers() {
        // Column 0 of the stage row flags the front layer as on top. Columns 1 and 2 give layer
        // 0's y and scroll speed, 3 and 4 give layer 1's, and 5 and 6 give layer 2's. Every x
        // offset starts at 0.
        this.frontOnTop = GameState.stageData[GameState.stage][0] == 1;
        scrollData[0][0] = 0;
        scrollData[0][1] = GameState.stageData[GameState.stage][1];
        scrollData[0][2] = GameState.stageData[GameState.stage][2];
        scrollData[1][0] = 0;
        scrollData[1][1] = GameState.stageData[GameState.stage][3];
        scrollData[1][2] = GameState.stageData[GameState.stage][4];
        scrollData[2][0] = 0;
        scrollData[2][1] = GameState.stageData[GameState.stage][5];
        scrollData[2][2] = GameState.stageData[GameState.stage][6];
        this.loadBackgrounds();
    }

    private void drawBackground(Graphics g) {
        drawLayer(g, 0);
        drawLayer(g, 1);
        if (!frontOnTop) {
            drawLayer(g, 2);
        }
    }

    private void drawLayer(Graphics g, int layer) {
        if (backgroundLayers[layer] == null) {
            return;
        }
        // A speed of 0 means a fixed layer drawn at its stored offset.
        if (scrollData[layer][2] == 0) {
            g.drawImage(backgroundLayers[layer], scrollData[layer][0], scrollData[layer][1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The offset moves left by the speed on each draw and wraps once it reaches -176. With
        // speed 2 it runs 0, -2 and so on to -176, then goes back to 0. A layer therefore scrolls
        // only while it is being drawn.
        scrollData[layer][0] -= scrollData[layer][2];
        if (scrollData[layer][0] <= -176) {
            scrollData[layer][0] = 0;
        }
        g.drawImage(backgroundLayers[layer], scrollData[layer][0], scrollData[layer][1], Graphics.TOP | Graphics.LEFT);
        // A second copy placed one screen width (176) to the right fills the gap that the left
        // shift opens on the right.
        if (scrollData[layer][0] < 0) {
            g.drawImage(backgroundLayers[layer], scrollData[layer][0] + 176, scrollData[layer][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawGameFrame(Graphics g) {
        // Updates run before drawing, so each frame shows the state after this frame's step.
        if (handleKeys()) {
            return;
        }
        updateCharacters();
        updateItems();
        drawBackground(g);
        drawCharacters(g);
        drawItems(g);
        if (frontOnTop) {
            // The clip is reset because drawCharacters may have narrowed it.
            g.setClip(0, 0, 176, 208);
            drawLayer(g, 2);
        }
        drawHud(g);
    }

    private void updateCharacters() {
        // While time remains, held key code 4 makes fighter 0 jump from state 1 to 2, and key code
        // 6 does the same for fighter 1 in two-player mode.
        if (GameState.timeLeft > 0) {
            if (isKeyHeld((byte) 4) && GameState.fighters[0].state == 1) {
                GameState.fighters[0].setState((byte) 2);
            }
            if (isKeyHeld((byte) 6) && twoPlayer && GameState.fighters[1].state == 1) {
                GameState.fighters[1].setState((byte) 2);
            }
            if (!twoPlayer) {
                // The unsigned shift makes the value non-negative, so the choice falls in 0..9.
                // When cpuCounter is non-negative, the CPU fighter jumps with a 1 in 10 chance on
                // each frame it is in state 1.
                int cpuChoice = (random.nextInt() >>> 1) % 10;
                if (cpuCounter % 10 == cpuChoice && GameState.fighters[1].state == 1) {
                    GameState.fighters[1].setState((byte) 2);
                }
            }
            GameState.timeLeft--;
            if (GameState.timeLeft > -30) {
                GameState.fighters[0].update();
                GameState.fighters[1].update();
                return;
            }
        } else {
            // Once time is up, timeLeft stops changing and both fighters move right 5 pixels per
            // frame. The game goes to result state 12 only when both are past x 216, which is off
            // the right edge of the screen.
            GameState.fighters[0].x += 5;
            GameState.fighters[1].x += 5;
            if (GameState.fighters[0].x > 216 && GameState.fighters[1].x > 216) {
                changeState((byte) 12);
            }
        }
    }

    private static void updateItems() {
        // Non-null slots are updated in array order, and any whose life reaches 0 are freed and
        // removed from effectCount. The scan stops once it has counted effectCount live effects.
        // For example, with effectCount 2 and both alive, it stops at the second one found.
        int activeCount = 0;
        for (int idx = 0; idx < GameState.effects.length; idx++) {
            if (GameState.effects[idx] != null) {
                GameState.effects[idx].update();
                if (GameState.effects[idx].life == 0) {
                    GameState.effects[idx] = null;
                    GameState.effectCount--;
                } else {
                    activeCount++;
                }
                if (activeCount >= GameState.effectCount) {
                    break;
                }
            }
        }
        // A new effect is spawned when frameCount is a multiple of 10, but not in the last 20
        // units of time.
        if (GameState.frameCount % 10 == 0 && GameState.timeLeft > 20) {
            GameState.spawnEffect();
        }
    }

    private void drawCharacters(Graphics g) {
        // The fighter drawn second appears on top. Fighter 0 is drawn last when its score is at
        // least fighter 1's, so ties favour fighter 0.
        if (GameState.fighters[0].score >= GameState.fighters[1].score) {
            drawPlayer(g, 1);
            drawPlayer(g, 0);
        } else {
            drawPlayer(g, 0);
            drawPlayer(g, 1);
        }
    }

    private void drawPlayer(Graphics g, int player) {
        // States 1 and 4 use the walk frames and states 2 and 3 the jump frames. State 5 adds the
        // big bubble, 6 uses the burnt frames and 7 shows the star or struck frames. Any other
        // state draws nothing.
        switch (GameState.fighters[player].state) {
            case 1:
            case 4:
                GameState.fighters[player].draw(g, walkSprites[player]);
                return;
            case 2:
            case 3:
                GameState.fighters[player].draw(g, jumpSprites[player]);
                return;
            case 5:
                // the big bubble is drawn underneath the jumping fighter
                bigBlebSprite.draw(g, GameState.fighters[player].x, GameState.fighters[player].y, false);
                GameState.fighters[player].draw(g, jumpSprites[player]);
                return;
            case 6:
                GameState.fighters[player].draw(g, burntSprite);
                return;
            case 7:
                // The star and jump frames are shown only at y of 160 or more with no hit pending.
                // Otherwise the struck frames are used.
                if (GameState.fighters[player].y >= 160 && GameState.fighters[player].hitTimer <= 0) {
                    starSprite.draw(g, GameState.fighters[player].x, GameState.fighters[player].y, false);
                    GameState.fighters[player].draw(g, jumpSprites[player]);
                } else {
                    GameState.fighters[player].draw(g, struckSprites[player]);
                }
                if (GameState.fighters[player].hitTimer > 0) {
                    // The clip is narrowed to x 30..139 and down to the fighter's y, so the bolt
                    // is not drawn below the fighter. Later drawing relies on callers resetting
                    // the clip.
                    g.setClip(30, 0, 110, GameState.fighters[player].y + 1);
                    GameState.drawLightning(g, GameState.lightningBends, -2, GameState.fighters[player].x, GameState.fighters[player].y);
                    GameState.drawLightning(g, GameState.lightningBends, -2, GameState.fighters[player].x, GameState.fighters[player].y);
                }
        }
    }

    private void drawItems(Graphics g) {
        // This uses the same early stop as updateItems, so it relies on effectCount matching the
        // number of non-null slots.
        int activeCount = 0;
        for (int idx = 0; idx < GameState.effects.length; idx++) {
            if (GameState.effects[idx] != null) {
                GameState.effects[idx].draw(g, eggSprites[GameState.effects[idx].spriteIndex]);
                activeCount++;
                if (activeCount >= GameState.effectCount) {
                    return;
                }
            }
        }
    }

    private void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // The time, 1P and 2P images are placed at top centre, top left and top right, so all
        // three must be loaded by loadSprites step 3.
        g.drawImage(hudImages[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(hudImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hudImages[2], 176, 0, Graphics.TOP | Graphics.RIGHT);
        // Scores are drawn in yellow (0xFFFF00) below the player labels.
        g.setColor(16776960);
        g.drawString(String.valueOf(GameState.fighters[0].score), 0, 14, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(GameState.fighters[1].score), 176, 14, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16711680);
        // The time is shown in tenths of timeLeft: 600 shows 60 and 599 shows 59. Values of zero
        // or less show 0.
        g.drawString(String.valueOf(GameState.timeLeft > 0 ? GameState.timeLeft / 10 : 0), 88, 14, Graphics.TOP | Graphics.HCENTER);
        // Player labels hover 40 pixels above each fighter while timeLeft is above 530. Between
        // 501 and 530 they show only on even frameCount values, so they blink, and after that they
        // are hidden.
        if (GameState.timeLeft > 530) {
            g.drawImage(hudImages[1], GameState.fighters[0].x - 8, GameState.fighters[0].y - 40, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(hudImages[2], GameState.fighters[1].x - 8, GameState.fighters[1].y - 40, Graphics.TOP | Graphics.HCENTER);
        } else if (GameState.timeLeft > 500 && GameState.frameCount % 2 == 0) {
            g.drawImage(hudImages[1], GameState.fighters[0].x - 8, GameState.fighters[0].y - 40, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(hudImages[2], GameState.fighters[1].x - 8, GameState.fighters[1].y - 40, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
