package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth2 = 240, screenHeight = 320;
    public static int screenWidth, cellSize2, bottomOffset, frameCounter, bubbleOffsetY;
    public static int cooldown;
    public static boolean autoFight;
    public static Robot[] effects = new Robot[0];
    public static Unit[] itemSprites = new Unit[0];
    public static BulletType[] sprites = new BulletType[0];
    public static int towerCount, comboCounter, coinCount, bonusCoins;
    public static int[] cardLevels = { 1, 1, 1, 1, 1, 1, 1, 1 };
    public static int[] itemCounts = new int[4];
    public static int itemsUsed, difficulty, gameState, gameState2, level, activeX;
    public static boolean isLoading;
    public static int elapsedTicks2, menuIndex, delayTimer, difficultyLevel;
    public static boolean isTutorialDone;
    public static int coinBalance;
    public static Image coinIcon, backAltImage, coinImage, bgImage2;
    public static int blinkCounter, comboTimer, gold;
    public static String messageText;
    public static int cjkCharWidth;
    public static SoundPlayer bgMusic, bossMusic;
    public static int continueCount, lastAction;
    public static String errorMessage;
    public static ResourceLoader textRenderer;
    public static int frameDelay = 80;
    public static int scorePerCoin = 5;
    public static int actionType = -1;
    public static int killedEnemies;
    public static boolean cutscene, gameRunning;
    public static int stageIndex;
    public static Sprite activeAnim;

    public XMIDlet midlet;

    public GameCanvas(XMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    public static int addEffect(Robot robot) { return 0; }
    public static void addUnit(Unit unit) { }
    public static void addSprite(BulletType bullet) { }
    public static void sortEffects() { }
    public static void sortSprites() { }
    public static void setMessage(String text, int y, int time) { }
    public static void showDialog(String text, int y, int kind) { }
    public static void openMenu(int gridX, int gridY, boolean isEmpty, int unitIndex) { }
    public static void showArrow(int n, int mode, int x, int y) { }
    public static void releaseKey() { }
    public static void clearKeys() { }
    public static void startShake(int frames) { }
    public static void updateShake() { }
    public static void drawNightBackground(Graphics g) { }
}
