/**
 * Runs a compact bytecode script one instruction at a time. A program is split into blocks located
 * through an offsets array, and each instruction is an opcode byte in flags followed by typed
 * operands held in kinds and values. step decodes the operands into shared static buffers,
 * executes jump, loop, compare, arithmetic and bitwise opcodes itself, and passes any opcode not
 * listed to a subclass through dispatchExtended. initArrays must run before the first instance is
 * built, because the constructor wires the static arrays into tables; setProgram and start must
 * both come before step.
 */
abstract class ScriptInterpreter {


  public static int[] operandsTable;
  /**
   * Serves as tables[1] for every instance; after an instruction runs, slot n holds the last
   * result of opcode n.
   */
  private static int[] memory;
  protected static int[] operands;
  private static byte[] operandKinds;
  /**
   * Records the slot each table-reference operand was read from, so that an opcode can write back
   * to that slot.
   */
  private static byte[] operandIndexes;
  protected static int operandCount = 0;
  /**
   * Indexed by an operand's kind byte: 0 is state, 1 is memory, 2 is operandsTable and 3 is the
   * aux table.
   */
  private int[][] tables;
  /**
   * Slots: 0 is the current block, 1 the loop counter, 2 a restart override (-1 when unset), 3 the
   * count of steps still to skip.
   */
  private int[] state = new int[8];
  protected int pc;
  private boolean finished;
  /**
   * Block b covers pc values from offsets[b] up to offsets[b + 1], so the array needs one entry
   * past the last block.
   */
  private short[] offsets;
  private byte[] flags;
  private byte[] kinds;
  private byte[] values;
  protected boolean running;
  
  /**
   * index is ignored; the four arrays run in parallel and are all indexed by pc.
   */
  public final void setProgram(int index, short[] offsets, byte[] flags, byte[] kinds, byte[] values) {
    this.offsets = offsets;
    this.flags = flags;
    this.kinds = kinds;
    this.values = values;
  }
  
  /**
   * index is ignored; the table always goes into slot 3.
   */
  public final void setAuxTable(int index, int [] table) {
    tables[3] = table;
  }
  
  public final void start(int block) {
    state[0] = block;
    pc = offsets[block];
    state[1] = 0;
    state[3] = 0;
    state[2] = -1;
  }

  public final void setLoopCount(int count) {
    state[2] = count;
  }

