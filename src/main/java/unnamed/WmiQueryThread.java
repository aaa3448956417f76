/*
 * Polls host memory, disk and CPU figures through a COM object on a background thread and keeps
 * them in one shared ComputerInfo. The first poll after the initial wait builds the ComputerInfo
 * from the query output and sends it with NetMonClient.dispatchCommand(). Later polls update free
 * memory, disk values and CPU loads in the same object. Each poll creates the COM object in
 * connectWmi() and releases it in disconnectWmi() inside a finally block.
 */
package unnamed;

import com.neva.COMClassObject;
import com.neva.COMException;
import com.neva.COMIUnknown;
import com.neva.GUID;

/**
 * Periodically queries memory, disk and CPU statistics of the host through WMI.
 */

public class WmiQueryThread extends Thread {

    /**
     * getInstance() creates and starts the single thread on its first call.
     */
    private static WmiQueryThread instance = null;
    private boolean running;
    private ComDispatchWrapper wmiQuery;
    /**
     * True means the next poll builds stats from scratch; refreshStats() sets it back to true when
     * stats is missing.
     */
    private boolean initialized;
    private ComputerInfo stats;
    private long interval = 10 * 1000;

    public static WmiQueryThread getInstance() {
        if (instance == null) {
            instance = new WmiQueryThread();
        }
        return instance;
    }

    private WmiQueryThread() {
        readInterval();
        running = true;
        initialized = true;
        start();
    }

    private final void readInterval() {
        if (!ServerConfig.encryptionEnabled) {
            // WMI_QUERY_INTERVAL is read as seconds, so 30 gives a 30000 ms wait; it is read only
            // once, at construction.
            interval = ServerConfig.getInt("WMI_QUERY_INTERVAL") * 1000;
        } else {
            interval = 15 * 1000;
        }
    }

    @Override
    public void run() {
        while (running) {
            pause(interval);
            pollOnce();
        }
    }

    private final void pollOnce() {
        if (initialized) {
            initializeStats();
            initialized = false;
        } else {
            refreshStats();
        }
    }

    private final void refreshStats() {
        connectWmi();
        try {
            if (wmiQuery == null) {
                return;
            }
            String globalMem = wmiQuery.invokeWithStringFlag("127.0.0.1", false);
            String[] arrGmem = globalMem.split("\r\n");

            String disk = wmiQuery.invokeWithString("127.0.0.1");
            String[] arrDsk = disk.split("\r\n");

            // Without stats from a first build, the next poll builds them again.
            if (stats == null) {
                initialized = true;
                return;
            }
            if (arrGmem == null || arrDsk == null) {
                return;
            }
            stats.setFreeMemory(Integer.parseInt(arrGmem[0]));
            for (int i = 0; i < arrDsk.length; i++) {
                // Only the fourth tab field of each disk line is used here, truncated to two
                // decimals: 12.3456 becomes 1234 and then 12.34.
                String[] arrBuff = arrDsk[i].split("\t");
                stats.getHdds()[i].setPrice((int) ((Double.parseDouble(arrBuff[3]) * 100) / 1) / 100.0); // fix 2 decimal places
                arrBuff = null;
            }
            for (int i = 0; i < (arrGmem.length - 1); i++) {
                stats.setCpuLoad(i, Integer.parseInt(arrGmem[i + 1]));
            }
            stats.setOnline(true);
        } catch (COMException ex) {
            ex.printStackTrace();
        } finally {
            disconnectWmi();
        }
    }

    private final void initializeStats() {
        connectWmi();
        try {
            if (wmiQuery == null) {
                return;
            }
            String globalMem = wmiQuery.invokeWithStringFlag("127.0.0.1", true);
            String[] arrGmem = globalMem.split("\r\n");

            String disk = wmiQuery.invokeWithString("127.0.0.1");
            String[] arrDsk = disk.split("\r\n");

            stats = new ComputerInfo(ServerConfig.localIp, Integer.parseInt(arrGmem[2]), arrGmem[0], (arrGmem.length - 3) / 2, arrDsk.length);
            stats.setFreeMemory(Integer.parseInt(arrGmem[1]));
            for (int i = 0; i < arrDsk.length; i++) {
                String[] arrBuff = arrDsk[i].split("\t");
                // The first two tab fields are passed as text, and the third and fourth as numbers
                // truncated to two decimals.
                stats.createHdd(i, arrBuff[0], arrBuff[1], (int) ((Double.parseDouble(arrBuff[2]) * 100) / 1) / 100.0); // fix 2 decimal places
                stats.getHdds()[i].setPrice((int) ((Double.parseDouble(arrBuff[3]) * 100) / 1) / 100.0); // fix 2 decimal places
                arrBuff = null;
            }
            for (int i = 0; i < (arrGmem.length - 3) / 2; i++) {
                stats.createCpu(i, arrGmem[(i * 2) + 3]);
                stats.setCpuLoad(i, Integer.parseInt(arrGmem[(i * 2) + 4]));
            }
            // Only this first build dispatches the ComputerInfo; refreshes change the same object
            // afterwards.
            NetMonClient.getInstance().dispatchCommand(stats);
        } catch (COMException ex) {
            ex.printStackTrace();

        } finally {
            disconnectWmi();
        }
    }

    /**
     * Creates a new COM object on every call. Failures are printed, and wmiQuery is cleared
     * when creation failed.
     */
    public void connectWmi() {
        GUID clsid = null;
        COMIUnknown unknown = null;
        try {
            COMClassObject.CoInitialize();
            clsid = GUID.CLSIDFromProgID("WMIInterface.WMIQuery");
            wmiQuery = new ComDispatchWrapper();
            unknown = (COMIUnknown) wmiQuery;
            // COM is initialized on this thread before the object is created, and disconnectWmi()
            // uninitializes it at the end of the same poll.
            unknown.CoCreateInstance(clsid, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            wmiQuery = null;
        }
    }

    /**
     * Releases the COM object if there is one, uninitializes COM and clears wmiQuery; errors are
     * printed.
     */
    public void disconnectWmi() {
        try {
            COMIUnknown unknown = (COMIUnknown) wmiQuery;
            if (unknown != null) {
                unknown.Release();
            }
            COMClassObject.CoUninitialize();
            wmiQuery = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the first successful build.
     */
    public ComputerInfo getStats() {
        return stats;

    }
}
