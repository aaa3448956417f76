/*
 * Provides static big-endian conversions between long or int values and byte arrays. The writers
 * put the most significant byte at index 0, and the readers parse that layout back.
 */
package unnamed;

public class ByteConverter {

    public ByteConverter() {
    }

    public static byte[] longToBytes(long value) {
        long rest = value;
        byte bytes[] = new byte[8];
        for (int i = 7; i >= 0; i--) {
            long b = rest & 0xffL;
            b = b <= 127L ? b : b - 256L;
            bytes[i] = (byte) b;
            rest >>= 8;
        }

        return bytes;
    }

    /**
     * Reads length bytes from offset, big-endian. Only the first byte is signed, so {0xFF,0x01}
     * gives -255, not 65281.
     */
    public static long bytesToLong(byte bytes[], int offset, int length) {
        long value = 0L;
        for (int k = 0; k < length; k++) {
            long b = bytes[offset + k];
            b = k > 0 & b < 0L ? b + 256L : b;
            value = value * 256L + b;
        }

        return value;
    }

    public static byte[] intToBytes(int value) {
        int rest = value;
        byte bytes[] = new byte[4];
        // Fills from the last index down, taking the low byte each time. For example,
        // intToBytes(258) gives {0,0,1,2}.
        for (int k = 3; k >= 0; k--) {
            int b = rest & 0xff;
            b = b <= 127 ? b : b - 256;
            bytes[k] = (byte) b;
            rest >>= 8;
        }

        return bytes;
    }

    public static int bytesToInt(byte bytes[], int offset, int length) {
        int value = 0;
        for (int k = 0; k < length; k++) {
            long b = bytes[offset + k];
            b = k > 0 & b < 0L ? b + 256L : b;
            // Sums in a long and then truncates to int, so lengths above 4 keep only the low 32
            // bits. Because the first byte is signed, {0xFF,0xFE} gives -2.
            value = (int) (value * 256L + b);
        }

        return value;
    }

}
