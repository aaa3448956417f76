package unnamed;

import static org.junit.Assert.assertArrayEquals;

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

}
