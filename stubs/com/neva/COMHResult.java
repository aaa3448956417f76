package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: an HRESULT.
 */
public class COMHResult {

    public static final long S_OK = 0L;

    private final long value;

    public COMHResult(long value) {
        this.value = value;
    }

    public boolean success() {
        return (value & 0x80000000L) == 0;
    }

    public long getValue() {
        return value;
    }
}
