/*
 * Builds and animates one panel that shows a character type's description text above a short
 * looping demonstration against one or two opponent sprites. The constructor picks sprites,
 * images, positions and text by the type number, then wraps the text into lines at most 120 pixels
 * wide. reset() later switches stages 3, 4 and 5 into a second demonstration (variant 1) with new
 * text and setup. update() is the per-tick state machine: a stage switch driven by subState,
 * variant and stateTimer, then shared sprite advancing, projectile movement, shake and remedy
 * handling. render() draws the sliding panel but also changes state itself (hit, whirl, dodge and
 * remedy frames, hint blink, slide, stage 1 trails), so the demo's pace depends on render running
 * once per update.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are public, and each stage uses only part of them; fields a stage never sets stay
 * null, and the stage checks in update and render keep that stage away from them.
 */
public final class BattleStage {
    
    /**
     * stage is the type passed to the constructor and selects the branch in every switch; subState
     * is the demo step, where 1 waits out stateTimer, 2 performs the action and 3 to 5 are
     * stage-specific follow-ups.
     */
    public byte stage, subState;
    /**
     * Top-left corner of the 176 by 220 panel, centered on the screen by the constructor.
     */
    public int originX, originY;
    public int panelWidth, panelHeight;
    /**
     * Description shown in the panel; set in every constructor case and replaced by reset(), then
     * split into textLines.
     */
    public String text = null;
    public Image pressImage;
    /**
     * Consecutive chunks of text, each at most 120 / font.glyphSize characters, drawn one per row
     * by render.
     */
    public String[] textLines;
    /**
     * Shared text renderer taken from GameCanvas; its glyphSize sets both the wrap width in
     * characters and the row spacing.
     */
    public ResourceLoader font;
    /**
     * Top-left of the text block, which stays still relative to the panel and moves with
     * slideOffset when drawn.
     */
    public int textX, textY;
    
    /**
     * The demonstrated character; update advances it when animating is true and tests its current
     * frame's bounds to trigger hits and projectiles.
     */
    public Sprite character;
    public int charX, charY;
    
    /**
     * effectImage is used only by stage 1 for the three trailing copies drawn by the swing
     * methods; auraImage is drawn behind the character in stage 1 while pullback is positive.
     */
    public Image effectImage;
    public Image auraImage;
    
    /**
     * Parallel arrays indexed by attacker number: sprite, x and y position, hit effect, and a flag
     * that makes render draw the highlighted sprite plus the hit effect until that effect's frames
     * run out.
     */
    public Sprite[] attackers;
    public int[] attackerX;
    public int[] attackerY;
    public Sprite[] hitEffects;
    public boolean[] attackerHit;
    
    /**
     * Stage 6 only: played over attacker 0 while dodging is true; update ends the dodge when its
     * frames run out.
     */
    public Sprite specialEffect;

    /**
     * Incremented once per update.
     */
    public int frameCounter;
    /**
     * Counts update ticks in the waiting subState 1; the test stateTimer > 30 lets 31 ticks pass
     * before the next action.
     */
    public int stateTimer = 0;
    
    /**
     * weaponImage is the projectile in stage 2 and the hook head in stage 3; chainImage is
     * repeated behind the hook in 8-pixel steps.
     */
    public Image weaponImage;
    public Image chainImage;
    /**
     * Sprite projectile of stages 5 and 7, drawn at effectX, effectY while effectActive is true.
     */
    public Sprite auraEffect;
    /**
     * Projectile position without slideOffset; update moves it and render adds slideOffset when
     * drawing, except for the stage 2 plain-image frames.
     */
    public int effectX, effectY;
    /**
     * Stage 3 only: x where the hook was launched, used as the chain's start and as the stop point
     * when the hook pulls back.
     */
    public int chainStartX;
    
    /**
     * Four transform codes passed in turn to CommonUtil.drawRegionTransformed for the stage 2
     * projectile; blinkIndex moves one step per update and wraps with the array length, so it
     * stays within 0 to 3.
     */
    public static int[] blinkPattern = {0, 5, 3, 6};
    public byte blinkIndex = 0;
    /**
     * True while a projectile or hook is in flight; set by the stage logic on the triggering frame
     * and cleared on contact or when it leaves the panel.
     */
    public boolean effectActive;
    /**
     * 0 for the demonstration built by the constructor, 1 after reset() for stages 3, 4 and 5;
     * stages that branch on variant keep separate subState machines for each value.
     */
    public byte variant;
    /**
     * When false, update skips character.advance(); stage 3 clears it while the hook is out and
     * steps the character by hand instead.
     */
    public boolean animating;
    /**
     * Stage 3 only: drawn above attacker 0 while whirlActive is true, and while it is true update
     * does not advance attacker 0.
     */
    public Sprite whirlEffect;
    public boolean whirlActive;
    
    /**
     * Stage 6 only: while true, render hides the character and all attackers and plays
     * specialEffect in their place.
     */
    public boolean dodging = false;
    
    /**
     * Stage 7 only: started when the ball reaches attacker 0 and played there until its frames run
     * out.
     */
    public Sprite remedyEffect;
    public boolean remedyActive;

    /**
     * Horizontal offset for the slide-in; render adds 15 per call and clamps at 0, so from -200 it
     * reaches 0 after 14 calls (-200 + 14 * 15 = 10, clamped to 0).
     */
    public int slideOffset = -200;
    
    /**
     * One highlight sprite shared by every attacker in the hit state, built with an extra palette
     * file; render advances it once per hit attacker per frame.
     */
    public Sprite attackerHighlight;
    
    /**
     * Set by update at the end of a demo cycle only once slideOffset is 0; render then blinks
     * pressImage. reset() clears it.
     */
    public boolean showPressHint = false;
    
    public Image background;
    
