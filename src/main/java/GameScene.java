import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game session: owns the tile map and the 256 actor slots, and handles level
 * loading, input, camera scrolling, the HUD and the transition screens.
 */
public final class GameScene {

    static final int MAX_ACTORS = 256;

    private BombGame game;
    private TileMap map;

    private Actor[] cells;
    BinResource sprites;
    BinResource levels;
    Image numberImage;
    Image extraImage;

    Actor player;

    private int[] bucketHeads;

    BinResource imageBank;

    int difficulty;
    /**
     * Per-level tables indexed by levelIndex 0 to 9: the kind spawned as random blocks, the
     * percent of free tiles they fill, and the time limit in thousands of frames (level 0 gets
     * 3000 frames).
     */
    private byte[] levelBlockKinds = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    private byte[] levelBlockShares = {15, 20, 25, 30, 30, 20, 35, 25, 30, 30};
    private byte[] levelTimes = {3, 4, 5, 5, 6, 4, 4, 5, 6, 7};

    private int levelIndex;
    private int entryCount;
    private byte[] kinds;
    private byte[] cols;
    private byte[] rows;
    /**
     * One long per map row, with bit col set when that tile is taken. Columns must therefore stay
     * below 64.
     */
    private long[] blockedMasks;
    private int freeTiles;
    private int bombLimit;

    int bombCount;
    private int keyCount;
    boolean canKick;
    boolean hasShield;
    boolean canPassWalls;
    private boolean hasDouble;
    int freezeTimer;
    int invincibleTimer;
    private int lives;
    int score;
    private int timeLeft;

    private int regionX, regionY, regionW, regionH;

    private int lastItem;

    StageData program;

    /** Intro board actors, as pairs of kind and the script entry it starts at. */
    private static byte[] introActors = { 17, 60, 28, 61, 4, 62, 6, 63, 7, 64, 14, 65,
            8, 66, 16, 68, 16, 69, 16, 70, 16, 71, 16, 72, 16, 73, 16, 74, 16,
            75, 16, 76 };

    public GameScene(BombGame game) {
        this.game = game;
        cells = new Actor[MAX_ACTORS];
        for (int i = 0; i < MAX_ACTORS; i++) cells[i] = new Actor(this, i);
        // Slot 0 is always the player. Level loading spawns placed actors from slot 1 up, so the
        // player slot is never reused for them.
        player = cells[0];
    }

    /**
     * Called on game start: reset accumulators, default per difficulty.
     *
     * @param difficulty game mode; 9 starts without spare lives, anything else with two.
     */
    public final void startGame(int difficulty) {
        this.difficulty = difficulty;
        int[] heads = ScriptRunner.operandsTable;
        lives = difficulty == 9 ? 0 : 2;
        score = 0;
        canKick = false;
        hasShield = false;
        canPassWalls = false;
        hasDouble = false;
        bombLimit = 1;
        heads[2] = 4;   // camera scroll speed
        // Slot 3 starts at 2, and each kind-20 pickup raises it by one. After a death it drops
        // back to 2, and slot 2 drops back to 4.
        heads[3] = 2;
        heads[4] = 50;
        BombGame.changeState(10);
    }

    /**
     * Draws the actors sorted by their y coordinate: every actor not flagged
     * as hidden is linked into a bucket keyed by its y, then the buckets are
     * drawn top to bottom so lower actors overlap upper ones.
     */
    private void drawCells(Graphics g) {
        int offX = 0;
        int offY = 0;
        // World-to-screen offset. With originCol 3 and pixelOffsetX -5, camX is -65.
        int camX = offX + map.pixelOffsetX - map.originCol * 20;
        int camY = offY + map.pixelOffsetY - map.originRow * 20;

        for (int i = 0; i < bucketHeads.length; i++) bucketHeads[i] = -1;
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (cells[i].hidden) continue;          // hidden cells skipped
            // Each actor is pushed onto the head of its y bucket. Within one y, higher slots are
            // drawn first and lower slots end up on top. state[5] must lie in 0..pixelHeight.
            cells[i].nextInBucket = bucketHeads[cells[i].state[5]];
            bucketHeads[cells[i].state[5]] = i;
        }

