/*
 * Runs the game's screen flow as a state machine: changeState or a screen handler stores a
 * requested state in nextState, and applyPendingState later commits it, remembers the prior state
 * in prevState, resets the animation counters and runs that state's entry step. On each frame,
 * draw either hands the whole frame to the upload screen, when that screen's state is positive, or
 * calls the handler for the current state. The handlers both paint and read
 * GameCanvas.previousKey, so input is handled as part of drawing. loadResources must run before
 * loadSoundsAndLevels, because the second method fills in the scene that the first one creates.
 * Save-data counters written by finishOrder decide which main-menu entries appear and whether the
 * second mode starts directly.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BombGame {

    /**
     * Current screen state. It stays -1 until the first requested state is committed, and draw
     * paints nothing for that value. It is static so that static hooks such as pause can read it
     * without an instance.
     */
    private static int state;
    /**
     * Requested state waiting for applyPendingState; -1 means no request. Handlers write it in the
     * middle of a frame, and it only takes effect when applyPendingState commits it.
     */
    private static int nextState = -1;
    /**
     * State that was active before the last committed change. The help, pause and volume screens
     * return to it, and it only remembers one step back.
     */
    private static int prevState = -1;
    /**
     * Animation step of the splash screen; it is zeroed on every committed change.
     */
    static int introFrame;
    /**
     * Twelve-step blink counter shared by every screen that shows a selection cursor; it is also
     * zeroed on every committed change.
     */
    static int blinkTick;
    static int pickupSlot; // save byte read on each pickup
    /**
     * Cursor within the packed option list. The main menu and state 20 share it, and it is reset
     * to 0 on entering either of them.
     */
    private int menuIndex;
    private GameScene scene;
    private TextLines textLines;
    /**
     * Help paging: each page holds 16 lines, and pageCount is totalLines divided by 16, rounded
     * up.
     */
    private int pageIndex;
    private int pageCount;
    private int totalLines;
    // Menu labels, 7 characters each; character 27 shows the sound on/off state.
    private StringBuffer optionLabels = new StringBuffer(" 无敌炸弹人  经典炸弹人 游 戏 帮 助音效    开退 出 游 戏QQ 游戏中心游戏积分 查询继 续 游 戏提     示试 玩 一 次买  炸  弹买  火  焰 三国猛将录 ");
    private static SoundPlayer loopSound;
    static SoundPlayer toggleSound;
    static SoundPlayer singleSound;
    private BinResource resources;
    TextLines helpText;
    private String downloadNote = "免费(不含通信费)下载|“三国猛将录”,三国有|虎将,子龙世无双,|无愧为\"三国第一虎将\"!";
    private String downloadUrl = "http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2008060600004&chargeMethod=S&feeType=F&brand=Nokia&series=N7370&typeId=39";
    public ScoreUploadScreen uploadScreen;

    /**
     * Only resets the shared state to -1; the canvas argument is not stored.
     */
    public BombGame(GameCanvas canvas) {
        state = -1;
    }

    public final void loadResources() throws IOException {
        GameCanvas.loadRecords();
        uploadScreen = new ScoreUploadScreen(this);
        scene = new GameScene(this);
        // The reads below pass no index, so each consumer gets whatever entry comes next. The
        // order of these calls must therefore match the stored order.
        BinResource res = new BinResource('r', 0, 0);
        uploadScreen.loadResource(res);
        scene.numberImage = res.readImage();
        scene.extraImage = res.readImage();
        Actor.load(res.nextStream());
        TileMap.load(res.nextStream());
        scene.program = new StageData(res.nextStream());
        textLines = new TextLines(res.nextStream());
        totalLines = textLines.lineCount;
        pageCount = textLines.lineCount / 16;
        if (totalLines % 16 != 0) {
            pageCount++;
        }
        helpText = new TextLines(res.nextStream());
        res.close();
        // The sprite bank and the screen-image bank are opened and closed here. Later drawing
        // reaches them through drawFrame, getImage and clearCache.
        scene.sprites = new BinResource('p', 27, 27);
        scene.sprites.close();
        resources = new BinResource('s', 11, 11);
        resources.close();
        // The scene uses the same image bank that the menus draw their backgrounds from.
        scene.imageBank = resources;
    }

    /**
     * Writes scene.levels, so it must be called after loadResources has created scene.
     */
    public final void loadSoundsAndLevels() throws IOException {
        // Sound roles: loopSound is the splash music, toggleSound is passed to the sound toggle
        // menu entry, and singleSound is the confirm click in drawOptions.
        loopSound = new SoundPlayer(0);
        toggleSound = new SoundPlayer(101);
        singleSound = new SoundPlayer(2);
        scene.levels = new BinResource('m', 0, 0);
        scene.levels.close();
        ScriptRunner.initArrays();
    }

    /**
     * Commits at most one staged state per call. When nextState is below 0, the method changes
     * nothing.
     */
    public final void applyPendingState() {
        if (nextState < 0) {
            return;
        }
        // The current state is saved before it is overwritten, so screens that return to prevState
        // go back exactly one step.
        prevState = state;
        state = nextState;
        nextState = -1;
        introFrame = 0;
        blinkTick = 0;
        // Entry actions for each state: 0 starts the looping music, 2 and 20 reset the menu
        // cursor, 4 opens help at the first page, 10 prepares the scene cells, and 18 and 19 clear
        // the caches of both image banks. Other states have no entry step.
        switch (state) {
            case 0:
                GameCanvas.playLooping(loopSound);
                return;
            case 2:
                menuIndex = 0;
                return;
            case 4:
                pageIndex = 0;
                return;
            case 10:
                scene.initCells();
                return;
            case 18:
            case 19:
                resources.clearCache(-1);
                scene.sprites.clearCache(-1);
                return;
            case 20:
                menuIndex = 0;
                return;
        }
    }

    /**
     * Only stages the change. A later request in the same frame overwrites an earlier one, and
     * nothing switches until applyPendingState runs.
     */
    public static void changeState(int requested) {
        nextState = requested;
    }

    /**
     * Paints the label in the bottom-left corner with anchor 20 (TOP|LEFT). It only draws text;
     * each handler reads the matching key itself.
     */
    public static void setLeftSoftKey(String label, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(label, 6, 301, 20);
    }

    /**
     * Anchor 24 (TOP|RIGHT) aligns the end of the label to x 234.
     */
    public static void setRightSoftKey(String label, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(label, 234, 301, 24);
    }

    /**
     * While the upload screen's static state is positive, that screen owns the whole frame, so
     * none of the game screens below paint or read keys.
     */
    public final void draw(Graphics graphics) {
        if (ScoreUploadScreen.state > 0) {
            uploadScreen.drawState(graphics);
            return;
        }
        // States 5 and 9, and any state without a case (including the initial -1), draw nothing
        // and react to no key.
        switch (state) {
            case 0:
                drawIntroScreen(graphics);
                return;
            case 1:
                drawTrialPrompt(graphics);
                return;
            case 2:
                drawMainMenu(graphics);
                return;
            case 4:
                drawHelpPages(graphics);
                return;
            case 5:
                return;
            case 6:
                drawPauseMenu(graphics);
                return;
            case 7:
                drawSoundPrompt(graphics);
                return;
            case 8:
                drawVolumeSlider(graphics);
                return;
            case 9:
                return;
            case 10:
                drawIntroBoard(graphics);
                return;
            case 15:
                drawItemDialog(graphics);
                return;
            case 16:
                drawGameplay(graphics);
                return;
            case 17:
                drawLoadingScreen(graphics);
                return;
            case 18:
                drawVictory(graphics);
                return;
            case 19:
                drawGameOver(graphics);
                return;
            case 20:
                drawGameMenu(graphics);
                return;
            case 21:
                drawStageComplete(graphics);
                return;
            case 22:
                drawDeath(graphics);
                return;
        }
    }

    /** Splash screen: animated sprite, then waits for any key. */
    private void drawIntroScreen(Graphics graphics) {
        // Four images are placed at the quarter origins of the 240x320 area. The same quartered
        // background is reused by the main menu, the sound prompt, the victory screen and the
        // game-over screen.
        graphics.drawImage(resources.getImage(2), 0, 0, 20);
        graphics.drawImage(resources.getImage(3), 120, 0, 20);
        graphics.drawImage(resources.getImage(4), 0, 160, 20);
        graphics.drawImage(resources.getImage(5), 120, 160, 20);
        // blinkTick runs from 0 to 11, and introFrame only advances when the new tick is even, so
        // it moves once every two frames.
        if (((blinkTick = ++blinkTick % 12) & 1) == 0) {
            introFrame++;
        }
        // introFrame values 2 to 14 play the opening animation from sprite block 61.
        if (introFrame >= 2 && introFrame <= 14) {
            Actor.drawFrame(scene.sprites, Actor.frameBase[61] + introFrame, 128, 128);
        }
        // After the animation ends, (introFrame >> 1 & 1) alternates between the block's first two
        // frames. For example, introFrame 15 gives 1, 16 and 17 give 0, and 18 gives 1.
        if (introFrame > 14) {
            Actor.drawFrame(scene.sprites, Actor.frameBase[61] + (introFrame >> 1 & 1), 128, 128);
            Actor.drawFrame(scene.sprites, Actor.frameBase[30] + blinkTick + 1, 128, 284);
            drawOutlinedText(GameCanvas.graphics, "按任意键开始", 120, 266, 17, 0, 0xffffff);
            // Any key value other than 268435455 counts as a press, but keys are only checked
            // after the animation ends. The music is stopped before moving to the main menu.
            if (GameCanvas.previousKey != 268435455) {
                GameCanvas.stopMusic();
                nextState = 2;
            }
        }
    }

    /** Trial prompt for the classic mode. */
    private void drawTrialPrompt(Graphics graphics) {
        GameCanvas.fillScreen(0xffffff);
        // The confirm keys call scene.startGame(9), 9 being the trial entry's slot number. The
        // right soft key (-7) goes back to the main menu.
        switch (GameCanvas.previousKey) {
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                scene.startGame(9);
                break;
            case -7:
                nextState = 2;
                break;
        }
        graphics.setColor(0);
        graphics.drawString("本游戏提供一次简单试", 120, 105, 17);
        graphics.drawString("玩,开启\"经典炸弹人\"", 120, 123, 17);
        graphics.drawString("就有精彩关卡和火爆", 120, 141, 17);
        graphics.drawString("刺激的内容等你来挑战", 120, 159, 17);
        setLeftSoftKey("确认", 0);
        setRightSoftKey("返回", 0);
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.drawImage(resources.getImage(2), 0, 0, 20);
        graphics.drawImage(resources.getImage(3), 120, 0, 20);
        graphics.drawImage(resources.getImage(4), 0, 160, 20);
        graphics.drawImage(resources.getImage(5), 120, 160, 20);
        int choice;
        // While save byte 33 is zero, the list has 8 entries, with slots read low nibble first as
        // 9, 1, 12, 2, 6, 5, 3, 4 (trial, classic mode, download, help, scores, game centre,
        // sound, exit). Once finishOrder(1) sets that byte, 0x043562C1 with a count of 7 drops the
        // trial entry and keeps the others in the same order.
        if (GameCanvas.readSaveByte(33) == 0) {
            choice = drawOptions(graphics, 8, 0x43562C19, 20);
        } else {
            choice = drawOptions(graphics, 7, 0x043562C1, 20);
        }
        // choice is a label slot, not a row position. -1 (no key acted) and -2 (back key) both
        // fall through to default, and slot 0 does not appear in either list.
        switch (choice) {
            case 0:
                return;
            case 1:
                // Mode 1 only starts directly once save word (196, 1) is nonzero, and
                // finishOrder(1) is what increments it. Until then, uploadScreen.enter(1, false,
                // false) takes over instead.
                if (GameCanvas.readSaveWord(196, 1) == 0) {
                    uploadScreen.enter(1, false, false);
                } else {
                    scene.startGame(choice);
                }
                return;
            case 2:
                nextState = 4;
                return;
            case 3:
                // The on/off character of the sound label is rewritten from soundLevel on the next
                // call to drawOptions.
                GameCanvas.toggleSound(toggleSound);
                return;
            case 4:
                // While save byte 0x541 is zero, the exit entry shows the download link first,
                // passing true as the last argument. Otherwise it asks the application to stop.
                if (GameCanvas.readSaveByte(0x541) == 0) {
                    uploadScreen.setLink(downloadUrl, downloadNote, "下载", true);
                } else {
                    GameCanvas.requestStop();
                }
                return;
            case 5: // QQ 游戏中心
                // Both score entries reset Config.phase and then give the upload screen a positive
                // state, which makes it take over draw from the next frame.
                Config.phase = 0;
                uploadScreen.returnMode = 4;
                ScoreUploadScreen.setState(0x4405);
                return;
            case 6: // 游戏积分
                Config.phase = 0;
                ScoreUploadScreen.setState(0x7701);
                uploadScreen.scroll = 0;
                uploadScreen.initialized = true;
                return;
            case 9: // 试玩
                nextState = 1;
                return;
            case 12: // 三国猛将录 download
                uploadScreen.setLink(downloadUrl, downloadNote, "下载", false);
                return;
            default:
        }
    }

    /**
     * The left and right keys flip pages through the GameCanvas wrap helpers, and the right soft
     * key returns to whichever state opened help.
     */
    private void drawHelpPages(Graphics graphics) {
        switch (GameCanvas.previousKey) {
            case -7:
                nextState = prevState;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                pageIndex = GameCanvas.wrapDecrement(pageIndex, pageCount, false);
                break;
            case -4:
            case Canvas.KEY_NUM6:
                pageIndex = GameCanvas.wrapIncrement(pageIndex, pageCount, false);
                break;
        }
        graphics.setColor(0xffffe1);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xe1e1ff);
        graphics.drawRect(1, 1, 237, 298);
        graphics.setColor(0);
        // Small arrow heads on the left and right edges appear only when a previous or next page
        // exists.
        if (pageIndex > 0) {
            graphics.drawLine(6, 160, 6, 154);
            graphics.drawLine(5, 160, 2, 157);
            graphics.drawLine(2, 157, 5, 154);
        }
        if (pageIndex < pageCount - 1) {
            graphics.drawLine(233, 160, 233, 154);
            graphics.drawLine(234, 160, 237, 157);
            graphics.drawLine(237, 157, 234, 154);
        }
        int y = 7;
        int index = pageIndex << 4;
        for (int row = 0; row < 16 && index < totalLines; row++, index++) {
            graphics.drawString(textLines.getLine(index), 10, y, 20);
            y += 18;
        }
        // The page number is shown counting from 1, e.g. "- 2/3 -".
        graphics.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 120, 302, 17);
        setRightSoftKey("返回", 0);
    }

    /**
     * Draws a packed column of menu entries; UP/DOWN cycle the selection,
     * fire confirms. The sound entry's label tracks GameCanvas.soundLevel.
     * 
     * @param count number of entries
     * @param packed 4-bit entry indices, low nibble first
     */
    final int drawOptions(Graphics graphics, int count, int packed, int startY) {
        // Returns -1 when no key acted, -2 for the right soft key, and otherwise the slot number
        // of the highlighted entry.
        int result = -1;
        switch (GameCanvas.previousKey) {
            case -7:
                result = -2;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                GameCanvas.playSingle(singleSound);
                // Extracts the highlighted nibble. For example, menuIndex 2 with packed 0x43562C19
                // shifts right by 8 to 0x43562C, and & 0xf gives 12.
                result = packed >> (menuIndex << 2) & 0xf;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                menuIndex = GameCanvas.wrapDecrement(menuIndex, count, true);
                break;
            case Canvas.KEY_NUM8:
            case -2:
                menuIndex = GameCanvas.wrapIncrement(menuIndex, count, true);
                break;
        }
        // The sound slot's last character is refreshed before the labels are built, so the menu
        // always shows the current soundLevel.
        optionLabels.setCharAt(27, GameCanvas.soundLevel != 0 ? '开' : '关');
        // Advances on every call, even when no key is pressed, which drives the cursor blink.
        blinkTick = ++blinkTick % 12;
        String labels = optionLabels.toString();
        // Rows are 30 px apart starting at startY. The cursor sprite sits 18 px below each row's
        // text, using frame 0 for unselected rows and frames 1 to 12 for the highlighted row.
        for (int i = 0; i < count; i++) {
            int y = startY;
            Actor.drawFrame(scene.sprites, Actor.frameBase[30] + (menuIndex == i ? blinkTick + 1 : 0), 128, y + 18);
            // Slot n's label is characters n*7 through n*7+6 of the label buffer; for example,
            // slot 3 gives characters 21 through 27.
            drawOutlinedText(graphics, labels.substring((packed >> (i << 2) & 0xf) * 7, (packed >> (i << 2) & 0xf) * 7 + 7), 120, y, 17, 0, 0xffffff);
            startY += 30;
        }
        return result;
    }

    /**
     * Draws the text four times in black, shifted one pixel left, right, up and down, then once in
     * the given color on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor, int extra, int color) {
        graphics.setColor(0);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /** Draws a number from a vertical strip of 8x14 digit glyphs; returns the left edge. */
    public static int drawNumber(Graphics graphics, Image image, int x, int y, int value, int minDigits, boolean zeroPad, int align, int extra1, int extra2) {
        String digits;
        // Shorter numbers are padded on the left up to minDigits. Because '@' is 16 places after
        // '0', space padding selects row 16 of the strip instead of a digit row.
        int length = (digits = Long.toString(value)).length();
        if (minDigits > length) {
            digits = (zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, minDigits - length) + digits;
            length = minDigits;
        }
        // Only the horizontal anchor bits matter. HCENTER (1) moves x left by half the width,
        // RIGHT (8) moves it by the full width, and LEFT or no bit leaves x unchanged. For
        // example, 4 digits with HCENTER at x 120 give a width of 32 and a left edge of 104.
        switch (align & 0xd) {
            case 1:
                x -= length * 8 >> 1;
                break;
            case 8:
                x -= length * 8;
                break;
        }
        int originX = x;
        // Clipping to a single 14-px row means each drawImage shows exactly one glyph. The strip
        // is shifted up by digit*14, so digit 7 is drawn at y - 98.
        graphics.setClip(x, y, length * 8, 14);
        for (int k = 0; k < length; k++) {
            graphics.drawImage(image, x, y - (digits.charAt(k) - '0') * 14, 20);
            x += 8;
        }
        // Restores the full 240x320 clip for the drawing that follows.
        graphics.setClip(0, 0, 240, 320);
        return originX;
    }

    /**
     * The confirm keys resume prevState, which is 16 when the pause came through pause(). The
     * right soft key quits to the main menu.
     */
    private void drawPauseMenu(Graphics graphics) {
        switch (GameCanvas.previousKey) {
            case -7:
                nextState = 2;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                nextState = prevState;
                break;
        }
        // Only two bands are filled, the title band and the soft-key bar, not the whole screen.
        graphics.setColor(0xffffe1);
        graphics.fillRect(0, 142, 240, 20);
        graphics.fillRect(0, 299, 240, 20);
        graphics.setColor(0);
        graphics.drawString("暂        停", 120, 143, 17);
        setLeftSoftKey("继续", 0);
        setRightSoftKey("退出", 0);
    }

    /**
     * Either answer continues to the splash screen (state 0). Confirm sets soundLevel to the
     * maximum of 80, and the right soft key sets it to 0.
     */
    private void drawSoundPrompt(Graphics graphics) {
        graphics.drawImage(resources.getImage(2), 0, 0, 20);
        graphics.drawImage(resources.getImage(3), 120, 0, 20);
        graphics.drawImage(resources.getImage(4), 0, 160, 20);
        graphics.drawImage(resources.getImage(5), 120, 160, 20);
        switch (GameCanvas.previousKey) {
            case -7:
                GameCanvas.soundLevel = 0;
                nextState = 0;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                GameCanvas.soundLevel = 80;
                nextState = 0;
                break;
        }
        blinkTick = ++blinkTick % 12;
        Actor.drawFrame(scene.sprites, Actor.frameBase[30] + blinkTick + 1, 128, 196);
        drawOutlinedText(GameCanvas.graphics, "要打开音效吗?", 120, 178, 17, 0, 0xffffff);
        setLeftSoftKey("打开", 0);
        setRightSoftKey("关闭", 0);
    }

    /**
     * The volume moves in steps of 16, clamped to the range 0 to 80, and is shown as level/16,
     * i.e. 0 to 5. For example, 64 plus 16 gives 80, and a further press stays at 80.
     */
    private void drawVolumeSlider(Graphics graphics) {
        GameCanvas.fillScreen(0);
        graphics.setColor(0xffffff);
        graphics.drawString("声音大小", 120, 142, 17);
        graphics.drawString("<      " + GameCanvas.soundLevel / 16 + "      >", 120, 178, 17);
        // Keys are read after the text has been drawn, so a change only appears on the next frame.
        switch (GameCanvas.previousKey) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                nextState = prevState;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if ((GameCanvas.soundLevel += 16) > 80) {
                    GameCanvas.soundLevel = 80;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if ((GameCanvas.soundLevel -= 16) < 0) {
                    GameCanvas.soundLevel = 0;
                }
                break;
        }
    }

    private void drawItemDialog(Graphics graphics) {
        scene.drawItemDialog(graphics);
    }

    /**
     * Order within each gameplay frame: input first, then the simulation step, then rendering.
     */
    private void drawGameplay(Graphics graphics) {
        scene.handleInput();
        scene.updateFrame();
        scene.render(graphics);
    }

    /**
     * Image 6 is centered (anchor 3) over the quartered background. The confirm keys or the right
     * soft key return to the main menu.
     */
    private void drawVictory(Graphics graphics) {
        graphics.drawImage(resources.getImage(2), 0, 0, 20);
        graphics.drawImage(resources.getImage(3), 120, 0, 20);
        graphics.drawImage(resources.getImage(4), 0, 160, 20);
        graphics.drawImage(resources.getImage(5), 120, 160, 20);
        graphics.drawImage(resources.getImage(6), 120, 160, 3);
        switch (GameCanvas.previousKey) {
            case -5:
            case -6:
            case -7:
            case Canvas.KEY_NUM5:
                nextState = 2;
                break;
        }
    }

    /**
     * Only the right soft key leaves this screen, going back to the main menu.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.drawImage(resources.getImage(2), 0, 0, 20);
        graphics.drawImage(resources.getImage(3), 120, 0, 20);
        graphics.drawImage(resources.getImage(4), 0, 160, 20);
        graphics.drawImage(resources.getImage(5), 120, 160, 20);
        graphics.drawImage(resources.getImage(7), 120, 160, 3);
        setRightSoftKey("结束", 0);
        switch (GameCanvas.previousKey) {
            case -7:
                nextState = 2;
                break;
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        scene.drawLoading(graphics);
    }

    private void drawGameMenu(Graphics graphics) {
        scene.drawMenu(graphics);
    }
    private void drawStageComplete(Graphics graphics) {
        scene.drawLevelEnd(graphics);
    }
    private void drawDeath(Graphics graphics) {
        scene.drawDeath(graphics);
    }
    private void drawIntroBoard(Graphics graphics) {
        scene.drawIntroBoard(graphics);
    }

    /**
     * Records a completed order: it increments save word (68, 0) and save word (196, mode). Mode 1
     * also sets byte 33, which removes the trial entry from the main menu and lets entry 1 start
     * the game directly. The records are saved immediately.
     */
    public static void finishOrder(int mode) {
        GameCanvas.writeSaveWord(GameCanvas.readSaveWord(68, 0) + 1, 68, 0);
        GameCanvas.writeSaveWord(GameCanvas.readSaveWord(196, mode) + 1, 196, mode);
        switch (mode) {
            case 1:
                GameCanvas.writeSaveByte((byte) 1, 33);
                break;
        }
        GameCanvas.saveRecords();
    }

    /** Leaves the order screen. */
    public static void cancelOrder(int index) {
        // Clearing the upload screen's state gives the frame back to the game screens.
        ScoreUploadScreen.setState(0);
    }

    /** A game hidden during play goes to the pause screen. */
    public static void pause() {
        // Only gameplay (state 16) switches to the pause screen; every other state ignores the
        // call.
        if (state == 16) {
            nextState = 6;
        }
    }

    /**
     * Increments save word (132, 0), closes the upload screen and saves the records.
     */
    public static void recordGameOver(int reason) {
        GameCanvas.writeSaveWord(GameCanvas.readSaveWord(132, 0) + 1, 132, 0);
        ScoreUploadScreen.setState(0);
        GameCanvas.saveRecords();
    }

    /**
     * Draws the notice lines first and then four fixed rows. Everything scrolls in 18-px steps
     * inside a clip that starts at y 23 and is 270 px tall.
     */
    final void drawScoreScreen(Graphics graphics) {
        // lineLengths[0] holds the number of notice lines, and entries 1 to count hold their
        // lengths, walked cumulatively through uploadNotice. For example, lengths 10 and 7 draw
        // characters 0 to 9, then 10 to 16.
        int count = uploadScreen.lineLengths[0];
        ScoreUploadScreen.drawHeader(graphics, "游戏积分", true);
        graphics.setClip(0, 23, 240, 270);
        int y = 23 - uploadScreen.scroll * 18;
        graphics.setColor(0xffffff);
        int offset = 0;
        int line = 1;
        while (line <= count) {
            graphics.drawSubstring(uploadScreen.uploadNotice, offset, uploadScreen.lineLengths[line], 30, y, 20);
            offset += uploadScreen.lineLengths[line];
            line++;
            y += 18;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("经典炸弹人", 30, y, 20);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("完成:", 30, y, 20);
        graphics.setColor(0xffff00);
        graphics.drawString(GameCanvas.readSaveByte(1) + "/" + 10, 226, y, 24);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("累计最高分", 30, y, 20);
        graphics.setColor(0x00ff00);
        graphics.drawString(GameCanvas.readSaveWord(0x504, 0) + "", 226, y, 24);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("QQ游戏积分", 30, y, 20);
        graphics.setColor(0xffaa00);
        graphics.drawString(GameCanvas.readSaveByte(0x4f1) + "", 226, y, 24);
        // The two += 2 steps add the four fixed rows below the notice, so the scroll bar counts
        // count + 4 rows.
        count += 2;
        count += 2;
        graphics.setClip(0, 0, 240, 320);
        // The scroll bar's result gates scrolling: a positive value allows moving down, a
        // non-negative value allows moving up, and scrolling up is clamped at 0.
        int scrollResult = ScoreUploadScreen.drawScrollBar(graphics, uploadScreen.scroll, count);
        setLeftSoftKey("上传积分", 0xeeeff1);
        setRightSoftKey("返回游戏", 0xeeeff1);
        switch (GameCanvas.previousKey) {
            // Right (-4) and left (-3) switch to other upload states and mark the screen as
            // initialized; left also resets scroll to 0.
            case -4:
            case Canvas.KEY_NUM6:
                ScoreUploadScreen.setState(0x7703);
                uploadScreen.initialized = true;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                ScoreUploadScreen.setState(0x7704);
                uploadScreen.scroll = 0;
                uploadScreen.initialized = true;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (scrollResult > 0) {
                    uploadScreen.scroll++;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (scrollResult >= 0 && --uploadScreen.scroll < 0) {
                    uploadScreen.scroll = 0;
                }
                break;
            // The left soft key, labelled for upload, copies savedQq into inputQq before switching
            // state.
            case -6:
                ScoreUploadScreen.setState(0x7702);
                uploadScreen.inputQq = uploadScreen.savedQq;
                uploadScreen.initialized = true;
                break;
            case -7:
                ScoreUploadScreen.setState(0);
                break;
        }
    }

    /**
     * Level score screen; shows the current mode's name and the stored totals.
     */
    final void drawLevelScreen(Graphics graphics) {
        int count = uploadScreen.lineLengths[0];
        ScoreUploadScreen.drawHeader(graphics, "关卡积分", false);
        graphics.setClip(0, 23, 240, 270);
        int y = 23 - uploadScreen.scroll * 18;
        graphics.setColor(0xffffff);
        int offset = 0;
        int line = 1;
        while (line <= count) {
            graphics.drawSubstring(uploadScreen.uploadNotice, offset, uploadScreen.lineLengths[line], 30, y, 20);
            offset += uploadScreen.lineLengths[line];
            line++;
            y += 18;
        }
        graphics.setColor(0xffffff);
        // The mode name follows scene.difficulty: 1 shows the classic mode, and any other value
        // shows the first menu mode.
        graphics.drawString(scene.difficulty == 1 ? "经典炸弹人" : "无敌炸弹人", 30, y, 20);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("完成:", 30, y, 20);
        graphics.setColor(0xffff00);
        graphics.drawString(GameCanvas.readSaveByte(1) + "/" + 10, 226, y, 24);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("累计最高分", 30, y, 20);
        graphics.setColor(0x00ff00);
        graphics.drawString(GameCanvas.readSaveWord(0x504, 0) + "", 226, y, 24);
        y += 18;
        graphics.setColor(0xffffff);
        graphics.drawString("QQ游戏积分", 30, y, 20);
        graphics.setColor(0xffaa00);
        graphics.drawString(GameCanvas.readSaveByte(0x4f1) + "", 226, y, 24);
        count += 2;
        count += 2;
        graphics.setClip(0, 0, 240, 320);
        int scrollResult = ScoreUploadScreen.drawScrollBar(graphics, uploadScreen.scroll, count);
        setLeftSoftKey("上传积分", 0xeeeff1);
        setRightSoftKey("返回游戏", 0xeeeff1);
        // Same scrolling and soft keys as drawScoreScreen, but with no left or right switching,
        // and the upload key leaves initialized set to false.
        switch (GameCanvas.previousKey) {
            case -2:
            case Canvas.KEY_NUM8:
                if (scrollResult > 0) {
                    uploadScreen.scroll++;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (scrollResult >= 0 && --uploadScreen.scroll < 0) {
                    uploadScreen.scroll = 0;
                }
                break;
            case -6:
                ScoreUploadScreen.setState(0x7702);
                uploadScreen.inputQq = uploadScreen.savedQq;
                uploadScreen.initialized = false;
                break;
            case -7:
                ScoreUploadScreen.setState(0);
                break;
        }
    }

}