    /**
     * type is expected to be 0 to 7, because text is used without a check after the switch and
     * only those cases set it. Loading failures are printed and skipped, leaving the affected
     * images or sprites null.
     */
    public BattleStage(int type) {
        animating = true;
        stage = (byte) type;
        // Centers the panel: with screenWidth2 of 240, originX is (240 - 176) >> 1 = 32.
        panelWidth = 176; panelHeight = 220;
        originX = (GameCanvas.screenWidth2 - panelWidth) >> 1;
        originY = (GameCanvas.screenHeight - panelHeight) >> 1;
        // Background and hint images load in their own try, so an IOException there does not stop
        // the per-type sprites from loading below.
        try {
            background = Image.createImage("/crdBG.png");
            pressImage = Image.createImage("/press5.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            CommonUtil.loadImageCached("/alp3_2.png");
        
            switch (type) {
                // Type 0 has no attackers and keeps subState 0, so its update only counts
                // stateTimer until the hint shows.
                case 0:
                    text = "本山兔可以定时产出萝卜";
                    character = new Sprite(new String[] {"/r0.png"}, "/r0.crd");
                    character.setActionWithRepeats(3, 2, -1);
                    // Character sits 20 pixels left of the panel's center line with its base 80
                    // pixels above the panel bottom.
                    charX = originX + (panelWidth >> 1) - 20;
                    charY = originY + panelHeight - 80;
                    break;
                // Type 1: the character starts at center - 60 and the attacker at center + 40, so
                // the charge in update covers the 100-pixel gap 5 pixels per tick until the bounds
                // overlap.
                case 1:
                    text = "街霸兔会冲到敌人面前进行攻击";
                    character = new Sprite(new String[] {"/r2.png"}, "/r2.crd");
                    character.setActionWithRepeats(0, 2, -1);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    effectImage = Image.createImage("/r2_2.png");
                    auraImage = CommonUtil.loadImageCached("/ui/r2Alp.png");
                    attackers = new Sprite[1];
                    attackerX = new int[1];
                    attackerY = new int[1];
                    attackers[0] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[0].setActionWithRepeats(2, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
                    attackerHighlight.setActionWithRepeats(2, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 40;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[1];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    attackerHit = new boolean[1];
                    attackerHit[0] = false;
                    // Starting at subState 2 runs the first attack immediately instead of waiting
                    // out the 31 idle ticks that later cycles use.
                    subState = 2;
                    break;
                // Type 2 throws weaponImage as a spinning projectile at a single attacker.
                case 2:
                    weaponImage = Image.createImage("/flag3.png");
                    text = "叮当兔会远远的攻击敌人";
                    character = new Sprite(new String[] {"/r1.png"}, "/r1.crd");
                    character.setActionSpeed(3, 2);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[1];
                    attackerX = new int[1];
                    attackerY = new int[1];
                    attackers[0] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[0].setActionWithRepeats(2, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
                    attackerHighlight.setActionWithRepeats(2, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 40;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[1];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    attackerHit = new boolean[1];
                    attackerHit[0] = false;
                    subState = 2;
                    break;
                // Type 3 launches weaponImage as a hook with a chain; a hit on attacker 0 starts
                // the whirl and freezes that attacker until the next cycle.
                case 3:
                    variant = 0;
                    
                    weaponImage = Image.createImage("/hook3.png");
                    chainImage = Image.createImage("/chain.png");
                    text = "海盗兔的钩子手能把敌人打昏";
                    character = new Sprite(new String[] {"/r3.png"}, "/r3.crd");
                    character.setActionSpeed(3, 2);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[1];
                    attackerX = new int[1];
                    attackerY = new int[1];
                    attackers[0] = new Sprite(new String[] {"/a0.png"}, "/a0.crd");
                    attackers[0].setActionWithRepeats(2, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a0.png"}, "/a0.crd", "/a0_w.plt");
                    attackerHighlight.setActionWithRepeats(2, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 40;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[1];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    attackerHit = new boolean[1];
                    attackerHit[0] = false;
                    
                    whirlEffect = new Sprite(new String[] {"/whirl.png"}, "/whirl.crd");
                    whirlEffect.setActionWithRepeats(0, 2, -1);
                    whirlActive = false;
                    
                    subState = 2;
                    break;
                // Type 4 builds two attackers but no hitEffects; its variant 0 never sets
                // attackerHit, so render never reaches that array until reset() creates it.
                case 4:
                    character = new Sprite(new String[] {"/r4.png"}, "/r4.crd");
                    character.setActionWithRepeats(2, 2, -1);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[2];
                    attackerX = new int[2];
                    attackerY = new int[2];
                    attackers[0] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[0].setActionWithRepeats(2, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
                    attackerHighlight.setActionWithRepeats(2, 3, -1);
                    attackers[1] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[1].setActionWithRepeats(2, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 30;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    attackerX[1] = originX + (panelWidth >> 1) + 60;
                    attackerY[1] = originY + panelHeight - 80 + 2;
                    
                    // Overrides the action 2 set just above, so both attackers start in action 4,
                    // the same action update restores after each cycle.
                    attackers[0].setActionWithRepeats(4, 3, -1);
                    attackers[1].setActionWithRepeats(4, 3, -1);
                    
                    attackerHit = new boolean[2];
                    attackerHit[0] = false;
                    attackerHit[1] = false;
                    
                    text = "玛丽兔可以为同伴充当肉盾";
                    
                    subState = 2;
                    variant = 0;
                    break;
                // Type 5 fires a projectile that passes through both attackers, each with its own
                // hit effect, so both can be hit in one shot.
                case 5:
                    text = "龟仙兔拥有可以穿透敌人的气功波";
                    character = new Sprite(new String[] {"/r5.png", "/r5_2.png"}, "/r5.crd");
                    character.setActionSpeed(3, 2);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[2];
                    attackerX = new int[2];
                    attackerY = new int[2];
                    attackers[0] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[0].setActionWithRepeats(2, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
                    attackerHighlight.setActionWithRepeats(2, 3, -1);
                    attackers[1] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
                    attackers[1].setActionWithRepeats(2, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 30;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    attackerX[1] = originX + (panelWidth >> 1) + 60;
                    attackerY[1] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[2];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    hitEffects[1] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[1].setActionSpeed(0, 1);
                    attackerHit = new boolean[2];
                    attackerHit[0] = false;
                    attackerHit[1] = false;
                    subState = 2;
                    variant = 0;
                    
                    auraEffect = new Sprite(new String[] {"/qigong.png"}, "/qigong.crd");
                    auraEffect.setActionWithRepeats(0, 2, -1);
                    break;
                // Type 6 walks the character forward and then swaps it for specialEffect; the
                // dodge ends when that sprite's frames run out.
                case 6:
                    text = "僵尸兔会牺牲自己以带给敌人重创";
                    character = new Sprite(new String[] {"/r6.png", "/r6_2.png"}, "/r6.crd");
                    character.setActionWithRepeats(0, 2, -1);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[1];
                    attackerX = new int[1];
                    attackerY = new int[1];
                    attackers[0] = new Sprite(new String[] {"/a2.png", "/a2_2.png"}, "/a2.crd");
                    attackers[0].setActionWithRepeats(4, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
                    attackerHighlight.setActionWithRepeats(4, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 40;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[1];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    attackerHit = new boolean[1];
                    attackerHit[0] = false;
                    subState = 2;
                    
                    specialEffect = new Sprite(new String[] {"/ad.png"}, "/ad.crd");
                    specialEffect.setActionSpeed(0, 2);
                    break;
                // Type 7 fires a ball at one attacker; on contact remedyEffect plays over the
                // attacker and marks it hit.
                case 7:
                    text = "凡达兔的魔法波可以攻击1列敌人";
                    character = new Sprite(new String[] {"/r7.png"}, "/r7.crd");
                    character.setActionSpeed(3, 2);
                    charX = originX + (panelWidth >> 1) - 60;
                    charY = originY + panelHeight - 80;
                    attackers = new Sprite[1];
                    attackerX = new int[1];
                    attackerY = new int[1];
                    attackers[0] = new Sprite(new String[] {"/a2.png", "/a2_2.png"}, "/a2.crd");
                    attackers[0].setActionWithRepeats(4, 3, -1);
                    attackerHighlight = new Sprite(new String[] {"/a2.png", "/a2_2.png"}, "/a2.crd", "/a2_w.plt");
                    attackerHighlight.setActionWithRepeats(4, 3, -1);
                    attackerX[0] = originX + (panelWidth >> 1) + 40;
                    attackerY[0] = originY + panelHeight - 80 + 2;
                    hitEffects = new Sprite[1];
                    hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
                    hitEffects[0].setActionSpeed(0, 1);
                    attackerHit = new boolean[1];
                    attackerHit[0] = false;
                    auraEffect = new Sprite(new String[] {"/aBall.png"}, "/aBall.crd");
                    auraEffect.setActionWithRepeats(0, 2, -1);
                    subState = 2;
                    
                    remedyEffect = new Sprite(new String[] {"/remedy.png"}, "/remedy.crd");
                    remedyEffect.setActionSpeed(0, 2);
                    break;
            }
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
        // Wrap the text into chunks of len characters. Example with glyphSize 12: len is 10; a
        // 13-character text gives count 1 plus 1 for the remainder = 2, so the lines are [0, 10)
        // and [10, 13).
        font = GameCanvas.textRenderer;
        // wrap the description into lines 120 pixels wide
        int len = 120 / font.glyphSize;
        int count = text.length() / len;
        if (text.length() % len != 0) ++count;
        textLines = new String[count];
        int p = 0;
        for (byte i = 0; i < count; ++i) {
            // The strict < sends the last chunk to the else branch even when the length is an
            // exact multiple of len, e.g. length 20 takes [10, 20) there.
            if (p + len < text.length()) {
                textLines[i] = text.substring(p, p + len);
                p += len;
            }
            else {
                // last line
                textLines[i] = text.substring(p, text.length());
            }
        }
        // Centers the 120-pixel text column in the panel: (176 - 120) >> 1 = 28 pixels in from
        // originX.
        textX = originX + ((panelWidth - 120) >> 1);
        textY = originY + 15;
        
        stateTimer = 0;
        effectActive = false;
        
        // The hint stays hidden until update ends the first demo cycle.
        showPressHint = false;
    }
    
    /**
     * Draws background, text, hint, the stage 1 trails, character, attackers, projectiles and
     * overlays, in that order so later items cover earlier ones. Also advances the highlight, hit,
     * whirl, dodge and remedy sprites and moves slideOffset, so each call moves those animations
     * one step.
     */
    public final void render(Graphics g) {
        // The background may be wider than the panel; subtracting half the extra width centers it
        // on the panel, and the clip is first set to the whole background.
        g.setClip(originX + slideOffset - ((background.getWidth() - panelWidth) >> 1), originY, background.getWidth(), background.getHeight());
        g.drawImage(background, originX + slideOffset - ((background.getWidth() - panelWidth) >> 1), originY, Graphics.TOP | Graphics.LEFT);
        // Narrows the clip to the panel so text and sprites that slide or move past its edges are
        // cut off.
        g.setClip(originX + slideOffset, originY, panelWidth, panelHeight);
        for (byte i = 0; i < textLines.length; ++i) {
            // Rows are glyphSize + 5 pixels apart; the text is drawn with a fixed color and slides
            // with the panel.
            font.drawText(textLines[i], g, textX + slideOffset, textY + (5 + font.glyphSize) * i, 0x640029, 0);
        }
        // The hint is drawn without slideOffset, since update only turns it on once the slide has
        // finished. drawPressHint starts false and flips on every seventh call, so the image shows
        // for 7 calls and hides for 7.
        if (showPressHint) {
            if (drawPressHint) {
                g.drawImage(pressImage, originX + ((panelWidth - pressImage.getWidth()) >> 1), originY + panelHeight - pressImage.getHeight() - 18, Graphics.TOP | Graphics.LEFT);
            }
            ++hintBlinkTimer;
            if (hintBlinkTimer % 7 == 0) {
                drawPressHint = !drawPressHint;
            }
        }
        
        // Stage 1: the aura lags pullback pixels behind the character, then one of the swing
        // methods draws the trailing copies chosen by subState.
        if (stage == 1) {
            if (pullback > 0) {
                g.drawImage(auraImage, charX - pullback - 13 + slideOffset, charY - 36, Graphics.TOP | Graphics.LEFT);
            }
            switch (subState) {
                case 2:
                    drawSwingLeft(g);
                    break;
                case 3:
                    drawSwingReturn(g);
                    break;
                case 4:
                    drawSwingRight(g);
                    break;
                case 5:
                    drawSwingRightReturn(g);
                    break;
            }
        }
        
        // During the stage 6 dodge, specialEffect below replaces both the character and the
        // attackers.
        if (!dodging) character.draw(g, charX + slideOffset, charY);
        if (attackers != null && attackers.length > 0 && !dodging) {
            for (byte i = 0; i < attackers.length; ++i) {
                // A hit attacker is drawn with the shared highlight sprite instead of its own, and
                // its hit effect plays above it; stage 4 raises the effect higher and lets it
                // follow the shake.
                if (!attackerHit[i]) {
                    attackers[i].draw(g, attackerX[i] + slideOffset, attackerY[i] + shakeOffset);
                } else {
                    attackerHighlight.advance();
                    attackerHighlight.draw(g, attackerX[i] + slideOffset, attackerY[i] + shakeOffset);
                    
                    if (stage == 4) {
                        hitEffects[i].draw(g, attackerX[i] + slideOffset, attackerY[i] - 35 + shakeOffset);
                    } else {
                        hitEffects[i].draw(g, attackerX[i] + slideOffset, attackerY[i] - 15);
                    }
                    hitEffects[i].advance();
                    // Once the hit effect has played every frame, the attacker returns to normal
                    // drawing and the effect is rewound so the next hit replays it from the start.
                    if (hitEffects[i].frameIndex >= hitEffects[i].frameCount) {
                        attackerHit[i] = false;
                        hitEffects[i].frameIndex = 0;
                    }
                }
            }
        }
        
        if (effectActive) {
            if (stage == 2) {
                // On character frames 7 and 8 the projectile is drawn upright at its launch spot
                // without slideOffset; after that it is drawn rotated by the current blinkPattern
                // code, centered 20 pixels right of effectX.
                if (character.frameIndex >= 7 && character.frameIndex < 9) {
                    g.drawImage(weaponImage, effectX, effectY - 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    CommonUtil.drawRegionTransformed(g, weaponImage, 0, 0, weaponImage.getWidth(), weaponImage.getHeight(), blinkPattern[blinkIndex], effectX + slideOffset + 20, effectY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else if (stage == 5) {
                auraEffect.draw(g, effectX + slideOffset, effectY);
            }
            else if (stage == 7) {
                auraEffect.draw(g, effectX + slideOffset, effectY + 15);
            }
            else if (stage == 3) {
                // One 8-pixel link per full step between the launch point and the hook, drawn
                // backward from the hook; e.g. with effectX - chainStartX = 43, 43 / 8 = 5 links
                // go at offsets 0, -8, -16, -24 and -32.
                int chainLen = (effectX - chainStartX) / 8;
                for (byte x = 0; x < chainLen; ++x) {
                    int chainX = effectX - x * 8;
                    g.drawImage(chainImage, chainX + slideOffset, effectY, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(weaponImage, effectX + slideOffset, effectY + 3, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        
        // The whirl sits above attacker 0 and advances here, while update keeps attacker 0 itself
        // frozen.
        if (whirlActive) {
            whirlEffect.draw(g, attackerX[0] - 10 + slideOffset, attackerY[0] - 50);
            whirlEffect.advance();
        }
        
        // Only this call advances specialEffect; update reads its frameIndex to end the dodge.
        if (dodging) {
            specialEffect.draw(g, attackerX[0] + slideOffset, attackerY[0]);
            specialEffect.advance();
        }
        
        // Only this call advances remedyEffect; update reads its frames to mark the hit and to end
        // the effect.
        if (remedyActive) {
            remedyEffect.draw(g, attackerX[0] + slideOffset, attackerY[0]);
            remedyEffect.advance();
        }
        
        // Slides the panel in 15 pixels per call and clamps so it stops exactly at 0, which the
        // hint tests compare against.
        if (slideOffset < 0) {
            slideOffset += 15;
            if (slideOffset > 0) slideOffset = 0;
        }
    }
    
    /**
     * Stage 1: total pixels the character has moved forward during the charge; the retreat in
     * subState 4 subtracts 5 per tick, so charX returns to exactly its start.
     */
    public int pullback = 0;
    
    /**
     * Runs the stage logic first and then advances sprites, so the frameIndex tests above see the
     * frame that render just drew. Then moves projectiles and checks their contact, and finally
     * counts down the shake and the remedy.
     */
    public final void update() {
        switch (stage) {
            case 0:
                // Stage 0 only waits; after 31 ticks the hint turns on, but only once the panel
                // has finished sliding in.
                ++stateTimer;
                if (stateTimer > 30) {
                    if (slideOffset == 0) showPressHint = true;
                }
                break;
            case 1:
                switch (subState) {
                    case 1:
                        ++stateTimer;
                        if (stateTimer > 30) {
                            subState = 2;
                        }
                        break;
                        
                    // Charge: each tick adds 5 to charX and to pullback until the character's
                    // current part bounds overlap attacker 0's, both taken relative to their
                    // screen positions.
                    case 2:
                        pullback += 5;
                        charX += 5;
                        
                        if (character.currentPart != null && attackers[0].currentPart != null && CommonUtil.rectsOverlap(character.currentPart.bounds.x + charX, character.currentPart.bounds.y + charY, character.currentPart.bounds.width, character.currentPart.bounds.height, attackers[0].currentPart.bounds.x + attackerX[0], attackers[0].currentPart.bounds.y + attackerY[0], attackers[0].currentPart.bounds.width, attackers[0].currentPart.bounds.height)) {
                            // Contact switches to action 8 and clears the hit flag, so subState 3
                            // can set it again on the first frame whose part has bounds.
                            subState = 3;
                            character.setActionSpeed(8, 2);
                            attackerHit[0] = false;
                        }
                        break;
                        
                    case 3:
                        if (character.currentPart != null && character.currentPart.hasBounds && !attackerHit[0]) {
                            attackerHit[0] = true;
                        }
                        // When the attack animation reaches its last frame, the character starts
                        // the retreat action; render now extends the trails to the right.
                        if (character.frameIndex >= character.frameCount) {
                            subState = 4;
                            character.setActionWithRepeats(10, 2, -1);
                        }
                        break;
                    // Retreat 5 pixels per tick; the break leaves this switch early, so the cycle
                    // ends on the first tick that finds pullback at 0.
                    case 4:
                        if (pullback > 0) {
                            pullback -= 5;
                            charX -= 5;
                            break;
                        }
                        subState = 1;
                        stateTimer = 0;
                        character.setActionWithRepeats(0, 2, -1);
                        
                        // Clears the trail offsets that the swing methods built up, so the next
                        // charge starts its trails at the character.
                        springOffsets[0] = 0;
                        springOffsets[1] = 0;
                        springOffsets[2] = 0;
                        
                        // Each cycle end shows the hint only once the slide is done; the same test
                        // appears at every stage's cycle end.
                        if (slideOffset == 0) showPressHint = true;
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 1:
                        ++stateTimer;
                        if (stateTimer > 30) {
                            subState = 2;
                            character.setActionSpeed(3, 2);
                        }
                        break;
                    case 2:
                        // The projectile is placed by character frame: frames 7 and 8 hold it 17
                        // pixels behind the character, frame 9 moves it to charX. Frame 7 also
                        // launches it.
                        if (character.currentPart != null) {
                            switch (character.frameIndex) {
                                case 7:
                                    if (!effectActive) {
                                        effectActive = true;
                                    }
                                    effectX = charX - 17;
                                    effectY = charY - 20;
                                    break;
                                case 8:
                                    effectX = charX - 17;
                                    effectY = charY - 20;
                                    break;
                                case 9:
                                    effectX = charX;
                                    effectY = charY - 20;
                                    break;
                            }
                            // If another frame with bounds comes first, that frame launches the
                            // projectile from charX instead.
                            if (character.currentPart.hasBounds && !effectActive) {
                                effectActive = true;
                                effectX = charX;
                                effectY = charY - 20;
                            }
                        }
                        
                        if (character.frameIndex >= character.frameCount) {
                            subState = 1;
                            stateTimer = 0;
                            character.setActionWithRepeats(2, 2, -1);
                            if (slideOffset == 0) showPressHint = true;
                        }
                        break;
                }
                break;
            // Stage 3, variant 0: subState 2 launches the hook on the first frame with bounds and
            // freezes the character. The projectile code below moves the hook forward until it
            // touches attacker 0, which switches to subState 3.
            case 3:
                switch (variant) {
                    case 0:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                    character.setActionSpeed(3, 2);
                                     
                                    whirlActive = false;
                                    whirlEffect.frameIndex = 0;
                                }
                                break;
                                
                            case 2:
                                if (character.currentPart != null && character.currentPart.hasBounds && !effectActive) {
                                    // hook effect
                                    effectActive = true;
                                    effectX = charX + 3;
                                    chainStartX = charX + 3;
                                    effectY = charY - 13;
                                    animating = false;
                                }
                                break;
                                
                            // While the hook is out the character loops frames 5 to 8 by hand:
                            // advancing past 8 jumps back to 5. Once the hook is back, animating
                            // is true and the cycle ends at the animation's last frame.
                            case 3:
                                if (!animating) {
                                    character.advance();
                                    if (character.frameIndex > 8) character.frameIndex = 5;
                                } else {
                                    if (character.frameIndex >= character.frameCount) {
                                        subState = 1;
                                        stateTimer = 0;
                                        character.setActionWithRepeats(1, 2, -1);
                                        if (slideOffset == 0) showPressHint = true;
                                    }
                                }
                                break;
                        }
                        break;
                    // Variant 1 after reset(): a close attack that marks attacker 0 hit on any
                    // frame whose part has bounds.
                    case 1:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                    character.setActionSpeed(6, 2);
                                }
                                break;
                            case 2:
                                if (character.currentPart != null && character.currentPart.hasBounds && !effectActive) {
                                    attackerHit[0] = true;
                                }
                                
                                if (character.frameIndex >= character.frameCount) {
                                    subState = 1;
                                    stateTimer = 0;
                                    character.setActionWithRepeats(2, 2, -1);
                                    if (slideOffset == 0) showPressHint = true;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 4:
                // Stage 4, variant 0: both attackers walk left 1 pixel per tick until attacker 0
                // is left of x = 105, an absolute screen coordinate, then the character plays
                // action 8 and both attackers return to their start.
                switch (variant) {
                    case 0:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                }
                                break;
                            case 2:
                                attackerX[0] -= 1; attackerX[1] -= 1;
                                if (attackerX[0] < 105) {
                                    subState = 3;
                                    character.setActionSpeed(8, 2);
                                }
                                break;
                            case 3:
                                if (character.frameIndex >= character.frameCount) {
                                    subState = 1;
                                    stateTimer = 0;
                                    character.setActionWithRepeats(2, 2, -1);
                                    attackers[0].setActionWithRepeats(4, 3, -1);
                                    attackers[1].setActionWithRepeats(4, 3, -1);
                                    attackerX[0] = originX + (panelWidth >> 1) + 30;
                                    attackerX[1] = originX + (panelWidth >> 1) + 60;
                                    if (slideOffset == 0) showPressHint = true;
                                }
                                break;
                        }
                        break;
                    // Variant 1 after reset(): a hit on the flying attacker also starts a 4-tick
                    // shake that lifts it and its hit effect by 5 pixels.
                    case 1:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                    character.setActionSpeed(3, 2);
                                }
                                break;
                            case 2:
                                if (character.currentPart != null && character.currentPart.hasBounds && !effectActive) {
                                    attackerHit[0] = true;
                                    shakeActive = true;
                                    shakeOffset = -5;
                                    shakeTimer = 0;
                                }
                                
                                if (character.frameIndex >= character.frameCount) {
                                    subState = 1;
                                    stateTimer = 0;
                                    character.setActionWithRepeats(1, 2, -1);
                                    if (slideOffset == 0) showPressHint = true;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Stage 5, variant 0 fires the passing projectile from charX + 15; variant 1 walks
            // both attackers in and plays action 6, ending like stage 4 variant 0.
            case 5:
                switch (variant) {
                    case 0:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                    character.setActionSpeed(3, 2);
                                }
                                break;
                            case 2:
                                if (character.currentPart != null && character.currentPart.hasBounds && !effectActive) {
                                    effectActive = true;
                                    effectX = charX + 15;
                                    effectY = charY - 13;
                                }
                                
                                if (character.frameIndex >= character.frameCount) {
                                    subState = 1;
                                    stateTimer = 0;
                                    character.setActionWithRepeats(1, 2, -1);
                                    if (slideOffset == 0) showPressHint = true;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 1:
                                ++stateTimer;
                                if (stateTimer > 30) {
                                    subState = 2;
                                }
                                break;
                            case 2:
                                attackerX[0] -= 1; attackerX[1] -= 1;
                                if (attackerX[0] < 105) {
                                    subState = 3;
                                    character.setActionSpeed(6, 2);
                                }
                                break;
                            case 3:
                                if (character.frameIndex >= character.frameCount) {
                                    subState = 1;
                                    stateTimer = 0;
                                    character.setActionWithRepeats(2, 2, -1);
                                    attackers[0].setActionWithRepeats(4, 3, -1);
                                    attackers[1].setActionWithRepeats(4, 3, -1);
                                    attackerX[0] = originX + (panelWidth >> 1) + 30;
                                    attackerX[1] = originX + (panelWidth >> 1) + 60;
                                    if (slideOffset == 0) showPressHint = true;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Stage 6: the character walks right 1 pixel per tick until charX passes 130 (absolute
            // screen x), then the dodge begins.
            case 6:
                switch (subState) {
                    case 1:
                        ++stateTimer;
                        if (stateTimer > 30) {
                            subState = 2;
                            character.setActionWithRepeats(0, 2, -1);
                        }
                        break;
                    case 2:
                        ++charX;
                        if (charX > 130) {
                            subState = 3;
                            dodging = true;
                        }
                        break;
                    case 3:
                        // The dodge ends when specialEffect has played every frame; the character
                        // is put back at its constructor position and the sprite is rewound for
                        // the next cycle.
                        if (specialEffect.frameIndex >= specialEffect.frameCount) {
                            specialEffect.frameIndex = 0;
                            dodging = false;
                            charX = originX + (panelWidth >> 1) - 60;
                            charY = originY + panelHeight - 80;
                            subState = 1;
                            stateTimer = 0;
                            if (slideOffset == 0) showPressHint = true;
                        }
                        
                        break;
                }
                break;
            // Stage 7 launches the ball from charX + 15 on the first frame with bounds; the
            // projectile code below turns a contact into the remedy effect.
            case 7:
                switch (subState) {
                    case 1:
                        ++stateTimer;
                        if (stateTimer > 30) {
                            subState = 2;
                            character.setActionSpeed(3, 2);
                        }
                        break;
                    case 2:
                        if (character.currentPart != null && character.currentPart.hasBounds && !effectActive) {
                            effectActive = true;
                            effectX = charX + 15;
                            effectY = charY - 30;
                        }
                        
                        if (character.frameIndex >= character.frameCount) {
                            subState = 1;
                            stateTimer = 0;
                            character.setActionWithRepeats(1, 2, -1);
                            if (slideOffset == 0) showPressHint = true;
                        }
                        break;
                }
                break;
        }
        
        // Frozen only while the stage 3 hook is out; in that case case 3 above advances the
        // character itself.
        if (animating) character.advance();
        if (attackers != null && attackers.length != 0) {
            for (byte i = 0; i < attackers.length; ++i) {
                // the first attacker stays frozen while stunned by the whirl
                if (i != 0 || !whirlActive) {
                    attackers[i].advance();
                }
            }
        }
        
        if (effectActive) {
            if (stage == 2) {
                // Stage 2 projectile: 10 pixels per tick while the blink index steps once; contact
                // is tested against the whole image size.
                effectX += 10;
                
                ++blinkIndex; blinkIndex %= blinkPattern.length;
                
                if (attackers[0].currentPart != null && CommonUtil.rectsOverlap(effectX, effectY, weaponImage.getWidth(), weaponImage.getHeight(),
                                attackers[0].currentPart.bounds.x + attackerX[0], attackers[0].currentPart.bounds.y + attackerY[0], attackers[0].currentPart.bounds.width, attackers[0].currentPart.bounds.height)
                        ) {
                    effectActive = false;
                    attackerHit[0] = true;
                }
                
            }
            else if (stage == 5) {
                // Stage 5: the projectile does not stop on contact, so it can hit both attackers;
                // it stays active until effectX passes the panel's right edge (originX + 176, e.g.
                // 208 when originX is 32). The test uses a 5 by 10 box against a 10-pixel-wide
                // slice of each attacker.
                auraEffect.advance();
                effectX += 10;
                if (effectX <= originX + panelWidth) {
                    for (byte i = 0; i < 2; ++i) {
                        if (attackers[i].currentPart != null && CommonUtil.rectsOverlap(effectX, effectY, 5, 10,
                                attackers[i].currentPart.bounds.x + attackerX[i], attackers[i].currentPart.bounds.y + attackerY[i], 10, attackers[i].currentPart.bounds.height)
                            ) {
                            attackerHit[i] = true;
                        }
                    }
                } else {
                    effectActive = false;
                }
            }
            else if (stage == 7) {
                // Stage 7: the ball stops on the first contact with attacker 0 and hands over to
                // remedyEffect.
                auraEffect.advance();
                effectX += 10;
                if (attackers[0].currentPart != null && CommonUtil.rectsOverlap(effectX, effectY, 7, 7,
                                attackers[0].currentPart.bounds.x + attackerX[0], attackers[0].currentPart.bounds.y + attackerY[0], attackers[0].currentPart.bounds.width, attackers[0].currentPart.bounds.height)
                    ) {
                    effectActive = false;
                    remedyActive = true;
                }
            }
            else if (stage == 3) {
                // Stage 3 hook moves 10 pixels per tick outward in subState 2 and inward in
                // subState 3. On the return it is clamped at chainStartX, and frame 9 with
                // animating true lets the animation finish there.
                if (variant == 0) {
                    if (subState == 2) {
                        effectX += 10;
                    } else if (subState == 3) {
                        effectX -= 10;
                        if (effectX <= chainStartX) {
                            effectX = chainStartX;
                            effectActive = false;
                            character.frameIndex = 9;
                            animating = true;
                        }
                    }
                    
                    // The contact test is shifted 30 pixels back from the hook and runs on every
                    // tick while the hook is active, so a touch on the way back sets subState 3
                    // and the whirl again, which changes nothing.
                    if (attackers[0].currentPart != null && CommonUtil.rectsOverlap(effectX - 30, effectY, weaponImage.getWidth(), weaponImage.getHeight(),
                                attackers[0].currentPart.bounds.x + attackerX[0], attackers[0].currentPart.bounds.y + attackerY[0], attackers[0].currentPart.bounds.width, attackers[0].currentPart.bounds.height)
                            ) {
                        subState = 3;
                        whirlActive = true;
                    }
                }
            }
        }
        
        ++frameCounter;
        
        // The shake lasts 4 update ticks and then restores the attackers' y offset to 0.
        if (shakeActive) {
            ++shakeTimer;
            if (shakeTimer >= 4) {
                shakeOffset = 0;
                shakeActive = false;
                shakeTimer = 0;
            }
        }
        if (remedyActive) {
            // The remedy marks attacker 0 hit once its current part has bounds, and ends and
            // rewinds itself after its last frame.
            if (remedyEffect.currentPart != null && remedyEffect.currentPart.hasBounds && !attackerHit[0]) {
                attackerHit[0] = true;
            }
            if (remedyEffect.frameIndex >= remedyEffect.frameCount) {
                remedyEffect.frameIndex = 0;
                remedyActive = false;
            }
        }
    }
    
    /**
     * Blink state for the press hint; both are changed only by render.
     */
    public int hintBlinkTimer = 0;
    public boolean drawPressHint = false;
    
    // fixed-point offsets with 10 fractional bits
    public int[] springOffsets = new int[3];
    public int[] springSpeeds = {700, 1500, 2500};
    
    /**
     * Set by stage 4 variant 1 on a hit; update clears it after shakeTimer reaches 4.
     */
    public boolean shakeActive = false;
    public int shakeOffset = 0;
    public int shakeTimer;
    
    /**
     * During the charge the three copies spread out behind the character at their separate speeds;
     * nothing is drawn or grown while pullback is 0.
     */
    private void drawSwingLeft(Graphics g) {
        if (pullback > 0) {
            g.drawImage(effectImage, charX - 13 - (springOffsets[2] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
            g.drawImage(effectImage, charX - 13 - (springOffsets[1] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
            g.drawImage(effectImage, charX - 13 - (springOffsets[0] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
            for (byte i = 0; i < 3; ++i) {
                springOffsets[i] += springSpeeds[i];
            }
        }
    }
    /**
     * Pulls the trails back at twice their growth speed while each is positive, e.g. 25000 units
     * shrink in 5 calls. Drawing stops once the fastest trail reaches 0 pixels; an offset can end
     * slightly negative.
     */
    private void drawSwingReturn(Graphics g) {
        if (pullback <= 0 || (springOffsets[2] >> 10) <= 0) {
            return;
        }
        g.drawImage(effectImage, charX - 13 - (springOffsets[2] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 - (springOffsets[1] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 - (springOffsets[0] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        for (byte i = 0; i < 3; ++i) {
            if (springOffsets[i] > 0) {
                springOffsets[i] -= (springSpeeds[i] << 1);
            }
        }
    }
    /**
     * Retreat trails are drawn ahead of the character and grow every call with no limit; update
     * clears them to 0 at the end of the retreat.
     */
    private void drawSwingRight(Graphics g) {
        g.drawImage(effectImage, charX - 13 + (springOffsets[2] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 + (springOffsets[1] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 + (springOffsets[0] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        for (byte i = 0; i < 3; ++i) {
            springOffsets[i] += springSpeeds[i];
        }
    }
    /**
     * Shrinks the forward trails like drawSwingReturn. Once all three are at or below 0 it returns
     * stage 1 to idle from the render side, restarting the 31-tick wait.
     */
    private void drawSwingRightReturn(Graphics g) {
        g.drawImage(effectImage, charX - 13 + (springOffsets[2] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 + (springOffsets[1] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        g.drawImage(effectImage, charX - 13 + (springOffsets[0] >> 10) + slideOffset, charY - 36, Graphics.LEFT | Graphics.TOP);
        for (byte i = 0; i < 3; ++i) {
            if (springOffsets[i] > 0) {
                springOffsets[i] -= (springSpeeds[i] << 1);
            }
        }
        
        if (springOffsets[0] <= 0 && springOffsets[1] <= 0 && springOffsets[2] <= 0) {
            subState = 1;
            stateTimer = 0;
        }
    }
    
    /**
     * Switches stages 3, 4 and 5 to variant 1 with new text and setup and starts the action at
     * once with subState 2; every other stage only loses its hint. Text is rewrapped with the same
     * rule as the constructor.
     */
    public final void reset() {
        // Stage 3: the character moves 35 pixels further right, and a new attacker stands 5 pixels
        // right of center for the close attack; the constructor's hitEffects are kept.
        if (stage == 3) {
            character.setActionSpeed(6, 2);
            charX = originX + (panelWidth >> 1) - 25;
            charY = originY + panelHeight - 80;
            attackers = null;
            attackers = new Sprite[1];
            attackerX = null;
            attackerX = new int[1];
            attackerY = null;
            attackerY = new int[1];
            attackers[0] = new Sprite(new String[] {"/a1.png"}, "/a1.crd");
            attackers[0].setActionWithRepeats(2, 3, -1);
            attackerHighlight = new Sprite(new String[] {"/a1.png"}, "/a1.crd", "/a1_w.plt");
            attackerHighlight.setActionWithRepeats(2, 3, -1);
            attackerX[0] = originX + (panelWidth >> 1) + 5;
            attackerY[0] = originY + panelHeight - 80 + 2;
            text = null;
            text = "敌人近身时他也会挥刀攻击";
            int len = 120 / font.glyphSize;
            int count = text.length() / len;
            if (text.length() % len != 0) ++count;
            textLines = null;
            textLines = new String[count];
            int p = 0;
            for (byte i = 0; i < count; ++i) {
                if (p + len < text.length()) {
                    textLines[i] = text.substring(p, p + len);
                    p += len;
                }
                else {
                    // last line
                    textLines[i] = text.substring(p, text.length());
                }
            }
            
            stateTimer = 0;
            effectActive = false;
            
            // The hook cycle may have left the character frozen, so animating is restored for the
            // close attack.
            animating = true;
            
            variant = 1;
            subState = 2;
            
            // Clearing the whirl lets attacker 0 advance again and stops render drawing the whirl.
            whirlActive = false;
        }
        else if (stage == 5) {
            // Stage 5 keeps the attackers where they are and clears any leftover hits before they
            // walk in for the shell demonstration.
            character.setActionWithRepeats(2, 2, -1);
            attackers[0].setActionWithRepeats(4, 3, -1);
            attackers[1].setActionWithRepeats(4, 3, -1);
            attackerHit[0] = false;
            attackerHit[1] = false;
            text = "还能变成坚硬的龟壳进行防御";
            int len = 120 / font.glyphSize;
            int count = text.length() / len;
            if (text.length() % len != 0) ++count;
            textLines = null;
            textLines = new String[count];
            int p = 0;
            for (byte i = 0; i < count; ++i) {
                if (p + len < text.length()) {
                    textLines[i] = text.substring(p, p + len);
                    p += len;
                }
                else {
                    // last line
                    textLines[i] = text.substring(p, text.length());
                }
            }
            
            subState = 2;
            
            variant = 1;
        }
        else if (stage == 4) {
            // Stage 4: one attacker with new sprites replaces the two, placed at the character's x
            // and 26 pixels higher, and hitEffects is created here so variant 1 hits can draw it.
            text = "也可以克制空中的敌人";
            character.setActionSpeed(3, 2);
            charX = originX + (panelWidth >> 1) - 10;
            charY = originY + panelHeight - 60 - 12;
            attackers = new Sprite[1];
            attackerX = new int[1];
            attackerY = new int[1];
            attackers[0] = new Sprite(new String[] {"/a4.png"}, "/a4.crd");
            attackers[0].setActionWithRepeats(2, 3, -1);
            attackerHighlight = new Sprite(new String[] {"/a4.png"}, "/a4.crd", "/a4_w.plt");
            attackerHighlight.setActionWithRepeats(2, 3, -1);
            attackerX[0] = originX + (panelWidth >> 1) - 10;
            attackerY[0] = originY + panelHeight - 30 - 68;
            hitEffects = new Sprite[1];
            hitEffects[0] = new Sprite(new String[] {"/ah.png"}, "/ah.crd");
            hitEffects[0].setActionSpeed(0, 1);
            attackerHit = new boolean[1];
            attackerHit[0] = false;
            
            int len = 120 / font.glyphSize;
            int count = text.length() / len;
            if (text.length() % len != 0) ++count;
            textLines = null;
            textLines = new String[count];
            int p = 0;
            for (byte i = 0; i < count; ++i) {
                if (p + len < text.length()) {
                    textLines[i] = text.substring(p, p + len);
                    p += len;
                }
                else {
                    // last line
                    textLines[i] = text.substring(p, text.length());
                }
            }
            // As in the other branches, the new demonstration acts on the next update without the
            // idle wait.
            subState = 2;
            variant = 1;
        }
        // The hint hides until the new demonstration finishes its first cycle.
        showPressHint = false;
    }
    
}
