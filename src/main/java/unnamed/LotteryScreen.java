/*
 * Runs a three-reel slot-machine minigame in which the player pays coins to spin and wins coins,
 * carrots or items. The host drives it by calling update once per frame to advance the byte
 * `state` machine, paint to draw the current state, and onKey on presses. Within a spin the states
 * run in order: 1 (choose the multiplier), 2 (reels speed up), 99 (short wait), 3 (stop the reels
 * one at a time), 4 (pay out), then 0 and back to 1. Every spin reads and writes the shared
 * statics on GameCanvas: coins, items, carrots, tries and the message line.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LotteryScreen {
    public int screenWidth;
    public int screenHeight;
    public Image frameImage;

    public Sprite lightAnimation, treeAnimation, spinAnimation;
    public Image multiplierImage1, multiplierImage2, arrowImage, numberImage, passImage;
    public Image[] itemImages;
    /**
     * Maps each symbol value 0..4 to an item number, used for the item image file and for
     * ItemNames; symbol values themselves index itemImages directly.
     */
    public int[] itemIds = new int[]{3, 4, 5, 1, 6};

    /**
     * A speed shifted right by 10 gives pixels per frame: 15000 gives 14 and 1024 gives 1. Losing
     * 400 per frame, a reel at maxSpeed needs 35 frames to reach minSpeed.
     */
    public int maxSpeed = 15000, minSpeed = 1024, deceleration = 400;
    /**
     * Each reel has its own step, so the reels reach maxSpeed at different frames: reel 0 after 19
     * steps (15200, clamped on the next frame), reel 1 after 25 and reel 2 after 30.
     */
    public int[] accelerationSteps = new int[]{800, 600, 500};

    /**
     * Values handled here: -2, -1, 0, 1, 2, 3, 99, 4 and 10.
     */
    public byte state;
    public int frameCounter = 0;  // 帧计数，用于闪烁
    public int waitCounter = 0;
    public boolean messageShown = false;

    /**
     * Pixel scroll of each reel inside its 32-pixel symbol cell. It is kept below 32, so a byte
     * holds it even after adding the largest step of 14.
     */
    public byte[] reelOffsets;
    /**
     * Stop stage of each reel: 0 spinning, 1 slowing, 2 at minSpeed waiting for the next cell
     * edge, 3 locked.
     */
    public byte[] reelStopped = new byte[3];
    public int[] reelSpeeds = new int[3];  // 老虎机转速
    public byte[] symbolsNext;  // 之后再移入中间的符号
    public byte[] symbolsComing;  // 即将移入中间的符号
    public byte[] symbolsShown;  // 中间正在显示的符号
    public byte[] symbolsPassed;    // 中间上一个出现的符号
    /**
     * betTens counts spins already taken, at most 3, and picks the frame drawn from
     * multiplierImage2. betMultiplier stays within 1..3 and scales both the cost and the prize.
     */
    public byte betTens = 1, betMultiplier = 1;
    /**
     * Reels that have reached minSpeed. Reels stop in index order, so this is also the index of
     * the next reel to highlight.
     */
    public byte stoppedCount;
    public Image menuTopImage, menuBottomImage, coinImage;
    public boolean canSelect = true,
    		spinPending = false;

    /**
     * Loads every image and sprite and sets the starting symbol strip. If an IOException is
     * thrown, the images after the failing load stay null.
     */
    public LotteryScreen() {
        screenWidth = GameCanvas.screenWidth2;
        screenHeight = GameCanvas.screenHeight;
        try {
        	menuTopImage = CommonUtil.loadImageCached("/menu_1.png");
			menuBottomImage = CommonUtil.loadImageCached("/menu_3.png");

			Image.createImage("/ui/bg1.png");
			frameImage = Image.createImage("/lotter/fg.png");
			coinImage = Image.createImage("/coin.png");
			numberImage = Image.createImage("/ui/num.png");

			lightAnimation = new Sprite(new String[]{"/lotter/light.png", "/lotter/tree.png"}, "/lotter/ani.crd");
			lightAnimation.setActionWithRepeats(0, 2, -1);
			lightAnimation.advance();

			treeAnimation = new Sprite(new String[]{"/lotter/light.png", "/lotter/tree.png"}, "/lotter/ani.crd");
			treeAnimation.setActionWithRepeats(0, 2, -1);
			treeAnimation.advance();

			spinAnimation = new Sprite(new String[]{"/lotter/light.png", "/lotter/tree.png"}, "/lotter/ani.crd");
			spinAnimation.setActionSpeed(2, 2);
			spinAnimation.advance();

			multiplierImage1 = Image.createImage("/lotter/num1.png");
			multiplierImage2 = Image.createImage("/lotter/num2.png");
			arrowImage = Image.createImage("/lotter/arrow.png");

			itemImages = new Image[5];
			for (byte j = 0; j < itemImages.length; j++) {
			    itemImages[j] = Image.createImage("/ui/item" + itemIds[j] + ".png");
			}
			passImage = Image.createImage("/ui/pass.png");
		} catch (IOException ex) {
		    IOException error = ex;
		    ex.printStackTrace();
		}

		// The strip runs downward: passed 3, shown 2, coming 1, next 0. Each later shift makes
		// next one smaller.
		this.symbolsShown = new byte[]{2, 2, 2};
		this.reelOffsets = new byte[3];
		this.symbolsNext = new byte[3];
		this.symbolsComing = new byte[]{1, 1, 1};
		this.symbolsPassed = new byte[]{3, 3, 3};
        betTens = 0;
        betMultiplier = 1;
        state = 0;

    }

    /**
     * Treats img as three equal-width frames side by side and draws frame num (1..3) at x,y. For a
     * 90-pixel-wide strip and num 2, the image is drawn at x-30, so only pixels 30..59 fall inside
     * the 30-pixel clip. The caller's clip is restored afterwards.
     */
    private static void drawClipped(Graphics g, Image img, int num, int x, int y) {
        int width = img.getWidth() / 3;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(x, y, width, img.getHeight());
        g.drawImage(img, x - (num - 1) * width, y, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the background, the coin count, the three reels, the machine frame, the lights, the
     * multiplier digits and any blinking highlight for the current state.
     */
    public final void paint(Graphics g) {
        g.setColor(184, 234, 224);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuTopImage, 0, 0, 0);
        g.drawImage(menuBottomImage, 0, screenHeight - 33, 0);
        g.drawImage(coinImage, 5, 5, 0);
        CommonUtil.drawImageFont(g, numberImage, "" + GameCanvas.coinCount, 28, 8, 11);

        // Reel i is drawn at the centred frame's left edge plus 31 plus 37*i, so the columns are
        // 37 pixels apart.
        for (byte i = 0; i < 3; ++i) {

            // From offset 28 onward, the symbol after the coming one is also drawn a further 32
            // pixels up, so the strip above the window has no gap.
            if (reelOffsets[i] < 28) {
                g.drawImage(itemImages[symbolsComing[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 133 + (reelOffsets[i] - 32), 0);
            } else {
                g.drawImage(itemImages[symbolsComing[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 133 + (reelOffsets[i] - 32), 0);
                g.drawImage(itemImages[symbolsNext[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 133 + (reelOffsets[i] - 32) - 32, 0);
            }

            // While the offset is below 4, the previous symbol is still drawn one cell below the
            // shown one.
            if (reelOffsets[i] < 4) {
                g.drawImage(itemImages[symbolsShown[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 139 + reelOffsets[i], 0);
                g.drawImage(itemImages[symbolsPassed[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 139 + reelOffsets[i] + 32, 0);
            } else {
                g.drawImage(itemImages[symbolsShown[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 139 + reelOffsets[i], 0);
            }
            // Redraws the coming and shown symbols clipped to the 32x32 window at y 136, so the
            // window is cut exactly at its edges. The clip is then reset to the full screen.
            g.setClip((screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 136, 32, 32);
            g.drawImage(itemImages[symbolsComing[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 136 + (reelOffsets[i] - 32), 0);
            g.drawImage(itemImages[symbolsShown[i]], (screenWidth - frameImage.getWidth() >> 1) + 31 + 37 * i, 136 + reelOffsets[i], 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // The frame is drawn after the reels so it sits on top of them.
        g.drawImage(frameImage, screenWidth - frameImage.getWidth() >> 1, 50, 0);
        lightAnimation.draw(g, screenWidth - 12 >> 1, 91);
        treeAnimation.draw(g, screenWidth - 12 >> 1, 203);
        // The light and tree sprites only animate while the reels are moving or stopping.
        if (state == 2 || state == 3 || state == 99) {
            lightAnimation.advance();
            treeAnimation.advance();
            if (state == 2) {
                // frameCounter cycles 0..5 in update, so the box is red on counts 1-2, green on
                // 3-4 and absent on 0 and 5, which makes it blink.
                if (frameCounter == 1 || frameCounter == 2) {
                	g.setColor(255,0,0);
                    g.drawRect(54, 125, 115, 53);
                    g.drawRect(55, 126, 115, 53);
                }

                if (frameCounter == 3 || frameCounter == 4) {
                	g.setColor(0, 255, 0);
                    g.drawRect(54, 125, 115, 53);
                    g.drawRect(55, 126, 115, 53);
                }
            } else if (state == 3 && canSelect) {
                if (frameCounter == 1 || frameCounter == 2) {
                    g.setColor(255, 0, 0);
                    g.drawRect(58 + 37 * stoppedCount, 135, 33, 35);
                    g.drawRect(57 + 37 * stoppedCount, 134, 33, 35);
                }

                if (frameCounter == 3 || frameCounter == 4) {
                    g.setColor(0, 255, 0);
                    g.drawRect(58 + 37 * stoppedCount, 135, 33, 35);
                    g.drawRect(57 + 37 * stoppedCount, 134, 33, 35);
                }
            }
        } else {
                    // Outside the spinning states, an arrow is shown only for a direction the
                    // multiplier can still move in.
                    if (betMultiplier != 3) {
                        g.drawImage(arrowImage, 185, 222, 0);
                    }

                    if (betMultiplier != 1) {
                    	CommonUtil.drawRegionRotated(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, 185, 248);
                    }

        }

        spinAnimation.draw(g, 190, 150);
        // After onKey starts the spin action, it plays to its last frame and then is switched to
        // action 2.
        if (spinPending) {
            spinAnimation.advance();
            if (spinAnimation.frameIndex >= spinAnimation.frameCount) {
                spinAnimation.setActionWithRepeats(2, 2, -1);
                spinPending = false;
            }
        }

        // Frames are numbered from 1, so no spins taken yet shows the same frame as one spin.
        if (betTens == 0) {
            drawClipped(g, multiplierImage2, 1, 58, 62);
        } else {
            drawClipped(g, multiplierImage2, betTens, 58, 62);
        }

        drawClipped(g, multiplierImage1, betMultiplier, 187, 233);
        if (state == 0 || state == 1) {
            g.drawImage(passImage, screenWidth - passImage.getWidth(), screenHeight - passImage.getHeight(), 0);
        }


        // Blinks a box around the bet area in the same red/green rhythm while the player chooses a
        // multiplier.
        if (this.state == 1) {
            if (frameCounter == 1 || frameCounter == 2) {
                g.setColor(255, 0, 0);
                g.drawRect(99, 219, 110, 40);
                g.drawRect(100, 220, 110, 40);
            }

            if (frameCounter == 3 || frameCounter == 4) {
            	g.setColor(0, 255, 0);
                g.drawRect(99, 219, 110, 40);
                g.drawRect(100, 220, 110, 40);
            }
        }

    }

    /**
     * Advances the state machine by one frame. It works on a local copy of `state` and writes it
     * back at the end.
     */
    public final void update() {
        int stoppedReels;
        int matchCount;
        int[] matchCountsPerSymbol;
        int currentState = state;


        switch (currentState) {
            // Counts 9 frames, then moves to -1 without resetting frameCounter.
            case -2:
                if (++frameCounter > 8) {
                    currentState = -1;
                }
                break;
            // Posts the intro message only once, then waits for GameCanvas to clear it.
            case -1:
                if (!messageShown) {
                    GameCanvas.setMessage("试试手气如何", 30, 15);
                    messageShown = true;
                }

                if (GameCanvas.messageText == null) {
                    currentState = 1;
                }
                break;
            // Pause of 15 frames before betting is allowed again.
            case 0:
                ++frameCounter;
                if (frameCounter > 14) {
                    currentState = 1;
                    frameCounter = 0;
                }
                break;
            // Keeps the betting prompt posted whenever the message line is empty, and cycles the
            // blink counter.
            case 1:
                ++frameCounter;
                if (GameCanvas.messageText == null) {
                    GameCanvas.setMessage("选择下注倍数，按5键开始摇奖", 200, 15);
                }

                if (frameCounter > 5) {
                    frameCounter = 0;
                }
                break;
            // Speeds all three reels up together and scrolls them.
            case 2:
                stoppedReels = 0;

                for (byte i = 0; i < 3; i++) {
                    if (reelSpeeds[i] < this.maxSpeed) {
                        reelSpeeds[i] += accelerationSteps[i];
                    } else {
                        reelSpeeds[i] = this.maxSpeed;
                        // Bit i is set for each reel at maxSpeed. The mask is rebuilt every frame.
                        stoppedReels |= 1 << i;
                    }

                    // At maxSpeed this adds 14 pixels per frame.
                    reelOffsets[i] += reelSpeeds[i] >> 10;
                    // Crossing a cell edge keeps the remainder and shifts the strip down one
                    // symbol.
                    if (reelOffsets[i] >= 32) {
                        reelOffsets[i] -= 32;
                        symbolsPassed[i] = symbolsShown[i];
                        symbolsShown[i] = symbolsComing[i];
                        symbolsComing[i] = symbolsNext[i];
                        // Symbols cycle 4, 3, 2, 1, 0 and then wrap back to 4.
                        --symbolsNext[i];
                        if (symbolsNext[i] < 0) {
                            symbolsNext[i] = 4;
                        }
                    }
                }



                ++frameCounter;
                // A mask of 7 means all three reels are at full speed. This first happens on the
                // frame after reel 2's 30th step.
                if (stoppedReels == 7) {
                    currentState = 99;
                    frameCounter = 0;
                }

                if (frameCounter > 5) {
                    frameCounter = 0;
                }
                break;
            case 3:
            // State 99 keeps the reels spinning but ignores keys. After 21 frames it becomes state
            // 3, where the player may stop them.
            case 99:

                if (currentState == 99) {
                    ++waitCounter;
                    if (waitCounter > 20) {
                        currentState = 3;
                        waitCounter = 0;
                    }
                }

                if (GameCanvas.messageText == null && currentState == 3) {
                    GameCanvas.setMessage("按5键停止", 200, 15);
                }

                // 已完全停下的转轮位掩码
                stoppedReels = 0;

                for (byte i = 0; i < 3; i++) {
                    // Only a reel marked by onKey slows down. At minSpeed it moves to stage 2, and
                    // the highlight is re-enabled if reels remain.
                    if (reelStopped[i] == 1 && reelSpeeds[i] > minSpeed) {
                        reelSpeeds[i] -= deceleration;
                        if (reelSpeeds[i] <= minSpeed) {
                            reelSpeeds[i] = minSpeed;
                            reelStopped[i] = 2;
                            ++stoppedCount;
                            if (stoppedCount < 3) {
                                canSelect = true;
                            }
                        }
                    }

                    // A locked reel no longer scrolls and counts toward the all-stopped mask.
                    if (reelStopped[i] != 3) {
                        reelOffsets[i] += reelSpeeds[i] >> 10;
                    } else {
                        stoppedReels |= 1 << i;
                    }

                    // A stage-2 reel snaps to offset 0 at its next cell edge, so it stops with a
                    // whole symbol centred in the window.
                    if (reelOffsets[i] >= 32) {
                        if (reelStopped[i] == 2) {
                            reelOffsets[i] = 0;
                            reelStopped[i] = 3;
                        } else {
                            reelOffsets[i] -= 32;
                        }

                        symbolsPassed[i] = symbolsShown[i];
                        symbolsShown[i] = symbolsComing[i];
                        symbolsComing[i] = symbolsNext[i];
                        --symbolsNext[i];
                        if (symbolsNext[i] < 0) {
                            symbolsNext[i] = 4;
                        }
                    }
                }

                // All three reels locked: go to payout.
                if (stoppedReels == 7) {
                    currentState = 4;
                    frameCounter = 0;
                }

                ++frameCounter;
                if (frameCounter > 5) {
                    frameCounter = 0;
                }
                break;
            case 4:

                // Tallies how many windows show each symbol.
                matchCountsPerSymbol = new int[5];

                for (int i = 0; i < 3; i++) {
                    ++matchCountsPerSymbol[symbolsShown[i]];
                }

                matchCount = 0;

                for (byte i = 0; i < matchCountsPerSymbol.length; i++) {
                	int temp;
                    // The three counts add up to 3, so at most one symbol can reach 2 or 3. Each
                    // spin pays at most one prize.
                    if (matchCountsPerSymbol[i] == 2) {
                        if (i == 3) {
                        	temp = 25 * betMultiplier;
                            // With multiplier 1 and 9990 coins, 9990+25 is at least 10000, so the
                            // total becomes 9515 and one card is added to itemCounts[3].
                            if (GameCanvas.coinCount + temp < 10000) {
                                GameCanvas.coinCount += temp;
                                GameCanvas.setMessage("获得" + temp + "个金币", 200, 30);
                            } else {
                                GameCanvas.coinCount = GameCanvas.coinCount + temp - 500;
                                ++GameCanvas.itemCounts[3];
                                GameCanvas.setMessage("获得" + temp + "个金币,已转成金币卡", 200, 30);
                            }
                        } else if (i == 4) {
                        	// A pair of symbol 4 pays 100 carrots per multiplier step.
                        	temp = 100 * betMultiplier;
                            GameCanvas.bonusCarrots += temp;
                            GameCanvas.setMessage("获得" + temp + "根萝卜", 200, 30);
                        } else {
                        	// Any other symbol pays one item per multiplier step.
                        	int itemId = itemIds[i];
                            GameCanvas.setMessage("获得" + 1 * betMultiplier + "个" + ItemNames.names[itemId], 200, 30);
                            GameCanvas.itemCounts[i] += 1 * betMultiplier;
                        }

                        matchCount = 1;
                    } else if (matchCountsPerSymbol[i] == 3) {
                        if (i == 3) {
                        	// Three coin symbols pay 30 per multiplier step. A total that would
                        	// reach 10000 is set to 9999 and no message is posted.
                        	temp = 30 * betMultiplier;
                            if (GameCanvas.coinCount + temp < 10000) {
                                GameCanvas.coinCount += temp;
                                GameCanvas.setMessage("获得" + temp + "个金币", 200, 30);
                            } else {
                                GameCanvas.coinCount = 9999;
                            }
                        } else if (i == 4) {
                        	temp = 200 * betMultiplier;
                            GameCanvas.bonusCarrots += temp;
                            GameCanvas.setMessage("获得" + temp + "根萝卜", 200, 30);
                        } else {
                        	int itemId = itemIds[i];
                            GameCanvas.setMessage("获得" + 2 * betMultiplier + "个" + ItemNames.names[itemId], 200, 30);
                            GameCanvas.itemCounts[i] += 2 * betMultiplier;
                        }

                        matchCount = 3;
                    }
                }

                if (matchCount == 0) {
                    GameCanvas.setMessage("很遗憾，没中奖！", 200, 30);
                }

                // Payout runs once; state 0 then waits 15 frames before betting resumes.
                currentState = 0;
        }

        this.state = (byte) currentState;
    }

    /**
     * Fresh arrays put every reel back at stage 0 and speed 0. Offsets and the symbol strip carry
     * over from the previous spin.
     */
    private void resetReels() {
        reelStopped = null;
        reelStopped = new byte[3];
        reelSpeeds = null;
        reelSpeeds = new int[3];
        stoppedCount = 0;
        canSelect = true;
    }

    /**
     * Handles key codes for the current state. Keys in states 2, 99 and 4 are ignored.
     */
    public final void onKey(int code) {
        switch (state) {
            case 0:
                switch (code) {
                    // 53 is the key code for the 5 key on the numeric keypad.
                    case 5:
                    case 53:
                        GameCanvas.messageText = null;
                        state = 1;
                        break;
                }
                return;
            case 1:

                switch (code) {
                    // 50 is the key code for the 2 key; it raises the multiplier.
                    case 1:
                    case 50:
                        if (betMultiplier < 3) {
                            ++betMultiplier;
                        }
                        break;
                    case 2:
                    // 56 is the key code for the 8 key; it lowers the multiplier.
                    case 56:
                        if (betMultiplier > 1) {
                            --betMultiplier;
                        }
                        break;
                    case 5:
                    case 53:
                        if (betTens < 3) {
                            // A spin costs 25 coins per multiplier step, so multiplier 2 needs 50
                            // coins.
                            if (GameCanvas.coinCount >= betMultiplier * 25) {
                                GameCanvas.coinCount -= betMultiplier * 25;
                                ++betTens;
                                GameCanvas.lotteryTries = betTens;
                                resetReels();
                                state = 2;
                            } else {
                                GameCanvas.setMessage("金币不够！", 30, 15);
                            }
                        } else {
                            GameCanvas.setMessage("本关机会用完啦,下次吧！", 30, 15);
                            // Once all 3 tries are used, the machine stays in state 10, which
                            // neither update nor onKey handles.
                            state = 10;
                        }

                        return;
                }

                return;
            case 3:
                switch (code) {
                    case 5:
                    case 53:
                    	byte ready = -1;
                        boolean stopped = false;

                        // Looks for a reel that is still slowing down and for the lowest-index
                        // reel still spinning.
                        for (byte i = 0; i < 3; i++) {
                            if (reelStopped[i] == 1) {
                                stopped = true;
                            } else if (reelStopped[i] == 0) {
                                if (ready == -1) {
                                    ready = i;
                                } else if (i < ready) {
                                    ready = i;
                                }
                            }
                        }

                        // Only one reel may be slowing at a time; a press during that is ignored.
                        if (stopped) {
                            return;
                        }

                        // Starts the chosen reel slowing, hides the highlight until it reaches
                        // minSpeed, and plays the spin action once.
                        if (ready != -1) {
                            reelStopped[ready] = 1;
                            canSelect = false;
                            spinPending = true;
                            spinAnimation.setActionSpeed(1, 2);
                            return;
                        }
                    break;
                }
        }

    }
}