        for (int i = 0; i < bucketHeads.length; i++) {
            for (int idx = bucketHeads[i]; idx >= 0; idx = cells[idx].nextInBucket) {
                if (!cells[idx].hidden) cells[idx].draw(camX, camY);
            }
        }
    }

    public final void drawItemDialog(Graphics g) {
        drawScene(g, false);
        drawHud(g);

        g.drawImage(imageBank.getImage(0), 6, 120, 20);
        Actor.drawFrame(sprites, Actor.frameBase[lastItem], 21, 145);
        BombGame.drawOutlinedText(g, game.helpText.getLine((lastItem - 19) << 1), 35, 127, 20, 0, 65280);
        String line = game.helpText.getLine(((lastItem - 19) << 1) + 1);
        // Word-wrap to rows of 9 characters.
        int row = 0;
        // The loop stops while one to nine characters remain, and those are drawn on the next
        // line. A 20-character text gives rows 0 and 1 plus a final 2-character row. An empty text
        // draws one empty row.
        for (; (row + 1) * 9 < line.length(); row++) {
            BombGame.drawOutlinedText(g, line.substring(row * 9, row * 9 + 9), 11, 149 + row * 20, 20, 0, 0xffffff);
        }
        BombGame.drawOutlinedText(g, line.substring(row * 9, line.length()), 11, 149 + row * 20, 20, 0, 0xffffff);

        // The soft keys, fire and 5 close the dialog and resume play.
        switch (GameCanvas.previousKey) {
        case -7: case -6: case -5: case Canvas.KEY_NUM5:
            BombGame.changeState(16);
            break;
        }
    }

    public final void drawMenu(Graphics g) {
        drawScene(g, false);
        drawHud(g);

        // Results -2 and 7 resume play, 3 toggles sound, and 4 leaves to state 2.
        switch (game.drawOptions(g, 3, 1079, 40)) {
        case -2:
        case 7:
            BombGame.changeState(16);
            return;
        case 3:
            GameCanvas.toggleSound(BombGame.toggleSound);
            return;
        case 4:
            BombGame.changeState(2);
            return;
        }
    }

    /**
     * Level intro screen. On its first frame the previous level is released
     * and the current one is loaded from the level resource; later frames
     * show the level with an animated banner until play starts.
     */
    public final void drawLoading(Graphics g) {
        if (BombGame.introFrame == 0) {
            // introFrame is set before loading. The load therefore runs once per entry to this
            // state even when it throws, and later frames go straight to the banner.
            BombGame.introFrame = 1;
            GameCanvas.fillScreen(0);
            try {
                sprites.clearCache(-1);
                imageBank.clearCache(-1);
                if (map != null) map.unload();
                bombCount = 0;
                keyCount = 0;
                freezeTimer = 0;
                invincibleTimer = 0;
                timeLeft = levelTimes[levelIndex] * 1000;

                // Actors from the previous level are dropped before the new ones are spawned.
                for (int i = 0; i < MAX_ACTORS; i++) cells[i].active = false;

                DataInputStream stream = levels.seekEntry(levelIndex);
                map = new TileMap(this, stream);
                blockedMasks = null; // let the old masks go before the new ones are made
                blockedMasks = new long[map.rows];

                // Layout: a count, then per actor four bytes (type, col, row, direction). Actors
                // sit at tile centres, so col 3 gives x 70. The count is at most 255, which fits
                // slots 1..255.
                int count = stream.readUnsignedByte();
                for (int i = 1; i <= count; ++i) {
                    byte type = stream.readByte();
                    byte col = stream.readByte();
                    byte row = stream.readByte();
                    byte direction = stream.readByte();
                    cells[i].spawn(type, col * 20 + 10, row * 20 + 10, direction);
                    blockedMasks[row] |= 1L << col;
                }
                // Three parallel arrays are stored one after another: all kinds, then all cols,
                // then all rows.
                entryCount = stream.readByte();
                kinds = new byte[entryCount];
                cols = new byte[entryCount];
                rows = new byte[entryCount];
                stream.readFully(kinds);
                stream.readFully(cols);
                stream.readFully(rows);

                freeTiles = 0;
                // Mark each entry's tile as taken. The entry of kind 3 is the
                // player's start: its four neighbours are kept free of random
                // items too, and the player is spawned there.
                for (int i = 0; i < entryCount; i++) {
                    blockedMasks[rows[i]] |= 1L << cols[i];
                    freeTiles--;
                    // The player start needs a neighbour on every side: its row must be at least 1
                    // and below map.rows - 1, and its col at least 1.
                    if (kinds[i] == 3) {
                        blockedMasks[rows[i]] |= 1L << (cols[i] - 1);
                        blockedMasks[rows[i]] |= 1L << (cols[i] + 1);
                        blockedMasks[rows[i] - 1] |= 1L << cols[i];
                        blockedMasks[rows[i] + 1] |= 1L << cols[i];
                        player.spawn(17, cols[i] * 20 + 10, rows[i] * 20 + 10, 8);
                    }
                }
                // Playing field rectangle in tiles; random items are only
                // placed inside it.
                regionX = stream.readByte();
                regionY = stream.readByte();
                regionW = stream.readByte();
                regionH = stream.readByte();

                // Mark every tile in the region that may not hold an item as blocked.
                for (int row = regionY; row < regionY + regionH; row++) {
                    for (int col = regionX; col < regionX + regionW; col++) {
                        int tile = col + row * map.columns;
                        byte id = map.tiles[tile];
                        // Tile ids act as bit numbers in an int mask, so only their low five bits
                        // count.
                        if ((TileMap.openMask[map.variant] & (1 << id)) == 0) {
                            blockedMasks[row] |= 1L << col;
                            freeTiles--;
                        }
                    }
                }
                // freeTiles is now the region area minus entries and closed tiles. An 11x9 region
                // with 5 entries and 20 closed tiles gives 74.
                freeTiles += regionW * regionH;

                stream.close();
                levels.close();
                bucketHeads = null;
                // Resized to the new map, since drawCells buckets by pixel y.
                bucketHeads = new int[map.pixelHeight + 1];

                // With share 15 and 74 free tiles, 11 blocks are placed.
                int budget = (levelBlockShares[levelIndex] * freeTiles) / 100;
                while (budget > 0) {
                    int tileRow = GameCanvas.randomRange(regionY, regionY + regionH - 1);
                    int tileCol = GameCanvas.randomRange(regionX, regionX + regionW - 1);
                    // Taken tiles are skipped and a new random tile is drawn.
                    if ((blockedMasks[tileRow] & (1L << tileCol)) != 0L) continue;
                    Actor found = findFreeCell("ResetMap");
                    // Placement stops early once every actor slot is in use.
                    if (found == null) break;
                    blockedMasks[tileRow] |= 1L << tileCol;
                    found.spawn(levelBlockKinds[levelIndex], tileCol * 20 + 10,
                            tileRow * 20 + 10, 8);
                    budget--;
                }

                // The camera starts at the top-left corner, and later frames scroll it toward the
                // player.
                map.setOrigin(0, 0);
                return;
            } catch (Exception ex) {
                return;
            }
        }

        // Scroll the camera toward the player at 4 pixels per frame.
        scrollCamera(player.state[4], player.state[5], 4);
        drawScene(g, false);
        drawHud(g);

        // Five-piece banner: shown whole after ten frames; before that one
        // piece at a time bounces up, its index packed 3 bits per frame.
        if (BombGame.introFrame > 10) {
            g.drawImage(imageBank.getImage(10), 37, 129, 20);
        } else {
            // Three bits per frame; a field of 0 gives -1, so no piece is raised on that frame.
            int i = 175294088 >>> (BombGame.introFrame * 3);
            i = (i & 7) - 1;
            for (int j = 0; j < 5; j++) {
                int yOff = 0;
                if (i >= 0) {
                    // The chosen piece rises 40 px and its neighbours 20 px.
                    if (i == j) yOff = 40;
                    if (i == j + 1 || i == j - 1) yOff = 20;
                }
                // Each piece is a 33-px wide slice of image 10.
                GameCanvas.drawClipped(imageBank.getImage(10),
                        37 + j * 33, 129 - yOff, j * 33, 0, 33, 31);
            }
        }
        // Play starts after frame 30.
        if (++BombGame.introFrame > 30) BombGame.changeState(16);
    }

    /**
     * Level-cleared transition: a black frame closes in on the player; ten
     * blank frames later progress is saved and the next level begins.
     */
    public final void drawLevelEnd(Graphics g) {
        // ++ stores first, so t becomes (t+1) + (t+1)/2: 0, 1, 3, 6, 10, 16, ... This accelerates
        // the closing frame.
        BombGame.blinkTick = ++BombGame.blinkTick + BombGame.blinkTick / 2;
        int inset = (320 - BombGame.blinkTick) / 2;
        // inset turns negative once blinkTick exceeds 321, which means the frame has fully closed.
        if (inset < 0) {
            GameCanvas.fillScreen(0);
            if (++BombGame.introFrame > 10) {
                // Difficulty 9 returns to state 2 after each level instead of advancing.
                if (difficulty == 9) {
                    BombGame.changeState(2);
                    return;
                }
                // Move on. levelIndex >= 10 means the last level was cleared.
                ++levelIndex;
                BombGame.changeState(levelIndex < 10 ? 17 : 18);
                // Save byte 1 holds the highest level reached and is only ever raised.
                if (GameCanvas.readSaveByte(1) < levelIndex) {
                    GameCanvas.writeSaveByte((byte) levelIndex, 1);
                }
                // The highest value is 10 × 10 = 100, which still fits in a byte.
                GameCanvas.writeSaveByte((byte) (GameCanvas.readSaveByte(1) * 10), 1265);
                GameCanvas.writeSaveWord(GameCanvas.readSaveByte(1), 1284, 0);
                GameCanvas.saveRecords();
                Config.phase = 0;
                ScoreUploadScreen.state = 0x7705;
                game.uploadScreen.scroll = 0;
                game.uploadScreen.initialized = false;
            }
            return;
        }
        drawScene(g, true);
        int offX = 0;
        int offY = 0;
        int cx = offX + map.pixelOffsetX - map.originCol * 20 + player.state[4];
        int cy = offY + map.pixelOffsetY - map.originRow * 20 + player.state[5];
        g.setColor(0);
        // Four black bands leave a 2*inset square around the player. An inset of 100 leaves
        // 200x200 px visible.
        g.fillRect(cx - 320, cy - 320, 640, 320 - inset);
        g.fillRect(cx - 320, cy - 320, 320 - inset, 640);
        g.fillRect(cx - 320, cy + inset, 640, 320 - inset);
        g.fillRect(cx + inset, cy - 320, 320 - inset, 640);
    }

    public final void render(Graphics g) {
        GameCanvas.fillScreen(0xff00ff);
        map.draw(g);
        drawCells(g);
        drawHud(g);
    }

    /**
     * Sets up the intro board: clears all actor slots and spawns the kinds
     * listed in {@link #introActors}, each started at its script entry.
     */
    final void initCells() {
        // Reset so that opcode 64 waits count from zero again.
        ScriptRunner.operandsTable[5] = 0;
        for (int i = 0; i < MAX_ACTORS; i++) cells[i].active = false;
        for (int j = 0; j < introActors.length; j += 2) {
            // j steps by pairs, so actors land in the even slots 0..30 and the odd slots stay
            // inactive.
            cells[j].spawn(introActors[j], 0, 0, 8);
            cells[j].sprite.start(introActors[j + 1]);
        }
    }

    /**
     * Draws the intro board and steps its actors' scripts. The intro ends
     * when slot 5 of the script table turns negative, or on key 5 once save
     * byte 49 is set; it is then marked as seen and the game starts.
     */
    final void drawIntroBoard(Graphics g) {
        g.drawImage(imageBank.getImage(2), 0, 0, 20);
        g.drawImage(imageBank.getImage(3), 120, 0, 20);
        g.drawImage(imageBank.getImage(4), 0, 160, 20);
        g.drawImage(imageBank.getImage(5), 120, 160, 20);
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (cells[i].active) {
                cells[i].sprite.step();
                cells[i].draw(0, 222);
            }
        }

        int exitFlag = ScriptRunner.operandsTable[5];
        // Key 5 can skip the intro only after save byte 49 has been written, which happens once
        // the intro has ended.
        if (exitFlag >= 0
                && (GameCanvas.readSaveByte(49) == 0 || GameCanvas.previousKey != Canvas.KEY_NUM5)) {
            return;
        }
        GameCanvas.writeSaveByte((byte) 1, 33);
        GameCanvas.writeSaveByte((byte) 1, 49);
        GameCanvas.saveRecords();
        // Difficulty 9 starts at the fourth level.
        levelIndex = difficulty == 9 ? 3 : 0;
        BombGame.changeState(17);
    }

    /**
     * Draws the map and the actors. With {@code animate} set the active
     * actors are updated first, otherwise they are only shown.
     */
    private void drawScene(Graphics g, boolean animate) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (cells[i].active) {
                // When animating, visibility is left to move().
                if (animate) cells[i].move();
                else cells[i].hidden = false;
            } else {
                cells[i].hidden = true;
            }
        }
        map.draw(g);
        drawCells(g);
    }

    /**
     * Transition after the player's death: a black frame closes in on the
     * player, then a life is taken, or the game ends when none is left.
     */
    public final void drawDeath(Graphics g) {
        BombGame.blinkTick = ++BombGame.blinkTick + BombGame.blinkTick / 2;
        int inset = (320 - BombGame.blinkTick) / 2;
        if (inset < 0) {
            GameCanvas.fillScreen(0);
            if (++BombGame.introFrame > 10) {
                // With zero lives, as in difficulty 9, the first death ends the game.
                --lives;
                if (lives < 0) {
                    BombGame.recordGameOver(difficulty);
                    BombGame.changeState(19);
                    return;
                }
                // Power-ups are lost, but score and levelIndex are kept, so the same level
                // restarts through state 17.
                canKick = false;
                hasShield = false;
                canPassWalls = false;
                hasDouble = false;
                bombLimit = 1;
                ScriptRunner.operandsTable[2] = 4;
                ScriptRunner.operandsTable[3] = 2;
                BombGame.changeState(17);
            }
            return;
        }
        drawScene(g, true);
        int offX = 0;
        int offY = 0;
        int cx = offX + map.pixelOffsetX - map.originCol * 20 + player.state[4];
        int cy = offY + map.pixelOffsetY - map.originRow * 20 + player.state[5];
        g.setColor(0);
        g.fillRect(cx - 320, cy - 320, 640, 320 - inset);
        g.fillRect(cx - 320, cy - 320, 320 - inset, 640);
        g.fillRect(cx - 320, cy + inset, 640, 320 - inset);
        g.fillRect(cx + inset, cy - 320, 320 - inset, 640);
    }

    private void drawHud(Graphics g) {
        g.drawImage(imageBank.getImage(8), 1, 2, 20);
        g.drawImage(imageBank.getImage(9), 39, 2, 20);
        g.drawImage(imageBank.getImage(1), 141, 1, 20);
        BombGame.drawNumber(g, numberImage, 23, 2, lives, 0, false, 20, 8, 14);
        BombGame.drawNumber(g, numberImage, 133, 2, score, 6, true, 24, 8, 14);
        BombGame.drawNumber(g, numberImage, 197, 2, timeLeft, 4, true, 24, 8, 14);

        if (freezeTimer > 0) Actor.drawFrame(sprites, Actor.frameBase[24], 210, 22);
        if (invincibleTimer > 0) Actor.drawFrame(sprites, Actor.frameBase[27], 230, 22);
    }

    /** First inactive actor slot, or null when all are in use; the reason is not used. */
    final Actor findFreeCell(String reason) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (!cells[i].active) return cells[i];
        }
        return null;
    }

    public final void handleInput() {
        int wanted;
        Actor p = player;
        int state = p.state[12];
        if (state == 2) return;    // dead: ignore input

        wanted = GameCanvas.previousKey;
        // A direction key in pressedKey takes precedence over previousKey.
        switch (GameCanvas.pressedKey) {
        case -4: case -3: case -2: case -1:
        case Canvas.KEY_NUM2: case Canvas.KEY_NUM4: case Canvas.KEY_NUM6: case Canvas.KEY_NUM8:
            wanted = GameCanvas.pressedKey;
            break;
        }
        switch (wanted) {
        case -6:                  // soft key: open the in-game menu
            BombGame.changeState(20);
            return;
        case -5:                  // fire / `5`: drop a bomb
        case Canvas.KEY_NUM5:
            // A bomb needs a free slot under bombLimit and a tile under the player that canMoveTo
            // accepts. Mask 16 admits only kind code 'e' there. With hasDouble the first bomb is
            // kind 29 and the rest kind 28.
            if (bombCount < bombLimit
                    && canMoveTo(player, player.state[4] / 20, player.state[5] / 20, 16)
                            == 1
                    && player.tryPlaceMine(hasDouble
                            ? bombCount == 0 ? 29 : 28
                            : 28)) {
                ++bombCount;
            }
            return;
        case -4: case Canvas.KEY_NUM6:
            player.setDirection(6);     // East
            return;
        case -3: case Canvas.KEY_NUM4:
            player.setDirection(4);     // West
            return;
        case -2: case Canvas.KEY_NUM8:
            player.setDirection(8);     // South
            return;
        case -1: case Canvas.KEY_NUM2:
            player.setDirection(2);     // North
            return;
        }
        switch (state) {
        case 1:
            // No direction key: restart the player's script from frameFor(0).
            p.sprite.start(p.frameFor(0));
            return;
        }
    }

    /**
     * One game-loop step: the timer is decremented, power-up effects are
     * ticked, each actor is updated, then collisions are tested and the
     * camera follows the player.
     */
    public final void updateFrame() {
        if (--timeLeft <= 0) {
            timeLeft = 0;
            // The state check keeps the death script from restarting on every frame after time
            // runs out.
            if (player.state[12] != 2) {
                player.sprite.start(Actor.deadFrame[player.kind]);
            }
        }
        // cleared stays 1 only while no active actor has kind code 101 or kind 18.
        int cleared = 1;
        if (freezeTimer > 0) freezeTimer--;
        if (invincibleTimer > 0) invincibleTimer--;

        for (int i = 0; i < MAX_ACTORS; i++) {
            if (cells[i].active) {
                if (cleared != 0) {
                    if (Actor.kindCode[cells[i].kind] == 101) cleared = 0;
                    if (cells[i].kind == 18) cleared = 0;
                }
                cells[i].move();
            } else {
                cells[i].hidden = true;
            }
        }

        if (cleared != 0) {
            for (int i = 0; i < MAX_ACTORS; i++) {
                // Only the first active actor with kind code 100 gets the loop count.
                if (Actor.kindCode[cells[i].kind] == 100 && cells[i].active) {
                    cells[i].sprite.setLoopCount(7);
                    break;
                }
            }
        }

        // Pairwise collision: actors whose kind bit (kind codes start at 'a')
        // is in 0xb0 are tested against actors whose kind bit is in 0x4113a.
        for (int i = 0; i < MAX_ACTORS; i++) {
            // Minus binds tighter than <<, and << tighter than &, so this tests bit (code - 97).
            // 0xb0 is 'e', 'f' and 'h'. 0x4113a is 'b', 'd', 'e', 'f', 'i', 'm' and 's'.
            if (!cells[i].active
                    || (1 << Actor.kindCode[cells[i].kind] - 97 & 0xb0) == 0) continue;
            int j = 0;
            while (j < MAX_ACTORS) {
                if (i != j) if (cells[j].active
                        && (1 << Actor.kindCode[cells[j].kind] - 97 & 0x4113a) != 0) {
                    Actor a = cells[i];
                    Actor b = cells[j];
                    // Each actor is an 18x18 box starting 10 px up-left of its position, just
                    // under one 20-px tile.
                    if (GameCanvas.rectsIntersect(
                            a.state[4] - 10, a.state[5] - 10, 18, 18,
                            b.state[4] - 10, b.state[5] - 10, 18, 18)) {
                        cells[i].onCollide(cells[j]);
                        // Once the collision has deactivated actor i, it tests nothing further.
                        if (!cells[i].active) break;
                    }
                } else {
                    j++;
                    continue;
                }
                j++;
            }
        }

        scrollCamera(player.state[4], player.state[5], ScriptRunner.operandsTable[2]);
        // Bit 2 of the player's state[1] switches to state 22.
        if ((player.state[1] & 2) == 2) BombGame.changeState(22);
    }

    /** Apply a power-up to the player state and retire the pickup actor. */
    final void applyPowerUp(Actor item) {
        GameCanvas.readSaveByte(BombGame.pickupSlot);
        // Kinds above 18 open the item dialog, which reads lastItem to pick its help lines. Keys
        // (kind 18) do not.
        if (item.kind > 18) {
            lastItem = item.kind;
            BombGame.changeState(15);
        }
        switch (item.kind) {
        case 18: ++keyCount; break;
        case 19: ++bombLimit; break;
        case 20: ++ScriptRunner.operandsTable[3]; break;
        case 21: canKick = true; break;
        // Default speed is 4.
        case 22: ScriptRunner.operandsTable[2] = 5; break;
        case 23: hasShield = true; break;
        // Timers count down once per updateFrame, so this lasts 1000 frames.
        case 24: freezeTimer = 1000; break;
        case 25: hasDouble = true; break;
        case 26: canPassWalls = true; break;
        case 27: invincibleTimer = 400; break;
        }
        // The pickup is retired for every kind, including ones without an effect.
        item.active = false;
    }

    final void kickBomb(Actor actor) {
        if (actor.state[12] == 1) return;
        int tileX = actor.state[4] / 20;
        int tileY = actor.state[5] / 20;
        int playerX = player.state[4] / 20;
        int playerY = player.state[5] / 20;
        int dir = player.state[9];
        boolean hit = false;
        // Triggers when the actor is in the player's column or row and the
        // player faces it; the actor then takes over the player's direction.
        if (tileX == playerX && (tileY < playerY && dir == 2 || tileY > playerY && dir == 8)) {
            hit = true;
        }
        if (tileY == playerY && (tileX < playerX && dir == 4 || tileX > playerX && dir == 6)) {
            hit = true;
        }
        if (hit) {
            player.sprite.start(4);
            actor.state[9] = dir;
            actor.sprite.start(actor.frameFor(1));
        }
    }

    /**
     * Checks the tile {@code dist} tiles away from the actor in direction
     * {@code dir} (2 up, 4 left, 6 right, 8 down) with {@link #canMoveTo};
     * any other direction gives 0.
     */
    final int probeDirection(Actor actor, int dir, int dist, int mask) {
        int result = 0;
        int tileX = actor.state[4] / 20;
        int tileY = actor.state[5] / 20;
        switch (dir) {
        case 2: result = canMoveTo(actor, tileX, tileY - dist, mask); break;
        case 4: result = canMoveTo(actor, tileX - dist, tileY, mask); break;
        case 6: result = canMoveTo(actor, tileX + dist, tileY, mask); break;
        case 8: result = canMoveTo(actor, tileX, tileY + dist, mask); break;
        }
        return result;
    }

    /**
     * Returns 1 if the tile is inside the level region, on a walkable tile,
     * and (unless the mask is negative) not held by another active actor
     * whose kind bit is missing from the mask; otherwise 0.
     */
    final int canMoveTo(Actor actor, int tileX, int tileY, int mask) {
        // The region check comes first, so the tile index below is within the region.
        if (!GameCanvas.pointInRect(tileX, tileY, regionX, regionY, regionW, regionH)) return 0;
        int tile = tileX + tileY * map.columns;
        byte id = map.tiles[tile];
        if ((TileMap.walkableMask[map.variant] & (1 << id)) == 0) return 0;
        if (mask < 0) return 1;
        for (int i = 0; i < MAX_ACTORS; i++) {
            // The actor's own slot is ignored. Mask bits list the kind codes that may share the
            // tile, so mask 0 lets any actor block.
            if (actor.slot != i && cells[i].active
                    && cells[i].state[4] / 20 == tileX
                    && cells[i].state[5] / 20 == tileY
                    && (mask & 1 << Actor.kindCode[cells[i].kind] - 97) == 0) return 0;
        }
        return 1;
    }

    /**
     * Scrolls the map so that the point (dx, dy) stays within the screen box
     * x 104..135, y 136..183, moving at most {@code speed} pixels per axis,
     * and shifts the map window by whole tiles when the sub-tile offset runs
     * out. Returns 1 if the camera didn't move.
     */
    private int scrollCamera(int dx, int dy, int speed) {
        int oldX = map.pixelOffsetX;
        int oldY = map.pixelOffsetY;
        // Player position on screen. The box it is kept in is x 104..135, y 136..183.
        int screenX = dx + map.pixelOffsetX - map.originCol * 20;
        int screenY = dy + map.pixelOffsetY - map.originRow * 20;
        if (screenX < 104) {
            TileMap m = map;
            int step = Math.min(104 - screenX, speed);
            m.pixelOffsetX += step;
            // pixelOffsetX stays in -20..0. Crossing 0 moves the window one tile back, or clamps
            // at the left edge.
            if (m.pixelOffsetX > 0) {
                if (m.originCol > 0) {
                    m.scrollX(-1);
                    m.pixelOffsetX -= 20;
                } else {
                    m.pixelOffsetX = 0;
                }
            }
        }
        if (screenX >= 136) {
            TileMap m = map;
            int step = Math.min(screenX - 136, speed);
            m.pixelOffsetX -= step;
            if (m.pixelOffsetX <= -20) {
                // The window is 13 tiles wide. At the right edge the offset clamps at -20.
                if (m.originCol + 13 < m.columns) {
                    m.scrollX(1);
                    m.pixelOffsetX += 20;
                } else {
                    m.pixelOffsetX = -20;
                }
            }
        }
        if (screenY < 136) {
            TileMap m = map;
            int step = Math.min(136 - screenY, speed);
            m.pixelOffsetY += step;
            if (m.pixelOffsetY > 0) {
                if (m.originRow > 0) {
                    m.scrollY(-1);
                    m.pixelOffsetY -= 20;
                } else {
                    m.pixelOffsetY = 0;
                }
            }
        }
        if (screenY >= 184) {
            TileMap m = map;
            int step = Math.min(screenY - 184, speed);
            m.pixelOffsetY -= step;
            if (m.pixelOffsetY <= -20) {
                // The window is 17 tiles high.
                if (m.originRow + 17 < m.rows) {
                    m.scrollY(1);
                    m.pixelOffsetY += 20;
                } else {
                    m.pixelOffsetY = -20;
                }
            }
        }
        if (oldX == map.pixelOffsetX && oldY == map.pixelOffsetY) return 1;
        return 0;
    }

}
