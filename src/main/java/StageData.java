import java.io.DataInputStream;
import java.io.IOException;

// Stage data block: a table of count + 1 offsets followed by three
// byte tables whose size is given by the last offset.
public final class StageData {
    int count;
    private int totalLength;
    short[] offsets;
    byte[] typeTable;
    byte[] dataTable;
    byte[] extraTable;

    // Read the block from the given stream.
    public StageData(DataInputStream in) throws IOException {
        count = in.readUnsignedShort();

        // count is unsigned, so up to 65536 offsets can be read.
        offsets = new short[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = in.readShort();
        }

        // The last offset sizes all three tables. Because it is read as a signed short, a negative
        // value makes the allocation throw.
        totalLength = offsets[count];

        // typeTable is one byte longer than the other two. The stream must hold exactly these
        // sizes in this order.
        typeTable  = new byte[totalLength + 1];
        dataTable  = new byte[totalLength];
        extraTable = new byte[totalLength];

        in.readFully(typeTable);
        in.readFully(dataTable);
        in.readFully(extraTable);
    }
}
