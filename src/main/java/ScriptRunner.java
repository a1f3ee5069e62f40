/**
 * Script interpreter for one {@link Actor}, adding the game's own opcodes.
 * Shared slots of {@link ScriptInterpreter#operandsTable} used by the game:
 *
 * <pre>
 *   2: camera scroll speed (px/frame)
 *   5: progress of the intro board (opcode 64 waits on it)
 * </pre>
 */
public final class ScriptRunner extends ScriptInterpreter {
    private Actor cell;
    private int[] cellState;
    private GameScene game;

    public ScriptRunner(GameScene game) { this.game = game; }

    /** Binds the interpreter to an actor and its state array. */
    public final void bindCell(Actor cell) {
        this.cell = cell;
        // Registers this actor's state as aux table 3, so scripts address it there.
        setAuxTable(3, cell.state);
        this.cellState = cell.state;
    }

    /**
     * Runs the game-specific opcodes; the low seven bits select one.
     *
     * @return the opcode's result, 0 for opcodes without one.
     */
    public final int dispatchExtended(int opcode) {
        int result = 0;
        // Only the low seven bits count, so opcode 175 acts like 47.
        switch ((opcode & 0x7f)) {
        case 47: {  // step along the current direction
            switch (cellState[9]) {
            // Direction 2 is up, so y (state[5]) decreases.
            case 2: cellState[5] -= operands[0]; break;
            case 4: cellState[4] -= operands[0]; break;
            case 6: cellState[4] += operands[0]; break;
            case 8: cellState[5] += operands[0]; break;
            default: break;
            }
            break;
        }
        case 48:    // start counter 10 at operand 0
            cellState[10] = operands[0];
            cellState[11] = 0;
            break;
        case 49:    // advance counter 10 through [op0, op1), op2 ticks per step if given
            // Outside [op0, op1) the counter resets to op0. With operands 0, 3, 2 it holds each of
            // 0, 1, 2 for two calls, and the call that finds it at 3 resets it.
            if (cellState[10] >= operands[0] && cellState[10] < operands[1]) {
                if (operandCount == 3) {
                    ++cellState[11];
                    if (cellState[11] >= operands[2]) {
                        cellState[11] = 0;
                        ++cellState[10];
                    }
                    break;
                }
                ++cellState[10];
                break;
            }
            cellState[10] = operands[0];
            cellState[11] = 0;
            break;
        case 50:    // cellState[12] = operands[0]
            cellState[12] = operands[0];
            break;
        case 51:    // deactivate self
            cell.active = false;
            break;
        case 52:    // explode
            cell.explode(operands[0]);
            break;
        case 53:    // spread the explosion
            cell.spreadExplosion(operands[0]);
            break;
        case 54:    // drop a random item
            cell.spawnRandomItem();
            break;
        case 55: {  // pick a random direction; with three operands prefer a free one
            if (operandCount == 3) {
                // A larger op0 makes a roll of 0 or less, and so keeping the current direction,
                // more likely.
                int roll = GameCanvas.randomRange(-operands[0], 8);
                if (roll <= 0) {
                    result = game.probeDirection(cell, cellState[9], operands[1], operands[2]);
                }
                if (result <= 0) {
                    // Four directions packed as nibbles, starting at a random rotation.
                    int rotation = 610804840 >> (GameCanvas.randomRange(1, 4) << 2) & 0xffff;
                    for (int slots = 0; slots < 4; slots++) {
                        int dir = rotation & 0xf;
                        result = game.probeDirection(cell, dir, operands[1], operands[2]);
                        // If no direction is free, result stays 0 and state[9] is unchanged.
                        if (result > 0) { cellState[9] = dir; break; }
                        rotation >>= 4;
                    }
                }
                break;
            }
            int roll = GameCanvas.randomRange(-operands[0], 8);
            // Rolls 2..8 map to the even directions 2, 4, 6, 8. For example 3 → 2 and 7 → 6. Rolls
            // of 1 or less keep the current direction.
            if (roll > 1) cellState[9] = roll & 0xe;
            break;
        }
        case 56:    // test an absolute tile position
            // With two operands the mask is 0, so any actor on the tile blocks.
            result = game.canMoveTo(cell, operands[0], operands[1],
                    operandCount == 2 ? 0 : operands[2]);
            break;
        case 57: {  // test the tile ahead in the current direction
            int mask = operandCount == 1 ? 0 : operands[1];
            result = game.probeDirection(cell, cellState[9], operands[0], mask);
            break;
        }
        case 58:    // direction towards the player
            result = cell.directionToPlayer();
            break;
        case 59:    // cellState[9] = operands[0]
            cellState[9] = operands[0];
            // fall through to grid snap
        case 63:
            cell.snapToGrid();
            break;
        case 60:    // distance to the player
            result = cell.manhattanToPlayer();
            break;
        case 61:    // drop a kind-28 bomb
            cell.tryPlaceMine(28);
            break;
        case 62:    // spawn thunder
            cell.spawnThunder(operands[0]);
            break;
        case 64:    // wait until slot 5 has reached operand 0
            // Rewinding pc makes this opcode run again on the next step, and clearing running
            // yields until then.
            if (operands[0] > operandsTable[5]) { --pc; running = false; }
            break;
        }
        return result;
    }
}
