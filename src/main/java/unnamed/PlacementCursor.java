/*
 * Moves a grid cursor over the stage map and turns key presses into placing, replacing or
 * sacrificing rabbits, with the mode byte deciding which key map applies. In mode 1 the keys
 * choose one of four slots, and trySelect checks that slot's type, cooldown and carrot cost,
 * stores selectedType and switches to mode 0. In mode 0, confirming a cell calls placeItem, which
 * spends carrots, resets the slot and adds a Unit or BulletType to GameCanvas. When the cell
 * already holds an active rabbit, onKey records targetIndex and opens a dialog instead, and
 * replaceTarget or sacrificeTarget completes the action later. Camera.offsetX and
 * StageScreen.mapOffsetX scroll the map in 48-pixel columns, while update and paint animate and
 * draw the cursor for the current mode.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlacementCursor {
    // Cursor mode: 0=placement grid, 1=slot picking, 2=eight-entry menu, 3=sacrifice grid
    public byte mode = 0;
    // Cursor grid cell
    public int gridX, gridY;
    // Cursor sprite animation
    public Sprite cursorAnim;
    /**
     * Small cursor animation used for the slot row (mode 1) and the eight-entry menu (mode 2);
     * trySelect and sacrificeTarget restart it at action 0.
     */
    public Sprite cursorMinAnim;
    // Cursor menu selection index (for slots menu)
    public byte menuIndex;
    // Currently selected rabbit type (-1 = none)
    public byte selectedType = -1;
    // Cached rabbit type preview icon
    public Image selectedIcon;
    // Screen pixel position of cursor
    public int screenX, screenY;
    // Input lock flag
    public static boolean inputLocked = true;
    // Index in GameCanvas.units of the rabbit a dialog is about (-1 if none)
    public int targetIndex = -1;
    // Overlay for cells in range, drawn in night mode
    public Image nightViewImage;

    /**
     * Starts on screen column 1 and loads both animations from the same image with different frame
     * data; stages from index 8 on play action 1 of the main cursor, earlier stages action 0, both
     * with -1 repeats.
     */
    public PlacementCursor() {
        this.gridX = 1;
        this.updateScreenPos();
        this.cursorAnim = new Sprite(new String[]{"/cursor.png"}, "/cursor.crd");
        if (GameCanvas.stageIndex >= 8) {
            this.cursorAnim.setActionWithRepeats(1, 2, -1);
        } else {
            this.cursorAnim.setActionWithRepeats(0, 2, -1);
        }
        this.cursorMinAnim = new Sprite(new String[]{"/cursor.png"}, "/cursorMin.crd");
        this.cursorMinAnim.setActionWithRepeats(0, 2, -1);
        this.mode = 0;
        this.menuIndex = 0;
        this.gridY = StageScreen.firstRow;
        // Only night mode loads the overlay, and paint draws it only in night mode; a failed load
        // leaves nightViewImage null.
        if (StageScreen.nightMode) {
            try {
                this.nightViewImage = Image.createImage("/nightView.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once the target cell is free or its old rabbit has been marked finished; col is a map
     * column, not a screen column.
     */
    private void placeItem(int col) {
        // Find which slot has the selected type
        byte slotIdx;
        // Stops at the first slot whose item matches selectedType, so if the same type sits in two
        // slots, the lower slot pays and is reset.
        for (slotIdx = 0; slotIdx < 4 && StageScreen.slotItems[slotIdx] != this.selectedType; slotIdx++) {
        }
        // Deduct the slot cost
        GameCanvas.carrots -= StageScreen.slotCosts[slotIdx];
        // Set placement delay on slot
        if (StageScreen.pendingSwap) {
            // With pendingSwap the slot gets its full delay, which trySelect treats as ready at
            // once; otherwise progress drops to 0 and the slot must refill to Unit.delays before
            // trySelect accepts it again.
            StageScreen.slotProgress[slotIdx] = Unit.delays[this.selectedType];
        } else {
            StageScreen.slotProgress[slotIdx] = 0;
        }
        // Create appropriate ItemSprite
        if (StageScreen.slotItems[slotIdx] == 6) {
            // Type 6 creates a BulletType instead of a Unit
            GameCanvas.addProjectile(new BulletType(col, this.gridY, 2, null, 0, Unit.powers[6]));
            // On stage 0, placing type 6 marks the tutorial as done.
            if (GameCanvas.stageIndex == 0) {
                GameCanvas.isTutorialDone = true;
            }
        } else {
            // Regular rabbit: creates Unit
            GameCanvas.addUnit(new Unit(col, this.gridY, this.selectedType));
            // Re-sorts GameCanvas.units after each rabbit is added.
            GameCanvas.sortUnits();
            // night mode: mark the cells in range
            if (StageScreen.nightMode) {
                // Marks the cells within the type's reveal radius as occupied, using the diamond
                // pattern described at markArea.
                markArea(col, this.gridY, Unit.revealRadii[this.selectedType]);
            }
        }
        // Reset selection and return to panel
        this.selectedType = -1;
        // Stage 0 returns to panel mode 3 and any other stage to 0, the same choice the cancel key
        // and the mode 1 exit make.
        if (GameCanvas.stageIndex == 0) {
            StageScreen.panelMode = 3;
        } else {
            StageScreen.panelMode = 0;
        }
        GameCanvas.messageText = null;
    }

    /**
     * Resets the menu selection and snaps the cursor back to the first playable row; entering mode
     * 3 also sets GameCanvas.gameState2 to 27, which sacrificeTarget later sets back to 1.
     */
    public final void setMode(int newMode) {
        this.mode = (byte) newMode;
        if (newMode == 3) {
            GameCanvas.gameState2 = 27;
        }
        this.menuIndex = 0;
        this.gridY = StageScreen.firstRow;
        this.updateScreenPos();
    }

    /**
     * Converts the screen grid cell to pixels using 48-pixel cells, a left margin of 18 and a top
     * of 19 + 92; gridX 1 and gridY 0 give (66, 111).
     */
    public final void updateScreenPos() {
        this.screenX = this.gridX * 48 + 18;
        this.screenY = this.gridY * 48 + 19 + 92;
    }

    /**
     * Each mode has its own key map; codes 49 to 57 are the number keys '1' to '9'. inputLocked
     * starts true, so every key is ignored until something clears it.
     */
    public final void onKey(int key) {
        if (inputLocked) {
            return;
        }
        int i;
        if (this.mode == 0) {
            switch(key) {
                case 1:
                case 50:
                    i = 0;
                    --this.gridY;
                    // Up wraps from firstRow to lastRow and down wraps the reverse way, so the
                    // cursor cycles only over the stage's playable rows.
                    this.gridY = this.gridY < StageScreen.firstRow ? StageScreen.lastRow : this.gridY;
                    this.updateScreenPos();
                    break;
                case 2:
                case 56:
                    i = 0;
                    ++this.gridY;
                    this.gridY = this.gridY > StageScreen.lastRow ? StageScreen.firstRow : this.gridY;
                    this.updateScreenPos();
                    break;
                case 3:
                case 52:
                    // Left moves across screen columns down to 1; at column 1 it scrolls the map
                    // by one column while Camera.offsetX is below 0, and mapOffsetX becomes the
                    // number of columns scrolled (offsetX -96 gives 2).
                    if (this.gridX > 1) {
                        --this.gridX;
                        this.updateScreenPos();
                    } else if (Camera.offsetX < 0) {
                        Camera.offsetX += 48;
                        StageScreen.mapOffsetX = Camera.offsetX / 48 * -1;
                    } else if (this.gridX > 1) {
                        --this.gridX;
                        this.updateScreenPos();
                    }
                    break;
                case 4:
                case 54:
                    // Right moves up to screen column 3, then scrolls the map until Camera.offsetX
                    // reaches GameCanvas.minOffsetX.
                    if (this.gridX < 3) {
                        ++this.gridX;
                        this.updateScreenPos();
                    } else if (Camera.offsetX > GameCanvas.minOffsetX) {
                        Camera.offsetX -= 48;
                        StageScreen.mapOffsetX = Camera.offsetX / 48 * -1;
                    }
                    break;
                case 5:
                case 6:
                case 53:
                    if (this.selectedType == -1) {
                        // No type selected: open item menu at this cell
                        int col = this.gridX - Camera.offsetX / 48;
                        boolean isEmpty = true;
                        i = 0;
                        // Looks for a rabbit on this cell whose phase is above -5; i ends at that
                        // rabbit's index, or at units.length when the cell is empty, and openMenu
                        // receives both values.
                        while (i < GameCanvas.units.length) {
                            if (GameCanvas.units[i] != null && GameCanvas.units[i].homeTile == col && GameCanvas.units[i].row == this.gridY && GameCanvas.units[i].phase > -5) {
                                isEmpty = false;
                                break;
                            }
                            ++i;
                        }
                        GameCanvas.openMenu(this.gridX, this.gridY, isEmpty, i);
                    } else {
                        // Type selected: attempt placement
                        int col = this.gridX - Camera.offsetX / 48;
                        // Map column 0 and tiles whose mapGrid value is 9 both reject placement
                        // with the same message.
                        if (col == 0) {
                            // Cannot place on column 0
                            GameCanvas.setMessage("\u8fd9\u91cc\u4e0d\u80fd\u653e\uff01", 0, 15);
                        } else if (StageScreen.mapGrid[this.gridY][col] == 9) {
                            // Blocked tile
                            GameCanvas.setMessage("\u8fd9\u91cc\u4e0d\u80fd\u653e\uff01", 0, 15);
                        } else {
                            // Check if replacing existing item
                            if (this.selectedType != 6) {
                                // Type 6 skips this scan because it adds a projectile rather than
                                // a Unit. The first rabbit on the cell with phase above -5 opens
                                // the replace dialog and returns, leaving replaceTarget to place
                                // later; rabbits at -5 or below met along the way are marked
                                // finished, with their night area hidden first.
                                i = 0;
                                while (i < GameCanvas.units.length) {
                                    if (GameCanvas.units[i] != null && GameCanvas.units[i].homeTile == col && GameCanvas.units[i].row == this.gridY) {
                                        if (GameCanvas.units[i].phase > -5) {
                                            // Already has an item: show "replace?" dialog
                                            this.targetIndex = i;
                                            StageScreen.panelMode = 4;
                                            GameCanvas.showDialog("\u66ff\u6362\u8fd9\u53ea\u5154\u5b50\uff1f", 0, 0);
                                            return;
                                        }
                                        if (StageScreen.nightMode) {
                                            GameCanvas.units[i].hideArea();
                                        }
                                        GameCanvas.units[i].finished = true;
                                    }
                                    ++i;
                                }
                            }
                            // No conflict: place directly
                            this.placeItem(col);
                        }
                    }
                    break;
                case 7:
                    // Cancel drops the selection without leaving mode 0.
                    this.selectedType = -1;
                    if (GameCanvas.stageIndex == 0) {
                        StageScreen.panelMode = 3;
                    } else {
                        StageScreen.panelMode = 0;
                    }
                    break;
                case 49:
                    // The number keys '1', '3', '7' and '9' pick slots 0 to 3 directly through
                    // trySelect.
                    this.menuIndex = 0;
                    this.trySelect();
                    break;
                case 51:
                    this.menuIndex = 1;
                    this.trySelect();
                    break;
                case 55:
                    this.menuIndex = 2;
                    this.trySelect();
                    break;
                case 57:
                    this.menuIndex = 3;
                    this.trySelect();
                    break;
            }
        } else if (this.mode == 1) {
            switch(key) {
                case 1:
                case 2:
                case 7:
                case 50:
                case 56:
                    // Vertical keys and code 7 leave the slot row for the grid and restore the
                    // panel mode the same way placeItem does.
                    this.mode = 0;
                    if (GameCanvas.stageIndex == 0) {
                        StageScreen.panelMode = 3;
                    } else {
                        StageScreen.panelMode = 0;
                    }
                    return;
                case 3:
                case 52:
                    // Left and right wrap across slots 0 to 3 and skip slots whose item is -1;
                    // from slot 0 with slot 3 empty, left lands on slot 2.
                    --this.menuIndex;
                    this.menuIndex = this.menuIndex < 0 ? (byte)3 : this.menuIndex;
                    for (; StageScreen.slotItems[this.menuIndex] == -1; this.menuIndex = this.menuIndex < 0 ? (byte)3 : this.menuIndex) {
                        --this.menuIndex;
                    }
                    break;
                case 4:
                case 54:
                    ++this.menuIndex;
                    this.menuIndex = this.menuIndex > 3 ? (byte)0 : this.menuIndex;
                    for (; StageScreen.slotItems[this.menuIndex] == -1; this.menuIndex = this.menuIndex > 3 ? (byte)0 : this.menuIndex) {
                        ++this.menuIndex;
                    }
                    break;
                case 5:
                case 53:
                    this.trySelect();
                    break;
                case 49:
                    this.menuIndex = 0;
                    this.trySelect();
                    break;
                case 51:
                    this.menuIndex = 1;
                    this.trySelect();
                    break;
                case 55:
                    this.menuIndex = 2;
                    this.trySelect();
                    break;
                case 57:
                    this.menuIndex = 3;
                    this.trySelect();
                    break;
            }
        } else if (this.mode == 2) {
            switch(key) {
                case 1:
                case 50:
                    // The eight entries form two rows of four. Up and down move by 4 and clamp to
                    // 0 or 7, so 5 goes up to 1 and 2 goes up to 0, while left and right wrap
                    // through 0 to 7.
                    this.menuIndex = (byte)(this.menuIndex - 4);
                    this.menuIndex = this.menuIndex < 0 ? (byte)0 : this.menuIndex;
                    break;
                case 2:
                case 56:
                    this.menuIndex = (byte)(this.menuIndex + 4);
                    this.menuIndex = this.menuIndex > 7 ? (byte)7 : this.menuIndex;
                    break;
                case 3:
                case 52:
                    --this.menuIndex;
                    this.menuIndex = this.menuIndex < 0 ? (byte)7 : this.menuIndex;
                    break;
                case 4:
                case 54:
                    ++this.menuIndex;
                    this.menuIndex = this.menuIndex > 7 ? (byte)0 : this.menuIndex;
                    break;
            }
        } else if (this.mode == 3) {
            byte unitIndex;
            switch(key) {
                case 1:
                case 50:
                    i = 0;
                    --this.gridY;
                    this.gridY = this.gridY < StageScreen.firstRow ? StageScreen.lastRow : this.gridY;
                    this.updateScreenPos();
                    break;
                case 2:
                case 56:
                    i = 0;
                    ++this.gridY;
                    this.gridY = this.gridY > StageScreen.lastRow ? StageScreen.firstRow : this.gridY;
                    this.updateScreenPos();
                    break;
                case 3:
                case 52:
                    // Unlike mode 0, left starts scrolling once the cursor reaches screen column
                    // 2, and it steps to column 1 only when Camera.offsetX is already 0.
                    if (this.gridX > 2) {
                        --this.gridX;
                        this.updateScreenPos();
                    } else if (Camera.offsetX < 0) {
                        Camera.offsetX += 48;
                        StageScreen.mapOffsetX = Camera.offsetX / 48 * -1;
                    } else if (this.gridX > 1) {
                        --this.gridX;
                        this.updateScreenPos();
                    }
                    break;
                case 4:
                case 54:
                    if (this.gridX < 3) {
                        ++this.gridX;
                        this.updateScreenPos();
                    } else if (Camera.offsetX > GameCanvas.minOffsetX) {
                        Camera.offsetX -= 48;
                        StageScreen.mapOffsetX = Camera.offsetX / 48 * -1;
                    }
                    break;
                case 5:
                case 6:
                case 53:
                    // Clears rabbits on this cell at phase -5 or below; the first one above -5 is
                    // stored in targetIndex and opens the sacrifice dialog, leaving
                    // sacrificeTarget to carry it out.
                    int col = this.gridX - Camera.offsetX / 48;
                    for (unitIndex = 0; unitIndex < GameCanvas.units.length; unitIndex++) {
                        if (GameCanvas.units[unitIndex] != null && GameCanvas.units[unitIndex].homeTile == col && GameCanvas.units[unitIndex].row == this.gridY) {
                            if (GameCanvas.units[unitIndex].phase <= -5) {
                                // Inactive rabbit on this cell: clear it
                                if (StageScreen.nightMode) {
                                    GameCanvas.units[unitIndex].hideArea();
                                }
                                GameCanvas.units[unitIndex].finished = true;
                            } else {
                                // Active rabbit: ask whether to sacrifice it
                                this.targetIndex = unitIndex;
                                StageScreen.panelMode = 4;
                                GameCanvas.showDialog("\u727a\u7272\u8fd9\u53ea\u5154\u5b50\uff1f", 0, 2);
                                return;
                            }
                        }
                    }
            }
        }
    }

    /**
     * Checks run in order: empty slot, slot still filling (slotProgress below Unit.delays for its
     * type), then too few carrots, and each failure shows a message only when tutorialStep is 0.
     * Success stores the type, loads its icon and moves to grid mode, with panel mode 6 during the
     * tutorial and 2 otherwise.
     */
    private final void trySelect() {
        if (StageScreen.slotItems[this.menuIndex] == -1) {
            // Empty slot
            if (GameCanvas.tutorialStep == 0) {
                GameCanvas.setMessage("\u6ca1\u6709\u8bbe\u7f6e\u5154\u5b50\u54e6", 0, 15);
            }
        } else if (StageScreen.slotProgress[this.menuIndex] < Unit.delays[StageScreen.slotItems[this.menuIndex]]) {
            // Slot on cooldown
            if (GameCanvas.tutorialStep == 0) {
                GameCanvas.setMessage("\u8fd8\u672a\u51c6\u5907\u597d", 0, 15);
            }
        } else if (GameCanvas.carrots < StageScreen.slotCosts[this.menuIndex]) {
            // Cannot afford the slot cost
            if (GameCanvas.tutorialStep == 0) {
                GameCanvas.setMessage("\u841d\u535c\u4e0d\u591f\u54e6", 0, 15);
            }
        } else {
            // Slot available: enter grid placement mode
            this.selectedType = StageScreen.slotItems[this.menuIndex];
            this.loadSelectedIcon();
            this.mode = 0;
            this.cursorMinAnim.setActionWithRepeats(0, 2, -1);
            if (GameCanvas.tutorialStep > 0) {
                StageScreen.panelMode = 6;
                return;
            }
            StageScreen.panelMode = 2;
        }
    }

    private void loadSelectedIcon() {
        // Builds the path "/ui/" + the type's name from Unit.types + "_t.png" and loads it through
        // the image cache.
        this.selectedIcon = CommonUtil.loadImageCached(new StringBuffer("/ui/").append(Unit.types[this.selectedType]).append("_t.png").toString());
    }

    /**
     * Mode 0 advances the main cursor and modes 1 and 2 advance the small one; mode 3 advances
     * neither.
     */
    public final void update() {
        switch(this.mode) {
            case 0:
                this.cursorAnim.advance();
                break;
            case 1:
            case 2:
                this.cursorMinAnim.advance();
                break;
            default:
        }
    }

    public final void paintPreview(Graphics g) {
        // Draws the chosen rabbit's icon over the cursor only while placing in mode 0; type 0 is
        // shifted by (3, -8) and types 1 to 7 by (1, -7), centred by anchor 3 (HCENTER | VCENTER).
        if (this.selectedType != -1 && this.selectedIcon != null && this.mode == 0) {
            int i = this.screenX;
            int i2 = this.screenY;
            switch(this.selectedType) {
                case 0:
                    i += 3;
                    i2 -= 8;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    ++i;
                    i2 -= 7;
            }
            g.drawImage(this.selectedIcon, i, i2, 3);
        }
    }

    public final void paint(Graphics g) {
        switch(this.mode) {
            case 0:
            case 3:
                this.cursorAnim.draw(g, this.screenX, this.screenY);
                if (StageScreen.nightMode && this.selectedType != -1) {
                    // Type 6 shades the first five columns of the cursor's row.
                    if (this.selectedType == 6) {
                        for (byte i = 0; i < 5; i++) {
                            g.drawImage(this.nightViewImage, i * 48, this.gridY * 48 + 92, 0);
                        }
                    } else {
                        // Highlight the AoE area around cursor position
                        int range = Unit.revealRadii[this.selectedType];
                        int i2 = range * -1;
                        while (i2 <= range) {
                            int cx = this.gridX + i2;
                            int dx = Math.abs(i2);
                            int i3 = (range - dx) * -1;
                            while (i3 <= range - dx) {
                                int cy = this.gridY + i3;
                                if (cx > -1 && cy > -1 && cx < GameCanvas.mapColumns && cy < 4) {
                                    g.drawImage(this.nightViewImage, cx * 48, cy * 48 + 92, 0);
                                }
                                ++i3;
                            }
                            ++i2;
                        }
                    }
                }
                break;
            case 1:
                // Slot cursors sit 35 pixels apart starting at x 107, and the fourth is drawn one
                // pixel further left (slot 3 at x 211).
                if (this.menuIndex < 3) {
                    this.cursorMinAnim.draw(g, 107 + this.menuIndex * 35, 22);
                } else {
                    this.cursorMinAnim.draw(g, 106 + this.menuIndex * 35, 22);
                }
                break;
            case 2:
                // Entries 0 to 3 are drawn on the row at y 80 and entries 4 to 7 on the row at y
                // 121, 38 pixels apart starting at x 59.
                if (this.menuIndex < 4) {
                    this.cursorMinAnim.draw(g, 59 + this.menuIndex * 38, 80);
                } else {
                    this.cursorMinAnim.draw(g, 59 + (this.menuIndex - 4) * 38, 121);
                }
                break;
            default:
        }
    }

    /**
     * Calls StageScreen.occupyCell for every cell within Manhattan distance aoe of (col, row),
     * skipping cells outside the map's columns or rows 0 to 3; aoe 1 at (2, 1) covers (1,1),
     * (2,0), (2,1), (2,2) and (3,1).
     */
    private static void markArea(int col, int row, int aoe) {
        int i = aoe * -1;
        while (i <= aoe) {
            int i2 = col + i;
            int dx = Math.abs(i);
            int i3 = (aoe - dx) * -1;
            while (i3 <= aoe - dx) {
                int ty = row + i3;
                if (i2 > -1 && ty > -1 && i2 < GameCanvas.mapColumns && ty < 4) {
                    StageScreen.occupyCell(i2, ty);
                }
                ++i3;
            }
            ++i;
        }
    }

    /**
     * Runs after the replace dialog: the old rabbit is marked finished, with its night area hidden
     * first, and then placeItem uses the cursor's current map column, so the cursor is expected to
     * still be on the dialog's cell.
     */
    public final void replaceTarget() {
        // Replaces the rabbit at targetIndex with the selected type
        if (StageScreen.nightMode && this.targetIndex >= 0) {
            GameCanvas.units[this.targetIndex].hideArea();
        }
        GameCanvas.units[this.targetIndex].finished = true;
        this.placeItem(this.gridX - Camera.offsetX / 48);
    }

    /**
     * Multi-lane robots take 10 damage and all others 50, while entries at state -5 or below are
     * skipped. Afterwards the cursor returns to grid mode, one of itemCounts[0] is used up,
     * itemsUsed counts the use, and gameState2 goes back to 1.
     */
    public final void sacrificeTarget() {
        // Removes the rabbit at targetIndex and hits every active entry in GameCanvas.robots
        if (StageScreen.nightMode && this.targetIndex > -1) {
            GameCanvas.units[this.targetIndex].hideArea();
        }
        GameCanvas.units[this.targetIndex].finished = true;
        for (int i = 0; i < GameCanvas.robots.length; i++) {
            if (GameCanvas.robots[i] != null && GameCanvas.robots[i].state > -5) {
                if (GameCanvas.robots[i].multiLaneRobot) {
                    GameCanvas.robots[i].takeDamage(10, false, 2);
                } else {
                    GameCanvas.robots[i].takeDamage(50, false, 2);
                }
            }
        }
        this.mode = 0;
        this.cursorMinAnim.setActionWithRepeats(0, 2, -1);
        GameCanvas.messageText = null;
        GameCanvas.itemCounts[0]--;
        StageScreen.panelMode = 0;
        GameCanvas.itemsUsed++;
        GameCanvas.gameState2 = 1;
    }
}
