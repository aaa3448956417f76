package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: COM library start and stop. There is no COM
 * library to start here, so both do nothing.
 */
public class COMClassObject {

    public static void CoInitialize() {
    }

    public static void CoUninitialize() {
    }
}
