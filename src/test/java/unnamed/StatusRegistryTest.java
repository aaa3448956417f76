package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import org.junit.Test;

/** An unsubscribe undoes the subscribe of the same request, and requests without a market code are taken. */
public class StatusRegistryTest {

    @Test
    public void unsubscribeUndoesTheSubscribeOfTheSameRequest() {
        StatusRegistry registry = StatusRegistry.getInstance();
        Hashtable realtime = new Hashtable();
        QueueRegistry.putTable("REALTIME", realtime);

        // a server type other than 3, 5 and 8
        ServerConfig.serverType = 0;
        registry.subscribe("0\u0019TDWL\u00191120");
        assertEquals(1, realtime.size());
        registry.unsubscribe("0\u0019TDWL\u00191120");
        assertTrue(realtime.isEmpty());

        // requests without their market code: a status request of two fields, a bulk one of three
        registry.subscribeWithPrefix("TDWL\u00191120");
        registry.unsubscribeWithPrefix("TDWL\u00191120");
        registry.subscribeBatch("0\u0019TDWL\u00191120:7");
        registry.unsubscribeBatch("0\u0019TDWL\u00191120:7");
        assertTrue(realtime.isEmpty());

        // field subscriptions of server type 5
        ServerConfig.serverType = 5;
        NewsStore.getInstance().attributes.put("2222", "TDWL");
        MarketDataCache.getInstance().setDefaultFlag("TDWL", 0);
        MessageQueue2 queue = new MessageQueue2();
        Hashtable fields = new Hashtable();
        QueueRegistry.putNamedQueue("TDWL|3", queue);
        QueueRegistry.putTable("TDWL|3", fields);
        registry.subscribeFields("214\u00192222\u0019a\u0019b");
        assertEquals(1, fields.size());
        registry.unsubscribeFields("214\u00192222\u0019a\u0019b");
        assertTrue(fields.isEmpty());
        assertEquals(2, queue.size());
        ServerConfig.serverType = 0;
    }
}
