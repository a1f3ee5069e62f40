import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Writes the game's data files into the folder given as the argument, in
// the formats the game's readers read: placeholder art (each image one
// flat colour), short plain sounds, the texts, the actor tables and
// scripts, and the ten levels. Run by the build: java GameData.java <dir>
public class GameData {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        write("l", bin(png(160, 60, 0x2040a0), png(200, 80, 0xff9400)));
        // A BinResource carries no names, so readers find entries by position and this order is
        // part of the format: texts 0, orders 1, the two strips 2 and 3, actors 4, masks 5,
        // scripts 6, help 7, item texts 8.
        write("r", bin(texts(), orders(), png(8, 140, 0xffffff), png(8, 80, 0xffff00),
                actors(), masks(), scripts(), helpPages(), itemTexts()));
        write("p", bin(sheets()));
        write("s", bin(png(228, 96, 0x203060), png(20, 16, 0x80c0ff), png(120, 160, 0x208040),
                png(120, 160, 0x288848), png(120, 160, 0x309050), png(120, 160, 0x389858),
                png(200, 100, 0xffd700), png(200, 100, 0x800000), png(20, 16, 0xff4040),
                png(40, 16, 0xffff80), png(165, 31, 0xff8000)));
        // Each atlas is two 20-pixel tiles side by side: tile 0 in its own colour, tile 1 in WALL.
        // A level picks one by n % 3.
        write("c", bin(png(40, 20, 0x40a040, WALL), png(40, 20, 0xc0a060, WALL), png(40, 20, 0x6080a0, WALL)));
        write("m", bin(levels()));
        write("a0", midi(60, 64, 67, 72, 67, 64));
        write("a2", midi(72, 60));
        write("a101", wav());
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // BinResource: an entry count, int offsets (the last one is the end), the entries.
    static byte[] bin(byte[]... entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // One more than the entries, as the end offset is counted too. It is a byte, so at most
        // 254 entries.
        out.writeByte(entries.length + 1);
        // Offsets count from the first entry's data, not from the file start: entries of 10 and 5
        // bytes give 0, 10, 15.
        int offset = 0;
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e.length;
        }
        out.writeInt(offset);
        for (byte[] e : entries) {
            out.write(e);
        }
        return buf.toByteArray();
    }

    // An image of flat colours side by side, one a strip of equal width.
    static byte[] png(int w, int h, int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(new Color(rgb[i]));
            // Each strip runs to the right edge and the next one paints over its tail, so strip i
            // covers i*w/n up to the next start. A width of 40 with two colours gives 0-19 and
            // 20-39.
            g.fillRect(i * w / rgb.length, 0, w, h);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    static byte[] midi(int... notes) throws Exception {
        // Four ticks a quarter note. Each note sounds two ticks, an eighth, and the next one
        // starts as it stops.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A type 0 file, the one track as written.
        MidiSystem.write(seq, 0, buf);
        return buf.toByteArray();
    }

    // A fifth of a second of a square wave at 8 kHz.
    static byte[] wav() throws IOException {
        // 1600 samples at 8000 a second make the fifth of a second. The level flips every 8
        // samples, a 16-sample period, so the tone is 500 Hz.
        byte[] pcm = new byte[1600];
        for (int i = 0; i < pcm.length; i++) {
            // Unsigned 8-bit, so 128 is silence and the wave swings 40 either side of it.
            pcm[i] = (byte) ((i / 8) % 2 == 0 ? 168 : 88);
        }
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, buf);
        return buf.toByteArray();
    }

    // TextLines: line count, each line's length in chars, byte count, UTF-8 text.
    static byte[] lines(String... lines) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(lines.length);
        for (String s : lines) {
            // A line's length is its char count, not its UTF-8 byte count: "炸弹" is 2 here and 6
            // bytes in the text. It is one byte, so a line must stay under 256 chars.
            out.writeByte(s.length());
        }
        // Lines are joined with no separator and only the lengths split them again, so an empty
        // line is just a 0 length.
        byte[] text = String.join("", lines).getBytes("UTF-8");
        out.writeInt(text.length);
        out.write(text);
        return buf.toByteArray();
    }

    // ScoreUploadScreen's text table: 0 the scoring rules, 1 the order's
    // description, 2 and 3 the SMS text of orders 0 and 1.
    static byte[] texts() throws IOException {
        return lines("1.每过一关得10分|2.积分可免费上传|3.上传后参加QQ手游|  PK台排名|4.前50名有机会|  赢取礼品",
                "开启“经典炸弹人”|共10个精彩关卡|资费2元(不含通信费)|按购买发送一条短信订购",
                "", "DG 经典炸弹人");
    }

    // The orders' table: two page offsets, then messages and steps per order.
    static byte[] orders() {
        return new byte[] { 0, 0, 0, 0, 1, 1, 1, 1 };
    }

    static byte[] helpPages() throws IOException {
        return lines("【操作】", "方向键:移动", "5键或确认键:放炸弹", "左软键:游戏菜单", "",
                "【玩法】", "炸弹爆炸后火焰向四方", "蔓延,可以炸开砖块,", "也能炸死敌人。",
                "炸死全部敌人并拿到钥", "匙后,大门打开,", "走进大门即可过关。", "砖块里可能藏有道具。",
                "碰到敌人或火焰会失去", "一条命,时间用完也会。", "",
                "【道具】", "炸弹 火焰 踢腿 加速", "护盾 冰冻 强力炸弹", "穿墙 无敌");
    }

    // Name and description of items 19 to 27.
    static byte[] itemTexts() throws IOException {
        return lines("炸弹", "可多放一颗炸弹", "火焰", "火焰范围加一格", "踢腿", "可以把炸弹踢走", "加速", "走得更快",
                "护盾", "可以穿过炸弹", "冰冻", "敌人暂时不能动", "强力炸弹", "第一颗炸弹火焰加倍", "穿墙", "可以穿过砖块",
                "无敌", "暂时不怕敌人和火焰");
    }

    // TileMap.load: a mode byte, then for each of the 3 atlases the
    // walkable and the fillable mask of its tile ids (only tile 0 here).
    static byte[] masks() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(0);
        // Six masks, walkable and fillable for each of the 3 atlases. 1 sets bit 0 only, so tile 0
        // is walkable and fillable and the wall, tile 1, is neither.
        for (int i = 0; i < 6; i++) {
            out.writeInt(1);
        }
        return buf.toByteArray();
    }

    // ---- sprite sheets: one region a sheet, the whole image ----
    static final int[][] SHEETS = {
        { 16, 18, 0xe0e0ff }, // 0 player
        { 16, 16, 0x808080 }, // 1 dying
        { 20, 20, 0xa06030 }, // 2 soft block
        { 20, 20, 0x704020 }, // 3 soft block, later levels
        { 18, 18, 0x202080 }, // 4 door, closed
        { 18, 18, 0x00ffff }, // 5 door, open
        { 20, 20, 0x505050 }, // 6 stone
        { 16, 16, 0xff2020 }, // 7 enemy 4
        { 16, 16, 0xa020c0 }, // 8 enemy 6
        { 16, 16, 0xff8020 }, // 9 enemy 7
        { 16, 16, 0xff80c0 }, // 10 enemy 8
        { 16, 16, 0x20c020 }, // 11 enemy 14
        { 20, 20, 0xffe000 }, // 12 fire
        { 12, 12, 0xffd700 }, // 13 key
        { 16, 16, 0x000000 }, // 14 - 22 items 19 - 27
        { 16, 16, 0xff4000 },
        { 16, 16, 0x00a0ff },
        { 16, 16, 0x80ff80 },
        { 16, 16, 0xc0c0c0 },
        { 16, 16, 0x80ffff },
        { 16, 16, 0x800000 },
        { 16, 16, 0xc08040 },
        { 16, 16, 0xffffff },
        { 14, 14, 0x101010 }, // 23 bomb 28
        { 14, 14, 0x600000 }, // 24 bomb 29
        { 100, 3, 0xffff00 }, // 25 menu cursor
        { 160, 64, 0xff6000 }, // 26 title
    };

    /**
     * One PNG per SHEETS row, in table order. The row index is the sheet number that frame() and
     * the item loop (t - 5) rely on.
     */
    static byte[][] sheets() throws IOException {
        byte[][] images = new byte[SHEETS.length][];
        for (int i = 0; i < SHEETS.length; i++) {
            images[i] = png(SHEETS[i][0], SHEETS[i][1], SHEETS[i][2]);
        }
        return images;
    }

    /**
     * Frame numbers are indexes here, so the order of the frame() calls in actors() fixes every
     * type's frames.
     */
    static List<int[]> frames = new ArrayList<int[]>(); // {pieces, halfW, halfH, sheet, dx, dy}

    // A frame of one piece: the sheet centred on the actor, moved by dx, dy.
    static int frame(int sheet, int dx, int dy) {
        int w = SHEETS[sheet][0], h = SHEETS[sheet][1];
        // Half extents are one pixel past half the sheet, and the piece moves back by half: the
        // player, 16 x 18, gets 9 and 10 and a piece at -8, -9.
        frames.add(new int[] { 1, w / 2 + 1, h / 2 + 1, sheet, dx - w / 2, dy - h / 2 });
        return frames.size() - 1;
    }

    // Four walking frames that bob, then four dying ones.
    static int walker(int sheet) {
        // Scripts count frames from the type's first one, so 0-3 are the walk and 4-7 the dying
        // frames that blocks 3 and 13 animate.
        int first = frame(sheet, 0, 0);
        frame(sheet, 0, -1);
        frame(sheet, 0, 0);
        frame(sheet, 0, 1);
        for (int i = 0; i < 4; i++) {
            frame(1, 0, i);
        }
        return first;
    }

    // Actor.load: sheets and their regions, frames, pieces, then the actor types.
    static byte[] actors() throws IOException {
        // Indexed by type id, up to 61. Rows left null are written as all zeros.
        int[][] types = new int[62][];
        // kind, frame, icon, idle, move and dead script blocks
        types[17] = new int[] { 'h', walker(0), 0, 0, 1, 3 };
        types[4] = new int[] { 'e', walker(7), 1, 12, 12, 13 };
        types[6] = new int[] { 'e', walker(8), 3, 18, 18, 13 };
        types[7] = new int[] { 'e', walker(9), 2, 14, 14, 13 };
        types[8] = new int[] { 'e', walker(10), 4, 15, 15, 13 };
        types[14] = new int[] { 'e', walker(11), 5, 15, 15, 13 };
        for (int t = 0; t < 2; t++) {
            types[t] = new int[] { 'b', frame(2 + t, 0, 0), 0, 6, 6, 8 };
            // The three breaking frames must follow the block's own frame, as block 8 animates
            // frames 1 to 3.
            frame(1, 0, 0);
            frame(1, 0, 2);
            frame(1, 0, 4);
        }
        types[2] = new int[] { 'd', frame(4, 0, 0), 0, 5, 5, 5 };
        // Frame 1 of the door, which block 7 shows.
        frame(5, 0, 0);
        types[3] = new int[] { 's', frame(6, 0, 0), 0, 6, 6, 6 };
        types[16] = new int[] { 'f', frame(12, 0, 0), 0, 11, 11, 11 };
        frame(12, 1, 0);
        frame(12, 0, 1);
        types[18] = new int[] { 'i', frame(13, 0, 0), 0, 6, 6, 6 };
        for (int t = 19; t <= 27; t++) {
            types[t] = new int[] { 'i', frame(t - 5, 0, 0), 0, 6, 6, 6 };
        }
        types[28] = new int[] { 'm', frame(23, 0, 0), 0, 9, 10, 9 };
        frame(23, 0, -1);
        types[29] = new int[] { 'm', frame(24, 0, 0), 0, 16, 10, 16 };
        frame(24, 0, -1);
        // menu cursor: nothing for the entries not chosen, a sliding bar for the chosen one
        frames.add(new int[] { 0, 0, 0, 0, 0, 0 });
        types[30] = new int[] { 0, frames.size() - 1, 0, 6, 6, 6 };
        for (int i = 0; i < 12; i++) {
            // The bar swings from -11 to -6 and back from -5 to -10, before frame() shifts it left
            // by half its 100-pixel width.
            frame(25, (i < 6 ? i - 3 : 9 - i) - 8, 0);
        }
        // title: two frames that bob, then thirteen that drop it into place
        types[61] = new int[] { 0, frame(26, -8, 0), 0, 6, 6, 6 };
        frame(26, -8, -2);
        for (int i = 2; i <= 14; i++) {
            // Steps of 8 pixels, from 96 above down to in place. With the title's half height of
            // 32, the first one's dy is -128, the lowest a signed byte holds.
            frame(26, -8, (i - 14) * 8);
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(SHEETS.length);
        for (int i = 0; i < SHEETS.length; i++) {
            // One region per sheet, so region and sheet numbers agree.
            out.writeByte(1);
        }
        out.writeShort(SHEETS.length);
        // Columns, not rows: every region's x, then y (both 0, the whole image), then the widths,
        // then the heights. Each is one byte, so a size above 255 wraps.
        for (int c = 0; c < 4; c++) {
            for (int[] s : SHEETS) {
                out.writeByte(c < 2 ? 0 : s[c - 2]);
            }
        }
        out.writeShort(frames.size());
        // Piece counts, half widths and half heights, one column at a time.
        for (int c = 0; c < 3; c++) {
            for (int[] f : frames) {
                out.writeByte(f[c]);
            }
        }
        List<int[]> pieces = new ArrayList<int[]>();
        // Only frames with pieces add one, so after the cursor's empty frame the piece numbers run
        // one behind the frame numbers.
        for (int[] f : frames) {
            if (f[0] > 0) {
                pieces.add(new int[] { f[3], 0, f[4], f[5] });
            }
        }
        out.writeShort(pieces.size());
        for (int c = 0; c < 4; c++) {
            for (int[] p : pieces) {
                // Negative offsets go out as two's complement bytes.
                out.writeByte(p[c]);
            }
        }
        out.writeByte(types.length);
        for (int[] t : types) {
            if (t == null) {
                t = new int[6];
            }
            out.writeByte(t[0]);
            out.writeShort(t[1]);
            out.writeShort(0);
            out.writeShort(0);
            for (int c = 2; c < 6; c++) {
                out.writeByte(t[c]);
            }
        }
        return buf.toByteArray();
    }

    // ---- scripts ----
    // An instruction is an opcode, then its operands: a number is a
    // literal; "S4" is the actor's state[4], "G3" the shared
    // operandsTable[3], "M57" the last result of opcode 57; "@L" is the
    // offset of label L in the block, written as ":L" before an
    // instruction. A negative opcode ends the frame after it runs.
    static final int NOP = 2, CALL = 5, LOOP = 6, NEXT = 8, ADD = 10, OR = 25, IFNOT = 36, IF = 37, SET = 39,
            GOTO = 43, WAIT = 45, STEP = 47, FRAME = 48, ANIM = 49, STATUS = 50, REMOVE = 51, EXPLODE = 52,
            SPREAD = 53, ITEM = 54, TURN = 55, AHEAD = 57, SNAP = 63, AWAIT = 64;
    static final int ENEMY_PASSES = 0x1b0, BOMBS = 0x1000; // enemies, fire, the player and items; bombs
    static Map<Integer, Object[][]> blocks = new HashMap<Integer, Object[][]>();

    static Object[] y(int op, Object... operands) {
        return op(-op, operands);
    }

    static Object[] op(int op, Object... operands) {
        Object[] ins = new Object[operands.length + 1];
        ins[0] = op;
        System.arraycopy(operands, 0, ins, 1, operands.length);
        return ins;
    }

    /**
     * Labels such as ":L" become one-item rows and take no bytes.
     */
    static void block(int n, Object... items) {
        Object[][] ins = new Object[items.length][];
        for (int i = 0; i < items.length; i++) {
            ins[i] = items[i] instanceof String ? new Object[] { items[i] } : (Object[]) items[i];
        }
        blocks.put(n, ins);
    }

    static int size(Object operand) {
        // Literals outside -128..255 take two value bytes, such as 260 to 420 in blocks 62-66.
        // Label and reference strings always take one.
        return operand instanceof Integer && ((Integer) operand < -128 || (Integer) operand > 255) ? 2 : 1;
    }

    static void wander(int n, int speed, int passes) {
        // Tries the way ahead, then a turn, and otherwise idles a frame and tries again. 20 /
        // speed steps of speed pixels, one a frame, cross one 20-pixel tile: speed 4 takes 5
        // frames.
        block(n, ":L", op(SNAP, 0), op(AHEAD, 1, passes), op(IF, "M57", "@M"),
                op(TURN, 0, 1, passes), op(IF, "M55", "@M"), y(NOP, 0), op(GOTO, "@L"),
                ":M", op(LOOP, 20 / speed), ":K", op(STEP, speed), y(ANIM, 0, 3, 2), op(NEXT, "@K"), op(GOTO, "@L"));
    }

    static byte[] scripts() throws IOException {
        // player: idle, walk, into the open door, die, kick
        block(0, op(STATUS, 0), y(FRAME, 0));
        block(1, op(STATUS, 1), op(ANIM, 0, 3, 2), op(STEP, "G2"), y(CALL, 1));
        // Five steps of 4 pixels carry the player one tile into the door.
        block(2, op(SNAP, 0), op(LOOP, 5), ":L", y(STEP, 4), op(NEXT, "@L"), op(SET, "S10", -1));
        block(3, op(STATUS, 2), op(FRAME, 4), op(LOOP, 12), ":L", y(ANIM, 4, 7, 3), op(NEXT, "@L"),
                op(OR, "S1", 2, "S1"));
        block(4, op(FRAME, 0), y(WAIT, 4), op(CALL, 0));
        // door: closed until block 7 is queued, then open
        block(5, op(STATUS, 0), op(FRAME, 0), y(CALL, 5));
        block(7, op(STATUS, 1), y(FRAME, 1));
        // soft block breaking, maybe leaving an item
        block(8, op(FRAME, 1), op(LOOP, 6), ":L", y(ANIM, 1, 3, 2), op(NEXT, "@L"), op(ITEM, 0), op(REMOVE, 0));
        // bombs: the blast range, then the fuse; kicked, the slide
        block(9, op(SET, "S14", "G3"), op(CALL, 17));
        block(16, op(ADD, "G3", "G3", "S14"), op(CALL, 17));
        block(17, op(STATUS, 0), op(LOOP, "G4"), ":L", y(ANIM, 0, 1, 4), op(NEXT, "@L"), op(EXPLODE, "S14"));
        // A kicked bomb slides a tile at a time, 5 steps of 4 pixels, until nothing lies ahead,
        // then snaps and runs the fuse.
        block(10, op(STATUS, 1), ":L", op(AHEAD, 1), op(IFNOT, "M57", "@S"), op(LOOP, 5), ":K", y(STEP, 4),
                op(NEXT, "@K"), op(GOTO, "@L"), ":S", op(SNAP, 0), op(CALL, 17));
        // fire: one frame for collisions to stop it, then spread on
        block(11, y(NOP, 0), op(IF, "S9", "@A"), op(SPREAD, 2), op(SPREAD, 4), op(SPREAD, 6), op(SPREAD, 8),
                op(GOTO, "@B"), ":A", op(SPREAD, "S9"), ":B", op(FRAME, 0), op(LOOP, 6), ":L",
                y(ANIM, 0, 2, 2), op(NEXT, "@L"), op(REMOVE, 0));
        // enemies: wander at 1, 2 or 4 pixels a frame (enemy 6 walks into bombs and eats
        // them); die showing their points
        wander(12, 1, ENEMY_PASSES);
        wander(14, 2, ENEMY_PASSES);
        wander(15, 4, ENEMY_PASSES);
        wander(18, 2, ENEMY_PASSES | BOMBS);
        block(13, op(STATUS, 2), op(FRAME, 4), op(SET, "S13", 0), op(LOOP, 10), ":L", op(ADD, "S13", 1, "S13"),
                y(ANIM, 4, 7, 3), op(NEXT, "@L"), op(REMOVE, 0));
        block(30, op(FRAME, 0), op(LOOP, 8), ":L", y(ANIM, 0, 1, 1), op(NEXT, "@L"), op(CALL, 18));
        // intro board, drawn 222 pixels down: the player walks in and drops
        // a bomb (progress 1), which goes off (2) as the enemies come; then it ends
        block(60, op(SET, "S4", -10), op(SET, "S5", 0), op(SET, "S9", 6), op(LOOP, 30), ":L", op(STEP, 4),
                y(ANIM, 0, 3, 2), op(NEXT, "@L"), op(SET, "G5", 1), op(LOOP, 15), ":K", op(STEP, 4),
                y(ANIM, 0, 3, 2), op(NEXT, "@K"), op(SET, "G5", 2), y(WAIT, 20), op(SET, "G5", -1));
        block(61, op(SET, "S10", -1), y(AWAIT, 1), op(SET, "S4", 110), op(SET, "S5", 0), op(FRAME, 0),
                y(AWAIT, 2), op(SET, "S10", -1));
        for (int i = 0; i < 5; i++) {
            // Five enemies lined up 40 pixels apart from x 260. These x values need two bytes.
            block(62 + i, op(SET, "S4", 260 + 40 * i), op(SET, "S5", 0), op(SET, "S9", 4), op(CALL, 67));
        }
        block(67, ":L", op(STEP, 2), y(ANIM, 0, 3, 2), op(GOTO, "@L"));
        // A blast of reach 2 about the bomb at 110: the centre, then one and two tiles (20 pixels)
        // each way.
        int[][] fires = { { 0, 0 }, { -20, 0 }, { -40, 0 }, { 20, 0 }, { 40, 0 }, { 0, -20 }, { 0, -40 }, { 0, 20 }, { 0, 40 } };
        for (int i = 0; i < fires.length; i++) {
            block(68 + i, op(SET, "S10", -1), op(SET, "S4", 110 + fires[i][0]), op(SET, "S5", fires[i][1]),
                    y(AWAIT, 2), op(FRAME, 0), op(LOOP, 10), ":L", y(ANIM, 0, 2, 2), op(NEXT, "@L"),
                    op(SET, "S10", -1));
        }

        // StageData: block offsets, then flags (opcodes), operand kinds and values
        int count = 77;
        ByteArrayOutputStream flags = new ByteArrayOutputStream();
        ByteArrayOutputStream kinds = new ByteArrayOutputStream();
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        short[] offsets = new short[count + 1];
        for (int n = 0; n < count; n++) {
            // Every block gets an offset. A missing block gets the same offset as the next one,
            // which makes it empty.
            offsets[n] = (short) flags.size();
            Object[][] ins = blocks.get(n);
            if (ins == null) {
                continue;
            }
            Map<String, Integer> labels = new HashMap<String, Integer>();
            // In this first pass a label's offset is the count of value bytes before it. That is
            // also its distance in flags and kinds, as all three grow by one byte per value byte.
            int at = 0;
            for (Object[] i : ins) {
                if (i[0] instanceof String) {
                    labels.put(((String) i[0]).substring(1), at);
                } else {
                    for (int k = 1; k < i.length; k++) {
                        at += size(i[k]);
                    }
                }
            }
            for (Object[] i : ins) {
                if (i[0] instanceof String) {
                    continue;
                }
                int op = (Integer) i[0];
                for (int k = 1; k < i.length; k++) {
                    Object o = i[k];
                    // The opcode rides on the first operand's flag, with 0x80 for frame-ending
                    // ones. So each instruction needs an operand (hence NOP 0), and opcodes must
                    // stay below 128.
                    flags.write(k == 1 ? (op < 0 ? 0x80 | -op : op) : 0);
                    if (o instanceof String && ((String) o).startsWith("@")) {
                        o = labels.get(((String) o).substring(1));
                    }
                    if (o instanceof String) {
                        String ref = (String) o;
                        // Reference kinds are I 0, M 1, G 2, S 3. The number after the letter is
                        // one value byte.
                        kinds.write("IMGS".indexOf(ref.charAt(0)));
                        values.write(Integer.parseInt(ref.substring(1)));
                    } else {
                        int v = (Integer) o;
                        if (size(o) == 2) {
                            // A two-byte literal takes kind 64 and a filler kind, a filler flag,
                            // then the value high byte first: 260 gives 1, 4.
                            kinds.write(64);
                            kinds.write(0);
                            flags.write(0);
                            values.write(v >> 8);
                            values.write(v);
                        } else {
                            // One-byte literals take kind 48 when negative and 32 otherwise.
                            kinds.write(v < 0 ? 48 : 32);
                            values.write(v);
                        }
                    }
                }
            }
        }
        // The end offset is taken before the trailing flag, so that byte lies outside every block.
        offsets[count] = (short) flags.size();
        flags.write(0x80); // ends the last instruction

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(count);
        for (short o : offsets) {
            out.writeShort(o);
        }
        out.write(flags.toByteArray());
        out.write(kinds.toByteArray());
        out.write(values.toByteArray());
        return buf.toByteArray();
    }

    // ---- levels ----
    static final int[] ENEMIES = { 4, 7, 6, 8, 14 };

    static final int WALL = 0x1c3c5c; // tile 1, around the field; only tile 0 is walkable

    // Each level: atlas, size and tiles; its actors (type, column, row,
    // direction); the player's start (entry kind 3); the field region. The
    // field, cols x rows, starts at tile (1, 1) inside a wall; the actors
    // are placed on it and written at their tiles on the map.
    static byte[][] levels() throws IOException {
        byte[][] levels = new byte[10][];
        for (int n = 0; n < 10; n++) {
            // Fields are 13 x 17 for levels 0-3, 15 x 19 for 4-6 and 15 x 21 for 7-9. Both sides
            // are odd, so every even column or row is clear of stones.
            int cols = n < 4 ? 13 : 15, rows = n < 4 ? 17 : n < 7 ? 19 : 21;
            // Soft block type 0 up to level 4, type 1 after.
            int block = n < 5 ? 0 : 1;
            List<int[]> actors = new ArrayList<int[]>();
            // Stones sit where an odd column meets an odd row: 6 x 8 = 48 on a 13 x 17 field.
            for (int c = 1; c < cols; c += 2) {
                for (int r = 1; r < rows; r += 2) {
                    actors.add(new int[] { 3, c, r, 8 });
                }
            }
            // The door is in a bottom corner, right on even levels and left on odd ones. Both are
            // even tiles, so never a stone, and the soft block over the door is listed first.
            int doorCol = n % 2 == 0 ? cols - 1 : 0;
            actors.add(new int[] { block, doorCol, rows - 1, 8 });
            actors.add(new int[] { 2, doorCol, rows - 1, 8 });
            actors.add(new int[] { block, cols - 1, 0, 8 });
            // The key sits under a soft block in the top right corner.
            actors.add(new int[] { 18, cols - 1, 0, 8 });
            // 3 enemies on level 0, up to 7 on level 9. Their kinds cycle through the first 1 + n
            // / 2 of ENEMIES, at most all 5, so level 2 gives 4, 7, 4.
            int enemies = 3 + n / 2;
            for (int i = 0; i < enemies; i++) {
                int type = ENEMIES[(n + i) % Math.min(5, 1 + n / 2)];
                // Columns 2, 6 and 10, and rows counting up from rows - 3 by 4, stay even, so an
                // enemy never starts on a stone.
                actors.add(new int[] { type, 2 + 4 * (i % 3), rows - 3 - 4 * (i / 3), 2 });
            }

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeByte(n % 3);
            out.writeByte(cols + 2);
            out.writeByte(rows + 2);
            // The field plus a one-tile ring of wall, tile 1. Inside is tile 0.
            for (int r = 0; r < rows + 2; r++) {
                for (int c = 0; c < cols + 2; c++) {
                    out.writeByte(r == 0 || r > rows || c == 0 || c > cols ? 1 : 0);
                }
            }
            out.writeByte(actors.size());
            for (int[] a : actors) {
                // Field positions move by one to clear the wall ring.
                out.write(new byte[] { (byte) a[0], (byte) (a[1] + 1), (byte) (a[2] + 1), (byte) a[3] });
            }
            out.write(new byte[] { 1, 3, 3, 3 });
            out.write(new byte[] { 1, 1, (byte) cols, (byte) rows });
            levels[n] = buf.toByteArray();
        }
        return levels;
    }
}
