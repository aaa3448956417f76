package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: a COM class or interface id.
 */
public class GUID {

    private final String value;

    public GUID(String value) {
        this.value = value.toUpperCase();
    }

    /**
     * Looks the ProgID up among the COM classes this stand-in serves (only the WMI query class).
     */
    public static GUID CLSIDFromProgID(String progId) throws COMException {
        if (WmiQueryServer.PROG_ID.equalsIgnoreCase(progId)) {
            return new GUID(WmiQueryServer.CLSID);
        }
        throw new COMException("Invalid class string " + progId, new COMHResult(0x800401F3L), null);
    }

    public boolean equals(Object o) {
        return o instanceof GUID && ((GUID) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
