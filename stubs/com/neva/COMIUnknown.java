package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: an interface pointer. CoCreateInstance binds
 * it to one of the COM classes this stand-in serves (only the WMI query class, whose one object
 * holds no state of its own and so is shared by every pointer).
 */
public class COMIUnknown extends ExternalObject {

    private static final long WMI_QUERY_PTR = 0x1000L;
    private static final WmiQueryServer wmiQuery = new WmiQueryServer();

    private long ifPtr;

    public long ifPtr() {
        return ifPtr;
    }

    public void setIfPtr(long ptr) {
        this.ifPtr = ptr;
    }

    public void CoCreateInstance(GUID clsid, int context) throws COMException {
        if (!new GUID(WmiQueryServer.CLSID).equals(clsid)) {
            throw new COMException("Class not registered " + clsid, new COMHResult(0x80040154L), null);
        }
        ifPtr = WMI_QUERY_PTR;
    }

    public void Release() {
        ifPtr = 0;
    }

    static WmiQueryServer lookup(long ptr) {
        return ptr == WMI_QUERY_PTR ? wmiQuery : null;
    }
}
