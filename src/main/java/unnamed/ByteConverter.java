package unnamed;

public class ByteConverter {

    public ByteConverter() {
    }

    /**
     * Big-endian: index 0 gets the most significant byte. Example: 258 gives {0,0,0,0,0,0,1,2}.
     */
    public static byte[] longToBytes(long l) {
        long l2 = l;
        byte abyte0[] = new byte[8];
        for (int i = 7; i >= 0; i--) {
            long l3 = l2 & 0xffL;
            l3 = l3 <= 127L ? l3 : l3 - 256L;
            abyte0[i] = (byte) (int) l3;
            l2 >>= 8;
        }

        return abyte0;
    }

    /**
     * Reads j bytes from offset i, big-endian. Only the first byte is signed, so {0xFF,0x01} gives
     * -255, not 65281.
     */
    public static long bytesToLong(byte abyte0[], int i, int j) {
        long l = 0L;
        for (int k = 0; k < j; k++) {
            long l1 = abyte0[i + k];
            l1 = k > 0 & l1 < 0L ? l1 + 256L : l1;
            l = l * 256L + l1;
        }

        return l;
    }

    public static byte[] intToBytes(int i) {
        int j = i;
        byte abyte0[] = new byte[4];
        for (int k = 3; k >= 0; k--) {
            int l = j & 0xff;
            l = l <= 127 ? l : l - 256;
            abyte0[k] = (byte) l;
            j >>= 8;
        }

        return abyte0;
    }

    /**
     * Same rule as bytesToLong. With more than four bytes, only the low 32 bits of the sum are
     * kept.
     */
    public static int bytesToInt(byte abyte0[], int i, int j) {
        int k = 0;
        for (int l = 0; l < j; l++) {
            long l1 = abyte0[i + l];
            l1 = l > 0 & l1 < 0L ? l1 + 256L : l1;
            k = (int) ((long) k * 256L + l1);
        }

        return k;
    }

}
