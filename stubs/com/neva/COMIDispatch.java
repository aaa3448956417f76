package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: IDispatch. Invoke calls the method with the
 * given dispatch id on the object the interface pointer is bound to.
 */
public class COMIDispatch extends COMIUnknown {

    public static int defaultLocale = 0x0400;
    public static int DISPATCH_METHOD = 1;

    static final long E_POINTER = 0x80004003L;
    static final long DISP_E_EXCEPTION = 0x80020009L;

    public ExternalObject axcontainer;

    public COMHResult Invoke(int dispid, int lcid, int flags, COMDispParams params, COMVariant result,
            COMExcepInfo excepInfo) {
        WmiQueryServer server = lookup(ifPtr());
        if (server == null) {
            return new COMHResult(E_POINTER);
        }
        try {
            return server.invoke(dispid, params, result);
        } catch (Exception ex) {
            if (excepInfo != null) {
                excepInfo.setDescription(ex.toString());
            }
            return new COMHResult(DISP_E_EXCEPTION);
        }
    }
}
