/*
 * Models one placed defender on a grid of 48-pixel tiles. The constructor copies per-kind stats
 * from static tables, which loadTables must fill first; then update runs a per-frame phase state
 * machine and render draws the result. Most kinds count out an interval in pickAction, look
 * through GameCanvas.robots for a target in reach, then attack in performAction, either by
 * damaging a robot or by adding a BulletType to GameCanvas; type r2 instead walks forward, strikes
 * and walks back. Kind 0 never attacks and runs the timer cycle in tickPhase instead. takeDamage
 * can start a blink phase and a corpse animation that end in finished.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one unit on the field; the static arrays below are indexed by kind and shared
 * by every instance.
 */
public final class Unit {
    // --- Static rabbit definition table (loaded once from rabbits.das) ---
    public static String[] names;
    /**
     * Type codes compared against r1, r2 and r5 select behaviour, and they also name the sprite
     * files loaded by the constructor, so every code needs matching .png and .crd resources.
     */
    public static String[] types;
    public static byte[] tiers;
    /**
     * Copied into waitTicks, the number of pickAction calls between attacks.
     */
    public static int[] intervals;   // attack interval ticks
    public static int[] spans;       // attack range in tiles
    /**
     * Copied into energy; levelUp compares the current energy against this value to tell whether a
     * unit is still at base HP.
     */
    public static int[] energies;    // HP
    public static int[] powers;      // damage per hit
    public static int[] delays;
    public static int[] costs;
    public static int[] counts;
    public static int[] limits;
    /**
     * Copied into revealRadius, the Manhattan radius that hideArea frees around homeTile.
     */
    public static int[] revealRadii; // reveal radius in tiles
    public static String[] iconPaths;
    public static String[] labels;
    public static String[] descriptions;
    public static String[] extras;

    // --- Phase state machine ---
    // Negative values represent disposal animations; positive values are behaviour phases.
    public byte phase = 0;
    /**
     * Becomes true only in phase -5, when the corpse animation reaches its end; by then the body
     * sprite is already null.
     */
    public boolean finished = false;

    // --- Sprites ---
    public Sprite sprite;
    public Sprite corpseSprite;   // death/corpse animation
    public Sprite effectSprite;   // carrot/star overlay
    public Sprite statusSprite;   // hit indicator sprite
    public boolean effectActive = false;

    // --- Position ---
    public int pixelX;   // world pixel X
    public int pixelY;   // world pixel Y
    /**
     * Refreshed only by updateBounds, from sprite.bounds plus the pixel position; range checks and
     * target searches use these bounds, not pixelX.
     */
    public int bodyX;    // hit-box left X (updated each frame)
    public int bodyY;    // hit-box top Y
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Current column used for blocking and close-range checks; updateBounds moves it ahead of
     * homeTile while retreatOffset is positive.
     */
    public int tile;
    public int row;
    /**
     * Attack range in tiles, trimmed by the constructor so the range ends before the last map
     * column.
     */
    public int span;

    // --- Timing ---
    public int waitTicks = 20;  // actual wait-interval in frames
    /**
     * Shared counter: pickAction counts towards waitTicks with it, while kind 0 carries it across
     * the phases of tickPhase.
     */
    public int timer = 0;
    /**
     * It starts at -1, and -1 % 3 is -1 in Java, so the first visibility toggle falls on the
     * second blink update. takeDamage does not reset it.
     */
    public int fadeTicks = -1;  // death blink counter, up to 16

    // --- Combat ---
    public int energy;
    /**
     * Damage handed to a robot's takeDamage or to each BulletType; levelUp may raise it.
     */
    public int power;
    public byte choice = -1;    // current idle pose
    /**
     * pickAction sets it when an attack starts; performAction spends it per hit or per projectile
     * and stops attacking at zero.
     */
    public byte actionsLeft = 0;     // how many action units remain this phase
    /**
     * Drops by 2 on every second update while stunned, from 10 down to 2, then snaps back to 10;
     * drawMinimapMark uses it as the ring diameter.
     */
    public int pulseSize = 10;  // hit ring size, counts down
    /**
     * Only its parity is used; takeDamage zeroes it, so the first shrink comes on the second
     * update after a hit.
     */
    public int pulseTicks;
    public int revealRadius;

    // --- Projectile ---
    public BulletType projectile = null;
    /**
     * While true, update advances corpseSprite instead of the body sprite, so the body animation
     * pauses until releaseProjectile clears the flag.
     */
    public boolean projectileInFlight = false;
    /**
     * Handed to the kind 3 BulletType; the constructor sets it to 30 and levelUp raises it to 50
     * or 70 at card levels 2 and 3.
     */
    public int projectileRange;  // passed to the projectile

    // --- Sway / retreat ---
    public int retreatOffset;
    public Image shadowImage;

    // Per-copy speeds and accumulated offsets (fixed point, >> 10) of the r2 trail images
    public int[] swaySpeeds = {700, 1500, 2500};
    /**
     * Replaced by a zeroed array in startRetreat, grown and shrunk by the four trail helpers, and
     * only ever read shifted right by 10.
     */
    public int[] swayOffsets = new int[3];

    /**
     * Loaded only for type r2; the sway and retreat helpers draw it three times as trailing
     * copies.
     */
    public Image attackImage;
    /**
     * Index into every static table and into GameCanvas.cardLevels; fixed at construction.
     */
    public byte kind;
    /**
     * Column the unit was placed on; tile returns to it when retreatOffset is zero, and hideArea
     * centres on it.
     */
    public byte homeTile;
    public Image flagImage;   // flag overlay drawn during the attack swing
    /**
     * Set by update for kind 2 during frames 7 to 9 of actions 3 and 4; render then draws
     * flagImage.
     */
    public boolean flagShown;
    /**
     * Set to 2 by takeDamage and counted down by update's ring animation; while it is positive the
     * ring and statusSprite are drawn.
     */
    public byte stunTicks = 0;
    /**
     * Toggled only during phase -6; while it is false, render skips the shadow, trails and body
     * sprite.
     */
    public boolean blinkOn = true;
    /**
     * r2 only: drawn at the home position while the unit is walked out.
     */
    public Image auraImage;

    // =========================================================================
    // Static initialization
    // =========================================================================

