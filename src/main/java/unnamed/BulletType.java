/*
 * Models one projectile fired by a rabbit unit. The constructor turns a tile and row into map
 * pixels and loads the art for its type. update() moves it once per frame and damages or stuns
 * entries of GameCanvas.robots, and paint() draws it shifted by the camera and the shake offset.
 * Types 2 and 3 switch to a one-shot effect sprite after their first hit (phase 1) and finish when
 * it has played. Type 5 is a hook that flies out, stuns, then reels back and calls
 * owner.releaseProjectile(). The battle loop drops the projectile once finished becomes true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 兔子打出去的东西：0叮当兔的旗子 1龟仙兔的气功波 2僵尸兔 3凡达兔的魔法球 5海盗兔的钩子
public final class BulletType {

    /**
     * Once true, GameCanvas.tickBattle nulls this projectile's slot in the same frame, so it is
     * neither updated nor painted again.
     */
    public boolean finished = false;

    public int type;
    public int row;
    public int power;
    /**
     * Only the hook (type 5) reads this. For that type the constructor rewrites it to a distance
     * in pixels.
     */
    public int range;
    public Unit owner;

    // 地图上的位置（x像素，y为所在行的地面）
    public int x, y;
    /**
     * This is x after the per-type nudge. The hook measures how far it has flown from here, stops
     * when it reels back to it, and draws its chain from it.
     */
    public int startX;
    // 0飞行 1命中后（钩子收回、爆炸、魔法生效）
    public byte phase = 0;
    public Sprite sprite, effect;
    public Image image, chainImage;
    /**
     * Index into BattleStage.blinkPattern that cycles each frame for the flag. paint() uses the
     * pattern value as the draw transform.
     */
    public byte blink;
    /**
     * One flag per robot index for the energy wave, so each robot it passes through is damaged
     * only once. The array starts empty and is grown to match GameCanvas.robots.
     */
    public boolean[] hit = new boolean[0];
    /**
     * The map column where the magic ball's spell lands. It stays -1 until the ball hits a robot.
     */
    public int column = -1;

    public BulletType(int tile, int row, int type, Unit owner, int range, int power) {
        this.type = type;
        this.row = row;
        this.owner = owner;
        this.range = range;
        this.power = power;
        // Tiles are 48 pixels. For example, tile 2 in row 1 gives x = 2*48+18 = 114 and y =
        // 1*48+28+92 = 168, the ground of that row.
        this.x = tile * 48 + 18;
        this.y = row * 48 + 28 + 92;
        switch (type) {
            case 0:
                // The flag image follows card level index 2. It is clamped to at least 1, so a
                // level of 0 still loads the level-1 image.
                image = CommonUtil.loadImageCached(new StringBuffer("/flag").append(Math.max(1, GameCanvas.cardLevels[2])).append(".png").toString());
                x += 14;
                break;
            case 1:
                sprite = new Sprite(new String[] { "/qigong.png" }, "/qigong.crd");
                sprite.setActionWithRepeats(0, 2, -1);
                x += 20;
                break;
            case 2:
                sprite = new Sprite(new String[] { "/r6.png", "/r6_2.png" }, "/r6.crd");
                sprite.setActionWithRepeats(0, 2, -1);
                break;
            case 3:
                sprite = new Sprite(new String[] { "/aBall.png" }, "/aBall.crd");
                sprite.setActionWithRepeats(0, 2, -1);
                x += 20;
                break;
            case 5:
                image = CommonUtil.loadImageCached("/hook3.png");
                chainImage = CommonUtil.loadImageCached("/chain.png");
                x += 17;
                // 钩子飞出兔子的攻击范围再加上range像素
                this.range = (owner != null ? owner.span * 48 : 0) + range;
                break;
        }
        startX = x;
        if (sprite != null) {
            sprite.advance();
        }
    }

    public final void update() {
        switch (type) {
            case 0: {
                // The flag moves 10 px a frame and is used up on the first robot found in a 12x12
                // box just above its ground line.
                x += 10;
                blink = (byte) ((blink + 1) % BattleStage.blinkPattern.length);
                int target = Unit.findNearestTarget(x, y - 26, 12, 12, row);
                if (target != -1) {
                    GameCanvas.robots[target].takeDamage(power, false, row);
                    finished = true;
                }
                break;
            }
            case 1: {
                x += 10;
                // GameCanvas.addRobot can grow the robot array while the wave is in flight.
                // Copying keeps the old flags, and because existing robots keep their indices, the
                // flags stay aligned.
                if (hit.length < GameCanvas.robots.length) {
                    boolean[] more = new boolean[GameCanvas.robots.length];
                    System.arraycopy(hit, 0, more, 0, hit.length);
                    hit = more;
                }
                // 穿过这一行的每个机器人，每个只打一次
                int[] targets = Unit.findTargetIndices(x - 10, y - 26, 20, 12, row);
                for (int i = 0; i < targets.length; i++) {
                    if (!hit[targets[i]]) {
                        hit[targets[i]] = true;
                        GameCanvas.robots[targets[i]].takeDamage(power, false, row);
                    }
                }
                sprite.advance();
                break;
            }
            case 2:
                if (phase == 0) {
                    x += 2;
                    sprite.advance();
                    // The zombie moves only 2 px a frame. It is the only hit here that passes true
                    // as the second takeDamage argument.
                    int target = Unit.findNearestTarget(x - 6, y - 30, 24, 30, row);
                    if (target != -1) {
                        GameCanvas.robots[target].takeDamage(power, true, row);
                        startEffect("/ad");
                    }
                } else {
                    playEffect();
                }
                break;
            case 3:
                if (phase == 0) {
                    x += 10;
                    sprite.advance();
                    int target = Unit.findNearestTarget(x - 7, y - 30, 14, 14, row);
                    if (target != -1) {
                        // 打中第一个机器人后，魔法落在它那一列
                        column = GameCanvas.robots[target].column;
                        x = column * 48 + 24;
                        startEffect("/remedy");
                    }
                } else {
                    // Damage is dealt only on frames where the effect's current part has bounds
                    // and its tick is 0. This ties the column hit to that point in the animation
                    // rather than to every frame of phase 1.
                    if (effect.currentPart != null && effect.currentPart.hasBounds && effect.tick == 0) {
                        hitColumn();
                    }
                    playEffect();
                }
                break;
            case 5:
                if (phase == 0) {
                    x += 10;
                    int target = Unit.findNearestTarget(x - 5, y - 26, 10, 10, row);
                    if (target != -1) {
                        // The stun lasts 30 frames per point of power; for example, power 2 gives
                        // 60 frames. After a hit the hook reels back at once.
                        GameCanvas.robots[target].stun(30 * power);
                        phase = 1;
                    } else if (x - startX >= range) {
                        phase = 1;
                    }
                } else {
                    // The hook reels in at 10 px a frame. Only when it is back at startX is the
                    // owner released, so the owner cannot fire again while its hook is out.
                    x -= 10;
                    if (x <= startX) {
                        finished = true;
                        if (owner != null) {
                            owner.releaseProjectile();
                        }
                    }
                }
                // The hook always returns and finishes by itself, so it skips the off-map check
                // below.
                return;
        }
        // Flying projectiles are dropped once they are one column (48 px) past the map's right
        // edge.
        if (x > GameCanvas.mapWidth + 48) {
            finished = true;
        }
    }

    // 命中后播放的效果（爆炸、魔法），播完就结束
    private void startEffect(String name) {
        // Setting phase 1 stops the flight movement and makes paint() draw the effect instead of
        // the flight sprite.
        phase = 1;
        effect = new Sprite(new String[] { name + ".png" }, name + ".crd");
        effect.setAction(0);
    }

    private void playEffect() {
        effect.advance();
        // The projectile finishes on the frame the effect's frame index reaches its frame count.
        if (effect.frameIndex >= effect.frameCount) {
            finished = true;
        }
    }

    // 这一列每一行的机器人都受到伤害
    private void hitColumn() {
        // The done flags are shared across all four rows, so a robot found in more than one row is
        // damaged only once. Each row's box is the column's 48 px width. For example, column 3
        // covers x 144 to 191, and row r's box runs from r*48+56 with a height of 84.
        boolean[] done = new boolean[GameCanvas.robots.length];
        for (int r = 0; r < 4; r++) {
            int[] targets = Unit.findTargetIndices(column * 48, r * 48 + 56, 48, 84, r);
            for (int i = 0; i < targets.length; i++) {
                if (!done[targets[i]]) {
                    done[targets[i]] = true;
                    GameCanvas.robots[targets[i]].takeDamage(power, false, r);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Map x is turned into a screen position by the camera offset, and the shake offset
        // (GameCanvas.cooldown) is added to y.
        int sx = x + Camera.offsetX;
        int sy = y + GameCanvas.cooldown;
        switch (type) {
            case 0:
                CommonUtil.drawRegionTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(),
                        BattleStage.blinkPattern[blink], sx, sy - 20, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 1:
            case 3:
                if (phase == 0) {
                    sprite.draw(g, sx, sy - 14);
                } else {
                    effect.draw(g, sx, sy);
                }
                break;
            case 2:
                if (phase == 0) {
                    sprite.draw(g, sx, sy);
                } else {
                    effect.draw(g, sx, sy - 10);
                }
                break;
            case 5:
                // The chain is drawn as a tile every 8 px from startX up to the hook's current x.
                for (int cx = startX; cx < x; cx += 8) {
                    g.drawImage(chainImage, cx + Camera.offsetX, sy - 22, 0);
                }
                g.drawImage(image, sx, sy - 20, Graphics.VCENTER | Graphics.HCENTER);
                break;
        }
        // The clip is reset to the full screen so that whatever is drawn next is not cut off.
        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
    }
}
