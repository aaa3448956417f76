/*
 * Collects up to the requested number of lines from the end of a file, last line first, each
 * followed by '$'. All state lives in static fields: readLastLines opens the file and sets the
 * read position rafLength, and readPreviousLine walks left from that position. The two must
 * therefore run in that order, and calls on different threads share the same state.
 */
package unnamed;

import java.io.RandomAccessFile;

public class ReverseLineReader {

    private String path;
    private static RandomAccessFile raf;
    private static long rafLength;
    private static int n;
    private static StringBuffer sBuff = null;

    public static String readLastLines(String path, int lines)
            throws Exception {

        raf = new RandomAccessFile(path, "r");
        try {
        rafLength = raf.length();
        raf.seek(rafLength);
        String thisLine = raf.readLine();
        sBuff = new StringBuffer();
        while (thisLine == null && rafLength >= 0) {
            rafLength--;
            raf.seek(Math.max(rafLength, 0));
            // A line break as the final byte is consumed here, so a trailing newline does not give
            // an empty first line.
            if (rafLength >= 0 && "\r\n".indexOf(raf.readByte()) >= 0) {
                readPreviousLine();
            }
            for (n = 0; n < lines && rafLength >= 0; n++) {
                thisLine = readPreviousLine();
                sBuff.append(thisLine);
                sBuff.append("$");
                raf.seek(Math.max(rafLength, 0));
            }
        }
        System.out.println("sBuff.toString() = " + sBuff.toString());
        return sBuff.toString();
        } finally {
            raf.close();
        }
    }

    /**
     * Prepends bytes one at a time, each byte becoming one char, and stops at a line break,
     * leaving rafLength before it; gives null once the start of the file has been passed.
     */
    public static String readPreviousLine() throws Exception {
        int c;
        String tmpStr = "";
        char i;
        if (rafLength < 0) {
            return null;
        }
        while (rafLength >= 0) {
            raf.seek(rafLength);
            c = raf.readByte();
            i = (char) c;
            if (c == '\r' || c == '\n') {
                raf.seek(Math.max(rafLength - 1, 0));
                c = raf.readByte();
                // a CR/LF pair counts as one line break
                if (c == '\n' && i == '\r' || c == '\r' && i == '\n') {
                    rafLength--;
                }
                rafLength--;
                break;
            } else {
                tmpStr = i + tmpStr;
                rafLength--;
            }
        }
        return tmpStr;
    }
}
