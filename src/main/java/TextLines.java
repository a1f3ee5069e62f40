/*
 * Loads a block of UTF-8 text lines from a stream and serves them by index, with helpers that
 * split strings on a divider and find wrap points by measured font width.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextLines {	
	public int lineCount;
	private String[] lines;	
	
	/**
	 * Reads an unsigned-short count, one unsigned byte length per line, an int byte size, then the
	 * UTF-8 data that all lines share.
	 */
	public TextLines(DataInputStream in) throws IOException {		
		lineCount = in.readUnsignedShort();
		
		//read index
		int[] index = new int[lineCount + 1];
		for (int i = 1; i <= lineCount; i++) {
			// Lengths become character offsets in the decoded string: lengths 3 and 5 give offsets
			// 0, 3 and 8.
			index[i] = index[i - 1] + in.readUnsignedByte();
		}
		
		//read all string data		
		byte[] data = new byte[ in.readInt() ];
		in.readFully(data, 0, data.length);
		String buffer = new String(data, 0, data.length, "UTF-8");
		
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
		     lines[i] = buffer.substring(index[i], index[i + 1]);
		}
		
		System.gc(); 
		 		
	}

	/**
	 * Out-of-range indexes return an empty string instead of throwing.
	 */
	public final String getLine(int line) {
		if ((line >= 0) && (line < lineCount)) {
			return lines[line];
		}
		return "";
	}
	
	/**
	 * Counts the dividers first to size the array, then fills it; empty pieces are kept, so "a,,b"
	 * split on "," gives "a", "", "b".
	 */
	public static String[] split(String source, String divider) {
		int length = divider.length();
		int count = 1;
		int start = 0;
		int index;
		while ((index = source.indexOf(divider, start)) >= 0) {
			start = index + length;
			count++;
		}
		String[] array = new String[count];
		count = 0;
		start = 0;
		while ((index = source.indexOf(divider, start)) >= 0) {
			array[count] = source.substring(start, index);
			start = index + length;
			count++;
		}
		array[count] = source.substring(start);
		return array;
	}
	
    /**
     * Greedy wrap: result[0] holds the line count and result[1..n] the character length of each
     * line. A span starts at 6 characters and grows until adding one more would exceed 180 pixels.
     */
    public static byte[] computeWrap(String text, int lineLen, int lineWidth) {	    	        
            byte[] result = new byte[(text.length() / 6 + 2)];
            int len = text.length();
            int start = 0;
            int nSpan = 6;
            int n = 0;
            for (;;) {
	            if (len > start + nSpan) {
	                int nWidth = GameCanvas.font.substringWidth(text, start, nSpan + 1);
	                if (nWidth > 180) {
	                    // A punctuation mark from breakChars at the break point stays on the
	                    // current line rather than starting the next.
	                    if (start + nSpan < len && 
	                            breakChars.indexOf(text.charAt(start + nSpan)) >= 0) {
	                        nSpan++;
	                    }
	                    result[++n] = (byte) nSpan;
	                    start += nSpan;
	                    nSpan = 6;
	                } else {
	                    nSpan++;
	                }
	            } else {
	                if (len - start != 0) {
	                    result[++n] = (byte) (len - start);
	                }
	                result[0] = (byte) n;
	                return result;
	            }
            }
    }
    
    private static String breakChars = ".,;。，；？！?!、)]}>）'`”";
}
