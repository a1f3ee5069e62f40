/*
 * Sets an 85-byte buffer into GameCanvas directly, so no game runs. A code selects byte code >> 4,
 * and its low nibble gives the width. So 68 is byte 4 with width 4, 196 is byte 12 with entry 1 at
 * byte 16, and 1057 is byte 66 with width 1, which puts the 13 digits in bytes 66 to 78.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The 85-byte save record: an entry's byte is its code >> 4, its width the low nibble.
public class SaveRecordTest {

    @Test
    public void wordsAreLittleEndianAtTheirIndexAndNothingPassesTheEnd() throws Exception {
        GameHarness.set(GameCanvas.class, "buffer", new byte[85]);
        GameCanvas.writeSaveWord(0x01020304, 68, 0);
        assertEquals(0x01020304, GameCanvas.readSaveWord(68, 0));
        assertEquals(4, GameCanvas.readSaveByte(68));
        GameCanvas.writeSaveWord(5, 196, 1);
        assertEquals("entry 1 of a 4-byte table", 5, GameCanvas.readSaveByte(256));
        assertEquals(0, GameCanvas.readSaveWord(196, 0));
        for (int i = 0; i < 13; i++) {
            GameCanvas.writeSaveWord(9 - i % 10, 1057, i);
        }
        assertEquals("a digit of the QQ number a byte", 9, GameCanvas.readSaveByte(1056));
        assertEquals(7, GameCanvas.readSaveByte(0x4e0));
        assertEquals("the points after it", 0, GameCanvas.readSaveByte(0x4f1));
        // Entry 19 of code 1057 and code 0x551 both land on byte 85, one past the end; the writes
        // leave nothing behind and the reads give 0.
        GameCanvas.writeSaveWord(-1, 1057, 19);
        GameCanvas.writeSaveByte((byte) 3, 0x551);
        assertEquals(0, GameCanvas.readSaveWord(1057, 19));
        assertEquals(0, GameCanvas.readSaveByte(0x551));
    }
}