    /**
     * Loads the rabbit stats table from /rabbits.das at startup.
     * Format: 17 pipe-delimited fields per row.
     */
    public static void loadTables() {
        // Reads the whole table as one string and splits it on the pipe; records are not separated
        // by line, so boundaries come only from counting 17 tokens per record.
        String rawText = CommonUtil.readResourceString("/rabbits.das");
        String[] tokens = CommonUtil.splitString(rawText, "|");
        int totalTokens = tokens.length;
        // Integer division gives the record count, e.g. 51 tokens give 3 records.
        int fieldCount = totalTokens / 17;

        names = new String[fieldCount];
        types = new String[fieldCount];
        tiers = new byte[fieldCount];
        intervals = new int[fieldCount];
        spans = new int[fieldCount];
        energies = new int[fieldCount];
        powers = new int[fieldCount];
        delays = new int[fieldCount];
        costs = new int[fieldCount];
        counts = new int[fieldCount];
        limits = new int[fieldCount];
        revealRadii = new int[fieldCount];
        iconPaths = new String[fieldCount];
        labels = new String[fieldCount];
        descriptions = new String[fieldCount];
        extras = new String[fieldCount];

        int recordIndex = 0;
        // Token pos + 0 of each record is skipped; fields 1 to 16 fill the sixteen arrays in
        // order, and numeric fields go through Byte.parseByte or Integer.parseInt, which throw
        // NumberFormatException on text that is not a number.
        for (int pos = 0; pos < totalTokens; pos += 17) {
            names[recordIndex] = tokens[pos + 1];
            types[recordIndex] = tokens[pos + 2];
            tiers[recordIndex] = Byte.parseByte(tokens[pos + 3]);
            intervals[recordIndex] = Integer.parseInt(tokens[pos + 4]);
            spans[recordIndex] = Integer.parseInt(tokens[pos + 5]);
            energies[recordIndex] = Integer.parseInt(tokens[pos + 6]);
            powers[recordIndex] = Integer.parseInt(tokens[pos + 7]);
            delays[recordIndex] = Integer.parseInt(tokens[pos + 8]);
            costs[recordIndex] = Integer.parseInt(tokens[pos + 9]);
            counts[recordIndex] = Integer.parseInt(tokens[pos + 10]);
            limits[recordIndex] = Integer.parseInt(tokens[pos + 11]);
            revealRadii[recordIndex] = Integer.parseInt(tokens[pos + 12]);
            iconPaths[recordIndex] = tokens[pos + 13];
            labels[recordIndex] = tokens[pos + 14];
            descriptions[recordIndex] = tokens[pos + 15];
            extras[recordIndex] = tokens[pos + 16];
            recordIndex++;
        }
    }

    // =========================================================================
    // Per-frame update
    // =========================================================================

