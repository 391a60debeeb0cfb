/*
 * Sets up and runs one stage. loadStages parses the stage table into parallel static arrays, and
 * the constructor combines the selected stage's row with its map and event files to place robots,
 * carrot rows and HUD images. Each frame, update charges the item slots, animates carrots and the
 * bunnies they release, fires wave events on their exact tick and advances the progress pointer.
 * The draw methods paint the background, night overlay, carrots, HUD and minimap from that same
 * state. Most of the state is static, so building a new StageScreen resets it, and other classes
 * read and change it between frames.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
    // 萝卜触发间隔（帧）
    public static int spawnInterval = 300;

    /**
     * Per-stage columns filled by loadStages. Entry k describes level k+1, because level 0 uses
     * built-in defaults everywhere these arrays are read.
     */
    public static byte[] stageTiers;
    /**
     * Mode 2 makes the constructor load the night image and makes drawBackground cover the whole
     * screen with it.
     */
    public static byte[] stageModes;  // 2=夜晚
    public static byte[] stageBonusGames,stageLevels;
    public static int[] stageCarrots;
    /**
     * Comma-separated row numbers, one per carrot row. The constructor also takes robot rows from
     * this list, by position.
     */
    public static String[] stageRows;  // 萝卜所在行
    /**
     * Comma-separated robot kind indexes, paired by position with the entries of stageRows.
     */
    public static String[] stageRobotKinds;  // 机器人种类
    /**
     * Filled from field 8 of each record. Only the exact text 0 gives false.
     */
    public static boolean[] stageNight;  // 是否夜晚关卡
    public static String[] stageNames;


    /**
     * Splits the stage resource on | and reads it as records of ten fields, skipping the first
     * field of each; record k fills entry k of every table. For example, 30 fields give three
     * stages. This must run before a StageScreen is built for any level above 0, because the
     * constructor indexes these arrays with level - 1.
     */
    public static void loadStages() {
        String[] levelData = CommonUtil.splitString(CommonUtil.readResourceString("/stages.das"), "|");
        int stageCount = levelData.length / 10;
        StageScreen.stageTiers = new byte[stageCount];
        StageScreen.stageModes = new byte[stageCount];
        StageScreen.stageBonusGames = new byte[stageCount];
        StageScreen.stageLevels = new byte[stageCount];
        StageScreen.stageCarrots = new int[stageCount];
        StageScreen.stageRows = new String[stageCount];
        StageScreen.stageRobotKinds = new String[stageCount];
        StageScreen.stageNight = new boolean[stageCount];
        StageScreen.stageNames = new String[stageCount];
        int stageIndex = 0;
        for (int i = 0; i < levelData.length; i += 10, stageIndex++) {
            StageScreen.stageTiers[stageIndex] = Byte.parseByte(levelData[i + 1]);
            StageScreen.stageModes[stageIndex] = Byte.parseByte(levelData[i + 2]);
            StageScreen.stageBonusGames[stageIndex] = Byte.parseByte(levelData[i + 3]);
            StageScreen.stageLevels[stageIndex] = Byte.parseByte(levelData[i + 4]);
            StageScreen.stageCarrots[stageIndex] = Integer.parseInt(levelData[i + 5]);
            StageScreen.stageRows[stageIndex] = levelData[i + 6];
            StageScreen.stageRobotKinds[stageIndex] = levelData[i + 7];
            if (levelData[i + 8].equals("0")) {
                StageScreen.stageNight[stageIndex] = false;
            } else {
                StageScreen.stageNight[stageIndex] = true;
            }
            StageScreen.stageNames[stageIndex] = levelData[i + 9];
        }
    }

    /**
     * Camera that loads and paints the stage's tile map. Its tile ids are also sampled to build
     * mapGrid.
     */
    public Camera tileMap;

    /**
     * Gameplay grid indexed [row][col], one byte per 48-pixel cell, taken from every third tile id
     * in each direction.
     */
    public static byte[][] mapGrid;

    // 背景地图滚动偏移
    public static int mapOffsetX = 0;

    // 背景图片
    public Image bgImage;// 底部框框
    public Image frameTopLeft, frameTopRight, frameBottomLeft,
            frameBottomMid, frameBottomRight;
    /**
     * Nine item icons, indexed by the item id stored in slotItems.
     */
    public Image[] slotIcons;
    public Image costNumImage;
    public Image keyNumImage;
    public Image pointerImage; // 进度条的动画
    public Image okButton, okButtonPressed;
    public Image backButton;
    public Image toolButton, toolButtonPressed, sysButton, cancelButton,
            cancelButtonPressed;
    public Image barBackground, shadowImage;

    // --- [ 实体精灵 ] ---
    public Sprite[] tanSprites;
    /**
     * Parallel to tanSprites. An entry that is true is advanced and drawn until its sprite runs
     * out of repeats.
     */
    public static boolean[] tanActive;
    /**
     * Level this screen was built for. Level 0 is the default stage and has no table row.
     */
    public int stageIndex;

    /**
     * One carrot sprite per entry of the stage row list. carrotState, carrotX, carrotRow and
     * bunnySprites use the same index.
     */
    public static Sprite[] carrotSprites;
    public Sprite[] bunnySprites;
    /**
     * Horizontal distance a released bunny has run from its start. It grows by 10 each frame while
     * the bunny runs.
     */
    public int[] carrotX; // 兔子X坐标
    // 兔子状态：0=默认，1=等待奔跑，2=不可见（隐藏），3=移动中
    public static byte[] carrotState;
    /**
     * Grid row of each carrot. Screen y is row * 48 plus a fixed base, so row 2 is drawn at 115 +
     * 96.
     */
    public static byte[] carrotRow;// 兔子横行Y

    // 夜晚开启开关
    public static boolean nightMode = true;
    public Image nightImage;

    // 已选道具数量
    public static int selectedCount = 0;
    // 萝卜行列表的首尾值
    public static byte lastRow;
    /**
     * Taken from the first entry of the row list, while lastRow comes from the last entry, in list
     * order rather than by size.
     */
    public static byte firstRow;

    /**
     * Loaded when the object is created, before the constructor body runs. It is drawn under
     * running bunnies.
     */
    public Image carrotShadow = CommonUtil.loadImageCached("/shadow.png");

    // boss stages: tick and wave index of the first boss entry, where the waves start again (-1: none yet)
    public static int replayTick, replayWave;

    /**
     * While true, update stops advancing the progress pointer. The constructor clears it.
     */
    public static boolean paused = false;// 暂停的画

    /**
     * WaveEvent objects in file order. triggerWave searches them by their index.
     */
    public Vector stageEvents;// 关卡事件
    /**
     * Tick at which each wave fires, in the same order as the event records.
     */
    public static int[] waveTimings;// 每波发生事件的帧
    public byte waveCount;// 总波数
    public byte waveIndex = 0;// 当前波数
    /**
     * Pointer position, normally 0 to 100. drawPointer moves the pointer left by this many pixels.
     */
    public static int progress = 0;// 开始进度
    /**
     * Number of event records whose type is 1 to 4. It is the divisor of the progress cap.
     */
    public int progressTotal = 0;// 总进度
    /**
     * update caps progress at spawnedWaves * 100 / progressTotal. For example, 2 of 8 counted
     * waves let progress reach 25.
     */
    public static int spawnedWaves = 0;
    // 当前帧数
    public static int tickCount;
    /**
     * Set when the current wave's tick is reached and cleared as soon as triggerWave has run.
     */
    public boolean waveTriggered = false;

    // --- [ UI 模块 ] ---
    public static int[] slotProgress = new int[4]; // 格子充能进度
    /**
     * -1 marks an empty slot. The four entries are indexed like slotProgress and slotCosts.
     */
    public static byte[] slotItems = { -1, -1, -1, -1 };// 格子中的道具 ID
    public static int[] slotCosts = new int[4]; // 格子的消耗

    /**
     * Both this flag and pendingDrop are cleared by prepareSlots.
     */
    public static boolean pendingSwap;
    public static boolean pendingDrop;
    /**
     * Selects which pair of bottom buttons drawActionButtons shows, 0 to 7. The constructor sets 3
     * for level 0 and 0 otherwise.
     */
    public static byte panelMode = 0; // 底部按钮显示模式

    /**
     * The three bar offsets start off screen, and drawHud slides them to 0 step by step.
     */
    public int topBarOffset = -61; // 顶部栏Y
    public int bottomBarOffset = 50; // 底部栏Y
    public int sideBarOffset = -93; // 侧边栏X

    /**
     * Parallel lists of occupied grid cells, where -1 in both marks a free entry. occupyCell grows
     * them by 20 when free entries run low.
     */
    public static int[] occupiedCols = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };// 列
    public static int[] occupiedRows = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };// 行
    public static int occupiedCount = 0;

    public static Image carrotIcon;

    // --- [ 食物数值 ] ---
    public static Sprite floatSprite;
    /**
     * All floating scores share this x. Each one has its own y, value, age and active flag in the
     * five-entry arrays.
     */
    public static int floatX;
    public static int[] floatY;
    public static int[] floatValue;
    public static boolean[] floatActive;
    public static int[] floatAge;

    // ⚡ 特效对象池
    public Sprite effectSprite;// 食物生成
    /**
     * Position of the harvest effect in map coordinates. drawEffect adds the camera offset.
     */
    public int effectX, effectY;
    public boolean effectActive = false;

    /**
     * Builds the screen for selectedLevel, where 0 is the default stage with no table row. It
     * loads images, the tile map and its grid, places robots and carrot rows, reads the stage's
     * event file, and resets slots, progress, HUD offsets and the floating score and effect pools.
     * For levels above 0, loadStages must have run first.
     */
    public StageScreen(int selectedLevel) {
        // No boss replay point has been recorded yet for this stage.
        replayTick = -1;
        replayWave = -1;
        tickCount = 0;
        paused = false;

        // 判断是否夜晚
        if (selectedLevel == 0) {
            // Level 0 has no table row, so it is never night.
            nightMode = false;
        } else {
            // Table entries are one behind level numbers.
            nightMode = stageNight[selectedLevel - 1];
        }

        // 设置目前关卡
        this.stageIndex = selectedLevel;

        // A failing image load ends this block early and skips the loads after it. The error is
        // only printed and stored when debug is on.
        try {
            // 坦克精灵
            tanSprites = new Sprite[4];
            tanActive = new boolean[4];
            // Four tan sprites, one per row slot in drawTanSprites, each set to play 4 times.
            for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                tanSprites[i] = new Sprite(new String[] { "/tan.png" },
                        "/tan.crd");
                tanSprites[i].setActionWithRepeats(0, 2, 4);
                tanActive[i] = false;

            }

            // Levels 8 and up use the second background, which drawBackground also places
            // differently.
            if (selectedLevel < 8) {
                this.bgImage = CommonUtil.loadImageCached("/bg.png");
            } else {
                this.bgImage = CommonUtil.loadImageCached("/bg_2.png");
            }

            this.frameTopLeft = Image.createImage("/ui/ul.png");
            this.frameTopRight = Image.createImage("/ui/ur.png");
            this.frameBottomLeft = Image.createImage("/ui/dl.png");
            this.frameBottomMid = Image.createImage("/ui/dm.png");
            this.frameBottomRight = Image.createImage("/ui/dr.png");
            // Icons rh0 to rh8 fill slots 0 to 8 in order.
            this.slotIcons = new Image[9];
            for (byte i = 0; i < 9; i = (byte) (i + 1)) {
                this.slotIcons[i] = Image.createImage(new StringBuffer(
                        "/ui/rh").append(i).append(".png").toString());
            }

            // 加载数字图像
            this.costNumImage = Image.createImage("/ui/costNum.png");

            this.keyNumImage = Image.createImage("/ui/keyNum.png");

            // 进度条
            this.pointerImage = Image.createImage("/ui/pointer.png");

            this.okButton = CommonUtil.loadImageCached("/ui/ok.png");
            this.okButtonPressed = CommonUtil.loadImageCached("/ui/ok_2.png");

            this.backButton = CommonUtil.loadImageCached("/ui/back.png");

            this.cancelButton = CommonUtil.loadImageCached("/ui/cancle.png");
            this.cancelButtonPressed = CommonUtil
                    .loadImageCached("/ui/cancle_2.png");

            this.sysButton = CommonUtil.loadImageCached("/ui/sys.png");

            CommonUtil.loadImageCached("/ui/sys_2.png");

            this.toolButton = CommonUtil.loadImageCached("/ui/tool.png");
            this.toolButtonPressed = CommonUtil.loadImageCached("/ui/tool_2.png");

            this.barBackground = Image.createImage("/ui/bg0.png");
            this.shadowImage = Image.createImage("/showdow.png");

            // 加载夜晚fill
            if (selectedLevel >= 1
                    && (nightMode || stageModes[selectedLevel - 1] == 2)) {
                // The night image serves both drawNightFill (mode 2) and drawNightMasked
                // (nightMode).
                this.nightImage = Image.createImage("/night.png");
            }

        } catch (IOException e) {
            if (XMIDlet.debug) {
                e.printStackTrace();
                GameCanvas.errorMessage = e.getMessage();
            }
        }

        // 地图
        this.tileMap = new Camera(GameCanvas.screenWidth2,
                GameCanvas.screenHeight, true);

        // The camera starts at the map's left edge. The y base of 92 is the same one used for grid
        // row 0 when extra robots are placed.
        Camera.offsetX = 0;
        mapOffsetX = 0;
        Camera.offsetY = 92;
        this.tileMap.load("/res240/m" + selectedLevel + ".map",
                "/res240/images.pak");

        // ------ 获取占用网格 ------
        int rowCount = this.tileMap.tileIdsA[0].length / 3;

        // Rows round up, so a partial last block of tiles still gets a grid row: 10 tile rows give
        // 10 / 3 = 3, plus 1, so 4.
        if (this.tileMap.tileIdsA[0].length % 3 != 0) {
            rowCount++;
        }
        // 列
        int colCount = this.tileMap.tileIdsA.length / 3;
        // Columns round down instead: 31 tile columns give 10 grid columns.
        mapGrid = new byte[rowCount][colCount];

        GameCanvas.mapColumns = colCount;
        // Each grid column is 48 pixels wide. With 10 columns the map is 480 wide and minimapX is
        // 0; with 9 columns it is 432 wide and minimapX is 5.
        GameCanvas.mapWidth = 48 * colCount;
        GameCanvas.minOffsetX = GameCanvas.screenWidth2 - GameCanvas.mapWidth;
        GameCanvas.minimapX = (10 - colCount) * 5;

        // 读取地图信息
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                // tileIdsA is indexed [x][y]. Taking the top-left tile of each 3x3 block gives one
                // id per cell.
                mapGrid[row][col] = (byte) this.tileMap.tileIdsA[col * 3][row * 3];
            }
        }
        // ---------- ------------ ------------ ---------------

        // 添加机器人
        String[] rowStrings;// 横行位置
        String[] robotTypes;// 机器人种类
        // Level 0 uses carrot rows 1 and 2 and robot kind 1.
        if (selectedLevel > 0) {
            rowStrings = CommonUtil.splitString(stageRows[selectedLevel - 1], ",");
            robotTypes = CommonUtil.splitString(stageRobotKinds[selectedLevel - 1], ",");
        } else {
            rowStrings = new String[] { "1", "2" };
            robotTypes = new String[] { "1" };
        }
        // Both row bounds are parsed from the list before any branch uses it.
        firstRow = Byte.parseByte(rowStrings[0]);
        lastRow = Byte.parseByte(rowStrings[rowStrings.length - 1]);

        // ---------- -------- --------- ----------
        if (selectedLevel != 7 && selectedLevel != GameCanvas.LAST_STAGE) {
            // Each listed kind gets one robot at the last map column, on the row at the same
            // position in rowStrings. The row list therefore needs at least as many entries as the
            // kind list.
            int robotTypeCount = robotTypes.length;
            for (byte i = 0; i < robotTypeCount; i = (byte) (i + 1)) {
                int robotRow = Integer.parseInt(rowStrings[i]);
                int robotType = Integer.parseInt(robotTypes[i]);
                Robot robot = new Robot(GameCanvas.mapColumns - 1, robotRow,
                        robotType, false);
                // Kind a4 starts on action 9 at frame 3 instead of calling update.
                if (Robot.kinds[robotType].equals("a4")) {
                    robot.walkSprite.setActionSpeed(9, 2);
                    robot.walkSprite.frameIndex = 3;
                } else {
                    robot.update();
                }
                GameCanvas.addRobot(robot);// 摆放机器人
            }
            // Pads the line-up to five robots with extras of the first kind, created with the last
            // argument true, at a random x of 440 to 480 and y (i+1)*48+92. With 2 kinds, that is
            // 3 extras at y 140, 188 and 236.
            int extraRobots = 5 - robotTypeCount;
            int previewKind = Integer.parseInt(robotTypes[0]);
            if (extraRobots > 0) {
                int robotX;
                for (byte i = 0; i < extraRobots; i++) {
                    robotX = CommonUtil.randomInt(440, 480);
                    Robot robot = new Robot(robotX, (i + 1) * 48 + 92,
                            previewKind, true);
                    // In this group, a4 robots get the action change and then update as well.
                    if (Robot.kinds[previewKind].equals("a4")) {
                        robot.walkSprite.setActionSpeed(9, 2);
                        robot.walkSprite.frameIndex = 3;
                    }
                    robot.update();
                    GameCanvas.addRobot(robot);
                }
                // Sorting only happens when extras were added.
                GameCanvas.sortRobots();
            }
            // ---------- ------------ ------------ ---------------
            carrotRow = new byte[rowStrings.length];
            // Carrot rows copy the row list, with each value cast to byte.
            byte i=0;
            while (i < rowStrings.length) {
                int rowValue = Integer.parseInt(rowStrings[i]);
                carrotRow[i] = (byte) rowValue;
                i = (byte) (i + 1);
            }
        } else {
            // Stage 7 and the last stage get a single robot of the first kind on row 3, with no
            // extras.
            carrotRow = new byte[rowStrings.length];
            for(byte i=0;i<rowStrings.length;i++){
                int rowValue = Integer.parseInt(rowStrings[i]);
                carrotRow[i] = (byte) rowValue;
            }
            if (selectedLevel == 7) {
                Robot robot = new Robot(GameCanvas.mapColumns - 1, 3,
                        Integer.parseInt(robotTypes[0]), false);
                robot.update();
                GameCanvas.addRobot(robot);
            } else {
                Robot robot = new Robot(GameCanvas.mapColumns - 1, 3,
                        Integer.parseInt(robotTypes[0]), false);
                robot.update();
                GameCanvas.addRobot(robot);
            }
        }
        // ---------- ------------ ------------ ---------------

        // 加载萝卜精灵
        carrotSprites = new Sprite[rowStrings.length];// 萝卜列数
        // All per-carrot arrays are sized to the row list, and carrotState starts at 0 (idle) for
        // every carrot.
        carrotState = new byte[rowStrings.length];
        carrotX = new int[rowStrings.length];
        this.bunnySprites = new Sprite[rowStrings.length];
        byte i = 0;
        // Each carrot starts on its idle action (2 from level 8 up, otherwise 0), and each bunny
        // on action 0 played once. The level check here reads GameCanvas.stageIndex.
        while (i < carrotSprites.length) {
            carrotSprites[i] = new Sprite(
                    new String[] { "/carrot2.png", "/carrot2_2.png" },
                    "/carrot2.crd");
            if (GameCanvas.stageIndex >= 8) {
                carrotSprites[i].setActionWithRepeats(2, 2, -1);
            } else {
                carrotSprites[i].setActionWithRepeats(0, 2, -1);
            }
            carrotSprites[i].advance();

            this.bunnySprites[i] = new Sprite(new String[] { "/bunm.png" },
                    "/bunm.crd");
            this.bunnySprites[i].setActionWithRepeats(0, 2, 1);
            i = (byte) (i + 1);
        }
        // The carrot icon is loaded separately, so a failure here does not stop the steps below.
        try {
            carrotIcon = Image.createImage("/carrotIcon.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 加载关卡事件
        this.stageEvents = new Vector();
        String[] splitString;
        // Event file for this level, with records of five fields: id, tick, type and two
        // parameters.
        String stageData = CommonUtil
                .readResourceString(("/stage" + selectedLevel + ".das"));
        int dataLength = (splitString = CommonUtil.splitString(stageData,
                "|")).length;
        // One timing slot per five-field record. waveCount and waveIndex restart from this file.
        waveTimings = new int[dataLength / 5];
        this.waveCount = (byte) waveTimings.length;
        this.waveIndex = 0;
        int waveIndex = 0;

        String eventParam1 = null, eventParam2 = null;

        this.progressTotal = 0;
        spawnedWaves = 0;
        // Record k fills waveTimings[k] and becomes the k-th element of stageEvents.
        for (int index = 0; index < dataLength; index += 5) {
            int eventId = Integer.parseInt(splitString[index]);
            waveTimings[waveIndex] = Integer.parseInt(splitString[index + 1]);
            waveIndex++;
            int eventType;
            // Only types 1 to 4 count toward progressTotal.
            if ((eventType = Integer.parseInt(splitString[index + 2])) > 0
                    && eventType < 5) {
                this.progressTotal++;
            }
            eventParam1 = splitString[index + 3];
            eventParam2 = splitString[index + 4];
            // ------------------------------
            WaveEvent waveEvent = new WaveEvent(eventId, eventType, eventParam1, eventParam2);
            this.stageEvents.addElement(waveEvent);
        }

        // The occupied cell list is cleared only when nightMode is on.
        if (nightMode) {
            resetOccupancy();
        }
        // Slot contents, charge and costs start empty for every stage. prepareSlots fills in the
        // costs once items are chosen.
        slotItems = new byte[] { -1, -1, -1, -1 };
        slotProgress = new int[4];
        slotCosts = new int[4];
        selectedCount = 0;
        if (GameCanvas.stageIndex == 0) {
            panelMode = 3;
        } else {
            panelMode = 0;
        }

        progress = 0;
        // gameState starts at 0. update only charges slots and moves carrots in state 2.
        GameCanvas.gameState = 0;
        this.topBarOffset = -61;
        this.bottomBarOffset = 50;
        this.sideBarOffset = -93;
        // The floating score and effect pools are rebuilt so nothing carries over from a previous
        // stage.
        initFloatingScores();
        initEffectSprite();
    }

    /**
     * Sets each slot's cost from Unit.costs for its item and leaves empty slots at cost 0. Item 0
     * starts fully charged, while other items keep their current charge. Also clears the pending
     * swap and drop flags.
     */
    public static void prepareSlots() {
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            // --- [ 初始化游戏变量 ] ---
            if (slotItems[i] == -1) {
                slotCosts[i] = 0;
            } else {
                slotCosts[i] = Unit.costs[slotItems[i]];
                if (slotItems[i] == 0) {
                    slotProgress[i] = Unit.delays[slotItems[i]];// 0号道具直接充满
                }
            }
        }
        pendingSwap = false;
        pendingDrop = false;
    }

    /**
     * Returns true when any of the four slots holds the given item id.
     */
    public static boolean isSelected(int selectedRobot) {
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            if (slotItems[i] == selectedRobot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances one frame, in this order: slot charging, tan sprites, carrots and bunnies, wave
     * triggering, the tick count, the progress pointer, and finally a carrot harvest request every
     * spawnInterval ticks.
     */
    public final void update() {
        int tanCount;
        // --- [ 充能逻辑 ] ---
        if (GameCanvas.gameState == 2) {
            // Charge grows by 1 per frame up to the item's delay, and not while time is stopped. A
            // delay of 200 needs 200 such frames.
            for (int i = 0; i < 4; i++) {
                if (slotItems[i] != -1
                        && slotProgress[i] < Unit.delays[slotItems[i]]
                        && GameCanvas.timeStopped == 0) {
                    slotProgress[i]++;
                }
            }
        }
        // 更新子弹动画
        for (int i = 0; i < 4; i++) {
            // Tan sprites animate in every game state, not only in state 2.
            if (tanActive[i]) {
                tanSprites[i].advance();
                if (tanSprites[i].repeatsLeft == 0) {
                    // 播放次数用完，重置并隐藏
                    tanSprites[i].repeatsLeft = 4;
                    tanActive[i] = false;
                }
            }
        }
        if (GameCanvas.gameState == 2) {// 正式开始游戏时
            // 胡萝卜计时器
            for (int i = 0; i < carrotSprites.length; i++) {

                // Actions 1 and 3 are the harvest actions set by activateCarrot. The check below
                // fires once that animation reaches its frame count.
                if (carrotSprites[i].actionId == 1
                        || carrotSprites[i].actionId == 3) {
                    if (carrotSprites[i].frameIndex == carrotSprites[i].frameCount) {
                        // A carrot in state 0 is harvested: an effect starts at its spot and the
                        // carrot returns to idle. A carrot in state 1 moves to state 3 and
                        // releases its bunny.
                        if (carrotState[i] == 0) {
                            // 播放收获特效
                            startEffect(carrotX[i], carrotRow[i] * 48 + 92);
                            if (GameCanvas.stageIndex >= 8) {
                                carrotSprites[i].setActionWithRepeats(2, 2, -1);
                            } else {
                                carrotSprites[i].setActionWithRepeats(0, 2, -1);
                            }
                        } else if (carrotState[i] == 1) {
                            carrotState[i] = 3;
                        }
                    }
                }
                // Idle and waiting carrots animate. Hidden carrots (state 2) do nothing.
                if (carrotState[i] == 0 || carrotState[i] == 1) {
                    carrotSprites[i].advance();
                } else if (carrotState[i] == 3) {
                    // 奔跑状态 -> 兔子移动
                    if (this.bunnySprites[i].actionId == 0) {
                        if (bunnySprites[i].frameIndex == bunnySprites[i].frameCount - 1) {
                            bunnySprites[i].setActionWithRepeats(1, 2, -1);
                        }
                    } else {
                        carrotX[i] += 10;
                        if (carrotX[i] > GameCanvas.mapWidth) {
                            carrotState[i] = 2;
                        }
                    }
                    // On every frame a running bunny overlaps a live robot (state above -5) on the
                    // same row, that robot takes 25 damage, so damage repeats for as long as they
                    // overlap. The bunny box uses the drawing offsets of drawMovingCarrots without
                    // the camera offset.
                    for (tanCount = 0; tanCount < GameCanvas.robots.length; tanCount++) {
                        if (GameCanvas.robots[tanCount] != null
                                && GameCanvas.robots[tanCount].state > -5
                                && bunnySprites[i].currentPart != null
                                && CommonUtil
                                        .rectsOverlap(
                                                bunnySprites[i].currentPart.bounds.x
                                                        + carrotX[i] + 18,
                                                bunnySprites[i].currentPart.bounds.y
                                                        + 115
                                                        + (carrotRow[i] * 48)
                                                        + GameCanvas.cooldown,
                                                bunnySprites[i].currentPart.bounds.width,
                                                bunnySprites[i].currentPart.bounds.height,
                                                GameCanvas.robots[tanCount].screenX,
                                                GameCanvas.robots[tanCount].screenY,
                                                GameCanvas.robots[tanCount].width,
                                                GameCanvas.robots[tanCount].height)
                                && GameCanvas.robots[tanCount].row == carrotRow[i]) {
                            GameCanvas.robots[tanCount].takeDamage(25, false,
                                    2);
                        }
                    }
                    this.bunnySprites[i].advance();
                }
            }
        }
        // ---------- ------------ ------------ ---------------
        if (this.waveIndex < this.waveCount) {
            if (waveTimings[this.waveIndex] == tickCount) {
                this.waveTriggered = true;
                if (this.waveIndex < this.waveCount) {
                    this.waveIndex++;
                }
            }
            if (this.waveTriggered) {
                triggerWave();
                this.waveTriggered = false;
            }
        }
        // Stopped time freezes the tick count, which delays waves, progress and carrot harvests.
        if (GameCanvas.timeStopped == 0) {
            tickCount++;
        }
        // Every fifth tick, except on stage 7 and the last stage, progress moves one step toward
        // its cap. With 3 of 6 counted waves spawned, it climbs to 50.
        if (stageIndex != 7 && stageIndex != GameCanvas.LAST_STAGE && tickCount % 5 == 0
                && !paused && progress < spawnedWaves * 100 / this.progressTotal) {
            progress++;
        }
        // The check runs after the increment, so the first harvest request comes at tick
        // spawnInterval.
        if (tickCount % spawnInterval == 0) {
            activateCarrot();
        }
    }

    /**
     * Paints the tile map, then the background image twice across the screen, then any night
     * overlay on top.
     */
    public final void drawBackground(Graphics graphics) {
        this.tileMap.paint(graphics);
        // Below level 8 the two copies sit side by side at y -4. From level 8 up, the second copy
        // is drawn through drawRegionRotated with transform 2, and both sit at y -5.
        if (stageIndex < 8) {
            graphics.drawImage(bgImage, Camera.offsetX,
                    -4 + GameCanvas.cooldown, 0);
            graphics.drawImage(bgImage, Camera.offsetX
                    + GameCanvas.screenWidth2, -4 + GameCanvas.cooldown, 0);
        } else {
            graphics.drawImage(bgImage, Camera.offsetX,
                    -5 + GameCanvas.cooldown, 0);
            CommonUtil.drawRegionRotated(graphics, bgImage, 0, 0,
                    bgImage.getWidth(), bgImage.getHeight(), 2,
                    GameCanvas.screenWidth2 + Camera.offsetX,
                    -5 + GameCanvas.cooldown);
        }
        // Mode 2 covers the whole screen with night tiles, while nightMode covers every cell that
        // is not in the occupied list. Level 0 skips the mode lookup because it has no table row.
        if (stageIndex > 0 && stageModes[stageIndex - 1] == 2) {
            drawNightFill(graphics);
        }
        if (nightMode) {
            drawNightMasked(graphics);
        }
    }

    /**
     * Draws idle and waiting carrots at x 18 plus the camera offset and y 115 + row * 48, then
     * draws the harvest effect and the floating scores.
     */
    public final void drawCarrots(Graphics graphics) {
        for (byte i = 0; i < carrotSprites.length; i = (byte) (i + 1)) {
            if (carrotState[i] == 0 || carrotState[i] == 1) {
                carrotSprites[i].draw(graphics, 18 + Camera.offsetX, 115
                        + (carrotRow[i] * 48) + GameCanvas.cooldown);
            }
        }
        drawEffect(graphics);
        drawFloatingScores(graphics);
    }

    /**
     * Draws running bunnies (state 3) with a shadow 12 pixels right of and 13 pixels below the
     * sprite. Each call also advances the effect and the floating scores, as drawCarrots does.
     */
    public final void drawMovingCarrots(Graphics graphics) {
        int shadowX = 30 + Camera.offsetX;
        int shadowY = 128;
        for (byte i = 0; i < carrotSprites.length; i = (byte) (i + 1)) {
            if (carrotState[i] == 3) {
                graphics.drawImage(carrotShadow, shadowX + carrotX[i], shadowY
                        + (carrotRow[i] * 48) + GameCanvas.cooldown, 0);
                this.bunnySprites[i]
                        .draw(graphics, 18 + Camera.offsetX + carrotX[i], 115
                                + (carrotRow[i] * 48) + GameCanvas.cooldown);
            }
        }
        drawEffect(graphics);
        drawFloatingScores(graphics);
    }

    /**
     * Marks each carrot that is not hidden with a 2x2 dot inside a 100x18 clip. x scales map
     * pixels by 10/48, so carrotX 30 lands at (48 * 10) / 48 = 10 pixels in, and each row sits 4
     * pixels lower. The full-screen clip is restored before returning.
     */
    public final void drawMinimapCarrots(Graphics graphics) {
        graphics.setClip(73 + GameCanvas.minimapX,
                301 - GameCanvas.minimapY, 100, 18);
        byte next = 0;
        while (true) {
            byte index = next;
            if (index < carrotSprites.length) {
                if (carrotState[index] != 2) {
                    graphics.setColor(65535);
                    graphics.fillRect(
                            73 + GameCanvas.minimapX
                                    + (((carrotX[index] + 18) * 10) / 48),
                            (303 + (carrotRow[index] * 4))
                                    - GameCanvas.minimapY, 2, 2);
                }
                next = (byte) (index + 1);
            } else {
                graphics.setClip(0, 0, GameCanvas.screenWidth2,
                        GameCanvas.screenHeight);
                return;
            }
        }
    }

    /**
     * Draws the left and right bottom buttons for panelMode, both shifted down by bottomBarOffset
     * while it slides in. Modes 1 and 2 show ok and cancel; 3 and 5 use the pressed tool button;
     * 4, 6 and 7 show both buttons pressed. Any other value draws nothing.
     */
    private void drawActionButtons(Graphics graphics) {
        switch (panelMode) {
            case 0:
                graphics.drawImage(toolButton, 13, GameCanvas.screenHeight - 25
                        + bottomBarOffset, 0);
                graphics.drawImage(sysButton, GameCanvas.screenWidth2 - 58,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                break;
            case 1:
                graphics.drawImage(okButton, 13, GameCanvas.screenHeight - 25
                        + bottomBarOffset, 0);
                graphics.drawImage(cancelButton, GameCanvas.screenWidth2 - 58,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                break;
            case 2:
                graphics.drawImage(okButton, 13, GameCanvas.screenHeight - 25
                        + bottomBarOffset, 0);
                graphics.drawImage(cancelButton, GameCanvas.screenWidth2 - 58,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                break;
            case 3:
                graphics.drawImage(toolButtonPressed, 13,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                graphics.drawImage(sysButton, GameCanvas.screenWidth2 - 58,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                break;
            case 4:
                graphics.drawImage(okButtonPressed, 13,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                graphics.drawImage(cancelButtonPressed,
                        GameCanvas.screenWidth2 - 58, GameCanvas.screenHeight
                                - 25 + bottomBarOffset, 0);
                break;
            case 5:
                graphics.drawImage(toolButtonPressed, 13,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                graphics.drawImage(cancelButtonPressed,
                        GameCanvas.screenWidth2 - 58, GameCanvas.screenHeight
                                - 25 + bottomBarOffset, 0);
                break;
            case 6:
                graphics.drawImage(okButtonPressed, 13,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                graphics.drawImage(cancelButtonPressed,
                        GameCanvas.screenWidth2 - 58, GameCanvas.screenHeight
                                - 25 + bottomBarOffset, 0);
                break;
            case 7:
                graphics.drawImage(okButtonPressed, 13,
                        GameCanvas.screenHeight - 25 + bottomBarOffset, 0);
                graphics.drawImage(cancelButtonPressed,
                        GameCanvas.screenWidth2 - 58, GameCanvas.screenHeight
                                - 25 + bottomBarOffset, 0);
                break;
        }
    }

    /**
     * Active tan sprites are drawn at a fixed x of 215, one per 48-pixel row starting at y 105,
     * with no camera offset.
     */
    public final void drawTanSprites(Graphics graphics) {
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            if (tanActive[i]) {
                tanSprites[i].draw(graphics, 215, (105 + (i * 48)));
            }
        }
    }

    /**
     * x = 166 - progress, so the pointer moves from 166 to 66 as progress goes from 0 to 100.
     */
    public final void drawPointer(Graphics graphics) {
        graphics.drawImage(pointerImage, 166 - progress,
                (291 + this.bottomBarOffset) - GameCanvas.minimapY, 0);
    }

    /**
     * Draws the bottom frame, the item bar with charge shading, the costs, digit labels, coin and
     * carrot counts, and the buttons. It then slides the bars one step toward place: the top bar
     * first, the side bar once the top bar is in, and the bottom bar alongside them.
     */
    public final void drawHud(Graphics g) {
        int hc;
        // --- [ 底部框和道具栏背景 ] ---
        g.drawImage(this.frameBottomLeft, 0, -49 + GameCanvas.screenHeight
                + this.bottomBarOffset, 0);
        g.drawImage(this.frameBottomMid, 73, -49 + GameCanvas.screenHeight
                + this.bottomBarOffset, 0);
        g.drawImage(this.frameBottomRight, -67 + GameCanvas.screenWidth2, -49
                + GameCanvas.screenHeight + this.bottomBarOffset, 0);
        g.drawImage(this.frameTopLeft, 0, 0 + this.topBarOffset, 0);
        g.drawImage(this.barBackground, 93, 6 + this.topBarOffset, 0);
        // The clip keeps the icons inside the item bar area.
        g.setClip(97, 6 + this.topBarOffset, 137, 32);// 道具栏显示道具区域
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            if (slotItems[i] != -1) {
                g.drawImage(this.slotIcons[slotItems[i]], 96 + (i * 35), 6
                        + this.topBarOffset, 0);
            }
        }
        // ---------- ------------ ------------ ---------------
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            if (slotItems[i] != -1) {
                // Slot 3 is shaded from one pixel further left and one pixel wider than slots 0 to
                // 2.
                if (i != 3) {
                    // An item that costs more than the current carrots, or is not yet charged,
                    // gets a full shadow. A second shadow then covers the uncharged top part: with
                    // delay 200 and charge 50, 32 - 50 * 32 / 200 = 24 pixels are shaded.
                    if (GameCanvas.carrots < slotCosts[i]
                            || slotProgress[i] < Unit.delays[slotItems[i]]) {
                        g.setClip(97 + (i * 35), 6 + this.topBarOffset, 32, 32);
                        g.drawImage(this.shadowImage, 97 + (i * 35), 6
                                + this.topBarOffset, 0);
                    }
                    g.setClip(
                            97 + (i * 35),
                            6 + this.topBarOffset,
                            32,
                            32 - ((slotProgress[i] * 32) / Unit.delays[slotItems[i]]));
                    g.drawImage(this.shadowImage, 97 + (i * 35), 6 + this.topBarOffset, 0);
                } else {
                    if (GameCanvas.carrots < slotCosts[i]
                            || slotProgress[i] < Unit.delays[slotItems[i]]) {
                        g.setClip(96 + (i * 35), 6 + this.topBarOffset, 33, 32);
                        g.drawImage(this.shadowImage, 96 + (i * 35), 6
                                + this.topBarOffset, 0);
                    }
                    g.setClip(
                            96 + (i * 35),
                            6 + this.topBarOffset,
                            33,
                            32 - ((slotProgress[i] * 32) / Unit.delays[slotItems[i]]));
                    g.drawImage(this.shadowImage, 96 + (i * 35), 6 + this.topBarOffset, 0);
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
        g.drawImage(this.frameTopRight, 90, 0 + this.topBarOffset, 0);
        int offset = 0;
        // A cost of 0 is not drawn, and costs under 100 are shifted 5 pixels right.
        if (slotCosts[0] != 0) {
            hc = slotCosts[0] < 100 ? 5 : 0;
            CommonUtil.drawImageFont(g, this.costNumImage,
                    String.valueOf(slotCosts[0]), 97 + hc, 47
                            + this.topBarOffset, 10);
        }
        if (slotCosts[1] != 0) {
            hc = slotCosts[1] < 100 ? 5 : 0;
            CommonUtil.drawImageFont(g, this.costNumImage,
                    String.valueOf(slotCosts[1]), 135 + hc, 47
                            + this.topBarOffset, 10);
        }
        if (slotCosts[2] != 0) {
            hc = slotCosts[2] < 100 ? 5 : 0;
            CommonUtil.drawImageFont(g, this.costNumImage,
                    String.valueOf(slotCosts[2]), 170 + hc, 47
                            + this.topBarOffset, 10);
        }
        if (slotCosts[3] != 0) {
            hc = slotCosts[3] < 100 ? 5 : 0;
            CommonUtil.drawImageFont(g, this.costNumImage,
                    String.valueOf(slotCosts[3]), 206 + hc, 47
                            + this.topBarOffset, 10);
        }

        // Each clip shows one 10-pixel cell of keyNumImage. The image is offset so that slots 0 to
        // 3 show the cells at 0, 10, 20 and 30 pixels (97-97, 132-122, 167-147, 201-171).
        g.setClip(97, 30 + this.topBarOffset, 10, 10);
        g.drawImage(this.keyNumImage, 97, 30 + this.topBarOffset, 0);
        g.setClip(132, 30 + this.topBarOffset, 10, 10);
        g.drawImage(this.keyNumImage, 122, 30 + this.topBarOffset, 0);
        g.setClip(167, 30 + this.topBarOffset, 10, 10);
        g.drawImage(this.keyNumImage, 147, 30 + this.topBarOffset,
                0);
        g.setClip(201, 30 + this.topBarOffset, 10, 10);
        g.drawImage(this.keyNumImage, 171, 30 + this.topBarOffset,
                0);
        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
        // The coin and carrot counters move with sideBarOffset as the side panel slides in.
        g.drawImage(GameCanvas.coinImage, 10 + this.sideBarOffset, 20, 0);
        g.drawImage(carrotIcon, 5 + this.sideBarOffset, 40, 0);
        CommonUtil.drawImageFont(g, GameCanvas.digitsImage,
                String.valueOf(GameCanvas.carrots), this.sideBarOffset
                        + 30, 45, 11);
        CommonUtil.drawImageFont(g, GameCanvas.digitsImage,
                String.valueOf(GameCanvas.coinCount), this.sideBarOffset + 30,
                20, 11);

        drawActionButtons(g);

        // The top bar moves 8 pixels per frame from -61 and takes eight frames to reach 0 (-61,
        // -53, ... -5, then 3 clamped to 0).
        if (this.topBarOffset < 0) {// 顶部栏
            this.topBarOffset += 8;
            if (this.topBarOffset > 0) {
                this.topBarOffset = 0;
            }
        } else {
            // The side bar moves 15 pixels per frame from -93. On the frame it reaches 0, it sets
            // startDelay, plays the banner once and sets bannerTime, so this happens one time per
            // stage.
            if (this.sideBarOffset < 0) {// 侧边栏
                this.sideBarOffset += 15;
                if (this.sideBarOffset >= 0) {
                    this.sideBarOffset = 0;
                    GameCanvas.startDelay = 10;
                    GameCanvas.banner.setActionWithRepeats(2, 2, 1);
                    GameCanvas.bannerTime = 30;
                }
            }
        }
        // The bottom bar slides up 8 pixels per frame from 50 and reaches 0 on the seventh frame
        // (50 - 56 clamped to 0).
        if (this.bottomBarOffset > 0) {// 底部栏
            this.bottomBarOffset -= 8;
            if (this.bottomBarOffset < 0) {
                this.bottomBarOffset = 0;
            }
        }
    }

    /**
     * Runs the first event, among the first waveCount, whose index equals the wave just passed
     * (waveIndex - 1). If none matches, nothing runs.
     */
    private void triggerWave() {
        for (byte i = 0; i < this.waveCount; i++) {
            WaveEvent waveEvent = (WaveEvent) this.stageEvents.elementAt(i);
            if (waveEvent.index == this.waveIndex - 1) {
                waveEvent.execute();
                return;
            }
        }
    }

    /**
     * Tiles nightImage over screenWidth2 / 48 columns and screenHeight / 48 + 1 rows, starting at
     * y -4. A 240-pixel width gives 5 columns.
     */
    private void drawNightFill(Graphics graphics) {
        int col = 0;
        int row = 0;
        int colCount = GameCanvas.screenWidth2 / 48;// 地图列
        int rowSpan = (GameCanvas.screenHeight / 48) + 1;// 地图行
        for (byte i = 0; i < rowSpan; i++) {
            int screenY = (i * 48) - 4;// 地图起点Y坐标
            for (byte j = 0; j < colCount; j++) {
                graphics.drawImage(nightImage, j * 48, screenY
                        + GameCanvas.cooldown, 0);
            }
        }
    }

    /**
     * Uses the same grid as drawNightFill but skips occupied cells. Screen row i is grid row i -
     * 2, since row 2 starts at 2 * 48 - 4 = 92, the map's base y. Column j is grid column j +
     * mapOffsetX.
     */
    private void drawNightMasked(Graphics graphics) {
        int col = 0;
        int row = 0;
        int colCount = GameCanvas.screenWidth2 / 48;// 地图列
        int rowSpan = (GameCanvas.screenHeight / 48) + 1;// 地图行
        for (byte i = 0; i < rowSpan; i++) {
            int screenY = (i * 48) - 4;// 地图起点Y坐标
            for (byte j = 0; j < colCount; j++) {
                int screenX = j * 48;
                if (!isOccupied(j + mapOffsetX, i - 2)) {
                    // 显示夜晚fill
                    graphics.drawImage(nightImage, screenX, screenY
                            + GameCanvas.cooldown, 0);
                }
            }
        }
    }

    /**
     * Linear scan over all entries. A free entry holds -1 in both lists, so it only matches the
     * cell (-1, -1).
     */
    public static boolean isOccupied(int col, int row) {
        for (int i = 0; i < occupiedCols.length; i++) {
            if (occupiedCols[i] == col && occupiedRows[i] == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the cell in the first free entry without checking for duplicates, then grows the
     * lists by 20 once fewer than 8 entries are free. Starting from 9 entries, the second stored
     * cell leaves 7 free and grows the lists to 29.
     */
    public static void occupyCell(int col, int row) {
        for (int i = 0; i < occupiedCols.length; i++) {
            if (occupiedCols[i] == -1) {
                occupiedCols[i] = col;
                occupiedRows[i] = row;
                occupiedCount++;
                if (occupiedCols.length - occupiedCount < 8) {
                    growOccupancy();// 数组扩容20格
                }
                return;
            }
        }
    }

    /**
     * Clears only the first matching entry, so a cell stored twice needs two calls. A cell that is
     * not stored is ignored.
     */
    public static void freeCell(int col, int row) {
        for (int i = 0; i < occupiedCols.length; i++) {
            if (occupiedCols[i] == col && occupiedRows[i] == row) {
                occupiedCols[i] = -1;
                occupiedRows[i] = -1;
                occupiedCount--;
                return;
            }
        }
    }

    /**
     * New entries are set to -1 before the old ones are copied over, so the added 20 count as
     * free.
     */
    private static void growOccupancy() {
        int[] newCols = new int[occupiedCols.length + 20];
        int[] newRows = new int[occupiedRows.length + 20];
        for (int i = 0; i < newCols.length; i++) {
            newCols[i] = -1;
            newRows[i] = -1;
        }
        System.arraycopy(occupiedCols, 0, newCols, 0, occupiedCols.length);
        System.arraycopy(occupiedRows, 0, newRows, 0, occupiedRows.length);
        occupiedCols = newCols;
        occupiedRows = newRows;
    }

    /**
     * Resets to nine free entries.
     */
    private static void resetOccupancy() {
        occupiedCols = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        occupiedRows = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        occupiedCount = 0;
    }

    /**
     * Does nothing unless some carrot is idle (state 0). Otherwise it picks a random row and
     * redraws, excluding the last pick, while the pick is waiting (1) or hidden (2). It then
     * starts that carrot's harvest action, 1 or 3 from level 8, which update resolves when the
     * animation ends.
     */
    private static void activateCarrot() {
        boolean carrotsAllHidden = true;
        for (byte i = 0; i < carrotState.length; i++) {
            if (carrotState[i] == 0) {
                carrotsAllHidden = false;
            }
        }
        if (carrotsAllHidden) {
            return;
        }
        int index =CommonUtil.randomInt(0, carrotRow.length - 1);
        while (carrotState[index] == 1 || carrotState[index] == 2) {
            index = CommonUtil.randomIntExcluding(0, carrotRow.length - 1, index);
        }
        if (GameCanvas.stageIndex >= 8) {
            carrotSprites[index].setActionWithRepeats(3, 5, 0);
        } else {
            carrotSprites[index].setActionWithRepeats(1, 5, 0);
        }
    }

    /**
     * Toggles an item: removes it if any slot holds it, otherwise puts it in the first empty slot.
     * Either way it updates the remaining-count prompt against rabbitsToPick and returns true.
     */
    public static boolean toggleSlot(int itemIndex) {
        byte itemId = (byte) itemIndex;
        // 尝试移除已有道具
        for (byte i = 0; i < slotItems.length; i = (byte) (i + 1)) {
            if (slotItems[i] == itemId) {
                // The slot becomes empty, and the blink counter restarts.
                slotItems[i] = -1;
                selectedCount--;
                GameCanvas.blinkCounter = 0;
                // While a prompt is showing, only its count is updated. With no prompt and fewer
                // than rabbitsToPick chosen, the done key switches to done_2 and the prompt is
                // shown again.
                if (GameCanvas.messageText != null) {
                    GameCanvas.messageText = new StringBuffer("还需选择").append(
                            GameCanvas.rabbitsToPick - selectedCount).append("只").toString();
                } else if (selectedCount < GameCanvas.rabbitsToPick) {
                    GameCanvas.doneKeyImage = CommonUtil
                            .loadImageCached("/ui/done_2.png");
                    GameCanvas.setMessage(
                            new StringBuffer("还需选择").append(
                                    GameCanvas.rabbitsToPick - selectedCount)
                                    .append("只").toString(), 85, -1);
                }
                return true;
            }
        }
        // 尝试添加到空槽位
        for (byte i = 0; i < slotItems.length; i = (byte) (i + 1)) {
            if (slotItems[i] == -1) {
                slotItems[i] = itemId;
                selectedCount++;
                // Reaching rabbitsToPick swaps in the done images and clears the prompt.
                if (selectedCount < GameCanvas.rabbitsToPick) {
                    GameCanvas.messageText = new StringBuffer("还需选择")
                            .append((GameCanvas.rabbitsToPick - selectedCount))
                            .append("只").toString();
                } else {
                    GameCanvas.doneKeyImage = CommonUtil
                            .loadImageCached("/ui/done.png");
                    GameCanvas.doneHintImage = CommonUtil
                            .loadImageCached("/ui/done3.png");
                    GameCanvas.messageText = null;
                }
                return true;
            }
        }
        // Returned when the item is not present and all four slots are full.
        return false;
    }

    /**
     * Five floating score entries start inactive at y 98, and they share one sprite set to action
     * 2.
     */
    private static void initFloatingScores() {
        floatSprite = null;
        floatSprite = new Sprite(new String[]{"/carrot3.png"}, "/carrot3.crd");
        floatSprite.setAction(2);
        floatX = 8;
        floatValue = new int[5];
        floatAge = new int[5];
        floatY = new int[]{98, 98, 98, 98, 98};
        floatActive = new boolean[5];
    }

    /**
     * Uses the first inactive entry of the five. When all five are active, the score is dropped.
     */
    public static void addFloatingScore(int score) {
        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
            if (!floatActive[i]) {
                floatAge[i] = 0;
                floatY[i] = 98;
                floatValue[i] = score;
                floatActive[i] = true;
                return;
            }
        }
    }

    /**
     * Each call lifts an active entry 5 pixels from y 98 and draws it while y is above 60, which
     * takes 8 calls (98 down to 63). The next five calls each add value / 5 to the carrot count,
     * so 25 adds 5 five times, and then the entry is freed.
     */
    private static void drawFloatingScores(Graphics graphics) {
        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
            if (floatActive[i]) {
                if (floatY[i] > 60) {
                    floatSprite.draw(graphics, floatX, floatY[i]);
                    CommonUtil.drawImageFont(graphics, GameCanvas.digitsImage,
                            new StringBuffer("+").append(floatValue[i])
                                    .toString(), 15 + floatX,
                            floatY[i] - 13, 11);
                    floatY[i] -= 5;
                } else {
                    // A count of 9975 or more is set to 9999 instead of being added to.
                    if (GameCanvas.carrots < 9975) {
                        GameCanvas.carrots += floatValue[i] / 5;
                    } else {
                        GameCanvas.carrots = 9999;
                    }
                    floatAge[i]++;
                    if (floatAge[i] >= 5) {
                        floatActive[i] = false;
                    }
                }
            }
        }
    }

    /**
     * The harvest effect uses its own sprite, on the same image and action as the floating scores.
     */
    private void initEffectSprite() {
        effectSprite = new Sprite(new String[]{"/carrot3.png"}, "/carrot3.crd");
        effectSprite.setAction(2);
    }

    /**
     * Places the effect 30 pixels right and 20 pixels down from the carrot position and restarts
     * its action 2 animation.
     */
    private void startEffect(int x, int y) {
        effectX = x + 30;
        effectY = y + 20;
        effectSprite.setActionSpeed(2, 3);
        effectActive = true;
    }

    /**
     * Once the animation passes its last frame, the effect ends and adds a floating +25 score.
     * This is how harvests raise the carrot count.
     */
    private void drawEffect(Graphics graphics) {
        if (!effectActive) return;
        effectSprite.draw(graphics, effectX + Camera.offsetX, effectY);
        effectSprite.advance();
        if (effectSprite.frameIndex >= effectSprite.frameCount) {
            effectActive = false;
            addFloatingScore(25);
        }
    }
}
