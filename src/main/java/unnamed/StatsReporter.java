/*
 * Runs a background thread, started by its own constructor, that every 20 seconds queues
 * monitoring values through NetMonConnector: heap figures, several counters and sizes, the active
 * thread count, and one record per symbol from MarketDataCache. Each value is built as
 * ';'-separated fields in a TextBuffer and queued under a key that repeats its code, such as "19"
 * for maximum heap or "<symbol>:25" for a symbol record. ThreadCounter.count is raised while the
 * loop runs, and only tasks carries over between rounds, replaced each time the symbol records are
 * built.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/*
*   Queues memory, thread and per-symbol stats every 20 seconds.
* */
public class StatsReporter
        extends Thread {

    //    instances ------------------------------------------

    private java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("#,##0.00");
    /**
     * Table from the latest buildTaskEntries call, keyed by symbol.
     */
    private Hashtable tasks;

    //    constructors ---------------------------------------

    public StatsReporter() {
        super();
        // NORM_PRIORITY is 5, so the thread asks for 8 on the 1 to 10 scale; the platform may not
        // honour it.
        setPriority(Thread.NORM_PRIORITY + 3);
        // Starting here means building an instance is enough to begin reporting, and the first
        // round runs at once, before any pause.
        start();
    }

    //    run ------------------------------------------------

    /**
     * Queues the stats every 20 seconds.
     */
    @Override
    public void run() {
        // The count rises while the loop runs and drops back when it ends. running is never
        // cleared, and logMemory and pause swallow their own exceptions, so the loop stops only
        // when logThreadStats or logTasks throws; that exception is printed.
        ThreadCounter.count++;
        boolean running = true;
        try {
            while (running) {
                logMemory();       // Max, total and load of memory.
                logThreadStats();
                logTasks();        // Per-symbol highs and lows.
                pause(20000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception has left the loop.
        ThreadCounter.count--;
    }

    /**
     * Pause in milliseconds.
     */
    public void pause(int millis) {
        try {
            // An interrupt is swallowed here, so interrupting the thread only cuts one pause short
            // and does not stop the reporter.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Queues max memory, total memory and load.
     */
    private final void logMemory() {
        // Any failure in this method is swallowed, so a round whose memory records fail still goes
        // on to the thread and symbol stats.
        try {
            String blank = null;
            float totalMemory = Runtime.getRuntime().totalMemory();
            float freeMemory = Runtime.getRuntime().freeMemory();
            // Load is the used share of the heap currently allocated, not of the maximum: total
            // 200 MB with 50 MB free gives 100 × 150 / 200 = 75.
            float loadPercent = 100 * (totalMemory - freeMemory) / totalMemory;

            //max
            TextBuffer builder1 = new TextBuffer();
            // Each record here is code 17, then the value code, then the value, then 0, and the
            // value code also serves as the queue key.
            builder1.append(Integer.valueOf(17));
            builder1.append(";");
            builder1.append(Byte.valueOf((byte) 19));
            builder1.append(";");
            // maxMemory()/1048576 is long division, so whole megabytes reach the format:
            // 3,817,865,216 bytes gives 3641, shown as 3,641.00.
            builder1.append(decimalFormat.format(Runtime.getRuntime().maxMemory() / 1048576));
            builder1.append(";");
            builder1.append(Byte.valueOf((byte) 0));

            NetMonConnector.getInstance().queueValue("19", builder1.toString());
            blank = null;

            //total
            TextBuffer builder9 = new TextBuffer();
            builder9.append(Integer.valueOf(17));
            builder9.append(";");
            builder9.append(Byte.valueOf((byte) 20));
            builder9.append(";");
            // Float division keeps the fraction, so 1,572,864 bytes shows as 1.50.
            builder9.append(decimalFormat.format(totalMemory / 1048576f));
            builder9.append(";");
            builder9.append(Byte.valueOf((byte) 0));

            NetMonConnector.getInstance().queueValue("20", builder9.toString());
            blank = null;

            //load
            if ((totalMemory - freeMemory) > Runtime.getRuntime().maxMemory() * ServerConfig.heapUsageThreshold) {
                TextBuffer builder17 = new TextBuffer();
                builder17.append(Integer.valueOf(17));
                builder17.append(";");
                builder17.append(Byte.valueOf((byte) 21));
                builder17.append(";");
                builder17.append(decimalFormat.format(loadPercent));
                builder17.append(";");
                builder17.append(Byte.valueOf((byte) 0));

                NetMonConnector.getInstance().queueValue("21", builder17.toString());
                blank = null;

            } else {
                TextBuffer builder17 = new TextBuffer();
                builder17.append(Integer.valueOf(17));
                builder17.append(";");
                builder17.append(Byte.valueOf((byte) 21));
                builder17.append(";");
                builder17.append(decimalFormat.format(loadPercent));
                builder17.append(";");
                builder17.append(Byte.valueOf((byte) 0));

                NetMonConnector.getInstance().queueValue("21", builder17.toString());
                blank = null;
            }

        } catch (Exception ex) {
        }
    } // end method logMemory

    /**
     * Thread stats.
     */
    private final void logThreadStats() {
        // There is no try here, so an exception from any of these sources ends the reporter loop
        // in run.
        String blank = null;

        TextBuffer builder1 = new TextBuffer();
        builder1.append(Integer.valueOf(17));
        builder1.append(";");
        builder1.append(Byte.valueOf((byte) 26));
        builder1.append(";");
        builder1.append(Integer.valueOf(BucketRegistry.getPrimaryBucket().size()));
        builder1.append(";");
        builder1.append(Byte.valueOf((byte) 0));

        NetMonConnector.getInstance().queueValue("26", builder1.toString());
        blank = null;

        TextBuffer builder9 = new TextBuffer();
        builder9.append(Integer.valueOf(17));
        builder9.append(";");
        builder9.append(Byte.valueOf((byte) 27));
        builder9.append(";");
        builder9.append(Integer.valueOf(QueueManager.getInstance().size()));
        builder9.append(";");
        builder9.append(Byte.valueOf((byte) 0));

        NetMonConnector.getInstance().queueValue("27", builder9.toString());
        blank = null;

        TextBuffer builder17 = new TextBuffer();
        builder17.append(Integer.valueOf(17));
        builder17.append(";");
        builder17.append(Byte.valueOf((byte) 28));
        builder17.append(";");
        builder17.append(Integer.valueOf(ClientRequestHandler.errorCount));
        builder17.append(";");
        builder17.append(Byte.valueOf((byte) 0));

        NetMonConnector.getInstance().queueValue("28", builder17.toString());
        blank = null;

        TextBuffer builder25 = new TextBuffer();
        builder25.append(Integer.valueOf(17));
        builder25.append(";");
        builder25.append(Byte.valueOf((byte) 22));
        builder25.append(";");
        builder25.append(Integer.valueOf(ClientRequestHandler.sequenceCount));
        builder25.append(";");
        builder25.append(Byte.valueOf((byte) 0));

        NetMonConnector.getInstance().queueValue("22", builder25.toString());
        blank = null;

        //active threads
        TextBuffer builder33 = new TextBuffer();
        builder33.append(Integer.valueOf(17));
        builder33.append(";");
        builder33.append(Byte.valueOf((byte) 24));
        builder33.append(";");
        builder33.append(Integer.valueOf(Thread.activeCount()));
        builder33.append(";");
        builder33.append(Byte.valueOf((byte) 0));

        NetMonConnector.getInstance().queueValue("24", builder33.toString());
        blank = null;
    }

    /**
     * Per-symbol high and low stats.
     */
    private final void logTasks() {
        String string = null;

        // Records are taken from the front until the list is empty, one queued value per symbol.
        ArrayList taskEntries = buildTaskEntries();
        Quote taskEntry = null;

        while (taskEntries.isEmpty() == false) {
            taskEntry = (Quote) taskEntries.remove(0);

            TextBuffer builder14 = new TextBuffer();
            // The per-symbol layout is 25, 31, symbol, 32, high, 33, low, 0, and the key is the
            // symbol followed by ':25'.
            builder14.append(Byte.valueOf((byte) 25));
            builder14.append(";");
            builder14.append(Byte.valueOf((byte) 31));
            builder14.append(";");
            // symbol
            builder14.append(taskEntry.getSymbol());
            builder14.append(";");
            builder14.append(Byte.valueOf((byte) 32));
            builder14.append(";");
            // high
            builder14.append(Integer.valueOf(taskEntry.getHigh()));
            builder14.append(";");
            builder14.append(Byte.valueOf((byte) 33));
            builder14.append(";");
            // low
            builder14.append(Integer.valueOf(taskEntry.getLow()));
            builder14.append(";");
            builder14.append(Byte.valueOf((byte) 0));

            NetMonConnector.getInstance().queueValue(
                    taskEntry.getSymbol() + ":" + 25,
                    builder14.toString());
            string = null;
            taskEntry = null;
        }
        taskEntries = null;
    } // end method logTasks

    /**
     * Builds one entry of symbol, high and low for each current data store.
     *
     * @return the list of entries.
     */
    private final ArrayList buildTaskEntries() {
        int high = -1;
        int low = -1;
        ExchangeDataStore2 task = null;
        String symbol = null;
        ArrayList taskList = new ArrayList();

        // The field is replaced by the store's table each round. Every value must be a
        // ExchangeDataStore2 with a non-null market, or the resulting exception stops the reporter.
        tasks = MarketDataCache.getInstance().getDataStores();

        // Hashtable key order is unspecified, so symbols are queued in no fixed order.
        Enumeration enumeration = tasks.keys();
        while (enumeration.hasMoreElements()) {
            symbol = (String) enumeration.nextElement();
            task = (ExchangeDataStore2) tasks.get(symbol);

            // high takes the market's sequence value and low takes its length.
            high = task.getMarket().sequence;
            low = task.getMarket().length;

            taskList.add(new Quote(symbol, high, low));
            task = null;
            high = -1;
            low = -1;
            symbol = null;
        }
        return taskList;
    } // end method buildTaskEntries

} // end class StatsReporter
