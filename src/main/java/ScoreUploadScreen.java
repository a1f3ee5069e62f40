/*
 * Draws and drives several full-screen menus chosen by the static state code: an order screen that
 * scrolls item text and sends messages, a points-upload form with numeric entry, a rules page, a
 * ranking menu and a link prompt. drawState is called once per frame; each handler draws, then
 * reacts to GameCanvas.previousKey by changing state or starting a request. Config.phase carries
 * request progress between frames, and handlers read it to show sending, success or failure and to
 * decide what keys do. Text and per-item message counts come from loadResource, which must run
 * before the order or rules screens draw. Per-item send counters live in save words shared by
 * submitPoints and updateProgress.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScoreUploadScreen
{
    private BombGame game;
    public boolean initialized = true;
    /**
     * Number being typed, one decimal digit per four-bit nibble, so its hexadecimal form reads as
     * the typed digits.
     */
    long inputQq;
    /**
     * Last confirmed number, copied back into inputQq when the form or score screen is entered.
     */
    long savedQq;
    public int scroll = 0;
    /**
     * Vertical pixel shift of the scrolling order text; it drops two pixels per frame while
     * scrolling.
     */
    private int scrollOffset;
    private short[] pageOffsets;
    /**
     * Messages needed per item; a value above one makes an order span several sends.
     */
    private byte[] itemCounts;
    private byte[] itemSteps;
    private TextLines textTable;
    /**
     * Item whose text and counter the order screen uses; -1 marks an upload so updateProgress
     * counts nothing.
     */
    private static int selectedIndex;
    private int tick;
    private static int randomSeed;
    /**
     * Screen code dispatched by drawState; 0 matches no case, so nothing is drawn.
     */
    static int state = 0;
    private boolean sending;
    private NetSession session;
    private String buyLabel = "购买";
    private String cancelLabel = "取消";
    /**
     * The low byte picks the link screen's text source; 256 or more makes key -7 stop the
     * application.
     */
    public int returnMode;
    private String linkUrl;
    private String linkText;
    private String linkLabel;
    public String uploadNotice = "免费上传(不含通信费)QQ游戏积分,挑战QQ手游PK台,前50名有机会赢取丰厚礼品,更可PK榜主,赢取N73、PSP等大奖!";
    public byte[] lineLengths;
    private String rankTip = "过关后可查看QQ游戏积分，并免费上传(不含通信费)最高积分！";
    private String rankUrl = "http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile";
    private String forwardUrl = ("http://3g.qq.com/forward.jsp?from=kjavagame&bid=" + 4);
    private String exitPrompt = "你确定要访问|QQ游戏中心|并且退出游戏吗?";

    public ScoreUploadScreen(BombGame game)
    {
        this.game = game;
        initialize();
    }

    private void initialize()
    {
        this.session = new NetSession(Gamelet.instance);
        this.lineLengths = TextLines.computeWrap(this.uploadNotice, 180, 6);
        GameCanvas.font.stringWidth(this.rankTip);
        GameCanvas.font.substringWidth(this.rankTip, 0, 14);
        this.savedQq = 0L;
        // Save word 996 is seeded once from the clock in tenths of a second, masked to stay
        // non-negative so later starts keep it.
        if (GameCanvas.readSaveWord(996, 0) == 0)
        {
            long rand = System.currentTimeMillis();
            int i = (int)(rand / 100L & 0x7fffffff);
            GameCanvas.writeSaveWord(i, 996, 0);
        }
        // the QQ number is stored as 13 nibbles, one per save word
        for (int i = 0; i < 13; i++)
        {
            long v = GameCanvas.readSaveWord(1057, i);
            // Nibble i sits at bits 4i to 4i + 3, so stored nibbles 3, 2, 1 at i = 0, 1, 2 rebuild
            // 0x123, shown as 123.
            this.savedQq |= v << (i << 2);
        }
        this.inputQq = this.savedQq;
    }

    public final boolean drawState(Graphics g)
    {
        switch (state)
        {
            // Order screen: shows the selected item's text and progress, then acts on the key for
            // the current phase.
            case 17409:
                GameCanvas.fillScreen(0);
                g.setColor(4474183);
                g.fillRect(0, 299, 240, 21);
                g.setColor(1579291);
                g.fillRect(0, 309, 240, 10);
                String body = this.textTable.getLine(selectedIndex);
                int total = 0;
                int y = 0;
                String[] lines = TextLines.split(body, "|");
                for (int i = 0; i < lines.length; i++)
                {
                    // Ceiling division counts rows of 14 characters: a 30-character line needs (30
                    // + 13) / 14 = 3 rows.
                    total += ((lines[i].length() + 14) - 1) / 14;
                }
                // Scrolling starts once the rows need at least 245 pixels at 18 each; 14 rows make
                // 252 and scroll.
                boolean needScroll = total * 18 >= 253 - 18 * 0 - 8;
                y = (needScroll ? y + this.scrollOffset : y) + 9;
                g.setClip(0, 9, 240, 245);
                g.setColor(15921906);
                // Drawing stops once y passes the clip bottom at 254, so only visible rows are
                // laid out below the view.
                for (int i = 0; i < lines.length && y < 245 + 9; i++)
                {
                    int length = lines[i].length();
                    for (int start = 0; start < length; start += 14)
                    {
                        // Rows more than one row above the view are skipped but still advance y,
                        // keeping y at the text's true end.
                        if (y >= -18)
                        {
                            g.drawSubstring(lines[i], start, Math.min(14, length - start), 9, y, 20);
                        }
                        y += 18;
                    }
                }
                g.setClip(0, 0, 240, 320);
                if (needScroll)
                {
                    this.scrollOffset -= 2;
                    // After the last row scrolls above y = -9 the offset resets to 0, so the text
                    // restarts at the top rather than at the lower start set by enter.
                    if (y < -9)
                    {
                        this.scrollOffset = 0;
                    }
                }
                g.setColor(9286626);
                if (Config.phase == 1)
                {
                    this.tick++;
                    if ((this.tick & 15) < 10)
                    {
                        g.drawString("发送中...", 120, 281, 17);
                    }
                }
                byte count = this.itemCounts[selectedIndex];
                // The counter in save word 833 counts sends for this item; count 3 and counter 4
                // leave 3 - 4 % 3 = 2 sends in the current order.
                int remain = count - GameCanvas.readSaveWord(833, selectedIndex) % count;
                switch (Config.phase)
                {
                    case 0:
                        if (this.sending)
                        {
                            submitPoints();
                        }
                        else
                        {
                            g.setColor(61520);
                            // The remaining count shows only for multi-send items part way through
                            // an order, when remain differs from the full count.
                            if (this.itemCounts[selectedIndex] > 1 && remain != this.itemCounts[selectedIndex])
                            {
                                g.drawString("还剩 " + remain + " 条", 120, 263, 17);
                            }
                            BombGame.setLeftSoftKey(this.buyLabel, 15658993);
                            BombGame.setRightSoftKey(this.cancelLabel, 15658993);
                        }
                        break;
                    case 2:
                        // A multi-send order with sends left offers to continue; otherwise the
                        // order completes and phase moves to 5, so finishOrder runs only once.
                        if (this.itemCounts[selectedIndex] > 1 && remain != this.itemCounts[selectedIndex])
                        {
                            g.setColor(61520);
                            g.drawString("发送成功,还剩 " + remain + " 条", 120, 263, 17);
                            BombGame.setLeftSoftKey("继续", 15658993);
                            BombGame.setRightSoftKey(this.cancelLabel, 15658993);
                            break;
                        }
                        g.setColor(61520);
                        g.drawString("订购成功", 120, 281, 17);
                        Config.phase = 5;
                        BombGame.finishOrder(selectedIndex);
                        break;
                    case 3:
                    case 4:
                        g.setColor(61520);
                        if (this.itemCounts[selectedIndex] > 1 && remain != this.itemCounts[selectedIndex])
                        {
                            g.drawString("还剩 " + remain + " 条", 120, 263, 17);
                        }
                        g.setColor(15728640);
                        g.drawString(
                            Config.phase == 3 ? "订购失败" : "设备不支持发短信",
                            120, 281, 17);
                        BombGame.setLeftSoftKey("确定", 15658993);
                        break;
                    case 5:
                        g.setColor(61520);
                        g.drawString("订购成功", 120, 281, 17);
                        BombGame.setLeftSoftKey("确定", 15658993);
                }
                // Keys are handled after drawing, so the soft-key labels set above match what each
                // key does in this phase.
                switch (GameCanvas.previousKey)
                {
                    case -7:
                        switch (Config.phase)
                        {
                            case 0:
                            case 3:
                            case 4:
                                BombGame.cancelOrder(selectedIndex);
                                break;
                            case 5:
                                state = 0;
                                break;
                            case 2:
                                // In phase 2, key -7 cancels only a multi-send order still in
                                // progress.
                                if (this.itemCounts[selectedIndex] > 1 && remain != this.itemCounts[selectedIndex])
                                {
                                    BombGame.cancelOrder(selectedIndex);
                                }
                                break;
                        }
                        break;
                    case -6:
                        switch (Config.phase)
                        {
                            case 0:
                                if (!this.sending)
                                {
                                    submitPoints();
                                }
                                break;
                            case 5:
                                state = 0;
                                break;
                            case 2:
                                if (this.itemCounts[selectedIndex] > 1 && remain != this.itemCounts[selectedIndex])
                                {
                                    submitPoints();
                                }
                                break;
                            case 3:
                            case 4:
                                BombGame.cancelOrder(selectedIndex);
                        }
                        break;
                }
                break;
            case 30465:
                this.game.drawScoreScreen(g);
                break;
            case 30466:
                drawUploadScreen(g);
                break;
            case 30469:
                this.game.drawLevelScreen(g);
                break;
            // Ranking menu: draws the same header as drawHeader inline, with shaded title ends
            // only while initialized.
            case 30467:
                Graphics g2 = g;
                String title = "QQ手游PK台";
                boolean round = this.initialized;
                GameCanvas.fillScreen(0);
                g2.setColor(4474183);
                g2.fillRect(0, 299, 240, 21);
                g2.setColor(1579291);
                g2.fillRect(0, 309, 240, 10);
                g2.setColor(4474183);
                g2.fillRect(0, 0, 240, 21);
                g2.setColor(1579291);
                g2.fillRect(0, 10, 240, 10);
                if (round)
                {
                    for (int i = 0; i < 8; i++)
                    {
                        g2.setColor(16777215 - i * 1118481);
                        g2.drawLine(i + 1, 10 - i, i + 1, i + 10);
                        g2.drawLine(238 - i, 10 - i, 238 - i, i + 10);
                    }
                }
                g2.setColor(16777215);
                g2.drawString(title, 120, 1, 17);
                g.setColor(15921906);
                g.drawString("点击\"查看排名\"", 120, 23, 17);
                g.drawString("可查看自己的", 120, 41, 17);
                g.drawString("QQ游戏积分排名", 120, 59, 17);
                BombGame.setLeftSoftKey("查看排名", 15658993);
                BombGame.setRightSoftKey("返回游戏", 15658993);
                switch (Config.phase)
                {
                    case 0:
                        switch (GameCanvas.previousKey)
                        {
                            // Moving to the score screen or the rules works only while
                            // initialized, which a successful upload clears.
                            case Canvas.KEY_NUM4:
                            case -3:
                                if (this.initialized)
                                {
                                    state = 30465;
                                    this.inputQq = this.savedQq;
                                }
                                break;
                            case Canvas.KEY_NUM6:
                            case -4:
                                if (this.initialized)
                                {
                                    state = 30468;
                                    this.scroll = 0;
                                }
                                break;
                            case Canvas.KEY_NUM5:
                            case -5:
                            case -6:
                                Config.openUrl(this.rankUrl);
                                break;
                            case -7:
                                state = 0;
                        }
                        break;
                    case 2:
                        // Phase 2 stops the application; phase 3 returns to state 0.
                        GameCanvas.requestStop();
                        break;
                    case 3:
                        state = 0;
                }
                break;
            case 30468:
                drawRules(g);
                break;
            case 17413:
                drawLinkScreen(g);
        }
        return true;
    }

    /**
     * Draws a proportional bar in a 270-pixel track for a 15-row view and returns -1 when all rows
     * fit, 1 when rows lie below top + 15, else 0. Thumb height is 270 * 15 / total: total 30
     * gives 135 pixels, and top 10 puts it 90 pixels down.
     */
    public static int drawScrollBar(Graphics g, int top, int total)
    {
        if (total <= 15)
        {
            return -1;
        }
        g.setColor(4474183);
        g.fillRect(228, 23, 10, 270);
        int h = 4050 / total;
        int y = top * 270 / total;
        g.setColor(11184810);
        g.fillRect(228, 23 + y, 10, h);
        return (top + 15 < total) ? 1 : 0;
    }

    /**
     * Clears the screen, draws the bottom and top bars and centres the title; with round set,
     * eight lines per side, each longer than the last with its colour stepped down, shade both
     * ends of the title bar.
     */
    public static void drawHeader(Graphics g, String title, boolean round)
    {
        GameCanvas.fillScreen(0);
        g.setColor(4474183);
        g.fillRect(0, 299, 240, 21);
        g.setColor(1579291);
        g.fillRect(0, 309, 240, 10);
        g.setColor(4474183);
        g.fillRect(0, 0, 240, 21);
        g.setColor(1579291);
        g.fillRect(0, 10, 240, 10);
        if (round)
        {
            for (int i = 0; i < 8; i++)
            {
                g.setColor(16777215 - i * 1118481);
                g.drawLine(i + 1, 10 - i, i + 1, i + 10);
                g.drawLine(238 - i, 10 - i, 238 - i, i + 10);
            }
        }
        g.setColor(16777215);
        g.drawString(title, 120, 1, 17);
    }

    /**
     * Upload form: in phase 0 it collects the number and sends it; later phases show sending,
     * success or failure.
     */
    private void drawUploadScreen(Graphics g)
    {
        drawHeader(g, "上传积分", false);
        switch (Config.phase)
        {
            case 0:
                g.setColor(15921906);
                g.drawString("请输入QQ号码:", 2, 37, 20);
                g.setColor(8947848);
                g.drawRect(2, 56, 236, 24);
                g.setColor(16777215);
                int charWidth = GameCanvas.font.charWidth('4');
                int x = 4;
                if (this.inputQq > 0L)
                {
                    // Hex rendering of the nibble-packed value prints the typed digits: keys 1, 2,
                    // 3 give 0x123 and the text 123.
                    String s = Long.toString(this.inputQq, 16);
                    for (int i = 0; i < s.length(); i++)
                    {
                        g.drawChar(s.charAt(i), x, 59, 20);
                        x += charWidth;
                    }
                }
                // scroll serves here as a frame counter from 0 to 7; the cursor shows on five
                // frames of eight.
                this.scroll++;
                this.scroll &= 7;
                if (this.scroll < 5)
                {
                    g.setColor(65280);
                    g.fillRect(x + 2, 59, 2, 18);
                }
                BombGame.setLeftSoftKey("确定", 15658993);
                BombGame.setRightSoftKey((this.inputQq > 0L) ? "删除" : "取消", 15658993);
                switch (GameCanvas.previousKey)
                {
                    case -7:
                        if (this.inputQq > 0L)
                        {
                            // Dropping the low nibble deletes the last digit; with nothing typed
                            // the key leaves the screen.
                            this.inputQq >>= 4;
                        }
                        else
                        {
                            state = 0;
                        }
                        break;
                    case -6:
                        scroll = 0;
                        initialized = false;
                        long qq = this.savedQq = this.inputQq;
                        // Saves the number as 13 nibbles in save words 1057, the layout initialize
                        // reads back.
                        for (int i = 0; i < 13; i++)
                        {
                            GameCanvas.writeSaveWord((int)(qq >> (i << 2) & 15L), 1057, i);
                        }
                        GameCanvas.saveRecords();
                        // Yields "26", the text of 226 after its first character.
                        String mbId = Integer.toString(226).substring(1);
                        String requestBody = "85 0" + mbId + " " + Long.toString(qq, 16) + " " + GameCanvas.readSaveByte(1265);
                        String encodedBody = new Encryptor().encrypt(requestBody);
                        // A negative selectedIndex keeps updateProgress from counting this upload
                        // against an order.
                        selectedIndex = -1;
                        String[] parts = NetSession.getServerInfo();
                        String targetUrl = parts[0];
                        String overrideUrl = parts[1];
                        // With several servers separated by semicolons, the same seed picks from
                        // each list: seed 7 with three entries takes index 1.
                        if (overrideUrl.indexOf(";") >= 0)
                        {
                            String[] targetAlternatives = TextLines.split(targetUrl, ";");
                            String[] urlAlternatives = TextLines.split(overrideUrl, ";");
                            targetUrl = targetAlternatives[randomSeed % targetAlternatives.length];
                            overrideUrl = urlAlternatives[randomSeed % urlAlternatives.length];
                        }
                        // Only the first two and last two characters of the encrypted body are
                        // sent, after the plain body.
                        String requestData = targetUrl + " " + requestBody + " "
                                             + encodedBody.substring(0, 2) + encodedBody.substring(encodedBody.length() - 2)
                                             + "#Z" + 600;
                        Config.sendRequest(overrideUrl, requestData, 1);
                        break;
                    default:
                        if (Canvas.KEY_NUM0 <= GameCanvas.previousKey && GameCanvas.previousKey <= Canvas.KEY_NUM9)
                        {
                            // Further digits are accepted only while the value is below this
                            // limit, which bounds the input length.
                            if (this.inputQq < 168884986026393L)
                            {
                                // each typed digit is kept as one hex nibble
                                this.inputQq <<= 4;
                                this.inputQq |= GameCanvas.previousKey - Canvas.KEY_NUM0;
                            }
                        }
                }
                break;
            case 1:
                g.setColor(9286626);
                this.tick++;
                if ((this.tick & 15) < 10)
                {
                    g.drawString("发送中...", 120, 281, 17);
                }
                break;
            case 2:
                g.setColor(61520);
                g.drawString("恭喜您，", 120, 23, 17);
                g.drawString("积分已成功上传！", 120, 41, 17);
                this.scroll++;
                // scroll was reset to 0 on submit, so the message shows for about 20 frames before
                // the ranking menu returns with initialized cleared.
                if (this.scroll > 20)
                {
                    state = 30467;
                    Config.phase = 0;
                    this.initialized = false;
                }
                break;
            case 3:
                g.setColor(15728640);
                g.drawString("积分上传失败!", 120, 23, 17);
                BombGame.setRightSoftKey("返回游戏", 15658993);
                switch (GameCanvas.previousKey)
                {
                    case -7:
                    case -6:
                    case Canvas.KEY_NUM5:
                    case -5:
                        state = 0;
                }
        }
    }

    private void drawRules(Graphics g)
    {
        drawHeader(g, "积分规则", true);
        g.setClip(0, 23, 240, 270);
        // scroll counts rows hidden above the view, 18 pixels each.
        int y = 23 - this.scroll * 18;
        g.setColor(15921906);
        int count = 0;
        String[] lines = TextLines.split(this.textTable.getLine(0), "|");
        for (count = 0; count < lines.length; count++)
        {
            g.drawString(lines[count], 30, y, 20);
            y += 18;
        }
        g.setClip(0, 0, 240, 320);
        // count becomes the scroll-bar result, which the up and down keys below test.
        count = drawScrollBar(g, scroll, count);
        BombGame.setLeftSoftKey("上传积分", 15658993);
        BombGame.setRightSoftKey("返回游戏", 15658993);
        switch (GameCanvas.previousKey)
        {
            case -7:
                state = 0;
                break;
            case -6:
                state = 30466;
                this.inputQq = this.savedQq;
                break;
            case Canvas.KEY_NUM6:
            case -4:
                state = 30465;
                this.scroll = 0;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                state = 30467;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                // Up works whenever the text overflows and is clamped at row 0; down only while
                // rows remain below.
                if (count >= 0)
                {
                    this.scroll--;
                    if (this.scroll < 0)
                    {
                        this.scroll = 0;
                    }
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                if (count > 0)
                {
                    this.scroll++;
                }
        }
    }

    /**
     * Reads two consecutive entries from the resource's current position: the text table, then two
     * shorts, two message counts and two step bytes, one of each per item. The resource must
     * already sit at the text table entry, and TextLines must consume exactly that entry for the
     * second read to start right.
     */
    final void loadResource(BinResource resource) throws IOException
    {
        this.textTable = new TextLines(resource.nextStream());
        DataInputStream dis = resource.nextStream();
        this.pageOffsets = new short[2];
        this.itemCounts = new byte[2];
        this.itemSteps = new byte[2];
        for (int i = 0; i < 2; ++i)
        {
            this.pageOffsets[i] = dis.readShort();
        }
        dis.readFully(this.itemCounts);
        dis.readFully(this.itemSteps);
    }

    public static void setState(int s)
    {
        state = s;
    }

    /**
     * Resets the order screen: text starts 122 pixels down, phase returns to 0, item 1 is selected
     * and the seed is reloaded from save word 68.
     */
    final boolean enter(int mapIdx, boolean showItems, boolean fromMenu)
    {
        this.tick = 0;
        this.scrollOffset = 122;
        Config.phase = 0;
        selectedIndex = 1;
        randomSeed = GameCanvas.readSaveWord(68, 0);
        state = 17409;
        this.sending = false;
        return true;
    }

    private void submitPoints()
    {
        // For multi-send items the counter is first reduced modulo the count, so a finished cycle
        // restarts: count 3 and counter 3 becomes 0.
        if (this.itemCounts[selectedIndex] > 1)
        {
            int usedPoints = GameCanvas.readSaveWord(833, selectedIndex);
            GameCanvas.writeSaveWord(usedPoints % this.itemCounts[selectedIndex], 833, selectedIndex);
        }
        Integer.toString(226).substring(1);
        Config.sendRequest(Long.toString(10658035100416L), this.textTable.getLine(2 + selectedIndex), 1);
    }

    public static void updateProgress(int curr, int max)
    {
        // Each call adds one to the selected item's counter and saves it; after an upload
        // selectedIndex is -1 and nothing is counted.
        if (selectedIndex >= 0)
        {
            new StringBuffer().append(curr).append(" / ").append(max).toString();
            int usedPoints = GameCanvas.readSaveWord(833, selectedIndex);
            GameCanvas.writeSaveWord(usedPoints + 1, 833, selectedIndex);
            GameCanvas.saveRecords();
        }
    }

    public final void setLink(String url, String text, String label, boolean uploading)
    {
        this.linkUrl = url;
        this.linkText = text;
        this.linkLabel = label;
        Config.phase = 0;
        // Both codes have low byte 238, since 494 = 256 + 238, so either shows the supplied text;
        // only the added 256 for uploads makes key -7 stop the application.
        this.returnMode = uploading ? 494 : 238;
        state = 17413;
    }

    private void drawLinkScreen(Graphics g)
    {
        GameCanvas.fillScreen(0);
        g.setColor(4474183);
        g.fillRect(0, 299, 240, 21);
        g.setColor(1579291);
        g.fillRect(0, 309, 240, 10);
        g.setColor(15921906);
        String text = "";
        String url = "";
        String btnLabel = null;
        if ((this.returnMode & 0xff) == 238)
        {
            text = this.linkText;
            url = this.linkUrl;
            btnLabel = this.linkLabel;
        }
        else
        {
            btnLabel = "访问(免费)";
            // Low byte 4 shows the exit prompt and a URL taken from an application property,
            // falling back to forwardUrl.
            if ((this.returnMode & 0xff) == 4)
            {
                text = this.exitPrompt;
                url = Gamelet.getAppPropertyOr("QQGameUrl", this.forwardUrl);
                btnLabel = "访问";
            }
        }
        String[] lines = TextLines.split(text, "|");
        for (int i = 0; i < lines.length; i++)
        {
            // Lines split on | are centred 18 pixels apart starting at y = 9.
            g.drawString(lines[i], 120, 9 + i * 18, 17);
        }
        BombGame.setLeftSoftKey(btnLabel, 15658993);
        BombGame.setRightSoftKey((this.returnMode >= 256) ? "退出" : "返回", 15658993);
        switch (Config.phase)
        {
            case 0:
                switch (GameCanvas.previousKey)
                {
                    case -7:
                        if (this.returnMode >= 256)
                        {
                            GameCanvas.requestStop();
                        }
                        else
                        {
                            state = 0;
                        }
                        break;
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -6:
                        Config.openUrl(url);
                }
                break;
            case 2:
                GameCanvas.requestStop();
                break;
            case 3:
                state = 0;
        }
    }
}
