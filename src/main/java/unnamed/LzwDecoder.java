package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class LzwDecoder {
	public static final int TABLE_SIZE  = 0x1000;
	public static final int BYTE_BITS   = 8;
	public static final int NIBBLE_BITS = 4;
	public static final int BYTE_VALUES = 0x100;
	public static final int NIBBLE_MASK = 0x000F;
	private int[] decodeStack;
	private int stackTop;
	private DictionaryEntry[] dictionary;
	private int pendingNibble;
	private boolean hasPendingNibble;
	private FileInputStream input;
	private ByteArrayOutputStream output;

	public ByteArrayOutputStream open(String fileName) throws IOException {
		input				= new FileInputStream(fileName);
		output			= new ByteArrayOutputStream();
		return (output);
	}

	private final void emitString(int parameter) throws IOException {
		stackTop = -1;
		while (parameter >= BYTE_VALUES) {
			decodeStack[++stackTop] = dictionary[parameter].suffixByte;
			parameter = dictionary[parameter].prefixCode;
		}
		decodeStack[++stackTop] = parameter;
		for (int g = stackTop; g >= 0; g--) {
			output.write(decodeStack[g]);
		}
	}

	private final int readCode() throws IOException {
		int parameter = input.read();
		if (parameter == -1) return (-1);
		int nibble1;
		// if there's a nibble left over from last call then take
		// that and the new byte to form the code, otherwise take
		// another byte and form the code with that and the first
		// nibble of the new byte and keep the second nibble for
		// the next call
		if (hasPendingNibble) {
			nibble1 = (pendingNibble << BYTE_BITS) + parameter;
		} else {
			int nibble2 = input.read();
			nibble1 = (parameter << NIBBLE_BITS) +
			(nibble2 >> NIBBLE_BITS);
			pendingNibble = nibble2 & NIBBLE_MASK;
		}
		// flip this value
		hasPendingNibble = !hasPendingNibble;
		// return 12 bit code
		return (nibble1);
	}

	public void decode() throws IOException {
		int nextCode = BYTE_VALUES;
		decodeStack = new int[TABLE_SIZE];
		dictionary = new DictionaryEntry[TABLE_SIZE];
		try {
		// get very first code from input
		int prevCode = readCode();
		// decode input while there's something to decode
		if (prevCode >= 0) {
			// send string associated with very first code to the output
			decodeStack[0] = prevCode;
			output.write(decodeStack[0]);
			// set stack index at 0
			stackTop = 0;
			int currCode;
			while ((currCode = readCode()) >= 0) {
				if (currCode < nextCode) {
					emitString(currCode);
					if (nextCode < TABLE_SIZE) {
						dictionary[nextCode++] =
						new DictionaryEntry(prevCode,
						decodeStack[stackTop]);
					}
				} else {
					dictionary[nextCode++] =
					new DictionaryEntry(prevCode, decodeStack[stackTop]);
					emitString(currCode);
				}
				prevCode = currCode;
			}
		}
		} finally {
		// done decompressing or stopped on an error, close streams
		output.close();
		input.close();
		input = null;
		output = null;
		}
	}

}