  public final void step() {
    if (state[3] > 0) {
      state[3]--;
      return;
    }
    running = true;
    while (running) {
      // Once pc is past the block end, each call returns here until start is called again.
      finished = pc >= offsets[state[0] + 1];
      if (finished) {
        return;
      }
      // The byte is signed: its low 7 bits are the opcode, and a set sign bit makes step return
      // after this instruction.
      int bytecode = flags[pc];
      operandCount = 0;
      // The first operand begins at the opcode's own pc, so every instruction has at least one
      // operand. Decoding stops at the next non-zero flag.
      int current = pc;
      // decode operands until the next instruction start (non-zero flag)
      while (true) {
        byte kind = kinds[current];
        switch (kind) {
          case 32: // unsigned byte literal
            operands[operandCount] = 255 & values[current];
            operandKinds[operandCount] = kinds[current];
            current++;
            break;
          case 48: // signed byte literal
            operands[operandCount] = values[current];
            operandKinds[operandCount] = kinds[current];
            current++;
            break;
          case 64: // 16-bit literal
            // The short cast sign-extends, so bytes 0xFF 0xFE give -2.
            operands[operandCount] = (short) (((255 & values[current]) << 8) + (255 & values[current + 1]));
            operandKinds[operandCount] = kinds[current];
            current += 2;
            break;
          case 80: // 32-bit literal
            operands[operandCount] = ((255 & values[current]) << 24 | (255 & values[current + 1]) << 16
                | (255 & values[current + 2]) << 8 | (255 & values[current + 3]));
            operandKinds[operandCount] = kinds[current];
            current += 4;
            break;
          default: // table reference
            // For example, kind 1 with value 5 reads memory[5].
            operands[operandCount] = tables[kinds[current]][values[current]];
            operandKinds[operandCount] = kinds[current];
            operandIndexes[operandCount] = values[current];
            current++;
        }
        operandCount++;
        if (flags[current] != 0) {
          break;
        }
      }
      pc = current;
      running = bytecode > 0;
      int result = 0;
      switch (bytecode & 127) {
        case 0:
          running = false;
          break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 40:
        case 41:
        case 42:
        case 46:
          break;
        case 43:
          // Jump targets are offsets from the start of the current block.
          pc = offsets[state[0]] + operands[0];
          break;
        case 37:
          if (operands[0] > 0) {
            pc = offsets[state[0]] + operands[1];
          }
          break;
        case 36:
          if (operands[0] <= 0) {
            pc = offsets[state[0]] + operands[1];
          }
          break;
        case 6:
          state[1] = operands[0];
          break;
        // With a counter of 3, the decrements give 2 and 1, which jump back, and then 0, which
        // falls through.
        case 8:
          state[1]--;
          if (state[1] > 0) {
            pc = offsets[state[0]] + operands[0];
          }
          break;
        case 39:
          // This form writes into the slot the first operand was read from, so that operand has to
          // be a table reference.
          if (operandCount == 2) {
            tables[operandKinds[0]][operandIndexes[0]] = operands[1];
          } else {
            tables[operands[0]][operands[1]] = operands[2];
          }
          break;
        case 15:
          if (operandCount == 2) {
            result = (operands[0] == operands[1]) ? 1 : 0;
          } else {
            // The three-operand forms store into the slot named by the third operand. The
            // two-operand forms leave their value for memory.
            tables[operandKinds[2]][operandIndexes[2]] = (operands[0] == operands[1]) ? 1 : 0;
          }
          break;
        case 17:
          if (operandCount == 2) {
            result = (operands[0] < operands[1]) ? 1 : 0;
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = (operands[0] < operands[1]) ? 1 : 0;
          }
          break;
        case 18:
          if (operandCount == 2) {
            result = (operands[0] > operands[1]) ? 1 : 0;
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = (operands[0] > operands[1]) ? 1 : 0;
          }
          break;
        case 44:
          if (operands[0] > 0) {
            pc = offsets[state[0]] + operands[1];
          }
          break;
        // start resets state[2] to -1, so a setLoopCount override is used once. Execution carries
        // on in the new block during this same call.
        case 5:
          if (state[2] < 0) {
            start(operands[0]);
          } else {
            start(state[2]);
          }
          break;
        case 45:
          // The next operands[0] calls to step return at once without executing anything.
          state[3] = operands[0];
          break;
        case 10:
          if (operandCount == 2) {
            result = operands[0] + operands[1];
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = operands[0] + operands[1];
          }
          break;
        case 25:
          if (operandCount == 2) {
            result = operands[0] | operands[1];
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = operands[0] | operands[1];
          }
          break;
        case 26:
          if (operandCount == 2) {
            result = operands[0] ^ operands[1];
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = operands[0] ^ operands[1];
          }
          break;
        case 27:
          // clears the bits of operands[1] in operands[0]
          if (operandCount == 2) {
            // For example, 13 and 4 give 13 | 4 = 13, and 13 - 4 = 9.
            result = (operands[0] | operands[1]) - operands[1];
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = (operands[0] | operands[1]) - operands[1];
          }
          break;
        case 35:
          if (operandCount == 2) {
            result = GameCanvas.randomRange(operands[0], operands[1]);
          } else {
            tables[operandKinds[2]][operandIndexes[2]] = GameCanvas.randomRange(operands[0], operands[1]);
          }
          break;
        case 38:
          result = operands[0] > 0 ? operands[1] : operands[2];
          break;
		  default:
			  // The full byte, including the sign bit, is passed on. The subclass reads the static
			  // operands and operandCount.
			  result = dispatchExtended(bytecode);
      }
	  // Every instruction overwrites the memory slot for its opcode. Branches and forms that store
	  // elsewhere leave 0 in it.
	  memory[bytecode & 127] = result;
    }
  }
  
  public static void initArrays() {
	operandsTable = new int[6];
	memory = new int[128];
	operands = new int[8];
	operandKinds = new byte[8];
	operandIndexes = new byte[8];
  }

  public abstract int dispatchExtended(int opcode);
  
  /**
   * state belongs to this instance, while memory and operandsTable are shared by all instances.
   */
  public ScriptInterpreter() {
    tables = new int[4][];
    tables[1] = memory;
    tables[2] = operandsTable;
    tables[0] = state;
  }
}
