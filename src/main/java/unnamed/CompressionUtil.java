/*
 * Deflates files from ./Images/ into byte arrays, inflates such arrays into ReterndData.text in
 * the working directory, reads ./Images/ files as text, and copies ./logs/ files into ./Images/
 * with each line break turned into a colon. compressFile, readFileText and convertLogsToImages
 * pass every name through resolveInBase, which canonicalizes it and rejects any that lands outside
 * its base directory. compressFile and decompress form a pair: the zlib stream one returns is what
 * the other reads, and decompress overwrites the same output file on every call.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtil implements Serializable {

    private static int loiCounter = 0;

    /**
     * Returns the whole file deflated at the highest level as one zlib stream, or null when the
     * name resolves outside ./Images/ or the file cannot be read; the class lock serialises calls.
     */
    public static synchronized byte[] compressFile(String dirPathAndFileName) {

        byte[] input;
        try {
            // A name outside ./Images/ or an unreadable file gives null.
            input = CompressionUtil.readFileBytes(resolveInBase("./Images/", dirPathAndFileName).getPath());
        } catch (IOException e) {
            e.printStackTrace();
            input = null;
        }
        if (input == null) return null;

        Deflater compresser = new Deflater();
        compresser.setLevel(Deflater.BEST_COMPRESSION);
        compresser.setInput(input);
        // finish() marks the input complete; without it deflate never emits the stream trailer,
        // finished() stays false and the loop below never ends.
        compresser.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[1024];
        // Each pass drains up to 1024 bytes, so a 2500-byte result takes three passes of 1024,
        // 1024 and 452.
        while (!compresser.finished()) {
            int count = compresser.deflate(buf);
            bos.write(buf, 0, count);
        }
        // end() releases the native zlib memory now instead of waiting for garbage collection.
        compresser.end();
        try {
            bos.close();
        } catch (IOException e) {
        }
        byte[] compressedData = bos.toByteArray();
        System.out.println("compressedData.length = " + compressedData.length);

        return compressedData;

    }

    /**
     * Inflates one zlib stream, as made by compressFile, and writes whatever was recovered to
     * ReterndData.text; the caller gets no result and no error signal.
     */
    public static void decompress(byte[] compressedData) {

        {
            System.out.println("compressedData.length = " + compressedData.length);

            Inflater decompresser = new Inflater();
            decompresser.setInput(compressedData);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length);
            byte[] buf = new byte[1024];
            // Input is one zlib stream; corrupt or truncated input ends the loop with what was inflated.
            while (!decompresser.finished()) {
                try {
                    int count = decompresser.inflate(buf);
                    // A zero count while needsInput is true means the data ran out before the
                    // stream end, and needsDictionary asks for a preset dictionary that is never
                    // supplied; neither can make progress, so leaving here stops an endless loop.
                    if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
                    bos.write(buf, 0, count);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    break;
                }
            }
            decompresser.end();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Get the decompressed data
            byte[] decompressedData = bos.toByteArray();
            System.out.println("DecompressedData.length " + decompressedData.length);
            writeBytesToFile(decompressedData);

        }

    }

    /**
     * Reads the whole named file under ./Images/ as text in FileReader's platform default charset;
     * a name outside that directory throws IOException before anything is opened.
     */
    public static String readFileText(String fid) throws IOException {
        String dirPath = "./Images/";
        // Read File Content
        StringBuffer contents = new StringBuffer(1000);
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(resolveInBase(dirPath, fid)));
        char[] CC = new char[1024];
        int ch = 0;
        while ((ch = reader.read(CC)) != -1) {
            contents.append(String.valueOf(CC, 0, ch));
            CC = new char[1024];
        }
        reader.close();

        return contents.toString();
    }

    /**
     * Overwrites ./Images/<fid> with the lines of ./logs/<fid>, each followed by ':' and with no
     * line breaks, so lines a and b become a:b:. Both names must resolve inside their bases or
     * IOException is thrown before either file opens; fid is returned unchanged.
     */
    public static String convertLogsToImages(String fid) throws IOException {

        BufferedReader br = null;
        BufferedWriter bw = null;
        String dirPath = "./Images/";

        String LOG_PATH = "./logs/";

        java.io.File logFile = resolveInBase(LOG_PATH, fid);
        java.io.File imageFile = resolveInBase(dirPath, fid);

        try {
            br = new BufferedReader(new FileReader(logFile));
            bw = new BufferedWriter(new FileWriter(imageFile));
            String line;

            while ((line = br.readLine()) != null) {
                bw.write(line + ":");
            }
        } finally {
            if (br != null) br.close();
            if (bw != null) bw.close();
        }

        return fid;
    }

    /**
     * Overwrites ReterndData.text in the working directory with data; an IOException is dropped
     * without any trace.
     */
    public static void writeBytesToFile(byte[] data) {

        java.io.File filename = new java.io.File("ReterndData.text");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        boolean append = false;
        java.nio.channels.FileChannel wChannel;

        try {
            wChannel = new java.io.FileOutputStream(filename, append).getChannel();
            wChannel.write(buffer);
            wChannel.close();
            System.out.println("File Written....");

        } catch (java.io.IOException e) {
        }

    }

    /**
     * Both paths are made canonical first, so '..' steps and symbolic links are resolved before
     * the check; Path.startsWith compares whole name components, so with base ./Images/ the name
     * ../x is rejected, and so is a sibling directory such as ImagesOld.
     */
    private static java.io.File resolveInBase(String base, String name) throws IOException {
        java.io.File baseDir = new java.io.File(base).getCanonicalFile();
        java.io.File target = new java.io.File(baseDir, name).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("File name outside " + base + ": " + name);
        }
        return target;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read; any exception, a missing
     * file included, gives null.
     */
    public static byte[] readFileBytes(String path) {
        byte[] buffer = null;
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(path);
            buffer = new byte[(int) fis.available()];
            fis.read(buffer);
            fis.close();
        } catch (Exception e) {
            buffer = null;
            int loiCounter = 0;
            e.printStackTrace();
        }
        return buffer;
    }

}
