package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelrivo.regional.xremote.remote.fileData.FileDataRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

/** FileDataProcessor sends a requested file as 'R' part frames (ChunkSplitter) and deletes it. */
public class FileDataProcessorTest {

    @Test
    public void requestedFileGoesOutInPartsThatRebuildIt() throws Exception {
        byte[] original = new byte[2500];
        new Random(5).nextBytes(original);
        Files.write(new File("parts.bin").toPath(), original);
        MessageQueue2 queue = QueueRegistry.getClientQueue();

        FileDataProcessor.getInstance().enqueue(new FileDataRequest("host1", "no-such.bin", 7, 2));
        FileDataProcessor.getInstance().enqueue(new FileDataRequest("host1", "parts.bin", 7, 2));
        for (int i = 0; i < 100 && queue.size() < 3; i++)
            Thread.sleep(50);

        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        while (queue.size() > 0) {
            byte[] frame = (byte[]) queue.remove();
            assertEquals('R', frame[0]);
            int headerLength = ByteConverter.bytesToInt(frame, 1, 4);
            ChunkInfo part = new ChunkInfo(headerLength, ByteConverter.bytesToInt(frame, 5, 4),
                    Arrays.copyOfRange(frame, 9, frame.length));
            assertEquals(2, part.getDepth());
            rebuilt.write(frame, 9 + headerLength, frame.length - 9 - headerLength);
        }
        assertArrayEquals(original, rebuilt.toByteArray());
        assertFalse(new File("parts.bin").exists());
    }
}
