package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;
import org.junit.Test;

/** The daily log rotation drops logs older than a month and zips the others into logs/backup. */
public class HousekeepingTest {

    @Test
    public void rotationDropsOldLogsAndZipsTheRest() throws Exception {
        new File("logs").mkdirs();
        File old = new File("logs/old-S-01-01-2020.txt");
        File today = new File("logs/rot-S-today.txt");
        Files.write(old.toPath(), "old".getBytes());
        Files.write(today.toPath(), "today's lines".getBytes());
        old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);

        LogManager logs = new LogManager(false);
        logs.deleteOldLogs();
        logs.zipLogs();

        assertFalse(old.exists());
        assertTrue(today.exists());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("logs/backup/rot-S-today.zip"))) {
            assertEquals("rot-S-today.txt", zip.getNextEntry().getName());
            assertEquals("today's lines", new String(zip.readAllBytes()));
        }
    }
}
