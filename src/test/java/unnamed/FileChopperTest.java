package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.zip.ZipFile;
import org.junit.Test;

/** FileChopper chops a file into zipped parts under ./logs and glues the parts back. */
public class FileChopperTest {

    @Test
    public void choppedFileGluesBackToTheSameBytes() throws Exception {
        byte[] original = new byte[20000];
        new Random(3).nextBytes(original);
        new File("logs").mkdirs();
        Files.write(new File("chopped.bin").toPath(), original);

        int parts = FileChopper.chopOrGlue("chop", "chopped.bin");
        for (int i = 1; i <= parts; i++) {
            try (ZipFile zip = new ZipFile("logs/chopped.bin-" + i + ".zip");
                    InputStream in = zip.getInputStream(zip.entries().nextElement())) {
                Files.copy(in, new File("chopped.bin." + i).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        new File("chopped.bin").delete();
        FileChopper.chopOrGlue("glue", "chopped.bin");

        assertEquals(3, parts);
        assertArrayEquals(original, Files.readAllBytes(new File("chopped.bin").toPath()));
    }

    @Test
    public void emptyFileIsNotChopped() throws Exception {
        Files.write(new File("empty.bin").toPath(), new byte[0]);

        assertEquals(-1, FileChopper.chopOrGlue("chop", "empty.bin"));
    }

    @Test
    public void fileInAFolderIsChoppedIntoLogsUnderItsOwnName() throws Exception {
        new File("logs").mkdirs();
        new File("data").mkdirs();
        Files.write(new File("data/app.txt").toPath(), new byte[20000]);

        assertEquals(3, FileChopper.chopOrGlue("chop", "data/app.txt"));
        assertTrue(new File("logs/app-3.zip").isFile());
        // a later chop counts its own 8192-byte chunks
        Files.write(new File("data/small.txt").toPath(), new byte[9000]);
        assertEquals(2, FileChopper.chopOrGlue("chop", "data/small.txt"));
    }
}
