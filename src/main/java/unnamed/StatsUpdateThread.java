/*
 * Runs a one-second loop on its own thread that pushes server metrics into the current network
 * monitor session. Each pass refreshes per-exchange market sequences. A counter schedules a read
 * of exchange trade counts from the price database on the tradeUpdateSecond pass, and memory,
 * queue and client statistics plus client list summaries on the twentieth. Each update method
 * looks up the session itself and does nothing when it is null. All except updateExchangeTrades
 * also require netMonEnabled.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Updates the server status every 1 seconds
 */

public class StatsUpdateThread extends Thread {

    /**
     * Two decimal places with thousands grouping, so 1234.5 prints as 1,234.50.
     */
    private DecimalFormat formatter = new DecimalFormat("#,##0.00");
    /**
     * Never set false within this class, so run() loops for the life of the process.
     */
    private boolean running = true;

    /**
     * The constructor starts the thread, so creating the object is enough to begin updates.
     */
    public StatsUpdateThread() {
        setPriority(Thread.NORM_PRIORITY + 3);
        start();
    }

    @Override
    public void run() {
        ThreadCounter.count++;

        // timeout counts one-second passes. The equality test is checked first, so on a pass where
        // both tests hold only the exchange-trade branch runs. A tradeUpdateSecond above 20 never
        // matches, because the counter restarts after 20.
        int timeout = 0;
        while (running) {
            pause(1000);
            updateCounters();
            if (timeout == ServerConfig.tradeUpdateSecond) {
                if (ServerConfig.encryptionEnabled) {
                    if (ServerConfig.serverType == 9) {
                        updateExchangeTrades();
                    }
                }
            } else if (timeout >= 20) {
                updateMemoryStats();
                updateSystemState();
                if (ServerConfig.serverType == 5 || ServerConfig.serverType == 8) {
                    publishTradeSummary();
                }
                // Set to -1 because the increment below follows, making the next pass 0. The
                // twenty-pass branch therefore runs every 21 passes, about 21 seconds plus the
                // time spent updating.
                timeout = -1;
            }
            timeout++;
        }

        ThreadCounter.count--;
    }

