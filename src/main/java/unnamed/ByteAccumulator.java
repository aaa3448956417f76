package unnamed;

import java.security.MessageDigest;

/**
 * Takes in the bytes of a stream as they are read and keeps their digest: getBytes gives the
 * digest, getText the same in hexadecimal.
 */
public class ByteAccumulator {

    private MessageDigest digest = null;

    public ByteAccumulator() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add(byte b) {
        digest.update(b);
    }

    public void add(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public byte[] getBytes() {
        return digest.digest();
    }

    public String getText() {
        return new String(HexCodec.encodeHex(getBytes()));
    }
}
