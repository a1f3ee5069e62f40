import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

// The actors' script interpreter. A program is three byte tables: an opcode
// where an instruction starts (0x80 ends the frame after it), then each
// operand's kind (32 byte, 48 signed byte, 64 short, 0-3 a table) and value.
public class ScriptInterpreterTest {
    /**
     * G and M name operand tables 2 and 1; Y flags the last instruction of a frame.
     */
    static final int G = 2, M = 1, Y = 0x80;
    ScriptRunner runner;

    @Before
    public void fresh() {
        ScriptInterpreter.initArrays();
        runner = new ScriptRunner(null);
    }

    /**
     * offsets holds each block's first opcode index, then one final end index.
     */
    void load(int[] offsets, int[] flags, int[] kinds, int[] values) {
        byte[][] tables = new byte[3][];
        int[][] from = { flags, kinds, values };
        for (int t = 0; t < 3; t++) {
            tables[t] = new byte[from[t].length];
            for (int i = 0; i < from[t].length; i++) {
                tables[t][i] = (byte) from[t][i];
            }
        }
        short[] starts = new short[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            starts[i] = (short) offsets[i];
        }
        // One offset more than blocks, so the block count is offsets.length - 1.
        runner.setProgram(offsets.length - 1, starts, tables[0], tables[1], tables[2]);
    }

    @Test
    public void loopsCountThenSwitchToTheQueuedBlockOrTheNamedOne() {
        // block 0: loop 3 { G0 += 1; end frame } then block 1
        // block 1: G1 = 0x1234; block 2: G1 = -2
        load(new int[] { 0, 6, 9, 11 },
                new int[] { 6, Y | 10, 0, 0, 8, 5, Y | 39, 0, 0, Y | 39, 0, Y },
                new int[] { 32, G, 32, G, 32, 32, G, 64, 0, G, 48 },
                new int[] { 3, 0, 1, 0, 1, 1, 1, 0x12, 0x34, 1, -2 });
        // One loop pass per step: G0 reads 1, 2, 3 after three frames.
        runner.start(0);
        for (int frame = 1; frame <= 3; frame++) {
            runner.step();
            assertEquals(frame, ScriptRunner.operandsTable[0]);
        }
        // With the loop done, the fourth step runs the queued block 1. G1 takes the short 0x12,
        // 0x34.
        runner.step();
        assertEquals(0x1234, ScriptRunner.operandsTable[1]);
        // Block 1 is finished, so a further step leaves G0 at 3.
        runner.step();
        assertEquals("a finished block stays finished", 3, ScriptRunner.operandsTable[0]);

        runner.start(0);
        // With two passes, four steps end in block 2: G1 gets the signed byte -2, not 0x1234.
        runner.setLoopCount(2);
        for (int frame = 0; frame < 4; frame++) {
            runner.step();
        }
        assertEquals(-2, ScriptRunner.operandsTable[1]);
    }

    @Test
    public void programsReadWholeFromASlowStream() throws Exception {
        // block 0: G0 = 5; the opcode table ends with one byte more, which ends the last instruction
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(2);
        out.write(new byte[] { (byte) (Y | 39), 0, (byte) Y, G, 32, 0, 5 });
        // trickled hands out bytes a few at a time, so each table must be read until full, not
        // with a single read.
        StageData program = new StageData(GameHarness.trickled(bytes.toByteArray()));
        runner.setProgram(program.count, program.offsets, program.typeTable, program.dataTable, program.extraTable);
        runner.start(0);
        runner.step();
        assertEquals(5, ScriptRunner.operandsTable[0]);
    }

    @Test
    public void comparisonsBranchWaitsCountFramesAndAwaitHoldsTheInstruction() {
        // block 0: if G0 < G1 then G2 = 2 else G2 = 1
        // block 1: wait 2 frames; G3 = 7; await G5 >= 1; G3 = 8
        load(new int[] { 0, 8, 14 },
                new int[] { 17, 0, 37, 0, Y | 39, 0, Y | 39, 0, Y | 45, 39, 0, 64, 39, 0, Y },
                new int[] { G, G, M, 32, G, 32, G, 32, 32, G, 32, 32, G, 32 },
                new int[] { 0, 1, 17, 6, 2, 1, 2, 2, 2, 3, 7, 1, 3, 8 });
        // 1 < 2 takes the then-branch, so G2 becomes 2.
        ScriptRunner.operandsTable[0] = 1;
        ScriptRunner.operandsTable[1] = 2;
        runner.start(0);
        runner.step();
        assertEquals(2, ScriptRunner.operandsTable[2]);
        // 3 < 2 fails, so the else-branch sets G2 to 1.
        ScriptRunner.operandsTable[0] = 3;
        runner.start(0);
        runner.step();
        assertEquals(1, ScriptRunner.operandsTable[2]);

        runner.start(1);
        // Three steps pass with G3 still 0; the fourth sets it.
        runner.step();
        runner.step();
        runner.step();
        assertEquals(0, ScriptRunner.operandsTable[3]);
        runner.step();
        assertEquals(7, ScriptRunner.operandsTable[3]);
        // G5 is 0, so the await repeats on every step without moving on.
        runner.step();
        assertEquals("held until slot 5 is reached", 7, ScriptRunner.operandsTable[3]);
        ScriptRunner.operandsTable[5] = 1;
        runner.step();
        assertEquals(8, ScriptRunner.operandsTable[3]);
    }
}
