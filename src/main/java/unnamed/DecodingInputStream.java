/*
 * Input stream wrapper that copies every byte it hands out into an accumulator, so getBytes and
 * getText return all data consumed through it so far.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends FilterInputStream {

    private ByteAccumulator accumulator
        = new ByteAccumulator();

    public DecodingInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int ch = this.in.read();
        // End of stream returns -1 without touching the accumulator, so only real bytes are
        // recorded.
        if(ch == -1) {
            return -1;
        }
        accumulator.add((byte)(ch & 0xff));
        return ch;
    }

    public int read(byte[] data, int offset, int length)
      throws IOException {
        int n = 0;
        if( (n = in.read(data, offset, length)) == -1 ) {
            return n;
        }
        // Records just the n bytes actually read, which may be fewer than length.
        accumulator.add(data, offset, n);
        return n;
    }


    public byte[] getBytes() {
        return this.accumulator.getBytes();
    }


    public String getText() {
        return this.accumulator.getText();
    }

}
