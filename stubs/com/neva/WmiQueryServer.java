package com.neva;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the COM class "WMIInterface.WMIQuery" on Linux. It answers the WMI queries with
 * this machine's own figures, read from /proc, java.io.File and the OperatingSystemMXBean, in the
 * text form the callers parse:
 * <ul>
 * <li>0x60030000 (String host, boolean full): lines joined by CR LF; when full: machine name, free
 * memory (MB), total memory (MB), then a CPU name and its load (%) for each CPU; else: free memory
 * (MB), then the load (%) of each CPU.</li>
 * <li>0x60030001 (String host): one line per disk, joined by CR LF, of tab-separated mount point,
 * device, size (GB) and usage (%).</li>
 * </ul>
 * Only the local machine can be queried.
 */
class WmiQueryServer {

    static final String PROG_ID = "WMIInterface.WMIQuery";
    static final String CLSID = "{08B19836-5128-4F73-A820-5A5EFA134058}";

    static final int DISPID_MEMORY_CPU = 0x60030000;
    static final int DISPID_DISKS = 0x60030001;
    static final long DISP_E_MEMBERNOTFOUND = 0x80020003L;
    static final long DISP_E_BADPARAMCOUNT = 0x8002000EL;

    /** The last /proc/stat counters (busy and total jiffies per CPU), shared by all instances. */
    private static long[][] lastCpuTimes = null;

    COMHResult invoke(int dispid, COMDispParams params, COMVariant result) throws Exception {
        if (dispid == DISPID_MEMORY_CPU) {
            if (params.count() != 2) {
                return new COMHResult(DISP_E_BADPARAMCOUNT);
            }
            checkHost(params.getArg(0));
            result.setBSTR(queryMemoryAndCpu(Boolean.TRUE.equals(params.getArg(1).getValue())));
        } else if (dispid == DISPID_DISKS) {
            if (params.count() != 1) {
                return new COMHResult(DISP_E_BADPARAMCOUNT);
            }
            checkHost(params.getArg(0));
            result.setBSTR(queryDisks());
        } else {
            return new COMHResult(DISP_E_MEMBERNOTFOUND);
        }
        return new COMHResult(COMHResult.S_OK);
    }

    private static void checkHost(COMVariant host) throws IOException {
        String name = host.asBSTR();
        if (name == null || name.equals(".") || name.equalsIgnoreCase("localhost")) {
            return;
        }
        InetAddress address = InetAddress.getByName(name);
        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
                && java.net.NetworkInterface.getByInetAddress(address) == null) {
            throw new IOException("The RPC server is unavailable: only the local machine can be queried, not " + name);
        }
    }

    private static String queryMemoryAndCpu(boolean full) throws Exception {
        long[] memory = readMemory();
        List<String> names = readCpuNames();
        int[] loads = readCpuLoads();
        StringBuilder sb = new StringBuilder();
        if (full) {
            sb.append(readHostName()).append("\r\n");
            sb.append(memory[1] / 1024).append("\r\n");
            sb.append(memory[0] / 1024);
            for (int i = 0; i < loads.length; i++) {
                sb.append("\r\n").append(i < names.size() ? names.get(i) : System.getProperty("os.arch"));
                sb.append("\r\n").append(loads[i]);
            }
        } else {
            sb.append(memory[1] / 1024);
            for (int i = 0; i < loads.length; i++) {
                sb.append("\r\n").append(loads[i]);
            }
        }
        return sb.toString();
    }

    private static String queryDisks() throws IOException {
        StringBuilder sb = new StringBuilder();
        HashSet<String> seen = new HashSet<String>();
        BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(" ");
                if (f.length < 2 || !f[0].startsWith("/dev/") || !seen.add(f[1])) {
                    continue;
                }
                appendDisk(sb, f[1].replace("\\040", " "), f[0]);
            }
        } finally {
            in.close();
        }
        if (sb.length() == 0) {
            File[] roots = File.listRoots();
            for (int i = 0; i < roots.length; i++) {
                appendDisk(sb, roots[i].getPath(), roots[i].getPath());
            }
        }
        return sb.toString();
    }

    private static void appendDisk(StringBuilder sb, String mount, String device) {
        File file = new File(mount);
        long total = file.getTotalSpace();
        if (total <= 0) {
            return;
        }
        double usage = 100.0 * (total - file.getFreeSpace()) / total;
        if (sb.length() > 0) {
            sb.append("\r\n");
        }
        sb.append(mount).append('\t').append(device).append('\t');
        sb.append(String.format(Locale.ROOT, "%.2f", total / 1073741824.0)).append('\t');
        sb.append(String.format(Locale.ROOT, "%.2f", usage));
    }

    /**
     * Returns {total, available} in kB.
     */
    private static long[] readMemory() throws IOException {
        long total = -1, available = -1, free = -1;
        BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]);
                else if (f[0].equals("MemAvailable:")) available = Long.parseLong(f[1]);
                else if (f[0].equals("MemFree:")) free = Long.parseLong(f[1]);
            }
        } finally {
            in.close();
        }
        if (total < 0) {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return new long[] { os.getTotalMemorySize() / 1024, os.getFreeMemorySize() / 1024 };
        }
        return new long[] { total, available >= 0 ? available : free };
    }

    private static List<String> readCpuNames() throws IOException {
        List<String> names = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("model name")) {
                    names.add(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        return names;
    }

    /**
     * Load of each CPU in percent since the last query; the first query samples half a second.
     */
    private static synchronized int[] readCpuLoads() throws Exception {
        long[][] now = readCpuTimes();
        long[][] before = lastCpuTimes;
        if (before == null || before.length != now.length) {
            before = now;
            Thread.sleep(500);
            now = readCpuTimes();
        }
        lastCpuTimes = now;
        int[] loads = new int[now.length];
        for (int i = 0; i < now.length; i++) {
            long total = now[i][1] - before[i][1];
            loads[i] = total <= 0 ? 0 : (int) Math.round(100.0 * (now[i][0] - before[i][0]) / total);
        }
        return loads;
    }

    /**
     * Busy and total jiffies of each cpuN line of /proc/stat.
     */
    private static long[][] readCpuTimes() throws IOException {
        List<long[]> times = new ArrayList<long[]>();
        BufferedReader in = new BufferedReader(new FileReader("/proc/stat"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("cpu") || line.startsWith("cpu ")) {
                    continue;
                }
                String[] f = line.trim().split("\\s+");
                long total = 0;
                for (int i = 1; i < f.length; i++) {
                    total += Long.parseLong(f[i]);
                }
                // idle and iowait are the 4th and 5th counters
                long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
                times.add(new long[] { total - idle, total });
            }
        } finally {
            in.close();
        }
        return times.toArray(new long[times.size()][]);
    }

    private static String readHostName() {
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/sys/kernel/hostname"));
            try {
                return in.readLine().trim();
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception ex2) {
                return "localhost";
            }
        }
    }
}
