/*
 * Runs one timed round of a rabbit-whacking minigame on a MIDP canvas, then plays an animated
 * result screen. Rabbits live in nine slots that walk along three rows, snap onto one of three
 * columns to pop up, and stay up for a per-level number of frames; the keys 1 to 9 strike the
 * matching cell of the 3×3 grid. setLevel must run before the first update, because it allocates
 * the per-level sprite and hole arrays. After that, update advances the round and every slot once
 * per frame, paint draws from the same fields, and onKeyPressed feeds in hits. When the 30-tick
 * countdown ends, computeResult turns hits against pop-ups into a percentage and a bonus, and
 * update steps through timed result states until a key press sets STATE_DONE.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WhackScreen {

    /**
     * Nine parallel slot arrays, each index tracking one rabbit's walk. How many slots may be
     * active at once is capped by holesPerLevel, not by this constant.
     */
    private static final int SLOTS = 9;
    /**
     * Slot state codes: 0 is free, 1 walks along its row, 2 rises (slotHit 0) or sinks (slotHit
     * 1), 3 is fully up and hittable with its hammer sprite playing, 4 has just been struck, and 5
     * blinks out before the slot is freed.
     */
    private static final byte STATE_HIT = 3;
    private static final byte STATE_HALF_HIT = 4;
    private static final byte STATE_GONE = 5;

    /**
     * Round states. update steps through them in numeric order from GAME_RUNNING to STATE_DONE,
     * paint adds one more result element at each step, and only STATE_WAIT_PRESS reacts to a key.
     */
    private static final byte GAME_RUNNING = 0;
    private static final byte GAME_RESULT = 1;
    private static final byte STATE_RIGHT_VACLE = 2;
    private static final byte STATE_TITLE_SHOW_END = 3;
    private static final byte STATE_AWARD_CHECK = 4;
    private static final byte STATE_AWARD_HIT8 = 5;
    private static final byte STATE_AWARD_WAIT1 = 6;
    private static final byte STATE_SHOW_AWARD = 7;
    private static final byte STATE_SCORE_TOTAL = 8;
    private static final byte STATE_WAIT_PRESS = 9;
    private static final byte STATE_DONE = 10;

    /**
     * smallNumbers holds ten digit glyphs side by side, so its width divided by this value gives
     * the width of one glyph.
     */
    private static final int NUM_WIDTH = 10;
    /**
     * Used as the number of frames per countdown tick: elapsedSeconds rises once every 16 frames
     * of play.
     */
    private static final int READY_ANIM_DELAY = 16;
    /**
     * Length of the timed result waits. Each state leaves once stateTimer exceeds this value,
     * which takes 16 frames.
     */
    private static final int STATE_WAIT_FRAMES = 15;
    /**
     * Pixel offset added to a rabbit's draw y during its short bounce. SHOCK_TIME is the slotFlash
     * count past which the bounce ends.
     */
    private static final int SHOCK_VALUE = 10;
    private static final int SHOCK_TIME = 5;
    private static final int COLUMNS = 3;
    private static final int COL_SPACING = 32;
    private static final int ROW_Y_START = 100;
    private static final int ROW_SPACING = 65;
    private static final int SCORE_ICON_X = 5;
    private static final int PRESS_HINT_Y = 225;
    private static final int COIN_ICON_Y = 228;
    private static final int BLINK_INTERVAL_FRAMES = 3;
    /**
     * Blinking starts once elapsedSeconds passes 26, so the remaining-time readouts 3, 2 and 1
     * blink.
     */
    private static final int TIME_BLINK_START = 26;
    private static final int PRESS_BLINK_INTERVAL = 4;
    /**
     * Round length in ticks. It is also reused as the frame wait of STATE_SCORE_TOTAL.
     */
    private static final int COUNTDOWN_SECONDS = 30;
    private static final int WHIRL_FRAME_COUNT = 10;
    /**
     * Added to a rabbit's draw y. Struck rabbits (states 4 and 5) use the mid value, so they are
     * drawn 10 px lower than rabbits that are rising or up.
     */
    private static final int HOLE_BOTTOM_OFFSET = 40;
    private static final int HOLE_MID_OFFSET = 50;
    private static final int RESULT_TEXT_X = 58;
    private static final int RESULT_TEXT_X_ICON = 123;
    private static final int RESULT_ROW1_Y_ICON = 118;
    private static final int RESULT_ROW1_Y_TEXT = 113;
    private static final int RESULT_ROW2_Y_TEXT = 158;
    private static final int PRESS_HINT_X_ADJUST = 5;
    private static final int SCORE_AFTER_X_OFFSET = 30;
    private static final int SCORE_NUMBER_X_OFFSET = 25;
    private static final int NUM_SPACING = 11;

    /**
     * Full pop-up height per row in pixels. Rising adds a third of it each frame, and rabbits that
     * are up or struck are drawn at this height.
     */
    public final int[] laneOffsets = {36, 42, 48};
    /**
     * Per level, the cap on active slots and the number of rabbit sprites and hole flags that
     * setLevel allocates.
     */
    public final byte[] holesPerLevel = {2, 3, 4};
    /**
     * Frames a fully risen rabbit stays hittable, per level.
     */
    public final int[] hammerTimeByLevel = {15, 12, 10};
    /**
     * Pixels per frame that a rabbit walks horizontally, per level. emerge also uses it as the
     * width of the window around a column in which a walker may pop up.
     */
    public final int[] riseSpeedByLevel = {3, 4, 5};
    /**
     * Whether walking (state 1) rabbits are drawn. At level 2 they stay invisible until they start
     * to rise.
     */
    public final boolean[] popUpEnabled = {true, true, false};

    public int screenHeight;
    public int screenWidth;

    public Image lifeIcon;
    public Image smallNumbers;
    public Image clockIcon;
    public Image bigNumbers;
    public Image coinIcon;
    public Image cloudImage;
    public Image menuBackground;
    public Image bgBack;
    public Image bgFront;
    public Image pressHintImage;
    public int cloudX = 30;
    /**
     * Base y of the three rows from top to bottom. Row indices 0 to 2 index both this array and
     * laneOffsets.
     */
    public int[] laneY = {100, 165, 240};
    public boolean pressHintVisible = true;
    /**
     * A ±2 px jolt added to the ground strips and rabbits while shaking, and 0 otherwise.
     */
    public int shakeOffset = 0;
    public int shakeTimer;
    public boolean shaking = false;

    public Sprite readySprite;
    /**
     * Entry 0 is the hit effect shown at the pressed hole. Entry row*3+col+1 (1 to 9) is the
     * hammer drawn over a rabbit that is up at that grid cell.
     */
    public Sprite[] hammerSprites;
    /**
     * One sprite per hole flag. A slot borrows a sprite through slotSpriteIndex for as long as it
     * is active.
     */
    public Sprite[] rabbitSprites;
    public Sprite chargeSprite;

    /**
     * Set to 1 while the rabbit sprite with the same index is lent to a slot. findFreeSlot sets
     * it, and every path that frees a slot clears it.
     */
    public byte[] holeOccupied;
    /**
     * Count of slots not in state 0. It is raised on spawn and lowered on each path back to state
     * 0, and spawning stops while it equals holesPerLevel.
     */
    public int activeCount;

    public byte[] slotStates;
    public byte[] slotSpriteIndex;
    /**
     * Current pop-up height of each slot. It ranges from 10 (down) to laneOffsets of the slot's
     * row (fully up).
     */
    public int[] slotHeight;
    public int[] slotX;
    public byte[] slotColumn;
    /**
     * 0 walks right (x grows) and 1 walks left.
     */
    public byte[] slotDirection;
    public byte[] slotRow;
    public int[] slotHammerTime;
    /**
     * slotBounce and slotFlash are indexed by rabbit sprite index and sized per level by setLevel,
     * unlike the nine-entry slot arrays.
     */
    public byte[] slotBounce;
    public byte[] slotFlash;
    /**
     * Frame counter for the struck and blinking-out states. Spawn sets it to 10.
     */
    public int[] slotCounter;
    public boolean[] slotVisible;
    /**
     * Becomes 1 once the rabbit has fully risen. From then on it sinks instead of rising, emerge
     * never pops it up again, and it is freed at the next screen edge.
     */
    public byte[] slotHit;
    public byte[] slotLives;

    /**
     * Left x of the three hole columns. Rabbits are snapped onto exactly these values when they
     * pop up, and onHit finds its target by equality with them.
     */
    public int[] columnX;

    public int lifeIconX;
    public int lifeIconY;
    public int clockX;
    public int clockY;

    public int level;
    /**
     * Countdown ticks spent, from 0 to 30. The HUD shows 30 minus this value.
     */
    public int elapsedSeconds;
    /**
     * Counts play frames only after the intro ends. It drives the spawn cadence, the blink cadence
     * and the tick timing.
     */
    public int frameTick;
    /**
     * One point per successful hit. It is also the numerator of hitPercent.
     */
    public int score;
    public int totalHits;
    public boolean blinkEnabled = false;
    public boolean blinkVisible = true;
    public byte state;

    /**
     * False while the intro animation plays. Input, pop-ups and the countdown all wait for it.
     */
    public boolean readyDone;
    public boolean hitEffectActive;
    public int effectX;
    public int effectY;
    public Sprite whirlSprite;
    public int whirlX;
    public int whirlY;
    public boolean whirlActive;
    public int whirlFrame;
    /**
     * Number of pop-ups started by emerge, used as the denominator of hitPercent.
     */
    public int totalSpawns;
    public int shotCount;
    /**
     * Time in milliseconds of the last accepted key, used for the 300 ms gap enforced in onHit.
     */
    public long lastHitTime;

    /**
     * Frame counter shared by the result states. Each timed state resets it to 0 on leaving, so
     * the next one starts fresh.
     */
    public int stateTimer;
    public int hitPercent = 0;
    public int bonus = 0;
    public int finalScore = 0;
    /**
     * Font step per result number: 0 hides it, and 1 to 3 draw it in small, medium or large type.
     * Entry 0 is the score and entry 1 is the hit percentage. It is allocated when leaving
     * STATE_AWARD_HIT8, before any state that reads it.
     */
    public byte[] resultRanks;

    /**
     * Everything is loaded in one try block, so an IOException is printed and skips every later
     * load in the block. The slot arrays are then allocated, while the rabbit arrays wait for
     * setLevel.
     */
    public WhackScreen() {
        this.screenWidth = GameCanvas.screenWidth2;
        this.screenHeight = GameCanvas.screenHeight;

        try {
            this.pressHintImage = Image.createImage("/press5.png");
            this.lifeIcon = Image.createImage("/ui/life.png");
            this.smallNumbers = Image.createImage("/numSmall.png");
            this.bigNumbers = Image.createImage("/numBig.png");
            this.clockIcon = Image.createImage("/clock.png");
            this.readySprite = new Sprite(new String[]{"/ready.png"}, "/ready.crd");
            this.bgBack = Image.createImage("/ui/bg1.png");
            this.bgFront = Image.createImage("/ui/bg2.png");
            this.cloudImage = Image.createImage("/ui/cloud.png");
            Image.createImage("/ui/record.png");
            this.coinIcon = Image.createImage("/coin.png");
            this.chargeSprite = new Sprite(new String[]{"/rightMenu.png", "/chargeFont.png"}, "/charge.crd");
            this.chargeSprite.setAction(0);
            this.menuBackground = CommonUtil.loadImageCached("/menu_1.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.slotStates = new byte[SLOTS];
        this.slotSpriteIndex = new byte[SLOTS];
        this.slotHeight = new int[SLOTS];
        // Heights start at 10, the lowest value, so a fresh slot is drawn and treated as fully
        // down.
        for (byte i = 0; i < SLOTS; i++) {
            this.slotHeight[i] = 10;
        }
        this.slotX = new int[SLOTS];
        this.slotDirection = new byte[SLOTS];
        this.slotColumn = new byte[SLOTS];
        this.slotRow = new byte[SLOTS];
        this.slotHammerTime = new int[SLOTS];
        this.slotCounter = new int[SLOTS];
        this.slotVisible = new boolean[SLOTS];
        this.slotHit = new byte[SLOTS];
        this.slotLives = new byte[SLOTS];

        // Centres a width of four small-digit glyphs across the screen.
        this.clockX = (screenWidth - (smallNumbers.getWidth() / NUM_WIDTH) * 4) >> 1;
        this.clockY = 5;
        this.lifeIconX = 5;
        this.lifeIconY = 5;

        this.columnX = new int[COLUMNS];
        // Places three 32 px columns with four equal gaps, dt being a quarter of the leftover
        // width. For screenWidth 240, dt is 36 and the columns start at 36, 104 and 172, leaving
        // 36 px between them and at each edge.
        int dt = (screenWidth - 96) >> 2;
        this.columnX[0] = dt;
        this.columnX[1] = (dt << 1) + COL_SPACING;
        this.columnX[2] = dt * 3 + 64;

        this.state = GAME_RUNNING;

        // Entry i gets action i. Entries 1 to 9 are set up with setActionWithRepeats, and entry 0
        // with plain setAction because onHit restarts it on every key press.
        this.hammerSprites = new Sprite[10];
        for (byte i = 0; i < this.hammerSprites.length; i++) {
            this.hammerSprites[i] = new Sprite(new String[]{"/hammer.png"}, "/hammer.crd");
            if (i > 0) {
                this.hammerSprites[i].setActionWithRepeats(i, 2, -1);
            } else {
                this.hammerSprites[i].setAction(i);
            }
        }

        this.readySprite.setActionWithRepeats(0, 3, 1);
        this.readyDone = false;
        this.hitEffectActive = false;

        this.whirlSprite = new Sprite(new String[]{"/whirl.png"}, "/whirl.crd");
        this.whirlActive = false;

        this.totalSpawns = 0;
        this.shotCount = 0;
        this.score = 0;
    }

    /**
     * update and paint dereference holeOccupied and rabbitSprites, so this must run first. Levels
     * above 2 are clamped to 2. Sprite i loads /r<i>.png and /r<i>.crd, so level 2 uses r0 to r3.
     * Calling it again replaces the arrays and clears every hole flag.
     */
    public final void setLevel(int lv) {
        if (lv > 2) {
            lv = 2;
        }
        this.level = lv;
        this.rabbitSprites = new Sprite[holesPerLevel[this.level]];
        this.holeOccupied = new byte[holesPerLevel[this.level]];
        this.slotBounce = new byte[holesPerLevel[this.level]];
        this.slotFlash = new byte[holesPerLevel[this.level]];

        for (byte i = 0; i < this.rabbitSprites.length; i++) {
            this.rabbitSprites[i] = new Sprite(new String[]{new StringBuffer().append("/r").append(i).append(".png").toString()},
                    new StringBuffer().append("/r").append(i).append(".crd").toString());
            this.rabbitSprites[i].setAction(2);
        }

    }

    /**
     * Every key is ignored until the intro finishes. During play, the characters '1' to '9' map
     * row-major onto the grid: key k gives column (k-'1')%3 and row (k-'1')/3, so '6' strikes
     * column 2, row 1. In STATE_WAIT_PRESS, both the character '5' and the raw code 5 end the
     * screen. Every other state ignores keys.
     */
    public final void onKeyPressed(int key) {
        if (!this.readyDone) {
            return;
        }

        if (state == GAME_RUNNING) {
            // Number keys 1-9 map to the 3x3 grid of holes
            switch (key) {
                case '1':
                    onHit(0, 0);
                    break;

                case '2':
                    onHit(1, 0);
                    break;

                case '3':
                    onHit(2, 0);
                    break;

                case '4':
                    onHit(0, 1);
                    break;

                case '5':
                    onHit(1, 1);
                    break;

                case '6':
                    onHit(2, 1);
                    break;

                case '7':
                    onHit(0, 2);
                    break;

                case '8':
                    onHit(1, 2);
                    break;

                case '9':
                    onHit(2, 2);
                    break;
            }

        } else if (state == STATE_WAIT_PRESS && (key == '5' || key == 5)) {
            state = STATE_DONE;
        }

    }

    /**
     * Advances one frame, so it must be called once per frame: play logic in GAME_RUNNING, then
     * the timed chain of result states.
     */
    public final void update() {
        switch (state) {
            case GAME_RUNNING:
                byte i;
                // Spawns at most one rabbit per call, only on frames where frameTick is divisible
                // by 8 and only below the level cap. frameTick stays 0 until readyDone, so the
                // check passes on every intro frame and the rows fill up to the cap before play
                // starts. emerge keeps those rabbits from popping up meanwhile.
                if (this.activeCount < holesPerLevel[this.level] && this.frameTick % 8 == 0) {
                    for (i = 0; i < SLOTS; i++) {
                        if (this.slotStates[i] == 0) {
                            this.slotStates[i] = 1;
                            // The cap check above keeps activeCount below the number of hole
                            // flags, so a free sprite index is available here.
                            this.slotSpriteIndex[i] = this.findFreeSlot();
                            this.rabbitSprites[this.slotSpriteIndex[i]].setAction(2);
                            this.slotHeight[i] = 10;
                            int dir = CommonUtil.randomInt(0, 1);
                            // The rabbit starts just off the edge it enters from: at -32 when
                            // walking right, or at screenWidth when walking left.
                            this.slotX[i] = dir == 0 ? -COL_SPACING : screenWidth;
                            this.slotDirection[i] = (byte) dir;
                            this.slotRow[i] = (byte) CommonUtil.randomInt(0, 2);
                            this.slotHammerTime[i] = hammerTimeByLevel[this.level];
                            this.slotCounter[i] = 10;
                            this.slotVisible[i] = true;
                            this.slotHit[i] = 0;
                            this.slotLives[i] = 1;
                            ++this.activeCount;
                            break;
                        }
                    }
                }

                for (i = 0; i < SLOTS; i++) {
                    switch (this.slotStates[i]) {
                        case 1:
                            if (this.slotDirection[i] == 0) {
                                this.slotX[i] += riseSpeedByLevel[this.level];
                                if (this.slotX[i] > screenWidth) {
                                    // At the screen edge, a rabbit that has already popped up is
                                    // freed, releasing its count and its sprite. One that has not
                                    // popped up turns around and walks back, so every rabbit keeps
                                    // crossing until it has risen once.
                                    if (this.slotHit[i] == 1) {
                                        this.slotStates[i] = 0;
                                        --this.activeCount;
                                        this.holeOccupied[this.slotSpriteIndex[i]] = 0;
                                    } else {
                                        this.slotX[i] = screenWidth;
                                        this.slotDirection[i] = 1;
                                    }
                                } else {
                                    // Still on screen, so emerge may snap it to a column and start
                                    // it rising.
                                    this.emerge(i);
                                }
                            } else {
                                this.slotX[i] -= riseSpeedByLevel[this.level];
                                if (this.slotX[i] < -COL_SPACING) {
                                    if (this.slotHit[i] == 1) {
                                        this.slotStates[i] = 0;
                                        --this.activeCount;
                                        this.holeOccupied[this.slotSpriteIndex[i]] = 0;
                                        this.holeOccupied[this.slotSpriteIndex[i]] = 0;
                                    } else {
                                        this.slotX[i] = -COL_SPACING;
                                        this.slotDirection[i] = 0;
                                    }
                                } else {
                                    this.emerge(i);
                                }
                            }
                            break;

                        case 2:
                            if (this.slotHit[i] == 0) {
                                // Rises a third of the row's full height per frame. For row 0 (36
                                // px, step 12) the heights go 10, 22, 34, 46; on the third frame
                                // 46 is clamped to 36, the state becomes 3 and slotHit becomes 1.
                                this.slotHeight[i] += laneOffsets[this.slotRow[i]] / 3;
                                if (this.slotHeight[i] > laneOffsets[this.slotRow[i]]) {
                                    this.slotHeight[i] = laneOffsets[this.slotRow[i]];
                                    this.slotStates[i] = STATE_HIT;
                                    this.slotHit[i] = 1;
                                }
                            } else {
                                // Sinks 10 px per frame back to 10, then walks again. Because
                                // slotHit is now 1, it is freed at the next edge.
                                this.slotHeight[i] -= 10;
                                if (this.slotHeight[i] < 10) {
                                    this.slotHeight[i] = 10;
                                    this.slotStates[i] = 1;
                                }
                            }
                            break;

                        case STATE_HIT:
                            // Counts down the level's hammer time, which is 15 frames at level 0,
                            // then sinks. idx picks the hammer for the cell, so row 2, column 1
                            // gives 8.
                            --this.slotHammerTime[i];
                            int idx = this.slotRow[i] * 3 + this.slotColumn[i] + 1;
                            this.hammerSprites[idx].advance();
                            if (this.slotHammerTime[i] <= 0) {
                                this.slotStates[i] = 2;
                            }
                            break;

                        case STATE_HALF_HIT:
                            // Counts slotCounter down to 0. A rabbit with no lives left moves to
                            // state 5 with the counter reset for the blink. One with lives left
                            // goes back to state 3 with a fresh count of 10.
                            --this.slotCounter[i];
                            if (this.slotCounter[i] <= 0) {
                                if (this.slotLives[i] <= 0) {
                                    this.slotStates[i] = STATE_GONE;
                                    this.slotCounter[i] = 0;
                                } else {
                                    this.slotStates[i] = STATE_HIT;
                                    this.slotCounter[i] = 10;
                                    this.rabbitSprites[i].setAction(2);
                                }
                            }
                            break;

                        case STATE_GONE:
                            // The counter runs from 1 to 16 and toggles visibility at 3, 6, 9, 12
                            // and 15. At 16 the slot is freed along with its sprite and its share
                            // of activeCount.
                            ++this.slotCounter[i];
                            if (this.slotCounter[i] % 3 == 0) {
                                this.slotVisible[i] = !this.slotVisible[i];
                            }

                            if (this.slotCounter[i] > 15) {
                                this.slotStates[i] = 0;
                                --this.activeCount;
                                this.holeOccupied[this.slotSpriteIndex[i]] = 0;
                            }
                    }
                }

                if (this.shaking) {
                    this.shake();
                }

                // The countdown and the blink only run once the intro has finished.
                if (this.readyDone) {
                    ++this.frameTick;
                    if (this.elapsedSeconds > TIME_BLINK_START && this.elapsedSeconds <= COUNTDOWN_SECONDS) {
                        if (!this.blinkEnabled) {
                            this.blinkEnabled = true;
                        }

                        if (this.frameTick % BLINK_INTERVAL_FRAMES == 0) {
                            this.blinkVisible = !this.blinkVisible;
                        }
                    }

                    // Ticks every 16 frames, so a round lasts 30 × 16 = 480 play frames. At the
                    // last tick the value is clamped, the state leaves play, and computeResult
                    // runs exactly once.
                    if (this.frameTick % READY_ANIM_DELAY == 0) {
                        ++this.elapsedSeconds;
                        if (this.elapsedSeconds >= COUNTDOWN_SECONDS) {
                            this.elapsedSeconds = COUNTDOWN_SECONDS;
                            state = GAME_RESULT;
                            computeResult();
                        }
                    }
                } else {
                    // Plays the intro until its frame index reaches its last frame (frameCount −
                    // 1), which unlocks play.
                    this.readySprite.advance();
                    if (this.readySprite.frameIndex >= this.readySprite.frameCount - 1) {
                        this.readyDone = true;
                    }
                }

                if (this.hitEffectActive) {
                    this.hammerSprites[0].advance();
                    // The hit effect runs until frameIndex reaches frameCount, then stops being
                    // drawn.
                    if (this.hammerSprites[0].frameIndex >= this.hammerSprites[0].frameCount) {
                        this.hitEffectActive = false;
                    }
                }

                if (this.whirlActive) {
                    this.whirlSprite.advance();
                    ++this.whirlFrame;
                    // whirlFrame counts up each frame, and the whirl is hidden once it exceeds 10,
                    // after 11 frames.
                    if (this.whirlFrame > WHIRL_FRAME_COUNT) {
                        this.whirlFrame = 0;
                        this.whirlActive = false;
                    }
                }

                // Animates the rabbit sprite of each occupied hole, wrapping its frame back to 0
                // at the end.
                for (i = 0; i < this.holeOccupied.length; i++) {
                    if (this.holeOccupied[i] != 0 && this.slotStates[i] < STATE_HALF_HIT) {
                        this.rabbitSprites[i].advance();
                        if (this.rabbitSprites[i].frameIndex >= this.rabbitSprites[i].frameCount) {
                            this.rabbitSprites[i].frameIndex = 0;
                        }

                        // Short bounce after a rabbit survives a hit
                        if (this.slotFlash[i] != 0) {
                            // onHit sets slotFlash to 1. The counts then go 2, 3 (bounce set to
                            // 10), 4, 5 and 6 (both reset), so the sprite is drawn 10 px lower for
                            // three frames.
                            this.slotFlash[i]++;
                            if (this.slotFlash[i] > 2 && this.slotBounce[i] == 0) {
                                this.slotBounce[i] = SHOCK_VALUE;
                            } else if (this.slotFlash[i] > SHOCK_TIME) {
                                this.slotFlash[i] = 0;
                                this.slotBounce[i] = 0;
                            }
                        }
                    }
                }

                // Scrolls the cloud left 1 px per frame. It re-enters at the right edge once x
                // drops below -181.
                this.cloudX--;
                if (this.cloudX < -181) {
                    this.cloudX = screenWidth;
                }
                break;

            case GAME_RESULT:
                // Pauses 16 frames on the frozen playfield before the result panel appears.
                ++this.stateTimer;
                if (this.stateTimer > STATE_WAIT_FRAMES) {
                    state = STATE_RIGHT_VACLE;
                    this.stateTimer = 0;
                }
                break;

            case STATE_RIGHT_VACLE:
                // Plays chargeSprite through once. stateTimer is left alone here and is still 0
                // from GAME_RESULT.
                this.chargeSprite.advance();
                if (this.chargeSprite.frameIndex >= this.chargeSprite.frameCount) {
                    state = STATE_TITLE_SHOW_END;
                }
                break;

            case STATE_TITLE_SHOW_END:
                ++this.stateTimer;
                if (this.stateTimer > STATE_WAIT_FRAMES) {
                    state = STATE_AWARD_CHECK;
                    this.stateTimer = 0;
                }
                break;

            case STATE_AWARD_CHECK:
                ++this.stateTimer;
                if (this.stateTimer > STATE_WAIT_FRAMES) {
                    state = STATE_AWARD_HIT8;
                    this.stateTimer = 0;
                }
                break;

            case STATE_AWARD_HIT8:
                ++this.stateTimer;
                if (this.stateTimer > STATE_WAIT_FRAMES) {
                    state = STATE_AWARD_WAIT1;
                    this.stateTimer = 0;
                    // Allocated here so that it exists before STATE_AWARD_WAIT1, where update and
                    // paint both index it.
                    this.resultRanks = new byte[2];
                }
                break;

            case STATE_AWARD_WAIT1:
                ++this.stateTimer;
                if (this.stateTimer > 1) {
                    // Grow each result number's font in turn
                    for (i = 0; i < this.resultRanks.length; i++) {
                        if (this.resultRanks[i] < 3) {
                            ++this.resultRanks[i];
                            this.stateTimer = 0;
                            break;
                        }
                    }
                    // The loop only resets stateTimer when it grew an entry, so a nonzero timer
                    // means every entry has reached 3. The ranks step [0,0], [1,0], [2,0], [3,0],
                    // [3,1], [3,2], [3,3], two frames apart, followed by one more two-frame wait.
                    if (this.stateTimer != 0) {
                        state = STATE_SHOW_AWARD;
                        this.stateTimer = 0;
                    }
                }
                break;

            case STATE_SHOW_AWARD:
                // The coin total is twice the hits plus the bonus, computed for one frame only.
                // For example, 8 hits with bonus 3 give 19.
                this.finalScore = this.score * 2;
                this.finalScore += this.bonus;
                state = STATE_SCORE_TOTAL;
                this.stateTimer = 0;
                break;

            case STATE_SCORE_TOTAL:
                ++this.stateTimer;
                // Shows the total for 31 frames before prompting for a key.
                if (this.stateTimer > COUNTDOWN_SECONDS) {
                    state = STATE_WAIT_PRESS;
                    this.stateTimer = 0;
                }
                break;

            case STATE_WAIT_PRESS:
                // Toggles the prompt every 5 frames until onKeyPressed sets STATE_DONE. update has
                // no case for STATE_DONE, so nothing changes after that.
                ++this.stateTimer;
                if (this.stateTimer > PRESS_BLINK_INTERVAL) {
                    this.pressHintVisible = !this.pressHintVisible;
                    this.stateTimer = 0;
                }
        }

    }

    /**
     * Each result state redraws everything the earlier states showed and adds one element. The HUD
     * is drawn last in every state.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case GAME_RUNNING:
            case GAME_RESULT:
                this.drawBackground(g);
                break;

            case STATE_RIGHT_VACLE:
                this.drawBackground(g);
                this.chargeSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                break;

            case STATE_TITLE_SHOW_END:
                this.drawBackground(g);
                this.chargeSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                // Draws a 1-pixel-wide divider line across the result panel.
                g.setStrokeStyle(1);
                g.setColor(10577182);
                g.drawLine(59, 219, 201, 219);
                g.setStrokeStyle(0);
                break;

            case STATE_AWARD_CHECK:
                this.drawBackground(g);
                this.chargeSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                g.setStrokeStyle(1);
                g.setColor(10577182);
                g.drawLine(59, 219, 201, 219);
                g.setStrokeStyle(0);
                // Label of the first result row, which shows the score beside the life icon.
                GameCanvas.textRenderer.drawText("击中兔子", g, RESULT_TEXT_X, ROW_Y_START + 20, 3349504, 0);
                g.drawImage(this.lifeIcon, RESULT_TEXT_X_ICON, RESULT_ROW1_Y_ICON, 0);
                break;

            case STATE_AWARD_HIT8:
                this.drawBackground(g);
                this.chargeSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                g.setStrokeStyle(1);
                g.setColor(10577182);
                g.drawLine(59, 219, 201, 219);
                g.setStrokeStyle(0);
                GameCanvas.textRenderer.drawText("击中兔子", g, RESULT_TEXT_X, ROW_Y_START + 20, 3349504, 0);
                g.drawImage(this.lifeIcon, RESULT_TEXT_X_ICON, RESULT_ROW1_Y_ICON, 0);
                // Label of the second result row, which shows the hit percentage.
                GameCanvas.textRenderer.drawText("命中率", g, RESULT_TEXT_X, ROW_Y_START + ROW_SPACING, 3349504, 0);
                break;

            case STATE_AWARD_WAIT1:
            case STATE_SHOW_AWARD:
            case STATE_SCORE_TOTAL:
            case STATE_WAIT_PRESS:
                this.drawBackground(g);
                this.chargeSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                g.setStrokeStyle(1);
                g.setColor(10577182);
                g.drawLine(59, 219, 201, 219);
                g.setStrokeStyle(0);

                // STATE_WAIT_PRESS shows the blinking prompt in place of the coin total.
                // STATE_SHOW_AWARD and STATE_SCORE_TOTAL show the coin icon, "×" and finalScore.
                if (state == STATE_WAIT_PRESS) {
                    if (this.pressHintVisible) {
                        // The shift binds more loosely than the minus, so x is half of
                        // (screenWidth − hint width), plus 5.
                        g.drawImage(this.pressHintImage, (screenWidth - this.pressHintImage.getWidth() >> 1) + PRESS_HINT_X_ADJUST, PRESS_HINT_Y, 0);
                    }
                } else if (state >= STATE_SHOW_AWARD) {
                    g.drawImage(this.coinIcon, (screenWidth >> 1) - SCORE_AFTER_X_OFFSET, COIN_ICON_Y, 0);
                    GameCanvas.textRenderer.drawText("×", g, screenWidth >> 1, COIN_ICON_Y + 2, 3349504, 0);
                    GameCanvas.textRenderer.drawText(new StringBuffer().append(this.finalScore).toString(),
                            g, (screenWidth >> 1) + SCORE_NUMBER_X_OFFSET, COIN_ICON_Y + 2, 3349504, 0);
                }

                GameCanvas.textRenderer.drawText("击中兔子", g, RESULT_TEXT_X, ROW_Y_START + 20, 3349504, 0);
                GameCanvas.textRenderer.drawText("命中率", g, RESULT_TEXT_X, ROW_Y_START + ROW_SPACING, 3349504, 0);
                g.drawImage(this.lifeIcon, RESULT_TEXT_X_ICON, RESULT_ROW1_Y_ICON, 0);

                // Draws entries in order and stops at the first one still 0, so the percentage
                // appears only after the score has reached its largest font. Entry 0 prints the
                // score at the first row's y, and entry 1 prints hitPercent with "%" at the second
                // row's y, both at x 148.
                for (byte i = 0; i < this.resultRanks.length && this.resultRanks[i] != 0; i++) {
                    switch (this.resultRanks[i]) {
                        case 1:
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            if (i == 0) {
                                g.drawString(new StringBuffer().append(this.score).toString(), 148, RESULT_ROW1_Y_TEXT, 0);
                            } else {
                                g.drawString(new StringBuffer().append(this.hitPercent).append("%").toString(), 148, RESULT_ROW2_Y_TEXT, 0);
                            }
                            break;

                        case 2:
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            if (i == 0) {
                                g.drawString(new StringBuffer().append(this.score).toString(), 148, RESULT_ROW1_Y_TEXT, 0);
                            } else {
                                g.drawString(new StringBuffer().append(this.hitPercent).append("%").toString(), 148, RESULT_ROW2_Y_TEXT, 0);
                            }
                            break;

                        case 3:
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if (i == 0) {
                                g.drawString(new StringBuffer().append(this.score).toString(), 148, RESULT_ROW1_Y_TEXT, 0);
                            } else {
                                g.drawString(new StringBuffer().append(this.hitPercent).append("%").toString(), 148, RESULT_ROW2_Y_TEXT, 0);
                            }
                    }
                }
        }
        // HUD: the score in small digits, placed 5 px right of the life icon.
        g.drawImage(this.lifeIcon, this.lifeIconX, this.lifeIconY, 0);
        CommonUtil.drawImageFont(g, this.smallNumbers, new StringBuffer().append(this.score).toString(),
                this.lifeIconX + this.lifeIcon.getWidth() + SCORE_ICON_X,
                this.lifeIconY + SCORE_ICON_X, NUM_SPACING);
        g.drawImage(this.clockIcon, this.clockX, this.clockY, 0);
        // Shows the remaining time, 30 − elapsedSeconds. In the blink window it uses bigNumbers
        // and draws only on visible phases. blinkEnabled is not cleared here, so the result
        // screens keep the big digits in whatever blink phase the round ended on.
        if (this.blinkEnabled) {
            if (this.blinkVisible) {
                CommonUtil.drawImageFont(g, this.bigNumbers,
                        new StringBuffer().append(COUNTDOWN_SECONDS - this.elapsedSeconds).toString(),
                        this.clockX + this.clockIcon.getWidth() + SCORE_ICON_X,
                        this.clockY + SCORE_ICON_X, NUM_SPACING);
            }

        } else {
            CommonUtil.drawImageFont(g, this.smallNumbers,
                    new StringBuffer().append(COUNTDOWN_SECONDS - this.elapsedSeconds).toString(),
                    this.clockX + this.clockIcon.getWidth() + SCORE_ICON_X,
                    this.clockY + SCORE_ICON_X, NUM_SPACING);
        }

    }

    /**
     * Paints back to front: the sky fill, the menu background and the cloud, then each row's
     * rabbits followed by the ground strip in front of that row. Each strip is drawn after its
     * row's rabbits, so it covers them where they overlap. Hammers and overlays come last.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0xb8eae0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.menuBackground, 0, 0, 0);
        g.drawImage(this.cloudImage, this.cloudX, -50, 0);
        this.drawLane(0, g);
        // The row-0 strip is bgBack passed through drawRegionRotated with transform argument 2.
        // The row-1 strip is the same image drawn plainly. Every strip shifts with shakeOffset.
        CommonUtil.drawRegionRotated(g, this.bgBack, 0, 0, this.bgBack.getWidth(), this.bgBack.getHeight(),
                2, 0, screenHeight - 227 + this.shakeOffset);
        this.drawLane(1, g);
        g.drawImage(this.bgBack, 0, screenHeight - 162 + this.shakeOffset, 0);
        this.drawLane(2, g);
        g.drawImage(this.bgFront, 0, screenHeight - 100 + this.shakeOffset, 0);

        int idx = 0;
        // Draws a hammer over each slot in state 3, 10 px right of its column and 10 px below its
        // lane y, on top of all strips.
        for (byte i = 0; i < SLOTS; i++) {
            if (this.slotStates[i] == STATE_HIT) {
                idx = this.slotRow[i] * 3 + this.slotColumn[i] + 1;
                this.hammerSprites[idx].draw(g, this.columnX[this.slotColumn[i]] + 10,
                        this.laneY[this.slotRow[i]] + 10);
            }
        }

        // Top-layer overlays: the intro animation, the hit effect at the pressed hole and the
        // whirl.
        if (!this.readyDone) {
            this.readySprite.draw(g, screenWidth >> 1, (screenHeight >> 1) - 30);
        }

        if (this.hitEffectActive) {
            this.hammerSprites[0].draw(g, this.effectX, this.effectY);
        }

        if (this.whirlActive) {
            this.whirlSprite.draw(g, this.whirlX, this.whirlY);
        }
    }

    /**
     * Draws one row's rabbits at x slotX+8. The y is laneY − (height − 5) + 40 + shake + bounce,
     * so for row 0 a height of 10 gives 135 and the full 36 gives 109, moving the sprite up as it
     * rises.
     */
    private void drawLane(int lane, Graphics g) {
        for (byte i = 0; i < SLOTS; i++) {
            if (this.slotStates[i] != 0 && this.slotRow[i] == lane) {
                switch (this.slotStates[i]) {
                    // A walker is drawn only when popUpEnabled allows it: otherwise continue skips
                    // the slot, and if allowed it falls through to the case 2 draw.
                    case 1:
                        if (!popUpEnabled[this.level]) {
                            continue;
                        }
                    case 2:
                        this.rabbitSprites[this.slotSpriteIndex[i]].draw(g, this.slotX[i] + 8,
                                this.laneY[this.slotRow[i]] - (this.slotHeight[i] - 5) + HOLE_BOTTOM_OFFSET + this.shakeOffset + this.slotBounce[i]);
                        break;

                    // Up rabbits use the row's full height rather than slotHeight.
                    case STATE_HIT:
                        this.rabbitSprites[this.slotSpriteIndex[i]].draw(g, this.slotX[i] + 8,
                                this.laneY[this.slotRow[i]] - (laneOffsets[this.slotRow[i]] - 5) + HOLE_BOTTOM_OFFSET + this.shakeOffset + this.slotBounce[i]);
                        break;

                    // Struck rabbits use the mid offset, so they sit 10 px lower than when they
                    // were up.
                    case STATE_HALF_HIT:
                        this.rabbitSprites[this.slotSpriteIndex[i]].draw(g, this.slotX[i] + 8,
                                this.laneY[this.slotRow[i]] - (laneOffsets[this.slotRow[i]] - 5) + HOLE_MID_OFFSET + this.shakeOffset + this.slotBounce[i]);
                        break;

                    case STATE_GONE:
                        if (this.slotVisible[i]) {
                            this.rabbitSprites[this.slotSpriteIndex[i]].draw(g, this.slotX[i] + 8,
                                    this.laneY[this.slotRow[i]] - (laneOffsets[this.slotRow[i]] - 5) + HOLE_MID_OFFSET + this.shakeOffset + this.slotBounce[i]);
                        }
                }
            }
        }
    }

    /**
     * Tries to pop a walker up as it passes a column. Nothing rises before the intro ends or
     * during the final tick (elapsedSeconds of 29 or more), and a rabbit that has already risen is
     * never considered.
     */
    private void emerge(byte slotIndex) {
        if (!this.readyDone) {
            return;
        }

        if (this.elapsedSeconds >= COUNTDOWN_SECONDS - 1) return;

        int cc = 0;
        if (this.slotHit[slotIndex] == 0) {
            for (byte col = 0; col < COLUMNS; col++) {
                // The window [columnX, columnX + speed] is speed+1 px wide while the walker moves
                // speed px per frame, so a walker crossing a column lands inside it on at least
                // one frame. At speed 3 and column 36, the window covers x from 36 to 39.
                if (this.slotX[slotIndex] >= this.columnX[col] &&
                        this.slotX[slotIndex] <= this.columnX[col] + riseSpeedByLevel[this.level]) {

                    // A random draw gates the pop-up: it rises only if p is above 0 and its row is
                    // free.
                    int p = CommonUtil.randomInt(0, 4);
                    if (p > 0) {
                        // Only one rabbit may be up per row at a time
                        boolean occupied = false;
                        // A row counts as busy while any slot in it is in state 2 or higher,
                        // meaning rising, up, struck or blinking out.
                        for (byte i = 0; i < SLOTS; i++) {
                            if (this.slotStates[i] > 1
                                    && this.slotRow[i] == this.slotRow[slotIndex]) {
                                occupied = true;
                                break;
                            }
                        }

                        if (!occupied) {
                            // Snapping x onto the exact column value is what lets onHit match the
                            // rabbit by equality.
                            this.slotX[slotIndex] = this.columnX[col];
                            this.slotColumn[slotIndex] = (byte) col;
                            this.slotStates[slotIndex] = 2;
                            ++this.totalSpawns;
                        }
                    }

                    // Whether it rose or not, the walker may reverse direction at this column on a
                    // coin flip. It then returns without checking the other columns.
                    p = CommonUtil.randomInt(0, 1);
                    if (p == 0) {
                        this.slotDirection[slotIndex] = (byte) (1 - this.slotDirection[slotIndex]);
                    }

                    return;
                }
            }
        }

    }

    /**
     * A press within 300 ms of the last accepted one is dropped entirely, with no shot counted and
     * no effect. An accepted press increments shotCount and strikes the first slot in state 3
     * whose x equals that column and whose row matches. A press on an empty hole, or on a rabbit
     * not fully up, only plays the hit effect.
     */
    private void onHit(int col, int row) {
        long now = System.currentTimeMillis();
        if (now - this.lastHitTime < 300L) {
            return;
        }
        this.lastHitTime = now;

        ++this.shotCount;

        for (byte i = 0; i < SLOTS; i++) {
            if (this.slotStates[i] == STATE_HIT
                    && this.slotX[i] == this.columnX[col] && this.slotRow[i] == row) {

                // A successful strike takes one life and adds one to score and totalHits. If lives
                // remain, the whirl plays once, the hammer time gains 10 frames, the rabbit
                // switches to action 5 and its bounce starts.
                if (this.slotLives[i] > 0) {
                    --this.slotLives[i];
                    ++this.score;
                    ++this.totalHits;
                    if (this.slotLives[i] > 0) {
                        this.whirlActive = true;
                        this.whirlSprite.setActionWithRepeats(0, 1, -1);
                        this.whirlX = this.columnX[col] + 10;
                        this.whirlY = this.laneY[row] - laneOffsets[row] + 10;
                        this.slotHammerTime[i] += 10;
                        this.slotStates[i] = STATE_HIT;
                        this.rabbitSprites[this.slotSpriteIndex[i]].setAction(5);
                        this.slotFlash[this.slotSpriteIndex[i]] = 1;
                    }
                    // Every successful strike ends in state 4, which counts slotCounter down
                    // before the rabbit blinks out or goes back up. The screen shakes for 10
                    // frames and the whirl restarts at the hole.
                    this.slotStates[i] = STATE_HALF_HIT;
                    this.rabbitSprites[i].setAction(5);
                    this.rabbitSprites[i].advance();
                    this.shakeTimer = 10;
                    this.shaking = true;
                    this.whirlActive = true;
                    this.whirlSprite.setActionWithRepeats(0, 2, -1);
                    this.whirlX = this.columnX[col] + 10;
                    this.whirlY = this.laneY[row] - laneOffsets[row] + 10;
                }
                break;
            }
        }

        // The hammer effect plays at the pressed hole even on a miss. With screenWidth 240, row 0
        // and column 0, it is drawn at (36+10, 100−36+15) = (46, 79).
        this.hitEffectActive = true;
        this.hammerSprites[0].setAction(0);
        this.effectX = this.columnX[col] + 10;
        this.effectY = this.laneY[row] - laneOffsets[row] + 15;
    }

    /**
     * While the timer is positive, the offset flips between +2 and −2 on even timer values and
     * stays put on odd ones. From 10 it goes +2 at 10, −2 at 8, +2 at 6, −2 at 4 and +2 at 2. On
     * the eleventh call the offset resets to 0 and shaking stops.
     */
    private void shake() {
        if (this.shakeTimer <= 0) {
            this.shakeOffset = 0;
            this.shakeTimer = 0;
            this.shaking = false;
        } else {
            if (this.shakeTimer % 2 == 0) {
                if (this.shakeOffset > 0) {
                    this.shakeOffset = -2;
                } else {
                    this.shakeOffset = 2;
                }
            }
            --this.shakeTimer;
        }

    }

    /**
     * Claims the lowest free hole flag by setting it to 1 and returns its index, or returns -1
     * when every flag is taken.
     */
    private byte findFreeSlot() {
        int slot = -1;

        for(byte i = 0; i < this.holeOccupied.length; i++) {
            if (this.holeOccupied[i] == 0) {
                this.holeOccupied[i] = 1;
                return i;
            }
        }

        return (byte) slot;
    }

    /**
     * Computes the integer percentage of pop-ups that were hit, with truncation, so 7 hits out of
     * 9 pop-ups give 700/9 = 77 and bonus 2. The bonus tiers are 0 below 60, then 1, 2 and 3 for
     * each band of ten, and 10 from 90 to 100. Above 100 no branch matches and the bonus keeps its
     * previous value.
     */
    private void computeResult() {
        this.hitPercent = this.score * 100 / this.totalSpawns;
        if (this.hitPercent < 60) {
            this.bonus = 0;
        } else if (this.hitPercent >= 60 && this.hitPercent < 70) {
            this.bonus = 1;
        } else if (this.hitPercent >= 70 && this.hitPercent < 80) {
            this.bonus = 2;
        } else if (this.hitPercent >= 80 && this.hitPercent < 90) {
            this.bonus = 3;
        } else if (this.hitPercent >= 90 && this.hitPercent <= 100) {
            this.bonus = 10;
        }

    }
}
