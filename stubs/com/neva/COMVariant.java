package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: a VARIANT holding an empty value, an int, a
 * string (BSTR) or a boolean.
 */
public class COMVariant {

    public static final int VT_EMPTY = 0;
    public static final int VT_BSTR = 8;
    public static final int VT_BOOL = 11;

    private int vt;
    private Object value;

    public COMVariant(int vt) {
        this.vt = vt;
    }

    /**
     * A VT_BSTR with value 0 is a null string.
     */
    public COMVariant(int vt, int v) {
        this.vt = vt;
        this.value = vt == VT_BSTR && v == 0 ? null : Integer.valueOf(v);
    }

    public COMVariant(String s) {
        this.vt = VT_BSTR;
        this.value = s;
    }

    public COMVariant(boolean b) {
        this.vt = VT_BOOL;
        this.value = Boolean.valueOf(b);
    }

    Object getValue() {
        return value;
    }

    void setBSTR(String s) {
        vt = VT_BSTR;
        value = s;
    }

    public void free() {
        vt = VT_EMPTY;
        value = null;
    }

    public COMVariant freeOnGC() {
        return this;
    }

    public String asBSTR() {
        return value == null ? null : value.toString();
    }
}
