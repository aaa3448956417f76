package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;

/** A product update received from upstream is kept under a registered version when its hash matches. */
public class UpdateManagerTest {

    @Test
    public void updateNotNamedByARegisteredVersionIsKeptUnderTheRegisteredOne() throws Exception {
        new File("productupdates/tw/2.0.0/updates.dat").delete();
        new File("productupdates/tw/2.0.0/hash.dll").delete();
        byte[] data = "product update bytes".getBytes();
        String md5 = new String(HexCodec.encodeHex(MessageDigest.getInstance("MD5").digest(data)));
        UpdateManager.registerProductUpdate("2.0.0\u0019" + md5 + "\u00191");
        assertEquals("72\u00022.0.0\u00190", QueueRegistry.getClientQueue().remove());
        ServerConfig.pendingUpdateVersion = "EN";

        UpdateManager.storeProductUpdate(data, 72);

        assertArrayEquals(data, Files.readAllBytes(new File("productupdates/tw/2.0.0/updates.dat").toPath()));
        assertTrue(new File("productupdates/tw/2.0.0/hash.dll").isFile());
    }
}
