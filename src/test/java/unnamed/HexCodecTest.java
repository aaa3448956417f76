package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HexCodec writes bytes as hexadecimal text and reads them back. */
public class HexCodecTest {

    @Test
    public void bytesRoundTripThroughHexText() throws Exception {
        byte[] data = { 0, 15, 16, 127, -128, -1 };
        HexCodec codec = new HexCodec();

        byte[] text = codec.encodeBytes(data);

        assertEquals("000f107f80ff", new String(text));
        assertArrayEquals(data, codec.decodeBytes(text));
    }

    @Test(expected = Exception.class)
    public void oddLengthTextIsRefused() throws Exception {
        new HexCodec().decodeBytes("abc".getBytes());
    }
}
