package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: an object that lives outside the JVM.
 */
public class ExternalObject {
}
