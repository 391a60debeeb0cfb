/*
 * Implements a robot that walks left along a lane of a 48-pixel grid and attacks the units it
 * overlaps in its row. The kinds a3 and a5 instead run their own scripted state machines, which
 * can span several lanes. loadTables parses per-kind stats once into static arrays indexed by
 * kind, and the constructor reads them, so loadTables must run before any Robot is built. Each
 * tick, update advances the byte field state and recomputes the grid cell from the pixel position;
 * takeDamage and stun are called from outside and switch that state. paint draws the robot and
 * also applies the damage of the a5 chain and beam attacks, so that damage follows paint calls
 * rather than update calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Robot {
    /**
     * Per-kind tables filled by loadTables, all of the same length and indexed by the kind byte;
     * every instance reads them by its own kind.
     */
    public static String[] names;
    public static String[] kinds;
    public static String[] palettes;
    public static byte[] tiers;
    public static byte[] speeds;
    public static int[] moveIntervals;
    public static int[] attackDelays;
    public static int[] costs;
    public static int[] maxHealths;
    public static int[] powers;
    public static int[] hitBoxXs;
    public static int[] hitBoxYs;
    public static int[] bodyXs;
    public static int[] bodyYs;
    public static boolean[] multiLane;
    public static byte[] ranks;

    /**
     * True until the first qualifying hit on kinds a0 or a1. While true, update plays the
     * animation action equal to state; afterwards it plays state + 1.
     */
    public boolean fresh = false;
    public Sprite walkSprite;
    public Sprite hitSprite;
    /**
     * Set by takeDamage; paint then draws hitSprite instead of walkSprite and clears this flag
     * after two paint calls, counted in flashTimer.
     */
    public boolean flashing;
    public byte flashTimer;
    public Sprite effectSprite;
    public Sprite deathSprite;
    public Sprite hitEffect;
    /**
     * Multi-lane robots have four hit-effect slots, one per lane, drawn 48 pixels apart
     * vertically. Single-lane robots use hitEffect instead.
     */
    public Sprite[] hitEffects;
    public boolean[] hitEffectActive;
    public Sprite whirlSprite; // whirl.png
    public boolean showWhirl;
    /**
     * Pixels moved per movement step; a0 gains one more on its first hit.
     */
    public byte step = 1;
    public int moveInterval = 0;
    public int attackDelay = 10;
    public int health;
    public int power;
    public boolean multiLaneRobot;
    /**
     * Behaviour state: -5 is dying, 2 is choosing between attacking and walking, 4 is walking, 6
     * is attacking, 8 is a hit reaction, 13 is stunned and 14 is a timed wait. a3 and a5 give the
     * numbers their own meanings in updateGiant and updateBoss.
     */
    public byte state = 2;
    public int stateTimer = 0;
    /**
     * Tick counter compared against attackDelay or moveInterval by updateTarget; state 14 reuses
     * it for its wait.
     */
    public int counter;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    /**
     * Grid cell derived from x and y; updatePosition rounds it away from the exact cell when the
     * pixel position is between cells.
     */
    public int column;
    public int row;
    /**
     * Lane the robot was created in; set only by the grid-coordinate constructor path.
     * updatePosition uses it to decide which way to round a row that is off the grid.
     */
    public int startRow;
    public boolean dead;
    public byte kind;
    public boolean visible = true;
    public Image shadowImage;
    /**
     * Diameter of the yellow ring drawn on the minimap after a hit; it shrinks from 10 by 2 every
     * second tick and wraps back to 10.
     */
    public int circleRadius = 10;
    public boolean struck = false;
    public boolean effectActive = false;
    public int targetIndex;
    public int secondTargetIndex;
    public int tickCounter;
    /**
     * Number of full shrink cycles of the minimap ring still to run; takeDamage sets it to 2,
     * which lasts 16 ticks.
     */
    public byte shrinkTimer = 0;
    public boolean pushing = false;
    /**
     * Vertical draw offset for knockback: -5 for four ticks after a knockback hit, then 0.
     */
    public int pushOffset = 0;
    public int pushTimer;
    public int chargeCounter;

    /**
     * State to return to when a stun ends; kept unchanged if stun is called again during a stun.
     */
    public byte savedState;
    public int stunCounter;
    public int stunDuration = 0;
    public boolean enraged = false;
    /**
     * Targets of the current a5 attack. The chain stores grid tile and row here; the beams store
     * pixel coordinates. targetIdx holds the matching indices into GameCanvas.units.
     */
    public int[] targetXs;
    public int[] targetYs;
    public int[] targetIdx;
    public Sprite chainSprite;
    public boolean chaining;
    public Sprite beamSprite;
    public boolean beaming = false;
    public int[] beamXs;
    public int[] beamYs;
    public int beamSpeed = 10;
    public int[] beamStepXs;
    public int[] beamStepYs;
    /**
     * Per-beam progress: 1 is moving on both axes, 2 has reached the target x, 3 has reached the
     * target y, 4 plays the impact animation, and -5 is done.
     */
    public byte[] beamPhases;
    public Sprite[] beamSprites;
    public Sprite howlSprite;

    /**
     * Parses robots.das as a flat list of '|'-separated fields, in records of 15. For example, 45
     * fields give 3 kinds. Field 0 of each record is never read. The size and offset fields are
     * "a,b" pairs, and field 13 marks a multi-lane kind unless it is exactly "0".
     */
    public static void loadTables() {
        String data = CommonUtil.readResourceString("/robots.das");
        String[] rows = CommonUtil.splitString(data, "|");
        int length = rows.length;
        // each record has 15 '|'-separated fields
        int count = rows.length / 15;
        names = new String[count];
        kinds = new String[count];
        palettes = new String[count];
        tiers = new byte[count];
        speeds = new byte[count];
        moveIntervals = new int[count];
        attackDelays = new int[count];
        costs = new int[count];
        maxHealths = new int[count];
        powers = new int[count];
        hitBoxXs = new int[count];
        hitBoxYs = new int[count];
        bodyXs = new int[count];
        bodyYs = new int[count];
        multiLane = new boolean[count];
        ranks = new byte[count];
        int index = 0;

        // base walks record by record while index counts kinds, so index reaches count when the
        // loop ends. This only holds if the field count is an exact multiple of 15.
        for (int base = 0; base < length; base += 15) {
            names[index] = rows[base + 1];
            kinds[index] = rows[base + 2];
            palettes[index] = rows[base + 3];
            tiers[index] = Byte.parseByte(rows[base + 4]);
            speeds[index] = Byte.parseByte(rows[base + 5]);
            moveIntervals[index] = Integer.parseInt(rows[base + 6]);
            attackDelays[index] = Integer.parseInt(rows[base + 7]);
            costs[index] = Integer.parseInt(rows[base + 8]);
            maxHealths[index] = Integer.parseInt(rows[base + 9]);
            powers[index] = Integer.parseInt(rows[base + 10]);
            String sizeString = rows[base + 11];
            // Splits the "x,y" pair into its two integers; both parts must be present.
            String[] sizeParts = CommonUtil.splitString(sizeString, ",");
            hitBoxXs[index] = Integer.parseInt(sizeParts[0]);
            hitBoxYs[index] = Integer.parseInt(sizeParts[1]);
            String offsetString = rows[base + 12];
            String[] offsetParts = CommonUtil.splitString(offsetString, ",");
            bodyXs[index] = Integer.parseInt(offsetParts[0]);
            bodyYs[index] = Integer.parseInt(offsetParts[1]);
            // Any value other than the literal "0", including "00", counts as true.
            multiLane[index] = !rows[base + 13].equals("0");
            ranks[index] = Byte.parseByte(rows[base + 14]);
            index++;
        }

    }

    /**
     * Builds a robot of the given kind, at a pixel position when usePixels is true or at a grid
     * cell otherwise. Health and power grow with GameCanvas.difficulty: a kind with max health 10
     * and power 3 at difficulty 2 starts with 14 health and 5 power.
     */
    public Robot(int xIn, int yIn, int kindIndex, boolean usePixels) {
        fresh = true;
        kind = (byte) kindIndex;
        moveInterval = moveIntervals[kindIndex];
        step = speeds[kindIndex];
        attackDelay = attackDelays[kindIndex];
        multiLaneRobot = multiLane[kindIndex];
        // maxHealths itself is not raised, so percentage checks against it in takeDamage use the
        // unscaled value.
        health = maxHealths[kindIndex] + GameCanvas.difficulty * 2;
        this.power = powers[kindIndex] + GameCanvas.difficulty;

        // Sprite sheets per kind: a2, a4 and a5 use two images, a3 uses three and also gets the
        // howl sprite, and other kinds use one. The hit sprite always shares the images and
        // coordinates but loads the kind's "_w.plt" palette.
        if (kinds[kindIndex].equals("a2")) {
            String[] imagePaths = new String[]{"/" + kinds[kindIndex] + ".png", "/a2_2.png"};
            String coordsPath = "/" + kinds[kindIndex] + ".crd";
            this.walkSprite = new Sprite(imagePaths, coordsPath, palettes[kindIndex]);
            String hitPaletteString = "/" + kinds[kindIndex] + "_w.plt";
            hitSprite = new Sprite(imagePaths, coordsPath, hitPaletteString);
        } else if (kinds[kindIndex].equals("a3")) {
            String[] imagePaths = new String[]{"/" + kinds[kindIndex] + ".png", "/a3_2.png", "/a3_3.png"};
            String coordsPath = "/" + kinds[kindIndex] + ".crd";
            walkSprite = new Sprite(imagePaths, coordsPath, palettes[kindIndex]);
            hitSprite = new Sprite(imagePaths, coordsPath, "/" + kinds[kindIndex] + "_w.plt");
            initHowl();
        } else if (kinds[kindIndex].equals("a4")) {
            String[] imagePaths = new String[]{"/" + kinds[kindIndex] + ".png", "/" + kinds[kindIndex] + "_2.png"};
            String coordsPath = "/" + kinds[kindIndex] + ".crd";
            this.walkSprite = new Sprite(imagePaths, coordsPath, palettes[kindIndex]);
            String hPaletteString = "/" + kinds[kindIndex] + "_w.plt";
            hitSprite = new Sprite(imagePaths, coordsPath, hPaletteString);
        } else if (kinds[kindIndex].equals("a5")) {
            String[] imagePaths = new String[]{"/" + kinds[kindIndex] + "_1.png", "/" + kinds[kindIndex] + "_2.png"};
            String coordsPath = "/" + kinds[kindIndex] + ".crd";
            this.walkSprite = new Sprite(imagePaths, coordsPath, palettes[kindIndex]);
            String hitPalettePath = "/" + kinds[kindIndex] + "_w.plt";
            hitSprite = new Sprite(imagePaths, coordsPath, hitPalettePath);
        } else {
            String[] imagePaths = new String[]{"/" + kinds[kindIndex] + ".png"};
            String coordsPath = "/" + kinds[kindIndex] + ".crd";
            this.walkSprite = new Sprite(imagePaths, coordsPath, palettes[kindIndex]);
            this.hitSprite = new Sprite(imagePaths, coordsPath, "/" + kinds[kindIndex] + "_w.plt");
        }

        if (kinds[kindIndex].equals("a3") || kinds[kindIndex].equals("a5")) {
            shadowImage = CommonUtil.loadImageCached("/bigShadow.png");
        } else {
            shadowImage = CommonUtil.loadImageCached("/shadow.png");
        }

        // Multi-lane robots get one hit-effect sprite per slot so that hits in different lanes
        // animate independently; takeDamage picks the slot.
        if (multiLaneRobot) {
            hitEffects = new Sprite[4];
            hitEffectActive = new boolean[4];
            for (byte slot = 0; slot < hitEffects.length; ++slot) {
                String[] imagePaths = new String[]{"/ah.png"};
                String coordsPath = "/ah.crd";
                hitEffects[slot] = new Sprite(imagePaths, coordsPath);
                hitEffects[slot].setAction(0);
            }
        } else {
            hitEffect = new Sprite(new String[]{"/ah.png"}, "/ah.crd");
            hitEffect.setAction(0);
        }

        deathSprite = new Sprite(new String[]{"/ad.png"}, "/ad.crd");
        deathSprite.setAction(0);
        whirlSprite = new Sprite(new String[]{"/whirl.png"}, "/whirl.crd");
        whirlSprite.setActionWithRepeats(0, 2, -1);
        showWhirl = false;
        // Pixel to grid uses the same per-kind origin offsets that the grid path adds. For
        // example, a default kind at x = 155 and y = 220 gives column (155 - 11) / 48 = 3 and row
        // (220 - 124) / 48 = 2. startRow keeps its default 0 on this path.
        if (usePixels) {
            x = xIn;
            y = yIn;
            if (!kinds[kindIndex].equals("a3") && !kinds[kindIndex].equals("a5")) {
                if (kinds[kindIndex].equals("a4")) {
                    column = (x - 11) / 48;
                    row = (y - 0 - 92) / 48;
                } else {
                    column = (x - 11) / 48;
                    row = (y - 32 - 92) / 48;
                }
            } else {
                column = (x - 50) / 48;
                row = (y - 32 - 92) / 48;
            }
        } else {
            // Grid to pixel: cell (3, 2) of a default kind becomes x = 3*48 + 11 = 155 and y =
            // 2*48 + 32 + 92 = 220. The 92 is the top of the play field used throughout the class.
            column = xIn;
            row = startRow = yIn;
            if (kinds[kindIndex].equals("a3")) {
                x = column * 48 + 50;
                y = row * 48 + 32 + 92;
            } else if (kinds[kindIndex].equals("a5")) {
                x = column * 48 + 25;
                y = row * 48 + 0 + 92;
            } else if (kinds[kindIndex].equals("a4")) {
                x = column * 48 + 11;
                y = row * 48 + 0 + 92;
            } else {
                x = column * 48 + 11;
                y = row * 48 + 32 + 92;
            }
        }

        dead = false;

        // a3 starts by walking in (its state 4) and a5 starts idle (state 0) with a looping
        // action; other kinds start in the decision state.
        state = 2;
        if (kinds[kindIndex].equals("a3")) {
            state = 4;
        } else if (kinds[kindIndex].equals("a5")) {
            state = 0;
            walkSprite.setActionWithRepeats(0, 2, -1);
        }

        // Night mode hides the robot until the walking logic finds that the cell ahead is
        // occupied.
        if (StageScreen.nightMode) {
            visible = false;
        }

        pushing = false;
        pushOffset = 0;
        pushTimer = 0;
    }

    /**
     * Draws the robot on the minimap strip, which sits at 73 + minimapX and is clipped to 100 -
     * 2*minimapX by 18 pixels. Pixel x is scaled by 10/48, so x = 155 maps to 73 + 32; each row is
     * 4 pixels tall. The clip is reset to the full screen afterwards.
     */
    private void drawMinimapMark(Graphics g) {
        if (GameCanvas.gameState2 == 11 || GameCanvas.gameState2 == 13) {
            return;
        }
        // a3 and a5 appear only as a block at the last map column, 10 wide, or at the column just
        // past it, 5 wide and shifted left. The block turns red while the robot is flashing.
        if ((kinds[kind].equals("a3") || kinds[kind].equals("a5")) && state > -5) {
            if (flashing) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Both branches set the same clip; a big robot at any other column draws nothing.
            if (column == GameCanvas.mapColumns - 1) {
                g.setClip(73 + GameCanvas.minimapX, 301 - GameCanvas.minimapY, 100 - GameCanvas.minimapX * 2, 18);
                g.fillRect(73 + column * 10 + GameCanvas.minimapX, 303 - GameCanvas.minimapY, 10, 14);
            } else if (column == GameCanvas.mapColumns) {
                g.setClip(73 + GameCanvas.minimapX, 301 - GameCanvas.minimapY, 100 - GameCanvas.minimapX * 2, 18);
                g.fillRect(73 + column * 10 + GameCanvas.minimapX - 5, 303 - GameCanvas.minimapY, 5, 14);
            }
            g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
            return;
        }
        // State -5 and below is dying, so dying robots vanish from the minimap.
        if (state > -5) {
            g.setClip(73 + GameCanvas.minimapX, 301 - GameCanvas.minimapY, 100 - GameCanvas.minimapX * 2, 18);
            // The ring stays centred on the dot because its top-left corner is pulled back by half
            // its current diameter.
            if (shrinkTimer > 0) {
                g.setColor(0xFFFF00);
                g.drawArc(73 + x * 10 / 48 - circleRadius / 2 + GameCanvas.minimapX, 303 + row * 4 - circleRadius / 2 - GameCanvas.minimapY, circleRadius, circleRadius, 0, 360);
            }
            g.setColor(0xFFFFFF);
            g.fillRect(73 + x * 10 / 48 + GameCanvas.minimapX, 303 + row * 4 - GameCanvas.minimapY, 2, 2);
            g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws one frame. The minimap mark comes first, so a robot hidden at night still shows there.
     * paint also advances hitSprite flashing, the hit effects, the chain and the beams, so calling
     * it more or less often changes their timing.
     */
    public final void paint(Graphics g) {
        drawMinimapMark(g);
        // State 11 of GameCanvas.gameState2 draws hidden robots anyway, matching the minimap,
        // which draws nothing in that state.
        if (!this.visible && GameCanvas.gameState2 != 11) {
            return;
        }
        // The width >> 1 binds after the additions, so the first argument is (x + offsetX - width)
        // / 2. Off-screen robots still draw the chain and beams, whose positions are independent
        // of the robot body.
        if (CommonUtil.isOffScreen(x + Camera.offsetX - width >> 1, width >> 1)) {
            drawChain(g);
            drawBeams(g);
            return;
        }

        // A null walkSprite skips the whole body, including shadow, whirl and effect. Shadow
        // offsets differ per kind because a3 and a5 use the larger shadow image.
        if (state != -5) {
            if (walkSprite != null) {
                if (kinds[kind].equals("a4")) {
                    g.drawImage(shadowImage, x + Camera.offsetX - 5, y + GameCanvas.cooldown + 32, 0);
                } else if (!kinds[kind].equals("a3") && !kinds[kind].equals("a5")) {
                    g.drawImage(shadowImage, x + Camera.offsetX - 5, y + GameCanvas.cooldown + 3, 0);
                } else {
                    g.drawImage(shadowImage, x + Camera.offsetX - 35, y + GameCanvas.cooldown - 25, 0);
                }

                if (showWhirl) {
                    whirlSprite.advance();
                    whirlSprite.draw(g, x + Camera.offsetX, y - height - 3 + GameCanvas.cooldown);
                }

                // flashTimer reaches 2 on the second paint after a hit, so the white flash shows
                // for exactly two frames unless another hit sets it again.
                if (flashing) {
                    hitSprite.draw(g, x + Camera.offsetX, y + GameCanvas.cooldown + pushOffset);
                    ++flashTimer;
                    if (flashTimer > 1) {
                        flashTimer = 0;
                        flashing = false;
                    }
                } else {
                    walkSprite.draw(g, x + Camera.offsetX, y + GameCanvas.cooldown + pushOffset);
                }

                if (effectActive) {
                    effectSprite.draw(g, x + Camera.offsetX, y - height - 3 + GameCanvas.cooldown);
                }

                if (XMIDlet.debug) {
                    g.setColor(0xFF0000);
                    g.drawString(new StringBuffer().append(health).toString(), screenX + (width >> 1) + Camera.offsetX, screenY - 10 + GameCanvas.cooldown, 0);
                }
            }
        } else if (deathSprite.frameIndex <= deathSprite.frameCount - 1) {
            // The death animation is drawn only while frameIndex is still a valid frame; update
            // sets dead once it runs past the end.
            deathSprite.draw(g, x + Camera.offsetX, y - 30 + GameCanvas.cooldown);
        }

        // Each active slot is drawn one lane lower (slot * 48), advanced, and switched off and
        // rewound after its last frame.
        if (multiLaneRobot) {
            for (byte slot = 0; slot < hitEffects.length; ++slot) {
                if (hitEffectActive[slot]) {
                    hitEffects[slot].draw(g, screenX + 7 + Camera.offsetX, screenY + 40 + slot * 48 + GameCanvas.cooldown);
                    hitEffects[slot].advance();
                    if (hitEffects[slot].frameIndex >= hitEffects[slot].frameCount) {
                        hitEffects[slot].frameIndex = 0;
                        hitEffectActive[slot] = false;
                    }
                }
            }
        } else if (shrinkTimer > 0 && hitEffect.frameIndex <= hitEffect.frameCount - 1) {
            // The single-lane hit effect is tied to shrinkTimer, so it is visible only during the
            // 16 ticks after a non-fatal hit.
            hitEffect.draw(g, screenX + 7 + Camera.offsetX, screenY + 30 + GameCanvas.cooldown);
        }

        drawChain(g);
        drawBeams(g);
    }

    /**
     * Advances the robot by one tick. a3 and a5 delegate entirely to their own updates; all other
     * kinds share the state machine below. The knockback timer at the end runs for every kind.
     */
    public final void update() {
        int frame;
        if (kinds[kind].equals("a3")) {
            updateGiant();
        } else if (kinds[kind].equals("a5")) {
            updateBoss();
        } else {
            // With tickCounter reset to 0 by takeDamage, the ring goes 8, 6, 4, 2 on ticks 2, 4, 6
            // and 8, wraps to 10 and decrements shrinkTimer. Two cycles end on tick 16.
            if (shrinkTimer > 0) {
                ++tickCounter;
                if (tickCounter % 2 == 0) {
                    circleRadius -= 2;
                    if (circleRadius <= 2) {
                        circleRadius = 10;
                        --shrinkTimer;
                    }
                }
                hitEffect.advance();
            }
            // Fresh robots play action number = state; once a0 or a1 lose freshness they play the
            // next action, which is their alternate set. State 8 always plays action 8.
            frame = fresh ? state : state + 1;
            if (state == 8) {
                frame = 8;
            }

            // The action is not switched while stunned, which freezes the pose. An a4 attacking
            // with an action above 8 is also left alone, so its drain sequence (actions 9 to 12)
            // is not reset to the plain attack action each tick.
            if (walkSprite.actionId != frame && state != 13 && (!kinds[kind].equals("a4") || state != 6 || walkSprite.actionId <= 8)) {
                walkSprite.setAction(frame);
                if (flashing) {
                    hitSprite.setAction(frame);
                }
            }

            switch (state) {
                // Dying: dead becomes true only when the death animation has advanced past its
                // last frame; whatever owns the robots must check dead.
                case -5:
                    deathSprite.advance();
                    if (deathSprite.frameIndex == deathSprite.frameCount) {
                        dead = true;
                    }
                    break;
                // stateTimer counts 14 ticks here (it must exceed 13) before returning to the
                // decision state.
                case 0:
                    ++stateTimer;
                    if (stateTimer > 13) {
                        stateTimer = 0;
                        state = 2;
                        effectActive = false;
                    }
                    break;
                // While GameCanvas.gameState2 is 11 the robot neither attacks nor walks, but keeps
                // animating.
                case 2:
                    if (GameCanvas.gameState2 != 11) {
                        updateTarget();
                    }
                    if (walkSprite.frameIndex >= walkSprite.frameCount) {
                        walkSprite.frameIndex = 0;
                    }
                    break;
                // Walking: the animation is looped one frame early because frameIndex is wrapped
                // at frameCount - 1.
                case 4:
                    if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                        walkSprite.frameIndex = 0;
                    }
                    // Movement happens only on frames divisible by moveInterval, or on every tick
                    // if moveInterval is 0 or below. For example, moveInterval 3 moves on frames
                    // 0, 3, 6 and so on.
                    if (moveInterval <= 0 || walkSprite.frameIndex % moveInterval == 0) {
                        if (kinds[kind].equals("a2")) {
                            if (findTarget()) {
                                state = 2;
                                return;
                            }

                            // a2 checks for a target before each step and moves only while the
                            // sequence entry for the current frame is below 6, so it advances on
                            // part of its walk cycle only.
                            if (walkSprite.currentSequence.data[walkSprite.frameIndex] < 6) {
                                x -= step;
                            }
                        } else {
                            x -= step;
                        }

                        updatePosition();
                        // Near the left edge the robot checks the carrot of its own row. A carrot
                        // in state 0 is switched to state 1 and plays its reaction (action 3 from
                        // stage 8 on, 1 before). A carrot already in state 2 lets the robot reach
                        // x <= 11, which locks input and sets stageState to 4.
                        if (x < 30) {
                            byte carrotIndex;
                            for (carrotIndex = 0; carrotIndex < StageScreen.carrotRow.length && StageScreen.carrotRow[carrotIndex] != this.row; ++carrotIndex) {
                            }
                            if (StageScreen.carrotState[carrotIndex] == 2) {
                                if (x <= 11) {
                                    PlacementCursor.inputLocked = true;
                                    GameCanvas.stageState = 4;
                                    GameCanvas.banner = null;
                                }
                            } else if (StageScreen.carrotState[carrotIndex] == 0) {
                                // The carrot sprite action depends on the stage index: 3 from
                                // stage 8 on, 1 before.
                                StageScreen.carrotState[carrotIndex] = 1;
                                if (GameCanvas.stageIndex >= 8) {
                                    StageScreen.carrotSprites[carrotIndex].setActionWithRepeats(3, 1, 0);
                                } else {
                                    StageScreen.carrotSprites[carrotIndex].setActionWithRepeats(1, 1, 0);
                                }
                            }
                        }

                        // After every step the robot looks for a target again and goes back to
                        // state 2, where updateTarget applies the attack delay.
                        if (findTarget()) {
                            state = 2;
                            return;
                        }
                    }

                    // At night the robot is visible only while the cell one column to its left in
                    // its row is occupied.
                    if (StageScreen.nightMode) {
                        visible = StageScreen.isOccupied(column - 1, row);
                    }
                    break;
                // Attacking. A missing or removed target ends the attack. Kinds other than a2 and
                // a4 also stop once the boxes no longer overlap, but the rest of this tick still
                // runs.
                case 6:
                    if (targetIndex != -1 && GameCanvas.units[targetIndex] != null) {
                        if (!kinds[kind].equals("a4") && !kinds[kind].equals("a2")) {
                            // Argument order differs from findTarget, but the check is the same
                            // rectangle overlap between the unit body and the robot box.
                            if (!CommonUtil.rectsOverlap(GameCanvas.units[targetIndex].bodyX, GameCanvas.units[targetIndex].bodyY, GameCanvas.units[targetIndex].bodyWidth, GameCanvas.units[targetIndex].bodyHeight, screenX - 0, screenY, width, height) ) {
                                state = 2;
                            }
                        }

                        // Damage lands once per attack, on the first frame whose animation part
                        // has bounds; struck is cleared by updateTarget when the next attack
                        // starts. a2 hits its second target in the same strike.
                        if (!struck && walkSprite.currentPart.hasBounds) {
                            Unit unit = GameCanvas.units[targetIndex];
                            unit.takeDamage(power);

                            if (kinds[kind].equals("a2") && secondTargetIndex != -1 && GameCanvas.units[secondTargetIndex] != null) {
                                Unit unit2 = GameCanvas.units[secondTargetIndex];
                                unit2.takeDamage(power);
                            }
                            struck = true;
                        }

                        // Other kinds end the attack on the last animation frame. a4 instead runs
                        // its multi-step sequence for as long as findTarget still sees a unit.
                        if (!kinds[kind].equals("a4")) {
                            if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                                state = 2;
                            }
                        } else if (findTarget()) {
                            // After the opening action, a4 switches to its drain action, 10 if its
                            // health is 2 or less and 9 otherwise. The hit sprite follows only
                            // while flashing.
                            if (walkSprite.actionId == 6 || walkSprite.actionId == 7) {
                                if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                                    if (health <= 2) {
                                        walkSprite.setActionSpeed(10, 2);
                                        if (flashing) {
                                            hitSprite.setActionSpeed(10, 2);
                                        }
                                    } else {
                                        walkSprite.setActionSpeed(9, 2);
                                        if (flashing) {
                                            hitSprite.setActionSpeed(9, 2);
                                        }
                                    }
                                }
                            } else if (walkSprite.actionId == 9 || walkSprite.actionId == 10) {
                                // Drains power from the target's energy every 10th tick. With
                                // power 3, energy 20 and chargeCounter starting at a multiple of
                                // 10, energy goes 17, 14, 11, 8, 5, 2. Blinking starts below 7 and
                                // the drain ends after 60 ticks, when energy <= 3.
                                ++chargeCounter;
                                if (chargeCounter % 10 == 0) {
                                    GameCanvas.units[targetIndex].energy -= power;
                                }

                                // Blink toggles every second tick once energy falls below power *
                                // 2 + 1.
                                if (GameCanvas.units[targetIndex].energy < power * 2 + 1) {
                                    if (chargeCounter % 2 == 0) {
                                        GameCanvas.units[targetIndex].blinkOn = !GameCanvas.units[targetIndex].blinkOn;
                                    }
                                }

                                if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                                    walkSprite.frameIndex = 0;
                                }

                                // Switches to the finishing action (12 at low health, else 11) and
                                // forces the target's blink off.
                                if (GameCanvas.units[targetIndex].energy <= power) {
                                    GameCanvas.units[targetIndex].blinkOn = false;
                                    if (health <= 2) {
                                        walkSprite.setActionSpeed(12, 2);
                                        if (flashing) {
                                            hitSprite.setActionSpeed(12, 2);
                                        }
                                    } else {
                                        walkSprite.setActionSpeed(11, 2);
                                        if (flashing) {
                                            hitSprite.setActionSpeed(11, 2);
                                        }
                                    }
                                }
                            } else if (walkSprite.actionId == 11 || walkSprite.actionId == 12) {
                                // On the last frame of the finishing action the target is marked
                                // finished, its area is hidden at night, and the robot returns to
                                // the decision state.
                                if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                                    if (StageScreen.nightMode && targetIndex > -1) {
                                        GameCanvas.units[targetIndex].hideArea();
                                    }

                                    GameCanvas.units[targetIndex].finished = true;
                                    state = 2;
                                }
                            }
                        } else {
                            state = 2;
                        }
                    } else {
                        state = 2;
                    }
                    break;
                // Hit reaction set by takeDamage. It ends on the last walk frame; the effect
                // sprite may stop being shown earlier, once its own animation has run out.
                case 8:
                    if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                        effectActive = false;
                        state = 2;
                    }

                    if (effectSprite != null && effectSprite.frameIndex == effectSprite.frameCount) {
                        effectActive = false;
                    }
                    break;
                // Stunned: no animation advance; after stunDuration ticks all stun fields are
                // cleared and the saved state returns.
                case 13:
                    ++stunCounter;
                    if (stunCounter >= stunDuration) {
                        stunDuration = 0;
                        stunCounter = 0;
                        showWhirl = false;
                        state = savedState;
                    }
                    break;
                // Waits until counter exceeds attackDelay, then attacks if a target index is still
                // set, or goes back to deciding.
                case 14:
                    if (walkSprite.frameIndex >= walkSprite.frameCount) {
                        walkSprite.frameIndex = 0;
                    }

                    ++counter;
                    if (counter > attackDelay) {
                        counter = 0;
                        if (targetIndex >= 0) {
                            state = 6;
                        } else {
                            state = 2;
                        }
                    }
            }

            // Stunned robots freeze. A flashing hit sprite copies the walk frame before both
            // advance, so the white flash always shows the same pose.
            if (state != 13) {
                if (flashing) {
                    hitSprite.frameIndex = walkSprite.frameIndex;
                    hitSprite.advance();
                }
                walkSprite.advance();
            }

            if (effectActive) {
                effectSprite.advance();
            }
        }

        // Knockback lasts four ticks: pushTimer counts 1 to 4, then the offset is cleared.
        if (pushing) {
            ++pushTimer;
            if (pushTimer >= 4) {
                pushOffset = 0;
                pushing = false;
                pushTimer = 0;
            }
        }
    }

    /**
     * Runs once per tick in state 2. counter keeps rising between calls and is reset only on a
     * transition. With a target, the robot attacks once counter exceeds attackDelay (counter 11
     * for a delay of 10); without one, it walks once counter exceeds moveInterval.
     */
    private void updateTarget() {
        ++counter;
        boolean found;
        if (found = findTarget()) {
            if (counter > attackDelay && found) {
                state = 6;
                struck = false;
                counter = 0;
            }
        } else if (counter > moveInterval && !found) {
            state = 4;
            counter = 0;
        }
    }

    /**
     * Scans every live unit (phase above -5) in the robot's row. It clears and refills targetIndex
     * and secondTargetIndex and returns true if at least one unit is hit. The box checks use
     * screenX, screenY, width and height from the last updatePosition call, so they stay at their
     * zero defaults until the robot first moves.
     */
    private boolean findTarget() {
        Unit unit;
        boolean found = false;
        int xOffset = 0;
        targetIndex = -1;
        secondTargetIndex = -1;
        // a2 tests a box shifted 48 pixels (one cell) to the left, so it reaches one column
        // further.
        if (kinds[kind].equals("a2")) {
            xOffset = 48;
        }

        for (int index = 0; index < GameCanvas.units.length; ++index) {
            // A unit only counts if its tile is at or left of the robot's column (tile <= column).
            if ((unit = GameCanvas.units[index]) != null && unit.phase > -5 && unit.row == row) {
                if (!kinds[kind].equals("a4")) {
                    if (Unit.types[unit.kind].equals("r2") && kinds[kind].equals("a2")) {
                        // For a2 against r2 units, the unit body is shifted left by its
                        // retreatOffset before the overlap test.
                        if (CommonUtil.rectsOverlap(screenX - xOffset, screenY, width, height, unit.bodyX - unit.retreatOffset, unit.bodyY, unit.bodyWidth, unit.bodyHeight) && unit.tile <= column) {
                            if (kinds[kind].equals("a2")) {
                                // a2 keeps scanning after its first target and returns as soon as
                                // a second one is found; other kinds return on the first hit.
                                if (targetIndex == -1) {
                                    targetIndex = index;
                                    found = true;
                                } else if (secondTargetIndex == -1) {
                                    secondTargetIndex = index;
                                    return true;
                                }
                            } else {
                                targetIndex = index;
                                return true;
                            }
                        }
                    } else {
                        if (CommonUtil.rectsOverlap(screenX - xOffset, screenY, width, height, unit.bodyX, unit.bodyY, unit.bodyWidth, unit.bodyHeight) && unit.tile <= column) {
                            if (kinds[kind].equals("a2")) {
                                if (targetIndex == -1) {
                                    targetIndex = index;
                                    found = true;
                                } else if (secondTargetIndex == -1) {
                                    secondTargetIndex = index;
                                    return found;
                                }
                            } else {
                                targetIndex = index;
                                return true;
                            }
                        }
                    }
                } else if (Unit.types[unit.kind].equals("r2")) {
                    // a4 compares two 5x5 points, the robot's at (x + 12, y + 40) and the unit's
                    // at (pixelX + 12, pixelY + 12), so it needs a near exact position match
                    // rather than a body overlap. r2 units are again shifted by retreatOffset.
                    if (CommonUtil.rectsOverlap(x + 12, y + 40, 5, 5, unit.pixelX + 12 - unit.retreatOffset, unit.pixelY + 12, 5, 5) && unit.row == row) {
                        targetIndex = index;
                        return true;
                    }
                } else if (CommonUtil.rectsOverlap(x + 12, y + 40, 5, 5, unit.pixelX + 12, unit.pixelY + 12, 5, 5) && unit.row == row) {
                    targetIndex = index;
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * Refreshes the hit box from the current walk frame bounds and converts pixels back to a grid
     * cell, using the same per-kind origins as the constructor except a5, which uses a y origin of
     * 12 here.
     */
    private void updatePosition() {
        screenX = walkSprite.bounds.x + x;
        screenY = walkSprite.bounds.y + y;
        this.width = walkSprite.bounds.width;
        this.height = walkSprite.bounds.height;
        int offsetX;
        int offsetY;
        if (kinds[kind].equals("a3")) {
            offsetX = 50;
            offsetY = 32;
        } else if (kinds[kind].equals("a5")) {
            offsetX = 25;
            offsetY = 12;
        } else if (kinds[kind].equals("a4")) {
            offsetX = 11;
            offsetY = 0;
        } else {
            offsetX = 11;
            offsetY = 32;
        }

        // Any remainder rounds the column up. For example, x = 156 for a default kind gives 145 /
        // 48 = 3 with remainder 1, so column 4.
        column = (x - offsetX) / 48;
        if ((x - offsetX) % 48 != 0) {
            ++column;
        }

        // An off-grid row rounds away from startRow unless startRow is greater. For example, y =
        // 230 gives (230 - 124) / 48 = 2 with remainder 10; with startRow 2 the row becomes 3.
        row = (y - offsetY - 92) / 48;
        if ((y - offsetY - 92) % 48 != 0) {
            if (startRow > row) {
                --row;
            } else {
                ++row;
            }
        }
    }

    /**
     * Applies damage and returns true when it leaves health at 0 or below. slot chooses the
     * hit-effect lane for multi-lane robots. A multi-lane robot whose column is mapColumns + 1
     * ignores the hit and returns false.
     */
    public final boolean takeDamage(int damage, boolean knockback, int slot) {
        // Every other hit starts a flash; the hit sprite is set to the current walk action and
        // advanced once so it is ready to draw.
        if (multiLaneRobot && column == GameCanvas.mapColumns + 1) {
            return false;
        } else {
            boolean killed = false;
            health -= damage;
            flashing = true;
            hitSprite.setAction(walkSprite.actionId);
            hitSprite.advance();

            // a0 reacts to its first hit: a hit reaction (unless stunned), moving on every frame
            // one pixel faster, and a new th effect. Any old effect sprite is released first. a1
            // reacts only once health drops below half its unscaled maximum, for example below 5
            // of 10.
            if (fresh) {
                if (kinds[kind].equals("a0")) {
                    if (state != 13) {
                        state = 8;
                    }

                    moveInterval = 1;
                    step += 1;
                    if (effectSprite != null) {
                        effectSprite.release();
                        effectSprite = null;
                    }

                    effectSprite = new Sprite(new String[]{"/th.png"}, "/th.crd");
                    effectSprite.setActionWithRepeats(0, 4, 2);
                    effectActive = true;
                    fresh = false;
                } else if (kinds[kind].equals("a1")) {
                    if (health < maxHealths[kind] >> 1) {
                        if (state != 13) {
                            state = 8;
                        }

                        fresh = false;
                    }
                }
            }

            // Reaching zero starts the death state. A dying a4 turns its target's blink back on if
            // that unit is still alive.
            if (health <= 0) {
                state = -5;
                if (kinds[kind].equals("a4") && targetIndex > -1 && GameCanvas.units[targetIndex] != null && GameCanvas.units[targetIndex].phase > -5) {
                    GameCanvas.units[targetIndex].blinkOn = true;
                }

                killed = true;
            } else {
                if (multiLaneRobot) {
                    hitEffectActive[slot] = true;
                    hitEffects[slot].setAction(0);
                    // A multi-lane robot becomes enraged below 30% of its unscaled maximum, for
                    // example under 30 health out of 100; updateBoss then uses its faster attack
                    // loops.
                    if (health < maxHealths[kind] * 3 / 10) {
                        enraged = true;
                    }
                } else {
                    shrinkTimer = 2;
                    tickCounter = 0;
                    hitEffect.setAction(0);
                }

                if (knockback) {
                    pushing = true;
                    pushOffset = -5;
                    pushTimer = 0;
                }
            }

            if (multiLaneRobot) {
                // Progress is the percentage of health lost. For example, 40 health left out of
                // 100 gives 60.
                StageScreen.progress = 100 - health * 100 / maxHealths[kind];
            }

            return killed;
        }
    }

    /**
     * Releases and clears only the walk sprite; paint skips drawing the body once it is null.
     */
    public final void release() {
        walkSprite.release();
        walkSprite = null;
    }

    /**
     * Always costs one health, but multi-lane robots are never stunned. A fresh stun saves the
     * current state and adds to the stun length; stunDuration is 0 at that point, because ending a
     * stun clears it.
     */
    public final void stun(int duration) {
        health -= 1;
        if (multiLaneRobot) {
            return;
        }

        // A repeat stun replaces the remaining length instead of adding to it, and keeps the
        // originally saved state.
        if (state == 13) {
            stunDuration = duration;
        } else {
            whirlSprite.setActionWithRepeats(0, 2, -1);
            stunDuration += duration;
            savedState = state;
        }

        effectActive = false;
        showWhirl = true;
        state = 13;
    }

    /**
     * State machine for a3, where the animation action always equals the state number. The kind's
     * states 0 and 1 have no transitions here and are only left when another part of the program
     * changes state.
     */
    private void updateGiant() {
        if (walkSprite.actionId != state) {
            walkSprite.setAction(state);
        }

        if (walkSprite.frameIndex == walkSprite.frameCount) {
            walkSprite.frameIndex = 0;
        }

        switch (state) {
            case 2:
                // While the current sequence entry equals 9, the screen shakes (if it is not
                // already shaking) and every live unit takes 1 damage on each tick that frame is
                // shown.
                if (walkSprite.currentSequence.data[walkSprite.frameIndex] == 9) {
                    if (!GameCanvas.shaking) {
                        GameCanvas.startShake(40);
                    }

                    for (int index = 0; index < GameCanvas.units.length; ++index) {
                        if (GameCanvas.units[index] != null && GameCanvas.units[index].phase > -5) {
                            GameCanvas.units[index].takeDamage(1);
                        }
                    }
                }

                if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                    state = 0;
                }
                break;
            // Moves right until updatePosition reports column 11, then switches to state 1.
            case 3:
                x += step;
                updatePosition();
                if (column == 11) {
                    state = 1;
                }
                break;
            // Walks in from the right and stops at mapWidth - 30, forcing column 9 rather than
            // recomputing it.
            case 4:
                x -= step;
                updatePosition();
                if (StageScreen.nightMode) {
                    visible = StageScreen.isOccupied(column - 1, row);
                }

                if (x <= GameCanvas.mapWidth - 30) {
                    x = GameCanvas.mapWidth - 30;
                    state = 0;
                    column = 9;
                }
                break;
            // At the end of the howl animation the global howl flag is cleared.
            case 5:
                if (walkSprite.frameIndex == walkSprite.frameCount - 1) {
                    GameCanvas.bossHowling = false;
                    state = 1;
                }
        }

        walkSprite.advance();
        if (shrinkTimer > 0) {
            ++tickCounter;
            if (tickCounter % 2 == 0) {
                circleRadius -= 2;
                if (circleRadius <= 2) {
                    circleRadius = 10;
                    --shrinkTimer;
                }
            }
            hitEffect.advance();
        }

        // When a multi-lane robot's death animation finishes, the win delay starts and every other
        // robot still alive takes 25 damage in hit slot 2. The dying robot itself is skipped
        // because its state is -5.
        if (state == -5) {
            deathSprite.advance();
            if (deathSprite.frameIndex == deathSprite.frameCount) {
                dead = true;
                // Also used by updateBoss, which repeats this block.
                if (multiLaneRobot) {
                    GameCanvas.winDelay = 30;
                    for (int index = 0; index < GameCanvas.robots.length; ++index) {
                        if (GameCanvas.robots[index] != null && GameCanvas.robots[index].state > -5) {
                            GameCanvas.robots[index].takeDamage(25, false, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * State machine for a5. Its states 0 and 1 idle, state 2 fires beams and state 3 fires the
     * chain. An enraged boss loops instead of returning to idle. Both attacks fall back to idle
     * (or to state 1 when enraged) once GameCanvas.towerCount is 0.
     */
    private void updateBoss() {
        switch (state) {
            case 0:
                if (walkSprite.actionId != 0) {
                    walkSprite.setActionWithRepeats(0, 2, -1);
                }
                // Idle drift: one pixel left per tick until x is no more than mapWidth - 24.
                if (x > GameCanvas.mapWidth - 24) {
                    --x;
                    updatePosition();
                }
                break;
            case 1:
                // Actions 1 and 4 are the calm and enraged forms of the same step; the check
                // accepts either so a running loop is not restarted.
                if (walkSprite.actionId != 1 && walkSprite.actionId != 4) {
                    if (enraged) {
                        walkSprite.setActionSpeed(4, 2);
                    } else {
                        walkSprite.setActionSpeed(1, 2);
                    }
                }

                // Enraged loops the animation; calm returns to idle at the end.
                if (walkSprite.frameIndex >= walkSprite.frameCount) {
                    if (enraged) {
                        walkSprite.frameIndex = 0;
                    } else {
                        state = 0;
                    }
                }
                break;
            case 2:
                // Nothing to target: skip the attack.
                if (GameCanvas.towerCount == 0) {
                    if (enraged) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                    break;
                }

                if (walkSprite.actionId != 2 && walkSprite.actionId != 5) {
                    if (enraged) {
                        walkSprite.setActionSpeed(5, 2);
                    } else {
                        walkSprite.setActionSpeed(2, 2);
                    }
                }

                // Beams start on a bounded animation part, at sprite tick 0. Once the animation
                // ends, an enraged boss switches to action 4, which fails the check above, so
                // action 5 restarts on the next tick and the beam attack repeats while state stays
                // 2.
                if (walkSprite.currentPart.hasBounds && walkSprite.tick == 0) {
                    startBeams();
                }

                // A calm boss returns to idle once the beam animation ends.
                if (walkSprite.frameIndex >= walkSprite.frameCount) {
                    if (enraged) {
                        walkSprite.setActionSpeed(4, 2);
                    } else {
                        state = 0;
                    }
                }
                break;
            case 3:
                if (GameCanvas.towerCount == 0) {
                    if (enraged) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                    break;
                }

                if (walkSprite.actionId != 3 && walkSprite.actionId != 6) {
                    if (enraged) {
                        walkSprite.setActionSpeed(6, 2);
                    } else {
                        walkSprite.setActionSpeed(3, 2);
                    }
                }

                // The chain starts at tick 1 of a bounded part; the enraged repeat works the same
                // way as for the beams, using actions 6 and 4.
                if (walkSprite.currentPart.hasBounds && walkSprite.tick == 1) {
                    startChain();
                }

                if (walkSprite.frameIndex >= walkSprite.frameCount) {
                    if (enraged) {
                        walkSprite.setActionSpeed(4, 2);
                    } else {
                        state = 0;
                    }
                }
        }

        walkSprite.advance();
        if (shrinkTimer > 0) {
            ++tickCounter;
            if (tickCounter % 2 == 0) {
                circleRadius -= 2;
                if (circleRadius <= 2) {
                    circleRadius = 10;
                    --shrinkTimer;
                }
            }

            hitEffect.advance();
        }

        if (state == -5) {
            deathSprite.advance();
            if (deathSprite.frameIndex == deathSprite.frameCount) {
                dead = true;
                if (multiLaneRobot) {
                    GameCanvas.winDelay = 30;
                    for (int index = 0; index < GameCanvas.robots.length; ++index) {
                        if (GameCanvas.robots[index] != null && GameCanvas.robots[index].state > -5) {
                            GameCanvas.robots[index].takeDamage(25, false, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks between 2 and 7 live units as chain targets, storing each unit's tile and row. It
     * refuses while beams are in flight or no towers remain, and clears chaining in that case. The
     * chain sprite is created on first use and restarted each time.
     */
    private void startChain() {
        if (GameCanvas.towerCount == 0 || beaming) {
            chaining = false;
            return;
        }

        int count = 0;
        int skip = 0;
        int remaining = 0;
        // If the roll is at least towerCount, every live unit is taken in order (skip = 1).
        // Otherwise, up to towerCount - count units may be passed over.
        count = CommonUtil.randomInt(2, 7);
        if (count >= GameCanvas.towerCount) {
            count = GameCanvas.towerCount;
            skip = 1;
        } else {
            remaining = GameCanvas.towerCount - count;
        }

        targetXs = new int[count];
        targetYs = new int[count];
        targetIdx = new int[count];

        byte filled = 0;
        int spare = 0;

        // While skips remain, each live unit is taken or skipped by a random 0-or-1 draw; once
        // none remain, every following unit is taken until count is filled. For example, with 6
        // towers and count 4, at most 2 units are skipped.
        for (int index = 0; index < GameCanvas.units.length; ++index) {
            if (GameCanvas.units[index] != null && GameCanvas.units[index].phase > -5) {
                if (skip != 0) {
                    targetXs[filled] = GameCanvas.units[index].tile;
                    targetYs[filled] = GameCanvas.units[index].row;
                    targetIdx[filled] = index;
                    ++filled;
                } else if (remaining > 0) {
                    // A draw of 1 takes the unit; any other value uses up one skip.
                    spare = CommonUtil.randomInt(0, 1);
                    if (spare == 1) {
                        targetXs[filled] = GameCanvas.units[index].tile;
                        targetYs[filled] = GameCanvas.units[index].row;
                        targetIdx[filled] = index;
                        ++filled;
                        if (filled > count - 1) {
                            break;
                        }
                    } else {
                        --remaining;
                    }
                } else {
                    targetXs[filled] = GameCanvas.units[index].tile;
                    targetYs[filled] = GameCanvas.units[index].row;
                    targetIdx[filled] = index;
                    ++filled;
                    if (filled > count - 1) {
                        break;
                    }
                }
            }
        }

        // The chain sprite object is kept between attacks and only its action is restarted.
        if (chainSprite == null) {
            String[] imagePaths = new String[]{"/a5_1.png", "/a5_2.png"};
            String coordsPath = "/a5_2.crd";
            chainSprite = new Sprite(imagePaths, coordsPath);
        }

        chainSprite.setActionWithRepeats(0, 2, 0);
        chaining = true;
    }

    /**
     * Like startChain but with 3 to 5 targets, and it refuses while a chain is active. Each beam
     * starts at (mapWidth - 30, 188) in phase 1 with its own impact sprite. The shared beam sprite
     * loops its animation.
     */
    private void startBeams() {
        if (GameCanvas.towerCount == 0 || chaining) {
            beaming = false;
            return;
        }

        int count = 0;
        int skip = 0;
        int remaining = 0;
        count = CommonUtil.randomInt(3, 5);
        if (count >= GameCanvas.towerCount) {
            count = GameCanvas.towerCount;
            skip = 1;
        } else {
            remaining = GameCanvas.towerCount - count;
        }

        targetXs = new int[count];
        targetYs = new int[count];
        targetIdx = new int[count];
        beamStepXs = new int[count];
        beamStepYs = new int[count];
        beamSprites = new Sprite[count];
        beamXs = new int[count];
        beamYs = new int[count];
        beamPhases = new byte[count];

        byte slot;
        // Beam start positions must be set before setBeamTarget, which computes the step from
        // them.
        for (slot = 0; slot < count; ++slot) {
            beamSprites[slot] = new Sprite(new String[]{"/ad.png"}, "/ad.crd");
            beamSprites[slot].setActionSpeed(0, 2);
            beamXs[slot] = GameCanvas.mapWidth - 30;
            beamYs[slot] = 188;
            beamPhases[slot] = 1;
        }

        int filled = 0;
        int spare = 0;

        // Same random selection as startChain, but each target goes through setBeamTarget to get
        // pixel coordinates and a step.
        for (int index = 0; index < GameCanvas.units.length; ++index) {
            if (GameCanvas.units[index] != null && GameCanvas.units[index].phase > -5) {
                if (skip != 0) {
                    setBeamTarget(filled, index);
                    ++filled;
                } else if (remaining > 0) {
                    spare = CommonUtil.randomInt(0, 1);
                    if (spare == 1) {
                        setBeamTarget(filled, index);
                        ++filled;
                        if (filled > count - 1) {
                            break;
                        }
                    } else {
                        --remaining;
                    }
                } else {
                    setBeamTarget(filled, index);
                    ++filled;
                    if (filled > count - 1) {
                        break;
                    }
                }
            }
        }

        // The travelling-beam sprite is created once and shared by all beams.
        if (beamSprite == null) {
            beamSprite = new Sprite(new String[]{"/lei.png"}, "/lei.crd");
        }

        beamSprite.setActionWithRepeats(0, 2, -1);
        beamSprite.advance();
        beaming = true;
    }

    /**
     * Stores the pixel centre of the unit's cell and splits beamSpeed between the axes in
     * proportion to the distance. For example, from (450, 188) to tile 3, row 1, the target is
     * (165, 170), dx = 285 and dy = 18; the x step is 10 * 285 / 303 = 9 and the y step is -1.
     */
    private void setBeamTarget(int beamIndex, int unitIndex) {
        targetXs[beamIndex] = GameCanvas.units[unitIndex].tile * 48 + 21;
        targetYs[beamIndex] = GameCanvas.units[unitIndex].row * 48 + 92 + 30;
        int dx = beamXs[beamIndex] - targetXs[beamIndex];
        int dy = beamYs[beamIndex] - targetYs[beamIndex];
        int absDy = dy < 0 ? dy * -1 : dy;
        // The x step is subtracted in drawBeams, so it is positive while the start lies right of
        // the target.
        beamStepXs[beamIndex] = beamSpeed * dx / (dx + absDy);
        // The y step takes the rest of beamSpeed, with its sign set toward the target: negative
        // (upward) when dy > 0.
        beamStepYs[beamIndex] = dy > 0 ? (beamSpeed - beamStepXs[beamIndex]) * -1 : beamSpeed - beamStepXs[beamIndex];
        targetIdx[beamIndex] = unitIndex;
    }

    /**
     * The howl reuses an a3 sheet with its own coordinate file.
     */
    private void initHowl() {
        howlSprite = new Sprite(new String[]{"/a3_2.png"}, "/howl.crd");
        howlSprite.setActionSpeed(0, 2);
    }

    /**
     * Plays the howl animation near the right edge, vertically centred below the 92-pixel top
     * area. After the last frame it clears the howl flag and rewinds, so it draws again only while
     * the owner keeps calling it.
     */
    public final void drawHowl(Graphics g) {
        howlSprite.advance();
        howlSprite.draw(g, GameCanvas.screenWidth2 - 40, (GameCanvas.screenHeight - 92 >> 1) + 92 - 30);
        if (howlSprite.frameIndex >= howlSprite.frameCount) {
            GameCanvas.bossHowling = false;
            howlSprite.frameIndex = 0;
        }
    }

    /**
     * Draws the chain at every target cell and applies its damage during paint.
     */
    private void drawChain(Graphics g) {
        if (chaining) {
            for (int index = 0; index < targetXs.length; ++index) {
                // While the chain sprite shows a bounded part at tick 1, each target still present
                // takes 10 damage. This happens once per paint call that meets the condition.
                if (chainSprite.currentPart != null && chainSprite.currentPart.hasBounds && chainSprite.tick == 1 && GameCanvas.units[targetIdx[index]] != null) {
                    GameCanvas.units[targetIdx[index]].takeDamage(10);
                }
                // Targets are stored in grid units here, so they are converted back to pixels with
                // the same 48, 21 and 92 constants that setBeamTarget uses.
                chainSprite.draw(g, targetXs[index] * 48 + 21 + Camera.offsetX, targetYs[index] * 48 + 92 + 38);
            }

            chainSprite.advance();
            if (chainSprite.frameIndex >= chainSprite.frameCount) {
                chaining = false;
            }
        }
    }

    /**
     * Moves each beam toward its target once per paint, plays its impact animation on arrival, and
     * then deals the damage. beaming is cleared when every beam reaches phase -5.
     */
    private void drawBeams(Graphics g) {
        if (beaming) {
            int doneCount = 0;
            for (byte index = 0; index < beamXs.length; ++index) {
                // Phases 1 to 3 are travel: each axis stops exactly on its target, and the phase
                // records which axes have arrived. Both arriving gives phase 4.
                if (beamPhases[index] >= 1 && beamPhases[index] <= 3) {
                    beamSprite.draw(g, beamXs[index] + Camera.offsetX, beamYs[index]);
                    // The x axis only moves while the beam is right of the target.
                    if (beamXs[index] > targetXs[index]) {
                        beamXs[index] -= beamStepXs[index];
                        if (beamXs[index] <= targetXs[index]) {
                            beamXs[index] = targetXs[index];
                            if (beamPhases[index] == 1) {
                                beamPhases[index] = 2;
                            } else if (beamPhases[index] == 3) {
                                beamPhases[index] = 4;
                            }
                        }
                    }

                    // The y axis moves by its signed step and clamps at the target from either
                    // direction.
                    if (beamYs[index] != targetYs[index]) {
                        beamYs[index] += beamStepYs[index];
                        if (beamStepYs[index] > 0) {
                            if (beamYs[index] >= targetYs[index]) {
                                beamYs[index] = targetYs[index];
                                if (beamPhases[index] == 1) {
                                    beamPhases[index] = 3;
                                } else if (beamPhases[index] == 2) {
                                    beamPhases[index] = 4;
                                }
                            }
                        } else if (beamYs[index] <= targetYs[index]) {
                            beamYs[index] = targetYs[index];
                            if (beamPhases[index] == 1) {
                                beamPhases[index] = 3;
                            } else if (beamPhases[index] == 2) {
                                beamPhases[index] = 4;
                            }
                        }
                    }
                } else if (beamPhases[index] == 4) {
                    // After the impact animation finishes, the unit takes 50 damage if it still
                    // exists, and the beam is marked done.
                    beamSprites[index].draw(g, beamXs[index] + Camera.offsetX, beamYs[index]);
                    beamSprites[index].advance();
                    if (beamSprites[index].frameIndex >= beamSprites[index].frameCount) {
                        beamPhases[index] = -5;
                        if (GameCanvas.units[targetIdx[index]] != null) {
                            GameCanvas.units[targetIdx[index]].takeDamage(50);
                        }
                    }
                }

                // Beams done in earlier calls still count toward the total, so the check below
                // sees every finished beam.
                if (beamPhases[index] == -5) {
                    ++doneCount;
                }
            }

            // The shared travelling sprite advances once per paint, not once per beam.
            beamSprite.advance();
            if (doneCount == beamXs.length) {
                beaming = false;
            }
        }
    }
}
