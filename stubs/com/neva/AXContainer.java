package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: an ActiveX container that performs IDispatch
 * calls for the object it holds.
 */
public class AXContainer extends COMIDispatch {
}
