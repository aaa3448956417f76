/*
 * Wraps a COM IDispatch interface through the com.neva bridge. It exposes fixed class and
 * interface GUIDs plus version numbers. Its three invoke methods each call one fixed member id
 * with a string argument (one also passes a boolean) and return the BSTR result as a Java String.
 * A call goes through the ActiveX container when one was taken from a wrapped dispatch, and
 * otherwise goes directly to the interface pointer. checkResult turns any failed HRESULT into a
 * COMException.
 */
package unnamed;

import com.neva.AXContainer;
import com.neva.COMDispParams;
import com.neva.COMExcepInfo;
import com.neva.COMException;
import com.neva.COMHResult;
import com.neva.COMIDispatch;
import com.neva.COMIUnknown;
import com.neva.COMVariant;
import com.neva.GUID;

public class ComDispatchWrapper extends COMIDispatch {

    public float getVersion() {
        return 2.54F;
    }

    public static GUID getClassId() {
        return new GUID("{08B19836-5128-4F73-A820-5A5EFA134058}");
    }

    public static int getMajorVersion() {
        return 1;
    }

    public static int getMinorVersion() {
        return 0;
    }

    public static GUID getInterfaceId() {
        return new GUID("{B5809AFF-1E22-4592-A79B-755286E2AE7D}");
    }

    public GUID getClassGuid() {
        return new GUID("{08B19836-5128-4F73-A820-5A5EFA134058}");
    }

    public GUID getInterfaceGuid() {
        return new GUID("{B5809AFF-1E22-4592-A79B-755286E2AE7D}");
    }

    /**
     * Returns silently on success. For the one listed HRESULT, the message uses the description
     * from the exception info. Any other failure reports the HRESULT as unsigned hex, so a value
     * of -1 becomes 4294967295 and is printed as "ffffffff".
     */
    public final void checkResult(COMHResult comhresult, COMExcepInfo comexcepinfo)
            throws COMException {
        if (comhresult.success()) {
            return;
        }
        COMException comexception;
        if (comhresult.getValue() == 0x80020009L) {
            comexception = new COMException((new StringBuilder()).append("COM IDispatch exception:")
                    .append(comexcepinfo.getDescription()).toString(), comhresult, comexcepinfo);
        }
        else {
            comexception = new COMException((new StringBuilder()).append("COM exception ")
                    .append(Long.toString((comhresult.getValue() >= 0L ? comhresult
                                    .getValue() : 0x100000000L + comhresult.getValue()), 16)).toString(), comhresult, null);
        }

        throw comexception;
    }

    public ComDispatchWrapper() {
        // A pointer of 0 means this wrapper refers to no object until a pointer is set.
        setIfPtr(0L);
    }

    public ComDispatchWrapper(COMIUnknown comiunknown) {
        setIfPtr(comiunknown.ifPtr());
    }

    public ComDispatchWrapper(COMIDispatch comidispatch) {
        setIfPtr(comidispatch.ifPtr());
        // Copying the container makes calls on this wrapper take the same route as calls on the
        // wrapped dispatch.
        axcontainer = comidispatch.axcontainer;
    }

    public String invokeWithStringFlag(String host, boolean flag) throws COMException {
        COMDispParams comdispparms = new COMDispParams();
        COMVariant comvariant = new COMVariant(0);
        COMVariant argument = null;

        // A null host is passed as a placeholder variant instead of a string variant, so the
        // member still receives the same number of arguments.
        if (host == null) {
            comdispparms.addArg(new COMVariant(8, 0));
        }
        else {
            argument = new COMVariant(host);
            comdispparms.addArg(argument);
        }
        comdispparms.addArg(new COMVariant(flag));
        COMExcepInfo comexcepinfo = new COMExcepInfo();
        AXContainer axcontainer1 = (AXContainer) axcontainer;
        COMHResult comhresult = null;
        // Without a container, the call goes to Invoke on this interface pointer.
        if (axcontainer1 == null) {
            comhresult = Invoke(1610809344, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        else {
            comhresult = axcontainer1.Invoke(1610809344, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        // Freed before checkResult runs, so the host string variant is released even when the call
        // failed and checkResult throws.
        if (argument != null) {
            argument.free();
        }
        // This throws on failure, so the result step below runs only on success.
        checkResult(comhresult, comexcepinfo);
        return comvariant.freeOnGC().asBSTR();
    }

    /**
     * Follows the same steps as invokeWithStringFlag, but calls the next member id and passes no
     * boolean.
     */
    public String invokeWithString(String host) throws COMException {
        COMDispParams comdispparms = new COMDispParams();
        COMVariant comvariant = new COMVariant(0);
        COMVariant argument = null;

        if (host == null) {
            comdispparms.addArg(new COMVariant(8, 0));
        }
        else {
            argument = new COMVariant(host);
            comdispparms.addArg(argument);
        }
        COMExcepInfo comexcepinfo = new COMExcepInfo();
        AXContainer axcontainer1 = (AXContainer) axcontainer;
        COMHResult comhresult = null;
        if (axcontainer1 == null) {
            comhresult = Invoke(1610809345, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        else {
            comhresult = axcontainer1.Invoke(1610809345, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        if (argument != null) {
            argument.free();
        }
        checkResult(comhresult, comexcepinfo);
        return comvariant.freeOnGC().asBSTR();
    }

    /**
     * Same as invokeWithString, except for the member id passed to Invoke.
     */
    public String invokeWithValue(String host) throws COMException {
        COMDispParams comdispparms = new COMDispParams();
        COMVariant comvariant = new COMVariant(0);
        COMVariant argument = null;

        if (host == null) {
            comdispparms.addArg(new COMVariant(8, 0));
        }
        else {
            argument = new COMVariant(host);
            comdispparms.addArg(argument);
        }
        COMExcepInfo comexcepinfo = new COMExcepInfo();
        AXContainer axcontainer1 = (AXContainer) axcontainer;
        COMHResult comhresult = null;
        if (axcontainer1 == null) {
            comhresult = Invoke(1610809346, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        else {
            comhresult = axcontainer1.Invoke(1610809346, com.neva.COMIDispatch.defaultLocale,
                    com.neva.COMIDispatch.DISPATCH_METHOD, comdispparms, comvariant, comexcepinfo);
        }
        if (argument != null) {
            argument.free();
        }
        checkResult(comhresult, comexcepinfo);
        return comvariant.freeOnGC().asBSTR();
    }
}
