/*
 * Runs the game. run() loops on a thread that calls tick(), repaints, and sleeps so each frame
 * takes about frameDelay ms. tick() takes the single key stored by keyPressed and passes it to the
 * current screen: title, story or ending, battle, rabbit card, or one of three bonus games;
 * paint() draws the same screen. Battle state is kept in static fields shared with the other
 * classes. These include the robots, units and projectiles arrays, whose emptied slots are reused,
 * and carrots, coins, items and the gameState, gameState2 and stageState flags. A stage runs
 * startStage, then preview (gameState2 11), then any new rabbit cards, rabbit choice (13), play
 * (1), endStage, the result, and then a bonus game or the next stage. After LAST_STAGE comes the
 * ending story.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布：主循环、按键、各画面的切换和战斗中共用的状态
public final class GameCanvas extends Canvas implements Runnable {

    // 画面
    public static final byte SCREEN_TITLE = 0, SCREEN_STORY = 1, SCREEN_ENDING = 2, SCREEN_BATTLE = 3,
            SCREEN_CARD = 4, SCREEN_WHACK = 5, SCREEN_CATCH = 6, SCREEN_LOTTERY = 7;

    /**
     * startStage shows the ending story for any n above this. After winning this stage, tickResult
     * skips the bonus games.
     */
    public static final int LAST_STAGE = 14;

    // --- [ 屏幕 ] ---
    public static int screenWidth2 = 240, screenHeight = 320;
    // 地图宽度（像素）、地图列数、镜头最左偏移、小地图的x偏移和y偏移
    public static int mapWidth, mapColumns, minOffsetX, minimapX, minimapY;
    // 震动：每个战斗y坐标都加上cooldown，震动时shaking为true
    public static int cooldown;
    public static boolean shaking;
    /**
     * Frames of shaking left. updateShake counts it down and clears shaking when it reaches zero.
     */
    private static int shakeTime;

    // --- [ 战斗 ] ---
    public static Robot[] robots = new Robot[0];
    /**
     * A slot is nulled when its unit finishes and is filled again by addUnit, so a unit's index
     * stays fixed while it lives.
     */
    public static Unit[] units = new Unit[0];
    /**
     * Uses the same slot reuse as units. BulletType.update sets finished and tickBattle nulls the
     * slot.
     */
    public static BulletType[] projectiles = new BulletType[0];
    // 按行排好的绘制顺序
    private static int[] robotOrder = new int[0], unitOrder = new int[0];
    // 活着的兔子数、手里的萝卜、金币、抽奖赢来的下一关萝卜
    public static int towerCount, carrots, coinCount, bonusCarrots;
    /**
     * Card level per rabbit kind. BulletType reads index 2 to pick the flag image.
     */
    public static int[] cardLevels = { 1, 1, 1, 1, 1, 1, 1, 1 };
    // 道具：0牺牲卡，1、2抽奖得到的道具，3金币卡
    public static int[] itemCounts = new int[4];
    public static int itemsUsed, difficulty;
    // gameState 2：兔子充能、萝卜生长；gameState2：1战斗 11预览 13选兔子 25等待消息 27选牺牲的兔子
    public static int gameState, gameState2;
    // 1、2横幅 3过关 4机器人到家
    public static int stageState;
    // 0时关卡时间流动
    public static int timeStopped;
    // 巨人吼叫中
    public static boolean bossHowling;
    /**
     * When above zero, winDelay counts down in tickBattle and wins the stage when it reaches 0.
     * bossIndex is the robot slot whose howl is drawn while bossHowling is set.
     */
    public static int winDelay, bossIndex;
    // 教学：当前等待的步骤和已完成的步数
    public static int tutorialStep, tutorialStepsDone;
    public static boolean isTutorialDone;
    // 要选几只兔子
    public static int rabbitsToPick;
    public static Image doneKeyImage, doneHintImage, coinImage, digitsImage;
    /**
     * blinkCounter drives the choice screen's blinking hint. startDelay holds the frames before
     * gameState becomes 2. bannerTime holds the frames the banner is still drawn.
     */
    public static int blinkCounter, startDelay, bannerTime;
    public static int stageIndex;
    public static Sprite banner;
    public static boolean cutscene, gameRunning;
    // 本关已用的抽奖次数
    public static int lotteryTries;

    // --- [ 消息和按键 ] ---
    public static String messageText;
    private static int messageY, messageTime;
    public static int cjkCharWidth;
    /**
     * Holds one slot for the latest mapped key. tick() reads and clears it, so only one key is
     * handled per frame and a later press overwrites an unread one.
     */
    private static int keyCode;
    /**
     * Tutorial arrow state set by showArrow. arrowTime counts down in tickMessage and the arrow is
     * drawn while it is above zero.
     */
    private static int arrowTime, arrowMode, arrowX, arrowY;

    // --- [ 声音 ] ---
    public static SoundPlayer bgMusic, bossMusic;
    // 大于0时播放音乐；正在放的曲子：1菜单 3巨人
    public static int musicOn = 1, currentTune;

    // --- [ 其它 ] ---
    public static String errorMessage;
    public static ResourceLoader textRenderer;
    /**
     * The target length of a frame in ms. The catch game resets it to FRAME_DELAY when it ends.
     */
    public static int frameDelay = 80;
    public static final int FRAME_DELAY = 80;
    // 几根萝卜换一个金币
    public static int scorePerCoin = 10;
    // -1或5时标题画面显示“新游戏”，否则显示“继续”
    public static int titleMode = -1;

    /**
     * Set by the constructor. openMenu and showDialog are static and reach the canvas's own fields
     * through it.
     */
    public static GameCanvas instance;

    public XMIDlet midlet;
    public boolean running;
    public byte screen;
    public StoryScreen story;
    public StageScreen stage;
    public PlacementCursor cursor;
    public BattleStage card;
    public WhackScreen whack;
    public HudPanel catcher;
    public LotteryScreen lottery;
    public PagedTextBox helpBox;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 卡片：还要看的兔子、是否已翻到第二页、看完回到哪个画面
    public int[] cardQueue = new int[0];
    public boolean cardTurned;
    public byte cardReturn;
    // 预览、系统菜单、道具菜单、对话框、结算
    public int previewTimer;
    /**
     * A value of -1 closes each overlay. itemUnit is the unit slot behind the item menu, or -1 for
     * an empty spot. dialogKind 2 confirms a sacrifice and any other kind confirms a replacement.
     */
    public int sysMenu = -1, itemMenu = -1, itemUnit, dialogKind = -1;
    public String dialogText;
    /**
     * resultTimer is 0 outside the result screen. endStage sets it to 1, and it then counts
     * frames.
     */
    public int resultTimer;
    public boolean won;
    public int earned;

    /**
     * A 16-row strip of translucent black, built on first use and reused for each night draw.
     */
    private static int[] shade;

    public static final String HELP = "方向键移动光标，5键确认。\n1、3、7、9键选择上方四个格子里的兔子，"
            + "再把它放到草地上。放兔子要花萝卜，格子变亮才能再放。\n左软键：选择格子。右软键：系统菜单。\n"
            + "没有兔子的地方按5键打开道具菜单，可以使用牺牲卡。\n机器人走到最左边拿走萝卜后，萝卜兔会冲出去一次；"
            + "萝卜没了再让机器人走到家，就失败了。\n消灭所有机器人就能过关。";

    /**
     * The unit, robot and stage tables are loaded before showTitle builds the first screen. A font
     * load failure does not stop start-up; its message is kept in errorMessage and drawn only in
     * debug builds.
     */
    public GameCanvas(XMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // Width of one CJK character in the small system font.
        cjkCharWidth = font.charWidth('\u4E00');
        Unit.loadTables();
        Robot.loadTables();
        StageScreen.loadStages();
        textRenderer = new ResourceLoader();
        try {
            textRenderer.loadFont("/font.dat");
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        bgMusic = new SoundPlayer("/bg.mid", "audio/midi", true);
        bossMusic = new SoundPlayer("/boss.mid", "audio/midi", true);
        coinImage = CommonUtil.loadImageCached("/coin.png");
        digitsImage = CommonUtil.loadImageCached("/ui/num.png");
        showTitle();
    }

    // ================================================================= 主循环

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // For example, with frameDelay 80 a frame whose work took 30 ms sleeps 50 ms. One that
            // took 80 ms or more still sleeps 1 ms so other threads can run.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // 一帧：先处理按键，再更新当前画面
    public final synchronized void tick() {
        // The key is read and cleared before dispatch, so each press is acted on in exactly one
        // frame.
        int key = keyCode;
        keyCode = 0;
        switch (screen) {
            case SCREEN_TITLE:
            case SCREEN_STORY:
            case SCREEN_ENDING:
                tickStory(key);
                break;
            case SCREEN_BATTLE:
                tickBattle(key);
                break;
            case SCREEN_CARD:
                tickCard(key);
                break;
            case SCREEN_WHACK:
                if (key != 0) {
                    whack.onKeyPressed(key);
                }
                whack.update();
                // State 10 is the bonus game's end state. Its score is paid as coins (capped by
                // pay) and the next stage starts.
                if (whack.state == 10) {
                    pay(whack.finalScore);
                    startStage(stageIndex + 1);
                }
                break;
            case SCREEN_CATCH:
                if (key != 0) {
                    catcher.keyPressed(key);
                }
                catcher.update();
                if (catcher.state == 10) {
                    frameDelay = FRAME_DELAY;
                    pay(catcher.bonusScore);
                    startStage(stageIndex + 1);
                }
                break;
            case SCREEN_LOTTERY:
                // The right soft key skips the lottery only in states 0, 1 and 10. The return also
                // skips tickMessage for that frame.
                if (key == 7 && (lottery.state == 0 || lottery.state == 1 || lottery.state == 10)) {
                    messageText = null;
                    startStage(stageIndex + 1);
                    return;
                }
                if (key != 0) {
                    lottery.onKey(key);
                }
                lottery.update();
                break;
        }
        // Message and arrow timers run on every screen, not only in battle.
        tickMessage();
    }

    protected final void keyPressed(int code) {
        int key = gameKey(code);
        // Keys that map to 0 are dropped so they do not wipe out a key still waiting for the next
        // tick.
        if (key != 0) {
            keyCode = key;
        }
    }

    protected final void keyRepeated(int code) {
        // A held key repeats as fresh presses, so holding a direction keeps the cursor moving.
        keyPressed(code);
    }

    // 数字键用字符码（48-57），方向键1上2下3左4右，5确认，6左软键，7右软键
    public final int gameKey(int code) {
        // Number keys pass through as their character codes. For example, '5' returns 53 while
        // FIRE returns 5, which is why handlers test both 5 and 53.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return code;
        }
        if (code == -6) {
            return 6;
        }
        if (code == -7) {
            return 7;
        }
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    public static void releaseKey() {
        PlacementCursor.inputLocked = false;
    }

    public static void clearKeys() {
        keyCode = 0;
    }

    // ================================================================= 画面切换

    private static void clearCaches() {
        // Called on every screen change so images cached for the previous screen can be dropped.
        Sprite.clearSheetCache();
        Sprite.clearImageCache();
        CommonUtil.clearImageCache();
    }

    public final void showTitle() {
        clearCaches();
        // Only the boss tune is stopped here, so the menu tune keeps playing into the title.
        if (currentTune == 3) {
            bossMusic.stop();
        }
        screen = SCREEN_TITLE;
        story = new StoryScreen(0);
    }

    private void tickStory(int key) {
        // ready is captured before the key and update run. This way the key that finishes the
        // story cannot also start the game in the same frame.
        boolean ready = story.finished;
        if (key != 0) {
            story.onKey(key);
        }
        story.update();
        if (screen == SCREEN_TITLE) {
            if (ready && (key == 5 || key == 53)) {
                story.dispose();
                // titleMode -1 (first launch) or 5 (after the ending) starts a new game. Once a
                // stage has started, titleMode is 0 and confirming continues at stageIndex.
                if (titleMode == -1 || titleMode == 5) {
                    newGame();
                } else {
                    startStage(stageIndex);
                }
            }
        } else if (story.finished) {
            story.dispose();
            if (screen == SCREEN_STORY) {
                startStage(0);
            } else {
                titleMode = 5;
                showTitle();
            }
        }
    }

    private void newGame() {
        coinCount = 0;
        bonusCarrots = 0;
        // A new game starts with one sacrifice card and no other items.
        itemCounts = new int[] { 1, 0, 0, 0 };
        itemsUsed = 0;
        showStory(1);
    }

    private void showStory(int type) {
        clearCaches();
        if (currentTune == 3) {
            bossMusic.stop();
        }
        screen = type == 2 ? SCREEN_ENDING : SCREEN_STORY;
        story = new StoryScreen(type);
    }

    private static void pay(int coins) {
        // Coins are capped at 9999; for example, 9990 plus 33 stays 9999.
        coinCount = Math.min(9999, coinCount + coins);
    }

    // 兔子种类是否已出现
    public static boolean unlocked(int kind) {
        // A kind is unlocked once its tier is no higher than the previous stage's tier. For
        // example, in stage 3 it is compared with stageTiers[2]. Nothing is unlocked in stage 0.
        return stageIndex > 0 && Unit.tiers[kind] <= StageScreen.stageTiers[stageIndex - 1];
    }

    public final void startStage(int n) {
        if (n > LAST_STAGE) {
            showStory(2);
            return;
        }
        clearCaches();
        screen = SCREEN_BATTLE;
        titleMode = 0;
        stageIndex = n;
        robots = new Robot[0];
        units = new Unit[0];
        projectiles = new BulletType[0];
        stageState = 0;
        bannerTime = 0;
        winDelay = 0;
        bossIndex = 0;
        bossHowling = false;
        tutorialStep = 0;
        tutorialStepsDone = 0;
        isTutorialDone = false;
        messageText = null;
        arrowTime = 0;
        lotteryTries = 0;
        shakeTime = 0;
        cooldown = 0;
        shaking = false;
        timeStopped = 0;
        startDelay = 0;
        gameRunning = false;
        // Every overlay is closed so nothing from the previous stage pauses the new one.
        sysMenu = itemMenu = dialogKind = -1;
        helpBox = null;
        resultTimer = 0;
        // Stage 0 starts with 300 carrots and stage n with stageCarrots[n-1]. Any lottery bonus is
        // added once, capped at 9999, and then cleared.
        carrots = Math.min(9999, (n == 0 ? 300 : StageScreen.stageCarrots[n - 1]) + bonusCarrots);
        bonusCarrots = 0;
        banner = new Sprite(new String[] { "/ready.png" }, "/ready.crd");
        stage = new StageScreen(n);
        cursor = new PlacementCursor();
        // Cursor input stays locked until beginChoice or beginPlay releases it. In the tutorial,
        // beginPlay does not release it.
        PlacementCursor.inputLocked = true;
        // The menu tune is restarted only when it is not already the current tune.
        if (musicOn > 0 && currentTune != 1) {
            bossMusic.stop();
            bgMusic.play();
            currentTune = 1;
        }
        // 新出现的兔子先看卡片
        int count = 0;
        int[] kinds = new int[8];
        // From stage 2 on, this collects kinds whose tier is above the tier two stages back but
        // which are unlocked now, meaning they are new at this stage. For example, for n = 3 it
        // takes tiers above stageTiers[0] up to stageTiers[1].
        for (int k = 0; k < 8 && n > 1; k++) {
            if (Unit.tiers[k] > StageScreen.stageTiers[n - 2] && unlocked(k)) {
                kinds[count++] = k;
            }
        }
        cardQueue = new int[count];
        System.arraycopy(kinds, 0, cardQueue, 0, count);
        if (n == 0) {
            // 教学关：不预览机器人，格子里已放好兔子，直接开始
            robots = new Robot[0];
            StageScreen.slotItems = new byte[] { 0, 2, 6, -1 };
            StageScreen.prepareSlots();
            beginPlay();
        } else {
            // The preview lasts 40 frames with the camera at its leftmost offset. Stage 0 never
            // enters it, which paintBattle relies on when it reads stageNames[stageIndex - 1].
            gameState2 = 11;
            cutscene = true;
            previewTimer = 40;
            Camera.offsetX = minOffsetX;
        }
    }

    // 预览结束：去掉展示用的机器人，选兔子
    private void beginChoice() {
        // The robots shown during the preview are dropped here.
        Camera.offsetX = 0;
        robots = new Robot[0];
        cutscene = false;
        // Cards are shown one at a time. Because gameState2 is still 11, closing a card comes back
        // here and pops the next one; when the queue is empty, rabbit choice begins.
        if (cardQueue.length > 0) {
            int kind = cardQueue[0];
            int[] rest = new int[cardQueue.length - 1];
            System.arraycopy(cardQueue, 1, rest, 0, rest.length);
            cardQueue = rest;
            openCard(kind);
            return;
        }
        int open = 0;
        for (int k = 0; k < 8; k++) {
            if (unlocked(k)) {
                open++;
            }
        }
        // At most four rabbits are picked, but never more than are unlocked. For example, 6
        // unlocked gives 4 and 3 unlocked gives 3.
        rabbitsToPick = Math.min(4, open);
        gameState2 = 13;
        cursor.setMode(2);
        releaseKey();
        doneKeyImage = CommonUtil.loadImageCached("/ui/done_2.png");
        doneHintImage = null;
        setMessage(new StringBuffer("还需选择").append(rabbitsToPick).append("只").toString(), 85, -1);
    }

    private void beginPlay() {
        messageText = null;
        cursor.setMode(0);
        gameState2 = 1;
        gameRunning = true;
        if (stageIndex > 0) {
            releaseKey();
        }
        // A start delay that is already set is kept. Ten frames after this, tickBattle moves
        // gameState from 0 to 2.
        if (startDelay == 0) {
            startDelay = 10;
        }
    }

    private void openCard(int kind) {
        // The current screen is remembered so that closing the card returns to it.
        cardReturn = screen;
        screen = SCREEN_CARD;
        cardTurned = false;
        card = new BattleStage(kind);
    }

    private void tickCard(int key) {
        if (key == 5 || key == 53 || key == 6) {
            // For cards in stage 3 to 5, the first confirm turns to the second page and a later
            // confirm closes the card. Cards in other stages close on the first confirm.
            if (!cardTurned && (card.stage == 3 || card.stage == 4 || card.stage == 5)) {
                card.reset();
                cardTurned = true;
            } else {
                screen = cardReturn;
                card = null;
                // When the card was opened from the preview chain, beginChoice continues with the
                // next card or with rabbit choice.
                if (gameState2 == 11) {
                    beginChoice();
                }
                return;
            }
        }
        card.update();
    }

    // ================================================================= 战斗

    private void tickBattle(int key) {
        // While the result overlay is up, it takes all input and the battle is frozen.
        if (resultTimer > 0) {
            tickResult(key);
            return;
        }
        if (gameState2 == 11) {
            // The preview ends after its 40 frames or at once on a confirm key.
            if (--previewTimer <= 0 || key == 5 || key == 53) {
                beginChoice();
            }
            return;
        }
        if (gameState2 == 13) {
            tickChoice(key);
            return;
        }
        if (key != 0) {
            battleKey(key);
        }
        // battleKey can switch to a card or the title, and while any overlay is open the field is
        // frozen. Keys are still handled, so a menu can be closed while paused.
        if (screen != SCREEN_BATTLE || paused()) {
            return;
        }
        if (gameState == 0 && startDelay > 0 && --startDelay == 0) {
            gameState = 2;
        }
        stage.update();
        cursor.update();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].update();
                // A finished unit is released and its slot nulled, and the other units keep their
                // indices.
                if (units[i].finished) {
                    units[i].release();
                    units[i] = null;
                }
            }
        }
        boolean robotsLeft = false;
        boolean bossAlive = false;
        for (int i = 0; i < robots.length; i++) {
            if (robots[i] != null) {
                robots[i].update();
                if (robots[i].dead) {
                    robots[i].release();
                    robots[i] = null;
                } else if (robots[i].state > -5) {
                    robotsLeft = true;
                    bossAlive |= robots[i].multiLaneRobot;
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null) {
                projectiles[i].update();
                if (projectiles[i].finished) {
                    projectiles[i] = null;
                }
            }
        }
        // 机器人打过之后再数活着的兔子
        towerCount = 0;
        for (int i = 0; i < units.length; i++) {
            // The count is taken after robots have acted, so rabbits lost this frame are not
            // included.
            if (units[i] != null && units[i].phase > -5) {
                towerCount++;
            }
        }
        if (shaking) {
            updateShake();
        }
        cutscene = bossHowling;
        // 教学：消息被清掉（兔子放好了）这一步就完成
        if (tutorialStep > 0 && messageText == null) {
            tutorialStep = 0;
            tutorialStepsDone++;
        }
        // Time is stopped whenever a tutorial step is waiting.
        timeStopped = tutorialStep > 0 ? 1 : 0;
        // 这一步要的兔子已先放过：时间停着，它的格子照样充能
        int step = tutorialStep - 1;
        // The slot for the awaited step is tutorialStep - 1; for example, step 2 charges slot 1.
        // The slot charges one point per frame up to that kind's delay, even while time is
        // stopped.
        if (step >= 0 && step < 4 && gameState == 2 && StageScreen.slotItems[step] != -1
                && StageScreen.slotProgress[step] < Unit.delays[StageScreen.slotItems[step]]) {
            StageScreen.slotProgress[step]++;
        }
        // 巨人关：事件放完后从第一次“登场”事件重放，直到巨人倒下
        if (StageScreen.replayTick != -1 && stage.waveIndex >= stage.waveCount && bossAlive
                && StageScreen.tickCount > StageScreen.waveTimings[stage.waveCount - 1] + 100) {
            // For example, if the last wave is timed at 900, the events replay from replayTick
            // once tickCount passes 1000, for as long as a robot marked multiLaneRobot is alive.
            StageScreen.tickCount = StageScreen.replayTick;
            stage.waveIndex = (byte) StageScreen.replayWave;
        }
        // 胜负
        if (stageState == 4) {
            endStage(false);
        } else if (winDelay > 0) {
            if (--winDelay == 0) {
                endStage(true);
            }
        } else if (stageIndex != 7 && stageIndex != LAST_STAGE && stage.waveIndex >= stage.waveCount && !robotsLeft) {
            endStage(true);
        }
    }

    private boolean paused() {
        // Any open overlay, or a message waiting for confirmation (gameState2 25), freezes the
        // battle.
        return sysMenu >= 0 || itemMenu >= 0 || dialogKind >= 0 || helpBox != null || gameState2 == 25;
    }

    private void tickChoice(int key) {
        blinkCounter++;
        if (key == 5 || key == 53) {
            // The cursor's menu index is taken as the rabbit kind, and locked kinds cannot be
            // toggled.
            if (unlocked(cursor.menuIndex)) {
                StageScreen.toggleSlot(cursor.menuIndex);
            }
        } else if (key == 6) {
            // The left soft key starts play only once the required number of rabbits is selected;
            // otherwise it does nothing.
            if (StageScreen.selectedCount >= rabbitsToPick) {
                StageScreen.prepareSlots();
                beginPlay();
            }
        } else if (key != 0) {
            cursor.onKey(key);
        }
        cursor.update();
    }

    private void battleKey(int key) {
        // The order of checks is the input priority: dialog, help, system menu, item menu, waiting
        // message, sacrifice mode, and last the placement cursor.
        if (dialogKind >= 0) {
            if (key == 5 || key == 53 || key == 6) {
                int kind = dialogKind;
                dialogKind = -1;
                if (kind == 2) {
                    cursor.sacrificeTarget();
                } else {
                    cursor.replaceTarget();
                }
            } else if (key == 7) {
                dialogKind = -1;
                // Cancelling sets the panel mode back to 5 in sacrifice mode and to 2 otherwise.
                StageScreen.panelMode = (byte) (cursor.mode == 3 ? 5 : 2);
            }
            return;
        }
        if (helpBox != null) {
            // Right or down turns to the next page, left or up to the previous one, and confirm or
            // the right soft key closes the help.
            if (key == 4 || key == 54 || key == 2 || key == 56) {
                helpBox.nextPage();
            } else if (key == 3 || key == 52 || key == 1 || key == 50) {
                helpBox.prevPage();
            } else if (key == 5 || key == 53 || key == 7) {
                helpBox = null;
            }
            return;
        }
        if (sysMenu >= 0) {
            sysMenuKey(key);
            return;
        }
        if (itemMenu >= 0) {
            itemMenuKey(key);
            return;
        }
        if (gameState2 == 25) {
            if (key == 5 || key == 53) {
                messageText = null;
                gameState2 = 1;
            }
            return;
        }
        if (cursor.mode == 3 && key == 7) {
            cursor.setMode(0);
            gameState2 = 1;
            messageText = null;
            StageScreen.panelMode = 0;
            return;
        }
        // The soft keys open menus only when the cursor is idle with nothing selected and input
        // unlocked. Otherwise they go to the cursor like any other key.
        if (cursor.mode == 0 && cursor.selectedType == -1 && !PlacementCursor.inputLocked) {
            if (key == 7) {
                sysMenu = 0;
                return;
            }
            if (key == 6) {
                cursor.mode = 1;
                StageScreen.panelMode = 1;
                return;
            }
        }
        cursor.onKey(key);
    }

    public static final String[] SYS_MENU = { "继续游戏", "游戏帮助", "音乐", "返回标题" };

    private void sysMenuKey(int key) {
        switch (key) {
            case 1:
            case 50:
                // Moving up wraps around; for example, with 4 entries, up from 0 goes to 3.
                sysMenu = (sysMenu + SYS_MENU.length - 1) % SYS_MENU.length;
                break;
            case 2:
            case 56:
                sysMenu = (sysMenu + 1) % SYS_MENU.length;
                break;
            case 7:
                sysMenu = -1;
                break;
            case 5:
            case 53:
            case 6:
                switch (sysMenu) {
                    case 0:
                        sysMenu = -1;
                        break;
                    case 1:
                        sysMenu = -1;
                        helpBox = new PagedTextBox(20, 50, 200, 200);
                        helpBox.textColor = 0xffffff;
                        helpBox.setText(HELP);
                        break;
                    case 2:
                        // When music is turned back on, the tune that was current resumes: the
                        // boss tune for 3, otherwise the menu tune.
                        musicOn = musicOn > 0 ? 0 : 1;
                        if (musicOn == 0) {
                            bgMusic.stop();
                            bossMusic.stop();
                        } else if (currentTune == 3) {
                            bossMusic.play();
                        } else {
                            bgMusic.play();
                        }
                        break;
                    case 3:
                        sysMenu = -1;
                        // gameRunning is cleared before going to the title, which keeps titleMode
                        // 0 so the title offers to continue this stage.
                        gameRunning = false;
                        showTitle();
                        break;
                }
                break;
        }
    }

    public static void openMenu(int gridX, int gridY, boolean isEmpty, int unitIndex) {
        GameCanvas c = instance;
        // The menu opens on the sacrifice entry. A spot with a rabbit (isEmpty false) adds a
        // second rabbit-info entry.
        c.itemMenu = 0;
        c.itemUnit = isEmpty ? -1 : unitIndex;
        StageScreen.panelMode = 5;
    }

    private void itemMenuKey(int key) {
        // Up and down both step forward, wrapping among the one or two entries.
        int count = itemUnit >= 0 ? 2 : 1;
        switch (key) {
            case 1:
            case 50:
            case 2:
            case 56:
                itemMenu = (itemMenu + 1) % count;
                break;
            case 7:
                itemMenu = -1;
                StageScreen.panelMode = 0;
                break;
            case 5:
            case 53:
            case 6:
                int choice = itemMenu;
                itemMenu = -1;
                StageScreen.panelMode = 0;
                if (choice == 1) {
                    // The card returns to battle. Because gameState2 is not 11 there, no rabbit
                    // choice follows.
                    openCard(units[itemUnit].kind);
                } else if (itemCounts[0] > 0) {
                    // Sacrifice mode needs at least one card. It switches the cursor to mode 3 and
                    // leaves a message up until it is cancelled or used.
                    cursor.setMode(3);
                    StageScreen.panelMode = 5;
                    setMessage("选择要牺牲的兔子，右软键取消", 0, -1);
                } else {
                    // Shown for 15 frames.
                    setMessage("没有牺牲卡了", 0, 15);
                }
                break;
        }
    }

    public static void showDialog(String text, int y, int kind) {
        instance.dialogText = text;
        // A dialog kind of 0 or more pauses the battle until battleKey confirms or cancels it.
        instance.dialogKind = kind;
    }

    private void endStage(boolean win) {
        won = win;
        resultTimer = 1;
        gameRunning = false;
        PlacementCursor.inputLocked = true;
        messageText = null;
        earned = 0;
        if (win) {
            stageState = 3;
            // For example, 250 carrots with scorePerCoin 10 on stage 4 earn 25 + 8 = 33 coins. A
            // loss earns nothing.
            earned = carrots / scorePerCoin + stageIndex * 2;
            pay(earned);
        }
    }

    private void tickResult(int key) {
        resultTimer++;
        // Confirm is ignored for the first frames of the result so that a held key cannot skip it;
        // the first accepted frame is the one where resultTimer reaches 10.
        if (resultTimer < 10 || !(key == 5 || key == 53)) {
            return;
        }
        resultTimer = 0;
        if (!won) {
            // A loss restarts the same stage with its starting carrots.
            startStage(stageIndex);
            return;
        }
        // The tutorial and the last stage never lead to a bonus game.
        if (stageIndex == 0 || stageIndex == LAST_STAGE) {
            startStage(stageIndex + 1);
            return;
        }
        clearCaches();
        // The stage's table entry picks 1 whack, 2 catch or 3 lottery; any other value goes
        // straight to the next stage.
        switch (StageScreen.stageBonusGames[stageIndex - 1]) {
            case 1:
                screen = SCREEN_WHACK;
                whack = new WhackScreen();
                whack.setLevel(StageScreen.stageLevels[stageIndex - 1]);
                break;
            case 2:
                screen = SCREEN_CATCH;
                catcher = new HudPanel();
                break;
            case 3:
                screen = SCREEN_LOTTERY;
                lottery = new LotteryScreen();
                break;
            default:
                startStage(stageIndex + 1);
        }
    }

    // ================================================================= 共用的战斗帮手

    public static int addRobot(Robot robot) {
        // The first empty slot is reused. When there is none, the array grows by 4 and the robot
        // goes in the first new slot. For example, 4 full slots become 8 and the robot gets index
        // 4. The returned index stays valid until the slot is nulled.
        for (int i = 0; i < robots.length; i++) {
            if (robots[i] == null) {
                robots[i] = robot;
                return i;
            }
        }
        robots = CommonUtil.resizeArray(robots, 4);
        robots[robots.length - 4] = robot;
        return robots.length - 4;
    }

    public static void addUnit(Unit unit) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                units[i] = unit;
                return;
            }
        }
        units = CommonUtil.resizeArray(units, 4);
        units[units.length - 4] = unit;
    }

    public static void addProjectile(BulletType bullet) {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] == null) {
                projectiles[i] = bullet;
                return;
            }
        }
        projectiles = CommonUtil.resizeArray(projectiles, 4);
        projectiles[projectiles.length - 4] = bullet;
    }

    // 机器人按行排序（只排绘制顺序，下标不变）
    public static void sortRobots() {
        int[] rows = new int[robots.length];
        for (int i = 0; i < robots.length; i++) {
            // Empty slots get the largest key so they sort to the end.
            rows[i] = robots[i] == null ? Integer.MAX_VALUE : robots[i].row;
        }
        robotOrder = order(rows);
    }

    // 兔子按行排序（只排绘制顺序，下标不变）
    public static void sortUnits() {
        int[] rows = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            rows[i] = units[i] == null ? Integer.MAX_VALUE : units[i].row;
        }
        unitOrder = order(rows);
    }

    /**
     * An insertion sort of indices by key that is stable, so equal keys keep index order. For
     * example, keys {2, 0, 2} give {1, 0, 2}.
     */
    private static int[] order(int[] keys) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < idx.length; i++) {
            int j = i;
            while (j > 0 && keys[idx[j - 1]] > keys[i]) {
                idx[j] = idx[j - 1];
                j--;
            }
            idx[j] = i;
        }
        return idx;
    }

    /**
     * A time of 0 or less keeps the message up until something clears messageText. A positive time
     * counts down in tickMessage.
     */
    public static void setMessage(String text, int y, int time) {
        messageText = text;
        messageY = y;
        messageTime = time;
    }

    private static void tickMessage() {
        // For example, a time of 15 clears the message on the 15th tick.
        if (messageText != null && messageTime > 0 && --messageTime == 0) {
            messageText = null;
        }
        if (arrowTime > 0) {
            arrowTime--;
        }
    }

    // 教学箭头：n帧，mode 0朝上 1朝下 2朝左 3朝右，指着(x, y)
    public static void showArrow(int n, int mode, int x, int y) {
        arrowTime = n;
        arrowMode = mode;
        arrowX = x;
        arrowY = y;
    }

    public static void startShake(int frames) {
        shakeTime = frames;
        shaking = true;
    }

    public static void updateShake() {
        if (shakeTime > 0) {
            shakeTime--;
            // The offset alternates between +3 and -3 every two frames. For example, shakeTime
            // values 4, 3, 2, 1, 0 give +3, -3, -3, +3, +3. Once shakeTime reaches 0, the next
            // call resets it.
            cooldown = (shakeTime & 2) == 0 ? 3 : -3;
        } else {
            cooldown = 0;
            shaking = false;
        }
    }

    // 再压暗一层画面
    public static void drawNightBackground(Graphics g) {
        if (shade == null) {
            shade = new int[screenWidth2 * 16];
            for (int i = 0; i < shade.length; i++) {
                // ARGB black with alpha 0x40, about a quarter opaque. drawRGB is called with alpha
                // processing on, so each call darkens what is already drawn.
                shade[i] = 0x40000000;
            }
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
        for (int y = 0; y < screenHeight; y += 16) {
            g.drawRGB(shade, 0, screenWidth2, 0, y, screenWidth2, 16, true);
        }
    }

    // ================================================================= 绘制

    protected final synchronized void paint(Graphics g) {
        // The whole screen is cleared to black before each frame.
        g.setClip(0, 0, screenWidth2, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        switch (screen) {
            case SCREEN_TITLE:
            case SCREEN_STORY:
            case SCREEN_ENDING:
                story.paint(g);
                break;
            case SCREEN_BATTLE:
                paintBattle(g);
                break;
            case SCREEN_CARD:
                // A card opened from battle is drawn over the frozen battle.
                if (cardReturn == SCREEN_BATTLE) {
                    paintBattle(g);
                }
                card.render(g);
                break;
            case SCREEN_WHACK:
                whack.paint(g);
                break;
            case SCREEN_CATCH:
                catcher.paint(g);
                break;
            case SCREEN_LOTTERY:
                lottery.paint(g);
                break;
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
        paintMessage(g);
        if (XMIDlet.debug && errorMessage != null) {
            g.setColor(0xff0000);
            g.drawString(errorMessage, 0, 0, 0);
        }
    }

    private void paintBattle(Graphics g) {
        stage.drawBackground(g);
        g.setClip(0, 0, screenWidth2, screenHeight);
        stage.drawCarrots(g);
        g.setColor(0x203020);
        g.fillRect(73, 301, 100, 19);
        sortRobots();
        sortUnits();
        // 兔子和机器人按行交错画，下面的行盖住上面的行
        int u = 0;
        int r = 0;
        // Both index lists are sorted by row with empty slots last, so this merges them in row
        // order. On equal rows the rabbit is drawn first. When both current slots are empty, the
        // else branch steps past them together.
        while (u < unitOrder.length || r < robotOrder.length) {
            Unit unit = u < unitOrder.length ? units[unitOrder[u]] : null;
            Robot robot = r < robotOrder.length ? robots[robotOrder[r]] : null;
            if (unit != null && (robot == null || unit.row <= robot.row)) {
                unit.render(g);
                u++;
            } else if (robot != null) {
                robot.paint(g);
                r++;
            } else {
                u++;
                r++;
            }
            g.setClip(0, 0, screenWidth2, screenHeight);
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null) {
                projectiles[i].paint(g);
            }
        }
        stage.drawMovingCarrots(g);
        stage.drawTanSprites(g);
        g.setClip(0, 0, screenWidth2, screenHeight);
        // The cursor is normally drawn under the HUD. In slot-choosing mode (cursor mode 1) it is
        // drawn after the HUD instead.
        if (gameState2 != 13 && cursor.mode != 1) {
            cursor.paint(g);
            cursor.paintPreview(g);
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
        stage.drawHud(g);
        stage.drawMinimapCarrots(g);
        stage.drawPointer(g);
        if (gameState2 == 13) {
            paintChoice(g);
        } else if (cursor.mode == 1) {
            // 选格子时光标画在顶栏上面
            cursor.paint(g);
        }
        if (bannerTime > 0 && banner != null) {
            banner.draw(g, screenWidth2 >> 1, screenHeight >> 1);
            banner.advance();
            // When the banner ends, stageState goes back to 0 unless the stage is already won (3)
            // or lost (4).
            if (--bannerTime == 0 && stageState < 3) {
                stageState = 0;
            }
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
        // The length check guards bossIndex, because robot slots can change between frames.
        if (bossHowling && robots.length > bossIndex && robots[bossIndex] != null) {
            robots[bossIndex].drawHowl(g);
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
        if (arrowTime > 0) {
            paintArrow(g);
        }
        if (gameState2 == 11) {
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString(new StringBuffer("第").append(stageIndex).append("关 ").append(StageScreen.stageNames[stageIndex - 1]).toString(),
                    screenWidth2 >> 1, 100, Graphics.TOP | Graphics.HCENTER);
        }
        if (sysMenu >= 0) {
            String[] lines = new String[SYS_MENU.length];
            for (int i = 0; i < lines.length; i++) {
                // Entry 2 shows the current music state instead of the plain menu text.
                lines[i] = i == 2 ? (musicOn > 0 ? "音乐：开" : "音乐：关") : SYS_MENU[i];
            }
            paintMenu(g, lines, sysMenu);
        }
        if (itemMenu >= 0) {
            String[] lines = new String[itemUnit >= 0 ? 2 : 1];
            lines[0] = new StringBuffer("牺牲卡 ×").append(itemCounts[0]).toString();
            if (itemUnit >= 0) {
                lines[1] = "兔子资料";
            }
            paintMenu(g, lines, itemMenu);
        }
        if (helpBox != null) {
            g.setColor(0x204020);
            g.fillRect(20, 50, 200, 200);
            helpBox.drawPage(g);
            g.setClip(0, 0, screenWidth2, screenHeight);
        }
        if (dialogKind >= 0) {
            // A selected index of -1 means no line is highlighted.
            paintMenu(g, new String[] { dialogText, "5键确定  右软键取消" }, -1);
        }
        if (resultTimer > 0) {
            paintResult(g);
        }
    }

    private void paintChoice(Graphics g) {
        g.setColor(0xf8e8c8);
        g.fillRect(40, 56, 160, 90);
        for (int k = 0; k < 8; k++) {
            // The kinds sit in a grid of 4 per row and 2 rows; for example, k = 5 is drawn at x
            // 86, y 105.
            int x = 48 + (k % 4) * 38;
            int y = k < 4 ? 64 : 105;
            g.drawImage(CommonUtil.loadImageCached(new StringBuffer("/ui/rh").append(k).append(".png").toString()), x, y, 0);
            if (!unlocked(k)) {
                g.drawImage(CommonUtil.loadImageCached("/showdow.png"), x, y, 0);
            } else if (StageScreen.isSelected(k)) {
                g.setColor(0x00c000);
                g.drawRect(x + 1, y + 1, 29, 29);
            }
        }
        cursor.paint(g);
        g.setClip(0, 0, screenWidth2, screenHeight);
        g.drawImage(doneKeyImage, 13, screenHeight - 25, 0);
        // The hint shows while bit 4 of the counter is clear, so it is on for 4 frames and off for
        // 4.
        if (doneHintImage != null && (blinkCounter & 4) == 0) {
            g.drawImage(doneHintImage, (screenWidth2 - doneHintImage.getWidth()) >> 1, 150, 0);
        }
    }

    private void paintMenu(Graphics g, String[] lines, int selected) {
        // Each line takes the font height plus 4, with 8 px of padding. For example, a 12 px font
        // and 3 lines give a 56 px box, centred vertically.
        int h = lines.length * (font.getHeight() + 4) + 8;
        int y = (screenHeight - h) >> 1;
        g.setColor(0x402010);
        g.fillRect(30, y, 180, h);
        g.setColor(0xf0d080);
        g.drawRect(30, y, 179, h - 1);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(lines[i], screenWidth2 >> 1, y + 6 + i * (font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintResult(Graphics g) {
        String title = won ? "过关！" : "萝卜被抢走了……";
        String line = won ? new StringBuffer("获得金币 ").append(earned).toString() : "按5键再试一次";
        paintMenu(g, new String[] { title, line, won ? "按5键继续" : "" }, -1);
    }

    private void paintArrow(Graphics g) {
        // As arrowTime counts down, bob runs through 0 to 3, changing every two frames, so the
        // arrow nudges toward its target.
        int bob = (arrowTime >> 1) % 4;
        int x = arrowX;
        int y = arrowY;
        g.setColor(0xff2020);
        switch (arrowMode) {
            case 0:
                y += bob;
                g.fillTriangle(x, y, x - 6, y + 10, x + 6, y + 10);
                break;
            case 1:
                y -= bob;
                g.fillTriangle(x, y, x - 6, y - 10, x + 6, y - 10);
                break;
            case 2:
                x += bob;
                g.fillTriangle(x, y, x + 10, y - 6, x + 10, y + 6);
                break;
            default:
                x -= bob;
                g.fillTriangle(x, y, x - 10, y - 6, x - 10, y + 6);
        }
    }

    private void paintMessage(Graphics g) {
        if (messageText == null) {
            return;
        }
        // Text is wrapped to the screen width minus 20 so it fits inside the box with a 10 px
        // margin on each side.
        String[] lines = CommonUtil.wrapText(messageText, screenWidth2 - 20, font);
        int lh = font.getHeight();
        g.setColor(0x302010);
        g.fillRect(5, messageY, screenWidth2 - 10, lines.length * lh + 6);
        g.setColor(0xffffff);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, messageY + 3 + i * lh, 0);
        }
    }
}
