/*
 * Owns the pools of worker threads: MAX_QUEUE readers, MAX_QUEUE real-time writers and one book
 * writer, all created and started by the constructor. Each added client goes to the worker with
 * the fewest clients in the matching pool. Worker compareTo sorts pools from most to fewest
 * clients, so the last slot holds the lightest worker; add methods place the client there and
 * re-sort. Remove methods search for the worker holding the client and re-sort. Writers with
 * connectionKind 2 use the book pool, and all others use the real-time pool. The public methods
 * that change or sort the pools are synchronized on the scheduler.
 */
package unnamed;

import java.util.Arrays;

public class ClientScheduler {

    public static int WRITE_BURST = 2;
    /**
     * Read only when createWorkers runs, as the size of the reader and real-time writer pools.
     * Changing it afterwards does not resize them.
     */
    public static int MAX_QUEUE = 500;
    /**
     * ReadWorker reads at most this many lines from one client before moving to the next.
     */
    public static int READ_BURST = 1;
    public static int SLICE_COUNT = 100;
    /**
     * A RealTimeWriteWorker ends a client's turn and halves its maxSize when ten output-queue
     * writes take this many milliseconds or more.
     */
    public static int LAG_LIMIT_MS = 100;
    private static ClientScheduler instance;
    private ReadWorker[] readers;
    private RealTimeWriteWorker[] realTimeWriters;
    private BookWriteWorker[] bookWriters;
    private SortDirectionComparator monitorA;
    private SortDirectionComparator monitorB;
    private boolean started = false;
    private boolean stopped = false;
    private boolean dirty = false;
    private boolean ready = false;

    public ClientScheduler() {

        // Stored before the workers are built. getInstance returns the most recently constructed
        // scheduler.
        instance = this;
        createWorkers();

    }

    private final void createWorkers() {
        readers = new ReadWorker[MAX_QUEUE];
        for (int i = 0; i < readers.length; i++) {
            readers[i] = new ReadWorker();
        }
        realTimeWriters = new RealTimeWriteWorker[MAX_QUEUE];
        for (int j = 0; j < realTimeWriters.length; j++) {
            realTimeWriters[j] = new RealTimeWriteWorker();
        }
        bookWriters = new BookWriteWorker[1];
        for (int k = 0; k < bookWriters.length; k++) {
            bookWriters[k] = new BookWriteWorker();
        }

    }

    public synchronized void removeReader(ClientConnection client) {
        if (client == null) return;
        for (int i=0;i < readers.length; i++){
            // removeClient returns true only for the worker that held the client, so the search
            // stops there. Sorting afterwards moves that now lighter worker toward the end.
            if(readers[i].removeClient(client)) break;
        }
        sortReaders();
        int j = 0;
        for (int k = 0; k < readers.length; k++) {
            j += readers[k].getClientCount();
        }

    }

    public synchronized void removeWriter(ClientConnection client) {
        if(client == null) return;
        int m = 0;
        boolean blnDone = false;
        if(client.connectionKind == 2)
        {
            for (int i =0; i < bookWriters.length; i++){
                if(bookWriters[i].removeClient(client)) {
                    blnDone = true;
                    break;
                }
            }
            if(blnDone){
                sortBookWriters();
                for (int j = 0; j < bookWriters.length; j++) {
                    m += bookWriters[j].getClientCount();
                }
            }
            
        } else {
            for (int k = 0; k < realTimeWriters.length; k++){
                if(realTimeWriters[k].removeClient(client)) {
                    blnDone = true;
                    break;
                }
            }
            if(blnDone){
                sortRealTimeWriters();
                for (int l = 0; l < realTimeWriters.length; l++) {
                    m += realTimeWriters[l].getClientCount();
                }
            }
            
        }
    }        

    public synchronized void addReader(ClientConnection client) {
        if(readers[readers.length - 1] == null){
            readers[readers.length - 1] = new ReadWorker();
        }
        // The last slot is the lightest worker because the array stays sorted. For example, counts
        // [3,2,2,1] become [3,2,2,2] after the add, and the stable sort keeps that order.
        readers[readers.length - 1].addClient(client);
        sortReaders();
        int j = 0;
        for (int k = 0; k < readers.length; k++) {
            j += readers[k].getClientCount();
        }

    }

    public synchronized void addWriter(ClientConnection client) {
        int m = 0;
        // Kind 2 clients share the single book writer. Every other kind goes to a real-time
        // writer.
        if (client.connectionKind == 2) {
             if(bookWriters[bookWriters.length - 1] == null){
                bookWriters[bookWriters.length - 1] = new BookWriteWorker();
            }
            bookWriters[bookWriters.length - 1].addClient(client);
            sortBookWriters();
            for (int j = 0; j < bookWriters.length; j++) {
                m += bookWriters[j].getClientCount();
            }

        } else {
            if( realTimeWriters[realTimeWriters.length - 1] == null){
                realTimeWriters[realTimeWriters.length - 1] = new RealTimeWriteWorker();
            }
            realTimeWriters[realTimeWriters.length - 1].addClient(client);
            sortRealTimeWriters();
            for (int l = 0; l < realTimeWriters.length; l++) {
                m += realTimeWriters[l].getClientCount();
            }

        }
    }

    public String getStatistics() {
        StringBuilder str = new StringBuilder();
        int r1 = 0;
        int r2 = 0;
        int r3 = 0;
        for (int i = 0; i < readers.length; i++) {
            r1 += readers[i].getClientCount();
        }
        for (int j = 0; j < realTimeWriters.length; j++) {
            r2 += realTimeWriters[j].getClientCount();
        }
        for (int k = 0; k < bookWriters.length; k++) {
            r3 += bookWriters[k].getClientCount();
        }
        // Index 0 reports the largest count and the last index the smallest only because the last
        // add or remove left the arrays sorted. The text is printed to stdout and also returned.
        str.append("\n\tMax Read     = ").append(readers[0].getClientCount());
        str.append(",\tMin Read     = ").append(readers[readers.length - 1].getClientCount());
        str.append(",\tTot Readers   = "+ r1);
        str.append("\n\tMax RT Write = ").append(realTimeWriters[0].getClientCount());
        str.append(",\tMin RT Write = ").append(realTimeWriters[realTimeWriters.length - 1].getClientCount());
        str.append(",\tTot RT Writers = "+ r2);
        str.append("\n\tMax BK Write = ").append(bookWriters[0].getClientCount());
        str.append(",\tMin BK Write = ").append(bookWriters[bookWriters.length - 1].getClientCount());
        str.append(",\tTot BK Writers = "+ r3);
        System.out.println(str.toString());
        return str.toString();
    }

  
    /**
     * Any exception from the sort is printed and swallowed, so the calling add or remove still
     * completes.
     */
    private final void sortReaders() {
        try {
            Arrays.sort(readers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void sortRealTimeWriters() {
        try {
            Arrays.sort(realTimeWriters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void sortBookWriters() {
        try {
            Arrays.sort(bookWriters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public static synchronized ClientScheduler getInstance() {
        return instance;
    }
}
