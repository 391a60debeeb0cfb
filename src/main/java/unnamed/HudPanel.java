/*
 * Runs a timed catching minigame and its result screen: the player moves left and right along the
 * bottom, carrots and mines drop through a fixed set of slots, catches add score and mine hits
 * take lives. update advances one frame, paint draws the current state and keyPressed moves the
 * player or leaves the result panel. All three branch on the shared state byte, where 0 is play
 * and 1 to 10 step through the result panel. Parallel per-slot arrays hold each object's kind,
 * phase, position and fixed-point speed; update moves them and tests them against a player hit
 * box, and drawScene renders them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel {

    /**
     * Copied from GameCanvas.screenWidth2 in the constructor; it sets the slot count, the right
     * movement limit and most of the centring.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Only carrot catches add to it, by 5, 25 or 15 depending on kind; state 7 turns it into
     * coins.
     */
    public int score; // 接到萝卜的得分

    /**
     * Normal carrot image, also used as the score icon in the HUD and the result panel; its size
     * is the catch box for kind 1.
     */
    public Image carrotImage;

    /**
     * Big and white carrot images; each one's width and height also form the catch box for kind 3
     * and kind 4.
     */
    public Image carrotBigImage;
    public Image carrotWhiteImage;
    public Image smallNumImage; // 小号数字图片
    public Image bigNumImage; // 大号数字图片

    /**
     * Drawn at the timer icon position; its width places the seconds text just to its right.
     */
    public Image clockImage;

    public Image bgImage;
    public Image cloudImage;
    public Image coinImage;

    /**
     * Counts up once every 16 started frames; the HUD shows 30 minus this value, and it is clamped
     * back to 30 when it passes 30 and the round ends.
     */
    public int elapsedSeconds; // 已消耗的秒数
    /**
     * Counts started frames from 0 up to 16 and then resets; spawning is tried whenever it is a
     * multiple of spawnInterval.
     */
    public int frameCounter; // 帧计数
    /**
     * Counts only objects still in the falling phase: it drops on landing or on a catch or hit, so
     * bouncing carrots and mine explosions stop counting toward the cap while still holding their
     * slot.
     */
    public int activeCount; // 同屏的对象数
    /**
     * Set to screenWidth / 22, for example 10 on a 240-pixel width; every per-slot array and both
     * per-slot sprite arrays have this length.
     */
    public int slotCount; // 最大同屏对象数
    /**
     * Value 0 marks a free slot; a new object always takes the lowest free index.
     */
    public byte[] slotKinds; // 每个坑位的类型，0无，1萝卜，2地雷，3大萝卜， 4白萝卜
    public byte[] slotStates; // 每个坑的状态，0下落，3落地弹起，4弹起后下落，5地雷动画
    /**
     * Grows only in phases 3 and 4 and is not reset on spawn; visibility flips each time it
     * reaches an even value.
     */
    public int[] slotFrames; // 每个坑位弹起后的闪烁帧计数
    public boolean[] slotVisible; // 每个位置是否可见
    public int[] slotX; // 每个坑位的位置X
    public int[] slotY; // 每个坑位的位置Y
    public int[] slotSpeed; // 每个坑位的移动速度 (定点数，>>10为像素)
    /**
     * Set on landing from CommonUtil.randomInt(-1, 1) and added to X on every bounce frame.
     */
    public int[] slotDriftX; //每个坑位的X分量
    /**
     * Indexed by kind minus 1 during the first fall; the second fall after a bounce always uses
     * entry 0.
     */
    public int[] fallSpeeds = {200, 500, 500, 300}; // 萝卜/地雷/大萝卜/白萝卜 的下坠加速度

    /**
     * Left edge of the player sprite; keyPressed keeps it between 12 and screenWidth -
     * playerWidth.
     */
    public int playerX; // 玩家的位置X

    public int playerY; // 玩家的位置Y

    /**
     * Read once from the sprite bounds in the constructor, so the right movement limit uses that
     * one width for every animation.
     */
    public int playerWidth; // 玩家的宽度

    /**
     * Top-left corner of the carrot icon and the running score in the HUD.
     */
    public int coinIconX; // 得分图标X	

    public int coinIconY; // 得分图标Y

    /**
     * Top-left corner of the clock icon; the remaining seconds are drawn right of it.
     */
    public int timerIconX; // 计时图标X

    public int timerIconY; // 计时图标Y

    /**
     * State 10 has no branch in paint or update here; the only way out of state 9 is key 5 or 53.
     */
    public byte state = 0; // 0游戏中 1停顿 2结算面板动画 3画分隔线 4显示接到萝卜 5显示剩余生命 6数字动画 7计算硬币 8等待 9闪烁提示 10离开结算
    public Sprite playerSprite;
    /**
     * One mine sprite and one explosion sprite per slot, so each slot's animation keeps its own
     * frame.
     */
    public Sprite[] mineSprites;
    public Sprite[] adSprites;

    public int carrotsSpawned; // 当前已投放的萝卜数

    /**
     * The constructor overwrites this initializer with baseThreshold, so play starts at 30.
     */
    public int spawnThreshold = 15; // 出萝卜还是地雷的阈值
    public int baseThreshold = 30; // 基础阈值
    public int maxThreshold = 50; // 最大阈值
    /**
     * Equals (50 - 30) / 5 = 4 and is added every sixth second while below the maximum, giving 30,
     * 34, 38, 42, 46 and 50 at second 30.
     */
    public int thresholdStep; // 当前阈值提升步长

    /**
     * Starts at 3; each mine hit takes one, and the HUD draws one icon per remaining life.
     */
    public byte lives; // life数量
    /**
     * Remaining hide-and-show cycles of the hit blink, set to 3 on each mine hit.
     */
    public byte hurtTimer; // 受击闪烁次数
    public Image lifeIcon;
    public int lifeStartX;
    public int lifeY;
    /**
     * Three parallel popup slots; popupActive is 1 while a slot is in use, and a catch made while
     * all three are busy shows no text.
     */
    public int[] popupY; // 得分飘字的Y位置
    public int[] popupValue;
    public byte[] popupActive;

    /**
     * Bounce start speed, 4 px up on the first frame; the fall after the bounce restarts from
     * resetSpeed - 2000.
     */
    public int resetSpeed = 5000; // 落地弹起的初速度
    public Sprite readyAnim; // 准备动画
    /**
     * Stays false while the ready animation plays; spawning, the clock and all input wait for it.
     */
    public boolean started; // 是否游戏开始，true游戏开始，false为准备状态
    public Sprite chargeAnim; // 结算面板动画
    /**
     * Frame counter for the result steps, reset on most state changes; most steps move on once it
     * passes 15, that is after 16 frames.
     */
    public int stateTimer; // 状态计时计数
    /**
     * Turned on at 27 elapsed seconds and not turned off again; the countdown then switches to
     * large digits shown only while blinkVisible is true.
     */
    public boolean warning = false; // 是否进入倒计时闪烁模式
    public boolean blinkVisible = true;
    public Image bottomBarImage;
    public Image topBarImage;

    public Image pressPromptImage; // 按5继续字样

    /**
     * Moves 1 px left on each play frame and wraps to screenWidth once below -181.
     */
    public int cloudX = 30; // 云的X位置
    /**
     * Flipped every fifth frame in state 9 to blink the continue prompt.
     */
    public boolean promptVisible = true; // 是否显示按5继续
    /**
     * With frameCounter running 0 to 15, a value of 8 gives spawn attempts at 0 and 8, two per
     * game second.
     */
    public int spawnInterval = 8; // 生成间隔 (帧)
    /**
     * Player hit box in screen coordinates, rebuilt every play frame from the current sprite part
     * after the sprite advances.
     */
    public int hitX;
    public int hitY;

    public int hitWidth;

    public int hitHeight;

    public boolean playerVisible = true; // 玩家是否可见 (受击闪烁用)

    /**
     * Increments on every play frame; the hit blink toggles only on even values.
     */
    public int blinkCounter = 0; // 受击闪烁计数

    /**
     * Created with two entries, score then lives, when state 5 hands over to state 6.
     */
    public byte[] resultSlots; // 结算数字的字号阶段 (0未显示,1小,2中,3大)

    /**
     * Alternates between 2 and -2 during a shake and is added to the Y of the ground image, the
     * player and the popups.
     */
    public int shakeOffset = 0; // 受击震动位移

    /**
     * Set to 10 on each mine hit and counted down by updateShake.
     */
    public int shakeFrames; // 受击震动帧

    public boolean shaking = false; // 受击震动中
    /**
     * Computed once in state 7 from the score and the remaining lives.
     */
    public int bonusScore = 0; // 获得的硬币数量

    /**
     * Loads all images and animations, sizes the per-slot arrays from the screen width and places
     * the player and HUD icons, leaving the panel in state 0 with the ready animation running.
     */
    public HudPanel() {
        warning = false;
        blinkVisible = true;
        screenWidth = GameCanvas.screenWidth2;
        screenHeight = GameCanvas.screenHeight;
        // If any load throws, the rest of this block is skipped and only the stack trace is
        // printed; the layout below reads the smallNumImage and lifeIcon widths, so it relies on
        // those loads having worked.
        try {
            pressPromptImage = Image.createImage("/press5.png");
            carrotImage = Image.createImage("/carrot.png");
            carrotBigImage = Image.createImage("/carrotBig.png");
            carrotWhiteImage = Image.createImage("/carrotWhite.png");
            smallNumImage = Image.createImage("/numSmall.png");
            bigNumImage = Image.createImage("/numBig.png");
            clockImage = Image.createImage("/clock.png");
            bgImage = Image.createImage("/bg.png");
            cloudImage = Image.createImage("/ui/cloud.png");
            lifeIcon = Image.createImage("/ui/life.png");
            readyAnim = new Sprite(new String[]{"/ready.png"}, "/ready.crd");
            chargeAnim = new Sprite(new String[]{"/rightMenu.png", "/chargeFont.png"}, "/charge.crd");
            chargeAnim.setAction(0);
            Image.createImage("/ui/record.png");
            coinImage = Image.createImage("/coin.png");
            topBarImage = CommonUtil.loadImageCached("/menu_1.png");
            bottomBarImage = CommonUtil.loadImageCached("/menu_3.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.frameCounter = 0;
        this.elapsedSeconds = 0;
        this.activeCount = 0;
        // For example a 240-pixel width gives 10 slots, each about 22 px of width.
        this.slotCount = this.screenWidth / 22;
        this.playerSprite = new Sprite(new String[]{"/r6.png"}, "/r6.crd");
        this.playerSprite.setActionWithRepeats(2, 2, -1);
        this.mineSprites = new Sprite[slotCount];
        this.adSprites = new Sprite[slotCount];
        // Both sprites start their looping or single-run action here so a slot's mine is already
        // animating when it first spawns.
        for (byte idx = 0; idx < this.mineSprites.length; idx++) {
            this.mineSprites[idx] = new Sprite(new String[]{"/mine.png"}, "/mine.crd");
            this.adSprites[idx] = new Sprite(new String[]{"/ad.png"}, "/ad.crd");
            this.mineSprites[idx].setActionWithRepeats(0, 2, -1);
            this.adSprites[idx].setActionWithRepeats(0, 2, 1);
        }
        this.slotKinds = new byte[this.slotCount];
        this.slotStates = new byte[this.slotCount];
        this.slotFrames = new int[this.slotCount];
        this.slotVisible = new boolean[this.slotCount];
        // All slots start visible; spawning also sets this back to true because the bounce blink
        // can leave it false.
        for (byte b = 0; b < this.slotVisible.length; b++) {
            this.slotVisible[b] = true;
        }
        this.slotX = new int[this.slotCount];
        this.slotY = new int[this.slotCount];
        this.slotSpeed = new int[this.slotCount];
        this.slotDriftX = new int[this.slotCount];
        // Shift binds looser than minus, so this is (screenWidth - spriteWidth) / 2, centring the
        // player.
        this.playerX = this.screenWidth - this.playerSprite.bounds.width >> 1;
        this.playerY = this.screenHeight - 7;
        this.playerWidth = this.playerSprite.bounds.width;
        // Reserves four digit widths, a tenth of the digit strip each, and centres them; an
        // 80-pixel strip gives 32 and, on a 240-pixel screen, X = 104.
        this.timerIconX = this.screenWidth - (this.smallNumImage.getWidth() / 10 * 4) >> 1;
        this.timerIconY = 5;
        this.coinIconX = 5;
        this.coinIconY = 5;
        // Leaves room for three life icons and a 5-pixel right margin, matching the starting
        // lives.
        this.lifeStartX = this.screenWidth - 5 - this.lifeIcon.getWidth() * 3;
        this.lifeY = 5;
        this.carrotsSpawned = 0;
        this.state = 0;
        GameCanvas.frameDelay = 60;
        this.spawnThreshold = this.baseThreshold;
        this.thresholdStep = (this.maxThreshold - this.baseThreshold) / 5;
        this.lives = 3;
        this.readyAnim.setActionWithRepeats(0, 3, 1);
        this.started = false;
        // Three popup slots bound how many +points texts can float at once.
        this.popupY = new int[3];
        this.popupValue = new int[3];
        this.popupActive = new byte[3];
    }

    /**
     * Ignores all keys until the ready animation ends; in play, left and right move 10 px per
     * press, and in state 9 the confirm keys end the result screen.
     */
    public final void keyPressed(int keyCode) {
        if (started == false) return;
		
        if (state == 0) {
            switch (keyCode) {
                case 3: // 左方向键
                case 52: // 数字键4 (左移)
                {
                    // The action is set only when it differs, so repeated presses in one direction
                    // do not restart the walk animation.
                    if (this.playerSprite.actionId != 3) {
                        this.playerSprite.setActionWithRepeats(3, 2, -1);
                    }
                    this.playerX -= 10;
                    // The left limit is 12 px, not 0.
                    this.playerX = this.playerX > 12 ? this.playerX : 12;
                }
                break;
                case 4: // 右方向键
                case 54: // 数字键6 (右移)
                {
                    if (this.playerSprite.actionId != 2) {
                        this.playerSprite.setActionWithRepeats(2, 2, -1);
                    }
                    // Right limit keeps the whole sprite width on screen.
                    int limit = this.screenWidth - this.playerWidth;
                    this.playerX += 10;
                    this.playerX = this.playerX < limit ? this.playerX : limit;
                }
                break;
            }
            return;
        }
        if (state == 9) {
            switch (keyCode) {
                case 5: // 确认键
                case 53: // 数字键5 (继续)
                    // Moving to 10 stops both paint and update of this panel.
                    this.state = 10;
                    break;
            }
        }
    }

    /**
     * Draws the play scene in each handled state and layers the result panel from state 2 onward;
     * each later state repeats the previous drawing and adds one element, so the panel builds up
     * step by step.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0: // 游戏中
            case 1: // 停顿
                drawScene(graphics);
                return;
            case 2:
                drawScene(graphics);
                this.chargeAnim.draw(graphics, this.screenWidth >> 1, this.screenHeight >> 1);
                return;
            case 3:
                drawScene(graphics);
                this.chargeAnim.draw(graphics, this.screenWidth >> 1, this.screenHeight >> 1);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.setColor(0xA1651E);
                // Dotted divider at fixed panel coordinates, drawn from state 3 onward; the stroke
                // style is restored to solid afterwards.
                graphics.drawLine(59, 219, 201, 219);
                graphics.setStrokeStyle(Graphics.SOLID);
                return;
            case 4:
                drawScene(graphics);
                this.chargeAnim.draw(graphics, this.screenWidth >> 1, this.screenHeight >> 1);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.setColor(0xA1651E);
                graphics.drawLine(59, 219, 201, 219);
                graphics.setStrokeStyle(Graphics.SOLID);
                // From state 4 the caught-carrots label appears with a carrot icon, and from state
                // 5 the remaining-lives label as well.
                GameCanvas.textRenderer.drawText("接到萝卜", graphics, 58, 120, 0x331C00, 0);
                graphics.drawImage(this.carrotImage, 123, 118, 0);
                return;
            case 5:
                drawScene(graphics);
                this.chargeAnim.draw(graphics, this.screenWidth >> 1, this.screenHeight >> 1);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.setColor(0xA1651E);
                graphics.drawLine(59, 219, 201, 219);
                graphics.setStrokeStyle(Graphics.SOLID);
                GameCanvas.textRenderer.drawText("接到萝卜", graphics, 58, 120, 0x331C00, 0);
                graphics.drawImage(this.carrotImage, 123, 118, 0);
                GameCanvas.textRenderer.drawText("剩余生命", graphics, 58, 165, 0x331C00, 0);
                graphics.drawImage(this.lifeIcon, 123, 163, 0);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                drawScene(graphics);
                this.chargeAnim.draw(graphics, this.screenWidth >> 1, this.screenHeight >> 1);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.setColor(0xA1651E);
                graphics.drawLine(59, 219, 201, 219);
                graphics.setStrokeStyle(Graphics.SOLID);
                // State 9 swaps the coin line for the blinking continue prompt; states 7 and 8
                // show the coin icon, a times sign and bonusScore.
                if (state == 9) {
                    if (this.promptVisible) {
                        graphics.drawImage(this.pressPromptImage, (this.screenWidth - this.pressPromptImage.getWidth() >> 1) + 5, 225, 0);
                    }
                } else if (state >= 7) {
                    graphics.drawImage(this.coinImage, (this.screenWidth >> 1) - 30, 228, 0);
                    GameCanvas.textRenderer.drawText("×", graphics, this.screenWidth >> 1, 230, 0x331C00, 0);
                    GameCanvas.textRenderer.drawText(this.bonusScore+"", graphics, (this.screenWidth >> 1) + 25, 230, 0x331C00, 0);
                }
                GameCanvas.textRenderer.drawText("接到萝卜", graphics, 58, 120, 0x331C00, 0);
                GameCanvas.textRenderer.drawText("剩余生命", graphics, 58, 165, 0x331C00, 0);
                graphics.drawImage(this.carrotImage, 123, 118, 0);
                graphics.drawImage(this.lifeIcon, 123, 163, 0);
                // Entry 0 is the score and entry 1 the lives; drawing stops at the first entry
                // still 0, so the lives figure appears only after the score has reached large
                // size.
                for (byte idx = 0; idx < this.resultSlots.length; idx++) {
                    if (this.resultSlots[idx] == 0) return;
                    switch (this.resultSlots[idx]) {
                        case 1: // 小号字体
                            // Stage 1, 2 and 3 map to the small, medium and large bold system
                            // fonts, giving a growing-number effect.
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            if (idx == 0) {
                                graphics.drawString(this.score + "", 148, 113, 0);
                            } else {
                                graphics.drawString(this.lives + "", 148, 158, 0);
                            }
                            break;
                        case 2:
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            if (idx == 0) {
                                graphics.drawString(this.score + "", 148, 113, 0);
                            } else {
                                graphics.drawString(this.lives + "", 148, 158, 0);
                            }
                            break;
                        case 3:
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if (idx == 0) {
                                graphics.drawString(this.score + "", 148, 113, 0);
                            } else {
                                graphics.drawString(this.lives + "", 148, 158, 0);
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Advances one frame: in state 0 it animates the player, spawns, moves and collides objects
     * and runs the clock, popups and hit effects; in states 1 to 9 it steps the result panel on
     * frame counts.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                this.playerSprite.advance();
                // The hit box follows the sprite's current part, so it can change size between
                // animation frames.
                this.hitX = this.playerX + this.playerSprite.currentPart.bounds.x;
                this.hitY = this.playerY + this.playerSprite.currentPart.bounds.y;
                this.hitWidth = this.playerSprite.currentPart.bounds.width;
                this.hitHeight = this.playerSprite.currentPart.bounds.height;
                if (this.frameCounter % this.spawnInterval == 0 && started == true) {
                    // Because activeCount skips bouncing and exploding objects, the scan below can
                    // still find no free slot and spawn nothing.
                    if (this.activeCount < this.slotCount) {
                        for (byte idx = 0; idx < this.slotCount; idx++) {
                            if (this.slotKinds[idx] == 0) {
                                byte spawnRoll;
                                // Roll times 5 must exceed spawnThreshold for a carrot: at 30,
                                // rolls up to 6 give a mine and 7 or more a carrot, and each
                                // threshold rise makes mines more common.
                                if ((spawnRoll = (byte) CommonUtil.randomInt(0, 20)) * 5 > this.spawnThreshold) {
                                    int roll;
                                    // A roll below 3 gives a big carrot, 3 to 7 a white one and
                                    // anything higher a normal carrot.
                                    if ((roll = CommonUtil.randomInt(1, 10)) < 3) {
                                        this.slotKinds[idx] = 3;
                                    } else if (roll < 8) {
                                        this.slotKinds[idx] = 4;
                                    } else {
                                        this.slotKinds[idx] = 1;
                                    }
                                    this.carrotsSpawned++;
                                } else {
                                    this.slotKinds[idx] = 2;
                                }
                                this.slotVisible[idx] = true;
                                this.slotStates[idx] = 0;
                                // 1000 >> 10 is 0, so a new object stays at Y 10 on its first
                                // frame and moves once its speed reaches 1024.
                                this.slotSpeed[idx] = 1000;
                                // Keeps the left edge at least 20 px from the right side.
                                this.slotX[idx] = CommonUtil.randomInt(0, this.screenWidth - 20);
                                this.slotY[idx] = 10;
                                this.activeCount++;
                                // One object per spawn attempt at most.
                                break;
                            }
                        }
                    }
                }
                for (byte idx = 0; idx < this.slotCount; idx++) {
                    if (this.slotKinds[idx] != 0) {
                        int width;
                        int height;
                        // Carrot boxes come from their images; mines use a fixed 18 by 12 box.
                        if (this.slotKinds[idx] == 1) {
                            width = this.carrotImage.getWidth();
                            height = this.carrotImage.getHeight();
                        } else if (this.slotKinds[idx] == 3) {
                            width = this.carrotBigImage.getWidth();
                            height = this.carrotBigImage.getHeight();
                        } else if (this.slotKinds[idx] == 4) {
                            width = this.carrotWhiteImage.getWidth();
                            height = this.carrotWhiteImage.getHeight();
                        } else {
                            width = 18;
                            height = 12;
                        }
                        switch (this.slotStates[idx]) {
                            case 0:
                                switch (this.slotKinds[idx]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        this.slotY[idx] += this.slotSpeed[idx] >> 10;
                                        // Reaching screenHeight minus the object's height ends the
                                        // fall uncaught: carrots bounce with a random drift at
                                        // speed 5000, mines go straight to the explosion phase.
                                        if (this.slotY[idx] >= this.screenHeight - height) {
                                            if (this.slotKinds[idx] != 2) {
                                                this.slotStates[idx] = 3;
                                                this.slotDriftX[idx] = CommonUtil.randomInt(-1, 1);
                                                this.slotSpeed[idx] = this.resetSpeed;
                                            } else {
                                                this.slotStates[idx] = 5;
                                            }
                                            this.activeCount--;
                                        } else {
                                            // Speed grows by the kind's acceleration, so a normal
                                            // carrot goes 1000, 1200, 1400 and first moves 1 px on
                                            // its second frame.
                                            this.slotSpeed[idx] += this.fallSpeeds[this.slotKinds[idx] - 1];
                                            this.mineSprites[idx].advance();
                                            // Catches and hits are tested only in this falling
                                            // phase; bouncing carrots and explosions never
                                            // collide.
                                            if (CommonUtil.rectsOverlap(this.slotX[idx], this.slotY[idx], width, height, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                                                if (this.slotKinds[idx] != 2) {
                                                    int points = 0;
                                                    switch (this.slotKinds[idx]) {
                                                        case 1:
                                                            points = 5;
                                                            break;
                                                        case 3:
                                                            points = 25;
                                                            break;
                                                        case 4:
                                                            points = 15;
                                                            break;
                                                    }
                                                    this.score += points;
                                                    // The popup goes into the first free slot and starts
                                                    // 20 px above playerY.
                                                    for (byte popupSlot = 0; popupSlot < this.popupActive.length; popupSlot++) {
                                                        if (this.popupActive[popupSlot] == 0) {
                                                            this.popupActive[popupSlot] = 1;
                                                            this.popupY[popupSlot] = this.playerY - 20;
                                                            this.popupValue[popupSlot] = points;
                                                            break;
                                                        }
                                                    }
                                                    // A caught carrot frees its slot at once, skipping
                                                    // landing and bounce.
                                                    this.slotKinds[idx] = 0;
                                                } else {
                                                    // Each hit restarts the three-cycle blink and a
                                                    // 10-frame shake.
                                                    lives--;
                                                    hurtTimer = 3;
                                                    shaking = true;
                                                    shakeFrames = 10;
                                                    // Running out of lives ends play at once by entering
                                                    // the same pause state as the time-out.
                                                    if (lives <= 0) {
                                                        this.state = 1;
                                                    }
                                                    // A hit mine still plays its explosion in this slot.
                                                    this.slotStates[idx] = 5;
                                                }
                                                this.activeCount--;
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                // Rises by speed >> 10 while speed drops 500 a frame: from 5000 it
                                // moves 4, 4, 3, 3, 2, 2, 1, 1, 0, 20 px over nine frames, and the
                                // frame where speed falls below 1000 starts the second fall at
                                // 3000.
                                this.slotY[idx] -= this.slotSpeed[idx] >> 10;
                                this.slotSpeed[idx] -= 500;
                                this.slotX[idx] += this.slotDriftX[idx];
                                if (this.slotSpeed[idx] < 1000) {
                                    this.slotSpeed[idx] = this.resetSpeed - 2000;
                                    this.slotStates[idx] = 4;
                                }
                                this.slotFrames[idx]++;
                                // Flipping on every second frame makes the bounced carrot blink.
                                if (this.slotFrames[idx] % 2 == 0) {
                                    this.slotVisible[idx] = !this.slotVisible[idx];
                                }
                                break;
                            case 4:
                                this.slotY[idx] += this.slotSpeed[idx] >> 10;
                                this.slotX[idx] += this.slotDriftX[idx];
                                // The slot is freed here without touching activeCount, which was
                                // already lowered on the first landing.
                                if (this.slotY[idx] >= this.screenHeight - height) {
                                    this.slotKinds[idx] = 0;
                                    break;
                                }
                                this.slotSpeed[idx] += this.fallSpeeds[0];
                                this.slotFrames[idx]++;
                                if (this.slotFrames[idx] % 2 == 0) {
                                    this.slotVisible[idx] = !this.slotVisible[idx];
                                }
                                break;
                            case 5:
                                this.adSprites[idx].advance();
                                // frameIndex is rewound so the sprite replays from the start for
                                // the next mine in this slot.
                                if (this.adSprites[idx].frameIndex >= this.adSprites[idx].frameCount) {
                                    this.adSprites[idx].frameIndex = 0;
                                    this.slotKinds[idx] = 0;
                                }
                                break;
                        }
                    }
                }
                if (started == true) {
                    this.frameCounter++;
                    // Elapsed 27 to 30 shows 3 down to 0 remaining; blinkVisible flips every third
                    // frame in that window.
                    if (this.elapsedSeconds > 26 && this.elapsedSeconds <= 30) {
                        if (!this.warning) {
                            this.warning = true;
                        }
                        if (this.frameCounter % 3 == 0) {
                            this.blinkVisible = !this.blinkVisible;
                        }
                    }
                    // Sixteen frames make one game second; the round ends on the 31st, so play
                    // lasts 496 started frames and the display holds 0 for one second.
                    if (this.frameCounter == 16) {
                        this.elapsedSeconds++;
                        if (this.elapsedSeconds % 6 == 0 && this.spawnThreshold < this.maxThreshold) {
                            this.spawnThreshold += this.thresholdStep;
                        }
                        if (this.elapsedSeconds > 30) {
                            // Clamping keeps the countdown at 0 while the result panel plays;
                            // blinkVisible is forced true so that 0 stays drawn.
                            this.elapsedSeconds = 30;
                            this.state = 1;
                            this.stateTimer = 0;
                            this.chargeAnim.setAction(2);
                            this.blinkVisible = true;
                        }
                        this.frameCounter = 0;
                    }
                } else {
                    this.readyAnim.advance();
                    // Play starts on the animation's last frame, frameCount - 1, not after it.
                    if (this.readyAnim.frameIndex >= this.readyAnim.frameCount - 1) {
                        started = true;
                    }
                }
                this.cloudX--;
                if (this.cloudX < -181) {
                    this.cloudX = this.screenWidth;
                }
                // Popups rise 3 px a frame and clear at Y 250 or less; with a 320-pixel height
                // they start at 293 and clear on the 15th frame, and if they start at 250 or less
                // they clear on the first.
                for (byte idx = 0; idx < this.popupActive.length; idx++) {
                    if (this.popupActive[idx] == 1) {
                        this.popupY[idx] -= 3;
                        if (this.popupY[idx] <= 250) {
                            this.popupActive[idx] = 0;
                        }
                    }
                }
                // hurtTimer drops only when the player turns visible again, so the blink always
                // ends with the player shown.
                this.blinkCounter++;
                if (this.hurtTimer > 0 && this.blinkCounter % 2 == 0) {
                    this.playerVisible = !this.playerVisible;
                    if (this.playerVisible) {
                        this.hurtTimer--;
                    }
                }
                if (this.shaking) {
                    updateShake();
                }
                break;
            case 1:
                this.stateTimer++;
                // Pause of 16 frames before the panel animation.
                if (this.stateTimer > 15) {
                    this.state = 2;
                    this.stateTimer = 0;
                    return;
                }
                break;
            case 2:
                this.chargeAnim.advance();
                // State 3 begins once the panel animation passes its last frame.
                if (this.chargeAnim.frameIndex >= this.chargeAnim.frameCount) {
                    this.state = 3;
                    return;
                }
                break;
            case 3:
                this.stateTimer++;
                if (this.stateTimer > 15) {
                    this.state = 4;
                    this.stateTimer = 0;
                    return;
                }
                break;
            case 4:
                this.stateTimer++;
                if (this.stateTimer > 15) {
                    this.state = 5;
                    this.stateTimer = 0;
                    return;
                }
                break;
            case 5:
                this.stateTimer++;
                if (this.stateTimer > 15) {
                    this.state = 6;
                    this.stateTimer = 0;
                    // Allocated here so paint can read it in states 6 to 9.
                    this.resultSlots = new byte[2];
                    return;
                }
                break;
            case 6:
                // Every second frame the first entry below 3 grows by one, score 1 to 3 then lives
                // 1 to 3; after six steps a round with no growth leaves stateTimer at 2 and moves
                // on to state 7.
                this.stateTimer++;
                if (this.stateTimer > 1) {
                    for (byte idx = 0; idx < this.resultSlots.length; idx++) {
                        if (this.resultSlots[idx] < 3) {
                            this.resultSlots[idx]++;
                            this.stateTimer = 0;
                            break;
                        }
                    }
                    if (this.stateTimer != 0) {
                        this.state = 7;
                        this.stateTimer = 0;
                        return;
                    }
                }
                break;
            case 7:
                // Integer division drops any remainder, and each life left adds 2: score 100 with
                // 2 lives gives 100 / scorePerCoin + 4.
                this.bonusScore = this.score / GameCanvas.scorePerCoin;
                this.bonusScore += this.lives * 2;
                this.state = 8;
                this.stateTimer = 0;
                return;
            case 8:
                this.stateTimer++;
                if (this.stateTimer > 15) {
                    this.state = 9;
                    this.stateTimer = 0;
                    return;
                }
                break;
            case 9:
                this.stateTimer++;
                // Toggles the prompt every fifth frame until the confirm key is pressed.
                if (this.stateTimer > 4) {
                    this.promptVisible = !this.promptVisible;
                    this.stateTimer = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Draws the field back to front: sky colour, bars, ground and cloud, then objects, player,
     * popups and the ready animation, with the HUD last so it stays on top.
     */
    private void drawScene(Graphics graphics) {
        graphics.setColor(184, 234, 224);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.topBarImage, 0, 0, 0);
        graphics.drawImage(this.bgImage, 0, 215 + shakeOffset, 0);
        graphics.drawImage(this.bottomBarImage, 0, this.screenHeight - 33, 0);
        graphics.drawImage(this.cloudImage, this.cloudX, 0, 0);
        // In debug mode yellow outlines mark each object's collision box.
        if (XMIDlet.debug) {
            graphics.setColor(0xFFFF00);
        }
        for (byte idx = 0; idx < this.slotCount; idx++) {
            if (this.slotKinds[idx] != 0) {
                switch (this.slotKinds[idx]) {
                    case 1:
                        // Carrots hidden by the bounce blink are skipped for this frame.
                        if (this.slotVisible[idx]) {
                            graphics.drawImage(this.carrotImage, this.slotX[idx], this.slotY[idx], 0);
                            if (XMIDlet.debug) {
                                graphics.drawRect(this.slotX[idx], this.slotY[idx], this.carrotImage.getWidth(), this.carrotImage.getHeight());
                            }
                        }
                        break;
                    case 2:
                        // Mines never bounce, so only the falling sprite and the explosion are
                        // drawn, offset 3 px inside the 18 by 12 box.
                        if (this.slotStates[idx] == 0) {
                            this.mineSprites[idx].draw(graphics, this.slotX[idx] + 3, this.slotY[idx] + 3);
                        } else if (this.slotStates[idx] == 5) {
                            this.adSprites[idx].draw(graphics, this.slotX[idx] + 3, this.slotY[idx] + 3);
                        }
                        if (XMIDlet.debug) {
                            graphics.drawRect(this.slotX[idx], this.slotY[idx], 18, 12);
                        }
                        break;
                    case 3:
                        if (this.slotVisible[idx]) {
                            graphics.drawImage(this.carrotBigImage, this.slotX[idx], this.slotY[idx], 0);
                            if (XMIDlet.debug) {
                                graphics.drawRect(this.slotX[idx], this.slotY[idx], this.carrotBigImage.getWidth(), this.carrotBigImage.getHeight());
                            }
                        }
                        break;
                    case 4:
                        if (this.slotVisible[idx]) {
                            graphics.drawImage(this.carrotWhiteImage, this.slotX[idx], this.slotY[idx], 0);
                            if (XMIDlet.debug) {
                                graphics.drawRect(this.slotX[idx], this.slotY[idx], this.carrotWhiteImage.getWidth(), this.carrotWhiteImage.getHeight());
                            }
                        }
                        break;
                }
            }
        }
        // Hidden during the hit blink.
        if (this.playerVisible) {
            this.playerSprite.draw(graphics, this.playerX, this.playerY + shakeOffset);
        }
        for (byte idx = 0; idx < this.popupActive.length; idx++) {
            if (this.popupActive[idx] == 1) {
                // Popups share the player's X, so they follow the player sideways as they rise.
                CommonUtil.drawImageFont(graphics, this.smallNumImage, new StringBuffer("+").append(this.popupValue[idx]).toString(), this.playerX, this.popupY[idx] + shakeOffset, 11);
            }
        }
        if (!this.started) {
            this.readyAnim.draw(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 30);
        }
        graphics.drawImage(this.carrotImage, this.coinIconX, this.coinIconY, 0);
        CommonUtil.drawImageFont(graphics, this.smallNumImage, new StringBuffer().append(this.score).toString(), this.coinIconX + this.carrotImage.getWidth() + 5, this.coinIconY + 5, 11);
        // One icon per remaining life; zero or fewer lives draws none.
        for (byte idx = 0; idx < this.lives; idx++) {
            graphics.drawImage(this.lifeIcon, this.lifeStartX + this.lifeIcon.getWidth() * idx, this.lifeY, 0);
        }
        graphics.drawImage(this.clockImage, this.timerIconX, this.timerIconY, 0);
        // During the warning the big digits blink; otherwise small digits show the remaining
        // seconds.
        if (this.warning) {
            if (this.blinkVisible) {
                CommonUtil.drawImageFont(graphics, this.bigNumImage, new StringBuffer().append(30 - this.elapsedSeconds).toString(), this.timerIconX + this.clockImage.getWidth() + 5, this.timerIconY + 5, 11);
            }
        } else {
            CommonUtil.drawImageFont(graphics, this.smallNumImage, new StringBuffer().append(30 - this.elapsedSeconds).toString(), this.timerIconX + this.clockImage.getWidth() + 5, this.timerIconY + 5, 11);
        }
    }

    /**
     * Trace from 10: the offset becomes 2 at 10, -2 at 8, 2 at 6, -2 at 4, 2 at 2, then at 0 it
     * resets to 0 and shaking ends, flipping every two frames.
     */
    private void updateShake() {
        if (this.shakeFrames <= 0) {
            this.shakeOffset = 0;
            this.shakeFrames = 0;
            this.shaking = false;
            return;
        }
        if (this.shakeFrames % 2 == 0) {
            if (this.shakeOffset > 0) {
                this.shakeOffset = -2;
            } else {
                this.shakeOffset = 2;
            }
        }
        this.shakeFrames--;
    }
}