    public final void update() {
        // ---- Stun indicator ----
        if (stunTicks > 0) {
            // Runs whenever stunTicks is positive, in any phase, including kind 0 and dying units.
            pulseTicks++;
            // Pulse animation ticks at half rate
            if ((pulseTicks % 2) == 0) {
                pulseSize -= 2;
                // With pulseSize at 10 this reset comes after four shrinks (8, 6, 4, 2), so one
                // stun tick lasts eight updates and a hit lasts sixteen.
                if (pulseSize <= 2) {
                    // Reset size and consume one stun tick
                    pulseSize = 10;
                    stunTicks--;
                }
            }
            // statusSprite already holds an action here, because the constructor and takeDamage
            // both call setAction(0) on it.
            statusSprite.advance();
        }

        // ---- Main phase dispatch ----
        if (kind == 0) {
            // Kind 0 uses its own timer-driven cycle
            tickPhase();
        } else {
            // Phases 6 to 9 mean different things per kind: for kinds 4 and 5 they are the blocked
            // and unblocked poses driven by pickAction, while kind 3 uses 6 and 7 for close-range
            // attacks.
            switch (phase) {

                // ------------------------------------------------------------------
                // -6: Death blink (visibility toggles every third tick)
                // ------------------------------------------------------------------
                case -6:
                    // On a first death this phase lasts 18 updates, as fadeTicks goes from -1 to
                    // 16; toggles fall at 0, 3, 6, 9, 12 and 15, six in all, so blinkOn ends where
                    // it started.
                    if (fadeTicks % 3 == 0) {
                        blinkOn = !blinkOn;
                    }
                    fadeTicks++;
                    if (fadeTicks > 16) {
                        phase = -5;
                    }
                    break;

                // ------------------------------------------------------------------
                // -5: Death animation playing; wait until corpse sprite finishes
                // ------------------------------------------------------------------
                case -5:
                    // The body sprite is released only on the first update of this phase, since it
                    // is then nulled; from then on update advances corpseSprite and render draws
                    // it.
                    if (sprite != null) {
                        sprite.release();
                        sprite = null;
                        corpseSprite.setAction(0);
                    }
                    // finished is set only on an update where frameIndex equals frameCount
                    // exactly.
                    if (corpseSprite.frameIndex == corpseSprite.frameCount) {
                        finished = true;
                        // Hide its cells again if we are in night / fog mode
                        if (StageScreen.nightMode) {
                            hideArea();
                        }
                    }
                    break;

                // ------------------------------------------------------------------
                // 0: RANDOM PLAY  (idle/pose rotation)
                // ------------------------------------------------------------------
                case 0:
                    // An action id of 3 or more means a non-idle action is still set, e.g. after
                    // an attack, so a new idle pose is chosen at once.
                    if (sprite.actionId >= 3) {
                        // Coming from a non-idle animation -> pick a new pose
                        if (types[kind].equals("r2")) {
                            // For r2, pose 0 is taken when a robot overlaps the unit's own body
                            // rectangle, either in this row or, for a3 and a5 robots, in any row.
                            if (findNearestTarget(bodyX, bodyY, bodyWidth, bodyHeight, row) != -1) {
                                choice = 0;   // enemy present: use idle pose 0
                            } else {
                                // No enemy: pick from poses 1 and 2 (excluding last)
                                choice = (byte) CommonUtil.randomIntExcluding(1, 2, choice);
                            }
                            sprite.setActionSpeed(choice, 4);
                        } else {
                            choice = (byte) CommonUtil.randomIntExcluding(0, 2, choice);
                            sprite.setAction(choice);
                        }
                    }
                    // The same choice repeats whenever the current pose reaches its last frame, so
                    // idle poses keep cycling.
                    if (sprite.frameIndex == sprite.frameCount) {
                        // Last frame of current pose -> pick new pose
                        if (types[kind].equals("r2")) {
                            if (findNearestTarget(bodyX, bodyY, bodyWidth, bodyHeight, row) != -1) {
                                choice = 0;
                            } else {
                                choice = (byte) CommonUtil.randomIntExcluding(1, 2, choice);
                            }
                            sprite.setActionSpeed(choice, 4);
                        } else {
                            choice = (byte) CommonUtil.randomIntExcluding(0, 2, choice);
                            sprite.setAction(choice);
                        }
                    }
                    // pickAction runs on every idle update, advancing timer and possibly setting
                    // the phase for the next update.
                    pickAction();
                    break;

                // ------------------------------------------------------------------
                // 3: ATTACK
                // ------------------------------------------------------------------
                case 3:
                    // Every kind except 1 plays action 3 here. Kind 1 chooses by
                    // GameCanvas.cardLevels[1] and takes the low-energy action when energy is
                    // below 3, e.g. level 2 with energy 2 plays action 7.
                    if (kind != 1) {
                        // Use attack anim 3
                        if (sprite.actionId != 3) {
                            sprite.setAction(3);
                        }
                    } else {
                        // Kind 1 picks its animation from its card level
                        switch (GameCanvas.cardLevels[1]) {
                            case 1:
                                // The guard keeps the choice from restarting once either action of
                                // the pair is playing.
                                if (sprite.actionId != 3 && sprite.actionId != 4) {
                                    sprite.setAction(3);
                                    if (energy < 3) {
                                        sprite.setAction(4);
                                    } else {
                                        sprite.setAction(3);
                                    }
                                }
                                break;

                            case 2:
                                if (sprite.actionId != 6 && sprite.actionId != 7) {
                                    sprite.setAction(6);
                                    if (energy < 3) {
                                        sprite.setAction(7);
                                    } else {
                                        sprite.setAction(6);
                                    }
                                }
                                break;

                            case 3:
                                if (sprite.actionId != 8 && sprite.actionId != 9) {
                                    if (energy < 3) {
                                        sprite.setAction(9);
                                    } else {
                                        sprite.setAction(8);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // performAction deals the damage and moves the phase on when the animation
                    // ends.
                    performAction();
                    break;

                // ------------------------------------------------------------------
                // 4: ATTACK while low on energy
                // ------------------------------------------------------------------
                case 4:
                    // Low-energy attack phase, which pickAction chooses when energy is below 3;
                    // kind 1 maps card levels 1, 2 and 3 to actions 4, 7 and 9.
                    if (kind != 1) {
                        if (sprite.actionId != 4) {
                            sprite.setAction(4);
                        }
                    } else {
                        switch (GameCanvas.cardLevels[1]) {
                            case 1:
                                if (sprite.actionId != 4) {
                                    sprite.setAction(4);
                                }
                                break;
                            case 2:
                                if (sprite.actionId != 7) {
                                    sprite.setAction(7);
                                }
                                break;
                            case 3:
                                if (sprite.actionId != 9) {
                                    sprite.setAction(9);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    performAction();
                    break;

                // ------------------------------------------------------------------
                // 5: IDLE while low on energy
                // ------------------------------------------------------------------
                case 5:
                    // Low-energy idle: action 5 loops by resetting frameIndex instead of picking a
                    // new pose.
                    if (sprite.actionId != 5) {
                        sprite.setAction(5);
                    }
                    if (sprite.frameIndex >= sprite.frameCount) {
                        sprite.frameIndex = 0;
                    }
                    pickAction();
                    break;

                // ------------------------------------------------------------------
                // 6: CLOSE-RANGE pose (robot in the next tile)
                // ------------------------------------------------------------------
                case 6:
                    // Kind 4 with energy below 3 shows action 10 in place of 6.
                    if (sprite.actionId != 6) {
                        if ((kind == 4) && (energy < 3)) {
                            sprite.setAction(10);  // kind 4 low-energy variant
                        } else {
                            sprite.setAction(6);
                        }
                    }
                    // Kinds 4 and 5 enter this phase when pickAction finds a robot in the next
                    // column; after the pose they hold a blocked pose, 8 or 9 by energy. Kind 3
                    // reaches it as a close-range attack and strikes through performAction.
                    if ((kind == 5) || (kind == 4)) {
                        // Kinds 4 and 5 hold this pose until the animation ends
                        if (sprite.frameIndex >= sprite.frameCount) {
                            if (energy < 3) {
                                phase = 9;
                            } else {
                                phase = 8;
                            }
                        }
                    } else {
                        performAction();
                    }
                    break;

                // ------------------------------------------------------------------
                // 7: CLOSE-RANGE pose (second variant)
                // ------------------------------------------------------------------
                case 7:
                    // Action 6 is accepted as well as 7, so a pose already running from phase 6 is
                    // not restarted.
                    if ((sprite.actionId != 7) && (sprite.actionId != 6)) {
                        if ((kind == 4) && (energy < 3)) {
                            sprite.setAction(11);  // kind 4 low-energy variant
                        } else {
                            sprite.setAction(7);
                        }
                    }
                    // For kinds 4 and 5 this is the unblocked pose entered from phase 8; when it
                    // ends they return to idle, 5 or 0 by energy.
                    if ((kind == 5) || (kind == 4)) {
                        if (sprite.frameIndex >= sprite.frameCount) {
                            if (energy < 3) {
                                phase = 5;
                            } else {
                                phase = 0;
                            }
                        }
                    } else {
                        performAction();
                    }
                    break;

                // ------------------------------------------------------------------
                // 8: BLOCKED pose
                // ------------------------------------------------------------------
                case 8:
                    // Set only when the action is not already 8, so the blocked pose is not
                    // restarted on every update.
                    if (sprite.actionId != 8) {
                        sprite.setActionWithRepeats(8, 2, -1);
                    }
                    // pickAction leaves phase 8 alone while the next column is still blocked and
                    // turns it into 7 once it clears. The energy test runs afterwards, so a unit
                    // with energy below 3 ends in phase 9 whatever pickAction chose.
                    if ((kind == 5) || (kind == 4)) {
                        pickAction();
                        if (energy < 3) {
                            phase = 9;
                        }
                    }
                    break;

                // ------------------------------------------------------------------
                // 9: BLOCKED pose while low on energy
                // ------------------------------------------------------------------
                case 9:
                    if (sprite.actionId != 9) {
                        sprite.setActionWithRepeats(9, 2, -1);
                    }
                    // pickAction never turns phase 9 into 7, since only phase 8 gets that step;
                    // the unit stays here until the wait timer starts an attack.
                    if ((kind == 5) || (kind == 4)) {
                        pickAction();
                    }
                    break;

                // ------------------------------------------------------------------
                // 10: ADVANCE  (r2 walking forward)
                // ------------------------------------------------------------------
                case 10:
                    // r2 walking phase, entered from pickAction with retreatOffset reset to 0; it
                    // plays action 0 or 5 by energy and loops it by resetting frameIndex.
                    if ((sprite.actionId != 0) && (sprite.actionId != 5)) {
                        if (energy < 3) {
                            sprite.setAction(5);
                        } else {
                            sprite.setAction(0);
                        }
                    }
                    if (sprite.frameIndex >= sprite.frameCount) {
                        sprite.frameIndex = 0;
                    }
                    // Walking stops as soon as any robot overlaps the body rectangle.
                    if (findNearestTarget(bodyX, bodyY, bodyWidth, bodyHeight, row) != -1) {
                        phase = 3;
                    } else {
                        // Walk forward
                        pixelX += 10;
                        // The unit walks 10 px per update; with span 2 the limit is 96, so after
                        // ten steps retreatOffset is 100 and the attack starts.
                        retreatOffset += 10;
                        updateBounds();
                        if (retreatOffset > (span * 48)) {
                            phase = 3;
                        }

                    }
                    break;

                // ------------------------------------------------------------------
                // 11: RETREAT  (returning to home position)
                // ------------------------------------------------------------------
                case 11:
                    // Action 10 loops while the unit walks home 10 px per update.
                    if (sprite.actionId != 10) {
                        sprite.setAction(10);
                    }
                    if (sprite.frameIndex >= sprite.frameCount) {
                        sprite.frameIndex = 0;
                    }
                    if (retreatOffset > 0) {
                        pixelX -= 10;
                        retreatOffset -= 10;
                        updateBounds();
                    }
                    // Exact zero is reached because the offset only moves in steps of 10 from
                    // zero; the unit then idles in phase 5 or 0 by energy.
                    if (retreatOffset == 0) {
                        if (energy < 3) {
                            phase = 5;
                        } else {
                            phase = 0;
                        }
                    }
                    break;
            }
        }

        // ---- Flag overlay during the attack swing ----
        if (kind == 2) {
            // Only actions 3 and 4 touch flagShown; frames 7 to 9 show the flag and any other
            // frame of those actions hides it.
            if ((sprite != null) && ((sprite.actionId == 3) || (sprite.actionId == 4))) {
                if ((sprite.frameIndex >= 7) && (sprite.frameIndex <= 9)) {
                    if (flagShown == false) {
                        flagShown = true;
                    }
                } else {
                    flagShown = false;
                }
            }
        }

        // ---- Sprite frame advance ----
        if (sprite != null && !projectileInFlight) {
            // Advance the body animation
            sprite.advance();
        } else {
            // Dead or waiting on a projectile: advance the corpse sprite instead
            corpseSprite.advance();
        }

        // ---- Effect overlay (carrot, star) ----
        if (effectActive) {
            // effectSprite exists only for kind 0, and only tickPhase, which runs for kind 0, sets
            // effectActive.
            effectSprite.advance();
        }
    }

    // Phase 11: draws three trailing copies of attackImage; offsets grow each tick
    private void drawSwayIn(Graphics g) {
        // The farthest copy is drawn first, so copy 0, the slowest, ends up on top. x is pixelX
        // minus 13 plus the integer part of the offset, e.g. an offset of 25000 adds 24 px.
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[2] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[1] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[0] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        if (!GameCanvas.cutscene && (GameCanvas.stageState != 3)
                && GameCanvas.gameRunning && (GameCanvas.gameState2 == 1)) {
            // Offsets grow
            for (byte i = 0; i < 3; i++) {
                // Offsets change only while the game is running in play, so a pause or cutscene
                // freezes the trail; after ten growth updates copy 0 sits 6 px out (7000 >> 10).
                swayOffsets[i] += swaySpeeds[i];
            }
        }
    }

    // Phase 0: trailing copies drawn while the offsets shrink back
    private void drawSwayOut(Graphics g) {
        // Mirror of drawSwayIn, used while swayOffsets[0] is positive in phase 0.
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[2] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[1] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        g.drawImage(
                attackImage,
                (pixelX - 13) + (swayOffsets[0] >> 10) + Camera.offsetX,
                (pixelY - 36) + GameCanvas.cooldown,
                0);
        if (!GameCanvas.cutscene && (GameCanvas.stageState != 3)
                && GameCanvas.gameRunning && (GameCanvas.gameState2 == 1)) {
            // Offsets shrink at twice their speed while positive
            for (byte i = 0; i < 3; i++) {
                // Each shrink removes twice the growth step and stops once a value is zero or
                // below; a value can step past zero, e.g. 1500 after one growth step becomes
                // -1500.
                if (swayOffsets[i] > 0) {
                    swayOffsets[i] -= swaySpeeds[i] << 1;
                }
            }
        }
    }

    // Phase 3 after advancing: copies trail to the left, offsets shrink
    private void drawRetreatIn(Graphics g) {
        // Used in phase 3 while copy 2 still sits at least 1 px out; the copies trail to the left
        // of the body, and nothing is drawn unless the unit is walked out.
        if (retreatOffset > 0) {
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[2] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[1] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[0] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            if (!GameCanvas.cutscene && (GameCanvas.stageState != 3)
                    && GameCanvas.gameRunning && (GameCanvas.gameState2 == 1)) {
                for (byte i = 0; i < 3; i++) {
                    if (swayOffsets[i] > 0) {
                        swayOffsets[i] -= swaySpeeds[i] << 1;
                    }
                }
            }
        }
    }

    // Phase 10: copies trail to the left while advancing, offsets grow
    private void drawRetreatOut(Graphics g) {
        // Used in phase 10; the trail is drawn and grown only once retreatOffset is positive, so
        // nothing shows while the unit is still at home.
        if (retreatOffset > 0) {
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[2] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[1] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            g.drawImage(
                    attackImage,
                    (pixelX - 13) - (swayOffsets[0] >> 10) + Camera.offsetX,
                    (pixelY - 36) + GameCanvas.cooldown,
                    0);
            if (!GameCanvas.cutscene && (GameCanvas.stageState != 3)
                    && GameCanvas.gameRunning && (GameCanvas.gameState2 == 1)) {
                for (byte i = 0; i < 3; i++) {
                    swayOffsets[i] += swaySpeeds[i];
                }
            }
        }
    }

    // =========================================================================
    // Action decision logic
    // =========================================================================

    // Decide whether the rabbit should start an attack or continue waiting
    private void pickAction() {
        boolean hasTarget = false;
        // timer advances on every call, blocked or not, so time spent blocked counts towards the
        // next attack.
        timer++;
        boolean blocked = false;

        if ((kind == 5) || (kind == 4)) {
            // Kinds 4 and 5 are blocked by a robot in the next tile
            for (int i = 0; i < GameCanvas.robots.length; i++) {
                // A robot blocks when it is alive (state above -5), is in this row or is
                // multi-lane, and stands in column tile + 1.
                if (GameCanvas.robots[i] != null
                        && GameCanvas.robots[i].state > -5
                        && ((GameCanvas.robots[i].row == row)
                        || GameCanvas.robots[i].multiLaneRobot)
                        && ((tile + 1) == GameCanvas.robots[i].column)) {
                    if (kind != 4) {
                        blocked = true;
                        break;
                    }
                    // An a4 robot does not block kind 4
                    if (Robot.kinds[GameCanvas.robots[i].kind].equals("a4")) {
                        // For kind 4, any a4 robot in the next column clears the block, even after
                        // a non-a4 blocker was seen, because the loop breaks with false; kind 5
                        // stops at the first blocker.
                        blocked = false;
                        break;
                    }
                    blocked = true;
                }
            }
        }

        if (blocked) {
            // Phases 8 and 9 are already blocked poses; any other phase switches to 6, whose pose
            // then leads to 8 or 9.
            if ((phase != 8) && (phase != 9)) {
                phase = 6;
            }
            return;
        }
        // Reached only when not blocked: a unit leaving its blocked pose plays phase 7 before
        // idling.
        if (phase == 8) {
            phase = 7;
            return;
        }

        // Once timer reaches waitTicks it is not reset until an attack starts, so the scan repeats
        // on every update until a target is found.
        if (timer >= waitTicks && !blocked) {
            int leadColumn = -1;   // tracks leftmost targetable robot
            hasTarget = false;

            // Scan all active robots to find targets in range
            for (int i = 0; i < GameCanvas.robots.length; i++) {
                // Dead robots, state -5 or below, are never targeted.
                if (GameCanvas.robots[i] == null
                        || GameCanvas.robots[i].state <= -5) {
                    continue;
                }

                // Reach is the body's right edge plus span tiles: bodyX 30, width 20 and span 2
                // give 146, and a robot counts when its screenX is below that and its right edge
                // is past bodyX.
                int attackReach = bodyX + bodyWidth + (span * 48);
                if (types[kind].equals("r2") && retreatOffset != 0) {
                    // r2 only counts robots in its own body range when moved out
                    attackReach = bodyX + bodyWidth;
                }
                if (kind == 4) {
                    // Kind 4 only targets a4 robots, with a shorter reach
                    if (!Robot.kinds[GameCanvas.robots[i].kind].equals("a4")) {
                        continue;
                    }
                    // Kind 4's reach is 25 px shorter than the others', e.g. 146 becomes 121.
                    attackReach -= 25;
                } else if (Robot.kinds[GameCanvas.robots[i].kind].equals("a4")) {
                    // Other kinds ignore a4 robots
                    continue;
                }

                // isTargetInRange also requires the robot to be visible and in this row, unless it
                // is multi-lane.
                if (isTargetInRange(GameCanvas.robots[i], attackReach)) {
                    // Kind 3 keeps scanning to find the smallest column among all robots in range
                    // and decides after the loop.
                    if (kind == 3) {
                        // Projectile rabbit: pick the leftmost target column
                        if (-1 == leadColumn) {
                            leadColumn = GameCanvas.robots[i].column;
                        } else if (GameCanvas.robots[i].column < leadColumn) {
                            leadColumn = GameCanvas.robots[i].column;
                        }
                    } else {
                        // Other rabbits: begin attack as soon as any target is found
                        if (types[kind].equals("r2")) {
                            // The continue moves on to the next robot, so another robot can still
                            // start the walk.
                            if (Robot.kinds[GameCanvas.robots[i].kind].equals("a3")
                                    && ((GameCanvas.robots[i].state == 3)
                                    || (GameCanvas.robots[i].state == 4))) {
                                // Skip a3 robots in states 3 and 4
                                continue;
                            }
                            // Zeroing retreatOffset starts the walk from home; phase 10 then walks
                            // until something is in reach.
                            retreatOffset = 0;
                            phase = 10;
                        } else {
                            if (energy < 3) {
                                phase = 4;
                            } else {
                                phase = 3;
                            }
                        }
                        // Resetting timer restarts the wait for the next attack; because of the
                        // break, the first robot in array order decides.
                        timer = 0;
                        // Kind 1 gets card level + 1 actions, e.g. 3 at level 2.
                        if (kind == 1) {
                            // Kind 1: action count equals (card level + 1)
                            actionsLeft = (byte) (GameCanvas.cardLevels[1] + 1);
                        } else if (kind != 5) {
                            actionsLeft = 1;
                        } else {
                            // Kind 5 gets one action per card level; at any other level
                            // actionsLeft keeps its old value.
                            switch (GameCanvas.cardLevels[5]) {
                                case 1:
                                    actionsLeft = 1;
                                    break;
                                case 2:
                                    actionsLeft = 2;
                                    break;
                                case 3:
                                    actionsLeft = 3;
                                    break;
                            }
                        }
                        break;
                    }
                }
            }

            // With no target, leadColumn stays -1 and the phase is left as it is.
            if (kind == 3) {
                if (leadColumn != -1) {
                    // A target one column ahead, e.g. leadColumn 4 with tile 3, means close range:
                    // phase 6, or 7 under 3 energy. Anything farther gets a ranged attack in phase
                    // 3 or 4.
                    if ((leadColumn - 1) == tile) {
                        // Target is in the next tile: close-range attack
                        if (energy < 3) {
                            phase = 7;
                        } else {
                            phase = 6;
                        }
                        timer = 0;
                        actionsLeft = 1;
                    } else {
                        if (energy < 3) {
                            phase = 4;
                        } else {
                            phase = 3;
                        }
                        timer = 0;
                        actionsLeft = 1;
                    }
                }
            }
        } else if (timer < waitTicks && types[kind].equals("r2")) {
            // r2 scans for a target in range while waiting; the result is not used
            hasTarget = false;
            for (int i = 0; i < GameCanvas.robots.length; i++) {
                if (GameCanvas.robots[i] == null
                        || GameCanvas.robots[i].state <= -5) {
                    continue;
                }
                int attackReach = bodyX + bodyWidth + (span * 48);
                if (types[kind].equals("r2") && retreatOffset != 0) {
                    attackReach = bodyX + bodyWidth;
                }
                if (kind == 4) {
                    if (Robot.kinds[GameCanvas.robots[i].kind].equals("a4")) {
                        attackReach -= 25;
                    } else {
                        continue;
                    }
                } else if (Robot.kinds[GameCanvas.robots[i].kind].equals("a4")) {
                    continue;
                }
                if (isTargetInRange(GameCanvas.robots[i], attackReach)) {
                    hasTarget = true;
                    break;
                }
            }
        }
    }

    // Execute the next attack action (projectile or melee) based on kind and phase
    private void performAction() {
        // Every branch strikes only while sprite.currentPart.hasBounds is true, and the phase
        // moves on once the attack animation's frameIndex equals frameCount.
        if (kind == 3) {
            // Projectile rabbit
            if ((phase == 6) || (phase == 7)) {
                // Close range: hit an adjacent robot directly
                if (actionsLeft > 0) {
                    // The search rectangle is widened by 30 px to reach the robot in the next
                    // column; the leftmost overlapping robot takes the damage, once.
                    int target = findNearestTarget(bodyX, bodyY, bodyWidth + 30, bodyHeight, row);
                    if (target != -1 && sprite.currentPart.hasBounds) {
                        GameCanvas.robots[target].takeDamage(power, false, row);
                        actionsLeft = 0;
                    }
                }
            } else {
                if (actionsLeft > 0
                        && sprite.currentPart.hasBounds) {
                    // Projectile type 5 carries this unit as owner along with projectileRange; it
                    // is the only BulletType here that is given an owner.
                    projectile = new BulletType(tile, row, 5, this, projectileRange, power);
                    GameCanvas.addProjectile(projectile);
                    actionsLeft = 0;
                    // Freezes the body animation, since update then advances corpseSprite, until
                    // releaseProjectile is called, so the attack cannot finish before that.
                    projectileInFlight = true;
                }
            }
            if (sprite.frameIndex == sprite.frameCount) {
                // Attack animation finished
                if (energy < 3) {
                    phase = 5;  // low energy idle
                } else {
                    phase = 0;  // recycle pose selection
                }
            }
        } else {
            // Other kinds
            if ((actionsLeft > 0)
                    && sprite.currentPart.hasBounds
                    && (sprite.tick == 0)) {
                // Firing also requires sprite.tick to be 0. Units with range fire a bullet, with
                // kinds 2, 5 and 7 using bullet types 0, 1 and 3; r2 units and units with span 0
                // strike directly.
                if ((span > 0) && !types[kind].equals("r2")) {
                    // Ranged kinds fire a projectile
                    switch (kind) {
                        case 2:
                            GameCanvas.addProjectile(new BulletType(tile, row, 0, null, 0, power));
                            break;
                        case 5:
                            GameCanvas.addProjectile(new BulletType(tile, row, 1, null, 0, power));
                            break;
                        case 7:
                            GameCanvas.addProjectile(new BulletType(tile, row, 3, null, 0, power));
                            break;
                    }
                    actionsLeft--;
                } else {
                    // Direct hit; kind 4 searches 20px higher
                    int targetY = bodyY;
                    if (kind == 4) {
                        targetY = bodyY - 20;
                    }
                    // If nothing overlaps, actionsLeft is kept, so a later hit frame of the same
                    // animation can still strike.
                    int target = findNearestTarget(bodyX, targetY, bodyWidth, bodyHeight, row);
                    if (target != -1) {
                        if (kind == 4) {
                            // Kind 4 passes true as the second argument of the robot's takeDamage;
                            // the other kinds pass false.
                            GameCanvas.robots[target].takeDamage(power, true, row);
                            actionsLeft--;
                        } else {
                            actionsLeft--;
                            GameCanvas.robots[target].takeDamage(power, false, row);
                        }
                    }
                }
            }
            if (sprite.frameIndex == sprite.frameCount) {
                // Attack animation finished
                if (types[kind].equals("r2")) {
                    // r2 walks home after every attack animation instead of idling.
                    startRetreat();
                } else {
                    if (energy < 3) {
                        phase = 5;
                    } else {
                        phase = 0;
                    }
                }
            }
        }
    }

    // =========================================================================
    // Drawing
    // =========================================================================
    // Draw this unit's marker (and hit ring) on the minimap
    private void drawMinimapMark(Graphics g) {
        // Hidden in phases -6 and -5, so a dying unit leaves the minimap at once.
        if (phase > -5) {
            if (stunTicks > 0) {
                // Draw the hit ring
                g.setColor(0xFF0000);
                // Clip to the minimap area
                g.setClip(73 + GameCanvas.minimapX, 301 - GameCanvas.minimapY, 100 - GameCanvas.minimapX * 2, 18);
                // The minimap uses 10 px per 48 px tile and 4 px per row: pixelX 114 (tile 2) maps
                // to x 73 + 23 and row 1 to y 307, each shifted by the minimap offsets;
                // subtracting half of pulseSize centres the ring.
                g.drawArc(73 + ((pixelX * 10) / 48) - (pulseSize / 2)
                        + GameCanvas.minimapX,
                        303 + row * 4 - (pulseSize / 2) - GameCanvas.minimapY,
                        pulseSize,
                        pulseSize,
                        0,
                        360);
                // The clip is restored to the full screen so later drawing is not cut to the
                // minimap strip.
                g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
            }
            // Marker dot at rabbit's position
            g.setColor(0x00FF00);
            g.fillRect((73 + ((pixelX * 10) / 48)) + GameCanvas.minimapX,
                    303 + (row * 4) - GameCanvas.minimapY, 2, 2);
        }
    }

    // Main render routine: shadow, sway/animation, overlay effects, range debug
    public final void render(Graphics g) {
        // The minimap mark is drawn before the off-screen test, so it shows even when the unit is
        // outside the view.
        drawMinimapMark(g);
        // halfWidth holds the full bodyWidth; it and the left edge are both halved before
        // CommonUtil.isOffScreen.
        int halfWidth = bodyWidth;
        int screenX = pixelX + Camera.offsetX; // absolute screen X = world X + camera offset
        if (CommonUtil.isOffScreen((screenX - halfWidth) >> 1, halfWidth >> 1)) {
            return;
        }
        // World coordinates become screen ones by adding Camera.offsetX to x and
        // GameCanvas.cooldown to y. While blinkOn is false, only the effect overlay, the stun
        // sprite and the minimap mark appear.
        if (phase != -5) {
            if (blinkOn) {
                // Ground shadow
                g.drawImage(
                        shadowImage,
                        (pixelX + Camera.offsetX) - 5,
                        (pixelY + GameCanvas.cooldown) + 3,
                        0);
                if (types[kind].equals("r2")) {
                    // r2 trail images
                    if (retreatOffset > 0) {
                        // pixelX minus retreatOffset is the home x, so the aura marks the spot the
                        // unit walked from.
                        g.drawImage(
                                auraImage,
                                pixelX - retreatOffset - 13 + Camera.offsetX,
                                pixelY - 36 + GameCanvas.cooldown,
                                0);
                    }
                    // The trail helper is picked by phase: 10 while walking out, 3 while fading
                    // after the walk, 11 while walking home, 0 while fading after the return.
                    if (phase == 10) {
                        drawRetreatOut(g);
                    } else if ((phase == 3) && ((swayOffsets[2] >> 10) > 0)) {
                        drawRetreatIn(g);
                    } else if (phase == 11) {
                        drawSwayIn(g);
                    } else if ((phase == 0) && (swayOffsets[0] > 0)) {
                        drawSwayOut(g);
                    }
                }
                sprite.draw(g, pixelX + Camera.offsetX, pixelY + GameCanvas.cooldown);
                // Anchor 3 is HCENTER | VCENTER, so the flag is centred on these points; the
                // offsets follow the swing over frames 7, 8 and 9.
                if (flagShown) {
                    // Flag follows the attack frames
                    switch (sprite.frameIndex) {
                        case 7:
                            g.drawImage(
                                    flagImage,
                                    pixelX + Camera.offsetX,
                                    (pixelY - 24) + GameCanvas.cooldown,
                                    3);
                            break;

                        case 8:
                            g.drawImage(
                                    flagImage,
                                    pixelX + Camera.offsetX,
                                    (pixelY - 22) + GameCanvas.cooldown,
                                    3);
                            break;

                        case 9:
                            g.drawImage(
                                    flagImage,
                                    17 + pixelX + Camera.offsetX,
                                    (pixelY - 16) + GameCanvas.cooldown,
                                    3);
                            break;
                    }
                }
                // The debug rectangle is span * 48 px wide and starts at the body's right edge and
                // vertical middle, i.e. the reach pickAction uses before its kind 4 and r2
                // adjustments.
                if (XMIDlet.debug) {
                    // Debug: draw attack range and HP number
                    g.setColor(0xFFFF);
                    g.drawRect(
                            bodyX + bodyWidth + Camera.offsetX,
                            bodyY + (bodyHeight >> 1) + GameCanvas.cooldown,
                            span * 48,
                            20);
                    g.setColor(0xFF0000);
                    g.drawString(
                            new StringBuffer().append(energy).toString(),
                            bodyX + 10 + Camera.offsetX,
                            bodyY - 10 + GameCanvas.cooldown,
                            0);
                }
            }
            // The effect overlay is drawn 8 px right of pixelX, even while blinkOn is off.
            if (effectActive) {
                effectSprite.draw(g, pixelX + 8 + Camera.offsetX, pixelY + GameCanvas.cooldown);
            }
        } else {
            // Death phase: draw corpse sprite
            corpseSprite.draw(g, (pixelX + Camera.offsetX) - retreatOffset, pixelY + GameCanvas.cooldown);
        }
        // Drawn in every phase, alive or dead, while stunTicks is positive.
        if (stunTicks > 0) {
            statusSprite.draw(g, bodyX + 7 + Camera.offsetX, bodyY + 15 + GameCanvas.cooldown);
        }
    }

    // =========================================================================
    // Constructor
    // =========================================================================

    public Unit(int tileIdx, int rowIdx, int kindIdx) {
        // Precondition: loadTables has run, since types and every stat array are indexed by
        // kindIdx; an index past the table throws ArrayIndexOutOfBoundsException.
        kind = (byte) kindIdx;
        // Only kind 0 gets effectSprite, which tickPhase and update use.
        if (kindIdx == 0) {
            effectSprite = new Sprite(
                    new String[]{"/carrot3.png", "/star.png"},
                    "/carrot3.crd");
        }


        if (types[kindIdx].equals("r2")) {
            attackImage = CommonUtil.loadImageCached(
                    "/r2_2.png");
            auraImage = CommonUtil.loadImageCached("/ui/r2Alp.png");
        }
        // Copy per-kind stats from the static tables
        energy = energies[kindIdx];
        power = powers[kindIdx];
        span = spans[kindIdx];
        waitTicks = intervals[kindIdx];
        revealRadius = revealRadii[kindIdx];

        // Load sprite sheets depending on rabbit kind

        if (types[kindIdx].equals("r1")) {
            // Sheet and frame files are derived from the type code, e.g. type r3 loads /r3.png and
            // /r3.crd.
            sprite = new Sprite(
                    new String[]{("/" + types[kindIdx]) + ".png"},
                    ("/" + types[kindIdx]) + ".crd");
            // loadFlag reads GameCanvas.cardLevels[2], not this kind's level; at a level outside 1
            // to 3, flagImage stays null.
            loadFlag();
        } else if (types[kindIdx].equals("r5")) {
            // r5 uses two sprite sheets
            sprite = new Sprite(
                    new String[]{("/" + types[kindIdx]) + ".png", ("/" + types[kindIdx]) + "_2.png"},
                    ("/" + types[kindIdx]) + ".crd");
        } else {
            sprite = new Sprite(
                    new String[]{("/" + types[kindIdx]) + ".png"},
                    ("/" + types[kindIdx]) + ".crd");
        }

        shadowImage = CommonUtil.loadImageCached("/shadow.png");
        // Every unit gets its own corpse sprite and hit-indicator sprite.
        corpseSprite = new Sprite(
                new String[]{"/rd.png"},
                "/rd.crd");
        statusSprite = new Sprite(
                new String[]{"/rh.png"},
                "/rh.crd");
        statusSprite.setAction(0);

        // Begin with a random idle pose
        choice = (byte) CommonUtil.randomIntExcluding(0, 2, choice);
        // choice starts at -1, and that is the value passed as excluded for the first pick.
        sprite.setAction(choice);

        tile = tileIdx;
        // homeTile keeps the placement column for updateBounds and hideArea while tile moves.
        homeTile = (byte) tile;
        row = rowIdx;

        // Clamp attack range to stay within the play grid
        if ((tile + span) >= (GameCanvas.mapColumns - 1)) {
            // E.g. mapColumns 9, tile 6 and span 3: 9 >= 8, so span becomes 2.
            span = (GameCanvas.mapColumns - 1) - tile;
        }

        // 48 px per tile; tile (0,0) lands at pixel (18, 120).
        pixelX = (tileIdx * 48) + 18;
        // E.g. tile 2 and row 1 give pixel (114, 168).
        pixelY = ((rowIdx * 48) + 28) + 92;
        // Must follow sprite creation, because updateBounds reads sprite.bounds.
        updateBounds();

        if (kindIdx == 3) {
            projectileRange = 30;
        }
        // Runs last, so the bonuses add to the copied base stats and to the projectileRange set
        // just above.
        levelUp(GameCanvas.cardLevels[kindIdx], kindIdx);
    }

    // Phase 3 -> 11: begin retreat back to home tile
    private void startRetreat() {
        // actionsLeft is reloaded from GameCanvas.cardLevels[1], whatever this unit's kind.
        actionsLeft = (byte) (GameCanvas.cardLevels[1] + 1);
        // A new zeroed array restarts the trail copies at the body for phase 11.
        swayOffsets = null;
        swayOffsets = new int[3];
        // Zeroing timer makes the wait before the next attack start when the walk home begins.
        timer = 0;
        phase = 11;
    }

    // Recompute hit-box world coords from current pixel position
    private void updateBounds() {
        bodyX = sprite.bounds.x + pixelX;
        bodyY = sprite.bounds.y + pixelY;
        bodyWidth = sprite.bounds.width;
        bodyHeight = sprite.bounds.height;
        if (retreatOffset > 0) {
            // Any positive offset puts tile at least one column ahead: 10 px gives homeTile + 1
            // and 60 px gives homeTile + 2.
            tile = (homeTile + (retreatOffset / 48)) + 1;
        } else {
            tile = homeTile;
        }
    }

    // Check whether a given robot is inside the rabbit's attack range
    private boolean isTargetInRange(Robot target, int rangeLimit) {
        // Robot must be on the same row (multi-lane robots bypass this check),
        // within horizontal attack range, and currently visible
        return ((target.multiLaneRobot || row == target.row)
                && (target.screenX < rangeLimit)
                && ((target.screenX + target.width) > bodyX)
                && target.visible);
    }

    // Apply damage to the rabbit; enter death blink phase if HP <= 0
    public final void takeDamage(int dmg) {
        // Energy has no lower bound here; once it is below 3, the phase logic switches to its
        // low-energy actions.
        energy -= dmg;
        // Each hit restarts the stun ring for two cycles and restarts statusSprite at action 0.
        stunTicks = 2;
        pulseTicks = 0;
        statusSprite.setAction(0);
        if (energy <= 0) {
            phase = -6;   // death blink phase
        }
    }

    // After death, free all cells in the Manhattan radius around home tile
    public final void hideArea() {
        byte col = homeTile;
        int range = revealRadius;
        // Covers the diamond where |dx| + |dy| <= revealRadius around homeTile and the current
        // row; radius 2 gives 13 cells, fewer at the edges.
        for (int dx = range * -1; dx <= range; dx++) {
            int px = col + dx;
            int maxDy = range - Math.abs(dx);
            for (int dy = maxDy * -1; dy <= maxDy; dy++) {
                int py = row + dy;
                // Only rows 0 to 3 and columns inside the map are freed; cells off the grid are
                // skipped.
                if (px > -1 && py > -1
                        && px < GameCanvas.mapColumns
                        && py < 4) {
                    StageScreen.freeCell(px, py);
                }
            }
        }
    }

    // Free corpse sprite memory
    public final void release() {
        // After this, update must not run again: with sprite already null, it would advance the
        // now-null corpseSprite.
        corpseSprite.release();
        corpseSprite = null;
    }

    // Dismiss the in-flight projectile object
    public final void releaseProjectile() {
        // Lets the body animation resume so performAction can see the last frame; projectile must
        // be non-null, and only kind 3's ranged shot sets it.
        projectileInFlight = false;
        projectile.finished = true;
    }

    // =========================================================================
    // Static helper: find nearest robot in overlapping rect
    // =========================================================================
    public static int findNearestTarget(
            int px, int py, int pw, int ph, int row) {
        // -100 marks that no candidate has been found yet; a later robot replaces the best only
        // with a strictly smaller screenX, so ties keep the lower index.
        int minScreenX = -100;       // leftmost robot's screenX found so far
        int nearestIdx = -1;         // index into GameCanvas.robots[]

        for (int i = 0; i < GameCanvas.robots.length; i++) {
            if (GameCanvas.robots[i] == null) {
                continue;
            }
            if (GameCanvas.robots[i].state <= -5) {
                continue;
            }
            // a3 and a5 robots match from any row; all others must share the given row.
            if (!Robot.kinds[GameCanvas.robots[i].kind].equals("a3")
                    && !Robot.kinds[GameCanvas.robots[i].kind].equals("a5")
                    && (GameCanvas.robots[i].row != row)) {
                continue;
            }
            // Overlap is tested between the given rectangle, e.g. a unit's body bounds, and each
            // robot's screen rectangle.
            if (CommonUtil.rectsOverlap(px, py, pw, ph, GameCanvas.robots[i].screenX, GameCanvas.robots[i].screenY, GameCanvas.robots[i].width, GameCanvas.robots[i].height)) {
                if (minScreenX == -100) {
                    // First valid candidate
                    minScreenX = GameCanvas.robots[i].screenX;
                    nearestIdx = i;
                } else if (minScreenX > GameCanvas.robots[i].screenX) {
                    // This robot is more to the left
                    minScreenX = GameCanvas.robots[i].screenX;
                    nearestIdx = i;
                }
            }
        }

        // -1 when nothing overlaps.
        return nearestIdx;
    }

    // Return indices of all robots overlapping the full search rect (used for multi-hit)
    public static int[] findTargetIndices(
            int px, int py, int pw, int ph, int row) {
        // Uses the same filters as findNearestTarget but keeps every match, in robots array order;
        // the result is an empty array when none match.
        Vector hits = new Vector();

        for (int i = 0; i < GameCanvas.robots.length; i++) {
            if (GameCanvas.robots[i] == null) {
                continue;
            }
            if (GameCanvas.robots[i].state <= -5) {
                continue;
            }
            if (!Robot.kinds[GameCanvas.robots[i].kind].equals("a3")
                    && !Robot.kinds[GameCanvas.robots[i].kind].equals("a5")
                    && (GameCanvas.robots[i].row != row)) {
                continue;
            }
            if (CommonUtil.rectsOverlap(px, py, pw, ph, GameCanvas.robots[i].screenX, GameCanvas.robots[i].screenY, GameCanvas.robots[i].width, GameCanvas.robots[i].height)) {
                hits.addElement(new Integer(i));
            }
        }
        int[] result = toIntArray(hits);
        return result;
    }

    // Vector to int[] conversion helper
    private static int[] toIntArray(Vector v) {
        int[] ia = new int[v.size()];
        for (int i = 0; i < ia.length; i++) {
            // Each element is an Integer, so its text parses back to the index.
            ia[i] = Integer.parseInt(v.elementAt(i).toString());
        }
        return ia;
    }

    // =========================================================================
    // tickPhase: timer-driven cycle used by kind 0
    // =========================================================================

    private void tickPhase() {
        // Outside idle phases 0 and 5, the sprite action mirrors the phase, one higher when energy
        // is 2 or below, e.g. phase 6 plays action 7 at energy 2.
        if (phase != 0 && phase != 5) {
            int animId = phase;
            if (energy > 2) {
                animId = phase;
            } else {
                animId = phase + 1;
            }
            if (sprite != null && (sprite.actionId != animId)) {
                sprite.setAction(animId);
                // repeatsLeft is set to -1 each time the action changes.
                sprite.repeatsLeft = -1;
            }
        }
        // timer is not reset between phases 3, 6 and 8, so the thresholds are cumulative: with
        // waitTicks 176, phase 3 lasts until timer 59, phase 6 until 118 and phase 8 until 177.
        switch (phase) {
            // -6: death blink
            case -6:
                // Same blink and corpse steps as update's phases -6 and -5.
                if (fadeTicks % 3 == 0) {
                    blinkOn = !blinkOn;
                }
                fadeTicks++;
                if (fadeTicks > 16) {
                    phase = -5;
                }
                break;

            // -5: wait for corpse sprite to finish
            case -5:
                if (sprite != null) {
                    sprite.release();
                    sprite = null;
                    corpseSprite.setAction(0);
                }
                if (corpseSprite.frameIndex == corpseSprite.frameCount) {
                    finished = true;
                    if (StageScreen.nightMode) {
                        hideArea();
                    }
                }
                break;

            // 0: random play -- idle pose rotation while the effectSprite overlay plays
            case 0:
                // Same re-pick as update's phase 0 uses for non-r2 types after a non-idle action.
                if (sprite.actionId >= 3) {
                    choice = (byte) CommonUtil.randomIntExcluding(0, 2, choice);
                    sprite.setAction(choice);
                }
                if (effectActive) {
                    // When the effectSprite animation finishes, award 25 and go to phase 3
                    if (effectSprite.frameIndex == effectSprite.frameCount) {
                        effectActive = false;
                        // The award happens once per finished overlay, because effectActive is
                        // cleared in the same step.
                        StageScreen.addFloatingScore(25);
                        phase = 3;
                    }
                    // The idle pose loops only while the overlay runs; without the overlay, the
                    // end of the pose moves on to phase 3.
                    if (sprite.frameIndex == sprite.frameCount) {
                        sprite.frameIndex = 0;  // loop idle animation while effectSprite plays
                        return;
                    }
                    break;
                }
                if (sprite.frameIndex == sprite.frameCount) {
                    // Idle pose ended -> phase 3
                    phase = 3;
                    return;
                }
                break;

            // 3: count up to a third of waitTicks, then move to phase 6
            case 3:
                timer++;
                if (timer > (waitTicks / 3)) {
                    phase = 6;
                    return;
                }
                break;

            // 4: just count
            case 4:
                // Phases 4, 7 and 9 only count and have no transition of their own here.
                timer++;
                return;

            // 6: after 2/3 waitTicks expires, move to phase 8
            case 6:
                timer++;
                if (timer > ((waitTicks * 2) / 3)) {
                    phase = 8;
                    return;
                }
                break;

            // 7: just count
            case 7:
                timer++;
                return;

            // 8: on expiry start the effectSprite overlay and return to phase 0.
            // The 25 is awarded by case 0 when the effectSprite animation ends.
            case 8:
                timer++;
                if (timer > waitTicks) {
                    phase = 0;
                    effectActive = true;
                    timer = 0;
                    effectSprite.setAction(2);
                    return;
                }
                break;

            // 9: just count
            case 9:
                timer++;
                return;
        }
    }

    // =========================================================================
    // levelUp: apply card-level bonuses to this rabbit
    // =========================================================================

    // category is the card level (2 or 3), newLevel is the rabbit kind.
    public final void levelUp(int category, int newLevel) {
        // Guard: levels 0 and 1 are base stats, no boost applied
        if (category <= 1) {
            return;
        }

        // Level 2 adds 3 HP to most kinds (15 for kind 4) and sets power from the table; level 3
        // adds double the HP while energy still equals the table value.
        switch (category) {
            case 2:
                switch (newLevel) {
                    case 7:
                        energy += 3;
                        // Kind 7 power is doubled from the table value, e.g. 5 becomes 10; level 3
                        // quadruples it.
                        power = powers[newLevel] << 1;
                        break;
                    case 0:
                        // Kind 0 only gets a different cycle length: waitTicks is replaced by 208,
                        // or by 176 at level 3.
                        waitTicks = 208;
                        break;
                    case 1:
                        energy += 3;
                        break;
                    case 2:
                        energy += 3;
                        // Power bonuses start from the table value, not from the current power.
                        power = powers[newLevel] + 1;
                        // Kind 2 reloads the flag, since its card level selects the image.
                        loadFlag();
                        break;
                    case 3:
                        energy += 3;
                        projectileRange = 50;
                        power = powers[newLevel] + 1;
                        break;
                    case 4:
                        energy += 15;
                        power = powers[newLevel] + 1;
                        break;
                    case 5:
                        energy += 3;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (newLevel) {
                    case 7:
                        // Larger bonus while still at full base energy
                        if (energy == energies[newLevel]) {
                            // When called from the constructor, energy still equals the table
                            // value, so this branch adds 6; a later call on a damaged or boosted
                            // unit adds 3.
                            energy += 6;
                        } else {
                            energy += 3;
                        }
                        power = powers[newLevel] << 2;  // *4
                        break;
                    case 0:
                        waitTicks = 176;
                        break;
                    case 1:
                        if (energy == energies[newLevel]) {
                            energy += 6;
                        } else {
                            energy += 3;
                        }
                        break;
                    case 2:
                        if (energy == energies[newLevel]) {
                            energy += 6;
                        } else {
                            energy += 3;
                        }
                        power = powers[newLevel] + 3;
                        loadFlag();
                        break;
                    case 3:
                        if (energy == energies[newLevel]) {
                            energy += 6;
                        } else {
                            energy += 3;
                        }
                        projectileRange = 70;
                        power = powers[newLevel] + 3;
                        break;
                    case 4:
                        if (energy == energies[newLevel]) {
                            // Kind 4 gains 30 HP at base energy, otherwise 15.
                            energy += 30;
                        } else {
                            energy += 15;
                        }
                        power = powers[newLevel] + 3;
                        break;
                    case 5:
                        if (energy == energies[newLevel]) {
                            energy += 6;
                        } else {
                            energy += 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // Load the flag image matching the card level of kind 2
    private void loadFlag() {
        // Levels 1 to 3 each pick a flag image; any other level leaves flagImage unchanged.
        switch (GameCanvas.cardLevels[2]) {
            case 1:
                flagImage = CommonUtil.loadImageCached("/flag1.png");
                break;
            case 2:
                flagImage = CommonUtil.loadImageCached("/flag2.png");
                break;
            case 3:
                flagImage = CommonUtil.loadImageCached("/flag3.png");
                break;
        }
    }
}
