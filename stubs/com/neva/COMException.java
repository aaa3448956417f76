package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: a failed COM call.
 */
public class COMException extends Exception {

    public COMException(String message, COMHResult result, COMExcepInfo info) {
        super(message);
    }
}