    /**
     * Reads every EXCHANGE/NOOFTRADES row and passes each exchange name and trade count to the
     * session. SQL errors are printed and the pass is skipped; the result set and then the
     * statement are closed in finally.
     */
    private final void updateExchangeTrades() {
        Component status = NetMonClient.getInstance().getCurrentSession();
        if (status == null) {
            return;
        }
        DbConnector connector = AppConfig.getInstance().getListener().getPriceDb();
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            pstmt = connector.getConnection().prepareStatement("SELECT EXCHANGE,NOOFTRADES FROM ESP_EXCHANGEMASTER");
            rset = pstmt.executeQuery();
            while (rset.next()) {
                status.updateMarketValue(rset.getString(1), rset.getInt(2));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private final void publishTradeSummary() {
        // Both lists are built from the same client list, and each returns a ;-joined text plus a
        // count held as a string.
        ArrayList clients = ClientRegistry.getInstance().getClients();
        String[] enabledList = buildEnabledTradeList(clients);
        String[] tradeList = buildTradeList(clients);

        if (ServerConfig.netMonEnabled) {
            Component status = NetMonClient.getInstance().getCurrentSession();
            if (status != null) {
                // Counts come back as strings and are parsed here: the trusted client count goes
                // to quantity and the type 8 count to price, while the two texts go to name and
                // description.
                status.getStatus().setQuantity(Integer.parseInt(enabledList[1]));
                status.getStatus().setPrice(Integer.parseInt(tradeList[1]));

                status.getStatus().setName(enabledList[0]);
                status.getStatus().setDescription(tradeList[0]);

                // Status is 1, with primaryHost as the code, while the quote connection is
                // authenticated; otherwise status is 0 and the code is N/A.
                if (AppConfig.getInstance().quoteConnection.isAuthenticated()) {
                    status.getStatus().setStatus(1);
                    status.getStatus().setCode(ServerConfig.primaryHost);
                } else {
                    status.getStatus().setStatus(0);
                    status.getStatus().setCode("N/A");
                }

                // The type is set only when serverType is 5. On other ports it keeps whatever
                // value it had before.
                if (ServerConfig.serverType == 5) {
                    if (AppConfig.getInstance().getListener().getPriceDb().isConnected()) {
                        status.getStatus().setType(1);

                    } else {
                        status.getStatus().setType(0);
                    }
                }
            }
        }

    }

    /**
     * Collects clients whose type is 8. Each one contributes six fields, each followed by ';':
     * user name, remote address without a leading '/', out queue size, connect time, alias and
     * connection id.
     */
    private final String[] buildTradeList(ArrayList clients) {
        StringBuffer buffer = new StringBuffer(500);
        String[] values = new String[2];
        int count = 0;
        ClientConnection client = null;
        for (int i = 0; i < clients.size(); i++) {
            client = (ClientConnection) clients.get(i);
            if (client.getClientType() == 8) {
                buffer.append(client.getUserName());
                buffer.append(";");
                String address = client.getRemoteAddress();
                if (address.startsWith("/")) {
                    address = address.substring(1);
                }
                buffer.append(address);
                buffer.append(";");
                buffer.append(client.getOutQueueSize());
                buffer.append(";");
                buffer.append(client.connectTime);
                buffer.append(";");
                buffer.append(client.getAlias());
                buffer.append(";");
                buffer.append(client.getConnectionId());
                buffer.append(";");
                count++;
            }
            client = null;
        }

        // With no matching client the text is * instead of empty, while the count is "0".
        if (buffer.toString().equals("")) {
            values[0] = "*";
        } else {
            values[0] = buffer.toString();
        }
        values[1] = String.valueOf(count);
        return values;
    }

    /**
     * Same layout as buildTradeList(), but for clients with trusted set and with a constant No
     * field after the queue size, giving seven fields per client.
     */
    private final String[] buildEnabledTradeList(ArrayList clients) {
        StringBuffer buffer = new StringBuffer(500);
        String[] values = new String[2];
        int count = 0;
        ClientConnection client = null;
        for (int i = 0; i < clients.size(); i++) {
            client = (ClientConnection) clients.get(i);
            if (client.trusted) {
                buffer.append(client.getUserName());
                buffer.append(";");
                String address = client.getRemoteAddress();
                if (address.startsWith("/")) {
                    address = address.substring(1);
                }
                buffer.append(address);
                buffer.append(";");
                buffer.append(client.getOutQueueSize());
                buffer.append(";");
                buffer.append("No");
                buffer.append(";");
                buffer.append(client.connectTime);
                buffer.append(";");
                buffer.append(client.getAlias());
                buffer.append(";");
                buffer.append(client.getConnectionId());
                buffer.append(";");
                count++;
            }
            client = null;
        }

        if (buffer.toString().equals("")) {
            values[0] = "*";
        } else {
            values[0] = buffer.toString();
        }
        values[1] = String.valueOf(count);
        return values;
    }

    /**
     * For each exchange data store that holds a market record, sends the exchange name with the
     * record's sequence and length. Null stores and null records are skipped.
     */
    private final void updateCounters() {
        if (ServerConfig.netMonEnabled) {
            Hashtable marketTable = null;
            Component status = NetMonClient.getInstance().getCurrentSession();
            if (status != null) {
                String exchange = null;
                int exchangeSeq = -1;
                int marketSeq = -1;

                marketTable = MarketDataCache.getInstance().getDataStores();
                Enumeration markets = marketTable.keys();
                while (markets.hasMoreElements()) {
                    exchange = (String) markets.nextElement();
                    ExchangeDataStore2 store = (ExchangeDataStore2) marketTable.get(exchange);
                    if (store != null) {
                        CodedRecord record = store.getMarket();
                        if (record != null) {
                            status.updateMarket(exchange, record.sequence, record.length);
                        }
                    }
                    exchange = null;
                    store = null;
                }
                markets = null;
                marketTable = null;
            }
        }
    }

    /**
     * Queue sizes and the request handler's error count are sent for every server type. For
     * serverType 5 and 8 the six client type counts go by index to six separate session fields;
     * other types send only the handler's sequence count as the client count.
     */
    private final void updateSystemState() {
        if (ServerConfig.netMonEnabled) {
            Component status = NetMonClient.getInstance().getCurrentSession();
            if (status != null) {
                status.setInQueue(BucketRegistry.getPrimaryBucket().size());
                status.setOutQueue(QueueManager.getInstance().size());
                status.setFrameReceived(ClientRequestHandler.errorCount);
                if (ServerConfig.serverType == 5 || ServerConfig.serverType == 8) {
                    int[] counters = ClientRegistry.getInstance().getClientTypeCounts();
                    status.setFlowLimit(counters[0]);
                    status.setErrors(counters[1]);
                    status.setPriority(counters[2]);
                    status.setWeight(counters[3]);
                    status.setRank(counters[4]);
                    status.setState(counters[5]);
                } else {
                    status.setClientCount(ClientRequestHandler.sequenceCount);
                }
            }
        }
    }

    private final void updateMemoryStats() {
        // Runtime figures are in bytes and are divided by 1048576 to give MB. Example: total 200
        // MB and free 50 MB give utilization 100 * 150 / 200 = 75.00.
        float total = Runtime.getRuntime().totalMemory();

        float freeMem = Runtime.getRuntime().freeMemory();
        float utilization = 100 * (total - freeMem) / total;
        if (ServerConfig.netMonEnabled) {
            Component status = NetMonClient.getInstance().getCurrentSession();
            if (status != null) {
                // maxMemory() is a long, so this division drops the fraction before formatting:
                // 3,000,000,000 bytes shows as 2,861.00.
                status.setMaxHeap(formatter.format(Runtime.getRuntime().maxMemory() / 1048576));
                status.setHeapAlloc(formatter.format(total / 1048576f));
                status.setHeapUtil(formatter.format(utilization));
                status.setTimestamp(System.currentTimeMillis());
            }
        }
    }

    /**
     * An interruption is printed and the loop goes on with its next update.
     */
    private final void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException Ex) {
            Ex.printStackTrace();
        }
    }

}
