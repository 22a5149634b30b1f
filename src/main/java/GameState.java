/*
 * Holds the static data shared by the screen, the fighters and the items: the two fighters, up to
 * 20 falling items, the clock, the stage table, the texts and one Random. spawnEffect adds items
 * by filling the first null slot of effects. loadImage returns null instead of throwing, and
 * AnimSprite then skips the drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared state of a round, the stages, the texts and the helpers that every screen uses.
 */
public final class GameState {
    public static int stage = 0;
    public static Fighter[] fighters = new Fighter[2];
    /**
     * A null slot is free; spawnEffect only fills slots and never clears one.
     */
    public static EffectDrawer[] effects = new EffectDrawer[20];
    /**
     * Counts the items spawnEffect placed. A spawn into a full array leaves it unchanged.
     */
    public static int effectCount = 0;
    public static boolean finished = false;
    public static int timeLeft = 0;
    public static int frameCount = 0;
    public static boolean soundOn = true;

    // One row a stage: front layer on top (1) or not (0), then the y position and scroll speed of
    // the back, the middle and the front layer.
    public static int[][] stageData = {
        {0, 0, 0, 120, 1, 160, 2},
        {1, 0, 0, 100, 1, 150, 3},
        {0, 0, 1, 120, 0, 160, 2},
    };

    // the bends of the lightning bolt, left and right of the struck fighter
    public static int[] lightningBends = {6, -4, 5, -6, 3, -3, 2};

    public static Random random = new Random();

    private static final String[] TEXTS = {
        "开始游戏", "游戏设置", "游戏帮助", "退出游戏",
        "单人游戏", "双人游戏",
        "选择关卡", "关卡",
        "声音: 开", "声音: 关",
        "再来一局", "返回菜单",
        "玩家1按4键跳起", "玩家2按6键跳起", "跳起接蛋得分", "小心火和闪电", "按确定键离开比赛",
        "谢谢使用",
        "载入中...",
    };

    public static void logError(String message) {
        System.out.println(message);
    }

    /**
     * The image at that resource path, or null (logged) when it can't be loaded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            logError(new StringBuffer("image ").append(path).append(" load fail").toString());
            return null;
        }
    }

    public static String getText(int index) {
        // index runs from 0 to 18; any other value throws.
        return TEXTS[index];
    }

    /**
     * Puts a new falling item of a random kind at a random x into the first free slot of effects.
     */
    public static void spawnEffect() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                // Kinds run from 0 to 7 and x from 8 to 167.
                effects[i] = new EffectDrawer(random.nextInt(8), 8 + random.nextInt(160));
                effectCount++;
                return;
            }
        }
    }

    /**
     * Draws a zigzag bolt from the top of the screen down to (x, y), one segment a bend, each bend
     * at x + bends[i] * scale shifted by a random pixel or two.
     */
    public static void drawLightning(Graphics g, int[] bends, int scale, int x, int y) {
        g.setColor(16777215);
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i <= bends.length; i++) {
            // The last point has no jitter, so the bolt ends exactly at (x, y). The other points
            // move by -2 to 2 px.
            int nextX = i == bends.length ? x : x + bends[i] * scale + random.nextInt(5) - 2;
            // The points are spaced evenly from the top: with 7 bends and y 140 they fall at 0,
            // 20, ... 140. bends must not be empty.
            int nextY = y * i / bends.length;
            if (i > 0) {
                g.drawLine(lastX, lastY, nextX, nextY);
            }
            lastX = nextX;
            lastY = nextY;
        }
    }
}
