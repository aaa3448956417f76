package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Test;

/** CompressionUtil compresses a file under ./Images and inflates it back. */
public class CompressionUtilTest {

    @Test
    public void compressedFileInflatesToTheSameBytes() throws Exception {
        byte[] original = new byte[5000];
        new Random(7).nextBytes(original);
        new File("Images").mkdirs();
        Files.write(new File("Images/round.bin").toPath(), original);

        CompressionUtil.decompress(CompressionUtil.compressFile("round.bin"));

        assertArrayEquals(original, Files.readAllBytes(new File("ReterndData.text").toPath()));
    }

    @Test(timeout = 10000)
    public void truncatedOrCorruptDataEndsAndAMissingFileGivesNull() throws Exception {
        new File("Images").mkdirs();
        Files.write(new File("Images/text.txt").toPath(), "some text some text some text".getBytes());
        byte[] compressed = CompressionUtil.compressFile("text.txt");

        CompressionUtil.decompress(java.util.Arrays.copyOf(compressed, compressed.length / 2));
        CompressionUtil.decompress(new byte[] {1, 2, 3, 4, 5, 6});
        assertNull(CompressionUtil.compressFile("missing.bin"));
    }

}
